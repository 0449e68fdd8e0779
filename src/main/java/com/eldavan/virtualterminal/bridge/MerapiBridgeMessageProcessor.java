/*
 * Translates request messages arriving over a Merapi bridge connection into calls on pluggable
 * device services: card reader, keypad UI, signature pad, check scanner and cash drawer. It also
 * turns the services' asynchronous callbacks back into reply messages on the bridge. handleMessage
 * dispatches on the message type under a shared lock and records the pending operation in
 * currentAction before starting the device. Each listener later builds the reply, calls
 * endOfCurrentAction and sends it. currentAction decides how card and check results are shaped and
 * typed, and lastCompletedAction lets a TimeOut that arrives after completion still name the right
 * reply type. When a service is absent, most handlers answer at once with a synthetic error,
 * cancel or default result through the same listener path.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.model.MACRequest;
import com.eldavan.virtualterminal.bridge.model.PinData;
import com.eldavan.virtualterminal.bridge.model.PinDataRequest;
import com.eldavan.virtualterminal.bridge.model.PinDataStatus;
import com.eldavan.virtualterminal.bridge.model.ScanCheckData;
import com.eldavan.virtualterminal.bridge.model.ScanCheckRequest;
import com.eldavan.virtualterminal.bridge.model.ScanCheckStatus;
import com.eldavan.virtualterminal.bridge.model.Signature;
import com.eldavan.virtualterminal.bridge.model.SignatureStatus;
import com.eldavan.virtualterminal.bridge.model.TipData;
import com.eldavan.virtualterminal.bridge.model.TipDataStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.services.ICardReaderService;
import com.eldavan.virtualterminal.bridge.services.ICashDrawerService;
import com.eldavan.virtualterminal.bridge.services.ICheckScannerService;
import com.eldavan.virtualterminal.bridge.services.IHumanInterfaceService;
import com.eldavan.virtualterminal.bridge.services.ISignatureCaptureService;
import com.eldavan.virtualterminal.bridge.util.ArrayUtil;
import com.eldavan.virtualterminal.bridge.util.EmvUtil;
import com.eldavan.virtualterminal.bridge.util.ImageUtil;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;
import com.eldavan.virtualterminal.bridge.util.TlvArray;
import com.eldavan.virtualterminal.bridge.util.TlvParser;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;
import com.eldavan.virtualterminal.bridge.vo.CompleteTransactionVO;
import com.eldavan.virtualterminal.bridge.vo.DeviceCapabilitiesVO;
import com.eldavan.virtualterminal.bridge.vo.MACVO;
import com.eldavan.virtualterminal.bridge.vo.MicrVO;
import com.eldavan.virtualterminal.bridge.vo.MsrVO;
import com.eldavan.virtualterminal.bridge.vo.PinPadVO;
import com.eldavan.virtualterminal.bridge.vo.PinRequestVO;
import com.eldavan.virtualterminal.bridge.vo.PrintTransactionVO;
import com.eldavan.virtualterminal.bridge.vo.ScanCheckVO;
import com.eldavan.virtualterminal.bridge.vo.ScrVO;
import com.eldavan.virtualterminal.bridge.vo.SignaturePointVO;
import com.eldavan.virtualterminal.bridge.vo.TipFormRequestVO;
import com.eldavan.virtualterminal.hypercom.EquinoxModel;
import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.verifone.util.Ascii;

import flex.messaging.io.amf.ASObject;

import java.awt.Point;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import merapi.IBridgeConnection;
import merapi.messages.IBridgeMessageHandler;
import merapi.messages.IMessage;
import merapi.messages.Message;

import org.apache.log4j.Logger;

public class MerapiBridgeMessageProcessor implements IBridgeMessageHandler {

    private final static Logger log = Logger.getLogger(MerapiBridgeMessageProcessor.class);
    /**
     * Shared monitor for handleMessage and the synchronized device callbacks. A callback fired
     * during a request waits until that request has finished setting currentAction and starting
     * the device.
     */
    private final Object lock = new Object[] {};
    /**
     * Keys are stored upper-case because handleShowForm upper-cases the requested name before
     * lookup, so any casing matches; a name not listed resolves to a null form.
     */
    private final static HashMap<String, TerminalForm> formDictionary;
    /**
     * Reply payload for each failed card or MAC status. A status with no entry, such as SUCCESS,
     * produces null data when looked up.
     */
    private final static HashMap<CardTransactionStatusCode, String> cardDataStatusDictionary;
    /**
     * Keys are the six-bit method code taken from the first CVM Results byte in onCardData; codes
     * missing from the map fall back to Signature at the lookup.
     */
    private final static HashMap<Integer, String> cardVerificationMethodDictionary;
    /**
     * Reply type per action, read only when a TimeOut arrives with nothing pending. NONE maps to
     * null, so with no completed action no timeout reply is sent.
     */
    private final static HashMap<MessageAction, String> messageActionDictionary;
    private ISignatureCaptureService signatureCaptureService;
    private IHumanInterfaceService humanInterfaceService;
    private ICardReaderService cardReaderService;
    private ICheckScannerService checkScannerService;
    private ICashDrawerService cashDrawerService;
    /**
     * Devices that receive asset downloads in handleLoadForms, kept by addDevice and removeDevice.
     */
    private ArrayList<IPosDevice> devices = new ArrayList<IPosDevice>();
    /**
     * Holds Base64 check images under random UUID keys so a check reply can carry the key in place
     * of the image data.
     */
    private LegacyScanCheckServer legacyCheckImageServer;
    private EmvTerminalConfiguration emvConfiguration;
    /**
     * Connection of the most recent incoming message. Every delegate reads this field when it
     * fires, so callbacks reply on the latest connection; before any message arrives it is null
     * and sendBridgeMessage drops the reply.
     */
    private IBridgeConnection bridge;
    /**
     * Tags returned by the last EMVStart result, kept so the EMVComplete result can restore track
     * 2 equivalent data the completion tags lack.
     */
    private TlvArray emvStartTags;
    private final TlvParser tlvParser;

    public static final String RESOURCES_FOLDER = "./res";
    public static final String CAPK_FILENAME = "RC_EMV.keys";
    /**
     * Each listener is held in a field so the same instance is passed to both add and remove in
     * the setters. The lambdas read the bridge field when invoked, not when created.
     */
    private final Consumer<PinData> onPinDataDelegate = x -> onPinData(bridge, x);
    private final Consumer<Boolean> onAmountConfirmationDelegate = x -> onAmountConfirmation(bridge, x);
    private final Consumer<TipData> onTipConfirmationDelegate = x -> onTipConfirmation(bridge, x);
    private final Consumer<String> onCardManualEnteredDelegate = x -> onCardManualEntered(bridge, x);
    private final Consumer<Integer> onAccountSelectionDelegate = x -> onAccountSelection(bridge, x);
    private final Consumer<String> onDonationDelegate = x -> onDonation(bridge, x);
    private final Consumer<String> onRemoveCardDelegate = x -> onRemoveCard(bridge, x);
    private final Consumer<Boolean> onUpdateKeyDelegate = x -> onUpdateKey(bridge, x);
    private final Consumer<Signature> onSignatureCaptureDelegate = x -> onSignatureCapture(bridge, x);
    private final Consumer<CardData> onCardDataDelegate = x -> onCardData(bridge, x);
    private final Consumer<MACRequest> onMacDataDelegate = x -> onMacData(bridge, x);
    /**
     * Progress is only logged; this listener needs no bridge because handleLoadForms sends its
     * single reply itself.
     */
    private final Consumer<TransferProgress> onLoadAssetProgressDelegate = this::onLoadAssetProgress;
    private final Consumer<ScanCheckData> onScanCheck = x -> onScanCheck(bridge, x);
    /**
     * Process-wide model whose PIN flags feed the verification method in onCardData and whose
     * removal flag is set by the SignatureCapture capability query.
     */
    private ModelLocator model = ModelLocator.getInstance();
    private EquinoxModel modelEquinox = EquinoxModel.getInstance();

    /**
     * Operation waiting for a device callback, NONE when idle. Handlers set it before starting the
     * device; endOfCurrentAction, handleTimeOut and cancelCurrentOperation clear it.
     */
    private MessageAction currentAction;
    /**
     * Action whose reply was most recently sent, used by handleTimeOut when nothing is pending.
     * Example: a TimeOut right after a PIN reply maps PIN_REQUEST to type PinPad.
     */
    private MessageAction lastCompletedAction = MessageAction.NONE;

    static {
        formDictionary = new HashMap<String, TerminalForm>();
        formDictionary.put("welcome".toUpperCase(), TerminalForm.WELCOME);
        // Both the plural and the singular spelling resolve to the THANKS form.
        formDictionary.put("thanks".toUpperCase(), TerminalForm.THANKS);
        formDictionary.put("THANK", TerminalForm.THANKS);

        cardDataStatusDictionary = new HashMap<CardTransactionStatusCode, String>();
        cardDataStatusDictionary.put(CardTransactionStatusCode.TIMED_OUT, "TimeOut");
        cardDataStatusDictionary.put(CardTransactionStatusCode.OPERATION_CANCELLED, "CANCEL");
        cardDataStatusDictionary.put(CardTransactionStatusCode.CARD_BLOCKED, "CARD_BLOCKED");
        cardDataStatusDictionary.put(CardTransactionStatusCode.CARD_NOT_SUPPORTED, "BAD SWIPE");
        cardDataStatusDictionary.put(CardTransactionStatusCode.CARD_REMOVED, "CARD_RERMOVED");
        cardDataStatusDictionary.put(CardTransactionStatusCode.CHIP_ERROR, "BAD SWIPE");
        cardDataStatusDictionary.put(CardTransactionStatusCode.CHIP_READER_FAILURE, "BAD SWIPE");
        cardDataStatusDictionary.put(CardTransactionStatusCode.COMMUNICATION_ERROR, "BAD SWIPE");
        cardDataStatusDictionary.put(CardTransactionStatusCode.ERROR_UNKNOWN, "ERROR");
        cardDataStatusDictionary.put(CardTransactionStatusCode.INVALID_COMMAND_FORMAT, "ERROR");
        cardDataStatusDictionary.put(CardTransactionStatusCode.INVALID_CONFIGURATION, "ERROR");
        cardDataStatusDictionary.put(CardTransactionStatusCode.INVALID_DATA_FORMAT, "BAD SWIPE");
        cardDataStatusDictionary.put(CardTransactionStatusCode.TIMER_ERROR, "BAD SWIPE");

        cardVerificationMethodDictionary = new HashMap<Integer, String>();
        cardVerificationMethodDictionary.put(0x00, "NoCvmRequired");
        cardVerificationMethodDictionary.put(0x01, "OfflinePin");
        cardVerificationMethodDictionary.put(0x02, "OnlinePin");
        cardVerificationMethodDictionary.put(0x04, "OfflinePin");
        cardVerificationMethodDictionary.put(0x06, "Signature");
        cardVerificationMethodDictionary.put(0x1E, "Signature");
        cardVerificationMethodDictionary.put(0x1F, "NoCvmRequired");
        cardVerificationMethodDictionary.put(0x3F, "Signature");

        messageActionDictionary = new HashMap<MessageAction, String>();
        messageActionDictionary.put(MessageAction.AMOUNT_CONFIRMATION, "VerifyAmount");
        messageActionDictionary.put(MessageAction.CARD_MANUAL_ENTERED, "CardNumber");

        messageActionDictionary.put(MessageAction.ASSETS_DOWNLOAD, "LoadForms");
        messageActionDictionary.put(MessageAction.CARD_REQUEST, "MSR");
        messageActionDictionary.put(MessageAction.NONE, null);

        messageActionDictionary.put(MessageAction.START_TRANSACTION, "EMVStart");
        messageActionDictionary.put(MessageAction.COMPLETE_TRANSACTION, "EMVComplete");
        messageActionDictionary.put(MessageAction.TIP_VERIFICATION, "VerifyTip");

        messageActionDictionary.put(MessageAction.SIGNATURE_REQUEST, "SignatureCapture");
        messageActionDictionary.put(MessageAction.PIN_REQUEST, "PinPad");

        messageActionDictionary.put(MessageAction.GET_MICR, "Micr");
        messageActionDictionary.put(MessageAction.SCAN_CHECK, "ScanCheck");
        messageActionDictionary.put(MessageAction.FRONT_IMAGE, "FrontImage");
        messageActionDictionary.put(MessageAction.BACK_IMAGE, "BackImage");
        messageActionDictionary.put(MessageAction.MAC, "MAC");
        messageActionDictionary.put(MessageAction.DONATIONS, "Donations");
        messageActionDictionary.put(MessageAction.CARD_TYPE, "AccountType");
        messageActionDictionary.put(MessageAction.UPDATEKEY, "UpdateKeys");
        messageActionDictionary.put(MessageAction.REMOVE_CARD, "RemoveCard");
    }

    /**
     * Starts with no services; the setters called with null only store null because nothing is
     * attached yet. Power events are registered so that a system suspend cancels whatever device
     * operation is pending.
     */
    public MerapiBridgeMessageProcessor(WindowsPowerMonitor pMonitor) {
        this.setCardReaderService(null);
        this.setSignatureCaptureService(null);
        this.setHumanInterfaceService(null);
        this.currentAction = MessageAction.NONE;

        this.tlvParser = new TlvParser();
        pMonitor.addPowerEventListener(this::onPowerEvent);
    }

    /**
     * On suspend, the pending operation is cancelled and the client is told CANCEL. Resume is only
     * logged, so nothing restarts automatically.
     */
    private void onPowerEvent(Long event) {
        // the system is suspending
        if (event == WindowsPowerMonitor.PBT_APMSUSPEND) {
            log.debug("Suspension found");
            cancelCurrentOperation();
        }

        // the system resumed from suspension
        if (event == WindowsPowerMonitor.PBT_APMRESUMESUSPEND) {
            log.debug("Resume from suspension found");
        }
    }

    /**
     * Moves the signature listener from the old service to the new one; passing null just detaches
     * it.
     */
    public void setSignatureCaptureService(ISignatureCaptureService svc) {
        if (signatureCaptureService != null) {
            signatureCaptureService.removeSignatureCaptureListener(onSignatureCaptureDelegate);
        }

        signatureCaptureService = svc;

        if (signatureCaptureService != null) {
            signatureCaptureService.addSignatureCaptureListener(onSignatureCaptureDelegate);
        }
    }

    /**
     * Moves all eight keypad-UI listeners together: amount, tip, manual card, account type, PIN,
     * donation, remove-card and key update. This way only one service at a time feeds those
     * results back.
     */
    public void setHumanInterfaceService(IHumanInterfaceService svc) {
        if (humanInterfaceService != null) {
            humanInterfaceService.removeAmountConfirmationListener(onAmountConfirmationDelegate);
            humanInterfaceService.removeTipConfirmationListener(onTipConfirmationDelegate);
            humanInterfaceService.removeCardManualEnteredListener(onCardManualEnteredDelegate);
            humanInterfaceService.removeAccountTypeSelectioListener(onAccountSelectionDelegate);
            humanInterfaceService.removePinListener(onPinDataDelegate);
            humanInterfaceService.removeDonationsListener(onDonationDelegate);
            humanInterfaceService.removeRemoveCard(onRemoveCardDelegate);
            humanInterfaceService.removeUpdateKey(onUpdateKeyDelegate);
        }

        humanInterfaceService = svc;

        if (humanInterfaceService != null) {
            humanInterfaceService.addAmountConfirmationListener(onAmountConfirmationDelegate);
            humanInterfaceService.addTipConfirmationListener(onTipConfirmationDelegate);
            humanInterfaceService.addCardManualEnteredListener(onCardManualEnteredDelegate);
            humanInterfaceService.addAccountTypeSelectionListener(onAccountSelectionDelegate);
            humanInterfaceService.addPinListener(onPinDataDelegate);
            humanInterfaceService.addDonationsListener(onDonationDelegate);
            humanInterfaceService.addRemoveCard(onRemoveCardDelegate);
            humanInterfaceService.addUpdateKey(onUpdateKeyDelegate);
        }
    }

    /**
     * Moves the card-data and MAC listeners together; null detaches both.
     */
    public void setCardReaderService(ICardReaderService svc) {
        if (cardReaderService != null) {
            cardReaderService.removeCardDataListener(onCardDataDelegate);
            cardReaderService.removeMACDataListener(onMacDataDelegate);
        }

        cardReaderService = svc;

        if (cardReaderService != null) {
            cardReaderService.addCardDataListener(onCardDataDelegate);
            cardReaderService.addMACDataListener(onMacDataDelegate);
        }
    }

    /**
     * The cash drawer has no callbacks; handleCashDrawer calls it synchronously and replies at
     * once.
     */
    public void setCashDrawerService(ICashDrawerService svc) {
        cashDrawerService = svc;
    }

    /**
     * Moves the check-processed listener; onScanCheck then shapes every scanner result by the
     * pending action.
     */
    public void setCheckScannerService(ICheckScannerService svc) {
        if (checkScannerService != null) {
            checkScannerService.removeCheckProcessedListener(onScanCheck);
        }

        checkScannerService = svc;

        if (checkScannerService != null) {
            checkScannerService.addCheckProcessedListener(onScanCheck);
        }
    }

    /**
     * Normalises the strokes before replying. After skipHandRaises, the drawing is shifted so its
     * smallest x and y become zero, scaled up if small, and offset by a 50-pixel margin.
     */
    private void onSignatureCapture(IBridgeConnection bridge, Signature s) {
        synchronized (lock) {
            s.skipHandRaises();
            s.translate(-s.getMinimumX(), -s.getMinimumY());

            int w = s.getSizeX();
            int h = s.getSizeY();
            log.debug(String.format("Signature is %dpx x %dpx", w, h));

            // Width is tried first: a width from 3 to 319 is scaled to exactly 320, otherwise a
            // height from 3 to 239 is scaled to 240, with one factor for both axes. Example:
            // 160x100 gets factor 2.0 and becomes 320x200; 400x120 fails the width test and gets
            // 2.0 from height, giving 800x240. Sizes of 2 or less stay unscaled.
            if (w > 2 && w < 320) // signature resize
            {
                float sc = (320.0f / w);
                s.scale(sc, sc);
            } else if (h > 2 && h < 240) {
                float sc = (240.0f / h);
                s.scale(sc, sc);
            }

            s.translate(50, 50);

            ArrayList<SignaturePointVO> pnts = new ArrayList<SignaturePointVO>();

            for (Point p : s.getPoints()) {
                pnts.add(new SignaturePointVO(p.x, p.y));
            }

            // The maximum coordinates are read after the margin shift, so they include the
            // 50-pixel offset.
            ScrVO vo = new ScrVO(pnts, s.getMaximumX(), s.getMaximumY());

            Message message = new Message();
            message.setType("SignatureCapture");

            // Status is checked before the points. Only a status outside ERROR, NO_SUPPORTED,
            // CANCEL and TIMEOUT, with at least one point, sends coordinates. Because the
            // empty-list test shares the CANCEL branch, a TIMEOUT with no points is answered
            // CANCEL.
            if (s.getStatus() == SignatureStatus.ERROR) {
                log.info("Responding error on signature data");
                message.setData("ERROR");
            } else if (s.getStatus() == SignatureStatus.NO_SUPPORTED) {
                log.info("User cancelled signature capture");
                message.setData("NoSupported");
            } else if (s.getStatus() == SignatureStatus.CANCEL || pnts.size() == 0) {
                log.info("User cancelled signature capture");
                message.setData("CANCEL");
            } else if (s.getStatus() == SignatureStatus.TIMEOUT) {
                log.info("User cancelled signature capture");
                message.setData("TimeOut");
            } else {
                log.info("Responding signature data");
                message.setData(vo);
            }

            // The action is cleared before sending, so a TimeOut arriving just after this reply
            // resolves through lastCompletedAction.
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    /**
     * Also reached from handleVerifyAmount with false when the amount is missing or no keypad
     * service exists.
     */
    private void onAmountConfirmation(IBridgeConnection bridge, boolean confirm) {
        synchronized (lock) {
            Message message = new Message("VerifyAmount", confirm);
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    /**
     * Answers the selected option on success, otherwise the status word (CANCEL or ERROR).
     */
    private void onTipConfirmation(IBridgeConnection bridge, TipData tip) {
        synchronized (lock) {
            Object answer = tip.getStatus() == TipDataStatus.SUCCESS ? tip.getSelectedOption() : tip.getStatus().name();
            Message message = new Message("VerifyTip", answer);
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    /**
     * Forwards the keyed card number as entered; no status word is possible on this path.
     */
    private void onCardManualEntered(IBridgeConnection bridge, String cardNumber) {
        synchronized (lock) {
            Message message = new Message("CardNumber", cardNumber);
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    /**
     * The selection index is sent unchanged; handleAccountType uses 0 when no keypad exists.
     */
    private void onAccountSelection(IBridgeConnection bridge, int selection) {
        synchronized (lock) {
            Message message = new Message("AccountType", selection);
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    private void onDonation(IBridgeConnection bridge, String optionselected) {
        synchronized (lock) {
            Message message = new Message("Donations", optionselected);
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    private void onUpdateKey(IBridgeConnection bridge, Boolean updateKeySuccess) {
        synchronized (lock) {
            Message response = new Message("UpdateKeys", updateKeySuccess);
            endOfCurrentAction();
            sendBridgeMessage(bridge, response);
        }
    }

    /**
     * The argument is not used; every remove-card callback is answered with true.
     */
    private void onRemoveCard(IBridgeConnection bridge, String optionselected) {
        synchronized (lock) {
            Message message = new Message("RemoveCard", true);
            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    /**
     * A successful MAC is wrapped in MACVO. Any other status is mapped through the card status
     * table, and a status missing from it sends null data.
     */
    private void onMacData(IBridgeConnection bridge, MACRequest mac) {

        synchronized (lock) {
            Message message = new Message();

            if (mac.getStatus() == CardTransactionStatusCode.SUCCESS) {
                MACVO macVo = new MACVO();
                macVo.setMac(mac.getMac());
                message.setData(macVo);
            } else {
                log.info("Card data indicating: " + mac.getStatus());
                message.setData(cardDataStatusDictionary.get(mac.getStatus()));
            }

            message.setType("MAC");
            log.info("Responding MAC message");

            endOfCurrentAction();
            sendBridgeMessage(bridge, message);
        }
    }

    /**
     * Turns card-reader output into the reply for whichever card action is pending. Results
     * arriving with no card action pending are logged and dropped, so a late device event cannot
     * answer an unrelated request. Success or swipe builds a CompleteTransactionVO for EMVComplete
     * or an MsrVO otherwise; any other status becomes the mapped status word. The reply type
     * follows currentAction.
     */
    private void onCardData(IBridgeConnection bridge, CardData card) {
        synchronized (lock) {
            if (currentAction == MessageAction.CARD_REQUEST ||
                    currentAction == MessageAction.START_TRANSACTION ||
                    currentAction == MessageAction.COMPLETE_TRANSACTION ||
                    currentAction == MessageAction.CARD_MANUAL_ENTERED) {

                Message message = new Message();

                if (card.getStatus() == CardTransactionStatusCode.CARD_WAS_SWIPED ||
                        card.getStatus() == CardTransactionStatusCode.SUCCESS) {

                    String method = card.getStatus() == CardTransactionStatusCode.CARD_WAS_SWIPED ? "SWIPED" : "EMV CHIP";
                    log.info("Card data present: " + method);

                    TlvArray tags = card.getEmvTags();
                    String tvr = null, tsi = null, iad = null;
                    // TSI, TVR and IAD are converted to hex text for both reply shapes; each stays
                    // null when its tag is absent or the card produced no tags.
                    if (tags != null) {

                        // TAG_TRANSACTION_STATUS_INFORMATION
                        byte[] tsi_b = tags.get(KnownEmvTags.TAG_TRANSACTION_STATUS_INFORMATION);
                        if (tsi_b != null) {
                            tsi = Ascii.byteArrayToHexString(tsi_b, false);
                        }

                        // TAG_TERMINAL_VERIFICATION_RESULTS
                        byte[] tvr_b = tags.get(KnownEmvTags.TAG_TERMINAL_VERIFICATION_RESULTS);
                        if (tvr_b != null) {
                            tvr = Ascii.byteArrayToHexString(tvr_b, false);

                        }

                        // TAG_ISSUER_APPLICATION_DATA
                        byte[] iad_b = tags.get(KnownEmvTags.TAG_ISSUER_APPLICATION_DATA);
                        if (iad_b != null) {
                            iad = Ascii.byteArrayToHexString(iad_b, false);
                        }
                    }

                    // The completion reply uses 0 for approved and 1 for declined, the same
                    // convention handleEmvComplete reads from the client.
                    if (currentAction == MessageAction.COMPLETE_TRANSACTION) {
                        CompleteTransactionVO vo = new CompleteTransactionVO();
                        vo.setTagIAD(iad);
                        vo.setTagTVR(tvr);
                        vo.setTagTSI(tsi);

                        if (tags == null) {
                            // Without tags the card's decision cannot be read, so the result is
                            // reported as declined.
                            vo.setAuthorized(1);
                            log.error("Null EMV tags, bad service implementation");
                        } else {
                            boolean approved = false;
                            byte[] cid = tags.get(KnownEmvTags.TAG_CRYPTOGRAM_INFORMATION_DATA);

                            // Per EMV, the top two bits of the Cryptogram Information Data give
                            // the cryptogram type, and only 01 (TC) counts as approval here.
                            // Example: 0x40 masks to 0x40, giving 0; 0x80 (ARQC) and 0x00 (AAC)
                            // both give 1. A missing or empty tag also gives 1.
                            if (cid != null && cid.length > 0) {
                                if ((cid[0] & 0xC0) == 0x40) {
                                    approved = true;
                                }
                            }

                            vo.setAuthorized(approved ? 0 : 1);

                            // restore track 2 equivalent data from the start transaction tags when missing
                            byte[] t2ed = tags.get(KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA);
                            // Only the missing-tag path clears emvStartTags, so a completion that
                            // already carries the tag leaves the start tags in place for a later
                            // completion.
                            if (t2ed == null && emvStartTags != null) {
                                byte[] fix = emvStartTags.get(KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA);
                                if (fix != null) {
                                    tags.add(KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA, fix);
                                }

                                emvStartTags = null;
                            }

                            // Tags 1001, 1002, 1003, 1005, 100F and 100E are removed only when
                            // they occur more than once. FF21 and FF1F are removed whenever
                            // present. All of this happens before the list is serialised back to
                            // hex.
                            log.info("Tag 1001, 1002, 1003,1005, 100f y 100E removed");
                            if (tags.findAll(0x1001L).size() > 1) {
                                log.info("Have tag 1001");
                                tags.removeTag(0x1001L);
                            }

                            if (tags.findAll(0x1002L).size() > 1) {
                                log.info("Have tag 1002");
                                tags.removeTag(0x1002L);
                            }

                            if (tags.findAll(0x1003L).size() > 1) {
                                log.info("Have tag 1003");
                                tags.removeTag(0x1003L);
                            }

                            if (tags.findAll(0x1005L).size() > 1) {
                                log.info("Have tag 1005");
                                tags.removeTag(0x1005L);
                            }

                            if (tags.findAll(0x100FL).size() > 1) {
                                log.info("Have tag 100F");
                                tags.removeTag(0x100FL);
                            }

                            if (tags.findAll(0x100EL).size() > 1) {
                                log.info("Have tag 100E");
                                tags.removeTag(0x100EL);
                            }

                            if (tags.findAll(0xFF21L).size() > 0) {
                                log.info("Have tag FF21");
                                tags.removeTag(0xFF21L);
                            }

                            if (tags.findAll(0xFF1FL).size() > 0) {
                                log.info("Have tag FF1F");
                                tags.removeTag(0xFF1FL);
                            }

                            // Re-serialises the edited list, so emvTagsHex reflects the
                            // restoration and removals above rather than the raw card output.
                            List<Byte> binData = tlvParser.serialize(tags);

                            vo.setEmvTagsHex(Ascii.byteArrayToHexString(ArrayUtil.convert(binData), false));
                        }

                        log.info("Card-sourced CID interpreted approved: " + vo.getAuthorized());
                        message.setData(vo);
                    } else {
                        // Reply for MSR, EMVStart and manual entry, combining track, EMV, PIN and
                        // device details.
                        MsrVO vo = new MsrVO();
                        vo.setTagIAD(iad);
                        vo.setTagTVR(tvr);
                        vo.setTagTSI(tsi);

                        vo.setIscontactless(card.isIscontactless());
                        log.info("Was pin entered: " + card.isCardPinEntered());
                        log.info("Was pin entered str: " + card.getCardPinEnteredStr());
                        log.info("Was pin entered model: " + model.pinentered);
                        log.info("Was Contacless: " + card.isIscontactless());
                        if (card.isIscontactless()) {
                            vo.setIscontactless(true);
                        }
                        // The boolean PIN-entered flag is taken first and then forced to true when
                        // the text form is exactly "true".
                        vo.setCardPinEntered(card.isCardPinEntered());
                        if (card.getCardPinEnteredStr().equals("true")) {
                            vo.setCardPinEntered(true);
                        }
                        // Encryption flags and key are passed through unchanged from the card
                        // data.
                        vo.setIsverifoneencrypted(card.isIsverifoneencrypted());
                        vo.setIsingenicoencrypted(card.isIsingenicoencrypted());
                        vo.setIngenicoEncryptedTransarmor(card.isIngenicoEncryptedTransarmor());
                        vo.setIsequinoxencripted(card.isIsequinoxencripted());
                        vo.setVerifonekey(card.getVerifonekey());

                        vo.setIsfallbackemptylist(card.isIsfallbackemptylist());
                        // default verification method and the last check digits from card data
                        vo.setCardHolderVerificationMethod("Signature");
                        vo.setLastCheckDigits(card.getLastCheckDigits());
                        if (tags != null) {

                            byte[] cid = tags.get(KnownEmvTags.TAG_CRYPTOGRAM_INFORMATION_DATA);

                            boolean approved = false;
                            if (cid != null && cid.length > 0) {
                                // Unlike the completion rule above, any nonzero cryptogram type
                                // counts as approved here, so both TC (0x40) and ARQC (0x80) pass
                                // and only AAC (0x00) fails.
                                if ((cid[0] & 0xC0) != 0) {
                                    approved = true;
                                }
                            }

                            vo.setAuthorized(approved);

                            // TAG_CVM_RESULTS
                            byte[] cvmr = tags.get(KnownEmvTags.TAG_CVM_RESULTS);
                            // The low six bits of the first CVM Results byte hold the method code;
                            // the top two bits are masked off. Example: 0x42 gives 0x02
                            // (OnlinePin), 0x5E gives 0x1E (Signature), and an unmapped code keeps
                            // Signature. At least three bytes are required, the tag's standard
                            // length.
                            if (cvmr != null && cvmr.length >= 3) {
                                int cvmCode = cvmr[0] & 0x3F;
                                vo.setCardHolderVerificationMethod(cardVerificationMethodDictionary.getOrDefault(cvmCode, "Signature"));
                            }
                        }

                        // A swipe is always reported as authorized, whatever cryptogram data came
                        // with it.
                        if (card.getStatus() == CardTransactionStatusCode.CARD_WAS_SWIPED) {
                            vo.setAuthorized(true);
                        }

                        log.info("Card-sourced CID interpreted approved: " + vo.isAuthorized());
                        log.info("Cardholder Verification Method: " + vo.getCardHolderVerificationMethod());

                        // PIN block and KSN are copied only when both exist. The two branches
                        // differ only in that the second also clears the shared model flag after
                        // copying.
                        if ((card.getPinData() != null) && (card.getKsnData() != null) && (!model.ingenicopin)) {
                            vo.setPinData(card.getPinData());
                            vo.setKsnData(card.getKsnData());
                        }

                        if ((card.getPinData() != null) && (card.getKsnData() != null) && (model.ingenicopin)) {
                            vo.setPinData(card.getPinData());
                            vo.setKsnData(card.getKsnData());
                            model.ingenicopin = false;
                        }

                        // Any PIN signal overrides the CVM taken from the card: OnlinePin when a
                        // PIN block was copied, otherwise OfflinePin. When a PIN block arrived
                        // with the model flag set, that flag was already cleared above, and
                        // pinentered is reset here so it counts for one read only.
                        if ((card.getCardPinEnteredStr().equals("true")) || (model.ingenicopin)
                                || (model.pinentered)) {
                            if ((vo.getPinData() != null) && (!vo.getPinData().equals(""))) {
                                vo.setCardHolderVerificationMethod("OnlinePin");
                            } else {
                                vo.setCardHolderVerificationMethod("OfflinePin");
                            }
                            log.info("Enter to change card holder verification method: "
                                    + vo.getCardHolderVerificationMethod());
                            model.pinentered = false;
                        }

                        // pin data present means online pin
                        if ((!vo.getCardHolderVerificationMethod().equals("OnlinePin"))
                                && ((vo.getPinData() != null)) && (!(vo.getPinData().equals("")))) {
                            vo.setCardHolderVerificationMethod("OnlinePin");
                        }

                        // drop duplicated 9F1E tag
                        if (tags != null) {
                            if (tags.findAll(KnownEmvTags.TAG_INTERFACE_DEVICE_SERIAL_NUMBER).size() > 1) {
                                log.info("Have more than one 9F tag, should remove one (Canada Terminal)");
                                tags.removeTag(KnownEmvTags.TAG_INTERFACE_DEVICE_SERIAL_NUMBER);
                            }
                        }

                        // drop duplicated 9F1B tag
                        if (tags != null) {
                            if (tags.findAll(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT).size() > 1) {
                                log.info("Have more than one 9F tag, should remove one (Canada Terminal)");
                                tags.removeTag(KnownEmvTags.TAG_TERMINAL_FLOOR_LIMIT);
                            }
                        }

                        EmvUtil.fillVoFromCardData(vo, card);

                        vo.setIpAddress(card.getIpAddress());
                        vo.setMacAddress(card.getMacAddress());
                        vo.setSerialNumber(card.getSerialNumber());
                        vo.setVersionRBA(card.getVersionRBA());
                        vo.setVersionOS(card.getVersionOS());
                        vo.setDeviceType(card.getDeviceType());
                        vo.setBridgeVersion(card.getBridgeVersion());
                        vo.setConnType(card.getConnType());

                        // Track presence is only logged; track contents are never written to the
                        // log.
                        if ((vo.getTrack1Data() != null) && (vo.getTrack1Data().length > 0)) {
                            log.debug("Track 1 present");
                        }

                        if ((vo.getTrack2Data() != null) && (vo.getTrack2Data().length > 0)) {
                            log.debug("Track 2 present");
                        }

                        if ((vo.getTrack3Data() != null) && (vo.getTrack3Data().length > 0)) {
                            log.debug("Track 3 present");
                        }

                        vo.setRead(true);
                        message.setData(vo);

                    }
                } else {
                    log.info("Card data indicating: " + card.getStatus());
                    // Failed reads carry the mapped status word, or null for a status not in the
                    // table.
                    message.setData(cardDataStatusDictionary.get(card.getStatus()));
                }

                // Tags are dumped for every outcome, including failures, before the reply type is
                // chosen.
                if (card.getEmvTags() != null) {
                    TlvArray tags = card.getEmvTags();
                    EmvUtil.dumpEmvData(tags);
                }

                // The reply type follows the pending action. EMVStart also stores this result's
                // tags, possibly null, for the completion step. The default branch is unreachable
                // behind the guard above but still falls back to MSR.
                switch (currentAction) {
                    case CARD_REQUEST:
                        message.setType("MSR");
                        break;

                    case START_TRANSACTION:
                        message.setType("EMVStart");
                        emvStartTags = card.getEmvTags();
                        break;

                    case COMPLETE_TRANSACTION:
                        message.setType("EMVComplete");
                        break;

                    case CARD_MANUAL_ENTERED:
                        message.setType("CardNumber");
                        break;

                    default:
                        message.setType("MSR");
                        log.error("Invalid current action detected: " + currentAction);
                        break;
                }

                log.info("Responding card or transaction data");
                endOfCurrentAction();
                sendBridgeMessage(bridge, message);
            } else {
                if (card.getStatus() == CardTransactionStatusCode.CARD_WAS_SWIPED ||
                        card.getStatus() == CardTransactionStatusCode.SUCCESS) {
                    log.info("Unexpected card data from device");
                }
            }
        }
    }

    /**
     * Records the finished action so a later TimeOut with nothing pending can still name the right
     * reply type.
     */
    private void endOfCurrentAction() {
        lastCompletedAction = currentAction;
        currentAction = MessageAction.NONE;
    }

    /**
     * Clears the action before replying. A success without PIN data is downgraded to CANCEL, so
     * the client never receives an empty PIN block. The KSN is sent as
     * additionalSecurityInformation.
     */
    private void onPinData(IBridgeConnection bridge, PinData pin) {
        endOfCurrentAction();
        Message message = new Message("PinPad", null);
        if (pin.getStatus() == PinDataStatus.SUCCESS) {
            log.info("Responding PIN data");
            PinPadVO vo = new PinPadVO();
            String pinData = pin.getPinEncryptedData();

            vo.setEncryptedPin(pinData);
            vo.setRead(pin.getStatus() == PinDataStatus.SUCCESS);
            vo.setAdditionalSecurityInformation(pin.getKsnKey());
            message.setData(vo);

            if (pinData == null || pinData.isEmpty()) {
                log.warn("Device reports PIN success but no PIN data, responding cancel");
                message.setData("CANCEL");
            }
        } else if (pin.getStatus() == PinDataStatus.CANCEL) {
            log.info("User cancelled PIN entry");
            message.setData("CANCEL");
        } else {
            log.error("Error on PIN entry");
            message.setData("ERROR");
        }

        sendBridgeMessage(bridge, message);
    }

    private void onLoadAssetProgress(TransferProgress x) {
        log.info("Transfer progress: " + x);
    }

    /**
     * Builds one of four reply shapes from a scanner result by the pending action: ScanCheck,
     * FrontImage, BackImage, or Micr for anything else, including GET_MICR. A status other than
     * SUCCESS replaces the built payload with ERROR.
     */
    private void onScanCheck(IBridgeConnection bridge, ScanCheckData data) {
        Message message = new Message();

        byte[] backImage = null;
        byte[] frontImage = null;
        byte[] completeTiffImage = null;

        // MICR text is upper-cased once here so every reply shape carries the same form.
        if (data.getMicrText() != null) {
            data.setMicrText(data.getMicrText().toUpperCase());
        }

        if (data.getBackImageData() != null) {
            backImage = data.getBackImageData();
        } else {
            log.error("Back image resize is null.");
        }

        if (data.getFrontImageData() != null) {
            frontImage = data.getFrontImageData();
        } else {
            log.error("Front image resize is null.");
        }

        if (currentAction == MessageAction.SCAN_CHECK) {
            ScanCheckVO vo = new ScanCheckVO();

            vo.setAccountNumber(data.getAccountNumber());
            vo.setAmount(data.getAmount());
            vo.setBankNumber(data.getBankNumber());
            vo.setEpc(data.getEpc());
            vo.setMicrText(data.getMicrText());
            vo.setOcrText(null);
            vo.setSerialNumber(data.getSerialNumber());
            vo.setTransitNumber(data.getTransitNumber());
            vo.setIsrdm(data.isIsrdm());

            // The file in the working directory is deleted and reopened for UTF-8 writing before
            // the images are handled. If opening fails, the catch skips every image step and the
            // ScanCheck reply goes out without images.
            File fileHypecomEmvConfig = new File(".\\ImageDigitalCheck.txt");
            fileHypecomEmvConfig.delete();
            PrintWriter writer;
            try {
                writer = new PrintWriter(fileHypecomEmvConfig.getAbsolutePath(), "UTF-8");

                // For RDM scanners, or when the back image is missing, images go to the legacy
                // server under random UUIDs and the VO carries the keys. This block registers the
                // back image and the front TIFF. Otherwise the back image is sent inline as
                // Base64.
                if (data.isIsrdm() || data.getBackImageData() == null || backImage == null) {
                    UUID uid = UUID.randomUUID();

                    if (backImage != null) {
                        String backImageBase64 = new String(Base64.getEncoder().encode(backImage));
                        legacyCheckImageServer.registerBuffer(uid.toString(), backImageBase64);
                        vo.setBackImageData(uid.toString());
                    } else {
                        log.error("Back Image is null.");
                    }

                    uid = UUID.randomUUID();
                    if (data.getFronTiffImageData() != null) {
                        String frontImageTiffBase64 = new String(
                                Base64.getEncoder().encode(data.getFronTiffImageData()));
                        legacyCheckImageServer.registerBuffer(uid.toString(), frontImageTiffBase64);
                        vo.setFrontTiffImageData(uid.toString());
                    } else {
                        log.error("Front tiff image is null.");
                    }

                } else {
                    String back = new String(Base64.getEncoder().encode(backImage));
                    vo.setBackImageData(back);
                }

                // Mirror of the back-image block: the front image goes to the server paired with
                // the back TIFF, or is sent inline as Base64.
                if (data.isIsrdm() || data.getFrontImageData() == null || frontImage == null) {
                    UUID uid = UUID.randomUUID();

                    if (frontImage != null) {
                        String frontImageBase64 = new String(Base64.getEncoder().encode(frontImage));
                        legacyCheckImageServer.registerBuffer(uid.toString(), frontImageBase64);
                        vo.setFrontImageData(uid.toString());
                    } else {
                        log.error("Front image is null.");
                    }

                    uid = UUID.randomUUID();
                    if (data.getBackTiffImageData() != null) {
                        String backImageTiffBase64 = new String(Base64.getEncoder().encode(data.getBackTiffImageData()));
                        legacyCheckImageServer.registerBuffer(uid.toString(), backImageTiffBase64);
                        vo.setBackTiffImageData(uid.toString());
                    } else {
                        log.error("Back tiff image is null.");
                    }

                } else {
                    String front = new String(Base64.getEncoder().encode(frontImage));
                    vo.setFrontImageData(front);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            message.setType("ScanCheck");
            if (data.getStatus() == ScanCheckStatus.SUCCESS) {
                message.setData(vo);
            } else {
                message.setData("ERROR");
            }
        } else if (currentAction == MessageAction.FRONT_IMAGE) {
            // Unless its bytes, read as text, contain RDM, the front image is decoded as TIFF,
            // resized by ImageUtil to 350 by 350 with the true flag as passed, and re-encoded as
            // JPEG. Otherwise the raw bytes are sent.
            if (data.getFrontImageData() != null && !new String(data.getFrontImageData()).contains("RDM")) {
                RenderedImage img = ImageUtil.load(data.getFrontImageData(), "tiff");
                img = ImageUtil.resize(img, 350, 350, true);
                frontImage = ImageUtil.toJpeg(img);
            }

            ScanCheckVO vo = new ScanCheckVO();

            if (data.getFrontImageData() != null && frontImage != null) {
                String front = new String(Base64.getEncoder().encode(frontImage));
                vo.setFrontImageData(front);
            }

            message.setType("FrontImage");
            if (data.getStatus() == ScanCheckStatus.SUCCESS) {
                message.setData(vo);
            } else {
                message.setData("ERROR");
            }
        } else if (currentAction == MessageAction.BACK_IMAGE) {
            // The back image is sent as received, Base64-encoded, with no resizing.
            ScanCheckVO vo = new ScanCheckVO();

            if (data.getBackImageData() != null && backImage != null) {
                String back = new String(Base64.getEncoder().encode(backImage));
                vo.setBackImageData(back);
            }

            message.setType("BackImage");
            if (data.getStatus() == ScanCheckStatus.SUCCESS) {
                message.setData(vo);
            } else {
                message.setData("ERROR");
            }
        } else {
            // Micr reply with the routing, account and check numbers. The images follow the same
            // RDM and missing-image rule as ScanCheck, but the plain images are first placed
            // inline.
            MicrVO vo = new MicrVO();

            vo.setAba(data.getTransitNumber());
            log.debug("Aba: " + data.getTransitNumber());

            vo.setAcountNumber(data.getAccountNumber());
            log.debug("Account: " + data.getAccountNumber());

            vo.setCheckNumber(data.getSerialNumber());
            log.debug("Check Number: " + data.getSerialNumber());

            vo.setMicr(data.getMicrText());
            log.debug("is a rdm check scanner: " + data.isIsrdm());

            vo.setIsrdm(data.isIsrdm());

            // Only the TIFF images go to the legacy server in these two blocks; back and front
            // stay inline as Base64 until the step below.
            if (data.isIsrdm() || data.getBackImageData() == null || backImage == null) {
                UUID uid = UUID.randomUUID();

                if (backImage != null) {
                    vo.setBackImage(new String(Base64.getEncoder().encode(backImage)));
                } else {
                    log.error("Back Image is null.");
                }

                uid = UUID.randomUUID();
                if (data.getFronTiffImageData() != null) {
                    String frontImageTiffBase64 = new String(Base64.getEncoder().encode(data.getFronTiffImageData()));
                    legacyCheckImageServer.registerBuffer(uid.toString(), frontImageTiffBase64);
                    vo.setFrontTiffImageData(uid.toString());
                } else {
                    log.error("Front tiff image is null.");
                }

            } else {
                String back = new String(Base64.getEncoder().encode(backImage));
                vo.setBackImage(back);
            }

            if (data.isIsrdm() || data.getFrontImageData() == null || frontImage == null) {
                UUID uid = UUID.randomUUID();

                if (frontImage != null) {
                    vo.setFrontImage(new String(Base64.getEncoder().encode(frontImage)));
                } else {
                    log.error("Front image is null.");
                }

                uid = UUID.randomUUID();
                if (data.getBackTiffImageData() != null) {
                    String backImageTiffBase64 = new String(Base64.getEncoder().encode(data.getBackTiffImageData()));
                    legacyCheckImageServer.registerBuffer(uid.toString(), backImageTiffBase64);
                    vo.setBackTiffImageData(uid.toString());
                } else {
                    log.error("Back tiff image is null.");
                }

            } else {
                String front = new String(Base64.getEncoder().encode(frontImage));
                vo.setFrontImage(front);
            }

            message.setType("Micr");
            if (data.getStatus() == ScanCheckStatus.SUCCESS) {
                message.setData(vo);
            } else {
                message.setData("ERROR");
            }

            // With a legacy server present, the inline Base64 images are moved to it under fresh
            // UUIDs and the VO fields are replaced by those keys. Without a server they stay
            // inline.
            if (legacyCheckImageServer != null) {
                UUID uid = UUID.randomUUID();
                legacyCheckImageServer.registerBuffer(uid.toString(), vo.getBackImage());
                vo.setBackImage(uid.toString());

                uid = UUID.randomUUID();
                legacyCheckImageServer.registerBuffer(uid.toString(), vo.getFrontImage());
                vo.setFrontImage(uid.toString());
            } else {
                log.warn("Check image data not available because there is not legacy check image server");
            }
        }

        // Clears the action before sending, as every other reply path does.
        endOfCurrentAction();
        sendBridgeMessage(bridge, message);
    }

    /**
     * Both a missing bridge and a send failure are logged and swallowed, so a device callback
     * never throws back into the service that raised it.
     */
    private void sendBridgeMessage(IBridgeConnection bridge, Message msg) {
        if (bridge == null) {
            log.error("Trying send message without bridge");
            return;
        }

        try {
            bridge.sendMessage(msg);
        } catch (Exception e) {
            log.error("Error sending message via bridge", e);
        }
    }

    /**
     * Entry point for every client request; the whole dispatch runs under the lock, so
     * synchronized device callbacks wait until the handler returns.
     */
    @Override
    public void handleMessage(IMessage msg, IBridgeConnection bridge) throws Exception {
        synchronized (lock) {
            // Replies from callbacks go through this.bridge, so updating it here means a reconnect
            // routes later replies, including those for operations started earlier, to the new
            // connection.
            if (this.bridge != bridge) {
                this.bridge = bridge;
                log.info("Bridge context has changed to " + bridge);
            }

            // Types match case-insensitively; Drawel is the type used for the cash drawer in both
            // request and reply.
            Message message = (Message) msg;
            String type = message.getType();

            if (type.equalsIgnoreCase("ShowInfo")) {
                handleShowInfo(bridge, message);
            } else if (type.equalsIgnoreCase("PinPad")) {
                handlePinPad(bridge, message);
            } else if (type.equalsIgnoreCase("SignatureCapture")) {
                handleSignature(bridge);
            } else if (type.equalsIgnoreCase("TimeOut")) {
                handleTimeOut(bridge);
            } else if (type.equalsIgnoreCase("VerifyAmount")) {
                handleVerifyAmount(bridge, message);
            } else if (type.equalsIgnoreCase("CardNumber")) {
                handleCardManualEntered(bridge, message);
            } else if (type.equalsIgnoreCase("ShowForm")) {
                handleShowForm(bridge, message);
            } else if (type.equalsIgnoreCase("LoadForms")) {
                handleLoadForms(bridge);
            } else if (type.equalsIgnoreCase("VerifyTip")) {
                handleVerifyTip(bridge, message);
            } else if (type.equalsIgnoreCase("ErrorAccept")) {
                // ErrorAccept messages get no reply and leave the pending action untouched.
                log.debug("Ignoring ERROR_ACCEPT message, consider update VT or client");
            } else if (type.equalsIgnoreCase("MSR")) {
                handleMsr(bridge);
            } else if (type.equalsIgnoreCase("EMVStart")) {
                handleEmvStart(bridge, message);
            } else if (type.equalsIgnoreCase("EMVComplete")) {
                handleEmvComplete(bridge, message);
            } else if (type.equalsIgnoreCase("ScanCheck")) {
                handleScanCheck(bridge, message);
            } else if (type.equalsIgnoreCase("FrontImage")) {
                handleFrontImage(bridge, message);
            } else if (type.equalsIgnoreCase("BackImage")) {
                handleBackImage(bridge, message);
            } else if (type.equalsIgnoreCase("Micr")) {
                handleGetMicr(bridge, message);
            } else if (type.equalsIgnoreCase("Drawel")) {
                handleCashDrawer(bridge, message);
            } else if (type.equalsIgnoreCase("MAC")) {
                handleMacRequest(bridge, message);
            } else if (type.equalsIgnoreCase("Donations")) {
                handleDonationsRequest(bridge, message);
            } else if (type.equalsIgnoreCase("AccountType")) {
                handleAccountType(bridge, message);
            } else if (type.equalsIgnoreCase("UpdateKeys")) {
                handleUpdateKeyRequest(bridge, message);
            } else if (type.equalsIgnoreCase("RemoveCard")) {
                handleRemoveCard(bridge, message);
            } else {
                log.error("Unknown message type: " + type);
            }
        }
    }

    /**
     * Used on system suspend. The action is cleared without being recorded in lastCompletedAction,
     * the owning service is asked to cancel, and CANCEL is sent under the reply type listed.
     * Actions not listed, such as MAC or DONATIONS, are only cleared.
     */
    private void cancelCurrentOperation() {
        MessageAction ct = currentAction;
        currentAction = MessageAction.NONE;
        switch (ct) {
            case CARD_REQUEST:
                cardReaderService.cancelOperation();
                sendBridgeMessage(bridge, new Message("MSR", "CANCEL"));
                break;

            case START_TRANSACTION:
                cardReaderService.cancelOperation();
                sendBridgeMessage(bridge, new Message("EMVStart", "CANCEL"));

                break;

            case COMPLETE_TRANSACTION:
                cardReaderService.cancelOperation();
                sendBridgeMessage(bridge,
                        new Message("EMVComplete", "CANCEL"));

                break;

            case AMOUNT_CONFIRMATION:
                humanInterfaceService.cancelOperation();
                sendBridgeMessage(bridge, new Message("VerifyAmount", "CANCEL"));
                break;

            case TIP_VERIFICATION:
                humanInterfaceService.cancelOperation();
                sendBridgeMessage(bridge, new Message("VerifyAmount", "CANCEL"));
                break;

            case SIGNATURE_REQUEST:
                signatureCaptureService.cancelOperation();
                sendBridgeMessage(bridge, new Message("SignatureCapture", "CANCEL"));
                break;

            case PIN_REQUEST:
                humanInterfaceService.cancelOperation();
                sendBridgeMessage(bridge, new Message("PinPad", "CANCEL"));
                break;

            case GET_MICR:
                checkScannerService.cancelOperation();
                sendBridgeMessage(bridge, new Message("Micr", "CANCEL"));
                break;

            case SCAN_CHECK:
                checkScannerService.cancelOperation();
                sendBridgeMessage(bridge, new Message("ScanCheck", "CANCEL"));
                break;

            default:
                break;
        }
    }

    /**
     * Sends the host decision to the card for the second EMV step. The payload is a
     * CompleteTransactionVO or, from JSON, a Gson StringMap whose fields are read by name.
     */
    private void handleEmvComplete(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.COMPLETE_TRANSACTION;

        if (cardReaderService != null) {
            CardDataRequest request = new CardDataRequest();
            CompleteTransactionVO vo = null;
            if (message.getData() instanceof CompleteTransactionVO) {
                vo = (CompleteTransactionVO) message.getData();
            }
            if (message.getData() instanceof StringMap) {
                CompleteTransactionVO data = new CompleteTransactionVO();
                StringMap dataMap = (StringMap) message.getData();
                // JSON numbers arrive as text such as 0.0, so the value is parsed as a float and
                // truncated: 0.0 becomes 0, approved.
                Float authori = Float.parseFloat(dataMap.get("authorized").toString());
                data.setAuthorized(authori.intValue());
                if (dataMap.get("emvTagsHex") != null) {
                    data.setEmvTagsHex(dataMap.get("emvTagsHex").toString());
                }
                // A missing or non-numeric authorizedAmount is only logged; the amount keeps its
                // default.
                try {
                    float authamotun = Float.parseFloat(dataMap.get("authorizedAmount").toString());
                    data.setAuthorizedAmount(authamotun);
                } catch (Exception e) {
                    log.error("Error parsing amount");
                }

                vo = data;
            }

            request.setHostAuthorised(vo.getAuthorized());

            if (vo.getEmvTagsHex() != null) {
                byte[] tagsBin = Ascii.hexStringToByteArray(vo.getEmvTagsHex());
                TlvArray tags = tlvParser.parse(tagsBin, 0, tagsBin.length, false);
                EmvUtil.dumpEmvData(tags);

                byte[] arc = tags.get(KnownEmvTags.TAG_AUTHORISATION_RESPONSE_CODE);
                boolean authorized = (vo.getAuthorized() == 0);
                // The authorisation response code must be exactly two ASCII characters to be
                // considered.
                boolean hasArc = arc != null && arc.length == 2;

                if (hasArc) {
                    // ARC "10" with a positive amount is a partial approval and "00" a full one.
                    // The request's host decision still comes from the message field; the ARC
                    // result is only compared and logged.
                    boolean isPartialAmountApproval = arc[0] == '1' && arc[1] == '0' && vo.getAuthorizedAmount() > 0;
                    boolean isRegularApproval = arc[0] == '0' && arc[1] == '0';

                    authorized = isPartialAmountApproval || isRegularApproval;

                    if (isPartialAmountApproval) {
                        log.info("Partial approval for: $" + vo.getAuthorizedAmount());
                        // Dollars become cents and both authorised-amount tags are added. Example:
                        // 25.5 gives 2550 cents, formatted "000000002550" and packed into the six
                        // BCD bytes 00 00 00 00 25 50 for the numeric tag, while 2550 goes into
                        // the binary tag as an int byte array.
                        long amt = (long) (vo.getAuthorizedAmount() * 100);
                        request.setAmount(amt);
                        tags.add(KnownEmvTags.TAG_AMOUNT_AUTHORISED_NUMERIC,
                                Ascii.hexStringToByteArray(String.format("%012d", amt)));
                        tags.add(KnownEmvTags.TAG_AMOUNT_AUTHORISED_BINARY, ArrayUtil.intToByteArray((int) amt));
                    }

                    if (authorized != (vo.getAuthorized() == 0)) {
                        log.warn("Authorization in ARC tag value differs of message authorization field");
                    }
                }

                request.setHostAuthorised(vo.getAuthorized());
                request.setEmvTags(tags);
                log.debug("Begin complete transaction");
            } else {
                log.warn("Begin complete transaction without EMV tags");
                TlvArray tags = new TlvArray();

                // Without tags, an approval gets a synthesised ARC so the reader still sees the
                // host result; a decline sends an empty list.
                if (request.getHostAuthorised() == 0) {
                    // "00" authorisation response code
                    tags.add(KnownEmvTags.TAG_AUTHORISATION_RESPONSE_CODE, ArrayUtil.shortToByteArray((short) 0x3030));
                }

                request.setEmvTags(tags);
            }

            log.debug("Host authorized: " + (request.getHostAuthorised() == 0));
            cardReaderService.beginCompleteTransaction(request);
        } else {
            // With no reader, the error goes through onCardData, which accepts
            // COMPLETE_TRANSACTION and answers EMVComplete with ERROR.
            log.warn("EMV complete transaction but no capable device");
            CardData card = new CardData();
            card.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            onCardData(bridge, card);
        }
    }

    /**
     * The donation choice arrives later through onDonation; with no keypad the fixed option string
     * "5" is sent at once.
     */
    private void handleDonationsRequest(IBridgeConnection bridge, Message message) {
        if (humanInterfaceService != null) {
            log.debug("Begin donation");
            currentAction = MessageAction.DONATIONS;

            humanInterfaceService.beginDonation();
        } else {
            log.warn("Donations request but no capable device, default answer false");
            onDonation(bridge, "5");
        }

    }

    /**
     * Only an AMF object carries the fields, and each must be present since all are read with
     * toString. A JSON payload or no payload gets the same error reply as a missing reader.
     */
    private void handleMacRequest(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.MAC;

        if (cardReaderService != null) {

            MACRequest macRequest = new MACRequest();

            if (message.getData() instanceof ASObject) {
                ASObject data = (ASObject) message.getData();
                macRequest.setAmount(Float.parseFloat(data.get("amount").toString()));
                macRequest.setPnRef(data.get("pnRef").toString());
                macRequest.setCardNumber(data.get("cardNumber").toString());
                macRequest.setProcessingCode(data.get("processingCode").toString());
                macRequest.setTraceNumber(data.get("traceNumber").toString());

                log.debug("Begin MAC request");
                cardReaderService.getMAC(macRequest);
            } else {
                log.warn("MAC request but no transaction information");
                log.warn("MAC request but no capable device");
                MACRequest mac = new MACRequest();
                mac.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
                onMacData(bridge, mac);
            }

        } else {
            log.warn("MAC request but no capable device");
            MACRequest mac = new MACRequest();
            mac.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            onMacData(bridge, mac);
        }
    }

    /**
     * No reply is sent when the reader is absent. Otherwise the answer comes from the keypad
     * service's remove-card listener, not from the reader.
     */
    private void handleRemoveCard(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.REMOVE_CARD;

        if (cardReaderService != null) {
            log.debug("Begin remove card request");
            cardReaderService.removeCard();
        }
    }

    /**
     * Key material is read from an AMF object only. A missing reader or other payload is answered
     * false at once, without clearing currentAction.
     */
    private void handleUpdateKeyRequest(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.UPDATEKEY;

        if (cardReaderService != null) {

            KeysReques keysUpdateRequest = new KeysReques();

            if (message.getData() instanceof ASObject) {
                ASObject data = (ASObject) message.getData();
                keysUpdateRequest.setTMAC(data.get("TMAC").toString());
                keysUpdateRequest.setTKPE(data.get("TKPE").toString());
                keysUpdateRequest.setTKME(data.get("TKME").toString());
                keysUpdateRequest.setCheckDigits(data.get("CheckDigits").toString());

                log.debug("Begin Update Key request");
                cardReaderService.getUpdateKey(keysUpdateRequest);
            } else {
                log.warn("Update Keys request but no transaction information");
                log.warn("Update Keys request but no capable device");
                Message response = new Message("UpdateKeys", false);
                sendBridgeMessage(bridge, response);
            }

        } else {
            log.warn("Update Keys request but no capable device");
            Message response = new Message("UpdateKeys", false);
            sendBridgeMessage(bridge, response);
        }
    }

    /**
     * Starts the first EMV step with the amount converted to cents. With no transaction data, the
     * request goes out with CardDataRequest defaults.
     */
    private void handleEmvStart(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.START_TRANSACTION;

        if (cardReaderService != null) {
            CardDataRequest cardRequest = new CardDataRequest();

            if (message.getData() instanceof PrintTransactionVO) {
                PrintTransactionVO data = (PrintTransactionVO) message.getData();
                // The amount text is padded to two decimals before the dot is dropped. Example:
                // 12.5 gives 12.50 and then 1250; 12.0 gives 1200; 12 gives 1200; 12.34 gives
                // 1234.
                String amt = (data.getAmount() + "");
                if (amt.contains(".")) {
                    String[] amountde = amt.split("\\.");
                    if (amountde[1].length() == 1) {
                        amt = amt + "0";
                    }
                    amt = amt.replace(".", "");
                } else {
                    amt = amt + "00";
                }

                cardRequest.setAmount(Long.parseLong(amt));
                cardRequest.setTransactionType(data.getType());
                cardRequest.setCanAskSignature(data.canAskSignature);
            } else if (message.getData() instanceof StringMap) {
                StringMap datatodecode = (StringMap) message.getData();
                String amt = (datatodecode.get("amount") + "");
                if (amt.contains(".")) {
                    String[] amountde = amt.split("\\.");
                    if (amountde[1].length() == 1) {
                        amt = amt + "0";
                    }
                    amt = amt.replace(".", "");
                } else {
                    amt = amt + "00";
                }

                cardRequest.setAmount(Long.parseLong(amt));
                cardRequest.setTransactionType(datatodecode.get("type").toString());
                // True only when the value's text is exactly true, so a missing key gives false.
                cardRequest.setCanAskSignature("true".equals(String.valueOf(datatodecode.get("canAskSignature"))));
            } else {
                log.warn("EMV start transaction but no transaction information");
            }

            log.debug("Begin card request");

            cardReaderService.beginStartTransaction(cardRequest);
        } else {
            log.warn("EMV start transaction but no capable device");
            CardData card = new CardData();
            card.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            onCardData(bridge, card);
        }
    }

    /**
     * Card read with a default request; results arrive in onCardData and are answered as MSR.
     */
    private void handleMsr(IBridgeConnection bridge) {
        currentAction = MessageAction.CARD_REQUEST;

        if (cardReaderService != null) {
            CardDataRequest cardRequest = new CardDataRequest();
            cardReaderService.beginCardRequest(cardRequest);
        } else {
            log.warn("Card read request but no capable device");
            CardData card = new CardData();
            card.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            onCardData(bridge, card);
        }
    }

    /**
     * The four options are parsed before the service check, so a malformed option throws even when
     * no keypad exists. The service is offered exactly four values in the order given.
     */
    private void handleVerifyTip(IBridgeConnection bridge, Message message) {
        TipFormRequestVO tip = (TipFormRequestVO) message.getData();
        ArrayList<Long> options = new ArrayList<Long>();
        options.add(Long.valueOf(tip.getOption1()));
        options.add(Long.valueOf(tip.getOption2()));
        options.add(Long.valueOf(tip.getOption3()));
        options.add(Long.valueOf(tip.getOption4()));

        if (humanInterfaceService != null) {
            log.debug("Begin Tip Confirmation");
            currentAction = MessageAction.TIP_VERIFICATION;

            humanInterfaceService.beginTipConfirmation(options);
        } else {
            log.warn("Tip confirmation request but no capable device");

            Message response = new Message("VerifyTip", "CANCEL");
            sendBridgeMessage(bridge, response);
        }

    }

    /**
     * Pushes assets to every registered device in turn and sends one LoadForms reply after all of
     * them. The answer starts false, so with no devices the client gets false.
     */
    private void handleLoadForms(IBridgeConnection bridge) {
        Message response = new Message("LoadForms", true);
        response.setData(false);

        if (devices.isEmpty()) {
            log.warn("Download assets request but no capable device");
        }

        for (IPosDevice terminalDevice : devices) {
            try {
                log.info("Begin download assets");
                // The handler runs under the lock for the whole loop, so callbacks wait until
                // every download has finished.
                currentAction = MessageAction.ASSETS_DOWNLOAD;

                try {

                    terminalDevice.downloadAssets(onLoadAssetProgressDelegate);
                    log.info("End download assets: Success");

                    // The answer becomes true once any device succeeds, and a later device's
                    // download failure does not reset it.
                    response.setData(true);
                }

                catch (Exception e) {
                    log.error("End download assets: Error", e);
                }

                if (cardReaderService != null && cardReaderService.isEmvSupported() && emvConfiguration != null) {
                }

                currentAction = MessageAction.NONE;

            } catch (Exception e) {
                currentAction = MessageAction.NONE;
                log.error("End EMV setup: Error", e);
                response.setData(false);
            }
        }

        sendBridgeMessage(bridge, response);
    }

    /**
     * Showing a form during a card operation cancels the reader but leaves currentAction as it is.
     */
    private void handleShowForm(IBridgeConnection bridge, Message message) throws Exception {
        if (currentAction == MessageAction.START_TRANSACTION || currentAction == MessageAction.COMPLETE_TRANSACTION
                || currentAction == MessageAction.CARD_REQUEST) {
            log.warn("Show form received during while other action is in progress: " + currentAction);
            log.info("Cancelling current action");
            cardReaderService.cancelOperation();
        }

        String formName = (String) message.getData();
        String fntp = formName.toUpperCase();
        // The lookup is case-insensitive because both the keys and the name are upper-case; an
        // unknown name passes a null form to the service.
        TerminalForm form = formDictionary.get(fntp);
        log.info("Show resolved form: " + form);
        // The acknowledgement goes out before the form is shown, and whether or not the name
        // resolved.
        Message response = new Message("ShowForm", true);
        sendBridgeMessage(bridge, response);

        if (humanInterfaceService != null) {
            humanInterfaceService.showForm(form);
        } else {
            log.warn("Show form request but no capable device");
        }
        try {
            // The lock is held for 1.5 seconds after the form is shown, so other messages and
            // locked callbacks wait that long.
            Thread.sleep(1500);
        } catch (Exception e) {
        }
    }

    /**
     * A missing amount still records AMOUNT_CONFIRMATION first, so the immediate false answer is
     * recorded as the last completed action.
     */
    private void handleVerifyAmount(IBridgeConnection bridge, Message message) {
        Object tmpAmount = message.getData();
        if (tmpAmount == null) {
            log.warn("Amount confirmation without amount field");
            currentAction = MessageAction.AMOUNT_CONFIRMATION;
            onAmountConfirmation(bridge, false);
            return;
        }

        // Dots are stripped rather than scaled, so the text must carry two decimals: 12.50 gives
        // 1250.
        long amount = Long.parseLong(tmpAmount.toString().replaceAll("\\.", ""));
        if (humanInterfaceService != null) {
            log.debug("Begin amount confirmation");
            currentAction = MessageAction.AMOUNT_CONFIRMATION;

            humanInterfaceService.beginAmountConfirmation(amount);
        } else {
            log.warn("Amount confirmation request but no capable device, default answer false");
            onAmountConfirmation(bridge, false);
        }
    }

    /**
     * With no keypad the error goes through onCardData, which accepts CARD_MANUAL_ENTERED and
     * answers CardNumber with ERROR.
     */
    private void handleCardManualEntered(IBridgeConnection bridge, Message message) {

        if (humanInterfaceService != null) {
            log.debug("Begin card manual enterd");
            currentAction = MessageAction.CARD_MANUAL_ENTERED;
            humanInterfaceService.beginCardManualEntered();
        } else {
            log.warn("Card number request but no capable device");
            currentAction = MessageAction.CARD_MANUAL_ENTERED;
            CardData card = new CardData();
            card.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
            onCardData(bridge, card);
        }
    }

    /**
     * Reads card number and amount from an AMF object or an AccountTypeVO. The pending action is
     * recorded as AMOUNT_CONFIRMATION, so a TimeOut during selection cancels the keypad and
     * replies under VerifyAmount.
     */
    private void handleAccountType(IBridgeConnection bridge, Message message) {

        AccountTypeVO request = new AccountTypeVO();

        if (message.getData() instanceof ASObject) {
            ASObject o = (ASObject) message.getData();
            request.setCardNumber(o.get("cardNumber").toString());
            o.get("amount");
            // Same cents conversion as EMVStart: 7.5 gives 750 and 7 gives 700.
            String amt = o.get("amount").toString();
            if (amt.contains(".")) {
                String[] amountde = amt.split("\\.");
                if (amountde[1].length() == 1) {
                    amt = amt + "0";
                }
                amt = amt.replace(".", "");
            } else {
                amt = amt + "00";
            }

            request.setAmount(Long.parseLong(amt));
        } else if (message.getData() instanceof AccountTypeVO) {
            AccountTypeVO requestVO = (AccountTypeVO) message.getData();
            request.setAmount(requestVO.getAmount());
            request.setCardNumber(requestVO.getCardNumber());
        }

        if (humanInterfaceService != null) {
            log.debug("Begin account selection");
            currentAction = MessageAction.AMOUNT_CONFIRMATION;

            humanInterfaceService.beginAccoutTypeSelection(request);
        } else {
            log.warn("Account selection request but no capable device, default answer 0");
            onAccountSelection(bridge, 0);
        }
    }

    /**
     * Cancels the pending operation and, when a reply type is known, answers it with TIMEOUT. With
     * nothing pending, the type comes from lastCompletedAction.
     */
    private void handleTimeOut(IBridgeConnection bridge) throws Exception {
        log.debug("Time out received, cancelling current action: " + currentAction);

        MessageAction lastAction = currentAction;
        currentAction = MessageAction.NONE;

        Message msg = new Message();

        switch (lastAction) {
            case CARD_REQUEST:
                msg.setType("MSR");
                break;

            case START_TRANSACTION:
                modelEquinox.workinginstarttransaction = false;
                msg.setType("EMVStart");
                break;

            // Only the reader is cancelled and no type is set, so no timeout reply is sent for a
            // completion. The same holds for tip, PIN and signature below.
            case COMPLETE_TRANSACTION:
                if (cardReaderService != null) {
                    cardReaderService.cancelOperation();

                }
                break;

            case CARD_MANUAL_ENTERED:
                msg.setType("CardNumber");
                break;

            case NONE:
                msg.setType(messageActionDictionary.get(lastCompletedAction));
                log.warn(
                        "Time out but no action in progress, assuming last action: " + lastCompletedAction + " -> "
                                + msg.getType());

                break;

            case AMOUNT_CONFIRMATION:
                if (humanInterfaceService != null) {
                    humanInterfaceService.cancelOperation();
                }
                msg.setType("VerifyAmount");
                break;

            case TIP_VERIFICATION:
            case PIN_REQUEST:

                if (humanInterfaceService != null) {
                    humanInterfaceService.cancelOperation();
                }
                break;

            case SIGNATURE_REQUEST:

                if (signatureCaptureService != null) {
                    signatureCaptureService.cancelOperation();
                }
                break;

            case GET_MICR:
                msg.setType("Micr");
                if (checkScannerService != null) {
                    checkScannerService.cancelOperation();
                }
                break;

            case SCAN_CHECK:
                msg.setType("ScanCheck");
                if (checkScannerService != null) {
                    checkScannerService.cancelOperation();
                }
                break;

            default:
                log.warn("Unknown timed out action");
                break;
        }

        // lastCompletedAction advances only when something was pending. Unlike other replies, this
        // one is sent directly, so a send failure propagates out of handleMessage.
        if (msg.getType() != null) {
            if (lastAction != MessageAction.NONE)
                lastCompletedAction = lastAction;
            msg.setData("TimeOut".toUpperCase());
            bridge.sendMessage(msg);
        }

    }

    /**
     * With no signature pad, a synthetic ERROR signature goes through onSignatureCapture and is
     * answered ERROR.
     */
    private void handleSignature(IBridgeConnection bridge) {
        if (signatureCaptureService != null) {
            currentAction = MessageAction.SIGNATURE_REQUEST;
            signatureCaptureService.beginSignatureCapture();
        } else {
            log.warn("Signature Capture request but no capable device");

            Signature signature = new Signature(SignatureStatus.ERROR);
            onSignatureCapture(bridge, signature);
        }
    }

    /**
     * Builds a PIN request from an AMF object, a PinRequestVO, or a JSON payload, then starts PIN
     * entry. With no keypad, a synthetic ERROR goes through onPinData.
     */
    private void handlePinPad(IBridgeConnection bridge, Message message) {
        PinDataRequest request = new PinDataRequest();
        if (message.getData() instanceof ASObject) {
            ASObject o = (ASObject) message.getData();
            request.setTrack1((byte[]) o.get("track1"));
            request.setTrack2((byte[]) o.get("track2"));
            request.setTrack3((byte[]) o.get("track3"));
            request.setTrack4((byte[]) o.get("track4"));
            request.setAccount((String) o.get("account"));

            long amt = 0;

            // The AMF amount is converted to cents by its boxed type: a Double 12.5 gives 1250 and
            // an Integer 12 gives 1200. Fractions below a cent are truncated.
            if (o.get("amount") instanceof Double) {
                double dbl = ((Double) o.get("amount")) * 100;
                amt = (long) dbl;
            } else if (o.get("amount") instanceof Float) {
                float dbl = ((Float) o.get("amount")) * 100;
                amt = (long) dbl;
            } else if (o.get("amount") instanceof Integer) {
                int dbl = ((Integer) o.get("amount")) * 100;
                amt = dbl;
            } else if (o.get("amount") instanceof Long) {
                amt = ((Long) o.get("amount")) * 100;
            }
            request.setAmount(amt);

            request.setMerchantId((String) o.get("merchantId"));
        } else if (message.getData() instanceof PinRequestVO) {
            PinRequestVO requestVO = (PinRequestVO) message.getData();
            // The dot is removed from the amount's text form: 12.25 gives 1225.
            String amount = requestVO.getAmount().toString().replace(".", "");
            request.setAmount(Long.parseLong(amount));
            request.setAccount(requestVO.getAccount());
            request.setMerchantId(requestVO.getMerchantId());

            request.setTrack1(requestVO.getTrack1());
            request.setTrack2(requestVO.getTrack2());
            request.setTrack3(requestVO.getTrack3());

            log.info("PinRequestVO for system: " + requestVO.getPinPadSystem());
        } else if (!message.getData().toString().isEmpty()) {
            Gson gson = new Gson();
            if (message.getData() instanceof StringMap) {
                StringMap datatodecode = (StringMap) message.getData();
                String amt = (datatodecode.get("amount") + "");
                PinRequestVO pinRequestVO = new PinRequestVO();
                pinRequestVO.setAmount(Float.parseFloat(amt));
                pinRequestVO.setAccount(datatodecode.get("account").toString());
                pinRequestVO.setMerchantId(datatodecode.get("merchantId").toString());
                message.setData(pinRequestVO);

                String amount = pinRequestVO.getAmount().toString().replace(".", "");
                request.setAmount(Long.parseLong(amount));
                request.setAccount(pinRequestVO.getAccount());
                request.setMerchantId(pinRequestVO.getMerchantId());
                log.info("PinRequestVO for system: " + pinRequestVO.getPinPadSystem());

            } else if (message.getType().equals("PinPad")) {
                PinRequestVO pinRequestVO = gson.fromJson(message.getData().toString(), PinRequestVO.class);

                message.setData(pinRequestVO);

                String amount = pinRequestVO.getAmount().toString().replace(".", "");
                request.setAmount(Long.parseLong(amount));
                request.setAccount(pinRequestVO.getAccount());
                request.setMerchantId(pinRequestVO.getMerchantId());

                request.setTrack1(pinRequestVO.getTrack1());
                request.setTrack2(pinRequestVO.getTrack2());
                request.setTrack3(pinRequestVO.getTrack3());

                log.info("PinRequestVO for system: " + pinRequestVO.getPinPadSystem());
            }

        }

        if (humanInterfaceService != null) {
            currentAction = MessageAction.PIN_REQUEST;
            humanInterfaceService.beginPinRequest(request);
        } else {
            log.warn("PIN entry request but no capable device");
            PinData pin = new PinData();
            pin.setStatus(PinDataStatus.ERROR);
            onPinData(bridge, pin);
        }
    }

    /**
     * Answers a capability query with a DeviceCapabilitiesVO under the same message type. Enabled
     * mostly means the owning service is set; UseACK is always on, and an unknown capability stays
     * disabled.
     */
    private void handleShowInfo(IBridgeConnection bridge, Message message) {
        String type = message.getType();
        String capability = (String) message.getData();
        log.info("ShowInfo nessage incomming " + capability);
        DeviceCapabilitiesVO devCVO = new DeviceCapabilitiesVO(capability, false, "");

        if (capability.equalsIgnoreCase("PinPad")) {
            devCVO.setEnabled(humanInterfaceService != null);
        } else if (capability.equalsIgnoreCase("UseACK")) {
            devCVO.setEnabled(true);
        } else if (capability.equalsIgnoreCase("MSR")) {
            devCVO.setEnabled(cardReaderService != null);
        } else if (capability.equalsIgnoreCase("PinPadVerifone")) {
            devCVO.setEnabled(false);
        } else if (capability.equalsIgnoreCase("SignatureCapture")) {
            // Querying the SignatureCapture capability also sets the shared card-removed flag.
            model.cardWasRemoved = true;
            devCVO.setEnabled(signatureCaptureService != null);
        } else if (capability.equalsIgnoreCase("Micr")) {
            devCVO.setEnabled(checkScannerService != null);
        } else if (capability.equalsIgnoreCase("EMV")) {
            devCVO.setEnabled(cardReaderService != null && cardReaderService.isEmvSupported());
        } else if (capability.equalsIgnoreCase("LISTTERMINALCAPABILITIES")) {
            // The terminal capability list comes from the card reader when present and otherwise
            // from the check scanner.
            if (cardReaderService != null) {
                devCVO.setTerminalcapabilities(cardReaderService.listTerminalCapabilities());
            } else {
                devCVO.setTerminalcapabilities(checkScannerService.listTerminalCapabilities());
            }

        } else if (capability.equalsIgnoreCase("ScanCheck")) {
            devCVO.setEnabled(checkScannerService != null);
        } else if (capability.equalsIgnoreCase("Drawel")) {
            devCVO.setEnabled(cashDrawerService != null);
        } else {
            log.warn("Query for unknown capability: " + capability);
        }

        log.info("Capability " + capability + " supported: " + devCVO.getEnabled());

        Message response = new Message();
        response.setType(type);
        response.setData(devCVO);
        sendBridgeMessage(bridge, response);
    }

    /**
     * Starts check processing; onScanCheck answers ScanCheck because of the action set here.
     */
    private void handleScanCheck(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.SCAN_CHECK;
        ScanCheckRequest r = new ScanCheckRequest();
        checkScannerService.beginProcessCheck(r);
    }

    /**
     * Asks the scanner for the front image only; onScanCheck answers FrontImage.
     */
    private void handleFrontImage(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.FRONT_IMAGE;
        checkScannerService.getFrontImage();
    }

    private void handleBackImage(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.BACK_IMAGE;
        checkScannerService.getBackImage();
    }

    /**
     * Uses the same scanner call as ScanCheck; only the recorded action makes onScanCheck answer
     * with the Micr shape.
     */
    private void handleGetMicr(IBridgeConnection bridge, Message message) {
        currentAction = MessageAction.GET_MICR;
        ScanCheckRequest r = new ScanCheckRequest();
        checkScannerService.beginProcessCheck(r);
    }

    /**
     * Answers at once: an empty string on success, ERROR on failure or when no drawer is set.
     */
    private void handleCashDrawer(IBridgeConnection bridge, Message message) {
        if (cashDrawerService != null) {
            try {
                log.info("Opening cash drawer");
                cashDrawerService.openDrawer();
                sendBridgeMessage(bridge, new Message("Drawel", ""));
            } catch (Exception e) {
                log.error("Error handling cash drawer open", e);
                sendBridgeMessage(bridge, new Message("Drawel", "ERROR"));
            }
        } else {
            log.warn("Cash drawer open request but no capable device");

            sendBridgeMessage(bridge, new Message("Drawel", "ERROR"));
        }
    }

    /**
     * Registers a device for asset downloads; the same instance must be passed to removeDevice to
     * unregister it.
     */
    public void addDevice(IPosDevice device) {
        devices.add(device);
    }

    public void removeDevice(IPosDevice device) {
        devices.remove(device);
    }

    public ISignatureCaptureService getSignatureCaptureService() {
        return signatureCaptureService;
    }

    public IHumanInterfaceService getHumanInterfaceService() {
        return humanInterfaceService;
    }

    public ICardReaderService getCardReaderService() {
        return cardReaderService;
    }

    public ICheckScannerService getCheckScannerService() {
        return checkScannerService;
    }

    public ICashDrawerService getCashDrawerService() {
        return cashDrawerService;
    }

    public LegacyScanCheckServer getLegacyCheckImageServer() {
        return legacyCheckImageServer;
    }

    public void setLegacyCheckImageServer(LegacyScanCheckServer legacyCheckImageServer) {
        this.legacyCheckImageServer = legacyCheckImageServer;
    }

    public EmvTerminalConfiguration getEmvConfiguration() {
        return emvConfiguration;
    }

    public void setEmvConfiguration(EmvTerminalConfiguration emvConfiguration) {
        this.emvConfiguration = emvConfiguration;
    }

    /**
     * Pending-operation states. handleTimeOut and cancelCurrentOperation switch on them, and the
     * static table maps most of them to reply types.
     */
    public enum MessageAction {
        NONE,
        CARD_REQUEST,
        START_TRANSACTION,
        COMPLETE_TRANSACTION,
        AMOUNT_CONFIRMATION,
        TIP_VERIFICATION,
        SIGNATURE_REQUEST,
        PIN_REQUEST,
        CARD_MANUAL_ENTERED,
        ASSETS_DOWNLOAD,
        GET_MICR,
        SCAN_CHECK,
        FRONT_IMAGE,
        BACK_IMAGE,
        MAC,
        DONATIONS,
        UPDATEKEY,
        CARD_TYPE,
        REMOVE_CARD
    }

}
