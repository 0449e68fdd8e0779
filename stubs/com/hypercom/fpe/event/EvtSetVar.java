// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): an event of the terminal
package com.hypercom.fpe.event;

public class EvtSetVar {
    private final String variableName;
    private final int returnCode;

    public EvtSetVar(String variableName, int returnCode) {
        this.variableName = variableName;
        this.returnCode = returnCode;
    }

    public String getVariableName() {
        return variableName;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
