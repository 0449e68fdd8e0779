/*
 * Holds the terminal's connection settings on top of the inherited JavaPOS device settings: a
 * connection mode that defaults to serial, plus a network address and port used for TCP/IP. The
 * XmlRootElement annotation lets JAXB marshal it, and its driver id names the driver class that
 * consumes it. A static helper copies the network fields into a JavaPOS registry entry when the
 * driver builds one. equals and hashCode cover the inherited state plus all three local fields.
 */
package com.eldavan.virtualterminal.verifone;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

import jpos.config.simple.SimpleEntry;

@XmlRootElement
public class VerifoneConfiguration extends JposPosDeviceConfiguration {
	
	private String networkAddress;
	/**
	 * Starts at 0 rather than null, so a fresh instance reports port 0 until a real port is set.
	 */
	private Integer networkPort = 0;
	private VerifoneTerminalConnectionMode connectionMode = VerifoneTerminalConnectionMode.SERIAL;

	public VerifoneConfiguration() {
	}

	@Override
	public String getDriverId() {
		// Ties a saved configuration back to its driver, whose own getDriverId returns the same
		// class name, so the two ids match.
		return VerifoneDriver.class.getName();
	}
	
	/**
	 * Writes the address, the port and the TCP/IP device manager class through the inherited
	 * setProp helper. The driver calls this after adding its fixed defaults, so the port written
	 * here comes after the default port.
	 */
	public static void setNetworkConfiguration(SimpleEntry jposEntry, VerifoneConfiguration vfSettings) {
		setProp(jposEntry, "DEVIPADDRESS", vfSettings.getNetworkAddress());
    	setProp(jposEntry, "DEVPORTNUMBER", vfSettings.getNetworkPort());
    	setProp(jposEntry, "PROTCLASSNAME", "com.verifone.javapos.devices.TCPIPDeviceManager");
	}
	
	public String getNetworkAddress() {
		return networkAddress;
	}
	
	public Integer getNetworkPort() {
		return networkPort;
	}
	
	public VerifoneTerminalConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public void setNetworkAddress(String networkAddress) {
		this.networkAddress = networkAddress;
	}

	public void setNetworkPort(Integer networkPort) {
		this.networkPort = networkPort;
	}

	public void setConnectionMode(VerifoneTerminalConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}

	public String toString() {
		return "VerifoneConfiguration(networkAddress=" + this.getNetworkAddress() + ", networkPort=" + this.getNetworkPort() + ", connectionMode=" + this.getConnectionMode() + ")";
	}

	public boolean equals(Object o) {
		if(o == this) return true;
		if(!(o instanceof VerifoneConfiguration)) return false;
		VerifoneConfiguration other = (VerifoneConfiguration)o;
		// canEqual lets a subclass that overrides it refuse equality, which keeps equals symmetric
		// when only one side is a subclass.
		if(!other.canEqual(this)) return false;
		// Inherited fields are compared first, and only then the three local fields, each treating
		// two nulls as equal.
		if(!super.equals(o)) {
			return false;
		} else {
			Object this$networkAddress = this.getNetworkAddress();
			Object other$networkAddress = other.getNetworkAddress();
			if(this$networkAddress == null) {
				if(other$networkAddress != null) {
					return false;
				}
			} else if(!this$networkAddress.equals(other$networkAddress)) {
				return false;
			}

			Object this$networkPort = this.getNetworkPort();
			Object other$networkPort = other.getNetworkPort();
			if(this$networkPort == null) {
				if(other$networkPort != null) {
					return false;
				}
			} else if(!this$networkPort.equals(other$networkPort)) {
				return false;
			}

			Object this$connectionMode = this.getConnectionMode();
			Object other$connectionMode = other.getConnectionMode();
			if(this$connectionMode == null) {
				if(other$connectionMode != null) {
					return false;
				}
			} else if(!this$connectionMode.equals(other$connectionMode)) {
				return false;
			}

			return true;
		}
	}

	protected boolean canEqual(Object other) {
		return other instanceof VerifoneConfiguration;
	}

	public int hashCode() {
		// Folds the super hash and each field in with multiplier 59, with null counting as 0. For
		// super hash h, a null address and port 0, the value is ((59 + h) * 59) * 59 before one
		// more multiply by 59 and the mode's hash; int overflow simply wraps.
		int PRIME = 59;
		int result = 1;
		result = result * PRIME + super.hashCode();
		Object $networkAddress = this.getNetworkAddress();
		result = result * PRIME + ($networkAddress == null?0:$networkAddress.hashCode());
		Object $networkPort = this.getNetworkPort();
		result = result * PRIME + ($networkPort == null?0:$networkPort.hashCode());
		Object $connectionMode = this.getConnectionMode();
		result = result * PRIME + ($connectionMode == null?0:$connectionMode.hashCode());
		return result;
	}
}
