/*
 * Holds the results of one scanned check as plain strings: MICR and OCR text, front and back
 * images in two forms with an image format, the parsed account, bank, transit and serial numbers,
 * epc and amount, plus an isrdm flag. Callers fill it through setters and read it through getters.
 * Equality, hashing and the text form all read every field through its getter. Two instances are
 * therefore equal only when all fourteen fields match.
 */
package com.eldavan.virtualterminal.bridge.vo;

public class ScanCheckVO {
    private String micrText;
    private String ocrText;
    private String frontImageData;
    private String backImageData;
    private String frontTiffImageData;
    private String backTiffImageData;
    private String imageFormat;
    private String accountNumber;
    private String bankNumber;
    private String transitNumber;
    private String serialNumber;
    private String epc;
    private String amount;
    /**
     * Starts as false, so an instance that never gets setIsrdm(true) compares and hashes as
     * unflagged.
     */
    private boolean isrdm = false;

    public String getMicrText() {
        return micrText;
    }

    public String getOcrText() {
        return ocrText;
    }

    public String getFrontImageData() {
        return frontImageData;
    }

    public String getBackImageData() {
        return backImageData;
    }

    public String getFrontTiffImageData() {
        return frontTiffImageData;
    }

    public String getBackTiffImageData() {
        return backTiffImageData;
    }

    public String getImageFormat() {
        return imageFormat;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankNumber() {
        return bankNumber;
    }

    public String getTransitNumber() {
        return transitNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEpc() {
        return epc;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Uses a get prefix rather than is, and equals, hashCode and toString all read the flag
     * through this method.
     */
    public boolean getIsrdm(){
        return isrdm;
    }

    public void setMicrText(String micrText) {
        this.micrText = micrText;
    }

    public void setOcrText(String ocrText) {
        this.ocrText = ocrText;
    }

    public void setFrontImageData(String frontImageData) {
        this.frontImageData = frontImageData;
    }

    public void setBackImageData(String backImageData) {
        this.backImageData = backImageData;
    }

    public void setFrontTiffImageData(String frontTiffImageData) {
        this.frontTiffImageData = frontTiffImageData;
    }

    public void setBackTiffImageData(String backTiffImageData) {
        this.backTiffImageData = backTiffImageData;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setBankNumber(String bankNumber) {
        this.bankNumber = bankNumber;
    }

    public void setTransitNumber(String transitNumber) {
        this.transitNumber = transitNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setIsrdm(boolean isrdm) {
        this.isrdm = isrdm;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ScanCheckVO)) return false;
        ScanCheckVO other = (ScanCheckVO) o;
        // Asks the other object whether it accepts this one. A subclass that narrows canEqual then
        // refuses a plain ScanCheckVO both ways, which keeps a.equals(b) and b.equals(a) in
        // agreement.
        if (!other.canEqual(this)) return false;
        Object this$micrText = this.getMicrText();
        Object other$micrText = other.getMicrText();
        // The same null-aware test repeats for each string field below; only isrdm, being
        // primitive, is compared with != at the end.
        if (this$micrText == null ? other$micrText != null : !this$micrText.equals(other$micrText)) return false;
        Object this$ocrText = this.getOcrText();
        Object other$ocrText = other.getOcrText();
        if (this$ocrText == null ? other$ocrText != null : !this$ocrText.equals(other$ocrText)) return false;
        Object this$frontImageData = this.getFrontImageData();
        Object other$frontImageData = other.getFrontImageData();
        if (this$frontImageData == null ? other$frontImageData != null : !this$frontImageData.equals(other$frontImageData))
            return false;
        Object this$backImageData = this.getBackImageData();
        Object other$backImageData = other.getBackImageData();
        if (this$backImageData == null ? other$backImageData != null : !this$backImageData.equals(other$backImageData))
            return false;
        Object this$frontTiffImageData = this.getFrontTiffImageData();
        Object other$frontTiffImageData = other.getFrontTiffImageData();
        if (this$frontTiffImageData == null ? other$frontTiffImageData != null : !this$frontTiffImageData.equals(other$frontTiffImageData))
            return false;
        Object this$backTiffImageData = this.getBackTiffImageData();
        Object other$backTiffImageData = other.getBackTiffImageData();
        if (this$backTiffImageData == null ? other$backTiffImageData != null : !this$backTiffImageData.equals(other$backTiffImageData))
            return false;
        Object this$imageFormat = this.getImageFormat();
        Object other$imageFormat = other.getImageFormat();
        if (this$imageFormat == null ? other$imageFormat != null : !this$imageFormat.equals(other$imageFormat))
            return false;
        Object this$accountNumber = this.getAccountNumber();
        Object other$accountNumber = other.getAccountNumber();
        if (this$accountNumber == null ? other$accountNumber != null : !this$accountNumber.equals(other$accountNumber))
            return false;
        Object this$bankNumber = this.getBankNumber();
        Object other$bankNumber = other.getBankNumber();
        if (this$bankNumber == null ? other$bankNumber != null : !this$bankNumber.equals(other$bankNumber))
            return false;
        Object this$transitNumber = this.getTransitNumber();
        Object other$transitNumber = other.getTransitNumber();
        if (this$transitNumber == null ? other$transitNumber != null : !this$transitNumber.equals(other$transitNumber))
            return false;
        Object this$serialNumber = this.getSerialNumber();
        Object other$serialNumber = other.getSerialNumber();
        if (this$serialNumber == null ? other$serialNumber != null : !this$serialNumber.equals(other$serialNumber))
            return false;
        Object this$epc = this.getEpc();
        Object other$epc = other.getEpc();
        if (this$epc == null ? other$epc != null : !this$epc.equals(other$epc)) return false;
        Object this$amount = this.getAmount();
        Object other$amount = other.getAmount();
        if (this$amount == null ? other$amount != null : !this$amount.equals(other$amount)) return false;
        // The flag is compared last, so two objects with identical strings still differ if only
        // one is marked.
        if (this.getIsrdm() != other.getIsrdm()) return false;
        return true;
    }

    /**
     * Accepts any ScanCheckVO or subclass instance. A subclass adding fields would override this
     * so that equals stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ScanCheckVO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $micrText = this.getMicrText();
        result = result * PRIME + ($micrText == null ? 0 : $micrText.hashCode());
        Object $ocrText = this.getOcrText();
        result = result * PRIME + ($ocrText == null ? 0 : $ocrText.hashCode());
        Object $frontImageData = this.getFrontImageData();
        result = result * PRIME + ($frontImageData == null ? 0 : $frontImageData.hashCode());
        Object $backImageData = this.getBackImageData();
        result = result * PRIME + ($backImageData == null ? 0 : $backImageData.hashCode());
        Object $frontTiffImageData = this.getFrontTiffImageData();
        result = result * PRIME + ($frontTiffImageData == null ? 0 : $frontTiffImageData.hashCode());
        Object $backTiffImageData = this.getBackTiffImageData();
        result = result * PRIME + ($backTiffImageData == null ? 0 : $backTiffImageData.hashCode());
        Object $imageFormat = this.getImageFormat();
        result = result * PRIME + ($imageFormat == null ? 0 : $imageFormat.hashCode());
        Object $accountNumber = this.getAccountNumber();
        result = result * PRIME + ($accountNumber == null ? 0 : $accountNumber.hashCode());
        Object $bankNumber = this.getBankNumber();
        result = result * PRIME + ($bankNumber == null ? 0 : $bankNumber.hashCode());
        Object $transitNumber = this.getTransitNumber();
        result = result * PRIME + ($transitNumber == null ? 0 : $transitNumber.hashCode());
        Object $serialNumber = this.getSerialNumber();
        result = result * PRIME + ($serialNumber == null ? 0 : $serialNumber.hashCode());
        Object $epc = this.getEpc();
        result = result * PRIME + ($epc == null ? 0 : $epc.hashCode());
        Object $amount = this.getAmount();
        result = result * PRIME + ($amount == null ? 0 : $amount.hashCode());
        // The flag adds 97 when false and 79 when true rather than 0 or 1. Toggling only the flag
        // therefore shifts the final hash by exactly 18, modulo int wraparound.
        result = result * PRIME + (this.getIsrdm() ? 79 : 97);
        return result;
    }

    public String toString() {
        // Joins every field verbatim, with nulls shown as "null". The full image strings are
        // included, so the output grows with image size.
        return "ScanCheckVO(micrText=" + this.getMicrText() + ", ocrText=" + this.getOcrText() + ", frontImageData=" + this.getFrontImageData() + ", backImageData=" + this.getBackImageData() + ", frontTiffImageData=" + this.getFrontTiffImageData() + ", backTiffImageData=" + this.getBackTiffImageData() + ", imageFormat=" + this.getImageFormat() + ", accountNumber=" + this.getAccountNumber() + ", bankNumber=" + this.getBankNumber() + ", transitNumber=" + this.getTransitNumber() + ", serialNumber=" + this.getSerialNumber() + ", epc=" + this.getEpc() + ", amount=" + this.getAmount() + ", isrdm=" + this.getIsrdm() + ")";
    }
}
