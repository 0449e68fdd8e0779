package com.eldavan.virtualterminal.apg;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApgCashDrawerConfiguration extends JposPosDeviceConfiguration {

	@Override
	public String getDriverId()
	{
		// Must equal ApgCashDrawerDriver.getDriverId(), which returns the same class name.
		return ApgCashDrawerDriver.class.getName();
	}
}
