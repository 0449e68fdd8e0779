/*
 * JAXB root configuration for Equinox terminals whose driver id, the EquinoxDriver class name,
 * links saved settings to that driver.
 */
package com.eldavan.virtualterminal.hypercom;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EquinoxConfiguration extends JposPosDeviceConfiguration {

    @Override
    public String getDriverId() {
        return EquinoxDriver.class.getName();
    }
}
