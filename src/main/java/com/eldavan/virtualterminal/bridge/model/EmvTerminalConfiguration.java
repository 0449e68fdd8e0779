package com.eldavan.virtualterminal.bridge.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, including both
 * lists. Java serialization succeeds only if the lists and their elements are serializable too.
 */
@Data
public class EmvTerminalConfiguration implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize. Keep it when
     * adding fields compatibly.
     */
    private static final long serialVersionUID = 7727014011566809387L;

    /**
     * Terminal Capabilities
     */
    private int terminalCapabilities;

    /**
     * Additional terminal capabilities
     */
    private long terminalAdditionalCapabilities;


    /**
     * Terminal type
     */
    private int terminalType;

    /**
     * Country terminal is used in.
     */
    private int countryCode;

    /**
     * Currency code for terminal - This is a numeric ISO Name – This is not an alpha
     * code value.
     */
    private int currencyCode;

    /**
     * The exponent number to apply to the entered transaction amount for this
     * currency.
     */
    private int currencyExponent;

    /**
     * Merchant category code.
     */
    private int merchantCategoryCode;
    /**
     * Merchant ID to be set in the terminal.
     */
    private String merchantId;

    /**
     * Terminal ID to be set on the terminal.
     */
    private String terminalId;

    /**
     * IFD Serial number.
     */
    private String ifdSerialNumber;

    /**
     * A list of AID details programmed into the terminal with EMV Parameters for each
     * AID
     */
    private List<EmvCardConfiguration> cardSettings;

    /**
     * A list of CA Public Keys programmed into the terminal for card verification
     */
    private List<EmvCapkConfiguration> capkSettings;

    /**
     * Enable or Disable Online Pin Bypass
     */
    private boolean pinbypass;

    /**
     * If a custom application has been loaded, this will be the name of the custom
     * class, including the package name.
     */
    private String className;

}
