/*
 * Serial-port configuration view for Equinox terminals: it binds a fresh EquinoxConfiguration,
 * unlocks the device-model and encryption selectors, and fills them with the three model names and
 * three encryption options defined on EquinoxDriver.
 */
package com.eldavan.virtualterminal.hypercom;

import com.eldavan.virtualterminal.bridge.ui.JposSerialPortConfigurationView;

import java.io.IOException;

public class EquinoxConfigurationView extends JposSerialPortConfigurationView {

    public EquinoxConfigurationView() throws IOException {
        super();
        setTerminalConfiguration(new EquinoxConfiguration());
        getModel().getDisableDeviceModelSelection().set(false);
        getModel().getDisableEncryptionModelSelection().set(false);
        // These names must match what EquinoxDriver.connectDevice recognizes after lowercasing and
        // trimming, or no component entries are set for the device.
        getModel().getAvailableDeviceModels().add(EquinoxDriver.L4250_DEVICE_NAME);
        getModel().getAvailableDeviceModels().add(EquinoxDriver.L5200_DEVICE_NAME);
        getModel().getAvailableDeviceModels().add(EquinoxDriver.L5300_DEVICE_NAME);
        getModel().getAvailableEncryptionModels().add(EquinoxDriver.L5200_ENCRYPTION_NONE);
        getModel().getAvailableEncryptionModels().add(EquinoxDriver.L5200_ENCRYPTION_TRANSARMOR);
        getModel().getAvailableEncryptionModels().add(EquinoxDriver.L5300_ENCRYPTION_P2P);
    }
}
