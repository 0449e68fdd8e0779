// Stand-in for the RDM OPOS COM control (Windows COM, not available). No RDM scanner and no COM
// runtime exist here: creating the control fails as com4j does when the class is not registered.
package com.rdm.rdmco;

import com4j.ComException;

public class ClassFactory {
    public static IRDMOPOS createRDMOPOS() {
        throw new ComException("RDM OPOS control is not registered on this system");
    }
}
