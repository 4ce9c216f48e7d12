// Stand-in for the outside name-matching library's setting of one parameter in one profile.
package com.dorrolia.names.parameters.internal;

/**
 * A parameter value; profile is null for the default profile, and may be "universe/profile".
 */
public record ParameterInstanceSetting(String profile, String name, String value) {

    /**
     * "profile.name", or the name alone for the default profile.
     */
    public String key() {
        return profile == null ? name : profile + "." + name;
    }
}
