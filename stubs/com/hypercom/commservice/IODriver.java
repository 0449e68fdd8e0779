// Stand-in for Hypercom's comm service (vendor SDK, not available): the RMI-published driver of the
// terminal's serial line. No Equinox terminal is attached here, so open fails.
package com.hypercom.commservice;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import com.hypercom.commservice.serial.SerialOptions;

public class IODriver extends UnicastRemoteObject implements java.rmi.Remote {
    private IODriverOptions options;
    private boolean open;

    public IODriver() throws RemoteException {
    }

    public void setOptions(IODriverOptions options) {
        this.options = options;
    }

    public void open() throws CommException {
        String port = options instanceof SerialOptions ? ((SerialOptions) options).getSerialPort() : null;
        throw new CommException("No Equinox terminal on serial port " + port);
    }

    public boolean isOpen() {
        return open;
    }

    public void close() throws CommException {
        open = false;
    }
}
