package com.eldavan.virtualterminal.bridge;

/**
 * Base class for pos device settings
 */
public abstract class PosDeviceConfiguration {
    /**
     * Each device driver implements this class
     * to define values for what is actually
     * needed to connect to the device.
     */
    public abstract String getDeviceName();

    public abstract String getDriverId();
}
