// Stand-in for the outside name-matching library's parameter universe: a named set of settings.
package com.dorrolia.names.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings keyed "profile.name" or "name" (the default profile). A value missing here is taken
 * from the parent universe; the base universe, read from the parameters file, has no parent.
 */
public class ParameterUniverse {
    private final String name;
    private final ParameterUniverse parent;
    private final Map<String, String> settings = new HashMap<>();

    public ParameterUniverse(String name, ParameterUniverse parent, Map<String, String> settings) {
        this.name = name;
        this.parent = parent;
        this.settings.putAll(settings);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    /**
     * The value for the profile, else the default profile's, here or in the parent; null when no
     * universe sets it.
     */
    public String get(String profile, String parameter) {
        String value = profile == null ? null : settings.get(profile + "." + parameter);
        if (value == null) {
            value = settings.get(parameter);
        }
        if (value == null && parent != null) {
            value = parent.get(profile, parameter);
        }
        return value;
    }
}
