/*
 * Builds JavaPOS device setup for a PP795 terminal on a serial port. getSupportedDevices offers
 * one descriptor whose default settings have no port set. autodetectDevices finds the serial ports
 * of attached units and makes one descriptor per port, each with its own default settings.
 * connectDevice copies the chosen serial settings into five JavaPOS registry entries, one per
 * device function. It does this before constructing the five matching controls, which it wraps in
 * a Pp795Device.
 */
package com.eldavan.virtualterminal.uic;

import com.eldavan.virtualterminal.bridge.IPosDevice;
import com.eldavan.virtualterminal.bridge.IPosDeviceConfigurationView;
import com.eldavan.virtualterminal.bridge.IPosDeviceDriver;
import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;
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

import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.SignatureCapture;
import jpos.SmartCardRW;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;

/**
 * Driver for UIC Terminal
 */
public class UicDriver implements IPosDeviceDriver {
	
    private static final Logger log = Logger.getLogger(UicDriver.class);

	/**
	 * Hardware id fragment matched against device paths of the usbser service during
	 * autodetection.
	 */
	private static final String PP795_USB_ID = "VID_6352&PID_795A";
	private static final String VENDOR_NAME = "Uniform Industrial Corporation, UIC";
	
	@Override
	public String getDriverId() {
		// The fully qualified class name serves as the id stored in every descriptor this driver
		// creates.
		return this.getClass().getName();
	}

	@Override
	public String getName() {
		return "UIC";
	}
	
	@Override
	public List<PosDeviceDescriptor> getSupportedDevices() {
		// Passing null gives default serial settings with no port, so the user must pick one.
		PosDeviceDescriptor desc = new PosDeviceDescriptor(
			getDriverId(), 
			"UIC PP795",
			VENDOR_NAME,
			Arrays.asList("UIC PP795"),
			"UIC PP795 terminals",
			createConfigurationForPort(null)
		);
		return Arrays.asList(desc);
	}

	@Override
	public IPosDevice connectDevice(PosDeviceConfiguration config) {
		// Throws ClassCastException if the settings came from another driver's configuration type.
		UicConfiguration uicSettings = (UicConfiguration) config;
		
		// All five entries receive identical serial settings, since the device functions share one
		// port.
		setRs232Configuration("PP795_MSR", uicSettings);
		setRs232Configuration("PP795_PP", uicSettings);
		setRs232Configuration("PP795_SIG", uicSettings);
		setRs232Configuration("PP795_LD", uicSettings);
		setRs232Configuration("PP795_SCRW", uicSettings);

		return new Pp795Device(
				new MSR(), 
				new PINPad(), 
				new SignatureCapture(),
				new LineDisplay(),
				new SmartCardRW()
		);
	}
	
	/**
	 * Configures the entry parameters for RS232 device using given configuration
	 * @param jposEntry Entry name in the jpos registry
	 * @param cfg Source configuration.
	 */
	public static void setRs232Configuration(String jposEntry, JposPosDeviceConfiguration cfg) {
		JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
		// The cast assumes the registry holds SimpleEntry instances; any other entry
		// implementation throws ClassCastException.
		SimpleEntry entry = (SimpleEntry) reg.getJposEntry(jposEntry);
		setRs232Configuration(entry, cfg);
	}

	/**
	 * Configures the entry parameters for RS232 device using given configuration
	 * @param entry Registry Entry.
	 * @param cfg Source configuration.
	 */
	public static void setRs232Configuration(SimpleEntry entry, JposPosDeviceConfiguration cfg) {
		// Without serial settings the entry keeps whatever values the registry already held.
		if (cfg.getSerialPortConfiguration() == null) return;
		JposPosDeviceConfiguration.setProp(entry, "portName", cfg.getSerialPortConfiguration().getPort());
		JposPosDeviceConfiguration.setProp(entry, "baudRate", cfg.getSerialPortConfiguration().getBaudRate());
		JposPosDeviceConfiguration.setProp(entry, "databits", cfg.getSerialPortConfiguration().getDataBits());
		// No field of cfg is read here; every entry gets this same value.
		JposPosDeviceConfiguration.setProp(entry, "parity", 0); // NONE
		JposPosDeviceConfiguration.setProp(entry, "stopbits", cfg.getSerialPortConfiguration().getStopBits());
	}
	
	@Override
	public IPosDeviceConfigurationView createConfigurationView() throws IOException {
		return new UicConfigurationView();
	}

	/**
	 * Creates device configuration for a given port name
	 */
	private UicConfiguration createConfigurationForPort(String port) {
		// Defaults are 115200 baud, 8 data bits, no parity, one stop bit; only the port varies.
		UicConfiguration cfg = new UicConfiguration();
		SerialPortConfiguration spcfg = new SerialPortConfiguration();
		spcfg.setPort(port);
		spcfg.setBaudRate(115200);
		spcfg.setDataBits(8);
		spcfg.setParity(SerialPortParity.NONE);
		spcfg.setStopBits(SerialPortStopBits.ONE);
		cfg.setSerialPortConfiguration(spcfg);
		return cfg;
	}
	
	@Override
	public List<PosDeviceDescriptor> autodetectDevices() {
		ArrayList<String> devicePaths = new ArrayList<String>();
		ArrayList<String> ports = new ArrayList<String>();
		ArrayList<PosDeviceDescriptor> descriptors = new ArrayList<PosDeviceDescriptor>();
		
		// Results accumulate in caller-supplied lists: the first call fills devicePaths, which the
		// second call reads to fill ports.
		WinUtils.findDevicePathsForDeviceService("usbser", PP795_USB_ID, devicePaths);
		WinUtils.findPortsForDevicePaths(devicePaths, ports);
		createDescriptorsForPorts(ports, "UIC PP795", "PP795", descriptors);
		
		return descriptors;
	}
	
	private void createDescriptorsForPorts(List<String> ports, String deviceName, String modelName, List<PosDeviceDescriptor> descriptors) {
		for (String portName : ports) {
			// Each port gets a fresh configuration, so descriptors never share settings objects.
			// The configuration's device name is "UIC PP795", while the descriptor's name and
			// model are "PP795".
			UicConfiguration cfg = createConfigurationForPort(portName);
			cfg.setDeviceName(deviceName);
			PosDeviceDescriptor desc = new PosDeviceDescriptor();
			desc.setDriverId(getDriverId());
			desc.setName(modelName);
			desc.setBrand(VENDOR_NAME);
			desc.setModels(Arrays.asList(modelName));
			desc.setDescription("UIC auto detected terminal");
			desc.setDefaultSettings(cfg);
			descriptors.add(desc);
		}
	}
}
