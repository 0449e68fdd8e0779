/*
 * Exposes one check scanner model to the host framework and creates its device objects.
 * getSupportedDevices returns a single descriptor. autodetectDevices returns that model only when
 * WinUtils finds a device path under the TMUSB service for the listed hardware id string.
 * connectDevice wraps the shared IEpsonMultifunction.INSTANCE binding in a new EpsonDevice with a
 * fixed device name, and that device does no native work until its initialize runs.
 */
package com.eldavan.virtualterminal.epson;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.util.WinUtils;
import com.epson.IEpsonMultifunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class EpsonDriver implements IPosDeviceDriver
{

	private static final Logger log			= Logger.getLogger(EpsonDriver.class);

	private static final String	VENDOR_NAME			= "SEIKO EPSON Corp.";
	/**
	 * Hardware id fragment in Windows VID/PID notation, matched against device paths during
	 * autodetection.
	 */
	private static final String	TM_S1000_USB_ID	= "VID_04B8&PID_0202";

	@Override
	public String getDriverId()
	{
		// Use this implementation class name as driver name
		return getClass().getName();
	}

	@Override
	public String getName()
	{
		return "SEIKO EPSON";
	}

	@Override
	public List<PosDeviceDescriptor> getSupportedDevices()
	{
		EpsonConfiguration config = new EpsonConfiguration();
		PosDeviceDescriptor desc = new PosDeviceDescriptor(getDriverId(), "EPSON TM-S1000", VENDOR_NAME, Arrays.asList("TM-S1000"), "EPSON Check Scanners", config);
		return Arrays.asList(desc);
	}

	@Override
	public IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception
	{
		// The returned device is not yet open; its initialize passes this name to BiOpenMonPrinter
		// to obtain the handle.
		EpsonDevice dev = new EpsonDevice("TM-S1000U", IEpsonMultifunction.INSTANCE);
		return dev;
	}

	@Override
	public IPosDeviceConfigurationView createConfigurationView() throws IOException
	{
		return null;
	}

	@Override
	public List<PosDeviceDescriptor> autodetectDevices()
	{
		// Device has VendorID=04B8, ProductID=0202
		ArrayList<PosDeviceDescriptor> descriptors = new ArrayList<>();

		ArrayList<String> paths = new ArrayList<String>(1);
		WinUtils.findDevicePathsForDeviceService("TMUSB", TM_S1000_USB_ID, paths);
		// No matching path means no device, and the result is then an empty list rather than null.
		if (paths.size() != 0)
		{
			PosDeviceDescriptor desc = new PosDeviceDescriptor(getDriverId(), "EPSON TM-S1000", VENDOR_NAME, Arrays.asList("TM-S1000"), "TM-S1000 Check Scanner", new EpsonConfiguration());
			descriptors.add(desc);
		}

		return descriptors;
	}

}
