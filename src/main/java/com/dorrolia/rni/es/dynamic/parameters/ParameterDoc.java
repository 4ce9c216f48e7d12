/*
 * Holds one dynamic parameter as a profile, a name and a string value. It is the unit that
 * ParameterDocUtils turns into Elasticsearch source and back, and that ParameterPostRequest builds
 * from a request body. Its document id is built from name and profile only, while equals and
 * hashCode also compare the value, so an id names a slot and equality names its content.
 */
package com.dorrolia.rni.es.dynamic.parameters;

import com.dorrolia.rni.es.dynamic.Document;

import java.util.Objects;

/**
 * POJO for dynamic parameter docs.
 *
 */
@SuppressWarnings({"PMD.AtLeastOneConstructor", "PMD.ClassNamingConventions"})
public class ParameterDoc implements Document {
    /**
     * Fully qualified name.
     */
    private String parameterName;

    /**
     * Value.
     */
    private String parameterValue;

    /**
     * Profile to which this applies.
     */
    private String parameterProfile;

    // Leaves every field null; ParameterDocUtils.mapToParamIndex and
    // ParameterPostRequest.toParameterDocs fill it through the setters.
    ParameterDoc() {
    }

    public ParameterDoc(String parameterProfile, String parameterName, String parameterValue) {
        this.parameterProfile = parameterProfile;
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
    }

    // Takes name before profile, the reverse of the three-argument constructor, and leaves the
    // value null.
    public ParameterDoc(String parameterName, String parameterProfile) {
        this.parameterName = parameterName;
        this.parameterProfile = parameterProfile;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getParameterProfile() {
        return parameterProfile;
    }

    public void setParameterProfile(String parameterProfile) {
        this.parameterProfile = parameterProfile;
    }

    @Override
    public int getId() {
        // Example: docs ("u/p", "a", "1") and ("u/p", "a", "2") share this id but are not equal.
        return Objects.hash(parameterName, parameterProfile);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof ParameterDoc) {
            final ParameterDoc param = (ParameterDoc) obj;
            return Objects.equals(parameterProfile, param.parameterProfile)
                    && Objects.equals(parameterName, param.parameterName)
                    && Objects.equals(parameterValue, param.parameterValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parameterProfile, parameterName, parameterValue);
    }
}
