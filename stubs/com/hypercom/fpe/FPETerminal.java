// Stand-in for Hypercom's FPE SDK (vendor SDK, not available). No Equinox terminal is attached
// here: open fails as it does when the comm service reaches no terminal, and every other request
// fails as on a terminal that is not open.
package com.hypercom.fpe;

import java.io.InputStream;

import com.hypercom.fpe.consts.TerminalType;

public class FPETerminal {

    private static FPETerminalException notOpen() {
        return new FPETerminalException("Terminal not open");
    }

    public void addFpeEventListener(FPETerminalEventListener listener) {
    }

    public void open(String host) throws FPETerminalException {
        throw new FPETerminalException("No Equinox terminal reachable through " + host);
    }

    public boolean isOpen() {
        return false;
    }

    public void close() throws FPETerminalException { throw notOpen(); }

    public boolean isClaimed() { return false; }

    public void claim(int timeout) throws FPETerminalException { throw notOpen(); }

    public void release() throws FPETerminalException { throw notOpen(); }

    public VersionInformation getVersionInformation(int timeout) throws FPETerminalException { throw notOpen(); }

    public TerminalType getTerminalType(int timeout) throws FPETerminalException { throw notOpen(); }

    public void requestPosPortalSetVar(String name, String value) throws FPETerminalException { throw notOpen(); }

    public void gotoLabel(String label) throws FPETerminalException { throw notOpen(); }

    public void displayForm(String form) throws FPETerminalException { throw notOpen(); }

    public FileInfo[] getFilesList(int timeout) throws FPETerminalException, InterruptedException { throw notOpen(); }

    public void deleteFile(String name) throws FPETerminalException { throw notOpen(); }

    public void downloadFile(InputStream stream, String name) throws FPETerminalException, InterruptedException { throw notOpen(); }
}
