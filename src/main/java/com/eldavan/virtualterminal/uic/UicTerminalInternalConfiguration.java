package com.eldavan.virtualterminal.uic;

import lombok.Data;

/**
 * UIC terminal internal configuration parameters.
 */
@Data
public class UicTerminalInternalConfiguration {
    /**
     * A Boolean that indicates whether the card issuer or the user has the final choice of which application is used for a transaction.
     */
    private boolean userApplicationConfirmation;

    /**
     * Contains a comma separated list of data tag names that make up a batch of data to be returned on a PDM 9F C1 tag.
     * <tag id>,<mode>
     *
     * <tag id>A hex string representing the two byte big endian tag identifier for an EMV tag that should be returned as part of the MSR T2ADD message.
     *
     * <mode>: A comma separated list of input modes where this tag id batch is applied. Possible values are: CT, CTL, and MM.
     */
    private String msrBatchTags;

    /**
     * Define the data item that will be used to fetch the
     * online PIN block for sale operation
     */
    private long onlinePinBlockTag;

    /**
     * Define the data item that will be used to fetch the
     * online PIN key for sale operation
     */
    private long onlinePinKeyTag;

    /**
     * Merchant Category Code (MCC)
     */
    private int merchantCategory;

    /**
     * Merchant Identifier
     */
    private String merchantId;

    /**
     * Terminal Country Code
     */
    private int terminalCountryCode;

    /**
     * A String containing the Terminal Identification assigned to the EMV Terminal used to complete the transaction.
     */
    private String terminalId;

    /**
     * An Integer containing the Terminal Capabilities bitmap.
     */
    private int terminalCapabilities;

    /**
     * An Integer containing the Terminal Type assigned to the EMV terminal.
     */
    private int terminalType;

    /**
     * A Long containing the Additional Terminal Capabilities bitmap.
     */
    private long additionalTerminalCapabilities;

    /**
     * A String containing the serial number of the Interface Device (IFD) used to record the EMV transaction.
     */
    private String ifdSerialNumber;
}
