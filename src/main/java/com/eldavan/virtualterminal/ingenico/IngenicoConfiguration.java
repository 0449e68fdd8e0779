package com.eldavan.virtualterminal.ingenico;

import com.eldavan.virtualterminal.bridge.PosDeviceConfiguration;
import com.eldavan.virtualterminal.bridge.SerialPortConfiguration;
import com.eldavan.virtualterminal.bridge.TcpIpConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * an ingenico configuration, TCP/IP, USB/HID or Serial connection
 * 
 */
@XmlRootElement
@ToString
@EqualsAndHashCode
public class IngenicoConfiguration extends PosDeviceConfiguration {
    /**
     * if it is a RBA based device, this will contain ingenico rba. otherwise the device model 
     */
    @Getter
    @Setter
    private String deviceName;
    /**
     * my connection mode for RBA
     */
    @Getter
    @Setter
    private IngenicoConnectionMode mode;
    /**
     * if Serial mode
     */
    @Getter
    @Setter
    private SerialPortConfiguration serialPort;
    /**
     * if TCP/IP mode
     */
    @Getter
    @Setter
    private TcpIpConfiguration tcpIp;

    /**
     * Matches the id IngenicoDriver reports for itself. Renaming or moving IngenicoDriver changes
     * this value and breaks the link between a configuration and its driver.
     */
    @Override
    public String getDriverId() {
        return IngenicoDriver.class.getName();
    }
}
