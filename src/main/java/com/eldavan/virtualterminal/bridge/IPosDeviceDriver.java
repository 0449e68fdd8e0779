package com.eldavan.virtualterminal.bridge;

import java.io.IOException;
import java.util.Collection;

/**
 * Generic interface for POS device driver. Each type of POS device should implement this
 * interface to allow system manages devices.
 */
public interface IPosDeviceDriver {

    /**
     * Gets devices supported by this driver.
     * Used for auto detection and manually selection device type from suitable driver.
     *
     * @return list of devices supported by the driver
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
     * Create and returns view to edit settings of the driver.
     *
     * @return created view
     * @throws IOException
     */
    IPosDeviceConfigurationView createConfigurationView() throws IOException;

    /**
     * The id is stored in each descriptor. The APG driver uses its class name.
     */
    String getDriverId();

    /**
     * This is the display name and is separate from the driver id.
     */
    String getName();
    /**
     * Searches available devices in the system.
     *
     * @return devices discovered in the system.
     */
    Collection<PosDeviceDescriptor> autodetectDevices();

}
