/*
 * Describes and creates APG cash drawer devices for the device framework. The supported-device
 * list always holds one descriptor, and autodetection asks WinUtils for device paths of a matching
 * USB HID device. Connecting simply constructs a fresh ApgCashDrawerDevice, so the configuration
 * objects placed in the descriptors are never read back here.
 */
package com.eldavan.virtualterminal.apg;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.util.WinUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class ApgCashDrawerDriver implements IPosDeviceDriver {

    public static final String VENDOR_NAME = "APG";
    /**
     * Hardware ID fragment in vendor/product form, passed with the HidUsb service name to WinUtils
     * to collect matching device paths.
     */
    private static final String APG_CASH_DRAWER_USB_ID = "VID_07C5&PID_0500";

    @Override
    public Collection<PosDeviceDescriptor> getSupportedDevices() {
        ApgCashDrawerConfiguration configuration = new ApgCashDrawerConfiguration();
        PosDeviceDescriptor descriptor = new PosDeviceDescriptor(
                getDriverId(),
                "APG Cash Drawer",
                VENDOR_NAME,
                Arrays.asList("APG Cash Drawer"),
                "APG Cash drawers",
                configuration
        );
        return Arrays.asList(descriptor);
    }

    @Override
    public IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception {
            // The settings argument is not consulted, so every call returns a new device
            // regardless of configuration.
            return new ApgCashDrawerDevice();
    }

    @Override
    public IPosDeviceConfigurationView createConfigurationView() throws IOException {
            return null;
    }

    @Override
    public String getDriverId() {
        // The fully qualified class name serves as the id, so descriptors from both
        // getSupportedDevices and autodetectDevices carry the same value.
        return getClass().getName();
    }

    @Override
    public String getName() {
        return "APG Cash Drawer";
    }

    @Override
    public Collection<PosDeviceDescriptor> autodetectDevices() {
        HashSet<String> paths = new HashSet<>();
        WinUtils.findDevicePathsForDeviceService("HidUsb", APG_CASH_DRAWER_USB_ID, paths);
        // Any number of found paths yields exactly one descriptor; with none, the method returns
        // null rather than an empty collection, so callers must handle null.
        if (paths.size() != 0) {
            ApgCashDrawerConfiguration cfg = new ApgCashDrawerConfiguration();
            return Arrays.asList(new PosDeviceDescriptor(
                    getDriverId(),
                    "APG Cash Drawer USB",
                    VENDOR_NAME,
                    null,
                    "Autodetected cash drawer",
                    cfg));
        }
        return null;
    }
}
