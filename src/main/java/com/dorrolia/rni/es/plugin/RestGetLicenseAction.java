/*
 * Serves GET /rni_plugin/_get_license with a JSON summary of the license state, read from
 * LicenseChecker while the request is being prepared. When the license is valid, the body has
 * licenseValid true, the edition and the expiration date. A missing, corrupt or expired license is
 * caught, and the body then has licenseValid false with the exception message.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.index.internal.LicenseChecker;
import com.dorrolia.rosette.RosetteCorruptLicenseException;
import com.dorrolia.rosette.RosetteExpiredLicenseException;
import com.dorrolia.rosette.RosetteNoLicenseException;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Rest Handler for getLicense request.
 *
 */
public class RestGetLicenseAction extends BaseRestHandler {
    private static final List<RestHandler.Route> ROUTES = List.of(
        RestHandler.Route.builder(RestRequest.Method.GET, "/rni_plugin/_get_license").build()
    );

    public String getName() {
        return "rni_get_license_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return ROUTES;
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        try {
            boolean isLimitedEdition = LicenseChecker.isLimitedEdition();
            Date expirationDate = LicenseChecker.getExpirationDate();
            boolean isPerpetualLicense = LicenseChecker.isLicensePerpetual();
            DateTimeFormatter formatter = DateTimeFormatter.ISO_INSTANT;
            // A perpetual license reports "perpetual" and never formats the date. Any other
            // license is formatted as an ISO-8601 UTC instant string ending in "Z".
            String formattedDate = isPerpetualLicense ? "perpetual" : formatter.format(expirationDate.toInstant());
            return channel -> {
                XContentBuilder builder = channel.newBuilder()
                    .startObject()
                    .field("licenseValid", true);

                // A limited edition is reported as "trial", any other edition as "standard".
                builder.field("edition", (isLimitedEdition ? "trial" : "standard"));
                builder.field("expirationDate", formattedDate);
                builder.endObject();
                channel.sendResponse(new RestResponse(RestStatus.OK, builder));
            };
        } catch (RosetteNoLicenseException | RosetteCorruptLicenseException | RosetteExpiredLicenseException e) {
            return channel -> {
                channel.sendResponse(new RestResponse(RestStatus.OK,
                        channel.newBuilder()
                            .startObject()
                            .field("licenseValid", false)
                            .field("message", e.getMessage())
                            .endObject()));
            };
        }
    }
}
