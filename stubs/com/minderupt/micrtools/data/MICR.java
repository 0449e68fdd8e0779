// Stand-in for the micrtools library (not available): the fields of a parsed MICR line.
package com.minderupt.micrtools.data;

public class MICR {
    private final String rawMICR;
    private final String rtn;
    private final String onUs;
    private final String serialNumber;

    public MICR(String rawMICR, String rtn, String onUs, String serialNumber) {
        this.rawMICR = rawMICR;
        this.rtn = rtn;
        this.onUs = onUs;
        this.serialNumber = serialNumber;
    }

    public String getRawMICR() {
        return rawMICR;
    }

    /** The routing transit number, nine digits. */
    public String getRtn() {
        return rtn;
    }

    /** The on-us field after the transit field, spaces removed, on-us symbols kept. */
    public String getOnUs() {
        return onUs;
    }

    /** The check number: the auxiliary on-us field, else what follows the last on-us symbol. */
    public String getSerialNumber() {
        return serialNumber;
    }
}
