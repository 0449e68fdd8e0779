package com.eldavan.virtualterminal.verifone;

import com.eldavan.virtualterminal.bridge.CardTransactionStatusCode;
import com.eldavan.virtualterminal.bridge.KnownEmvTags;
import com.eldavan.virtualterminal.bridge.PosDeviceBase;
import com.eldavan.virtualterminal.bridge.TerminalForm;
import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.model.MACRequest;
import com.eldavan.virtualterminal.bridge.model.PinData;
import com.eldavan.virtualterminal.bridge.model.PinDataRequest;
import com.eldavan.virtualterminal.bridge.model.PinDataStatus;
import com.eldavan.virtualterminal.bridge.model.Signature;
import com.eldavan.virtualterminal.bridge.model.SignatureStatus;
import com.eldavan.virtualterminal.bridge.model.TipData;
import com.eldavan.virtualterminal.bridge.model.TipDataStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.util.ArrayUtil;
import com.eldavan.virtualterminal.bridge.util.LogUtil;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;
import com.eldavan.virtualterminal.bridge.util.TlvArray;
import com.eldavan.virtualterminal.bridge.util.TlvData;
import com.eldavan.virtualterminal.bridge.util.TlvParser;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;
import com.verifone.javapos.services.VFForm;
import com.verifone.util.Ascii;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;

import org.apache.log4j.Logger;

/**
 * Each instance wraps one VFForm control. The transaction in flight lives in plain fields that the
 * begin methods reset and the event callbacks read and update, so a new begin call and a late
 * reply to an earlier command work on the same flags. The pending data source, kept by
 * PosDeviceBase through getPendingDataSource and setPendingDataSource, is the only thing that
 * tells identical short replies such as "00" or "01" apart.
 */
public class VerifoneDevice extends PosDeviceBase {
    private final static Logger log = Logger.getLogger(VerifoneDevice.class);

    /**
     * Translates the two-character result code of a C reply into the bridge status that starts
     * every CardData built in onDirectIoOccurred. Several terminal codes fold into one status:
     * CANDIDATE_LIST_EMPTY and PREVIOUS_STEP_MISSING both become INVALID_CONFIGURATION, and
     * INVALID_COMMAND_CODE becomes COMMUNICATION_ERROR. Codes with no entry, such as HASH_FAILED,
     * FAIL or NO_KEYS, and a null code from a reply too short to hold one, give a null status from
     * get.
     */
    private static final HashMap<CxxResponseCode, CardTransactionStatusCode> cardDataStatusDictionary;
    static {
        cardDataStatusDictionary = new HashMap<CxxResponseCode, CardTransactionStatusCode>();
        cardDataStatusDictionary.put(CxxResponseCode.CARD_BLOCKED, CardTransactionStatusCode.CARD_BLOCKED);
        cardDataStatusDictionary.put(CxxResponseCode.CANDIDATE_LIST_EMPTY, CardTransactionStatusCode.INVALID_CONFIGURATION);
        cardDataStatusDictionary.put(CxxResponseCode.CARD_NOT_SUPPORTED, CardTransactionStatusCode.CARD_NOT_SUPPORTED);
        cardDataStatusDictionary.put(CxxResponseCode.CARD_REMOVED, CardTransactionStatusCode.CARD_REMOVED);
        cardDataStatusDictionary.put(CxxResponseCode.CARD_WAS_SWIPED, CardTransactionStatusCode.CARD_WAS_SWIPED);
        cardDataStatusDictionary.put(CxxResponseCode.CHIP_ERROR, CardTransactionStatusCode.CHIP_ERROR);
        cardDataStatusDictionary.put(CxxResponseCode.CHIP_READER_FAILURE, CardTransactionStatusCode.CHIP_READER_FAILURE);
        cardDataStatusDictionary.put(CxxResponseCode.COMMUNICATION_ERROR, CardTransactionStatusCode.COMMUNICATION_ERROR);
        cardDataStatusDictionary.put(CxxResponseCode.INVALID_COMMAND_CODE, CardTransactionStatusCode.COMMUNICATION_ERROR);
        cardDataStatusDictionary.put(CxxResponseCode.INVALID_CONFIGURATION, CardTransactionStatusCode.INVALID_CONFIGURATION);
        cardDataStatusDictionary.put(CxxResponseCode.INVALID_DATA_FORMAT, CardTransactionStatusCode.INVALID_DATA_FORMAT);
        cardDataStatusDictionary.put(CxxResponseCode.OPERATION_CANCELLED, CardTransactionStatusCode.OPERATION_CANCELLED);
        cardDataStatusDictionary.put(CxxResponseCode.PREVIOUS_STEP_MISSING, CardTransactionStatusCode.INVALID_CONFIGURATION);
        cardDataStatusDictionary.put(CxxResponseCode.RESPONSE_HAS_MORE_PACKS, CardTransactionStatusCode.ERROR_UNKNOWN);
        cardDataStatusDictionary.put(CxxResponseCode.SUCCESS, CardTransactionStatusCode.SUCCESS);
        cardDataStatusDictionary.put(CxxResponseCode.TIMED_OUT, CardTransactionStatusCode.TIMED_OUT);
        cardDataStatusDictionary.put(CxxResponseCode.TIMER_ERROR, CardTransactionStatusCode.TIMER_ERROR);
    }

    private final TlvParser tlvParser;
    /**
     * Set from CardDataRequest.isCanAskSignature in beginStartTransaction. When true,
     * beginSignatureCapture starts capture at once even during a chip sale, instead of waiting for
     * the I02 removal reply.
     */
    private boolean canaskforsignature=false;
    private final VFForm device;
    private final String deviceName;
    private final String entryName;
    private String deviceDesc;
    /**
     * The last request passed to a begin method. The C25 and E07 reply branches read its host
     * authorisation flag and amount long after the begin method has returned.
     */
    private CardDataRequest cardDataRequest;
    /**
     * Tags of the current chip read, first filled from the C31 reply and then merged with the C33
     * and C36 replies. The C34 reply clears it, and the E07 branch hands it to fillCardData.
     */
    private TlvArray tags;
    /**
     * Tags to send with C34 once every issuer script has gone out through C25. They are kept here
     * because, once a script is sent, C34 is only sent from the C25 reply branch.
     */
    private TlvArray completeTags;
    /**
     * The parsed issuer script template 2, waiting to be sent after template 1's C25 reply. It is
     * null when nothing waits.
     */
    private TlvArray script72;
    /**
     * True only during the single retry that completSignature makes through beginSignatureCapture,
     * so a second failure reports an error instead of retrying again.
     */
    private boolean signatureRetried;

    private final VerifoneCommander commander;
    /**
     * The result of the last E07 reply. The C36 branch copies its encryption fields into the final
     * chip result, so this read's E07 reply must be handled before C36 for those fields to be
     * present.
     */
    private CardData encryptedData;
    /**
     * Filled from the S95 reply. It stays empty until that reply is handled, and while it or
     * pinpadSerialNumber is empty the chip results skip the fields that need both.
     */
    private String kernelversion="";
    private String pinpadSerialNumber = "";
    /**
     * Read from checkdigits.txt in initialize and replaced by getUpdateKey. It is appended after a
     * "|" to every MAC and copied into several card results.
     */
    private String lastCheckDigits = "";
    /**
     * Set when the host asks for a signature. If capture could not start then, the I02 reply
     * starts it later and clears this flag.
     */
    private boolean askForSignature=false;
    /**
     * True once a C31 SUCCESS reply has been handled, meaning the card is being read by chip. Each
     * begin method resets it, and so does a "Card was swiped" result.
     */
    private boolean isemvtransaction=false;
    private static final String FORM_THANKS="THANKS";
    private static final String FORM_WELCOME="WELCOME";
    private static final String FORM_AMOUNT="AMOUNT";
    private static final String DONATIONS="DONATIONS";
    private static final String FORM_SWIPE="SWIPE";
    /**
     * Swipe data from an S20 "00" reply, held until the following E07 reply adds encryption
     * details. isFallbackCard tells that E07 branch to use it.
     */
    private CardData cardDataFallback;
    private boolean isFallbackCard=false;
    /**
     * Set by handleMsrResponse when the card source is RFID, so the next E07 reply reports these
     * tracks instead of continuing the chip flow.
     */
    private CardData cardDataContacless;
    private ModelLocator modelLocator = ModelLocator.getInstance();
    private boolean isContaclessCard=false;
    public String commandSent="";

    private ModelLocator model = ModelLocator.getInstance();
    private String osVersion, deviceType, appVersion;
    /**
     * Manual entry data built from the "00" reply to S16 and merged into the E07 result. It starts
     * as an empty CardData, so an E07 in manual-entry mode always has an object to copy from.
     */
    CardData cardDataManual = new CardData();
    private String  encryptionType="";

    // Some constants
    private static final long TAG_VERIFONE_C2 = 0xc2L;
    /**
     * Tags in the terminal's own range. E2 and C2 are removed from the C33 and C36 lists before
     * they are merged. C2 groups also carry the tracks of a swipe read in fillCardData and the
     * offered applications of a U01 reply.
     */
    private static final long TAG_VERIFONE_E2 = 0xe2L;

    /**
     * Tag that holds the KSN and the encrypted PIN in a C36 reply. Its value is split into two
     * card fields and then removed from the tag list reported to the host.
     */
    private static final long TAG_VERIFONE_PIN_DATA = 0x9FA005L;

    // Field and group separator characters
    private static final String FS = new String(new byte[] { 0x1C });
    private static final String GS = new String(new byte[] { 0x1D });

    /**
     * Set when a chip read falls back to swipe because the candidate list is empty or the card is
     * not supported. It is copied into the next swipe result and then cleared.
     */
    private boolean isfallbackemptylist = false;
    /**
     * Reset at the start of each C reply and set only by a C31 card-was-swiped result. The E07
     * branch uses it to tell a swiped card from a chip read that must continue with C32.
     */
    boolean swipedGood=false;
    /**
     * Set by removeCard, so that the next I02 reply is reported through notifyRemoveCard. It is
     * cleared once that report is made.
     */
    private boolean removeCardRequested = false;

    /**
     * Keeps the names and the control, builds the command helper and TLV parser, and registers the
     * four jpos listeners, so every device event from here on reaches this object's handlers. The
     * control is not opened here, so initialize must be called before any begin method. A null
     * encryption type is stored as "None".
     */
    public VerifoneDevice(VFForm formDevice, String entryName, String deviceName, String encryptionType) {
        this.entryName = entryName;
        this.device = formDevice;
        this.commander = new VerifoneCommander();
        this.tlvParser = new TlvParser();
        this.deviceName = deviceName;

        this.encryptionType = encryptionType;
        if (this.encryptionType == null) {
            this.encryptionType = "None";
        }

        //
        // Link jpos events to internal callback
        //
        this.device.addDataListener(this::dataOccurred);
        this.device.addDirectIOListener(this::onDirectIoOccurred);
        this.device.addErrorListener(this::errorOccurred);
        this.device.addStatusUpdateListener(this::statusUpdateOccurred);
    }

    /**
     * Opens and claims the control, reads and logs its version strings, then asks the terminal for
     * its serial number and kernel version and loads the stored check digits before showing the
     * welcome form. The S95 reply is handled later in onDirectIoOccurred, so the serial and kernel
     * fields may still be empty when this returns. It is also run again to recover from a closed
     * control in completSignature and from a write failure in showForm.
     */
    @Override
    public void initialize() throws JposException {
        // Open the device
        device.open(entryName);
        // Waits up to 3000 ms for exclusive access. The device and its data events must be enabled
        // afterwards before any DataEvent reaches dataOccurred.
        device.claim(3000);
        device.setDeviceEnabled(true);
        device.setDataEventEnabled(true);

        deviceDesc = device.getPhysicalDeviceDescription();
        String  s0[] = new String[1],
                s1[] = new String[1],
                s2[] = new String[1],
                s3[] = new String[1];
        // The control fills four one-element arrays as output parameters: application, OS, GUI and
        // UID versions, in that order.
        device.getVersion(s0,s1,s2,s3);
        appVersion = s0[0];
        osVersion = s1[0];
        String guiVersion = s2[0];
        String uidVersion = s3[0];
        String[] osVersionArr = osVersion.split(" ");
        // Only the first space-separated word of the OS version is kept, minus its first three
        // characters, so a first word of "xyz4.1" becomes "4.1". A first word shorter than three
        // characters throws StringIndexOutOfBoundsException out of initialize. The full string is
        // logged before osVersion is replaced.
        String osVersionFix = osVersionArr[0].substring(3,osVersionArr[0].length());
        String infoStr = String.format("Found %s", deviceDesc);
        log.info(infoStr);
        log.info("OS Version: " + osVersion );
        osVersion = osVersionFix;
        log.info("App Version: " + appVersion );
        log.info("GUI Version: " + guiVersion );
        log.info("UID: " + uidVersion );

        // Pauses one second between opening and sending S95, and again before the welcome form. An
        // interruption only shortens the pause.
        try { Thread.sleep(1000); } catch (Exception ignore) {}
        getTerminalSerialNumberAndKernelVersion();
        getLastCheckDigits();

        try { Thread.sleep(1000); } catch (Exception ignore) {}
        showFormWellcome();
    }

    /**
     * Shows the welcome form and drops any error, so a failing form never stops initialize.
     */
    private void showFormWellcome(){
        try {
            showForm(TerminalForm.WELCOME);
        } catch (Exception e) {
                // ignored
        }
        return;
    }

    /**
     * Undoes initialize in reverse order, disabling and releasing only when those states are set.
     * A control that is already closed skips the whole block, so a second call does nothing.
     */
    @Override
    public void close() throws JposException{
        log.debug("Closing device");
        if(device.getState() != JposConst.JPOS_S_CLOSED) {
            if(device.getDeviceEnabled()) device.setDeviceEnabled(false);
            if(device.getClaimed()) device.release();
            device.close();
        }
    }

    /**
     * Records that a signature is wanted and starts capture only if it may start now. Otherwise
     * the I02 reply starts it after the card is removed.
     */
    @Override
    public void beginSignatureCapture() {
        this.askForSignature=true;
        // && binds tighter than ||, and askForSignature was just set, so this reads: not a chip
        // sale, or signatures allowed up front, or the card already removed. For a chip sale with
        // canaskforsignature false and the card still in, nothing starts here.
        if(!this.isemvtransaction || this.canaskforsignature || this.askForSignature && this.model.cardWasRemoved )
        {
        setPendingDataSource(DataEventSource.NONE);
        completSignature();
            isemvtransaction=false;
        }
    }

    /**
     * Enables the control and its data events and starts capture. The pending source is set first,
     * so the resulting DataEvent goes to handleSignatureCaptureResponse. If capture is already
     * pending it does nothing, so a repeat call does not restart it.
     */
    private void completSignature(){
        try {
            if(getPendingDataSource() != DataEventSource.SIGNATURE_CAPTURE) {
                setPendingDataSource(DataEventSource.SIGNATURE_CAPTURE);

                device.setDeviceEnabled(true);
                device.setDataEventEnabled(true);
                device.beginSignatureCapture();
                log.info("Signature capture begun");
            }
        } catch (Exception e) {
            log.debug("Error on begin signature capture " + e);
            // Two error texts get a recovery followed by one retry through beginSignatureCapture: a
            // closed control is reopened, and a busy device is sent 72 and given 250 ms. A failing
            // retry, or any other error, reports SignatureStatus.ERROR.
            if(signatureRetried) {
                notifySignature(new Signature(SignatureStatus.ERROR));
            }else
            if(e.toString().contains("jpos.JposException: Control not opened")) {
                try {
                    this.initialize();
                } catch (JposException e1) {
                    e1.printStackTrace();
                }
                signatureRetried = true;
                this.beginSignatureCapture();
                signatureRetried = false;
            }else
            if(e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")) {
                try {
                    commander.send72(device);
                    try {
                        Thread.sleep(250);
                    } catch (Exception ignore) {
                    }
                } catch (JposException e1) {
                    e1.printStackTrace();
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                signatureRetried = true;
                this.beginSignatureCapture();
                signatureRetried = false;
            }else {
                Signature signature = new Signature(SignatureStatus.ERROR);
                notifySignature(signature);
            }
        }
    }

    /**
     * Starts a plain card read. The pending source CARD_DATA makes swipe replies and MSR data
     * events land in the card-data branches, and it also keeps the E07 branch from sending C32.
     * With useEmvReader false, control goes to beginCardSwipe.
     */
    @Override
    public void beginCardRequest(CardDataRequest request) {

        this.cardDataRequest = request;
        setPendingDataSource(DataEventSource.CARD_DATA);
        boolean useEmvReader = false;
        this.canaskforsignature=false;
        this.isemvtransaction=false;
        this.askForSignature=false;
        if(useEmvReader) {
            beginEmvTransaction(request);
        } else {
            beginCardSwipe();
        }
    }

    /**
     * Starts a chip sale with C30. Every signature flag and the shared model's card-removed flag
     * are cleared first, so values left by the previous sale cannot start or skip a signature
     * capture. The pending source BEGIN_TRANSACTION routes this sale's swipe replies and MSR data
     * events to the card-data branches.
     */
    @Override
    public void beginStartTransaction(CardDataRequest request){
        this.cardDataRequest = request;
        this.canaskforsignature=false;
        this.model.cardWasRemoved=false;
        this.isemvtransaction=false;
        this.askForSignature=false;
        if(this.cardDataRequest.isCanAskSignature()){
            this.canaskforsignature=true;
        }
        setPendingDataSource(DataEventSource.BEGIN_TRANSACTION);
        beginEmvTransaction(request);

    }

    /**
     * Sends I02 and marks the request, so that the I02 reply is passed to notifyRemoveCard. A send
     * failure clears the pending source and reports COMMUNICATION_ERROR card data.
     */
    @Override
    public void removeCard(){
        try {
            removeCardRequested = true;
            commander.sendI02(device);
        } catch (JposException e) {
            log.error("Error sending command on remove card", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData cardData = new CardData();
            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
            notifyCardData(cardData);
        }
    }

    /**
     * Resets the control to drop any command in progress, then sends C30 with the sale amount; the
     * C31 reply continues the flow in onDirectIoOccurred. Any send failure clears the pending
     * source and reports COMMUNICATION_ERROR card data.
     */
    private void beginEmvTransaction(CardDataRequest request ) {
        try {
            device.reset();
            commander.sendC30(device, request.getAmount());
        } catch (UnsupportedEncodingException | JposException e) {
            log.error("Error sending command on begin EMV transaction", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData cardData = new CardData();
            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
            notifyCardData(cardData);
        }
    }

    /**
     * Asks the terminal for its serial number and kernel version with S95, after a reset. A send
     * failure clears the source and reports COMMUNICATION_ERROR card data.
     */
    private void getTerminalSerialNumberAndKernelVersion( ) {
        try {
            device.reset();
            // The pending source must be set before S95 goes out, because its reply starts with
            // "00" or "01" and only this source sends such a reply to the serial and kernel
            // branches.
            setPendingDataSource(DataEventSource.KERNEL_VERSION_AND_SERIAL_NUMBER);
            commander.sendS95(device);
        } catch (UnsupportedEncodingException | JposException e) {
            log.error("Error sending command on begin EMV transaction", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData cardData = new CardData();
            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
            notifyCardData(cardData);
        }
    }

    /**
     * Loads the stored check digits from checkdigits.txt in the working directory. Each line read
     * replaces the one before, so the last line of the file wins. A missing file prints a stack
     * trace and leaves lastCheckDigits empty.
     */
    private void getLastCheckDigits( ) {
        File file = new File(".//checkdigits.txt");
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;

        try {
            fis = new FileInputStream(file);

            // Here BufferedInputStream is added for fast reading.
            bis = new BufferedInputStream(fis);
            dis = new DataInputStream(bis);

            // dis.available() returns 0 if the file does not have more lines.
            while (dis.available() != 0) {
                lastCheckDigits = dis.readLine();
            }

            // close the file
            fis.close();
            bis.close();
            dis.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites checkdigits.txt with the digits in the platform charset and no line end, which
     * getLastCheckDigits reads back as one line at the next start. An IOException is printed and
     * dropped.
     */
    private void saveLastCheckDigits(String checkDigits) {
        try
        {
            File file = new File(".//checkdigits.txt");
            FileOutputStream out = new FileOutputStream(file);
            DataOutputStream dos=new DataOutputStream(out);
            dos.write(checkDigits.getBytes());
            out.close();
            dos.close();
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * Finishes a chip sale after the host reply: issuer scripts go to the card with C25 first,
     * then C34 carries the host decision with the other tags. Only the first command is sent here;
     * the C25 and C34 reply branches send the rest, so the pending source stays
     * COMPLETE_TRANSACTION until the C34 reply.
     */
    @Override
    public void beginCompleteTransaction(CardDataRequest request) {
        this.cardDataRequest = request;
        setPendingDataSource(DataEventSource.COMPLETE_TRANSACTION);
        // Starts as an empty list, so C34 still has a tag list when the request carries no EMV
        // tags.
        this.completeTags = new TlvArray();

        // Parse C25 if needed
        TlvArray script = null;
        boolean is71=false;
        // Both issuer script templates are taken out of the tags that later go with C34. When both
        // are present, template 1 goes first and template 2 follows on its C25 reply.
        script72 = null;
        if(request.getEmvTags()!=null){
            byte[] t71 = request.getEmvTags().get(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_1);
            byte[] t72 = request.getEmvTags().get(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_2);
            this.completeTags = request.getEmvTags();
            this.completeTags.removeTag(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_1);
            this.completeTags.removeTag(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_2);
            // Determine if C25
            if(t71 != null){
                script = tlvParser.parse(t71, 0, t71.length, false);
            }
            if(t72 != null){
                script72 = tlvParser.parse(t72, 0, t72.length, false);
            }
            // Traced: with only template 2, is71 is false, script takes the parsed template 2 and
            // script72 is emptied, so C25 goes out marked "72" and its reply sends C34. With both
            // templates, template 1 goes now and template 2 waits in script72. With neither,
            // script stays null and C34 goes out at once.
            is71=(t71 != null);
            if(!is71){
                script = script72;
                script72 = null;
            }
        }


        try {
            // Send C25 and then C34 with unread tags
            if(script != null){
                // Only C25 is sent now. A waiting template 2 script and then C34 follow on the C25
                // replies, C34 with the completeTags kept here.
                commander.sendC25(device, is71 ? "71" : "72", script);
            } else {
                commander.sendC34(device, request.getHostAuthorised(), this.completeTags);
            }
        } catch (UnsupportedEncodingException | JposException e) {
            log.error("Error sending C34 or C25 on Complete Transaction", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData cardData = new CardData();
            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
            notifyCardData(cardData);
        }
    }

    /**
     * Builds the text for S66 from five space-separated fields, left-padding each number with
     * zeros to a fixed width, and sends it. The MAC comes back in the S66 or "00" reply branch. A
     * value already longer than its width is sent unchanged, because the padding loops run zero
     * times for a negative count.
     */
    @Override
    public void getMAC(MACRequest macRequest){
        try {

            setPendingDataSource(DataEventSource.MAC);
            String ProcessingCode ="";
            //processing code must be 6 digets
            if(macRequest.getProcessingCode().length() == 6) {
                ProcessingCode = macRequest.getProcessingCode();
            }else{
                int diference = 6 -macRequest.getProcessingCode().length();
                String tempprocessingCode = macRequest.getProcessingCode();
                for(int i=0; i<diference; i++){
                    tempprocessingCode = "0" +tempprocessingCode;
                }
                ProcessingCode = tempprocessingCode;
            }
            // the amount must have 12 digets include cents
            String Amount="";
            String tempAmount = ""+macRequest.getAmount();
            //force 2 decimals
            if(tempAmount.contains(".")){
                String[] arrtempAmount = tempAmount.split("\\.");
                if(arrtempAmount[1].length() < 2){
                    arrtempAmount[1]=arrtempAmount[1]+"0";
                    //correct problem .61
                }
                tempAmount = arrtempAmount[0]+""+arrtempAmount[1];
            }else{
                tempAmount=tempAmount+"00";
            }
            // Then the cents are zero-padded to 12 digits, so "1250" becomes "000000001250".
            int diference = 12 - tempAmount.length();
            for(int i=0; i< diference ; i++){
                tempAmount="0" + tempAmount;
            }
            Amount = tempAmount;
            // Trace Number and ref must have 6 and 12 digets
            String Trace="";
            // The trace number is padded to 6 digits, so "42" becomes "000042". The reference
            // number below is padded to 12 digits in the same way.
            if(macRequest.getTraceNumber().length() == 6) {
                Trace = macRequest.getTraceNumber();
            }else{
                diference = 6 -macRequest.getTraceNumber().length();
                String tempTrace = macRequest.getTraceNumber();
                for(int i=0; i<diference; i++){
                    tempTrace="0" + tempTrace;
                }
                Trace = tempTrace;
            }
            String RefNum="";
            if(macRequest.getPnRef().length() == 12) {
                RefNum = macRequest.getPnRef();
            }else{
                diference = 12 -macRequest.getPnRef().length();
                String tempRefNum = macRequest.getPnRef();
                for(int i=0; i<diference; i++){
                    tempRefNum="0" + tempRefNum;
                }
                RefNum = tempRefNum;
            }
            String dataMAC = macRequest.getCardNumber()+" "+ProcessingCode+" "+Amount+" "+Trace+" "+RefNum;
            device.reset();
            commander.sendS66(device, dataMAC);

        } catch (UnsupportedEncodingException | JposException e) {
            log.error("Error sending command on begin EMV transaction", e);
            setPendingDataSource(DataEventSource.NONE);
            MACRequest macData = new MACRequest();
            macData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
            notifyMACData(macData);
        }
    }

    /**
     * Stores the new check digits on disk and in memory before S84 is sent, so they are kept even
     * if the send fails. The pending source UPDATEKEY makes a "00" reply report success, and "01",
     * "11", "13" or "14" report failure.
     */
    @Override
    public void getUpdateKey(KeysReques keysRequest){
        try {
            this.saveLastCheckDigits(keysRequest.getCheckDigits());
            this.lastCheckDigits = keysRequest.getCheckDigits();
            setPendingDataSource(DataEventSource.UPDATEKEY);
            device.reset();
            commander.sendS84(device, keysRequest);
        } catch (UnsupportedEncodingException | JposException e) {
            log.error("Error sending command on begin EMV transaction", e);
            setPendingDataSource(DataEventSource.NONE);
            notifyUpdateKey(false);
        }
    }

    /**
     * True only when the device name contains "MX"; the match is case-sensitive.
     */
    @Override
    public boolean isEmvSupported(){
        // TODO Lookup a list of known Verifone devices
        return this.deviceName.contains("MX");
    }

    @Override
    public String listTerminalCapabilities(){
        return "Manual|MagneticStripe|Chip|Pin";
    }

    /**
     * Shows one of the stored forms. A 72 command is sent and 250 ms allowed before the form is
     * loaded, and data events are then turned off, so the shown form raises no DataEvent. A busy
     * device gets one more try after 300 ms, a write failure runs initialize instead of showing
     * the form, and other errors are only logged.
     */
    @Override
    public void showForm(TerminalForm form)throws JposException{
        String formName = getFormName(form);
        try {
        commander.send72(device);
        try {Thread.sleep(250); } catch (Exception ignore) { }
            device.initForm(formName);
            device.showForm(formName);
            device.setDataEventEnabled(false);
        } catch (JposException e) {
            // Delay and try again
            if(e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")){
                try{Thread.sleep(300);}catch (Exception ignore){}
                device.initForm(formName);
                device.showForm(formName);
                device.setDataEventEnabled(false);
            }else{
                if(e.toString().contains("jpos.JposException: Unable to write to device")){
                    initialize();
                }else {
                    LogUtil.logJposError(log, "Error on show form", e);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only THANKS and WELCOME have a form name. Any other form gives null, which showForm passes
     * to the control as it is.
     */
    private String getFormName(TerminalForm form) {
        switch(form) {
            case THANKS:
                return this.FORM_THANKS;
            case WELCOME:
                return this.FORM_WELCOME;
            default:
                return null;
        }
    }

    /**
     * Shows the DONATIONS form with data events on; the selection arrives as a DataEvent handled
     * by handleDonationsResponse. A failure to show the form reports "0".
     */
    @Override
    public void beginDonation(){
        try {
            device.setDataEventEnabled(true);
            device.initForm(this.DONATIONS);
            device.showForm(this.DONATIONS);
            setPendingDataSource(DataEventSource.DONATIONS);
            log.info("donations confirmation begun");
        }catch(JposException e){
            LogUtil.logJposError(log, "Error on begin donations", e);
            notifyDonations("0");
        }
    }

    /**
     * Shows the AMOUNT form, writes the amount on it and waits for the confirming DataEvent. The
     * amount is in cents: 1234 gives "$ 12.34", seven characters, so the text box is (7 + 2) * 20
     * = 180 wide at point 180,90.
     */
    @Override
    public void beginAmountConfirmation(long amount) {
        try {
            device.setDataEventEnabled(true);
            device.initForm(this.FORM_AMOUNT);
            device.showForm(this.FORM_AMOUNT);
            int X[] = {180};
            int Y[] = {90};
            String amountString = String.format("$ %.2f", amount / 100.0);
            int width = ( amountString.length() + 2 ) * 20;
            try {
                device.displayText(X, Y, 50, width, 0x5403, FORM_AMOUNT, 0x18, amountString);
            }catch(JposException e){
                // A failure whose message is exactly "displayText failed" is ignored, so the form
                // still waits for confirmation. Any other JposException goes to the outer handler
                // and reports false.
                if(!e.getMessage().equals("displayText failed"))
                    throw e;
            }
            setPendingDataSource(DataEventSource.AMOUNT_CONFIRMATION);
            log.info("Amount confirmation begun");
        } catch (JposException e) {
            LogUtil.logJposError(log, "Error on begin amount confirmation", e);
            notifyAmountConfirmation(false);
        }
    }

    /**
     * Asks the terminal for manual card entry with S16. The pending source CARD_MANUAL_ENTRY is
     * set first, because the "00", "03" and "04" replies are read as manual-entry results only
     * under that source. Send failures are only logged, so no card data is reported for them.
     */
    @Override
    public void beginCardManualEntered(){
        setPendingDataSource(DataEventSource.CARD_MANUAL_ENTRY);
        try {
            commander.sendS16(device);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JposException e) {
            log.debug("Error sending S16 command");
        }
    }

    /**
     * Sends S23 with the amount and card number; the chosen account type comes back in the S23
     * reply branch. Send failures are only logged.
     */
    @Override
    public void beginAccoutTypeSelection(AccountTypeVO account){
        try {
            commander.sendS23(device, account.getAmount()+"", account.getCardNumber());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JposException e) {
            log.debug("Error sending S23 command");
        }
    }

    /**
     * Shows the AMOUNT form with the tip options and waits for the DataEvent that
     * handleTipConfirmationResponse reads. A form error reports a TipData with ERROR status.
     */
    @Override
    public void beginTipConfirmation(List<Long> options) {
        try {
            device.initForm(this.FORM_AMOUNT);
            device.showForm(this.FORM_AMOUNT);
            Long amount;
            // Every option is drawn at the same point 180,90, each with a width taken from its own
            // text; 500 cents gives "$ 5.00" and a width of (6 + 2) * 20 = 160.
            for(Iterator<Long> i = options.iterator(); i.hasNext(); ) {
                amount = i.next();
                int X[] = {180};
                int Y[] = {90};
                String amountString = String.format("$ %1$.2f", amount / 100.0);
                int width = (amountString.length() + 2) * 20;
                device.displayText(X, Y, 50, width, 0x5403, FORM_AMOUNT, 0x18, amountString);
            }
            device.setDataEventEnabled(true);
            setPendingDataSource(DataEventSource.TIP_CONFIRMATION);
            log.info("Tip confirmation begun");
        } catch (JposException e) {
            LogUtil.logJposError(log, "Error on begin tip confirmation", e);
            TipData tip = new TipData();
            tip.setStatus(TipDataStatus.ERROR);
            notifyTipData(tip);
        }
    }

    /**
     * Sends Z62 with the account; the result comes back as a "71" or "73" reply handled in
     * onDirectIoOccurred. A JposException reports ERROR PIN data, while an encoding failure is
     * only logged, so no PIN result follows it.
     */
    @Override
    public void beginPinRequest(PinDataRequest request) {
        try{

            setPendingDataSource(DataEventSource.PIN);
            commander.sendZ62(device,request.getAccount());
            log.info("PIN request begun");
        } catch (JposException e) {
            LogUtil.logJposError(log, "Error on PIN request", e);
            PinData pin = new PinData();
            pin.setStatus(PinDataStatus.ERROR);
            notifyPinData(pin);
        } catch (UnsupportedEncodingException e) {
            log.debug("Error sending Z62 command");
        }
    }

    /**
     * Builds a PIN prompt whose fields are joined by the FS byte, in the order account, prompt,
     * blank line, wait text and mode "1". It enables data events, so the result arrives through
     * dataOccurred, and then asks the control for the PIN.
     */
    private void sendPinRequest(String account) throws JposException {
        String pinMode ="1";

        String pinPrompt = account + FS + "PLEASE ENTER PIN" + FS +
                           " " + FS + "WAIT.." + FS + pinMode;

        device.setDataEventEnabled(true);
        device.getPINEx(pinPrompt, "", 4, 12, true);
    }

    /**
     * Resets the control and sends 72. The pending source is cleared even when either step fails,
     * so a late "00" or "01" reply to the cancelled command matches no source-bound branch and is
     * only logged.
     */
    @Override
    public void cancelOperation() {
        try { device.reset();
            commander.send72(device);
        } catch (JposException e) {
            LogUtil.logJposError(log, "Error on device reset", e);
        } catch (UnsupportedEncodingException e) {
            log.error("Error sending command 72.");
        }
        setPendingDataSource(DataEventSource.NONE);
    }

    /**
     * Handles every DirectIO reply from the terminal. The reply bytes are formatted to text and
     * matched by prefix, in this order: C replies of the chip flow, E07 encryption replies, S23,
     * S66, D, then the short numeric replies whose meaning depends on the pending source. Because
     * the "00" and "01" branches test the source one at a time, the first matching branch wins.
     * The final catch only logs and clears the pending source, so a branch that throws before it
     * notifies reports nothing.
     */
    private void onDirectIoOccurred(DirectIOEvent evt) {
        try{
            byte[] responseBytes = (byte[])evt.getObject();
            // The formatted text is what every branch matches on; several branches below split it
            // on the literal four-character text "<FS>".
            String responseString = Ascii.FormatBinaryData(responseBytes);
            String message = null;

            // All chip-flow replies start with "C". Bytes 3 and 4 hold the two-character result
            // code, and bytes 5 and 6 hold the length of the tag data that starts at byte 7.
            if(responseString.startsWith("C")){
                DataEventSource source = getPendingDataSource();
                CxxResponseCode code = null;
                this.swipedGood=false;
                // A reply of five bytes or fewer has no result code, so code stays null and the
                // reply falls through to the final else with a null status.
                if(responseBytes.length > 4) {
                    String errorCode = new String(new byte[] {responseBytes[3], responseBytes[4] });
                    message = CxxResponseCode.getDescription(errorCode);
                    code= CxxResponseCode.fromString(errorCode);
                    log.debug("Response from terminal: " + message);
                    // The description text decides two side effects: a swiped result ends chip
                    // mode, and a removed card is recorded in the shared model that
                    // beginSignatureCapture checks.
                    if(message.equals("Card was swiped")){
                        this.isemvtransaction=false;
                    }
                    if(message.equals("Card removed")){
                        this.model.cardWasRemoved=true;
                    }
                }

                int len = 0;
                if(responseBytes.length > 6) {
                    // The length is a big-endian 16-bit value: bytes 0x01 and 0x2C give 300, so
                    // the TLV parse reads bytes 7 to 306. With seven bytes or fewer the length
                    // stays 0.
                    len = ((responseBytes[5] & 0xFF) << 8 | (responseBytes[6] & 0xFF));
                }

                CardData cardData = new CardData();
                // Every C reply starts from the mapped status plus the terminal's identity fields.
                // Branches below may replace the status or the whole object.
                cardData.setStatus(cardDataStatusDictionary.get(code));
                cardData = fillTerminalInformation(cardData);

                // A C31 that reports a swipe still carries tags. They are kept and E06 is sent, so
                // the E07 reply adds the encrypted track data. swipedGood set here sends that E07
                // to fillCardData instead of C32.
                if (code == CxxResponseCode.CARD_WAS_SWIPED && responseString.startsWith("C31")) {
                    // Card swiped
                    swipedGood=true;

                    // Parse status
                    tags = tlvParser.parse(responseBytes, 7, len, false);

                    // Remove duplicates for Canada Terminal
                    if (tags.findAll(KnownEmvTags.TAG_TERMINAL_CAPABILITIES).size() > 1) {
                        log.info("Have more than one 9F33 tag, should remove one (Canada Terminal)");
                        tags.removeTag(KnownEmvTags.TAG_TERMINAL_CAPABILITIES);
                    }
                    if (tags.findAll(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT).size() > 1) {
                        log.info("Have more than one 9F tag, should remove one (Canada Terminal)");
                        tags.removeTag(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT);
                    }

                    // If E06 cannot be sent, the swipe result is reported at once with
                    // COMMUNICATION_ERROR and the pending source is cleared.
                    try {
                        commander.sendE06(device);
                    } catch (JposException e) {
                        LogUtil.logJposError(log, "Error sending E06", e);
                        cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
                        setPendingDataSource(DataEventSource.NONE);
                        cardData.setLastCheckDigits(lastCheckDigits);
                        notifyCardData(cardData);
                    }
                }else if( code == CxxResponseCode.CHIP_ERROR
                        || code == CxxResponseCode.CHIP_READER_FAILURE
                        || code == CxxResponseCode.HASH_FAILED
                        || code == CxxResponseCode.FAIL) {
                        // Explicit chip card malfunction
                        log.warn("Explicit chip card fallback to MSR because of chip error");
                        // Once the sale is being completed there is nothing to swipe, so a chip
                        // failure is reported as CARD_REMOVED; earlier in the sale it falls back
                        // to a swipe read. beginCardSwipe keeps the pending source, so the swipe
                        // replies are still read as this sale's.
                        if (source == DataEventSource.COMPLETE_TRANSACTION) {
                            CardData cardData2 = new CardData();
                            cardData2.setStatus(CardTransactionStatusCode.CARD_REMOVED);
                            notifyCardData(cardData2);
                        } else {
                            beginCardSwipe();
                        }
                }else if (code == CxxResponseCode.OPERATION_CANCELLED) {
                    // Only a cancelled chip sale is reported here. In every case 72 is then sent
                    // and the thread pauses 250 ms.
                    if (source == DataEventSource.BEGIN_TRANSACTION) {
                        CardData cardData2 = new CardData();
                        cardData2.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
                        notifyCardData(cardData2);
                    }
                    log.warn("Terminal i busy");
                    commander.send72(device);
                    try {
                        Thread.sleep(250);
                    } catch (Exception ignore) {
                    }
                }  else if (code == CxxResponseCode.CANDIDATE_LIST_EMPTY || code== CxxResponseCode.CARD_NOT_SUPPORTED ) {
                    log.warn("Explicit chip card fallback to MSR because a candidate list empty or card not supported");
                    // The flag reaches the next swipe result through the "00" swipe branch, which
                    // also clears it.
                    isfallbackemptylist = true;
                    beginCardSwipe();
                }  else if (code == CxxResponseCode.CARD_BLOCKED) {
                    // A blocked card is reported with a fresh CardData that lacks the terminal
                    // fields. The pending source is cleared, and I02 is sent as removeCard does.
                    log.warn("Card if blocked return the error and remove the card");
                    setPendingDataSource(DataEventSource.NONE);
                    cardData = new CardData();
                    cardData.setStatus(CardTransactionStatusCode.CARD_BLOCKED);
                    notifyCardData(cardData);
                    commander.sendI02(device);

                }else if (code == CxxResponseCode.SUCCESS){
                    // Received card data
                    if (responseString.startsWith("C31")) {
                        // Check if some data was received
                        tags = tlvParser.parse(responseBytes, 7, len, false);
                        // C2 groups are dropped, so that if this list reaches fillCardData it is
                        // treated as chip data rather than swipe tracks. isemvtransaction turns
                        // on, which makes a later signature request wait for card removal unless
                        // signatures were allowed up front.
                        tags.removeTag(TAG_VERIFONE_C2);
                        this.isemvtransaction=true;

                        if (tags.findAll(KnownEmvTags.TAG_TERMINAL_CAPABILITIES).size() > 1) {
                            log.info("Have more than one 9F33 tag, should remove one (Canada Terminal)");
                            tags.removeTag(KnownEmvTags.TAG_TERMINAL_CAPABILITIES);
                        }
                        if (tags.findAll(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT).size() > 1) {
                            log.info("Have more than one 9F tag, should remove one (Canada Terminal)");
                            tags.removeTag(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT);
                        }

                        try {
                            commander.sendE06(device);
                        } catch (JposException e) {
                            LogUtil.logJposError(log, "Error sending E06", e);
                            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
                            setPendingDataSource(DataEventSource.NONE);
                            notifyCardData(cardData);
                        }
                    } else if (responseString.startsWith("C33")) {
                        // Received final array of tags on online pin
                        TlvArray tagsC33 = tlvParser.parse(responseBytes, 7, len, false);

                        // Remove 2 tags tha should arrive from C31
                        tagsC33.removeTag(TAG_VERIFONE_E2);
                        tagsC33.removeTag(TAG_VERIFONE_C2);

                        // Remove duplicates for Canada Terminal
                        if (tagsC33.findAll(KnownEmvTags.TAG_TERMINAL_CAPABILITIES).size() > 1) {
                            log.info("Have more than one 9F33 tag, should remove one (Canada Terminal)");
                            tagsC33.removeTag(KnownEmvTags.TAG_TERMINAL_CAPABILITIES);
                        }
                        if (tags.findAll(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT).size() > 1) {
                            log.info("Have more than one 9F tag, should remove one (Canada Terminal)");
                            tags.removeTag(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT);
                        }

                        // Add info to the main list
                        tagsC33.addAll(tags);
                        // The merged list keeps the C33 tags first, followed by every C31 tag, and
                        // becomes the working list for C36.
                        tags = tagsC33;

                        // The last byte of the tag area is the PIN result: ASCII "0" means
                        // entered, "1" none, and anything else failed. With len 300 this is byte
                        // 306. Only the entered case sets the shared model's pinentered flag.
                        byte rightPin =  responseBytes[7 + len - 1];
                        if ( rightPin == (byte) 0x30) {
                            log.debug("PIN status: Success");
                            cardData.setCardPinEntered(true);
                            this.model.pinentered=true;
                            cardData.setCardPinEnteredStr("true");
                        } else if ( rightPin == (byte) 0x31) {
                            log.debug("PIN status: No PIN entered");
                        } else {
                            log.debug("PIN status: PIN Failed");
                        }

                        // C36 is sent next; its reply completes the card data.
                        askAdditionalRequiredTags();
                    } else if (responseString.startsWith("C36")) {
                        // Received requested tags
                        TlvArray tagsC36 = tlvParser.parse(responseBytes, 7, len, true);

                        // Remove 2 tags tha should arrive from C31/C35/C34
                        tagsC36.removeTag(TAG_VERIFONE_E2);
                        tagsC36.removeTag(TAG_VERIFONE_C2);

                        // Remove duplicates for Canada Terminal
                        if (tagsC36.findAll(KnownEmvTags.TAG_TERMINAL_CAPABILITIES).size() > 1) {
                            log.info("Have more than one 9F33 tag, should remove one (Canada Terminal)");
                            tagsC36.removeTag(KnownEmvTags.TAG_TERMINAL_CAPABILITIES);
                        }
                        if (tags.findAll(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT).size() > 1) {
                            log.info("Have more than one 9F tag, should remove one (Canada Terminal)");
                            tags.removeTag(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT);
                        }

                        // Tags already known from C31 and C33 fill the gaps in the C36 list, which
                        // keeps its own value wherever that value is not empty.
                        copyTags(tags, tagsC36);
                        tags = tagsC36;
                        // The encryption details from this read's E07 reply are carried into the
                        // chip result. Without an earlier E07 these fields stay unset.
                        if (encryptedData != null) {
                            cardData.setEncryptionAlgorithm(encryptedData.getEncryptionAlgorithm());
                            cardData.setEncryptedTlv(encryptedData.getEncryptedTlv());
                            cardData.setEncryptedTrack1(encryptedData.getEncryptedTrack1());
                            cardData.setEncryptedTrack2(encryptedData.getEncryptedTrack2());
                            cardData.setEncryptionKeyId(encryptedData.getEncryptionKeyId());
                            cardData.setIsverifoneencrypted(encryptedData.isIsverifoneencrypted());
                            cardData.setVerifonekey(encryptedData.getVerifonekey());
                        }
                        byte[] pinAndKsn = tags.get(TAG_VERIFONE_PIN_DATA);
                        if (pinAndKsn != null) {
                            String pin = "";
                            String ksn = "";
                            String pinKsnStr =  new String(pinAndKsn);
                            // With two FS-separated parts, the first is the KSN and the second the
                            // PIN block. Otherwise the first 16 characters are the KSN and the
                            // rest the PIN block, so a 36-character value gives a 20-character PIN
                            // block. A non-empty value under 16 characters throws, and the outer
                            // catch drops the reply.
                            String[] tokens = pinKsnStr.split(Pattern.quote(FS));
                            if (tokens.length == 2) {
                                ksn = tokens[0];
                                pin = tokens[1];
                            } else if (pinKsnStr.length() > 0) {
                                ksn = pinKsnStr.substring(0, 16);
                                pin = pinKsnStr.substring(16);
                            }
                            cardData.setKsnData(ksn);
                            cardData.setPinData(pin);
                            log.info("PIN & KSN parsed");
                            tags.removeTag(TAG_VERIFONE_PIN_DATA);
                        }
                        if(!this.kernelversion.isEmpty() && !pinpadSerialNumber.isEmpty()) {
                            cardData.setKernelVersion(pinpadSerialNumber);
                            cardData.setPinpadSerialNumber(kernelversion);
                        }
                        // Here a chip read is reported to the host, with the merged tags, check
                        // digits and terminal fields. The pending source is left as it is.
                        cardData.setEmvTags(tags);
                        cardData.setLastCheckDigits(lastCheckDigits);
                        fillTerminalInformation(cardData);
                        notifyCardData(cardData);
                    } else if (responseString.startsWith("C34")) {
                        // Seem to arrive on C25 if not needed a second C34
                        TlvArray tagsC34 = tlvParser.parse(responseBytes, 7, len, true);

                        // Remove 2 tags tha should arrive from C31/C35/C34
                        tagsC34.removeTag(TAG_VERIFONE_C2);

                        // The C34 reply ends the sale: the working tags and completion tags are
                        // cleared, the pending source is reset, the final tags are reported and
                        // I02 is sent, as removeCard does.
                        tags = null;
                        completeTags = null;
                        setPendingDataSource(DataEventSource.NONE);
                        cardData.setEmvTags(tagsC34);
                        cardData.setLastCheckDigits(lastCheckDigits);
                        notifyCardData(cardData);
                        commander.sendI02(device);
                    } else if (responseString.startsWith("C25")) {
                        // Template 2's script when it waits, else C34
                        try {
                            // Each C25 reply moves the completion one step. A waiting template 2
                            // is sent before C34 and is cleared before sending, so it cannot go
                            // out twice.
                            if (script72 != null) {
                                TlvArray script = script72;
                                script72 = null;
                                commander.sendC25(device, "72", script);
                            } else {
                                commander.sendC34(device, cardDataRequest.getHostAuthorised(), completeTags);
                            }
                        } catch(Exception e){
                            log.error("Error sending C34", e);
                            setPendingDataSource(DataEventSource.NONE);
                            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
                            notifyCardData(cardData);
                        }
                    }
                } else {
                    // Any other result code, including TIMED_OUT and CARD_REMOVED, is reported
                    // with its mapped status, and the pending source is left unchanged.
                    notifyCardData(cardData);
                }
            }else if(responseString.startsWith("E07") && getPendingDataSource()==DataEventSource.CARD_MANUAL_ENTRY){
                // This E07 copies approval, track 2 and status from the manual-entry "00" reply
                // into the encryption result before reporting it.
                setPendingDataSource(DataEventSource.NONE);
                // Parse data
                this.encryptedData = new CardData();
                this.fillTerminalInformation(encryptedData);

                if (!responseString.startsWith("99")) {
                    parseEncryptedData(responseString, this.encryptedData, responseBytes);
                }

                this.encryptedData.setApproved(this.cardDataManual.isApproved());
                this.encryptedData.setTrack2(this.cardDataManual.getTrack2());
                this.encryptedData.setStatus(this.cardDataManual.getStatus());
                notifyCardData(this.encryptedData);
            }else if (responseString.startsWith("E07") || responseString.startsWith("99")) {
                // Parse data
                this.encryptedData = new CardData();
                // This E07 either finishes a swipe, a contactless tap or a swiped C31, or
                // continues a chip read. encryptedData is kept because the C36 branch copies its
                // fields later.
                this.fillTerminalInformation(this.encryptedData);

                if (!responseString.startsWith("99")) {
                    parseEncryptedData(responseString, this.encryptedData, responseBytes);
                }

                this.encryptedData.setLastCheckDigits(lastCheckDigits);

               // A fallback swipe is sent as it is. Then the contactless path is checked. Without
               // either, if no good swipe happened and the request did not start as a plain card
               // read, the EMV flow continues with C32. In all remaining cases card data is filled
               // from the stored C31 tags.
                if (isFallbackCard) {
                    isFallbackCard = false;
                    fillFallbackCardData(cardDataFallback, this.encryptedData);
                    notifyCardData(this.encryptedData);
                } else if (isContaclessCard) {
                    isContaclessCard = false;
                    fillContaclessCardData(cardDataContacless, this.encryptedData);
                    notifyCardData(this.encryptedData);
                }else if(!this.swipedGood && getPendingDataSource() != DataEventSource.CARD_DATA) {
                    // No contactless card or it was swiped, continue with EMV transaction
                    try {
                        commander.sendC32(device, cardDataRequest.getAmount());
                    } catch(Exception e){
                        log.error("Error sending C32 to terminal", e);
                        setPendingDataSource(DataEventSource.NONE);
                        this.encryptedData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
                        notifyCardData(this.encryptedData);
                    }
                }else{
                    this.fillCardData(tags, this.encryptedData);
                    notifyCardData(this.encryptedData);
                }
            }else if (responseString.startsWith("S23")) {
                // The fourth "<FS>"-separated field is the account type. With fewer fields it
                // stays "", parseInt then throws, and the outer catch drops the reply without
                // reporting a selection.
                String[] tokens = responseString.split("<FS>");
                String accountType = "";
                if(tokens.length >= 4){
                    accountType=tokens[3];
                }
                notifyAccountTypeSelection(Integer.parseInt(accountType));
            }else if (responseString.startsWith("S66")) {
                // S66 uses the same result position as the C replies. SUCCESS reports the MAC, and
                // INVALID_COMMAND_CODE or NO_KEYS report ERROR_UNKNOWN. Any other code reports
                // nothing and keeps the MAC source pending.
                CxxResponseCode code = null;
                if(responseBytes.length > 4) {
                    String errorCode = new String(new byte[] {responseBytes[3], responseBytes[4] });
                    message = CxxResponseCode.getDescription(errorCode);
                    code= CxxResponseCode.fromString(errorCode);
                }
                if(code != null && code == CxxResponseCode.SUCCESS){
                    byte[] macandserial = new byte[responseBytes.length - 4 ];
                    int k = 4, j = 0;
                    while (k < macandserial.length) {
                        macandserial[j] = responseBytes[k];
                        k++;
                        j++;
                    }
                    // The MAC text is everything after the result code, followed by "|"
                    // and the stored check digits. With no check-digits file this ends in a bare
                    // "|".
                    String MAC = responseString.substring(5, responseString.length());
                    MAC += "|" + this.lastCheckDigits;
                    setPendingDataSource(DataEventSource.NONE);
                    MACRequest macData = new MACRequest();
                    macData.setMac(MAC);
                    macData.setStatus(CardTransactionStatusCode.SUCCESS);
                    notifyMACData(macData);
                }
                if (code != null && (code == CxxResponseCode.INVALID_COMMAND_CODE || code == CxxResponseCode.NO_KEYS) ){
                    log.warn("Unsuccessful MAC or No key");
                    setPendingDataSource(DataEventSource.NONE);
                    MACRequest macData = new MACRequest();
                    macData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
                    notifyMACData(macData);
                }
            }else if (responseString.startsWith("D")) {
                // D replies are only looked up for a description, which is neither logged nor
                // reported.
                if(responseBytes.length > 4) {
                    String errorCode = new String(new byte[] {responseBytes[3], responseBytes[4] });
                    message = DxxResponseCode.getDescription(errorCode);
                }
            }else if ((responseString.startsWith("79") || responseString.startsWith("01")) && getPendingDataSource() == DataEventSource.MAC) {
                // Under the MAC source, a "79" or "01" reply means no MAC was made, and
                // ERROR_UNKNOWN is reported.
                log.warn("Unsuccessful MAC or No key");
                setPendingDataSource(DataEventSource.NONE);
                MACRequest macData = new MACRequest();
                macData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
                notifyMACData(macData);
            }else if (responseString.startsWith("71")) {  // PIN Completed (Contaclisss)
                PinData vo = new PinData();
                try {
                    setPendingDataSource(DataEventSource.NONE);
                    if (responseString.length() > 0) {
                        // The text after the first three characters holds the KSN followed by a
                        // 16-character encrypted PIN: with 36 characters left, the last 16 are the
                        // PIN block and the first 20 the KSN. Fewer than 16 characters throw, and
                        // the catch reports CANCEL.
                        String pinandksn = responseString.substring(3, responseString.length());
                        String pinData = pinandksn.substring(pinandksn.length() - 16, pinandksn.length());
                        String kanData = pinandksn.substring(0, pinandksn.length() - 16);
                        vo.setStatus(PinDataStatus.SUCCESS);
                        vo.setPinEncryptedData(pinData);
                        vo.setKsnKey(kanData);
                        vo.setEncryptionMethod("DUKPT");
                        notifyPinData(vo);
                    } else {
                        vo.setStatus(PinDataStatus.CANCEL);
                        notifyPinData(vo);
                    }
                } catch (Exception e) {
                    vo.setStatus(PinDataStatus.CANCEL);
                    notifyPinData(vo);
                }
            }else if (responseString.startsWith("73")){  // PIN Error (Contaclisss)
                // A "73" reply is reported as a cancelled PIN entry, and the pending source is
                // cleared.
                setPendingDataSource(DataEventSource.NONE);
                PinData vo = new PinData();
                vo.setStatus(PinDataStatus.CANCEL);
                notifyPinData(vo);
            }else if (responseString.startsWith("00") && getPendingDataSource() ==DataEventSource.MAC){
                // Under the MAC source, the text after "00" is the MAC, with "|" and the check
                // digits appended as in the S66 branch.
                String MAC = responseString.substring(2, responseString.length());
                MAC+="|"+this.lastCheckDigits;
                setPendingDataSource(DataEventSource.NONE);
                MACRequest macData = new MACRequest();
                macData.setMac(MAC);
                macData.setStatus(CardTransactionStatusCode.SUCCESS);
                notifyMACData(macData);
            }else if ((responseString.startsWith("03") || responseString.startsWith("04")) && getPendingDataSource()==DataEventSource.CARD_MANUAL_ENTRY){
                // During manual entry, "03" and "04" both report a cancelled operation.
                setPendingDataSource(DataEventSource.NONE);
                CardData cardData = new CardData();
                cardData.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
                notifyCardData(cardData);
            }else if (responseString.startsWith("00") && getPendingDataSource()==DataEventSource.CARD_MANUAL_ENTRY){


                // Under the manual-entry source, "00" carries the account number. Separators are
                // removed and a track 2 is built with a fixed twelve-zero tail, so "12345" becomes
                // "12345=000000000000". The pending source stays CARD_MANUAL_ENTRY, which routes
                // the E07 reply to this E06 back to the manual-entry branch.
                String AccountNumber = responseString.substring(2, responseString.length());
                AccountNumber = AccountNumber.replaceAll("<FS>","");
                String track2 = AccountNumber + "=" + "000000000000";
                this.cardDataManual = new CardData();
                this.cardDataManual.setApproved(true);
                this.cardDataManual.setTrack2(track2.getBytes());
                this.cardDataManual.setStatus(CardTransactionStatusCode.SUCCESS);
                try {
                    commander.sendE06(device);
                } catch (JposException e) {
                    LogUtil.logJposError(log, "Error sending E06", e);
                    this.cardDataManual.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
                    setPendingDataSource(DataEventSource.NONE);
                    notifyCardData(this.cardDataManual);
                }
            }else if (responseString.startsWith("00") && getPendingDataSource()==DataEventSource.UPDATEKEY){
                // A "00" under UPDATEKEY reports success and the failure codes report failure; in
                // either case the pending source is not cleared.
                notifyUpdateKey(true);
            } else if ((responseString.startsWith("01") || responseString.startsWith("11") || responseString.startsWith("13") || responseString.startsWith("14")) && getPendingDataSource()==DataEventSource.UPDATEKEY){
                notifyUpdateKey(false);
            } else if (responseString.startsWith("00") && (getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION || getPendingDataSource() == DataEventSource.CARD_DATA)) {
                // Under a card source, "00" is a successful S20 swipe. The pending source is
                // cleared and isFallbackCard is set, so the E07 reply to the following E06 reports
                // these tracks instead of starting C32.
                log.info("Swipe successful");
                setPendingDataSource(DataEventSource.NONE);
                this.isFallbackCard=true;
                this.cardDataFallback=new CardData();
                this.cardDataFallback.setIsfallbackemptylist(this.isfallbackemptylist);
                this.isfallbackemptylist=false;
                this.cardDataFallback.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
                // Positions of the first three separators. Each "<FS>" is four characters long,
                // hence the +4 steps.
                int fs1 = responseString.indexOf("<FS>");
                int fs2 = responseString.indexOf("<FS>", fs1+4);
                int fs3 = responseString.indexOf("<FS>", fs2+4);

                // Track 2 - <leading character> <Primary Account Number>
                String track2 = responseString.substring(2, fs1);
                // Track 2 runs from just after "00" to the first separator, and track 1 runs
                // between the first and second separators.
                String track1 = responseString.substring(fs1+4, fs2);
                this.cardDataFallback.setTrack1(track1.getBytes());
                this.cardDataFallback.setTrack2(track2.getBytes());
                // The final character flags the read, and "1" marks it contactless.
                String SwipedIndicator  = responseString.substring(responseString.length() - 1, responseString.length());
                log.debug("Swipe Indicator: " + SwipedIndicator);
                if(SwipedIndicator.equals("1")) {
                    this.cardDataFallback.setIscontactless(true);
                }
                // Track 3 sits between the second and third separators. With no third separator
                // indexOf gives -1, substring throws, and track 3 stays unset.
                try {
                    String track3 = responseString.substring(fs2+4, fs3);
                    this.cardDataFallback.setTrack3(track3.getBytes());
                } catch(Exception e){
                    // Ensure capturing any exception here
                }

                try {
                    commander.sendE06(device);
                } catch (JposException e) {
                    LogUtil.logJposError(log, "Error sending E06", e);
                    this.cardDataFallback.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
                    setPendingDataSource(DataEventSource.NONE);
                    this.cardDataFallback.setLastCheckDigits(lastCheckDigits);
                    notifyCardData(this.cardDataFallback);
                }
            }else if (responseString.startsWith("01") && (getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION || getPendingDataSource() == DataEventSource.CARD_DATA)) {
                // Under a card source, "01", "02" and "03" report a failed, timed-out or cancelled
                // swipe, and each clears the pending source.
                log.warn("Swipe Unsuccessful");
                setPendingDataSource(DataEventSource.NONE);

                CardData cardData = new CardData();
                cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
                notifyCardData(cardData);
            }else if (responseString.startsWith("02") && (getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION || getPendingDataSource() == DataEventSource.CARD_DATA)) {
                log.warn("Swipe time out");
                setPendingDataSource(DataEventSource.NONE);

                CardData cardData = new CardData();
                cardData.setStatus(CardTransactionStatusCode.TIMED_OUT);
                notifyCardData(cardData);
            }else if (responseString.startsWith("03") && (getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION || getPendingDataSource() == DataEventSource.CARD_DATA)) {
                log.info("Swipe cancelled");
                setPendingDataSource(DataEventSource.NONE);
                CardData cardData = new CardData();
                cardData.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
                notifyCardData(cardData);

            }else if (responseString.startsWith("U01")) {
                // The length comes from bytes 5 and 6 as in the C replies, but the tag data is
                // parsed from byte 5.
                int len2 = 0;
                if(responseBytes.length > 6) {
                    len2 = ((responseBytes[5] & 0xFF) << 8 | (responseBytes[6] & 0xFF));
                }
                List<byte[]> allAID = new ArrayList<>();
                List<TlvArray> tagsAID2 = new ArrayList<>();
                // The tags start after the first 5 bytes, and each C2 group offers one
                // application. The group's first 4F tag is collected as that application's AID. A
                // group with no 4F tag throws at get(0), and the outer catch drops the whole U01
                // reply.
                for (TlvData group : tlvParser.parse(responseBytes, 5, len2, false).findTags(TAG_VERIFONE_C2)) {
                    TlvArray groupTags = tlvParser.parse(group.getValue(), 0, group.getValue().length, false);
                    allAID.add(groupTags.findTags(KnownEmvTags.TAG_APPLICATION_DEDICATED_FILENAME).get(0).getValue());
                    tagsAID2.add(groupTags);
                }
                TlvArray tagsAID = tlvParser.parse(responseBytes, 5, len2, false);
                // When the model's common-debit setting is on, the first offered AID equal to one
                // of the three listed hex strings wins, and only that group's 4F tag is sent back
                // with U01. With no match, or with the setting off, the whole offered list is
                // returned.
                if(this.modelLocator.model.getDefaultToCommonDebitBolean().getValue()) {
                    // Prefer a common debit AID when one is offered
                    String DiscoverCommonDebitAID = "A0000001524010";
                    String MasterCardCommonDebitAID = "A0000000042203";
                    String VisaCommonDebitAID = "A0000000980840";

                    TlvArray tagsAIDComonDebit = new TlvArray();
                    // index counts C2 groups in reply order, so it selects the matching entry in
                    // tagsAID2.
                    int index = -1;
                    log.debug("Find " + allAID.size() + " AIDs");
                    for (int i = 0; i < allAID.size(); i++) {
                        log.debug("Commond AID: " + Ascii.byteArrayToHexString(allAID.get(i), false));
                        if ((Ascii.byteArrayToHexString(allAID.get(i), false).equals(DiscoverCommonDebitAID))
                                || (Ascii.byteArrayToHexString(allAID.get(i), false).equals(MasterCardCommonDebitAID))
                                || (Ascii.byteArrayToHexString(allAID.get(i), false).equals(VisaCommonDebitAID))) {
                            log.debug("Find one Common Debit AID");
                            index = i;
                            break;
                        }
                    }
                    if (index < 0) {
                        commander.sendU01(device, tagsAID);
                    } else {
                        List<TlvData> tag4F = tagsAID2.get(index).findTags(KnownEmvTags.TAG_APPLICATION_DEDICATED_FILENAME);
                        tagsAIDComonDebit.add(tag4F.get(0));
                        commander.sendU01(device, tagsAIDComonDebit);
                    }
                }else{
                    commander.sendU01(device,tagsAID);
                }

                log.warn("to select commond debit");
            }else if (responseString.startsWith("85")) {
                // An "85" reply cancels whatever is pending through cancelOperation.
                log.debug("Device is busy, cancelling operation");
                cancelOperation();
            }else if (responseString.startsWith("I02")) {
                // Every I02 reply records the removal in the shared model.
                log.debug("I02 card removed and asked for signature: " + this.askForSignature);
                this.model.cardWasRemoved=true;
                // This is the deferred path from beginSignatureCapture. It runs only when a
                // signature was requested and was not allowed up front. The flag is cleared so a
                // second I02 does not start another capture. Otherwise a removal that removeCard
                // asked for is reported.
                if(this.askForSignature && !this.canaskforsignature){
                    this.completSignature();
                    this.askForSignature=false;
                } else if (this.removeCardRequested) {
                    this.removeCardRequested = false;
                    notifyRemoveCard("");
                }
            }else if (responseString.startsWith("00") && getPendingDataSource()==DataEventSource.KERNEL_VERSION_AND_SERIAL_NUMBER){
                // Under the serial and kernel source, the reply's "<FS>" fields give the
                // application version in field 1. Field 2 is a space-separated text whose second
                // word ends in a 9-character kernel version preceded by the serial number, so a
                // 15-character second word gives a 6-character serial. Too few fields or words
                // throw, and the outer catch clears the pending source.
                log.info("Kernel version and PinPad Serial Number successful");
                setPendingDataSource(DataEventSource.NONE);
                String responseinbytes ="";
                for(int i=0; i<responseBytes.length;i++){
                    responseinbytes+=responseBytes[i] +"  ";
                }
                String allterminaldata[] = responseString.split("<FS>");
                String applicationversion = allterminaldata[1];
                log.info("Application Verison String:  " +applicationversion);
                String kernelandserial[] = allterminaldata[2].split(" ");
                String serialnumber = kernelandserial[1].substring(0,kernelandserial[1].length()-9);
                String kernelversion = kernelandserial[1].substring(kernelandserial[1].length()-9, kernelandserial[1].length());
                log.info("Kernel Version String:  " + serialnumber);
                log.info("Serial Number in bytes:  " + kernelversion);
                this.kernelversion=kernelversion;
                this.pinpadSerialNumber=serialnumber;
                this.appVersion=applicationversion;

            }else if (responseString.startsWith("01") && getPendingDataSource()==DataEventSource.KERNEL_VERSION_AND_SERIAL_NUMBER){
                // An "01" here clears the source and leaves both fields empty.
                log.warn("Error Getting Kernel version and PinPad Serial Number");
                setPendingDataSource(DataEventSource.NONE);
            }else{
                // Replies that match no branch, including "00" and "01" with no pending source,
                // are only logged.
                log.debug("Response for other command: " +  Ascii.FormatBinaryData(responseBytes));
            }
        } catch (Exception e) {
            setPendingDataSource(DataEventSource.NONE);
            log.error("Error processing Direct IO response", e);
        }
    }

    /**
     * Reads an E07 reply: characters 3 and 4 give the result, and 5 and 6 the encryption type. For
     * result "00" the data is decoded by type. Results "01", "02" and "99" set
     * INVALID_DATA_FORMAT, CRYPTO_ERROR and ERROR_UNKNOWN, and any other result leaves the
     * CardData as it came.
     */
    private void parseEncryptedData(String responseString, CardData cardData, byte[] responseBytes) {
        String result = responseString.substring(3, 5);
        if (result.equals("00")) {
            String encType = responseString.substring(5, 7);
            if (encType.equals("02")) {
                // PKI encrypted data
                String payload = responseString.substring(7);
                // The PKI payload after the type is key id, data type and data, separated by
                // "<FS>". A missing field throws ArrayIndexOutOfBoundsException, which
                // onDirectIoOccurred's catch absorbs.
                String[] tokens = payload.split(Pattern.quote("<FS>"));
                String keyId = tokens[0];
                String dataType = tokens[1];
                switch (dataType) {
                    case "00":
                        log.info("Non encrypted data");
                        break;

                    case "01":
                        log.info("PKI encrypted track data received");
                        String trackData = tokens[2];
                        cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
                        cardData.setEncryptionAlgorithm("PKI");
                        cardData.setEncryptionKeyId(keyId);
                        cardData.setEncryptedData(trackData);
                        break;

                    case "02":
                        log.info("PKI encrypted EMV data received");
                        String emvData = tokens[2];
                        cardData.setStatus(CardTransactionStatusCode.SUCCESS);
                        // EMV data arrives Base64-encoded and is stored decoded, while track data
                        // is stored as the text received.
                        cardData.setEncryptedTlv( Base64.getDecoder().decode(emvData) );
                        break;

                    case "03":
                        log.error("PKI encrypted manual entry data not supported, ignoring it");
                        trackData = tokens[2];
                        cardData.setEncryptionAlgorithm("PKI");
                        cardData.setEncryptionKeyId(keyId);
                        cardData.setEncryptedData(trackData);
                        break;

                    default:
                        log.error("PKI invalid data type received, ignoring it" + dataType);
                        break;
                }
            } else if (encType.equals("05")) {
                // Verifone encrypted data
                try {
                    String payload = responseString.substring(7);
                    byte[] decodeString = null;
                    // The Base64 text is taken from character 17 to the end, parsed as TLV and
                    // serialized back, and its hex form is stored as the key. Any failure is only
                    // logged, which leaves the card without these fields.
                    decodeString = java.util.Base64.getDecoder().decode(responseString.substring(17,responseString.length()));
                    String allbytes = "";
                    for( int j=0;j<decodeString.length; j++){
                        allbytes += decodeString[j]+" ";
                    }

                    TlvArray tags = tlvParser.parse(decodeString, 0, decodeString.length-1, true);

                    cardData.setEncryptionAlgorithm("VSD");
                    List<Byte> binData = tlvParser.serialize(tags);
                    cardData.setVerifonekey(Ascii.byteArrayToHexString(ArrayUtil.convert(binData), false));
                    cardData.setIsverifoneencrypted(true);
                } catch(Exception e){
                    log.error("Error getting the encrypted data");
                }
            }else {
                log.error("Ignoring not known encryption code: " + encType);
            }
        }else if  (result.equals("01")) {
            log.info("No encrypted card data");
            cardData.setStatus(CardTransactionStatusCode.INVALID_DATA_FORMAT);
        }else if  (result.equals("02")) {
            log.error("Error cryptographic error");
            cardData.setStatus(CardTransactionStatusCode.CRYPTO_ERROR);
        }else if  (result.equals("99")) {
            log.error("Command not supported, please upgrade your terminal firmware");
            cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
        }
    }

    /**
     * Merges tags into tagsDestination, which keeps every non-empty value it already has. A source
     * tag is added when the destination lacks it, or it replaces a destination value of length 0
     * when the source value is not null. For example, an empty 9F02 in the destination is swapped
     * for the source's 9F02, while a non-empty one stays.
     */
    private void copyTags(TlvArray tagsSource, TlvArray tagsDestination) {
        for (TlvData tagEntry : tagsSource) {
            long tag = tagEntry.getTag();
            byte[] value = tagsDestination.get(tag);
            if (value == null || ((value.length == 0) && (tagEntry.getValue() != null))) {
                if (value != null) {
                    tagsDestination.removeTag(tag);
                }
                tagsDestination.add(tagEntry);
            }
        }
    }

    /**
     * Requests a fixed set of tags with C36 after the PIN step; the reply is handled in the C36
     * branch of onDirectIoOccurred.
     */
    private void askAdditionalRequiredTags() {
        log.info("Start to ask extra tags");

        // TODO This is an static list, review if dynamic needed
        long[] requiredTags = new long[] {
            KnownEmvTags.TAG_TRANSACTION_CATEGORY_CODE,
            KnownEmvTags.TAG_APPLICATION_LABEL,
            KnownEmvTags.TAG_APPLICATION_PREFERED_NAME,
            KnownEmvTags.TAG_APPLICATION_EFFECTIVE_DATE,
            KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA,
            KnownEmvTags.TAG_APPLICATION_PAN,
            KnownEmvTags.TAG_APPLICATION_USAGE_CONTROL,
            KnownEmvTags.TAG_TERMINAL_VERIFICATION_RESULTS,
            KnownEmvTags.TAG_TRANSACTION_DATE,
            KnownEmvTags.TAG_TRANSACTION_STATUS_INFORMATION,
            KnownEmvTags.TAG_TRANSACTION_TYPE,
            KnownEmvTags.TAG_APPLICATION_INTERCHANGE_PROFILE,
            KnownEmvTags.TAG_DEDICATED_FILE_NAME,
            KnownEmvTags.TAG_AUTHORISATION_RESPONSE_CODE,
            KnownEmvTags.TAG_CARDHOLDER_NAME,
            KnownEmvTags.TAG_CARDHOLDER_NAME_EX,
            KnownEmvTags.TAG_APPLICATION_EXPIRATION_DATE,
            KnownEmvTags.TAG_TRANSACTION_CURRENCY_CODE,
            KnownEmvTags.TAG_LANGUAGE_PREFERENCE,
            KnownEmvTags.TAG_ISSUER_CODE_TABLE_INDEX,
            KnownEmvTags.TAG_APPLICATION_PAN_SEQUENCE_NUMBER,
            KnownEmvTags.TAG_TRACK2_DISCRETIONARY_DATA,
            KnownEmvTags.TAG_UNPREDICTABLE_NUMBER,
            KnownEmvTags.TAG_APPLICATION_CRYPTOGRAM,
            KnownEmvTags.TAG_ISSUER_APPLICATION_DATA,
            KnownEmvTags.TAG_CVM_RESULTS,
            KnownEmvTags.TAG_CVM_LIST,
            KnownEmvTags.TAG_APPLICATION_TRANSACTION_COUNTER,
            KnownEmvTags.TAG_TERMINAL_COUNTRY_CODE,
            KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT,
            KnownEmvTags.TAG_CRYPTOGRAM_INFORMATION_DATA,
            KnownEmvTags.TAG_APPLICATION_VERSION_NUMBER_CARD,
            KnownEmvTags.TAG_APPLICATION_VERSION_NUMBER_TERMINAL,
            KnownEmvTags.TAG_AMOUNT_AUTHORISED_NUMERIC,
            KnownEmvTags.TAG_AMOUNT_OTHER_NUMERIC,
            KnownEmvTags.TAG_VISA_FORM_FACTOR_INDICATOR,
            KnownEmvTags.TAG_VISA_CARD_TRANSACTION_QUALIFIERS,
            KnownEmvTags.TAG_VISA_TERMINAL_TRANSACTION_QUALIFIERS,
            KnownEmvTags.TAG_POS_ENTRY_MODE,
            KnownEmvTags.TAG_INTERFACE_DEVICE_SERIAL_NUMBER,
            KnownEmvTags.TAG_TERMINAL_TYPE,
            KnownEmvTags.TAG_TERMINAL_CAPABILITIES,
            KnownEmvTags.TAG_ADDITIONAL_TERMINAL_CAPABILITIES,
            KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT,
            KnownEmvTags.TAG_TRANSACTION_SEQUENCE_COUNTER,
            KnownEmvTags.TAG_ISSUER_ACTION_CODE_DEFAULT,
            KnownEmvTags.TAG_ISSUER_ACTION_CODE_DENIAL,
            KnownEmvTags.TAG_ISSUER_ACTION_CODE_ONLINE,
            KnownEmvTags.TAG_TRX_TIME,
            KnownEmvTags.TAG_UNIQUE_SERIAL_NUMBER,
            KnownEmvTags.TAG_ISSUER_AUTHENTICATION_DATA
        };

        // Each tag number is turned into bytes by longToByteArrayWithoutNSB, and the bytes of all
        // tags are placed back to back with no separator. A send failure reports
        // COMMUNICATION_ERROR card data and clears the pending source.
        ArrayList<Byte> reqTags = new ArrayList<>();
        for(long tag : requiredTags) {
            byte[] tagBA = ArrayUtil.longToByteArrayWithoutNSB(tag);
            List<Byte> tagBytes = ArrayUtil.convert(tagBA);
            reqTags.addAll(tagBytes);
        }

        log.info("start emv command c36 with all tags");
        try {
            // Send command C36*req tags*
            commander.sendC36(device, reqTags);
        } catch(Exception e){
            log.error("Error sending C36", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData cardData = new CardData();
            cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
            notifyCardData(cardData);
        }
    }

    /**
     * Starts a swipe with S00 and then S20. The answer comes back as a "00" to "03" reply, read
     * under the pending source the caller set, which this method leaves untouched. With
     * useFormAgent false, the form path is not taken. Any error reports ERROR_UNKNOWN card data
     * and clears the pending source.
     */
    private void beginCardSwipe() {
        boolean useFormAgent = false;
        try {
            device.setDataEventEnabled(true);
            if(useFormAgent) {
                device.initForm(this.FORM_SWIPE);
                device.showForm(this.FORM_SWIPE);
                device.getCardData("13");
            } else {
                // Send S00 and S20 to start transaction and wait for answer
                commander.sendS00(device, true);
                commander.sendS20(device, 0, null);
            }
        } catch (JposException e) {
            LogUtil.logJposError(log, "Error on begin card swipe", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData data = new CardData();
            data.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            notifyCardData(data);
        } catch (UnsupportedEncodingException e) {
            log.error("Error on begin card swipe", e);
            setPendingDataSource(DataEventSource.NONE);
            CardData data = new CardData();
            data.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            notifyCardData(data);
        }
    }

    /**
     * Fills card data from a tag list. C2 entries mean a swipe: the first gives track 2 and the
     * second track 1, the EMV tags are cleared and the status is CARD_WAS_SWIPED. Otherwise the
     * list is treated as chip data and reported whole with SUCCESS.
     */
    private void fillCardData(TlvArray tags, CardData data) {
        List<byte[]> tracksMsr = tags.findAll(TAG_VERIFONE_C2);
        if (tracksMsr != null && tracksMsr.size() > 0) {
             // Card data was a MSR read TLV = c2 - OK
            String c0 = null;
            String c1= null;

            if(tracksMsr.size() > 0) {
                c0 = new String((byte[])tracksMsr.get(0));
            }
            if(tracksMsr.size() > 1) {
                c1 = new String((byte[])tracksMsr.get(1));
            }

            if(c0 != null) data.setTrack2(c0.getBytes());
            if(c1 != null) data.setTrack1(c1.getBytes());
            data.setEmvTags(null);
            data.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
        } else {
            // Card data was not a C2, assumed chip card
            if(!this.kernelversion.isEmpty() && !pinpadSerialNumber.isEmpty()) {
                data.setKernelVersion(pinpadSerialNumber);
                data.setPinpadSerialNumber(kernelversion);
            }
            data.setEmvTags(tags);
            data.setStatus(CardTransactionStatusCode.SUCCESS);
        }
    }

    /**
     * Copies the held swipe data onto the E07 result and leaves its encryption fields in place.
     */
    private void fillFallbackCardData(CardData fallback, CardData data) {
        data.setIsfallbackemptylist(fallback.isIsfallbackemptylist());
        data.setStatus(fallback.getStatus());
        data.setTrack1(fallback.getTrack1());
        data.setTrack2(fallback.getTrack2());
        data.setTrack3(fallback.getTrack3());
        data.setIscontactless(fallback.isIscontactless());
    }

    /**
     * Does the same copy for a contactless read, which also carries track 4.
     */
    private void fillContaclessCardData(CardData fallback, CardData data) {
        data.setIsfallbackemptylist(fallback.isIsfallbackemptylist());
        data.setStatus(fallback.getStatus());
        data.setTrack1(fallback.getTrack1());
        data.setTrack2(fallback.getTrack2());
        data.setTrack3(fallback.getTrack3());
        data.setTrack4(fallback.getTrack4());
        data.setIscontactless(fallback.isIscontactless());
    }

    /**
     * Routes a DataEvent by the pending source; CARD_DATA and BEGIN_TRANSACTION both read MSR
     * tracks. The MSR, signature and PIN handlers clear the source, so a second DataEvent for them
     * is discarded under NONE. The amount, tip and donation handlers leave the source set.
     */
    private void dataOccurred(DataEvent evt) {
            switch(this.getPendingDataSource()) {
                case CARD_DATA:
                    this.handleMsrResponse();
                    break;
                case SIGNATURE_CAPTURE:
                    this.handleSignatureCaptureResponse();
                    break;
                case AMOUNT_CONFIRMATION:
                    handleAmountConfirmationResponse(evt);
                    break;
                case TIP_CONFIRMATION:
                    handleTipConfirmationResponse(evt);
                    break;
                case DONATIONS:
                    this.handleDonationsResponse(evt);
                    break;
                case PIN:
                    handlePinResponse(evt);
                    break;
                case DOWNLOAD_ASSETS:
                    log.info("Transfer event");
                    setPendingDataSource(DataEventSource.NONE);
                    break;
                case NONE:
                    log.info("Discarding data event " + evt.toString());
                    break;
                case BEGIN_TRANSACTION:
                    handleMsrResponse();
                    break;
                case COMPLETE_TRANSACTION:
                    log.info("Unexpected event during COMPLETE TRANSACTION");
                    // Ignore
                    break;
                case CONFIGURE_EMV:
                    // Ignore
                    break;
                default:
                    log.error("Unknown pending data source. check source code: " + this.getPendingDataSource());
                    break;
            }
    }

    /**
     * Reads which control was touched, and only control "2" confirms. A read failure leaves "",
     * which counts as declined. Data events are turned off, so later taps raise no event.
     */
    private void handleAmountConfirmationResponse(DataEvent evt) {
        String cid = "";
        try {
            cid = device.getControlID();
            device.setDataEventEnabled(false);
        } catch (JposException e) {
            log.error("Error reading confirmation control", e);
        }
        boolean confirmation = cid.equals("2");
        notifyAmountConfirmation(confirmation);
    }

    private void handleTipConfirmationResponse(DataEvent evt) {
        String cid = "";
        try {
            cid = device.getControlID();
            device.setDataEventEnabled(false);
        } catch (JposException e) {
            log.error("Error reading confirmation control", e);
        }
        // As on the other terminals, enter (control "2") selects option 0 and cancel ("6") option
        // 1. Any other ID, or a read failure that leaves "", reports ERROR.
        TipData tip = new TipData();
        tip.setStatus(cid.equals("2") || cid.equals("6") ? TipDataStatus.SUCCESS : TipDataStatus.ERROR);
        tip.setSelectedOption(cid.equals("2") ? 0 : 1);
        notifyTipData(tip);
    }

    /**
     * Control "6", or "" after a read failure, means no donation and reports "0". Any other
     * control ID is passed on as the selected option.
     */
    private void handleDonationsResponse(DataEvent evt) {
        String cid = "";
        try {
            cid = device.getControlID();
            device.setDataEventEnabled(false);
        } catch (JposException e) {
            log.error("Error reading confirmation control", e);
        }
        if (cid.equals("") || cid.equals("6")) {
           notifyDonations("0");
        } else {
          log.debug("Donation selected: " + cid);
          notifyDonations(cid);
        }
    }

    /**
     * Reads the MSR tracks from the control after a DataEvent and reports them as a swipe. An RFID
     * source also stores the result, so a following E07 reply reports the same tracks as
     * contactless. Encrypted tracks from the control are marked PKI.
     */
    private void handleMsrResponse() {
        log.info("Swipe card received in msr response");
        // The source is cleared before reading, so an exception still leaves nothing pending.
        setPendingDataSource(DataEventSource.NONE);
        try{
            device.setDataEventEnabled(false);
            byte[] track1 = device.getTrack1Data();
            byte[] track2 = device.getTrack2Data();
            byte[] track3 = device.getTrack3Data();
            byte[] track4 = device.getTrack4Data();

            byte[] encTrack1 = device.getTrack1EncryptedData();
            byte[] encTrack2 = device.getTrack2EncryptedData();

            // TODO Parse track data elements
            CardData cardData = new CardData();
            cardData.setTrack1(track1);
            cardData.setTrack2(track2);
            cardData.setTrack3(track3);
            cardData.setTrack4(track4);

            log.debug("Card source: " + device.getCardDataSource());
            if (device.getCardDataSource() != null && device.getCardDataSource().equals("RFID")) {
                cardData.setIscontactless(true);
                this.isContaclessCard=true;
                this.cardDataContacless = cardData;
            }

            if(encTrack1 != null || encTrack2 != null) {
                cardData.setEncryptionAlgorithm("PKI");
                cardData.setEncryptedTrack1(encTrack1);
                cardData.setEncryptedTrack2(encTrack2);
                cardData.setIsverifoneencrypted(true);
            }

            cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
            notifyCardData(cardData);
        } catch (JposException e) {
            LogUtil.logJposError(log, "Error on MSR handling", e);
            CardData cardData = new CardData();
            cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            notifyCardData(cardData);
        }
    }

    /**
     * Reads the signature points, using an empty array when the control returns none. It reports
     * them after skipHandRaises and a shift by the fixed offsets, so a point at 117,652 becomes 0
     * + 100,100; with scale 1.0 the size is kept. A read failure is logged and no signature is
     * reported.
     */
    private void handleSignatureCaptureResponse() {
        setPendingDataSource(DataEventSource.NONE);
        Point[] points = null;
        try {
            points = device.getPointArray();
            if(points == null) {
                points = new Point[0];
            }
            device.setDataEventEnabled(false);
        } catch (JposException e) {
            log.error("Unable to get signature points", e);
            return;
        }

        Signature sig = new Signature(points);
        sig.skipHandRaises();
        int offsetX = 17;
        int offsetY = 552;
        float scale = 1.0f;
        sig.scale(scale, scale);
        sig.translate(-offsetX, -offsetY);
        notifySignature(sig);
    }

    /**
     * Reads the encrypted PIN and KSN after a DataEvent and reports them as DUKPT data. When both
     * come back null or empty the status becomes CANCEL, even after a read error has set ERROR.
     */
    private void handlePinResponse(DataEvent evt) {
        setPendingDataSource(DataEventSource.NONE);
        PinData vo = new PinData();
        vo.setStatus(PinDataStatus.SUCCESS);
        try {
            vo.setPinEncryptedData(device.getEncryptedPIN());
            vo.setKsnKey(device.getAdditionalSecurityInformation());
            vo.setEncryptionMethod("DUKPT");
        } catch (JposException e) {
            log.error("Unable to get encrypted data", e);
            vo.setStatus(PinDataStatus.ERROR);
        }

        if ( (vo.getPinEncryptedData() == null || vo.getPinEncryptedData().isEmpty() ) &&
                (vo.getKsnKey() == null || vo.getKsnKey().isEmpty() )) {
            vo.setStatus(PinDataStatus.CANCEL);
        }

        try {
            device.setDataEventEnabled(false);
            device.clearScreen();
        } catch (JposException e) {
            log.error("Error on clear screen", e);
        }

        notifyPinData(vo);
    }

    /**
     * Logs the error, reclaims the control with a 3000 ms wait if needed, and resets it. A pending
     * signature capture is reported as CANCEL for error 111 with extended code 114, and as ERROR
     * otherwise. Other pending requests get no report, and the source is cleared in every case.
     */
    private void errorOccurred(ErrorEvent evt) {
        String s = String.format("VFForm reported error code:%d codeEx:%d src:%s",
                evt.getErrorCode(), evt.getErrorCodeExtended(), evt.getSource());
        log.error(s);
        try {
            if(!device.getClaimed()) device.claim(3000);
            device.reset();
        } catch(Exception e) {
            log.error("Error trying to reset device");
        }

        if(getPendingDataSource() == DataEventSource.SIGNATURE_CAPTURE) {
            setPendingDataSource(DataEventSource.NONE);
            if(evt.getErrorCode() == 111 && evt.getErrorCodeExtended() == 114) {
                notifySignature(new Signature(SignatureStatus.CANCEL));
            } else {
                notifySignature(new Signature(SignatureStatus.ERROR));
            }
        }
        setPendingDataSource(DataEventSource.NONE);
    }

    private void statusUpdateOccurred(StatusUpdateEvent evt){
        log.info("Status update occurred " + evt.toString());
    }

    /**
     * Downloads the welcome, amount, thank-you, card-slide and signature screens, each as a SCR
     * and FRM pair from ./res/verifone under the working directory. The progress listener is not
     * called, and the first failing file throws out of the method.
     */
    @Override
    public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception{
        log.warn("This terminal do not support forms loading");

        device.zDownLoad("./res/verifone/WELCOME.SCR", true);
        device.zDownLoad("./res/verifone/WELCOME.FRM", true);
        device.zDownLoad("./res/verifone/VERIFYAMOUNT.SCR", true);
        device.zDownLoad("./res/verifone/VERIFYAMOUNT.FRM", true);
        device.zDownLoad("./res/verifone/THANKYOU.SCR", true);
        device.zDownLoad("./res/verifone/THANKYOU.FRM", true);
        device.zDownLoad("./res/verifone/SLIDECRD.SCR", true);
        device.zDownLoad("./res/verifone/SLIDECRD.FRM", true);

        device.zDownLoad("./res/verifone/sigform.SCR", true);
        device.zDownLoad("./res/verifone/sigform.FRM", true);
    }

    /**
     * Enables the control, installs CA keys through EmvSetupUtility with the stored pinpad serial
     * number, and then sets the terminal variables and volume. CONFIGURE_EMV is pending meanwhile,
     * so data events are ignored, and the finally block clears it even when a step throws. If the
     * S95 reply has not been handled yet, the serial number passed is empty.
     */
    @Override
    public void configureEmv(EmvTerminalConfiguration settings) throws JposException, IOException {
            device.setDeviceEnabled(true);
            setPendingDataSource(DataEventSource.CONFIGURE_EMV);
            try {
                EmvSetupUtility setup = new EmvSetupUtility();
                setup.setupCaKeys(this.device, settings, pinpadSerialNumber);
                device.setConfigVariable("disablerfid", "0"); //allows the terminal to spawn the NFC UI
                device.setConfigVariable("usb_comm_err_rstapp", "0");
                device.setConfigVariable("nfc", "1"); //enables NFC
                device.setConfigVariable("nfc_events", "1"); //allows the app to capture NFC contactless events
                device.setConfigVariable("nfc_qxx", "1");
                device.setConfigVariable("nfc_cancel_on_reset", "1");
                device.setConfigVariable("nfclib_otherdata", "1");
                device.setConfigVariable("rfiddata", "1"); //allows the app to capture contactless data events
                device.setConfigVariable("use_ctls_anim", "1,C,C,200,32");
                device.setConfigVariable("ctls_fast_ui", "1");
                device.setConfigVariable("visattq", "80000000");
                device.setVolume(40,40,40);
            } finally {
                setPendingDataSource(DataEventSource.NONE);
            }
    }

    @Override
    public void updateTerminal(String filePath, String fileName) throws IOException {
        return;
    }

    @Override
    public String getTerminalInformation() throws Exception {
        return "";
    }

    @Override
    public void resetTerminal() throws Exception {
        return;
    }

    /**
     * Copies the shared model's network and bridge fields, the version strings and the stored
     * serial and kernel fields onto the card data. It returns the same object, so calls can be
     * chained.
     */
    private CardData fillTerminalInformation(CardData cardData) {
        cardData.setIpAddress(model.ipAddress);
        cardData.setMacAddress(model.macAddress);
        cardData.setSerialNumber(kernelversion);
        cardData.setVersionRBA(appVersion);
        cardData.setVersionOS(osVersion);
        cardData.setDeviceType(deviceName);
        cardData.setBridgeVersion(model.bridgeVersion);
        cardData.setKernelVersion(pinpadSerialNumber);
        return cardData;
    }

    public String getDeviceName(){
        return this.deviceName;
    }

    public String getDeviceDesc(){
        return this.deviceDesc;
    }

}
