/*
 * Holds a POS device's JavaPOS device names and serial-port settings, and copies those serial
 * settings into a JavaPOS registry entry as string properties. The entry-name overload looks up
 * the registry's SimpleEntry and passes it to the SimpleEntry overload, which writes each field
 * through setProp.
 */
package com.eldavan.virtualterminal.bridge;

import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;
import lombok.Data;

@Data
public abstract class JposPosDeviceConfiguration extends PosDeviceConfiguration {
	private String deviceName;
	private String encryptionType;
	private String lineDisplayDeviceName;
	private String smartCardRwDeviceName;
	private String signatureCaptureDeviceName;
	private String msrDeviceName;
	private String pinPadDeviceName;
	private SerialPortConfiguration serialPortConfiguration;

	public JposPosDeviceConfiguration() {
		// Starts with a serial configuration so there are settings to copy, but the Lombok setter
		// can still replace it with null, which the entry-name overload checks before copying.
		serialPortConfiguration = new SerialPortConfiguration();
	}

	public static void setRs232Configuration(String jposEntry, JposPosDeviceConfiguration cfg) {
		JposEntryRegistry reg = JposServiceLoader
				.getManager().getEntryRegistry();
		SimpleEntry entry = (SimpleEntry) reg.getJposEntry(jposEntry);
		if (cfg.getSerialPortConfiguration()!= null)
			setRs232Configuration(entry, cfg.getSerialPortConfiguration());
	}

	public static void setRs232Configuration(SimpleEntry entry, SerialPortConfiguration cfg) {
		setProp(entry, "portName", cfg.getPort());
		setProp(entry, "baudRate", objToString(cfg.getBaudRate()));
		setProp(entry, "dataBits", objToString(cfg.getDataBits()));
		setProp(entry, "parity", objToString(cfg.getParity()));
		if (cfg.getParity() != null) {
			switch (cfg.getParity()) {
				case NONE:
					break;
			}
		}
		// Null stop bits become an empty string. Otherwise the enum's toString text is written
		// first and then replaced for the three listed cases, so ONE_AND_HALF ends as "1.5" and
		// any other constant keeps its toString text.
		setProp(entry, "stopBits", objToString(cfg.getStopBits()));
		if (cfg.getStopBits() != null) {
			switch (cfg.getStopBits()) {
				case NONE:
					setProp(entry, "stopBits", "");
					break;
				case ONE:
					setProp(entry, "stopBits", "1");
					break;
				case ONE_AND_HALF:
					setProp(entry, "stopBits", "1.5");
					break;
			}
		}
	}

	private static String objToString(Object s) {
		return s == null ? "" : s.toString();
	}

	/**
	 * Changes an existing property instead of adding a second one, so writing stopBits twice above
	 * still leaves one value under that name.
	 */
	public static void setProp(final SimpleEntry entry,
			final String prop, final Object value) {
		if (entry.hasPropertyWithName(prop)) {
			entry.modifyPropertyValue(prop, value);
		} else {
			entry.addProperty(prop, value);
		}
	}

}
