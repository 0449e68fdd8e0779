// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): an event of the terminal
package com.hypercom.fpe.event;

import com.hypercom.fpe.VariableInfo;

public class EvtFireEventList {
    private final VariableInfo[] variableList;

    public EvtFireEventList(VariableInfo[] variableList) {
        this.variableList = variableList;
    }

    public VariableInfo[] getVariableList() {
        return variableList;
    }
}
