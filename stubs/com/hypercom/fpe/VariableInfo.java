// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): a portal variable and its value.
package com.hypercom.fpe;

public class VariableInfo {
    private final String name;
    private final byte[] value;

    public VariableInfo(String name, byte[] value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public byte[] getValue() {
        return value;
    }
}
