/*
 * Lists the serial stop-bit settings, each paired with a byte code, and maps them to display
 * strings.
 */
package com.eldavan.virtualterminal.bridge;

public enum SerialPortStopBits {

    NONE(0), ONE(1), ONE_AND_HALF(2);

    /**
     * A null argument throws NullPointerException at the switch, so the default branch is reached
     * only by a constant this switch does not name.
     */
    public static String asJposStringValue(SerialPortStopBits stopBits) {
        switch (stopBits) {
            case NONE:
                return "None";
            case ONE:
                return "1";
            case ONE_AND_HALF:
                return "1.5";
            default:
                return "";
        }
    }

    /**
     * Holds 0, 1 or 2, narrowed from the constructor's int.
     */
    private byte code;

    SerialPortStopBits(int code) {
        this.code = (byte) code;
    }

}
