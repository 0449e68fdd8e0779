/*
 * Adapts the UIC PP795 to the shared JavaPOS terminal base. The constructor hands the MSR, PIN
 * pad, signature capture, line display and smart card controls to the base, names the registry
 * entry each one opens and sets the key index. configureEmv only logs and isEmvSupported answers
 * false. listTerminalCapabilities gives "Manual" and getTerminalInformation an empty string, while
 * the other transaction, key, update, download, reset and card removal hooks have empty bodies.
 */
package com.eldavan.virtualterminal.uic;

import com.eldavan.virtualterminal.bridge.JposTerminalDeviceBase;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.model.MACRequest;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;

import java.io.IOException;
import java.util.function.Consumer;

import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.POSKeyboard;
import jpos.SignatureCapture;
import jpos.SmartCardRW;

import org.apache.log4j.Logger;

/**
 * UIC PP795 terminal driven through the standard JavaPOS controls of its PP795_* registry entries.
 * No PP795 entry names a keyboard, so amount and tip confirmations cannot read a key.
 */
public class Pp795Device extends JposTerminalDeviceBase {

    private static final Logger log = Logger.getLogger(Pp795Device.class);
    /**
     * Passed to the base as the EFT key index, so every PP795 instance uses key 1.
     */
    private static final int CONFIG_KEY_NUMBER = 1;

    public Pp795Device(MSR msr, PINPad pinPad, SignatureCapture signatureCapture, LineDisplay lineDisplay,
            SmartCardRW smartCard) {
        // Unlike the other controls, the keyboard is created here rather than passed in, and no
        // service name is set for it below.
        super(msr, pinPad, signatureCapture, new POSKeyboard(), lineDisplay, smartCard);
        // These are the entries UicDriver writes the serial settings into.
        super.setMsrSvc("PP795_MSR");
        super.setPinPadSvc("PP795_PP");
        super.setSignatureCaptureSvc("PP795_SIG");
        super.setLineDisplaySvc("PP795_LD");
        super.setSmartCardSvc("PP795_SCRW");
        super.setEftKeyIndex(CONFIG_KEY_NUMBER);
    }

    /**
     * This and the next two begin hooks have empty bodies, so starting a donation, a card
     * transaction or manual entry does nothing on the PP795.
     */
    @Override
    public void beginDonation() {
    }

    @Override
    public void beginStartTransaction(CardDataRequest cardRequest) {
    }

    @Override
    public void beginCardManualEntered() {
    }

    @Override
    public void configureEmv(EmvTerminalConfiguration settings) {
        // The settings are accepted and ignored, and only this log line records the call.
        log.info("The PP795 takes no EMV profile");
    }

    @Override
    public boolean isEmvSupported() {
        // Reports no EMV support, in line with configureEmv ignoring its settings.
        return false;
    }

    /**
     * Manual entry is the only capability advertised.
     */
    @Override
    public String listTerminalCapabilities() {
        StringBuilder sb = new StringBuilder();
        // The builder holds this one entry, so the result is exactly "Manual".
        sb.append("Manual");
        return sb.toString();
    }

    @Override
    public void beginCompleteTransaction(CardDataRequest request) {
        // empty by design
    }

    @Override
    public void beginAccoutTypeSelection(AccountTypeVO account) {
        // empty by design
    }

    @Override
    public void getMAC(MACRequest macRequest) {
        // empty by design
    }

    @Override
    public void getUpdateKey(KeysReques keysRequest) {
        // empty by design
    }

    @Override
    public void updateTerminal(String filePath, String fileName) throws IOException {
    }

    @Override
    public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {
    }

    @Override
    public String getTerminalInformation() throws Exception {
        // An empty string rather than null, so callers get text with no content.
        return "";
    }

    @Override
    public void resetTerminal() throws Exception {
    }

    @Override
    public void removeCard() {
    }
}
