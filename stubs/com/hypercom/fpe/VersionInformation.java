// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): the terminal's versions.
package com.hypercom.fpe;

public class VersionInformation {
    private final String serialNumber;
    private final String emvL2LibVersion;
    private final String fpeVer;

    public VersionInformation(String serialNumber, String emvL2LibVersion, String fpeVer) {
        this.serialNumber = serialNumber;
        this.emvL2LibVersion = emvL2LibVersion;
        this.fpeVer = fpeVer;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getEmvL2LibVersion() { return emvL2LibVersion; }

    public String getFpeVer() { return fpeVer; }

    /**
     * Each getter from here down gives a fixed empty string in this stub, whereas the SDK class
     * reports the terminal's values.
     */
    public String getMinorFpeVer() { return ""; }

    public String getIntelliHeadSerialNumber() { return ""; }

    public String getMCUVersion() { return ""; }

    public String getOSBOOTVersion() { return ""; }

    public String getPackingListVer() { return ""; }

    public String getRfidVersion() { return ""; }

    public String getSCVersion() { return ""; }
}
