package com.eldavan.virtualterminal.digitalcheck;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DigitalCheckConfiguration extends JposPosDeviceConfiguration {

	@Override
	public String getDriverId()
	{
		// Must equal DigitalCheckDriver.getDriverId(), which returns the same class name.
		return DigitalCheckDriver.class.getName();
	}
}
