/*
 * Drives a payment terminal through six JavaPOS controls and turns their events into the notify
 * callbacks of PosDeviceBase. Each begin method opens, claims and enables the control it needs
 * through openDevice, then records the operation as the pending data source. The listeners
 * registered in the constructor send every DataEvent through onData to the handler for that
 * pending source, which reads the result, usually releases the devices and notifies. The begin
 * methods, showForm and every listener synchronize on one lock, so a begin call and an incoming
 * event never interleave. initialize opens the configured controls up front, and close releases
 * and closes them.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.PinData;
import com.eldavan.virtualterminal.bridge.model.PinDataRequest;
import com.eldavan.virtualterminal.bridge.model.PinDataStatus;
import com.eldavan.virtualterminal.bridge.model.Signature;
import com.eldavan.virtualterminal.bridge.model.SignatureStatus;
import com.eldavan.virtualterminal.bridge.model.TipData;
import com.eldavan.virtualterminal.bridge.model.TipDataStatus;
import com.eldavan.virtualterminal.bridge.util.LogUtil;
import com.eldavan.virtualterminal.hypercom.EquinoxModel;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import jpos.BaseControl;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.POSKeyboard;
import jpos.SignatureCapture;
import jpos.SmartCardRW;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

import org.apache.log4j.Logger;

public abstract class JposTerminalDeviceBase extends PosDeviceBase {
	private static final Logger log = Logger.getLogger(JposTerminalDeviceBase.class);

	/**
	 * Monitor shared by the begin methods, showForm and every listener; the handlers called from
	 * onData run while it is held.
	 */
	private final Object lock = new Object[0];
	protected MSR msr;
	public PINPad pinPad;
	protected LineDisplay lineDisplay;
	protected SignatureCapture signatureCapture;
	protected SmartCardRW smartCard;
	protected POSKeyboard posKeyboard;
	/**
	 * Shared model whose workinginstarttransaction flag cancelOperation clears when an amount
	 * confirmation is cancelled.
	 */
	private EquinoxModel model = EquinoxModel.getInstance();

	/**
	 * Milliseconds passed to claim in openDevice; the constructor sets 10000.
	 */
	private int claimTimeout;
	/**
	 * Key index passed with the DUKPT scheme to beginEFTTransaction.
	 */
	private int eftKeyIndex;
	/**
	 * Form name given to beginCapture; beginSignatureCapture turns null into an empty string.
	 */
	private String formSignature;

	/**
	 * Service names used to open each control; a null or empty name makes initialize skip that
	 * control.
	 */
	private String lineDisplaySvc;
	private String msrSvc;
	private String pinPadSvc;
	private String signatureCaptureSvc;
	private String smartCardSvc;
	private String posKeyboardSvc;
	/**
	 * Key codes that count as confirm and cancel on the POS keyboard. Both start empty, and while
	 * empty no key press ends an amount or tip confirmation, so the handlers just re-enable data
	 * events and wait.
	 */
	public ArrayList<Integer> enterKeyCodes;
	public ArrayList<Integer> cancelKeyCodes;

	/**
	 * Only stores the controls and subscribes this object's handlers; it opens nothing. Every
	 * control must be non-null, since listeners are added to each. The line display gets only
	 * direct IO and status listeners, and only the smart card also reports output completion.
	 */
	public JposTerminalDeviceBase(MSR msr, PINPad pinPad, SignatureCapture signatureCapture, POSKeyboard posKeyboard,
			LineDisplay lineDisplay, SmartCardRW smartCard) {

		this.lineDisplay = lineDisplay;
		this.msr = msr;
		this.pinPad = pinPad;
		this.signatureCapture = signatureCapture;
		this.smartCard = smartCard;
		this.posKeyboard = posKeyboard;

		lineDisplay.addDirectIOListener(this::onDirectIo);
		lineDisplay.addStatusUpdateListener(this::onStatusUpdate);

		msr.addDataListener(this::onData);
		msr.addDirectIOListener(this::onDirectIo);
		msr.addErrorListener(this::onError);
		msr.addStatusUpdateListener(this::onStatusUpdate);

		pinPad.addDataListener(this::onData);
		pinPad.addDirectIOListener(this::onDirectIo);
		pinPad.addErrorListener(this::onError);
		pinPad.addStatusUpdateListener(this::onStatusUpdate);

		signatureCapture.addDataListener(this::onData);
		signatureCapture.addDirectIOListener(this::onDirectIo);
		signatureCapture.addErrorListener(this::onError);
		signatureCapture.addStatusUpdateListener(this::onStatusUpdate);

		posKeyboard.addDataListener(this::onData);
		posKeyboard.addDirectIOListener(this::onDirectIo);
		posKeyboard.addErrorListener(this::onError);
		posKeyboard.addStatusUpdateListener(this::onStatusUpdate);

		smartCard.addDataListener(this::onData);
		smartCard.addDirectIOListener(this::onDirectIo);
		smartCard.addErrorListener(this::onError);
		smartCard.addStatusUpdateListener(this::onStatusUpdate);
		smartCard.addOutputCompleteListener(this::onOutputComplete);

		enterKeyCodes = new ArrayList<>();
		cancelKeyCodes = new ArrayList<>();

		this.claimTimeout = 10000;
	}

	@Override
	public void initialize() throws Exception {
		// This only opens the controls whose service name is set and not empty, and none are
		// claimed here.
		// Claiming and enabling happen on demand in openDevice.
		synchronized (lock) {
			if (lineDisplaySvc != null && !lineDisplaySvc.isEmpty())
				lineDisplay.open(lineDisplaySvc);
			if (msrSvc != null && !msrSvc.isEmpty())
				msr.open(msrSvc);
			if (pinPadSvc != null && !pinPadSvc.isEmpty())
				pinPad.open(pinPadSvc);
			if (signatureCaptureSvc != null && !signatureCaptureSvc.isEmpty())
				signatureCapture.open(signatureCaptureSvc);

			if (smartCardSvc != null && !smartCardSvc.isEmpty())
				smartCard.open(smartCardSvc);

			if (posKeyboardSvc != null && !posKeyboardSvc.isEmpty())
				posKeyboard.open(posKeyboardSvc);

			log.info("JPOS device initialized");
		}
	}

	@Override
	public void close() throws Exception {
		synchronized (lock) {
			// Releasing first disables and releases every claimed control and clears the pending
			// source, so each close below acts on an unclaimed control.
			releaseDevices();
			closeDevice(lineDisplay);
			closeDevice(msr);
			closeDevice(pinPad);
			closeDevice(signatureCapture);
			closeDevice(smartCard);
			closeDevice(posKeyboard);

			log.info("Closed device");
		}
	}

	/**
	 * Returns true only when close succeeded on a control that was not already closed; a failure
	 * is logged and reported as false, never thrown.
	 */
	protected boolean closeDevice(BaseControl ctrl) {
		boolean anyClosed = false;
		String name = ctrl.getClass().getName();
		// State 1 means the control is closed
		if (1 != ctrl.getState()) {
			try {
				ctrl.close();
				log.debug("Control closed: " + name);

				anyClosed = true;
			} catch (JposException e) {
				LogUtil.logJposError(log, "Error closing control " + name, e);
			}
		}
		return anyClosed;
	}

	@Override
	public void beginSignatureCapture() {
		synchronized (lock) {

			try {
				openDevice(signatureCapture, getSignatureCaptureSvc());
				signatureCapture.setDataEventEnabled(true);

				// The null name is replaced in the field itself, so later calls see the empty
				// string.
				if (formSignature == null)
					formSignature = "";
				if (formSignature.isEmpty())
					log.warn("Signature capture form name is empty");
				signatureCapture.beginCapture(formSignature);
				// Set after openDevice, because openDevice may call releaseDevices, which resets
				// the pending source to NONE.
				setPendingDataSource(DataEventSource.SIGNATURE_CAPTURE);
				log.info("Signature capture begun");
			} catch (JposException e) {
				LogUtil.logJposError(log, "Error on begin signature capture", e);

				// On failure the caller still gets a result, an ERROR signature, rather than an
				// exception.
				Signature signature = new Signature(SignatureStatus.ERROR);
				notifySignature(signature);
			}
		}
	}

	/**
	 * Brings one control to claimed and enabled. When it is closed or unclaimed, every device is
	 * released first and the pending source reset, so starting one operation drops the claims held
	 * for an earlier one. Example: a closed MSR is opened with svcName, claimed with the claim
	 * timeout, then enabled; a control already claimed and enabled is left as is. Exceptions
	 * propagate to the begin method, which reports the failure.
	 */
	protected void openDevice(BaseControl ctrl, String svcName) throws JposException {
		if (ctrl.getState() == 1 || (!ctrl.getClaimed()))
			releaseDevices();

		if (ctrl.getState() == 1)
			ctrl.open(svcName);

		if (!ctrl.getClaimed())
			ctrl.claim(getClaimTimeout());

		if (!ctrl.getDeviceEnabled())
			ctrl.setDeviceEnabled(true);
	}

	/**
	 * Implementation of card data request.
	 */
	@Override
	public void beginCardRequest(CardDataRequest request) {
		synchronized (lock) {
			try {
				openDevice(msr, getMsrSvc());

				// Decoding and parsing are set before data events are enabled, so the swipe
				// arrives as track data that handleCardDataResponse reads from the getters.
				msr.setTracksToRead(3);
				msr.setParseDecodeData(true);
				msr.setDecodeData(true);
				msr.setDataEventEnabled(true);
				msr.setDeviceEnabled(true);
				setPendingDataSource(DataEventSource.CARD_DATA);

				log.info("Card request begun");

			} catch (Exception e) {
				// Any exception, not only JposException, ends here; the caller receives card data
				// with TIMER_ERROR status.
				log.error("Error on begin card request", e);
				releaseDevices();

				CardData cardData = new CardData();
				cardData.setStatus(CardTransactionStatusCode.TIMER_ERROR);
				notifyCardData(cardData);
			}
		}
	}

	/**
	 * Implementation of pin capture
	 */
	@Override
	public void beginPinRequest(PinDataRequest request) {

		synchronized (lock) {
			try {
				openDevice(pinPad, getPinPadSvc());

				try {
					// Optional properties: a JposException from any of them skips the remaining
					// ones but still lets PIN entry start.
					pinPad.setAccountNumber(request.getAccount());
					pinPad.setAmount(request.getAmount());
					pinPad.setMerchantID(request.getMerchantId());
					pinPad.setTransactionType(1);

					// Each track is sent only when the request carries it.
					if (request.getTrack1() != null)
						pinPad.setTrack1Data(request.getTrack1());
					if (request.getTrack2() != null)
						pinPad.setTrack2Data(request.getTrack2());
					if (request.getTrack3() != null)
						pinPad.setTrack3Data(request.getTrack3());
					if (request.getTrack4() != null)
						pinPad.setTrack4Data(request.getTrack4());
				} catch (JposException ex) {
					// Not all implementations will support the above properties
				}

				pinPad.setDataEventEnabled(true);
				pinPad.setPrompt(1);
				// The DUKPT name here matches the encryption method handlePinResponse records on
				// the result.
				pinPad.beginEFTTransaction("DUKPT", getEftKeyIndex());
				pinPad.enablePINEntry();
				setPendingDataSource(DataEventSource.PIN);

				log.info("PIN request begun");

			} catch (JposException e) {
				// Any failure releases all devices and sends an ERROR PinData.
				LogUtil.logJposError(log, "Error on begin PIN request", e);
				releaseDevices();

				PinData pin = new PinData();
				pin.setStatus(PinDataStatus.ERROR);
				notifyPinData(pin);
			}
		}
	}

	/**
	 * Implementation of amount confirmation
	 */
	@Override
	public void beginAmountConfirmation(long amount) {
		synchronized (lock) {
			try {
				// The amount is drawn before the keyboard is set up; openDevice on an unclaimed
				// keyboard then releases the other claimed controls, including the display.
				showAmountConfirmationUsingLineDisplay(amount);
				setupAmountConfirmationPosKeyboard();
				setPendingDataSource(DataEventSource.AMOUNT_CONFIRMATION);
				log.info("Amount confirmation begun");
			} catch (JposException e) {
				LogUtil.logJposError(log, "Error on begin amount confirmation", e);

				releaseDevices();
				// A failure counts as a refused amount.
				notifyAmountConfirmation(false);
			}
		}
	}

	protected void setupAmountConfirmationPosKeyboard() throws JposException {
		openDevice(posKeyboard, getPosKeyboardSvc());
		posKeyboard.setDataEventEnabled(true);
		posKeyboard.setEventTypes(1);
	}

	protected void showAmountConfirmationUsingLineDisplay(long amount) throws JposException {
		openDevice(lineDisplay, getLineDisplaySvc());
		lineDisplay.clearText();
		// The amount is in cents: 1234 becomes "$ 12.34", 7 characters.
		String amountText = String.format("$ %.2f", amount / 100.0);
		int width = lineDisplay.getColumns(), height = lineDisplay.getRows();

		// Centres the text: on a 20 by 2 display, 1234 gives column 10 - 3 = 7 and row 1. Text
		// wider than the display gives a negative column, which is passed as is.
		int textWidth = amountText.length(), column = (width / 2) - (textWidth / 2), row = height / 2;

		lineDisplay.displayTextAt(row, column, amountText, 0);
	}

	@Override
	public void beginTipConfirmation(List<Long> options) {
		synchronized (lock) {
			try {
				openDevice(lineDisplay, getLineDisplaySvc());

				lineDisplay.clearText();

				int width = lineDisplay.getColumns(), height = lineDisplay.getRows();
				// Centres the options as a block: 3 options on 4 rows start at row 2 - 1 = 1 and
				// fill rows 1 to 3, and "Press 1 for $ 5.00" (500 cents, 18 characters) on 20
				// columns starts at column 1.
				int row = (height / 2) - (options.size() / 2);
				for (int i = 0; i < options.size(); i++) {
					long amount = options.get(i);
					String amountText = String.format("Press %d for $ %.2f", i + 1, amount / 100.0);
					int textWidth = amountText.length(), column = (width / 2) - (textWidth / 2);
					lineDisplay.displayTextAt(row + i, column, amountText, 0);
				}
				// Keys map to options only through enterKeyCodes and cancelKeyCodes in
				// handleTipConfirmationResponse, not through the numbers shown.
				openDevice(posKeyboard, getPosKeyboardSvc());
				posKeyboard.claim(getClaimTimeout());
				posKeyboard.setDataEventEnabled(true);
				posKeyboard.setEventTypes(1);
				// Auto-disable off keeps the keyboard enabled after a key, so an unmatched key can
				// be followed by another.
				posKeyboard.setAutoDisable(false);
				setPendingDataSource(DataEventSource.TIP_CONFIRMATION);

				log.info("Tip confirmation begun");
			} catch (JposException e) {
				LogUtil.logJposError(log, "Error on begin confirm tip", e);

				releaseDevices();

				TipData tip = new TipData();
				tip.setStatus(TipDataStatus.ERROR);
				notifyTipData(tip);
			}

		}
	}

	/**
	 * Shows the given form as text on the line display, cancelling any pending
	 * operation first
	 */
	@Override
	public void showForm(TerminalForm form) {
		synchronized (lock) {
			try {
				// Cancelling sends the pending caller its cancel result first. cancelOperation
				// does not reset the pending source; that happens here only if openDevice has to
				// release devices.
				if (getPendingDataSource() != DataEventSource.NONE) {
					cancelOperation();
				}
				openDevice(lineDisplay, getLineDisplaySvc());

				switch (form) {
				case THANKS:
					// Show the text, dont change the state
					lineDisplay.clearText();
					lineDisplay.displayText("THANKS", 0);
					break;

				case WELCOME:
					// Show the text, dont change the state
					lineDisplay.clearText();
					lineDisplay.displayText("WELCOME", 0);
					break;
				// Any other form is only logged; the display is not cleared.
				default:
					log.warn("Unknown form requested: " + form);

				}
				log.info("Form shown: " + form);
			} catch (JposException e) {
				LogUtil.logJposError(log, "Error on show form: " + form, e);
			}
		}
	}

	/**
	 * Status updates, output completion and direct IO events from any control are only logged.
	 */
	protected void onStatusUpdate(StatusUpdateEvent event) {
		synchronized (lock) {
			log.info("Status update " + event);
		}

	}

	protected void onOutputComplete(OutputCompleteEvent event) {
		synchronized (lock) {
			log.info("Output complete " + event);
		}

	}

	/**
	 * Only a pending PIN request is ended by a device error; resetting the source before notifying
	 * makes a late data event for it fall into the NONE case in onData. Errors during other
	 * operations are only logged and the devices stay claimed.
	 */
	protected void onError(ErrorEvent event) {
		synchronized (lock) {
			log.error(String.format("Error (%d-%d) %s", event.getErrorCode(), event.getErrorCodeExtended(), event));

			if (getPendingDataSource() == DataEventSource.PIN) {
				PinData pin = new PinData();
				pin.setStatus(PinDataStatus.ERROR);

				setPendingDataSource(DataEventSource.NONE); // Any data will be ignored
				notifyPinData(pin);
			}
		}
	}

	/**
	 * Captures a signal on {@link DirectIOEvent} (custom events)
	 */
	protected void onDirectIo(DirectIOEvent event) {
		synchronized (lock) {
			log.info("DirectIO occurred " + event);

		}
	}

	/**
	 * Processes {@link DataEvent} ignoring the non expected events (e.g non
	 * pending)
	 */
	protected void onData(DataEvent event) {
		synchronized (lock) {

			log.info(event);

			// Routing goes by the pending operation, not by the control that raised the event;
			// with NONE pending, or after a handler reset it, events are dropped with a warning.
			switch (getPendingDataSource()) {
			case PIN:
				handlePinResponse(event);
				break;

			case CARD_DATA:
				handleCardDataResponse(event);
				break;

			case AMOUNT_CONFIRMATION:
				handleAmountConfirmationResponse(event);
				break;

			case TIP_CONFIRMATION:
				handleTipConfirmationResponse(event);
				break;

			case SIGNATURE_CAPTURE:
				handleSignatureCaptureResponse(event);
				break;

			case NONE:
				log.warn("No pending operation");
				break;

			default:
				log.warn("Unknown pending operation, check source code");
				break;
			}
		}
	}

	/**
	 * Cancels any pending operation and notifies its cancellation
	 */
	@Override
	public void cancelOperation() {
		// Sends the cancel result matching the pending operation but does not itself reset the
		// pending source or release devices. An amount confirmation sends no notification here and
		// only clears the model flag.
		DataEventSource pending = getPendingDataSource();
		switch (pending) {

		case PIN:
			try {
				// A failure to end the EFT transaction is printed, and the cancel is still sent.
				pinPad.endEFTTransaction(0);
			} catch (JposException e) {
				e.printStackTrace();
			}
			PinData pin = new PinData();
			pin.setStatus(PinDataStatus.CANCEL);
			notifyPinData(pin);
			break;

		case CARD_DATA:
			CardData c = new CardData();
			c.setStatus(CardTransactionStatusCode.OPERATION_CANCELLED);
			notifyCardData(c);
			break;

		case AMOUNT_CONFIRMATION:
			model.workinginstarttransaction = false;
			break;

		case TIP_CONFIRMATION:
			TipData tip = new TipData();
			tip.setStatus(TipDataStatus.CANCEL);
			notifyTipData(tip);
			break;

		case SIGNATURE_CAPTURE:
			Signature signature = new Signature(SignatureStatus.CANCEL);
			notifySignature(signature);
			break;

		case NONE:
			log.warn("Cancel operation but no pending operation");
			break;

		default:
			log.warn("Unknown pending operation");
			break;

		}
	}

	/**
	 * Clears the pending operation and releases all devices
	 */
	protected void releaseDevices() {
		// Resetting here means every path that releases devices, openDevice included, also forgets
		// the pending operation.
		setPendingDataSource(DataEventSource.NONE);
		releaseDevice(lineDisplay);
		releaseDevice(msr);
		releaseDevice(pinPad);
		releaseDevice(signatureCapture);
		releaseDevice(posKeyboard);
		releaseDevice(smartCard);
	}

	/**
	 * Release the specified device
	 */
	private void releaseDevice(BaseControl device) {
		String svc = device.getClass().getName();
		try {
			// Disable and release are tried separately, so a failed disable is logged and release
			// is still attempted; a control in state 1 is skipped by both.
			if ((device.getState() != 1) && device.getClaimed() && device.getDeviceEnabled()) {
				device.setDeviceEnabled(false);

			}
		} catch (JposException e) {
			LogUtil.logJposError(log, "Error disabling " + svc, e);
		}

		try {
			if ((device.getState() != 1) && device.getClaimed()) {
				device.release();

			}
		} catch (JposException e) {
			LogUtil.logJposError(log, "Error releasing " + svc, e);
		}

	}

	/**
	 * Handles the response of signature capture.
	 */
	public void handleSignatureCaptureResponse(DataEvent event) {
		// Starts as ERROR and is replaced only once the points are read, so any failure still
		// notifies an ERROR signature from the finally block.
		Signature signature = new Signature(SignatureStatus.ERROR);

		try {
			setPendingDataSource(DataEventSource.NONE); // Ignore any other data

			Point[] points = signatureCapture.getPointArray();
			signature = new Signature(points);

			if (!signatureCapture.getCapUserTerminated()) {
				// End capture only if the user has not already ended it
				signatureCapture.endCapture();
			}

			// Only the signature device is disabled; it stays claimed and the other devices are
			// not released.
			signatureCapture.setDeviceEnabled(false);
		} catch (JposException e) {

			LogUtil.logJposError(log, "Error reading signature points", e);
		} catch (Exception e) {
			log.error("Error reading signature points", e);

		} finally {
			// Signature result including errors
			notifySignature(signature);
		}
	}

	/**
	 * Handles the response of pin pad data.
	 * <p>
	 * Note that if no exception is raised then result is assumed successful.
	 */
	public void handlePinResponse(DataEvent event) {
		// Status starts as SUCCESS and is lowered only by the cancel branch or an exception.
		PinData pin = new PinData();
		pin.setEncryptionMethod("DUKPT");
		pin.setStatus(PinDataStatus.SUCCESS);

		try {
	
			 if (event.getStatus() == 2) // user pressed the cancel button
				{	
				pin.setStatus(PinDataStatus.CANCEL);
				pinPad.endEFTTransaction(1);
				pinPad.setDataEventEnabled(false);
				pinPad.setDeviceEnabled(false);
			} else {
					pin.setPinEncryptedData(pinPad.getEncryptedPIN());
					pin.setKsnKey(pinPad.getAdditionalSecurityInformation());
					pinPad.endEFTTransaction(1);
					pinPad.setDataEventEnabled(false);
					pinPad.setDeviceEnabled(false);
			} 

		} catch (JposException e) {
			LogUtil.logJposError(log, "Error reading PIN data", e);

			// Keeps CANCEL when a call fails after a cancel press; any other failure is ERROR.
			if (pin.getStatus() != PinDataStatus.CANCEL)
				pin.setStatus(PinDataStatus.ERROR);

		} finally {
			// Releasing also resets the pending source, so every outcome ends the PIN operation.
			releaseDevices();
			notifyPinData(pin);
		}
	}

	private void handleTipConfirmationResponse(DataEvent event) {
		// Stays null if reading the key throws, which the finally block treats like an unmatched
		// key.
		TipData tip = null;
		try {
			int key = posKeyboard.getPOSKeyData();

			tip = new TipData();
			tip.setStatus(TipDataStatus.ERROR);

			// Enter selects option 0 and cancel option 1; any other key leaves ERROR and is not
			// reported.
			if (enterKeyCodes.contains(key)) {
				tip.setSelectedOption(0);
				tip.setStatus(TipDataStatus.SUCCESS);
			} else if (cancelKeyCodes.contains(key)) {
				tip.setSelectedOption(1);
				tip.setStatus(TipDataStatus.SUCCESS);
			}

		} catch (JposException e) {
			LogUtil.logJposError(log, "Error retrieving POS Key Data", e);

		} finally {
			if (tip != null && tip.getStatus() == TipDataStatus.SUCCESS) {
				releaseDevices();
				notifyTipData(tip);
			} else {
				// No match keeps the operation pending and re-arms data events; if that fails,
				// cancelOperation sends a CANCEL tip result.
				try {
					posKeyboard.setDataEventEnabled(true);
				} catch (JposException e) {
					LogUtil.logJposError(log, "Error re-enabling POS Keyboard data event", e);
					cancelOperation();
				}
			}
		}
	}

	public void handleAmountConfirmationResponse(DataEvent event) {
		// Three states: true for an enter key, false for a cancel key, null for any other key or a
		// read failure.
		Boolean resp = null;
		try {
			int key = posKeyboard.getPOSKeyData();
			if (enterKeyCodes.contains(key))
				resp = true;
			else if (cancelKeyCodes.contains(key))
				resp = false;

		} catch (JposException e) {
			LogUtil.logJposError(log, "Error retrieving POS Key Data", e);

		} finally {
			// Only a recognised key ends the confirmation, and devices are released before
			// notifying.
			if (resp != null) {
				releaseDevices();
				notifyAmountConfirmation(resp);

			} else {
				try {
					// The keyboard is still claimed and enabled, so this only turns data events back on.
					openDevice(posKeyboard, getPosKeyboardSvc());
					posKeyboard.setDataEventEnabled(true);
				} catch (JposException e) {
					LogUtil.logJposError(log, "Error re-enabling POS Keyboard data event", e);
					// cancelOperation sends no result for an amount confirmation, so this path
					// ends without notifying the caller.
					cancelOperation();
				}
			}
		}

	}

	public void handleCardDataResponse(DataEvent event) {
		CardData cardData = new CardData();

		try {
			// All four tracks are read whatever was requested, and the values are passed to the
			// setters as returned.
			byte[] t1 = msr.getTrack1Data();
			byte[] t2 = msr.getTrack2Data();
			byte[] t3 = msr.getTrack3Data();
			byte[] t4 = msr.getTrack4Data();

			cardData.setTrack1(t1);
			cardData.setTrack2(t2);
			cardData.setTrack3(t3);
			cardData.setTrack4(t4);

			cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
			// Devices are released only on success; after an exception the MSR stays claimed and
			// the pending source remains CARD_DATA, though the caller still gets ERROR_UNKNOWN.
			releaseDevices();

		} catch (JposException e) {
			cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);

			LogUtil.logJposError(log, "Error reading MSR tracks", e);

		} catch (Exception e) {
			cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
			log.error("Error reading MSR tracks", e);

		} finally {
			notifyCardData(cardData);
		}
	}

	// Getters & setters
	protected int getClaimTimeout() {
		return claimTimeout;
	}

	protected void setClaimTimeout(int claimTimeout) {
		this.claimTimeout = claimTimeout;
	}

	protected int getEftKeyIndex() {
		return eftKeyIndex;
	}

	protected void setEftKeyIndex(int eftKeyIndex) {
		this.eftKeyIndex = eftKeyIndex;
	}

	protected String getFormSignature() {
		return formSignature;
	}

	protected void setFormSignature(String formSignature) {
		this.formSignature = formSignature;
	}

	protected String getLineDisplaySvc() {
		return lineDisplaySvc;
	}

	protected void setLineDisplaySvc(String lineDisplaySvc) {
		this.lineDisplaySvc = lineDisplaySvc;
	}

	protected String getMsrSvc() {
		return msrSvc;
	}

	protected void setMsrSvc(String msrSvc) {
		this.msrSvc = msrSvc;
	}

	protected String getPinPadSvc() {
		return pinPadSvc;
	}

	protected void setPinPadSvc(String pinPadSvc) {
		this.pinPadSvc = pinPadSvc;
	}

	protected String getSignatureCaptureSvc() {
		return signatureCaptureSvc;
	}

	protected void setSignatureCaptureSvc(String signatureCaptureSvc) {
		this.signatureCaptureSvc = signatureCaptureSvc;
	}

	protected String getSmartCardSvc() {
		return smartCardSvc;
	}

	protected void setSmartCardSvc(String smartCardSvc) {
		this.smartCardSvc = smartCardSvc;
	}

	protected String getPosKeyboardSvc() {
		return posKeyboardSvc;
	}

	protected void setPosKeyboardSvc(String posKeyboardSvc) {
		this.posKeyboardSvc = posKeyboardSvc;
	}

	protected ArrayList<Integer> getEnterKeyCodes() {
		return enterKeyCodes;
	}

	protected void setEnterKeyCodes(ArrayList<Integer> enterKeyCodes) {
		// Stores the given list itself, so later changes by the caller affect key matching; the
		// same holds for the cancel list.
		this.enterKeyCodes = enterKeyCodes;
	}

	protected ArrayList<Integer> getCancelKeyCodes() {
		return cancelKeyCodes;
	}

	protected void setCancelKeyCodes(ArrayList<Integer> cancelKeyCodes) {
		this.cancelKeyCodes = cancelKeyCodes;
	}
}
