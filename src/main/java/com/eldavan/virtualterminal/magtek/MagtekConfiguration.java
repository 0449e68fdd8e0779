/*
 * JAXB-mapped MagTek device settings; the driver id it reports is MagtekDriver's class name, which
 * MagtekDriver.getDriverId also returns.
 */
package com.eldavan.virtualterminal.magtek;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MagtekConfiguration extends JposPosDeviceConfiguration {

	@Override
	public String getDriverId()
	{
		return MagtekDriver.class.getName();
	}
}
