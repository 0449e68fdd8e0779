// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): the codes the terminal's buttons
// return.
package com.hypercom.fpe.consts;

public enum ButtonReturnCode {
    DONE("D"),
    CANCEL("C"),
    FUNCTION_KEY1("1"),
    FUNCTION_KEY2("2");

    private final String value;

    ButtonReturnCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
