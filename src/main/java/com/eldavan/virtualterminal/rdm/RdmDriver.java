/*
 * Lists the RDM 7000 as one supported model and creates RdmDevice instances for it; autodetection
 * and the configuration view both return null.
 */
package com.eldavan.virtualterminal.rdm;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class RdmDriver implements IPosDeviceDriver {

	public static final String VENDOR_NAME = "RDM";

	@Override
	public List<PosDeviceDescriptor> getSupportedDevices() {
		RdmConfiguration config = new RdmConfiguration();
		PosDeviceDescriptor desc = new PosDeviceDescriptor(this.getDriverId(), "RDM 7 series", VENDOR_NAME,
				Arrays.asList("RDM 7000"), "RDM check scanner", config);
		return Arrays.asList(desc);
	}

	@Override
	public IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception {
		// The settings are not used, and the returned device must still be initialized before it
		// creates and opens the control.
		return new RdmDevice();
	}

	@Override
	public IPosDeviceConfigurationView createConfigurationView() throws IOException {
		return null;
	}

	@Override
	public String getDriverId() {
		// Class name as id, the same scheme MagtekDriver uses.
		return this.getClass().getName();
	}

	@Override
	public String getName() {
		return "RDM check scanners";
	}

	@Override
	public List<PosDeviceDescriptor> autodetectDevices() {
		return null;
	}

}
