/*
 * Keeps one process-wide map of ready instances and one of pending factories, both guarded by the
 * class lock. Registering either kind for a class drops the other, so each class has at most one
 * source. getService turns a pending factory into a cached instance the first time the service is
 * requested.
 */
package com.bytedance.flutter.vessel.host;

import java.util.HashMap;
import java.util.Map;

/**
 * The host services Vessel calls, registered by the host as an instance or as a factory that builds
 * the instance when it is first asked for.
 */
public class VesselServiceRegistry {

    public interface ServiceFactory<T> {
        T create(Class<T> serviceClass);
    }

    private static final Map<Class<?>, Object> sServices = new HashMap<>();
    private static final Map<Class<?>, ServiceFactory<?>> sFactories = new HashMap<>();

    /** service must implement serviceClass. */
    public static synchronized void registerService(Class<?> serviceClass, Object service) {
        sFactories.remove(serviceClass);
        sServices.put(serviceClass, service);
    }

    public static synchronized <T> void registerService(Class<T> serviceClass, ServiceFactory<T> factory) {
        sServices.remove(serviceClass);
        sFactories.put(serviceClass, factory);
    }

    /** The service, built by its factory on first use; null when none is registered. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> serviceClass) {
        Object service = sServices.get(serviceClass);
        if (service == null) {
            // The factory is removed before it runs, so it is called at most once. If it returns
            // null, the null is cached, the factory is gone, and every later request gets null.
            ServiceFactory<T> factory = (ServiceFactory<T>) sFactories.remove(serviceClass);
            if (factory != null) {
                service = factory.create(serviceClass);
                sServices.put(serviceClass, service);
            }
        }
        return (T) service;
    }
}
