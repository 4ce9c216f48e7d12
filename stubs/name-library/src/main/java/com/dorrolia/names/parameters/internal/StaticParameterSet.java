// Stand-in for the outside name-matching library's base of parameter sets read once from the parameters file.
package com.dorrolia.names.parameters.internal;

import com.dorrolia.rosette.RosetteRuntimeException;

/**
 * Subclasses read their fields in setUp, which ParameterProfile.getStaticParameterSet calls once.
 */
public abstract class StaticParameterSet {

    protected abstract void setUp();

    protected boolean getBoolean(String name) {
        String value = ParameterProfile.baseUniverse().get(null, name);
        if (value == null) {
            throw new RosetteRuntimeException("Parameter not set: " + name);
        }
        return Boolean.parseBoolean(value.trim());
    }
}
