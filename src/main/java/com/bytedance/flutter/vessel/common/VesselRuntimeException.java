/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.bytedance.flutter.vessel.common;

/**
 * Thrown when Vessel is set up wrongly.
 */
public class VesselRuntimeException extends RuntimeException {

    public VesselRuntimeException(String message) {
        super(message);
    }
}
