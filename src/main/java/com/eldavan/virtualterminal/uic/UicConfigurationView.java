/*
 * Serial-port configuration view that starts from a new UicConfiguration and sets its model's
 * disable-device-model-selection flag to true.
 */
package com.eldavan.virtualterminal.uic;

import com.eldavan.virtualterminal.bridge.ui.JposSerialPortConfigurationView;

import java.io.IOException;

public class UicConfigurationView extends JposSerialPortConfigurationView
{
    public UicConfigurationView() throws IOException
    {
        setTerminalConfiguration(new UicConfiguration());
        getModel().getDisableDeviceModelSelection().set(true);
    }
}
