/*
 * Holds one record's values as a mutable bean whose fields are read and written only through the
 * accessors below, which store and return values as given with no checks or conversion. Lombok's
 * @Data skips the accessors already written here and adds equals, hashCode, toString and a
 * no-argument constructor, so a new instance starts with every number at zero and the group name
 * null.
 */
package com.eldavan.virtualterminal.verifone;

import lombok.Data;

/**
 * The generated equals and hashCode compare every field, so two entries with identical values are
 * equal, and changing any field of an entry used as a hash key or set member changes its hash and
 * can make it unfindable.
 */
@Data
public class EmvtEntry {
    /**
     * A short holds -32768 to 32767, so a caller narrowing a larger int such as 40000 stores
     * -25536.
     */
    private short recordNumber;
    private String ctlsGroupName;
    /**
     * The limit and capability fields are plain longs with no range check, so zero and negative
     * values are kept as given.
     */
    private long ctlsFloorLimit;
    private long ctlsCvmLimit;
    private long ctlsTransactionLimit;
    private long ctlsTacDefault;
    private long ctlsTacDenial;
    private long ctlsTacOnline;
    private int visaTerminalTransactionQualifier;
    private short mvtIndex;
    private long terminalCapabilities;
    private long additionalTerminalCapabilities;
    private int ctlsCountryCode;
    private int ctlsCurrencyCode;

    public short getRecordNumber() {
        return recordNumber;
    }

    public String getCtlsGroupName() {
        return ctlsGroupName;
    }

    public long getCtlsFloorLimit() {
        return ctlsFloorLimit;
    }

    public long getCtlsCvmLimit() {
        return ctlsCvmLimit;
    }

    public long getCtlsTransactionLimit() {
        return ctlsTransactionLimit;
    }

    public long getCtlsTacDefault() {
        return ctlsTacDefault;
    }

    public long getCtlsTacDenial() {
        return ctlsTacDenial;
    }

    public long getCtlsTacOnline() {
        return ctlsTacOnline;
    }

    public int getVisaTerminalTransactionQualifier() {
        return visaTerminalTransactionQualifier;
    }

    public short getMvtIndex() {
        return mvtIndex;
    }

    public long getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public long getAdditionalTerminalCapabilities() {
        return additionalTerminalCapabilities;
    }

    public int getCtlsCountryCode() {
        return ctlsCountryCode;
    }

    public int getCtlsCurrencyCode() {
        return ctlsCurrencyCode;
    }

    public void setRecordNumber(short recordNumber) {
        this.recordNumber = recordNumber;
    }

    public void setCtlsGroupName(String ctlsGroupName) {
        this.ctlsGroupName = ctlsGroupName;
    }

    public void setCtlsFloorLimit(long ctlsFloorLimit) {
        this.ctlsFloorLimit = ctlsFloorLimit;
    }

    public void setCtlsCvmLimit(long ctlsCvmLimit) {
        this.ctlsCvmLimit = ctlsCvmLimit;
    }

    public void setCtlsTransactionLimit(long ctlsTransactionLimit) {
        this.ctlsTransactionLimit = ctlsTransactionLimit;
    }

    public void setCtlsTacDefault(long ctlsTacDefault) {
        this.ctlsTacDefault = ctlsTacDefault;
    }

    public void setCtlsTacDenial(long ctlsTacDenial) {
        this.ctlsTacDenial = ctlsTacDenial;
    }

    public void setCtlsTacOnline(long ctlsTacOnline) {
        this.ctlsTacOnline = ctlsTacOnline;
    }

    public void setVisaTerminalTransactionQualifier(int visaTerminalTransactionQualifier) {
        this.visaTerminalTransactionQualifier = visaTerminalTransactionQualifier;
    }

    public void setMvtIndex(short mvtIndex) {
        this.mvtIndex = mvtIndex;
    }

    public void setTerminalCapabilities(long terminalCapabilities) {
        this.terminalCapabilities = terminalCapabilities;
    }

    public void setAdditionalTerminalCapabilities(long additionalTerminalCapabilities) {
        this.additionalTerminalCapabilities = additionalTerminalCapabilities;
    }

    public void setCtlsCountryCode(int ctlsCountryCode) {
        this.ctlsCountryCode = ctlsCountryCode;
    }

    /**
     * Like every setter here, it overwrites the stored value without validation, and the generated
     * toString reports the new value.
     */
    public void setCtlsCurrencyCode(int ctlsCurrencyCode) {
        this.ctlsCurrencyCode = ctlsCurrencyCode;
    }
}
