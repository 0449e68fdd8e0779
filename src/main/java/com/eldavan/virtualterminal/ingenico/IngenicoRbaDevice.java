/*
 * Drives a card terminal through the RBA SDK's static RBA_API calls and implements the
 * PosDeviceBase operations: card reads, EMV chip transactions, PIN entry, amount and donation
 * prompts, signature capture, configuration and file downloads. Each begin method records a
 * pending data source, sets SDK parameters and sends a message. The terminal's answer comes back
 * through onMessage, which dispatches by message id to a handle method; that method reads the
 * response parameters and reports through the base class notify methods. Mutable flags carry chip
 * transaction state between these callbacks. initialize must run first: it connects, registers the
 * callbacks and stores the device type that later methods compare against "iSC250".
 */
package com.eldavan.virtualterminal.ingenico;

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
import com.eldavan.virtualterminal.bridge.util.FileUtils;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;
import com.eldavan.virtualterminal.bridge.util.TlvArray;
import com.eldavan.virtualterminal.bridge.util.TlvData;
import com.eldavan.virtualterminal.bridge.util.TlvParser;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;
import com.verifone.util.Ascii;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import rba_sdk.Comm_Settings;
import rba_sdk.Comm_Timeout;
import rba_sdk.ERROR_ID;
import rba_sdk.MESSAGE_ID;
import rba_sdk.PARAMETER_ID;
import rba_sdk.RBA_API;

public class IngenicoRbaDevice extends PosDeviceBase {

	private static final Logger log = Logger.getLogger(IngenicoRbaDevice.class);
	/**
	 * Monitor held by onMessage, so SDK callbacks are handled one at a time; the begin methods
	 * called from outside do not take it.
	 */
	private final Object $lock = new Object[0];
	/**
	 * Form files sent in P24_REQ_FORM_NUMBER, one for amount confirmation and one for the idle
	 * welcome screen.
	 */
	private static final String FORM_AMOUNT_CONFIRMATION = "AMOUNT.K3Z";
	private static final String FORM_WELCOME = "WELCOME.K3Z";

	// Ingenico custom TAGS
	public static final long TAG_INGENICO_TAC_DEFAULT = 0xDF03;
	public static final long TAG_INGENICO_TAC_DENIAL = 0xDF04;
	public static final long TAG_INGENICO_TAC_ONLINE = 0xDF05;

	/**
	 * Terminal-specific tag ids that appear in the EMV tag streams. IngenicoTag skips most of them
	 * while extractTags reads, and removeIngenicoSpecificTags strips a wider set afterwards.
	 * TAG_INGENICO_ERROR_RESPONSE_CODE is in neither list, so handleEmvAuthorizationConfirmation
	 * can still find it.
	 */
	public static final long TAG_INGENICO_ACCOUNT_TYPE = 0x1000;
	public static final long TAG_INGENICO_PIN_ENTRY = 0x1001;
	public static final long TAG_INGENICO_SIGNATURE_REQUIERED = 0x1002;
	public static final long TAG_INGENICO_CONFIGURATION_RESPONSE = 0x1003;
	public static final long TAG_INGENICO_ERC_RESPONSE = 0x1004;
	public static final long TAG_INGENICO_TRANSACTION_TYPE = 0x1005;
	public static final long TAG_INGENICO_AUTORIZATION_REQUEST_MAC = 0x1006;
	public static final long TAG_INGENICO_AUTORIZATION_RESPONSE_MAC = 0x1007;
	public static final long TAG_INGENICO_AUTORIZATION_RESPONSE_TERMINAL = 0x1008;
	public static final long TAG_INGENICO_AUTORIZATION_RESPONSE_BASE24 = 0x1009;
	public static final long TAG_INGENICO_AUTORIZATION_RESPONSE_APPROVAL = 0x100A;
	public static final long TAG_INGENICO_AUTHORIZATION_RESPONSE_RETRIEVAL = 0x100B;
	public static final long TAG_INGENICO_AUTHORIZATION_RESPONSE_MAC = 0x100C;
	public static final long TAG_INGENICO_AUTHORIZAION_RESPONSE_PIN = 0x100D;
	public static final long TAG_INGENICO_SELECTED_LANGUAGE = 0x100E;
	public static final long TAG_INGENICO_PIN_ENTRY_SUCCESS = 0x100F;
	public static final long TAG_INGENICO_ERROR_RESPONSE_CODE = 0x1010;
	public static final long TAG_INGENICO_UNKNOWN1 = 0x9000;
	public static final long TAG_INGENICO_UNKNOWN2 = 0x9001;
	public static final long TAG_INGENICO_UNKNOWN3 = 0xFF1F;

	/**
	 * Copied into card data by handleEmvAuthorizationRequest only when neither is empty;
	 * initialize fills both, so a request handled before initialize carries neither.
	 */
	private String kernelversion = "";
	private String pinpadSerialNumber = "";
	/**
	 * Set by beginStartTransaction and cleared by beginCardRequest, by a completed swipe and when
	 * the chip path starts. While it is true and fallbackMode is false, validateServiceCode
	 * refuses swipes whose service code begins with 2 or 6.
	 */
	private boolean wasaemvstart = false;
	/**
	 * While true, showForm defers the welcome screen and beginAmountConfirmation confirms without
	 * prompting. Card removal in handleCardStatus, cancelOperation and the non-iSC250 signature
	 * path clear it.
	 */
	private boolean isemvtransaction = false;
	/**
	 * Set when the terminal reports card removal. While it is false, removeCard can cancel the EMV
	 * flow and beginCompleteTransaction sends the host response; only
	 * handleEmvAuthorizationRequest sets it back to false.
	 */
	private boolean cardWasRemoved = false;
	/**
	 * Chip read failures counted by handleEmvAuthorizationConfirmation; after two retries
	 * fallbackMode is set, so the next swipe is accepted whatever its service code. A completed
	 * swipe resets both.
	 */
	private int failedCount = 0;
	private boolean fallbackMode = false;
	/**
	 * Recorded from the EMV status PIN flags, together with model.pinentered.
	 */
	private boolean offlinePinEntered = false;
	private boolean onlinePinRequiered = false;
	private boolean signatureWasProcessed = false;
	/**
	 * On iSC250, a signature requested while an EMV card is still inserted waits here until card
	 * removal, where handleCardStatus or removeCard starts the capture.
	 */
	private boolean askForSignature = false;
	/**
	 * Set when an EMV authorization request arrives and cleared by beginStartTransaction;
	 * removeCard sends the EMV cancel only while it is true and the card is not yet removed.
	 */
	private boolean cardWasInserted = false;
	private boolean processStarted = false;
	/**
	 * Mark a chip failure whose retry must wait for card removal; handleCardStatus clears both and
	 * calls beginStartTransaction when it sees the removal.
	 */
	private boolean fallbackipp320 = false;
	private boolean fallbackipp250 = false;
	/**
	 * Shared singleton whose PIN flags are written here and whose addresses, bridge version and
	 * debit setting are read here.
	 */
	ModelLocator model = ModelLocator.getInstance();
	/**
	 * Last card data built from an EMV authorization request; handleEmvStatus sends this same
	 * object to listeners again.
	 */
	CardData cardDataAuthorizationRequest = new CardData();

	/**
	 * Texts for PIN entry status codes, used only for logging; handlePinEntry decides by the raw
	 * code.
	 */
	private static final HashMap<String, String> M31_StatusCode = new HashMap<>();

	/**
	 * Request kept by beginStartTransaction, read for the amount when the chip path starts and
	 * passed on when a transaction restarts. beginCardRequest and the failure paths set it to
	 * null.
	 */
	private CardDataRequest cardRequest;
	/**
	 * Tags cached from the transaction preparation response; handleEmvAuthorizationRequest copies
	 * cardholder name, PAN and expiry from it when the authorization tags lack them.
	 */
	private TlvArray backTags;
	/**
	 * Connection settings from the constructor; used to connect and, through Interface_id, to
	 * label the connection type in card data.
	 */
	private Comm_Settings settings;

	/**
	 * Device type from unit data. Several methods branch on whether it equals "iSC250", so
	 * initialize must have set it before those run.
	 */
	public String device;
	private String osVersion;
	private String deviceType;
	private String appVersion;

	static {
		M31_StatusCode.put("0", "PIN entered");
		M31_StatusCode.put("1", "Cancelled");
		M31_StatusCode.put("2", "Invalid Length");
		M31_StatusCode.put("3", "Invalid Index");
		M31_StatusCode.put("4", "PIN key pressed");
		M31_StatusCode.put("6", "Invalid prompt");
		M31_StatusCode.put("9", "Request declined by terminal");
	}

	/**
	 * Initializes the SDK but does not connect. A failed initialize is only logged; the resulting
	 * error surfaces when initialize tries to connect.
	 */
	public IngenicoRbaDevice(Comm_Settings settings) {
		ERROR_ID result = RBA_API.Initialize();
		if (result != ERROR_ID.RESULT_SUCCESS) {
			log.debug("Failed to Initialize RBA SDK with Error = " + result);
		}

		this.settings = settings;
	}

	@Override
	public void initialize() {

		// RBA config
		Comm_Timeout timeout = new Comm_Timeout();
		// Set before Connect so the connect attempt itself uses these limits; they also apply to
		// every later SDK call.
		timeout.connectTimeOut = 1000;
		timeout.receiveTimeOut = 10000;
		timeout.sendTimeOut = 10000;
		RBA_API.SetCommTimeouts(timeout);

		ERROR_ID status = RBA_API.Connect(settings);
		log.debug("Connection status result: " + status);
		if (status != ERROR_ID.RESULT_SUCCESS) {
			// Failure aborts before any callback is registered, so no terminal message is
			// dispatched to this object.
			throw new IllegalStateException("Unable to connect to device");
		}

		// Sync mode lets the M07 unit data response be read with GetParam straight after
		// ProcessMessage; the callbacks are registered only after the offline message is sent.
		RBA_API.SetProcessMessageSyncMode();
		RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
		RBA_API.SetMessageCallBack(this::onMessage);
		RBA_API.SetLogCallBack(this::onLog);
		RBA_API.SetNotifyRbaConnected(this::onConnected);

		RBA_API.SetDefaultLogLevel(RBA_API.LOG_LEVEL.LTL_ERROR);

		RBA_API.ProcessMessage(MESSAGE_ID.M07_UNIT_DATA);

		// Unit data fills deviceType, osVersion, appVersion and the serial number, which
		// fillTerminalInformation later copies into every card result.
		String manufacture = RBA_API.GetParam(PARAMETER_ID.P07_RES_MANUFACTURE);
		deviceType = RBA_API.GetParam(PARAMETER_ID.P07_RES_DEVICE);
		String serialNumber = RBA_API.GetParam(PARAMETER_ID.P07_RES_UNIT_SERIAL_NUMBER);
		String ramSize = RBA_API.GetParam(PARAMETER_ID.P07_RES_RAM_SIZE);
		String flashSize = RBA_API.GetParam(PARAMETER_ID.P07_RES_FLASH_SIZE);
		String digitalizer = RBA_API.GetParam(PARAMETER_ID.P07_RES_DIGITIZER_VERSION);
		String securityModule = RBA_API.GetParam(PARAMETER_ID.P07_RES_SECURITY_MODULE_VERSION);
		osVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_OS_VERSION);
		appVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_APPLICATION_VERSION);
		String eftlVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_EFTL_VERSION);
		String eftpVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_EFTP_VERSION);

		// Fixed string rather than a value read from the device.
		this.kernelversion = "4.67";
		this.pinpadSerialNumber = serialNumber;
		this.device = deviceType;
		log.info(String.format("Device: %s (%s) S/N: %s", device, manufacture, serialNumber));
		log.info(String.format("RAM: %s KB, FLASH: %s KB", ramSize, flashSize));
		log.info(String.format("Digitalizer: %s, Security Module: %s", digitalizer, securityModule));
		log.info(String.format("OS: %s, APP: %s, EFTL: %s, EFTP: %s", osVersion, appVersion, eftlVersion, eftpVersion));

		// Terminal configuration variables (group, index, value)
		writeConfigurationVar(19, 1, "1");
		// Each call writes one group/index value synchronously; a failed write is logged and
		// returns false, and initialization goes on regardless.
		writeConfigurationVar(13, 14, "1");

		writeConfigurationVar(7, 1, "0");
		// Ask for pin before decsiding if the transaytion is credit or debit
		writeConfigurationVar(7, 15, "1");
		// Disable Auto amount confirmation by kernel
		writeConfigurationVar(7, 28, "1");
		writeConfigurationVar(9, 2, "1");
		// Stoup in case of incomplete transaction
		writeConfigurationVar(19, 3, "0");
		// Passe to fallback
		writeConfigurationVar(8, 1, "1");
		// Dont ask fro emv kernel to make the key atachment
		writeConfigurationVar(19, 9, "0");

		// Setting the timeout off the tranasction
		writeConfigurationVar(7, 14, "25");

		// Goes through showForm, which only remembers the request while an EMV transaction is
		// flagged.
		showFormWellcome();
	}

	/**
	 * Called when a status or form message returns RESULT_ERROR_NOT_CONNECTED.
	 */
	private void reconnectDevice() {
		RBA_API.Reconnect();
	}

	private void onLog(String x) {
		log.debug("RBA: " + x);
	}

	/**
	 * SDK notification after a connection is made; it redraws the welcome screen.
	 */
	public void onConnected() {
		log.debug("RBA connected");
		showFormWellcome();
	}

	/**
	 * The ifs are independent, but each message id matches only one of them, except that M23 card
	 * read and M50 authorization both go to handleCardRead. The M11 branch reads the current form
	 * name and discards it.
	 */
	private void onMessage(MESSAGE_ID msgId) {
		synchronized ($lock) {

			log.debug("On message: " + msgId);

			if (msgId == MESSAGE_ID.M00_OFFLINE) {
				log.debug("Terminal offline");
			}

			if (msgId == MESSAGE_ID.M01_ONLINE) {
				log.debug("Terminal online");
			}

			if (msgId == MESSAGE_ID.M07_UNIT_DATA) {
				handleUnitData();
			}

			if (msgId == MESSAGE_ID.M09_SET_ALLOWED_PAYMENT) {
				handleCardStatus();
			}

			if (msgId == MESSAGE_ID.M10_HARD_RESET) {
				log.debug("Terminal transaction reset");
				// Sends offline and draws the welcome form directly, skipping the EMV-running
				// check in showForm.
				RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
				forceShowForm();
			}

			if (msgId == MESSAGE_ID.M11_STATUS) {
				log.debug("Terminal status");
				RBA_API.GetParam(PARAMETER_ID.P11_RES_CURRENT_FORM_NAME);
			}

			if (msgId == MESSAGE_ID.M20_SIGNATURE) {
				handleSignature();
			}

			if (msgId == MESSAGE_ID.M22_APPLICATION_ID) {
				handleApplicationId();
			}

			if (msgId == MESSAGE_ID.M23_CARD_READ) {
				handleCardRead();
			}

			if (msgId == MESSAGE_ID.M24_FORM_ENTRY) {
				handleFormEntryResponse();
			}

			if (msgId == MESSAGE_ID.M27_ALPHA_INPUT) {
				handleCardManual();
			}

			if (msgId == MESSAGE_ID.M31_PIN_ENTRY) {
				handlePinEntry();
			}

			if (msgId == MESSAGE_ID.M33_01_EMV_STATUS) {
				handleEmvStatus();
			}

			if (msgId == MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE) {
				handleEmvTransactionPreparationResponse();
			}

			if (msgId == MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST) {
				handleEmvAuthorizationRequest();
			}

			if (msgId == MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION) {
				handleEmvAuthorizationConfirmation();
			}

			if (msgId == MESSAGE_ID.M50_AUTHORIZATION) {
				handleCardRead();
			}
		}
	}

	/**
	 * An empty status gives ERROR and a status starting with '1' gives CANCEL, both after sending
	 * offline. Otherwise, in sync mode, variable 712 must answer with status "2" and its data is
	 * parsed as a block count. Blocks are then read from variables 700, 701 and so on, and joined
	 * before decoding into points.
	 */
	private void handleSignature() {
		setPendingDataSource(DataEventSource.NONE);
		log.debug("Signature data arrived");
		String status1 = RBA_API.GetParam(PARAMETER_ID.P20_RES_STATUS);
		if (status1 == null || status1.isEmpty()) {
			RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
			setPendingDataSource(DataEventSource.NONE);
			notifySignature(new Signature(SignatureStatus.ERROR));
			return;
		}
		if (status1.charAt(0) == 0x31) {
			RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
			setPendingDataSource(DataEventSource.NONE);
			notifySignature(new Signature(SignatureStatus.CANCEL));
			return;
		}
		RBA_API.SetProcessMessageSyncMode();
		// Load signature
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "712");
		RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
		String status2 = RBA_API.GetParam(PARAMETER_ID.P29_RES_STATUS);
		if (status2 == null || !status2.equals("2")) {
			RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
			setPendingDataSource(DataEventSource.NONE);
			notifySignature(new Signature(SignatureStatus.CANCEL));
			return;
		}
		String blocks = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
		// Example: data "3" reads variables 700, 701 and 702 in that order; a non-numeric count
		// throws NumberFormatException out of the callback.
		int nBlocks = Integer.parseInt(blocks);
		StringBuilder sigData = new StringBuilder();
		for (int i = 0; i < nBlocks; i++) {
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, Integer.toString(700 + i));
			RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
			String block = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
			sigData.append(block);
		}
		try {
			// getBytes uses the platform default charset to turn the joined blocks into the bytes
			// that IngenicoRbaUtil decodes.
			ArrayList<Point> points = IngenicoRbaUtil.decodeSignatureData(sigData.toString().getBytes());
			Signature signature = new Signature(points);
			notifySignature(signature);
		} catch (NoClassDefFoundError e) {
			notifySignature(new Signature(SignatureStatus.ERROR));

		}
		// Reached only after a decode attempt, not after the early cancel or error returns.
		showFormWellcome();

	}

	/**
	 * Exit type "0" passes the typed number on. Any other exit type passes the literal string
	 * "CANCEL" in its place, so listeners must tell the two apart.
	 */
	private void handleCardManual() {
		setPendingDataSource(DataEventSource.NONE);
		log.debug("Card number arrive");
		String status1 = RBA_API.GetParam(PARAMETER_ID.P27_RES_EXIT_TYPE);
		setPendingDataSource(DataEventSource.NONE);
		if (status1.equalsIgnoreCase("0")) {
			String cardNumber = RBA_API.GetParam(PARAMETER_ID.P27_RES_DATA_INPUT);
			notifyCardNumber(cardNumber);
		} else {
			notifyCardNumber("CANCEL");
		}
	}

	private void handleUnitData() {
		log.debug("Unit data arrived");
	}

	private void handleAllowedPayment() {
		log.debug("Unit data arrived");
	}

	/**
	 * Builds the card data for the host from an EMV authorization request and marks the card as
	 * inserted and the transaction as EMV. Only packet type "0" or "3" goes on to build the data;
	 * other types return and wait for the next message. backTags must have been filled by the
	 * preparation response. The terminal is answered with an M33_01 status of "00" before
	 * listeners are told.
	 */
	private void handleEmvAuthorizationRequest() {
		cardWasRemoved = false;
		cardWasInserted = true;
		isemvtransaction = true;
		log.debug("Handling EMV authorization request");
		TlvArray tags = extractTags(MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST);
		var type = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_EMVH_PACKET_TYPE);
		// Example: packet type "1" logs and returns without replying to the terminal or notifying
		// anyone.
		if (!type.equals("0") && !type.equals("3")) {
			// More data to come
			log.debug("More packets remaining");
			return;
		}
		// Terminal-specific tags from removeIngenicoSpecificTags are dropped before the cached
		// card fields are merged.
		removeIngenicoSpecificTags(tags);

		// Restore card data cached from the transaction preparation response
		var cardholderName = backTags.get(KnownEmvTags.TAG_CARDHOLDER_NAME);
		// A cached value is added only when the request lacks that tag, so values sent in the
		// request itself win.
		if (cardholderName != null) {
			if (tags.get(KnownEmvTags.TAG_CARDHOLDER_NAME) == null)
				tags.add(KnownEmvTags.TAG_CARDHOLDER_NAME, cardholderName);
		}

		var pan = backTags.get(KnownEmvTags.TAG_APPLICATION_PAN);
		if (pan != null) {
			if (tags.get(KnownEmvTags.TAG_APPLICATION_PAN) == null)
				tags.add(KnownEmvTags.TAG_APPLICATION_PAN, pan);
		}

		var expirationDate = backTags.get(KnownEmvTags.TAG_APPLICATION_EXPIRATION_DATE);
		if (expirationDate != null) {
			if (tags.get(KnownEmvTags.TAG_APPLICATION_EXPIRATION_DATE) == null)
				tags.add(KnownEmvTags.TAG_APPLICATION_EXPIRATION_DATE, expirationDate);
		}

		var df3 = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F3_EMV_COMPLETED);
		var tag = RBA_API.GetParam(PARAMETER_ID.P33_03_REQ_EMV_TAG);

		var track2Hex = Ascii.byteArrayToHexString(tags.get(KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA), false);
		var track3 = tags.get(KnownEmvTags.TAG_TRACK3_EQUIVALENT_DATA);

		// If the PIN tag is absent, get yields null, the String constructor throws and the catch
		// only logs, leaving pin null so no PIN data is set.
		String pin = null;
		try {
			pin = new String(tags.get(KnownEmvTags.TAG_PIN));
		} catch (Exception e) {
			log.info("Error - " + e.getMessage());
		}

		cardDataAuthorizationRequest = new CardData();
		if (pin != null) {
			// The PIN tag text is a 16-character encrypted block followed by the KSN, from which
			// leading 'F' characters are stripped. Example: 16 block characters followed by
			// "FFFF9876543210E00001" give KSN "9876543210E00001". Text shorter than 16 characters
			// throws from substring.
			if (!pin.isEmpty() && pin.length() > 0) {
				cardDataAuthorizationRequest.setPinData(pin.substring(0, 16));
				String ksn = pin.substring(16, pin.length());
				ksn = removeLeadingF(ksn);
				cardDataAuthorizationRequest.setKsnData(ksn);
				this.model.ingenicopin = true;
			}

		}

		if (!kernelversion.isEmpty() && !pinpadSerialNumber.isEmpty()) {
			cardDataAuthorizationRequest.setKernelVersion(kernelversion);
			cardDataAuthorizationRequest.setPinpadSerialNumber(pinpadSerialNumber);
		}

		// When track 3 equivalent data is present, configuration group 91 index 1 decides the
		// flag: the value "10" sets one encryption flag and any other value sets the other. Track
		// 3 then moves from the tag list into its own field.
		if (track3 != null) {
			RBA_API.SetProcessMessageSyncMode();
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P61_REQ_GROUP_NUM, Integer.toString(91));
			RBA_API.SetParam(PARAMETER_ID.P61_REQ_INDEX_NUM, Integer.toString(1));
			ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M61_CONFIGURATION_READ);
			String parameter = RBA_API.GetParam(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER);
			log.debug("Result: " + result + " Parameter: " + parameter);
			if (parameter.equals("10")) {
				cardDataAuthorizationRequest.setIngenicoEncryptedTransarmor(true);
			} else {
				cardDataAuthorizationRequest.setIsingenicoencrypted(true);
			}

			cardDataAuthorizationRequest.setTrack3(track3);
			tags.removeTag(KnownEmvTags.TAG_TRACK3_EQUIVALENT_DATA);
		}
		cardDataAuthorizationRequest.setEmvTags(tags);
		cardDataAuthorizationRequest.setStatus(CardTransactionStatusCode.SUCCESS);
		cardRequest = null;
		// The message callback is registered again before the status reply is sent.
		RBA_API.SetMessageCallBack(this::onMessage);

		// The offline PIN flag "P" and the online PIN request flag "R" are read from the M33_01
		// response parameters right after sending; either one sets model.pinentered.
		RBA_API.SetParam(PARAMETER_ID.P33_01_REQ_STATUS, "00"); // Success
		RBA_API.SetParam(PARAMETER_ID.P33_01_REQ_EMVH_CURRENT_PACKET_NBR, "0");
		RBA_API.SetParam(PARAMETER_ID.P33_01_REQ_EMVH_PACKET_TYPE, "0");
		RBA_API.ProcessMessage(MESSAGE_ID.M33_01_EMV_STATUS);
		var pinflag = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F11_OFFLINE_PIN_ENTERED);
		log.info("Offline Pin Entered: " + pinflag);
		if (pinflag.equals("P")) {
			this.offlinePinEntered = true;
			this.model.pinentered = true;
		}
		var onlinepinflagrequiered = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F27_ONLINE_PIN_REQUESTED);
		log.info("Online Pin Requiered: " + onlinepinflagrequiered);
		if (onlinepinflagrequiered.equals("R")) {
			this.onlinePinRequiered = true;
			this.model.pinentered = true;
		}

		// Terminal and connection details are added last; handleEmvStatus may later send this same
		// object again.
		fillTerminalInformation(cardDataAuthorizationRequest);

		notifyCardData(cardDataAuthorizationRequest);
	}

	/**
	 * Strips 'F' (0x46) only from the front. Example: "FFF12F" gives "12F"; an empty or all-'F'
	 * string gives "".
	 */
	private String removeLeadingF(String ksn) {
		while (!ksn.isEmpty() && ksn.charAt(0) == 0x46) {
			ksn = ksn.substring(1);
		}
		return ksn;
	}

	/**
	 * Handles only the donation and amount confirmation forms, chosen by the pending source; each
	 * reads the exit type and key id.
	 */
	private void handleFormEntryResponse() {
		log.debug("Handling form entry response");
		if (getPendingDataSource() == DataEventSource.DONATIONS) {

			log.debug("Pending source is donation");
			var status = RBA_API.GetParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
			var key = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
			// Exit type "0" with a key other than ESC (27) reports the key's bytes as concatenated
			// decimal numbers; any other outcome reports "0". Example: key "5" is byte 53, so "53"
			// is reported, and "12" gives "4950". The pending source stays DONATIONS in this
			// branch.
			if (status.equals("0")) {
				if (!key.equals("") && key.charAt(0) != 27) {
					var donat = "";
					var dona = key.getBytes();
					for (int i = 0; i < dona.length; i++) {
						donat = donat + dona[i];
					}
					log.debug("Donation selected: " + donat);
					notifyDonations(donat);
				} else {
					notifyDonations("0");
				}

			} else {
				notifyDonations("0");
			}
		}
		if (getPendingDataSource() == DataEventSource.AMOUNT_CONFIRMATION) {
			log.debug("Pending source is amount");
			var status = RBA_API.GetParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
			var key = RBA_API.GetParam(PARAMETER_ID.P24_RES_KEYID);
			log.debug("RES_EXIT_TYPE: " + status + " RES_KEYID: " + key);

			// Only exit type "0" is answered: ESC (27) or no key declines the amount and any other
			// key confirms it. Other exit types leave the confirmation pending.
			if (status.equals("0")) {
				if (key.isEmpty() || key.charAt(0) == 27) {
					setPendingDataSource(DataEventSource.NONE);
					notifyAmountConfirmation(false);
				} else {
					setPendingDataSource(DataEventSource.NONE);
					notifyAmountConfirmation(true);
				}
			}
		}

	}

	/**
	 * Only logs the card application's name and version; the local appVersion shadows the field,
	 * which keeps the terminal application version.
	 */
	private void handleApplicationId() {
		log.debug("Handling Application Id response");
		String appName = RBA_API.GetParam(PARAMETER_ID.P22_RES_APPLICATION_NAME);
		String appVersion = RBA_API.GetParam(PARAMETER_ID.P22_RES_APPLICATION_VERSION);
		log.debug("Card application name: " + appName);
		log.debug("Card application version: " + appVersion);
	}

	/**
	 * Acts only while a card data, transaction or manual entry request is pending. Sources M, C
	 * and H take the track path, S starts the EMV chip flow, and any other source either cancels a
	 * manual entry ("?") or restarts the pending read.
	 */
	private void handleCardRead() {

		if (getPendingDataSource() == DataEventSource.CARD_DATA
				|| getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION
				|| getPendingDataSource() == DataEventSource.CARD_MANUAL_ENTRY) {
			log.debug("Handling Card read");
			var cardsource = RBA_API.GetParam(PARAMETER_ID.P23_RES_CARD_SOURCE);
			if (cardsource.equals("M") || cardsource.equals("C") || cardsource.equals("H")) { // H hand key in
				this.isemvtransaction = false;
				String track1 = RBA_API.GetParam(PARAMETER_ID.P23_RES_TRACK1);
				String track2 = RBA_API.GetParam(PARAMETER_ID.P23_RES_TRACK2);
				// Source C skips the service code check. A refused swipe shows "Please use chip
				// reader" for one second and then restarts the transaction with the same
				// cardRequest.
				if (!validateServiceCode(track2) && !cardsource.equals("C")) {
					RBA_API.SetProcessMessageAsyncMode();
					// Ask the user to use the chip reader
					RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "MSG.K3Z");
					RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
					RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "Please use chip reader");
					ERROR_ID status2 = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
					if (status2 != ERROR_ID.RESULT_SUCCESS) {
						log.error("Error setting up form: " + status2);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					beginStartTransaction(this.cardRequest);
					return;
				} else {
					String track3 = RBA_API.GetParam(PARAMETER_ID.P23_RES_TRACK3);
					setPendingDataSource(DataEventSource.NONE);
					RBA_API.SetProcessMessageSyncMode();
					CardData cardData = new CardData();
					// A completed swipe ends any fallback, so the next transaction starts with no
					// failures counted.
					this.fallbackMode = false;
					this.failedCount = 0;
					boolean validTrack1 = track1 != null && !track1.isEmpty();
					boolean validTrack2 = track2 != null && !track2.isEmpty();
					// When the read returned neither track, variables 406 and 405 are fetched
					// synchronously into track1 and track2; a failed fetch reports ERROR_UNKNOWN
					// and stops.
					if (!validTrack1 && !validTrack2) {

						RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
						RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "406");
						ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
						if (status != ERROR_ID.RESULT_SUCCESS) {
							cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
							notifyCardData(cardData);
							return;
						}
						track1 = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
						RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
						RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "405");
						status = RBA_API.ProcessMessage(MESSAGE_ID.M29_GET_VARIABLE);
						if (status != ERROR_ID.RESULT_SUCCESS) {
							cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
							notifyCardData(cardData);
							return;
						}
						track2 = RBA_API.GetParam(PARAMETER_ID.P29_RES_VARIABLE_DATA);
					}

					RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
					showFormWellcome();

					// When track 3 contains ':', one of the two encryption flags is set, chosen by
					// the same configuration read as in the EMV path.
					if (track3.contains(":")) {
						RBA_API.SetProcessMessageSyncMode();
						RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
						RBA_API.SetParam(PARAMETER_ID.P61_REQ_GROUP_NUM, Integer.toString(91));
						RBA_API.SetParam(PARAMETER_ID.P61_REQ_INDEX_NUM, Integer.toString(1));
						ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M61_CONFIGURATION_READ);
						String parameter = RBA_API.GetParam(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER);
						log.debug("Result: " + result + " Parameter: " + parameter);
						if (parameter.equals("10")) {
							cardData.setIngenicoEncryptedTransarmor(true);
						} else {
							cardData.setIsingenicoencrypted(true);
						}
					}

					cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
					// Tracks are stored as bytes in the platform default charset; source C also
					// flags the card as contactless.
					cardData.setTrack1(track1.getBytes());
					cardData.setTrack2(track2.getBytes());
					cardData.setTrack3(track3.getBytes());
					if (cardsource.equals("C")) {
						cardData.setIscontactless(true);
					}
					setPendingDataSource(DataEventSource.NONE);
					fillTerminalInformation(cardData);
					notifyCardData(cardData);
					this.wasaemvstart = false;
				}

			}
			// The track path ends with the pending source NONE, so after it neither this chip
			// branch nor the restart branches below act.
			if (cardsource.equals("S")) {
				// A chip card sets transaction type "01" and the amount, then starts EMV
				// initiation with a resend timer of "5000"; each failure is only logged.
				// cardRequest must be non-null here, which only beginStartTransaction provides.
				this.isemvtransaction = true;
				RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
				RBA_API.SetParam(PARAMETER_ID.P14_REQ_TXN_TYPE, "01");
				ERROR_ID txnStatus = RBA_API.ProcessMessage(MESSAGE_ID.M14_SET_TXN_TYPE);
				if (txnStatus != ERROR_ID.RESULT_SUCCESS) {
					log.info("Error sending transaction type message");
				}

				String amount = "" + this.cardRequest.getAmount();
				RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amount);
				txnStatus = RBA_API.ProcessMessage(MESSAGE_ID.M13_AMOUNT);
				if (txnStatus != ERROR_ID.RESULT_SUCCESS) {
					log.info("Error sending transaction amount");
				}
				RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_STATUS, "00");
				RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMVH_CURRENT_PACKET_NBR, "0");
				RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_EMVH_PACKET_TYPE, "0");
				RBA_API.SetParam(PARAMETER_ID.P33_00_REQ_RESEND_TIMER, "5000");
				txnStatus = RBA_API.ProcessMessage(MESSAGE_ID.M33_00_EMV_TRANSACTION_INITIATION);
				if (txnStatus != ERROR_ID.RESULT_SUCCESS) {
					log.info("Error staring emv transactions");
				}
				this.wasaemvstart = false;

			} else {
				// Source "?" during manual entry reports OPERATION_CANCELLED. Otherwise an
				// unrecognised source restarts whichever read is pending, and a card data read
				// restarts with a null request.
				if (cardsource.equals("?") && getPendingDataSource() == DataEventSource.CARD_MANUAL_ENTRY) {
					CardData cardData = new CardData();
					cardData.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
					notifyCardData(cardData);
				} else {
					if (getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION) {
						beginStartTransaction(this.cardRequest);
					}
					if (getPendingDataSource() == DataEventSource.CARD_DATA)
						beginCardRequest(null);
				}
			}

		} else {
			log.warn("Unexpected card read event");
		}
	}

	/**
	 * Returns true, accepting the swipe, unless a chip transaction was started and fallback mode
	 * has not been reached. Tracks absent from the card read are read later and not checked here.
	 */
	private boolean validateServiceCode(String data) {
		if (!this.wasaemvstart || this.fallbackMode || data == null || data.isEmpty()) {
			return true;
		}
		try {
			// A swiped card whose service code starts with 2 or 6 has a chip and must be
			// read through the chip reader
			String servicecode = data.substring(data.indexOf("=") + 5, data.indexOf("=") + 6);
			if (servicecode.equals("2") || servicecode.equals("6")) {

				return false;
			}
		} catch (Exception e) {
			CardData cardData = new CardData();
			cardData.setStatus(CardTransactionStatusCode.INVALID_DATA_FORMAT);
			notifyCardData(cardData);
			return true;
		}
		return true;
	}

	/**
	 * With COMPLETE_TRANSACTION pending, reports the final tags with SUCCESS for status "00" and
	 * ERROR_UNKNOWN otherwise. Without it, the message is treated as the end of a failed chip
	 * read: error code CDIV or CNSUP leads to a retry, anything else reports OPERATION_CANCELLED
	 * and shows the welcome screen.
	 */
	private void handleEmvAuthorizationConfirmation() {

		if (getPendingDataSource() == DataEventSource.COMPLETE_TRANSACTION) {
			log.debug("Handling EMV Authorization confirmation response");
			setPendingDataSource(DataEventSource.NONE);
			CardData cardData = new CardData();
			var status = RBA_API.GetParam(PARAMETER_ID.P33_05_RES_STATUS);
			log.debug("EMV Authorization confirmation status: " + status);
			var tags = extractTags(MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION);
			removeIngenicoSpecificTags(tags);
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID, "405");
			cardData.setEmvTags(tags);
			cardData.setStatus(status.equals("00") ? CardTransactionStatusCode.SUCCESS : CardTransactionStatusCode.ERROR_UNKNOWN);
			fillTerminalInformation(cardData);
			notifyCardData(cardData);
		} else {
			var tags = extractTags(MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION);

			var emvErrors = tags.findAll(TAG_INGENICO_ERROR_RESPONSE_CODE);

			if (emvErrors.size() >= 1) {
				// After a two-second wait, the first and second failures retry, moving failedCount
				// to 1 and then 2; the third sets fallbackMode and starts a swipe-only read
				// through beginCardRequest, which clears cardRequest. On iSC250 the retry restarts
				// at once; on other devices fallbackipp320 defers it until handleCardStatus sees
				// the card removed.
				var D10101Val = new String(tags.get(TAG_INGENICO_ERROR_RESPONSE_CODE));
				if (D10101Val.equals("CDIV") || D10101Val.equals("CNSUP")) {
					// Chip read failed: retry the chip read, then fall back to swipe
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (this.failedCount < 2) {
						this.failedCount = failedCount + 1;
						if (this.device.equals("iSC250")) {
							this.fallbackipp250 = true;
							beginStartTransaction(this.cardRequest);
						} else {
							this.fallbackipp320 = true;
						}
						return;
					} else {
						this.fallbackMode = true;
						beginCardRequest(this.cardRequest);
						return;
					}
				}
			}
			var status = RBA_API.GetParam(PARAMETER_ID.P33_05_RES_STATUS);
			log.debug("Rest status M33_05: " + status);
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			CardData cardData = new CardData();
			cardData.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
			notifyCardData(cardData);
			showFormWellcome();

			log.warn("Unexpected EMV Authorization confirmation event");

		}
	}

	/**
	 * Records the PIN flags from an unsolicited EMV status and sends cardDataAuthorizationRequest
	 * again. That is an empty CardData until an authorization request has been built.
	 */
	private void handleEmvStatus() {
		var pinflag = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F11_OFFLINE_PIN_ENTERED);
		log.info("Offline Pin Entered: " + pinflag);
		if (pinflag.equals("P")) {
			this.offlinePinEntered = true;
			this.model.pinentered = true;
		}
		var onlinepinflagrequiered = RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F27_ONLINE_PIN_REQUESTED);
		log.info("Online Pin Requiered: " + onlinepinflagrequiered);
		if (onlinepinflagrequiered.equals("R")) {
			this.onlinePinRequiered = true;
			this.model.pinentered = true;
		}
		notifyCardData(cardDataAuthorizationRequest);
	}

	/**
	 * Any preparation response marks the transaction as EMV, even with no matching request
	 * pending. A status other than "00" sends offline, clears the request and reports
	 * ERROR_UNKNOWN. For a card data request the tags are the result; for a transaction they stay
	 * cached in backTags.
	 */
	private void handleEmvTransactionPreparationResponse() {

		this.isemvtransaction = true;
		if (getPendingDataSource() == DataEventSource.CARD_DATA
				|| getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION) {
			log.debug("Handling EMV Transaction Preparation response");
			CardData cardData = new CardData();
			var status = RBA_API.GetParam(PARAMETER_ID.P33_02_RES_STATUS);
			if (!status.equals("00")) {
				// Failed or status updates
				RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
				RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
				setPendingDataSource(DataEventSource.NONE);
				cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
				this.cardRequest = null;
				notifyCardData(cardData);
				return;
			}
			// This is a cache of tags
			this.backTags = extractTags(MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE);
			if (getPendingDataSource() == DataEventSource.CARD_DATA) {
				// Only needed to read card data
				RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
				RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
				setPendingDataSource(DataEventSource.NONE);
				cardData.setEmvTags(this.backTags);
				cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
				this.backTags = null;
				// Here we are in the begin card request.
				this.cardRequest = null;
				notifyCardData(cardData);
				return;
			}
			// Payment type "B" and the amount are set synchronously; the amount then goes again
			// through M13 in async mode, and the terminal carries on by itself. Example: an amount
			// of 1250 is sent as "1250".
			RBA_API.SetProcessMessageSyncMode();
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P04_REQ_AMOUNT, Long.toString(this.cardRequest.getAmount()));
			RBA_API.SetParam(PARAMETER_ID.P04_REQ_FORCE_PAYMENT_TYPE, "0");
			RBA_API.SetParam(PARAMETER_ID.P04_REQ_PAYMENT_TYPE, "B");
			ERROR_ID paymentTypeResult = RBA_API.ProcessMessage(MESSAGE_ID.M04_SET_PAYMENT_TYPE);
			if (paymentTypeResult != ERROR_ID.RESULT_SUCCESS) {
				RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
				RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
				setPendingDataSource(DataEventSource.NONE);
				cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
				this.cardRequest = null;
				notifyCardData(cardData);
				return;
			}

			RBA_API.SetProcessMessageAsyncMode();
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, Long.toString(this.cardRequest.getAmount()));
			ERROR_ID amountResult = RBA_API.ProcessMessage(MESSAGE_ID.M13_AMOUNT);
			if (amountResult != ERROR_ID.RESULT_SUCCESS) {
				RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
				RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
				setPendingDataSource(DataEventSource.NONE);
				cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
				this.cardRequest = null;
				notifyCardData(cardData);
				return;
			}
			// wait for device to ask for card
		} else {
			log.warn("Unexpected EMV Transaction Preparation event");
		}
	}

	/**
	 * Pulls the message's tags one at a time into a new TlvArray, resetting one shared buffer
	 * before each read. A tag id of zero or below ends the loop, and ids matched by IngenicoTag
	 * are skipped. toByteArray copies the buffer, so each stored value is independent of later
	 * reads.
	 */
	private TlvArray extractTags(MESSAGE_ID paramToExtract) throws UnsatisfiedLinkError {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		TlvArray tags = new TlvArray();
		while (true) {
			buffer.reset();
			int tagId = RBA_API.GetTagParam(paramToExtract, buffer);

			if (tagId <= 0)
				break;

			// Ingenico has custom tags here that we need to ignore.
			if (IngenicoTag(tagId))
				continue;

			byte[] tagValue = buffer.toByteArray();

			tags.add(tagId, tagValue);
		}
		return tags;
	}

	/**
	 * Status "0" splits the PIN data into a 16-character encrypted block and the KSN after it.
	 * Here the KSN keeps any leading 'F' characters. "1" means cancel, and every other code,
	 * including those known to M31_StatusCode, is an error. Parameters are reset and the pending
	 * source cleared before listeners are told.
	 */
	private void handlePinEntry() {
		PinData pin = new PinData();
		pin.setEncryptionMethod("DUKPT");
		String status = RBA_API.GetParam(PARAMETER_ID.P31_RES_STATUS);

		log.info("PIN entry status: " + M31_StatusCode.getOrDefault(status, "Invalid status " + status));
		switch (status) {
		case "0": // Success
			pin.setStatus(PinDataStatus.SUCCESS);
			String blk = RBA_API.GetParam(PARAMETER_ID.P31_RES_PIN_DATA);
			var spin = blk.substring(0, 16);
			var sksn = blk.substring(16, blk.length());
			pin.setPinEncryptedData(spin);
			pin.setKsnKey(sksn);
			break;
		case "1": // Cancel
			pin.setStatus(PinDataStatus.CANCEL);
			break;
		default: // Other error
			pin.setStatus(PinDataStatus.ERROR);
			break;
		}
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		setPendingDataSource(DataEventSource.NONE);
		notifyPinData(pin);
	}

	/**
	 * Sends offline synchronously so it completes before Disconnect.
	 */
	@Override
	public void close() throws Exception {
		RBA_API.SetProcessMessageSyncMode();
		RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
		RBA_API.Disconnect();
	}

	/**
	 * Starts a swipe-only read with no transaction: pending becomes CARD_DATA, transaction state
	 * is reset, and the argument is not kept. A status query first detects a dropped link and
	 * reconnects. A failed start reports ERROR_UNKNOWN at once; otherwise handleCardRead answers
	 * later.
	 */
	@Override
	public void beginCardRequest(CardDataRequest cardRequest) {
		writeConfigurationVar(7, 29, "0");
		RBA_API.SetProcessMessageSyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
		this.wasaemvstart = false;
		this.signatureWasProcessed = false;
		setPendingDataSource(DataEventSource.CARD_DATA);
		this.cardRequest = null;
		CardData cardData = new CardData();
		cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
		RBA_API.SetProcessMessageSyncMode();
		ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M11_STATUS);
		if (status == ERROR_ID.RESULT_ERROR_NOT_CONNECTED)
			reconnectDevice();

		// StartCardRead
		RBA_API.SetProcessMessageAsyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		if (this.device.equals("iSC250")) {
			RBA_API.SetParam(PARAMETER_ID.P23_REQ_PROMPT_INDEX, "Please swipe card");
			RBA_API.SetParam(PARAMETER_ID.P23_REQ_ENABLE_DEVICES, "M");
		} else {
			RBA_API.SetParam(PARAMETER_ID.P23_REQ_PROMPT_INDEX, "Please swipe card");
			RBA_API.SetParam(PARAMETER_ID.P23_REQ_ENABLE_DEVICES, "M");
		}
		ERROR_ID readStatus = RBA_API.ProcessMessage(MESSAGE_ID.M23_CARD_READ);
		if (readStatus != ERROR_ID.RESULT_SUCCESS) {
			setPendingDataSource(DataEventSource.NONE);
			notifyCardData(cardData);
			return;
		}
		// The card read has started; the result arrives through onMessage

	}

	@Override
	public boolean isEmvSupported() {
		return true;
	}

	@Override
	public String listTerminalCapabilities() {
		return "Manual|MagneticStripe|Chip|Pin";
	}

	/**
	 * Starts a card read for a payment. wasaemvstart is set so chip-capable swipes are refused,
	 * and cardRequest is kept for the amount and for restarts. iSC250 enables swipe and chip
	 * ("MS") with its own prompt. A failed start reports ERROR_UNKNOWN; otherwise the result
	 * arrives through onMessage. It is also called from handlers inside onMessage to retry.
	 */
	@Override
	public void beginStartTransaction(CardDataRequest cardRequest) {
		writeConfigurationVar(7, 29, "0");
		RBA_API.SetProcessMessageAsyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);

		this.cardWasInserted = false;
		this.wasaemvstart = true;
		this.askForSignature = false;
		this.signatureWasProcessed = false;
		setPendingDataSource(DataEventSource.BEGIN_TRANSACTION);
		this.cardRequest = cardRequest;
		CardData cardData = new CardData();
		RBA_API.SetProcessMessageSyncMode();
		ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M11_STATUS);
		if (status == ERROR_ID.RESULT_ERROR_NOT_CONNECTED) {
			reconnectDevice();
		}

		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.SetParam(PARAMETER_ID.P61_REQ_GROUP_NUM, "8");
		RBA_API.SetParam(PARAMETER_ID.P61_REQ_INDEX_NUM, "1");
		RBA_API.ProcessMessage(MESSAGE_ID.M61_CONFIGURATION_READ);
		if (this.device.equals("iSC250")) {
			RBA_API.SetParam(PARAMETER_ID.P23_REQ_PROMPT_INDEX, "Swipe or Insert Card");
			RBA_API.SetParam(PARAMETER_ID.P23_REQ_ENABLE_DEVICES, "MS");
		}

		RBA_API.SetParam(PARAMETER_ID.P23_REQ_OPTIONS, "1");

		ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M23_CARD_READ);
		if (result != ERROR_ID.RESULT_SUCCESS) {
			log.error("Error on begin card request: " + result);
			setPendingDataSource(DataEventSource.NONE);
			cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
			notifyCardData(cardData);
			return;
		}
		// The card read has started; the result arrives through onMessage
		return;
	}

	/**
	 * While a chip card is inserted and not yet removed, sends EMV set-data command "C" to cancel,
	 * then shows "Please remove card" for one second; the removal itself arrives through
	 * handleCardStatus. Otherwise a deferred signature capture starts, or listeners are told with
	 * an empty string that the card is out.
	 */
	@Override
	public void removeCard() {
		// EMV Transaction Cancel
		if (this.cardWasRemoved == false && this.cardWasInserted) {

			RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_STATUS, "00"); // Success
			RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_EMVH_CURRENT_PACKET_NBR, "0");
			RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_EMVH_PACKET_TYPE, "0");
			RBA_API.SetParam(PARAMETER_ID.P33_09_REQ_COMMAND_TYPE, "C");
			ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M33_09_EMV_SET_DATA);
			log.debug("Result of the cancel transaction: " + status);

			RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "MSG.K3Z");
			RBA_API.SetParam(PARAMETER_ID.P24_REQ_TEXT_ELEMENTID, "PROMPTLINE1");
			RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "Please remove card");
			ERROR_ID status2 = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
			if (status2 != ERROR_ID.RESULT_SUCCESS) {
				log.error("Error setting up form: " + status2);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			if (this.askForSignature == true) {
				completSignature();
				this.askForSignature = false;
			} else {
				notifyRemoveCard("");
			}

		}

	}

	/**
	 * Returns the host's EMV tags to the terminal while the card is still in, with pending
	 * COMPLETE_TRANSACTION so that handleEmvAuthorizationConfirmation reports the outcome. With no
	 * tags, or once the card was removed, CARD_REMOVED is reported at once.
	 */
	@Override
	public void beginCompleteTransaction(CardDataRequest cardRequest) {
		if (this.cardWasRemoved == false) {
			setPendingDataSource(DataEventSource.COMPLETE_TRANSACTION);
			RBA_API.SetProcessMessageAsyncMode();
			RBA_API.SetParam(PARAMETER_ID.P33_04_RES_STATUS, "00");
			// Success , 01 Status updates, 02 Failed, 03 Retry
			String tosendtag = "";
			var parser = new TlvParser();

			TlvArray sAliTags;
			sAliTags = cardRequest.getEmvTags();

			if (sAliTags != null && sAliTags.size() > 0) {
				byte[] bIssuerScriptsTag = sAliTags.get(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_1);
				byte[] bIssuerScriptsTag2 = sAliTags.get(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_2);

				// Build the tag string: T<tag>:<length>:h<hex value>, separated by FS
				for (TlvData tagValuePair : sAliTags) {
					tosendtag = tosendtag + "T";
					var tag = ArrayUtil.longToByteArrayWithoutNSB(tagValuePair.getTag());
					var value = tagValuePair.getValue();
					// Only the first one or two tag bytes are written. Example: a tag returned as
					// bytes 9F 27 with value 80 gives "T9F27:01:h80".
					if (tag.length > 1) {
						tosendtag = tosendtag + String.format("%02X", tag[0]);
						tosendtag = tosendtag + String.format("%02X", tag[1]);
					} else {
						tosendtag = tosendtag + String.format("%02X", tag[0]);
					}
					tosendtag = tosendtag + ":";
					// A length under 128 takes one hex byte; a larger one takes "84" followed by
					// four big-endian bytes. Example: 300 bytes give "840000012C".
					if (value.length < 128) {
						tosendtag = tosendtag + String.format("%02X", (byte) value.length);
					} else {
						tosendtag = tosendtag + String.format("%02X", (byte) 0x84);
						tosendtag = tosendtag + String.format("%02X", (byte) (value.length >> 24 & 0xFF));
						tosendtag = tosendtag + String.format("%02X", (byte) (value.length >> 16 & 0xFF));
						tosendtag = tosendtag + String.format("%02X", (byte) (value.length >> 8 & 0xFF));
						tosendtag = tosendtag + String.format("%02X", (byte) (value.length & 0xFF));

					}

					tosendtag = tosendtag + ":";
					tosendtag = tosendtag + "h";
					for (byte x : value) {
						String hexstring = String.format("%02X", x);
						tosendtag = tosendtag + hexstring;
					}
					// With more than one tag, every entry, the last included, ends with the 0x1C
					// field separator; a single tag gets none.
					if (sAliTags.size() > 1) {
						tosendtag = tosendtag + (char) (0x1C);
					}
				}

				RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_CURRENT_PACKET_NBR, "0");
				RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMVH_PACKET_TYPE, "0");
				RBA_API.SetParam(PARAMETER_ID.P33_04_RES_EMV_TAG, tosendtag);
				// Sent in async mode, so only a failure to send is handled here, with
				// ERROR_UNKNOWN and the welcome screen.
				ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M33_04_EMV_AUTHORIZATION_RESPONSE);
				CardData cardData = new CardData();
				log.debug("Result of the emv complete: " + status);
				if (status != ERROR_ID.RESULT_SUCCESS) {
					log.error("Error on complete transaction: " + status);
					// mark transaction as failed reset and show welcome screen
					showFormWellcome();
					setPendingDataSource(DataEventSource.NONE);
					cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
					notifyCardData(cardData);
				}
			} else {
				showFormWellcome();
				CardData cardData = new CardData();
				cardData.setStatus(CardTransactionStatusCode.CARD_REMOVED);
				notifyCardData(cardData);
			}

		} else {
			CardData cardData = new CardData();
			cardData.setStatus(CardTransactionStatusCode.CARD_REMOVED);
			notifyCardData(cardData);
		}

	}

	@Override
	public void getMAC(MACRequest macRequest) {

	}

	@Override
	public void getUpdateKey(KeysReques keysRequest) {

	}

	/**
	 * Swallows any exception, so a failed screen update never breaks the flow that asked for it.
	 */
	private void showFormWellcome() {
		try {
			showForm(TerminalForm.WELCOME);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the welcome form without showForm's EMV check; a not-connected result reconnects and
	 * other failures are logged.
	 */
	private void forceShowForm() {
		RBA_API.SetProcessMessageAsyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, FORM_WELCOME);
		RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "WELCOME");
		ERROR_ID status2 = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
		if (status2 != ERROR_ID.RESULT_SUCCESS) {
			if (status2 == ERROR_ID.RESULT_ERROR_NOT_CONNECTED)
				reconnectDevice();
			else
				log.error("Error setting up form: " + status2);
		}
	}

	/**
	 * Set when showForm deferred the welcome screen; handleCardStatus shows it on card removal and
	 * clears it.
	 */
	public boolean showformwasasked = false;

	/**
	 * Draws the welcome form unless the terminal status indicator is "18" or an EMV transaction is
	 * flagged; then the request is only remembered in showformwasasked. If the status query itself
	 * fails, the form is sent regardless.
	 */
	@Override
	public void showForm(TerminalForm form) throws Exception {
		ERROR_ID st = RBA_API.ProcessMessage(MESSAGE_ID.M11_STATUS);
		if (st != ERROR_ID.RESULT_SUCCESS) {
			log.error("Terminal status query failed");
		}
		String statusIndicator = RBA_API.GetParam(PARAMETER_ID.P11_RES_STATUS_INDICATOR);
		log.info("Estatus indicator: " + statusIndicator);
		if (st == ERROR_ID.RESULT_SUCCESS && (statusIndicator.equals("18") || isemvtransaction)) {
			log.debug("Message discard because emv proces has started");
			this.showformwasasked = true;
		} else {

			RBA_API.SetProcessMessageAsyncMode();
			RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, FORM_WELCOME);
			RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "WELCOME");
			ERROR_ID status2 = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
			if (status2 != ERROR_ID.RESULT_SUCCESS) {
				log.error("Error setting up form: " + status2);
			}
		}

	}

	/**
	 * Shows the donation form with pending DONATIONS; handleFormEntryResponse reports the chosen
	 * key.
	 */
	@Override
	public void beginDonation() {
		setPendingDataSource(DataEventSource.DONATIONS);
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

		RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, "DONATION.K3Z");
		RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "DONATION");
		RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);

	}

	/**
	 * Confirms without prompting when the status indicator is "18" or an EMV transaction is
	 * flagged. Otherwise it sends the amount and shows the amount form asynchronously with pending
	 * AMOUNT_CONFIRMATION. It declines at once if sending fails or the immediate exit type is "1",
	 * "6" or "9"; the answer for other exit types comes through handleFormEntryResponse.
	 */
	@Override
	public void beginAmountConfirmation(long amount) {
		RBA_API.SetProcessMessageSyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		ERROR_ID st = RBA_API.ProcessMessage(MESSAGE_ID.M11_STATUS);
		if (st != ERROR_ID.RESULT_SUCCESS) {
			log.error("Terminal status query failed");
		}
		String statusIndicator = RBA_API.GetParam(PARAMETER_ID.P11_RES_STATUS_INDICATOR);
		log.info("Estatus indicator: " + statusIndicator);
		if (st == ERROR_ID.RESULT_SUCCESS && (statusIndicator.equals("18") || isemvtransaction)) {
			log.info("Confirm amount overriden because it was confirmed through EMV kernel");
			notifyAmountConfirmation(true);
		} else {
			setPendingDataSource(DataEventSource.AMOUNT_CONFIRMATION);

			RBA_API.SetProcessMessageSyncMode();

			var amounttosend = Long.toString(amount);

			// Pad to at least three digits
			if (amounttosend.length() < 3) {
				// Example: 5 becomes "005" and 42 becomes "042"; 1234 stays as it is.
				if (amounttosend.length() == 1) {
					amounttosend = "00" + amounttosend;
				}
				if (amounttosend.length() == 2) {
					amounttosend = "0" + amounttosend;
				}
			}
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P13_REQ_AMOUNT, amounttosend);
			RBA_API.ProcessMessage(MESSAGE_ID.M13_AMOUNT);
			RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
			RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, FORM_AMOUNT_CONFIRMATION);
			RBA_API.SetProcessMessageAsyncMode();
			ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
			if (status != ERROR_ID.RESULT_SUCCESS) {
				log.error("Error setting up amount confirmation form: " + status);
				setPendingDataSource(DataEventSource.NONE);
				RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
				notifyAmountConfirmation(false);
			} else {
				String resStatus = RBA_API.GetParam(PARAMETER_ID.P24_RES_EXIT_TYPE);
				if (resStatus.equals("1")) {
					// Invalid Form
					log.error("Invalid form");
					setPendingDataSource(DataEventSource.NONE);
					RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
					notifyAmountConfirmation(false);
				} else if (resStatus.equals("6")) {
					// Invalid Prompt
					log.error("Invalid prompt");
					setPendingDataSource(DataEventSource.NONE);
					RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
					notifyAmountConfirmation(false);
				} else if (resStatus.equals("9")) {
					// Terminal Declined transaction
					log.error("Terminal declined");
					setPendingDataSource(DataEventSource.NONE);
					RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
					notifyAmountConfirmation(false);
				}
			}
		}
	}

	/**
	 * Starts a hand-keyed read (device "H") with pending CARD_MANUAL_ENTRY and sets configuration
	 * 7/29 to "4"; the swipe and transaction starts set it back to "0". A failed start reports a
	 * new CardData on which no status was set.
	 */
	@Override
	public void beginCardManualEntered() {
		writeConfigurationVar(7, 29, "4");
		RBA_API.SetProcessMessageAsyncMode();
		setPendingDataSource(DataEventSource.CARD_MANUAL_ENTRY);
		CardData cardData = new CardData();

		// StartCardRead
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

		RBA_API.SetParam(PARAMETER_ID.P23_REQ_PROMPT_INDEX, "Please swipe card");
		RBA_API.SetParam(PARAMETER_ID.P23_REQ_ENABLE_DEVICES, "H");
		ERROR_ID readStatus = RBA_API.ProcessMessage(MESSAGE_ID.M23_CARD_READ);
		if (readStatus != ERROR_ID.RESULT_SUCCESS) {
			setPendingDataSource(DataEventSource.NONE);
			notifyCardData(cardData);
			return;
		}
	}

	@Override
	public void beginAccoutTypeSelection(AccountTypeVO account) {
		// Nothing
	}

	@Override
	public void beginTipConfirmation(List<Long> options) {
		// Tips are not supported: always report an error with option 0
		TipData tip = new TipData();
		tip.setSelectedOption(0);
		tip.setStatus(TipDataStatus.ERROR);
		notifyTipData(tip);
	}

	/**
	 * Clears the pending source before notifying, so handlers that check it ignore a late terminal
	 * answer for the cancelled operation. Card operations also clear isemvtransaction. Apart from
	 * switching to async mode, nothing is sent to the terminal.
	 */
	@Override
	public void cancelOperation() {
		DataEventSource pending = getPendingDataSource();
		setPendingDataSource(DataEventSource.NONE);
		RBA_API.SetProcessMessageAsyncMode();
		switch (pending) {
		case AMOUNT_CONFIRMATION:
			notifyAmountConfirmation(false);
			break;
		case TIP_CONFIRMATION: {
			TipData tip = new TipData();
			tip.setStatus(TipDataStatus.CANCEL);
			notifyTipData(tip);
			break;
		}
		case PIN: {
			PinData pin = new PinData();
			pin.setStatus(PinDataStatus.CANCEL);
			notifyPinData(pin);
			break;
		}
		case SIGNATURE_CAPTURE: {
			Signature signature = new Signature(SignatureStatus.TIMEOUT);
			notifySignature(signature);
			break;
		}
		case CARD_DATA:
		case BEGIN_TRANSACTION:
		case COMPLETE_TRANSACTION:
			this.isemvtransaction = false;
			CardData cardData2 = new CardData();
			cardData2.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
			notifyCardData(cardData2);
			break;
		default:
			log.warn("Not implemented pending operation cancellation for this case: " + pending);
		}
	}

	/**
	 * Asks for a PIN with key type "D", encryption configuration "0" and prompt "14", bound to the
	 * trimmed account number; handlePinEntry reports the result. A failed send reports ERROR at
	 * once.
	 */
	@Override
	public void beginPinRequest(PinDataRequest pinRequest) {
		setPendingDataSource(DataEventSource.PIN);
		RBA_API.SetProcessMessageAsyncMode();
		RBA_API.SetParam(PARAMETER_ID.P31_REQ_SET_KEY_TYPE, "D");
		RBA_API.SetParam(PARAMETER_ID.P31_REQ_SET_ENCRYPTION_CONFIGURATION, "0");
		RBA_API.SetParam(PARAMETER_ID.P31_REQ_PROMPT_INDEX_NUMBER, "14");
		RBA_API.SetParam(PARAMETER_ID.P31_REQ_CUSTOMER_ACC_NUM, pinRequest.getAccount().trim());
		ERROR_ID status = RBA_API.ProcessMessage(MESSAGE_ID.M31_PIN_ENTRY);
		if (status != ERROR_ID.RESULT_SUCCESS) {
			log.error("Error on pin request: " + status);
			setPendingDataSource(DataEventSource.NONE);
			PinData pin = new PinData();
			pin.setStatus(PinDataStatus.ERROR);
			notifyPinData(pin);
		}
	}

	/**
	 * On iSC250 capture starts at once unless an EMV card is still inserted; then askForSignature
	 * defers it to card removal. Other devices wait 1.5 seconds, mark the card removed and the EMV
	 * transaction over, and report NO_SUPPORTED.
	 */
	@Override
	public void beginSignatureCapture() {
		if (this.device.equals("iSC250")) {
			this.askForSignature = true;
			if (this.isemvtransaction == false || this.cardWasRemoved) {
				completSignature();
				this.askForSignature = false;
			}
		} else {
			log.debug("It is ipp320");
			// Signature capture is not supported on this device
			try {
				Thread.sleep(1500);
			} catch (Exception e) {
			}
			this.cardWasRemoved = true;
			this.isemvtransaction = false;
			RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
			setPendingDataSource(DataEventSource.NONE);
			notifySignature(new Signature(SignatureStatus.NO_SUPPORTED));
		}
	}

	/**
	 * Pending SIGNATURE_CAPTURE makes handleCardStatus ignore card status while the form is up;
	 * handleSignature receives the result.
	 */
	private void completSignature() {
		setPendingDataSource(DataEventSource.SIGNATURE_CAPTURE);
		RBA_API.SetProcessMessageAsyncMode();
		RBA_API.SetParam(PARAMETER_ID.P20_REQ_PROMPT_INDEX, "165");
		RBA_API.SetParam(PARAMETER_ID.P20_REQ_FORM_NAME, "SIGFORM.K3Z");
		// Here an signature form apears on the pinpad.
		RBA_API.ProcessMessage(MESSAGE_ID.M20_SIGNATURE);
	}

	/**
	 * A card status containing "R" is taken as removal and clears the EMV flags. A deferred
	 * signature then starts; otherwise a pending chip retry restarts the transaction, a deferred
	 * welcome screen is shown, and a transaction awaiting completion is reported CARD_REMOVED. Any
	 * other status only clears fallbackipp250, and nothing is done during signature capture.
	 */
	protected void handleCardStatus() {
		// This command give information about the card status and it can enable -
		// disable transaction types.
		if (getPendingDataSource() != DataEventSource.SIGNATURE_CAPTURE) {
			String cardStatus = RBA_API.GetParam(PARAMETER_ID.P09_RES_CARD_STATUS);
			log.debug("Card Status: " + cardStatus);
			if (cardStatus.contains("R")) {
				log.debug("Signature was asked: " + this.askForSignature);
				this.cardWasRemoved = true;
				this.isemvtransaction = false;
				if (this.askForSignature) {
					completSignature();
					this.askForSignature = false;
				} else {
					this.askForSignature = false;
					if (fallbackipp320 == true || fallbackipp250 == true) {
						fallbackipp320 = false;
						fallbackipp250 = false;
						beginStartTransaction(this.cardRequest);
					}
					if (this.showformwasasked == true) {
						this.showformwasasked = false;
						RBA_API.SetProcessMessageAsyncMode();
						RBA_API.SetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER, FORM_WELCOME);
						RBA_API.SetParam(PARAMETER_ID.P24_REQ_PROMPT_IDX, "WELCOME");
						ERROR_ID status2 = RBA_API.ProcessMessage(MESSAGE_ID.M24_FORM_ENTRY);
						if (status2 != ERROR_ID.RESULT_SUCCESS) {
							log.error("Error setting up form: " + status2);
						}
					}
					if (getPendingDataSource() == DataEventSource.COMPLETE_TRANSACTION) {
						// Card removed while the transaction was being completed
						CardData cardData = new CardData();
						cardData.setStatus(CardTransactionStatusCode.CARD_REMOVED);
						notifyCardData(cardData);
					}
				}
			} else {
				this.fallbackipp250 = false;
			}
		}

	}

	/**
	 * The TAC, account type and error response code tags are not in this list and stay in the
	 * array.
	 */
	protected void removeIngenicoSpecificTags(TlvArray tags) {
		tags.removeTag(TAG_INGENICO_PIN_ENTRY);
		tags.removeTag(TAG_INGENICO_SIGNATURE_REQUIERED);
		tags.removeTag(TAG_INGENICO_CONFIGURATION_RESPONSE);
		tags.removeTag(TAG_INGENICO_ERC_RESPONSE);
		tags.removeTag(TAG_INGENICO_TRANSACTION_TYPE);
		tags.removeTag(TAG_INGENICO_AUTORIZATION_REQUEST_MAC);
		tags.removeTag(TAG_INGENICO_AUTORIZATION_RESPONSE_MAC);
		tags.removeTag(TAG_INGENICO_AUTORIZATION_RESPONSE_TERMINAL);
		tags.removeTag(TAG_INGENICO_AUTORIZATION_RESPONSE_BASE24);
		tags.removeTag(TAG_INGENICO_AUTORIZATION_RESPONSE_APPROVAL);
		tags.removeTag(TAG_INGENICO_AUTHORIZATION_RESPONSE_RETRIEVAL);
		tags.removeTag(TAG_INGENICO_AUTHORIZATION_RESPONSE_MAC);
		tags.removeTag(TAG_INGENICO_AUTHORIZAION_RESPONSE_PIN);
		tags.removeTag(TAG_INGENICO_SELECTED_LANGUAGE);
		tags.removeTag(TAG_INGENICO_PIN_ENTRY_SUCCESS);
		tags.removeTag(TAG_INGENICO_UNKNOWN1);
		tags.removeTag(TAG_INGENICO_UNKNOWN2);
		tags.removeTag(TAG_INGENICO_UNKNOWN3);
	}

	/**
	 * Skip list for extractTags, a subset of the removal list: selected language, PIN entry
	 * success and UNKNOWN3 are still extracted and removed later, while ERROR_RESPONSE_CODE,
	 * ACCOUNT_TYPE and the TAC tags are kept.
	 */
	protected boolean IngenicoTag(int tagId) {
		if (tagId == TAG_INGENICO_PIN_ENTRY
				|| tagId == TAG_INGENICO_SIGNATURE_REQUIERED || tagId == TAG_INGENICO_CONFIGURATION_RESPONSE
				|| tagId == TAG_INGENICO_ERC_RESPONSE || tagId == TAG_INGENICO_TRANSACTION_TYPE
				|| tagId == TAG_INGENICO_AUTORIZATION_REQUEST_MAC || tagId == TAG_INGENICO_AUTORIZATION_RESPONSE_MAC
				|| tagId == TAG_INGENICO_AUTORIZATION_RESPONSE_TERMINAL
				|| tagId == TAG_INGENICO_AUTORIZATION_RESPONSE_BASE24
				|| tagId == TAG_INGENICO_AUTORIZATION_RESPONSE_APPROVAL
				|| tagId == TAG_INGENICO_AUTHORIZATION_RESPONSE_RETRIEVAL
				|| tagId == TAG_INGENICO_AUTHORIZATION_RESPONSE_MAC || tagId == TAG_INGENICO_AUTHORIZAION_RESPONSE_PIN
				|| tagId == TAG_INGENICO_UNKNOWN1 || tagId == TAG_INGENICO_UNKNOWN2)
			return true;
		return false;
	}

	/**
	 * Checks the local file, then writes it to the terminal with a synchronous file write;
	 * filename is the name on the terminal and osFilename the local path. Success needs both a
	 * successful send and a response status starting with '0'. Each failure is logged and returns
	 * false.
	 */
	private boolean downloadFile(String filename, String osFilename, boolean unpack) throws IOException {
		File file = new File(osFilename);
		if (!file.exists()) {
			log.error("File not exist: " + osFilename);
			return false;
		}
		if (!file.isFile()) {
			log.error("Path is not a file: " + osFilename);
			return false;
		}
		if (!file.canRead()) {
			log.error("Can not read file: " + osFilename);
			return false;
		}

		RBA_API.SetProcessMessageSyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);

		// Record Type (1 character): 1 (Regular file)
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_RECORD_TYPE, "1");
		// Encoding Format (1 character) 8 (Binary file format)
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_ENCODING_FORMAT, "8");
		// Reserved field
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_RESERVED, "000000");
		// Unpack File Flag (1 character) 0 = Do not unpack (store only), 1 = Unpack
		// after download
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_UNPACK_FLAG, unpack ? "1" : "0");
		// Fast Download (1 character) 0 = Use normal download, 1 = Use fast download
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_FAST_DOWNLOAD, "0");
		// File Name with Extension
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_FILE_NAME, filename);
		// OS File Name: file downloaded to the pinpad
		RBA_API.SetParam(PARAMETER_ID.P62_REQ_OS_FILE_NAME, osFilename);

		log.debug("Downloading: " + filename);

		ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.FILE_WRITE);
		if (result != ERROR_ID.RESULT_SUCCESS) {
			log.error("Error downloading file to device: " + result);
			return false;
		}

		String status = RBA_API.GetParam(PARAMETER_ID.P62_RES_STATUS);
		// 0x30 is the character '0'.
		if (status == null || status.isEmpty() || status.charAt(0) != 0x30) {
			log.error("Error downloading file to device: " + status);
			return false;
		}
		log.info(String.format("Downloaded succesfully: %s (%d bytes)", filename, file.length()));
		return true;
	}

	/**
	 * Resets parameters first so no field from an earlier request goes with this write. Returns
	 * true only when the send succeeds and the status begins with '0'.
	 */
	private boolean writeConfigurationVar(int group, int idx, String value) {
		RBA_API.SetProcessMessageSyncMode();
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.SetParam(PARAMETER_ID.P60_REQ_GROUP_NUM, Integer.toString(group));
		RBA_API.SetParam(PARAMETER_ID.P60_REQ_INDEX_NUM, Integer.toString(idx));
		RBA_API.SetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM, value);
		ERROR_ID result = RBA_API.ProcessMessage(MESSAGE_ID.M60_CONFIGURATION_WRITE);
		if (result != ERROR_ID.RESULT_SUCCESS) {
			log.error(String.format("Error writing var: %d_%d", group, idx));
			return false;
		}
		String status = RBA_API.GetParam(PARAMETER_ID.P60_RES_STATUS);
		return status != null && !status.isEmpty() && status.charAt(0) == 0x30;
	}

	/**
	 * Writes the common debit setting: group 22 indexes 1 to 6 are all "1" or all "0", with 19/3
	 * set to "0" either way. It then downloads EMV files from ./res/isc250. By default two XML
	 * files are stored as they are; a recognised processor class name replaces them with one
	 * archive and records the choice in profileLoaded.txt. Names ending .TGZ or .OGZ are unpacked
	 * on the terminal.
	 */
	@Override
	public void configureEmv(EmvTerminalConfiguration settings) throws IOException {
		RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
		if (model.model.getDefaultToCommonDebitBolean().getValue()) {
			writeConfigurationVar(19, 3, "0");
			writeConfigurationVar(22, 1, "1");
			writeConfigurationVar(22, 2, "1");
			writeConfigurationVar(22, 3, "1");
			writeConfigurationVar(22, 4, "1");
			writeConfigurationVar(22, 5, "1");
			writeConfigurationVar(22, 6, "1");
		} else {
			writeConfigurationVar(19, 3, "0");
			writeConfigurationVar(22, 1, "0");
			writeConfigurationVar(22, 2, "0");
			writeConfigurationVar(22, 3, "0");
			writeConfigurationVar(22, 4, "0");
			writeConfigurationVar(22, 5, "0");
			writeConfigurationVar(22, 6, "0");
		}
		RBA_API.ProcessMessage(MESSAGE_ID.M00_OFFLINE);
		String folder = "./res/isc250";
		String flist[] = { "EMVCONTACT.XML", "EMVCLESS.XML" };
		// The class names are distinct, so at most one branch matches; a null name keeps the XML
		// files.
		if (settings.getClassName() != null && settings.getClassName().equals("TSYS")) {
			log.info("Settings is instans of tsys configuration");
			writeConfigurationLoaded("TSYS", "Success", this.pinpadSerialNumber);
			flist = new String[] { "TSYS.TGZ" };
		}
		if (settings.getClassName() != null && settings.getClassName().equals("Chase USA")) {
			log.info("Settings is instans of Chase configuration");
			this.writeConfigurationLoaded("CHASE", "Success", this.pinpadSerialNumber);
			flist = new String[] { "CHASE.TGZ" };
		}
		if (settings.getClassName() != null && settings.getClassName().equals("US FDC EMV Nashville Platform")) {
			log.info("Settings is instans of FDC usa configuration");
			this.writeConfigurationLoaded("FDCUS", "Success", this.pinpadSerialNumber);
			flist = new String[] { "FDCUS.TGZ" };
		}
		if (settings.getClassName() != null && settings.getClassName().equals("WireCard")) {
			log.info("Settings is instans of WireCard usa configuration");
			this.writeConfigurationLoaded("WIRECARD", "Success", this.pinpadSerialNumber);
			flist = new String[] { "WIRECARD.TGZ" };
		}
		if (settings.getClassName() != null && settings.getClassName().equals("CA FDC EMV Nashville Platform")) {
			log.info("Settings is instans of FDC canada configuration");
			this.writeConfigurationLoaded("FDCCA", "Success", this.pinpadSerialNumber);
			flist = new String[] { "FDCCA.TGZ" };
		}
		for (String fn : flist) {
			boolean unpack = false;
			if (fn.endsWith(".TGZ") || fn.endsWith(".OGZ")) {
				unpack = true;
			}
			if (downloadFile(fn, FileUtils.combinePaths(folder, fn), unpack)) {

			}
		}

	}

	/**
	 * Replaces profileLoaded.txt in the working directory with one UTF-8 line of name, timestamp,
	 * serial and state joined by '/', such as "NAME/<time>/<serial>/Success". A write failure is
	 * logged, not thrown.
	 */
	private void writeConfigurationLoaded(String configName, String state, String terminalSerial) {

		File fileHypecomEmvConfig = new File(".//profileLoaded.txt");

		// remove the file if it exists
		fileHypecomEmvConfig.delete();
		// If delete failed and the file is still there, the old file is left unchanged and nothing
		// is written.
		if (!fileHypecomEmvConfig.exists()) {
			try {
				PrintWriter writer = new PrintWriter(fileHypecomEmvConfig.getAbsolutePath(), "UTF-8");

				var strProfileLoeaded = configName + "/" + LocalDateTime.now() + "/" + terminalSerial + "/" + state;
				writer.println(strProfileLoeaded);
				writer.close();
				log.info("Verifone Emv Configuration file created successfully " + strProfileLoeaded);

			} catch (Exception e) {
				log.error("Creation of Hypecom Emv Configuration file was failed.", e);
			}

		}
	}

	/**
	 * Sends one local file to the terminal under fileName, unpacking .TGZ and .OGZ archives.
	 */
	@Override
	public void updateTerminal(String filePath, String fileName) throws IOException {
		boolean unpack = false;
		if (fileName.endsWith(".TGZ") || fileName.endsWith(".OGZ")) {
			unpack = true;
		}
		if (downloadFile(fileName, filePath, unpack)) {

		}

	}

	/**
	 * Requests unit data again and builds one line from it. The locals shadow the fields, so the
	 * device, osVersion and appVersion stored by initialize are not refreshed.
	 */
	@Override
	public String getTerminalInformation() throws Exception {
		RBA_API.ProcessMessage(MESSAGE_ID.M07_UNIT_DATA);

		String manufacture = RBA_API.GetParam(PARAMETER_ID.P07_RES_MANUFACTURE);
		String device = RBA_API.GetParam(PARAMETER_ID.P07_RES_DEVICE);
		String serialNumber = RBA_API.GetParam(PARAMETER_ID.P07_RES_UNIT_SERIAL_NUMBER);
		String ramSize = RBA_API.GetParam(PARAMETER_ID.P07_RES_RAM_SIZE);
		String flashSize = RBA_API.GetParam(PARAMETER_ID.P07_RES_FLASH_SIZE);
		String digitalizer = RBA_API.GetParam(PARAMETER_ID.P07_RES_DIGITIZER_VERSION);
		String securityModule = RBA_API.GetParam(PARAMETER_ID.P07_RES_SECURITY_MODULE_VERSION);
		String osVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_OS_VERSION);
		String appVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_APPLICATION_VERSION);
		String eftlVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_EFTL_VERSION);
		String eftpVersion = RBA_API.GetParam(PARAMETER_ID.P07_RES_EFTP_VERSION);
		String response = String.format("Device: %s (%s) S/N: %s", device, manufacture, serialNumber);
		response += String.format(" RAM: %s KB, FLASH: %s KB", ramSize, flashSize);
		response += String.format(" Digitalizer: %s, Security Module: %s", digitalizer, securityModule);
		response += String.format(" OS: %s, APP: %s, EFTL: %s, EFTP: %s", osVersion, appVersion, eftlVersion,
				eftpVersion);
		log.debug(response);
		return response;
	}

	/**
	 * Parameters are cleared so no stale field goes with the reboot message.
	 */
	@Override
	public void resetTerminal() throws Exception {
		RBA_API.ResetParam(PARAMETER_ID.P_ALL_PARAMS);
		RBA_API.ProcessMessage(MESSAGE_ID.M97_REBOOT);
	}

	/**
	 * Sets two configuration values, then downloads the device's form archive: ISC250.TGZ for
	 * iSC250 and iPP320.TGZ from ./res/iPP320_RBA for anything else. Only .TGZ names are unpacked
	 * here, while configureEmv also unpacks .OGZ.
	 */
	@Override
	public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {
		writeConfigurationVar(7, 24, "0");
		writeConfigurationVar(9, 2, "1");
		String folder;
		String flist[];
		if (this.device.equals("iSC250")) {
			folder = "./res/isc250";
			flist = new String[] { "ISC250.TGZ" };
		} else {
			folder = "./res/iPP320_RBA";
			flist = new String[] { "iPP320.TGZ" };
		}

		for (String fn : flist) {
			boolean unpack = fn.endsWith(".TGZ");
			downloadFile(fn, FileUtils.combinePaths(folder, fn), unpack);
		}
	}

	/**
	 * Adds terminal, network and version details to the given CardData in place and returns the
	 * same object. Interface_id 0, 1 and 2 label the connection TCPIP, SERIAL and USB; any other
	 * value leaves the connection type unset.
	 */
	private CardData fillTerminalInformation(CardData cardData) {
		CardData card = cardData;
		card.setIpAddress(model.ipAddress);
		card.setMacAddress(model.macAddress);
		card.setSerialNumber(pinpadSerialNumber);
		card.setVersionRBA(appVersion);
		card.setVersionOS(osVersion);
		card.setDeviceType(deviceType);
		card.setBridgeVersion(model.bridgeVersion);
		if (this.settings.Interface_id == 2) {
			card.setConnType("USB");
		} else if (this.settings.Interface_id == 0) {
			card.setConnType("TCPIP");
		} else if (this.settings.Interface_id == 1) {
			card.setConnType("SERIAL");
		}
		return card;

	}
}
