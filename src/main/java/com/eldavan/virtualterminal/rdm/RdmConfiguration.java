package com.eldavan.virtualterminal.rdm;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RdmConfiguration extends JposPosDeviceConfiguration {

	@Override
	public String getDriverId()
	{
		// Must equal RdmDriver.getDriverId(), which returns the same class name.
		return RdmDriver.class.getName();
	}
}
