/*
 * Holds the data from one card read as plain mutable fields: raw track bytes, card and cardholder
 * strings, boolean flags and device details. Lombok generates the accessors, equals, hashCode and
 * toString.
 */
package com.eldavan.virtualterminal.bridge.vo;

import lombok.Data;

@Data
public class MsrVO {
    /**
     * The Lombok accessors store and return the array reference itself, without copying it.
     */
    private byte[] track1Data;
    private byte[] track2Data;
    private byte[] track3Data;
    private byte[] track4Data;
    public String AccountNumber;
    public String ExpirationDate;
    public String Title;
    public String FirstName;
    public String MiddleInitial;
    public String Surname;
    public String Suffix;
    public String ServiceCode;
    public String ApplicationId;
    public String PanSequenceNumber;
    public String ApplicationName;
    public String KsnData;
    public String PinData;
    private boolean read;
    private byte[] track1DiscretionaryData;
    private byte[] track2DiscretionaryData;
    public String EmvTagsHex;
    private boolean authorized;
    private boolean encripted;
    /**
     * Unset booleans also default to false, so these initializers match the default.
     */
    private boolean iscontactless = false;
    public boolean cardPinEntered = false;
    private boolean isverifoneencrypted = false;
    private boolean isingenicoencrypted = false;
    private boolean isIngenicoEncryptedTransarmor = false;
    private boolean isfallbackemptylist = false;
    private boolean isequinoxencripted = false;
    private String verifonekey;
    public String CardHolderVerificationMethod;
    private String tagIAD;
    private String tagTSI;
    private String tagTVR;
    private String lastCheckDigits;
    private String versionOS;
    private String versionRBA;
    /**
     * Declares three separate String fields in one statement, and each gets its own accessors.
     */
    private String serialNumber, keyP2P, keyDebit;
    private String bridgeVersion;
    private String deviceType;
    private String emvConfiguration;
    private String ipAddress;
    private String macAddress;
    private String connType;
}
