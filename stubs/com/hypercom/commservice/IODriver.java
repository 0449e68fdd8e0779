// Stand-in for Hypercom's comm service (vendor SDK, not available): the RMI-published driver of the
// terminal's serial line. The stand-in terminal (FPETerminal) needs no port, so none is opened.
package com.hypercom.commservice;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class IODriver extends UnicastRemoteObject implements java.rmi.Remote {
    private IODriverOptions options;
    private boolean open;

    public IODriver() throws RemoteException {
    }

    public void setOptions(IODriverOptions options) {
        this.options = options;
    }

    public void open() throws CommException {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() throws CommException {
        open = false;
    }
}
