// Stand-in for the RDM OPOS COM control (Windows COM, not available): creates the stand-in scanner.
package com.rdm.rdmco;

public class ClassFactory {
    public static IRDMOPOS createRDMOPOS() {
        return new RdmScanner();
    }
}
