/*
 * Serial-port settings screen for MagTek scanners that starts from an empty MagtekConfiguration
 * and locks the device model choice.
 */
package com.eldavan.virtualterminal.magtek;

import com.eldavan.virtualterminal.bridge.ui.JposSerialPortConfigurationView;

import java.io.IOException;

public class MagtekConfigurationView extends JposSerialPortConfigurationView {

	public MagtekConfigurationView() throws IOException {
		setTerminalConfiguration(new MagtekConfiguration());
		getModel().getDisableDeviceModelSelection().set(true);
	}

}
