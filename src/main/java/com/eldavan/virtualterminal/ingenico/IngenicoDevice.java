/*
 * Adapts the generic JavaPOS terminal base to Ingenico hardware reached through JavaPOS services.
 * The constructor hands the card reader, PIN pad, signature capture and line display objects to
 * the base class and adds a fresh keyboard and smart card reader. It also picks the JavaPOS entry
 * name each service opens from the settings IngenicoDriver passes in. The other overrides report a
 * manual-entry-only terminal without EMV. Apart from a log line in configureEmv, they do no work
 * for forms, transaction steps, key requests, updates or resets.
 */
package com.eldavan.virtualterminal.ingenico;

import com.eldavan.virtualterminal.bridge.JposTerminalDeviceBase;
import com.eldavan.virtualterminal.bridge.TerminalForm;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.model.MACRequest;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;

import java.io.IOException;
import java.util.Properties;
import java.util.function.Consumer;

import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.POSKeyboard;
import jpos.SignatureCapture;
import jpos.SmartCardRW;

import org.apache.log4j.Logger;

public class IngenicoDevice extends JposTerminalDeviceBase {

    private static final Logger log = Logger.getLogger(IngenicoDevice.class);
    private static final String JCL_MSR = "ingenico-msr";
    private static final String JCL_SIGNATURE_CAPTURE = "ingenico-sigcap";
    private static final String JCL_LINE_DISPLAY = "ingenico-linedisplay";
    private static final String JCL_PIN_PAD = "ingenico-pinpad";
    private static final int CONFIG_KEY_NUMBER = 1;

    public IngenicoDevice(Properties settings, MSR msr, PINPad pinPad, SignatureCapture signatureCapture,
            LineDisplay lineDisplay) {
        super(msr, pinPad, signatureCapture, new POSKeyboard(), lineDisplay, new SmartCardRW());
        // Properties.getProperty uses the default only when the key is absent, so a key the driver
        // set to an empty string is passed on as empty. For a model the driver does not list, no
        // keys are set and all four defaults apply.
        super.setPinPadSvc(settings.getProperty("ingenico.jcl.pinPadEntry", JCL_PIN_PAD));
        super.setLineDisplaySvc(settings.getProperty("ingenico.jcl.lineDisplayEntry", JCL_LINE_DISPLAY));
        super.setSignatureCaptureSvc(settings.getProperty("ingenico.jcl.signatureCaptureEntry", JCL_SIGNATURE_CAPTURE));
        super.setMsrSvc(settings.getProperty("ingenico.jcl.msrEntry", JCL_MSR));
        // Key slot 1 is fixed for every device built by this class.
        super.setEftKeyIndex(CONFIG_KEY_NUMBER);
    }

    @Override
    public void showForm(TerminalForm form) {
    }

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
        // The EMV settings are ignored; only an info line is written.
        log.info("here I should implement the load form");
    }

    @Override
    public boolean isEmvSupported() {
        return false;
    }

    @Override
    public String listTerminalCapabilities() {
        // Reports manual entry only, consistent with isEmvSupported returning false.
        StringBuilder sb = new StringBuilder();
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
        return "";
    }

    @Override
    public void resetTerminal() throws Exception {
    }

    @Override
    public void removeCard() {
    }
}
