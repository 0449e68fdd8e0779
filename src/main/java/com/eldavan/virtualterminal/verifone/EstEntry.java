/*
 * Holds one record's values as a mutable bean in the same pattern as EmvtEntry: hand-written
 * accessors that store values as given, plus Lombok-generated equals, hashCode and toString over
 * all seven fields, with the string fields starting null and the numbers at zero.
 */
package com.eldavan.virtualterminal.verifone;

import lombok.Data;

@Data
public class EstEntry {
    private short recordNumber;
    private int transactionsNumber;
    private String schemaLabel;
    private String rid;
    /**
     * Nothing here ties csnList to csnListFile; each is set and read on its own, so keeping them
     * consistent is up to the caller.
     */
    private String csnList;
    private int emvTableRecord;
    private String csnListFile;

    public short getRecordNumber() {
        return recordNumber;
    }

    public int getTransactionsNumber() {
        return transactionsNumber;
    }

    public String getSchemaLabel() {
        return schemaLabel;
    }

    public String getRid() {
        return rid;
    }

    public String getCsnList() {
        return csnList;
    }

    public int getEmvTableRecord() {
        return emvTableRecord;
    }

    public String getCsnListFile() {
        return csnListFile;
    }

    public void setRecordNumber(short recordNumber) {
        this.recordNumber = recordNumber;
    }

    public void setTransactionsNumber(int transactionsNumber) {
        this.transactionsNumber = transactionsNumber;
    }

    public void setSchemaLabel(String schemaLabel) {
        this.schemaLabel = schemaLabel;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setCsnList(String csnList) {
        this.csnList = csnList;
    }

    public void setEmvTableRecord(int emvTableRecord) {
        this.emvTableRecord = emvTableRecord;
    }

    public void setCsnListFile(String csnListFile) {
        this.csnListFile = csnListFile;
    }
}
