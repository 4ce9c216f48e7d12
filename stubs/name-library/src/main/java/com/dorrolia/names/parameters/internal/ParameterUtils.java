// Stand-in for the outside name-matching library's conversions between settings and maps.
package com.dorrolia.names.parameters.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ParameterUtils {
    private ParameterUtils() {
    }

    /**
     * Keys are "name" or "profile.name" (the profile may hold a universe: "u1/default.name"); a
     * name that the parameters file does not define is a ParameterException.
     */
    public static List<ParameterInstanceSetting> mapToSettings(Map<String, String> map) throws ParameterException {
        List<ParameterInstanceSetting> settings = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            int dot = key.lastIndexOf('.');
            String name = key.substring(dot + 1);
            if (!ParameterProfile.isKnown(name)) {
                throw new ParameterException("Unknown parameter: " + name);
            }
            settings.add(new ParameterInstanceSetting(dot < 0 ? null : key.substring(0, dot), name, entry.getValue()));
        }
        return settings;
    }

    public static Map<String, String> settingsToMap(Collection<ParameterInstanceSetting> settings) {
        Map<String, String> map = new TreeMap<>();
        for (ParameterInstanceSetting setting : settings) {
            map.put(setting.key(), setting.value());
        }
        return map;
    }
}
