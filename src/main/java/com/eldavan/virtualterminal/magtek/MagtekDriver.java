/*
 * Describes, finds and opens MagTek check scanners for the bridge. getSupportedDevices offers one
 * generic descriptor. autodetectDevices asks WinUtils for device paths of the matching USB service
 * and then for their ports, and makes one descriptor per port with fixed serial settings.
 * connectDevice opens the chosen port through javax.comm and wraps it in a MagtekDevice.
 */
package com.eldavan.virtualterminal.magtek;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.PosDeviceDescriptor;
import com.eldavan.virtualterminal.bridge.SerialPortConfiguration;
import com.eldavan.virtualterminal.bridge.SerialPortParity;
import com.eldavan.virtualterminal.bridge.SerialPortStopBits;
import com.eldavan.virtualterminal.bridge.util.WinUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class MagtekDriver implements IPosDeviceDriver {


		private static final String VENDOR_NAME = "MagTek, Inc.";
		/**
		 * Hardware id passed to WinUtils to pick the Mini MICR among devices of the MTIMUSB
		 * service.
		 */
		private static final String MINI_MICR_USB_ID = "VID_0801&PID_2250";

		@Override
		public List<PosDeviceDescriptor> getSupportedDevices() {
			MagtekConfiguration cfg = new MagtekConfiguration();
			PosDeviceDescriptor desc = new PosDeviceDescriptor(this.getDriverId(), "MagTek Check Scanners", VENDOR_NAME, Arrays.asList("Mini MICR"), "MagTek Check Scanners", cfg);
			return Arrays.asList(desc);
		}

		@Override
		public IPosDevice connectDevice(PosDeviceConfiguration settings) throws Exception {
			// Settings of any other type fail here with a ClassCastException.
			MagtekConfiguration cfg = (MagtekConfiguration) settings;
			CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(cfg.getSerialPortConfiguration().getPort());
			// Only the port name is read from the settings. The port is opened under the owner
			// name MagtekDevice, waiting up to 2000 ms if another owner holds it.
			CommPort port = id.open("MagtekDevice", 2000);
			return new MagtekDevice(port);
		}

		@Override
		public IPosDeviceConfigurationView createConfigurationView() throws IOException {
			return new MagtekConfigurationView();
		}

		@Override
		public String getDriverId() {
			// Matches MagtekConfiguration.getDriverId, so saved settings point back to this
			// driver.
			return this.getClass().getName();
		}

		@Override
		public String getName() {
			return "MagTek";
		}

		@Override
		public List<PosDeviceDescriptor> autodetectDevices() {
			List<PosDeviceDescriptor> descriptors = new ArrayList<PosDeviceDescriptor>();
			List<String> devicePaths = new ArrayList<String>();
			List<String> ports = new ArrayList<String>();

			// Fills devicePaths first because the port lookup depends on it; no paths gives no
			// ports and an empty descriptor list.
			WinUtils.findDevicePathsForDeviceService("MTIMUSB", MINI_MICR_USB_ID, devicePaths);

			WinUtils.findPortsForDevicePaths(devicePaths, ports);

			createConfigurationsForPorts(ports, "Mini MICR", "Mini MICR USB", descriptors);

			return descriptors;
		}

		private void createConfigurationsForPorts(List<String> ports, String deviceName, String modelName,
				List<PosDeviceDescriptor> descriptors) {
			for (String portName : ports) {
				MagtekConfiguration cfg = createConfigurationForPort(portName);
				cfg.setDeviceName(deviceName);
				PosDeviceDescriptor desc = new PosDeviceDescriptor();
				desc.setDriverId(getDriverId());
				desc.setName(modelName);
				desc.setBrand(VENDOR_NAME);
				desc.setModels(Arrays.asList(modelName));
				desc.setDescription("MagTek auto detected check scanner");
				desc.setDefaultSettings(cfg);
				descriptors.add(desc);
			}
		}

		/**
		 * Builds 115200 baud, 8 data bits, no parity and one stop bit for the given port; the
		 * caller replaces the empty device name.
		 */
		private MagtekConfiguration createConfigurationForPort(String portName) {
			MagtekConfiguration cfg = new MagtekConfiguration();
			cfg.setDeviceName("");
			SerialPortConfiguration spcfg = new SerialPortConfiguration();
			spcfg.setBaudRate(115200);
			spcfg.setDataBits(8);
			spcfg.setParity(SerialPortParity.NONE);
			spcfg.setStopBits(SerialPortStopBits.ONE);
			spcfg.setPort(portName);
			cfg.setSerialPortConfiguration(spcfg);
			return cfg;
		}

	}
