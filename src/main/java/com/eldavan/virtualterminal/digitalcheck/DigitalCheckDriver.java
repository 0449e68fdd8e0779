/*
 * Describes one check scanner model to the host framework and reports it as present when a
 * matching USB device path is found. getSupportedDevices returns a single descriptor built the
 * same way on each call. autodetectDevices asks WinUtils for device paths under the TsUsb2 service
 * that match the hardware id string, and returns that descriptor only when at least one path comes
 * back. connectDevice builds a new DigitalCheckDevice on each call, and getDriverId supplies the
 * class name that ties every descriptor back to this driver.
 */
package com.eldavan.virtualterminal.digitalcheck;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.util.WinUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DigitalCheckDriver implements IPosDeviceDriver
{

	private static final String	VENDOR_NAME			= "Digital Check Corporation";
	/**
	 * Hardware id fragment in the Windows VID/PID notation, matched against device paths during
	 * autodetection.
	 */
	private static final String	TellerScan_USB_ID	= "VID_08B1&PID_0015";

	@Override
	public String getName()
	{
		return "Digital Check ";
	}

	@Override
	public Collection<PosDeviceDescriptor> getSupportedDevices()
	{
		// A new configuration object is created per call, so descriptors from separate calls do
		// not share one.
		DigitalCheckConfiguration config = new DigitalCheckConfiguration();
		PosDeviceDescriptor desc = new PosDeviceDescriptor(getDriverId(), "Digital Check", VENDOR_NAME, Arrays.asList("TellerScan"), "Digital Check TellerScan",
				config);
		return Arrays.asList(desc);
	}

	@Override
	public IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception
	{
		DigitalCheckDevice dev = new DigitalCheckDevice();
		return dev;
	}

	@Override
	public IPosDeviceConfigurationView createConfigurationView() throws IOException
	{
		return null;
	}

	@Override
	public String getDriverId()
	{
		// Use this implementation class name as driver name
		return getClass().getName();
	}

	@Override
	public Collection<PosDeviceDescriptor> autodetectDevices()
	{
		// Device has VendorID=08B1, ProductID=0015
		ArrayList<PosDeviceDescriptor> descriptors = new ArrayList<>();

		ArrayList<String> paths = new ArrayList<String>(1);
		WinUtils.findDevicePathsForDeviceService("TsUsb2", TellerScan_USB_ID, paths);
		// No matching path means no device, and the result is then an empty list rather than null.
		if (paths.size() != 0)
		{
			PosDeviceDescriptor desc = new PosDeviceDescriptor(getDriverId(), "Digital Check", VENDOR_NAME, Arrays.asList("TellerScan"), "Digital Check TellerScan",
					new DigitalCheckConfiguration());
			descriptors.add(desc);
		}

		return descriptors;
	}

}
