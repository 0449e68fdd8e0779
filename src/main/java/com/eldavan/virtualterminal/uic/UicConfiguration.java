/*
 * Device configuration that reports UicDriver's class name as its driver id. JAXB can marshal it
 * as a root element.
 */
package com.eldavan.virtualterminal.uic;

import com.eldavan.virtualterminal.bridge.JposPosDeviceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UicConfiguration extends JposPosDeviceConfiguration {
    @Override
    public String getDriverId() {
        return UicDriver.class.getName();
    }
}
