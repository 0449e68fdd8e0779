// Stand-in for the RDM OPOS COM control (Windows COM, not available): the events it raises.
package com.rdm.rdmco.events;

import com4j.Holder;

public abstract class _IRDMOPOSEvents {
    public void dataEvent(int status) {
    }

    public void directIOEvent(int eventNumber, Holder<Integer> pData, Holder<String> pString) {
    }

    public void errorEvent(int resultCode, int resultCodeExtended, int errorLocus, Holder<Integer> pErrorResponse) {
    }

    public void outputCompleteEvent(int outputID) {
    }

    public void statusUpdateEvent(int data) {
    }
}
