/*
 * Holds serial port settings. Lombok generates the accessors, and JAXB can marshal it as an XML
 * root element.
 */
package com.eldavan.virtualterminal.bridge;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@SuppressWarnings({"unused", "WeakerAccess"})
@XmlRootElement
@Data
public class SerialPortConfiguration {
    private String port;
    // The numeric settings are boxed types, so an unset value stays null.
    private Integer baudRate;
    private SerialPortStopBits stopBits;
    private SerialPortParity parity;
    private Integer dataBits;
    private String encryptionType;

}
