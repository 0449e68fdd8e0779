// Stand-in for Hypercom's comm service (vendor SDK, not available): serial line options.
package com.hypercom.commservice.serial;

import com.hypercom.commservice.IODriverOptions;

/**
 * In this stub only the port can be read back; the other line settings are stored and never read.
 */
public class SerialOptions extends IODriverOptions {
    private String serialPort;
    private Integer baudRate;
    private Integer dataBits;
    private int stopBits = 1;
    private int parity;

    public String getSerialPort() { return serialPort; }

    public void setSerialPort(String serialPort) { this.serialPort = serialPort; }

    public void setBaudRate(Integer baudRate) { this.baudRate = baudRate; }

    public void setDataBits(Integer dataBits) { this.dataBits = dataBits; }

    public void setStopBits(int stopBits) { this.stopBits = stopBits; }

    public void setParity(int parity) { this.parity = parity; }
}
