package com.eldavan.virtualterminal.epson;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EpsonConfiguration extends JposPosDeviceConfiguration {

	@Override
	public String getDriverId()
	{
		// Must equal EpsonDriver.getDriverId(), which returns the same class name.
		return EpsonDriver.class.getName();
	}
}
