/*
 * Holds one configuration record as a plain mutable data holder with no logic of its own; Lombok's
 * @Data generates getters, setters, equals, hashCode and toString from every field.
 */
package com.eldavan.virtualterminal.verifone;

import lombok.Data;

@Data
public class MvtEntry {
    private short recordNumber;
    private short schemaRef;
    private short issuerRef;
    private boolean trmDataPresent;
    private short targetRsPercent;
    private int floorLimit;
    private int rsThreshold;
    private short maxTargetRsPercent;
    private boolean merchantForceOnlineFlag;
    private boolean blackListCardSupportedFlag;
    private boolean fallbackAllowedFlag;
    /**
     * The tac Strings accept any value, including null, since nothing checks their length or
     * format.
     */
    private String tacDefault;
    private String tacDenial;
    private String tacOnline;

    private String defaultTdol;
    private String defaultDdol;

    private short nextRecord;
    private boolean autoSelectApplication;
    private int emvCounter;

    private short countryCode;
    private short currencyCode;
    private int terminalCapabilities;
    private long additionalTerminalCapabilities;

    private short terminalType;
    private String merchantCategoryCode;
    private String terminalCategoryCode;
    private long terminalId;
    private long merchantId;
    private long acquirerId;

    /**
     * Java bytes are signed, so a stored value above 127 reads back negative.
     */
    private byte capkIndex;

    private boolean pinBypassFlag;
    private short pinTimeout;
    private byte pinFormat;
    private byte pinScriptNumber;
    private byte pinMacroNumber;
    private byte pinDerivKeyFlag;
    private byte pinDerivMacroNumber;

    private boolean cardStatusDisplayFlag;
    private short termCurExp;
    private short issuerAcquirerFlag;
    private boolean noDisplaySupportFlag;
    private boolean modifyCandidateListFlag;

    /**
     * The rfu fields also count in equals and hashCode, so entries differing only here are
     * unequal.
     */
    private String stringRfu1;
    private String stringRfu2;
    private String stringRfu3;
    private short rfu1;
    private short rfu2;
    private short rfu3;
}
