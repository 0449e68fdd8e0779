package com.eldavan.virtualterminal.bridge;

import java.util.Collection;

/**
 * A driver's autodetectDevices may return null, as the APG driver does. Merging must handle that.
 */
public interface IPosDeviceManager {

    /**
     * @return list of installed drivers
     */
    Collection<IPosDeviceDriver> getDrivers();

    /**
     * Performs auto-detection of the connected devices.
     * Should call this method on each driver and merge results.
     *
     * @return list of devices found
     */
    Collection<PosDeviceDescriptor> autodetectDevices();

    /**
     * @return list of supported devices
     */
    Collection<PosDeviceDescriptor> getSupportedDevices();

    /**
     * Connects to POS device and creates object to manage it.
     *
     * @param settings device settings
     * @return object to manage the POS device
     * @throws Exception
     */
    IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception;

    /**
     * Connects to POS device using settings and tests the connection by running some test operation
     * specific for device.
     *
     * @param settings device settings
     * @return true means we can connect to the device
     */
    boolean test(PosDeviceConfiguration settings);

    /**
     * The string given here is used to find one installed driver.
     */
    IPosDeviceDriver findDriver(String driverName);
}
