/*
 * Maps each service interface class to the object providing it; subclasses register with
 * putService, and callers look up by class, getting null for a class never registered.
 */
package com.eldavan.virtualterminal.bridge;

import java.util.Collection;
import java.util.HashMap;

public abstract class PlainPosDeviceBase implements IPosDevice {
    private final HashMap<Class, Object> services;

    public PlainPosDeviceBase() {
        services = new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public Collection<Class> getServices() {
        return services.keySet();
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> c) {
        return c.cast(services.get(c));
    }

    protected <T> void putService(Class<T> c, T o) {
        services.put(c, o);
    }

}
