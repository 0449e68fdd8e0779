/*
 * Drives a countertop payment terminal through the FPE library and adapts it to the JPOS-based
 * terminal base class. The constructor reads a stored EMV profile name and fills the card scheme
 * list. initialize opens an IODriver, exports it over RMI and opens the FPETerminal. Transaction
 * methods set "gc:" portal variables and jump to form labels, and the terminal answers
 * asynchronously through the listener, chiefly receivedFireEventList, which turns returned
 * variables into CardData, signature and confirmation notifications. The base class's pending data
 * source, the shared model's tags and flags, and the wait and fallback fields decide which answers
 * are acted on, so beginStartTransaction or beginCardRequest must precede
 * beginCompleteTransaction.
 */
package com.eldavan.virtualterminal.hypercom;

import com.eldavan.virtualterminal.bridge.CardTransactionStatusCode;
import com.eldavan.virtualterminal.bridge.JposTerminalDeviceBase;
import com.eldavan.virtualterminal.bridge.KnownEmvTags;
import com.eldavan.virtualterminal.bridge.PosDeviceBase;
import com.eldavan.virtualterminal.bridge.TerminalForm;
import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.model.MACRequest;
import com.eldavan.virtualterminal.bridge.model.Signature;
import com.eldavan.virtualterminal.bridge.model.SignatureStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.util.ArrayUtil;
import com.eldavan.virtualterminal.bridge.util.EmvChaseUSAConfigurationProvider;
import com.eldavan.virtualterminal.bridge.util.EmvFirstDataNashvilleCaConfigurationProvider;
import com.eldavan.virtualterminal.bridge.util.EmvFirstDataNashvilleHypercomConfigurationProvider;
import com.eldavan.virtualterminal.bridge.util.EmvTsysConfigurationProvider;
import com.eldavan.virtualterminal.bridge.util.FileUtils;
import com.eldavan.virtualterminal.bridge.util.LogUtil;
import com.eldavan.virtualterminal.bridge.util.TlvArray;
import com.eldavan.virtualterminal.bridge.util.TlvData;
import com.eldavan.virtualterminal.bridge.util.TlvParser;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;
import com.hypercom.commservice.CommException;
import com.hypercom.commservice.IODriver;
import com.hypercom.fpe.FPETerminal;
import com.hypercom.fpe.FPETerminalEventListener;
import com.hypercom.fpe.FPETerminalException;
import com.hypercom.fpe.FileInfo;
import com.hypercom.fpe.SigDecoder;
import com.hypercom.fpe.VariableInfo;
import com.hypercom.fpe.VersionInformation;
import com.hypercom.fpe.consts.ButtonReturnCode;
import com.hypercom.fpe.consts.TerminalType;
import com.hypercom.fpe.event.EvtButtonReturnKey;
import com.hypercom.fpe.event.EvtCashbackAmount;
import com.hypercom.fpe.event.EvtCheckBoxState;
import com.hypercom.fpe.event.EvtConnectionState;
import com.hypercom.fpe.event.EvtCustomerActivatedState;
import com.hypercom.fpe.event.EvtDirectIO;
import com.hypercom.fpe.event.EvtEditFieldData;
import com.hypercom.fpe.event.EvtErrorResponse;
import com.hypercom.fpe.event.EvtFileData;
import com.hypercom.fpe.event.EvtFileList;
import com.hypercom.fpe.event.EvtFileRequest;
import com.hypercom.fpe.event.EvtFireEvent;
import com.hypercom.fpe.event.EvtFireEventList;
import com.hypercom.fpe.event.EvtFormInformation;
import com.hypercom.fpe.event.EvtFrequentShopperData;
import com.hypercom.fpe.event.EvtGetVar;
import com.hypercom.fpe.event.EvtHyperPassData;
import com.hypercom.fpe.event.EvtKeyDown;
import com.hypercom.fpe.event.EvtMacData;
import com.hypercom.fpe.event.EvtPinBlock;
import com.hypercom.fpe.event.EvtPowerState;
import com.hypercom.fpe.event.EvtPowerUp;
import com.hypercom.fpe.event.EvtRadioButtonSelected;
import com.hypercom.fpe.event.EvtRemoteX924Connect;
import com.hypercom.fpe.event.EvtRemoteX924Disconnect;
import com.hypercom.fpe.event.EvtRemoteX924SendData;
import com.hypercom.fpe.event.EvtRemoteX924State;
import com.hypercom.fpe.event.EvtResetStatisticsStatus;
import com.hypercom.fpe.event.EvtRetrieveStatisticsStatus;
import com.hypercom.fpe.event.EvtSetVar;
import com.hypercom.fpe.event.EvtSetupPassword;
import com.hypercom.fpe.event.EvtSigCapData;
import com.hypercom.fpe.event.EvtSignatureStarted;
import com.hypercom.fpe.event.EvtSmartCardData;
import com.hypercom.fpe.event.EvtTenderType;
import com.hypercom.fpe.event.EvtTerminalStatus;
import com.hypercom.fpe.event.EvtTerminalType;
import com.hypercom.fpe.event.EvtTrackData;
import com.hypercom.fpe.event.EvtVersionInformation;
import com.hypercom.util.DriverUtils;
import com.verifone.util.Ascii;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.PINPad;
import jpos.POSKeyboard;
import jpos.SignatureCapture;
import jpos.SmartCardRW;
import jpos.events.DataEvent;

import org.apache.log4j.Logger;

/**
 * Inherits the pending data source and the notify methods from JposTerminalDeviceBase; the
 * listener below reads that source to decide whether an incoming terminal answer belongs to a card
 * read, a completion or a signature.
 */
public class EquinoxDevice extends JposTerminalDeviceBase {

	private static final Logger log = Logger.getLogger(EquinoxDevice.class);
	/**
	 * Monitor that serialises calls to beginSignatureCapture; the listener that stores an arriving
	 * signature does not take it.
	 */
	private final Object $lock = new Object[0];

	/**
	 * connectIoDriver creates the RMI registry on HOST_REGISTRY_PORT but builds the bind URL with
	 * HOST_IODRIVER_PORT, so the binding reaches that registry only while the two values match.
	 */
	private static final String HOST_IODRIVER = "localhost";
	private static final int HOST_IODRIVER_PORT = 4209;
	private static final int HOST_REGISTRY_PORT = 4209;

	/**
	 * Default form labels; the constructor lets an equinox.* property replace each of them.
	 */
	private static final String FORM_WELCOME = "WELCOME";
	private static final String FORM_THANKS = "THANKS";
	private static final String FORM_SIGNATURE_CAPTURE = "SIGN";
	private static final String FORM_AMOUNT = "AMOUNT";
	private static final String FORM_TIP = "TIP";
	private static final String FORM_SWIPE = "SWIPE";

	/**
	 * Default JPOS logical device names, each replaceable by an equinox.jcl.* property in the
	 * constructor.
	 */
	private static final String JCL_POS_KEYBOARD = "hypercom-keyboard";
	private static final String JCL_MSR = "hypercom-msr";
	private static final String JCL_SIGNATURE_CAPTURE = "hypercom-sigcap";
	private static final String JCL_LINE_DISPLAY = "hypercom-linedisplay";
	private static final String JCL_PIN_PAD = "hypercom-pinpad";

	private static final boolean msrCanBeCancelled = false;

	/**
	 * Encryption type that, like "P2P", makes receivedEvent collect encrypted fields;
	 * receivedDirectIOEvent also uses it to pick the algorithm name for the card data.
	 */
	public static final String EQUINOX_TRANS_ARMOR = "Transarmor";

	/**
	 * Terminal handle, created with the listener attached in the constructor and opened in
	 * initialize; form methods claim it only around each display and release it afterwards.
	 */
	private final FPETerminal device;

	private String terminalModel;

	/**
	 * Form labels read from settings in the constructor and passed to displayForm or gotoLabel.
	 */
	private String amountFormName;
	private String tipFormName;
	private String swipeFormName;
	private String welcomeFormName;
	private String thanksFormName;

	/**
	 * Set in initialize when the reported EMV L2 library version is non-empty; isEmvSupported
	 * returns it.
	 */
	private boolean emvKernelPresent;

	/**
	 * Set when Track2Data arrives and cleared once the ServiceCode variable sends the card down
	 * the swipe path; while it is set, the track-only notification in receivedFireEventList is
	 * held back.
	 */
	private boolean waitForServiceCode = false;
	/**
	 * Under "P2P" encryption these three flags hold back the swiped-card notification until the
	 * KSN and both encrypted tracks have arrived. They are re-armed at each new request and after
	 * each encrypted result is sent.
	 */
	private boolean waitForEncription = false;
	private boolean waitForEncription1 = false;
	private boolean waitForEncription2 = false;
	/**
	 * Request of the current read, kept so that a chip card swiped during beginCardRequest can be
	 * restarted as an EMV transaction with the same request.
	 */
	private CardDataRequest cardDataRequest;
	/**
	 * EMV tags of the current transaction; replaced at StartEmv and at completion, and extended at
	 * ContinueEmv.
	 */
	private TlvArray tags;
	/**
	 * Set when the terminal reports an EMV status containing 24 or 25. It then lets swiped
	 * chip-card data through, and showForm and removeCardForm clear it.
	 */
	private boolean fallback = false;
	private TlvParser tlvParser;
	/**
	 * Packing-list entries built by setupDownload; receivedFileRequestEvent looks requested names
	 * up here, so downloadAssets must have run before the terminal asks for files.
	 */
	private ArrayList<FileEntry> filesToDownload;
	/**
	 * receivedFileRequestEvent adds each sent file's size to transferedBytes and reports
	 * transferedBytes divided by totalBytes to this listener.
	 */
	private Consumer<TransferProgress> progressListener;
	private long transferedBytes;
	private int transferedItems;
	private long totalBytes;
	/**
	 * kernelversion and pinpadSerialNumber are filled in initialize and copied onto the
	 * ContinueEmv result only when both are non-empty.
	 */
	private String kernelversion = "";
	private String pinpadSerialNumber = "";
	/**
	 * Shared model object. Its tags string holds the encrypted fields as "NAME-value|" entries,
	 * and its workinginstarttransaction, iscontactless and encryptionTypeConfigured values steer
	 * both the listener and the form methods.
	 */
	private EquinoxModel model = EquinoxModel.getInstance();
	private final EquinoxConnection connection;
	/**
	 * Last line read from HypercomEmvConfig.txt; it selects the provider that fills cardList.
	 */
	private String configEmv = "";

	/**
	 * Card schemes supplied by the selected provider; setCorrectApplicationId searches it by
	 * application id.
	 */
	private List<EmvCardConfiguration> cardList = new ArrayList<>();

	/**
	 * Set at StartEmv and cleared when the transaction ends; while it is false, showForm first
	 * ends any open terminal transaction.
	 */
	private boolean cardwasread = false;

	/**
	 * cardwasremoved records that the card left before the completion result was reported, so
	 * beginCompleteTransaction answers CARD_REMOVED instead of sending host results.
	 */
	private boolean cardwasremoved = false;
	/**
	 * Set once the completion result has been reported, so that the next RemoveCard step ends the
	 * terminal transaction; cleared at each new read.
	 */
	private boolean canendtransactions = false;

	/**
	 * Collects PIN block, KSN and the PIN-entered mark from earlier variable lists so the
	 * ContinueEmv result can carry them; replaced at each new request.
	 */
	private CardData tempCardData = new CardData();

	private boolean cardRemoved = false;
	Properties settings;
	/**
	 * Signature decoded from the "sig" variable; held here when it arrives before
	 * beginSignatureCapture asks for it.
	 */
	private Signature signature;

	/**
	 * signaturewascapture marks a stored signature that has not been delivered yet;
	 * signaturewasasked marks that a caller is waiting, so an arriving signature is delivered at
	 * once.
	 */
	private boolean signaturewascapture = false;
	private boolean signaturewasasked = false;
	/**
	 * Receives every terminal event. Most handlers only log; fire-event lists, direct I/O
	 * messages, raw events, file requests and track-source events drive the card, signature and
	 * download flows.
	 */
	final FPETerminalEventListener listener = new FPETerminalEventListener() {

		public void receivedVersionInformationEvent(EvtVersionInformation evt) {
			log.debug("received version information event: " + evt);
		}

		public void receivedTrackDataEvent(EvtTrackData evt) {
			log.debug("received Track Data Event" + evt);
			log.debug("received Track Data Event tracksource " + evt.getTrackDataSource().getValue());

			// Any of the source values 1 to 5 marks the read as contactless and any other value
			// clears the mark; the track-only and direct I/O results copy it onto the card data.
			if (evt.getTrackDataSource().getValue().toString().equals("1")
					|| evt.getTrackDataSource().getValue().toString().equals("2")
					|| evt.getTrackDataSource().getValue().toString().equals("3")
					|| evt.getTrackDataSource().getValue().toString().equals("4")
					|| evt.getTrackDataSource().getValue().toString().equals("5")) {
				model.iscontactless = true;
			} else {
				model.iscontactless = false;
			}
		}

		public void receivedTerminalTypeEvent(EvtTerminalType evt) {
			log.debug("received terminal type event: " + evt);
		}

		public void receivedTerminalStatusEvent(EvtTerminalStatus evt) {
			log.debug("received terminal status event: " + evt);
		}

		public void receivedTenderTypeEvent(EvtTenderType evt) {
			log.debug("received tender type event: " + evt);
		}

		public void receivedSmartCardDataEvent(EvtSmartCardData evt) {
			log.debug("received smart card data event: " + evt);
		}

		public void receivedSignatureStartedNotification(EvtSignatureStarted evt) {
			log.debug("received signature started notification: " + evt);
		}

		public void receivedSigCapDataEvent(EvtSigCapData evt) {
			log.debug("received sig cap data event: " + evt);
		}

		public void receivedSetupPasswordEvent(EvtSetupPassword evt) {
			log.debug("received setup password event: " + evt);
		}

		public void receivedSetVar(EvtSetVar evt) {
			log.debug("received set var: " + evt.getVariableName() + " " + evt.getReturnCode());
		}

		public void receivedPowerUp(EvtPowerUp evt) {
			log.debug("received PowerUp evt");
		}

		public void receivedRetrieveStatisticsStatusEvent(EvtRetrieveStatisticsStatus evt) {
			log.debug("received retrieve statistics status event: " + evt);
		}

		public void receivedResetStatisticsStatusEvent(EvtResetStatisticsStatus evt) {
			log.debug("received reset statistics status event: " + evt);
		}

		public void receivedRemoteX924StateEvent(EvtRemoteX924State evt) {
			log.debug("received remote X9.24 state event: " + evt);
		}

		public void receivedRemoteX924SendData(EvtRemoteX924SendData evt) {
			log.debug("received remote X9.24 send data: " + evt);
		}

		public void receivedRemoteX924DisconnectEvent(EvtRemoteX924Disconnect evt) {
			log.debug("received remote X9.24 disconnect event: " + evt);
		}

		public void receivedRemoteX924ConnectEvent(EvtRemoteX924Connect evt) {
			log.debug("received remote X9.24 connectIoDriver event" + evt);
		}

		public void receivedRadioButtonSelectedEvent(EvtRadioButtonSelected evt) {
			log.debug("received radio button selected event: " + evt);
		}

		public void receivedPowerNotification(EvtPowerState evt) {
			log.debug("received power notification: " + evt);
		}

		public void receivedPINBlockEvent(EvtPinBlock evt) {
			log.debug("received PIN block: " + evt);
		}

		public void receivedMACDataEvent(EvtMacData evt) {
			log.debug("received MAC data event: " + evt);
		}

		public void receivedKeyDownEvent(EvtKeyDown evt) {
			log.debug("received key down event: " + evt);
		}

		public void receivedHyperPassDataEvent(EvtHyperPassData evt) {
			log.debug("received HyperPass data event: " + evt);
		}

		public void receivedGetVar(EvtGetVar evt) {
			log.debug("received get var: " + evt);
		}

		public void receivedFrequentShopperDataEvent(EvtFrequentShopperData evt) {
			log.debug("received frequent shopper data event: " + evt);
		}

		public void receivedFormInformationEvent(EvtFormInformation evt) {
			log.debug("received form information event: " + evt);
		}

		// Track data and service code persist across callbacks, because tracks, service code and
		// encrypted fields can arrive in separate variable lists.
		private byte[] track2 = null;

		private byte[] track1 = null;

		private String serviceCode = "";

		// Processes one batch of terminal variables in two passes: the loop applies each
		// variable's side effects and records the step, status and button, then the recorded step
		// and status are acted on according to the pending data source.
		public void receivedFireEventList(EvtFireEventList evt) {

			VariableInfo[] list = evt.getVariableList();

			// A list with no variables is ignored.
			if (list == null)
				return;

			String emvStep = null;
			String emvStatus = null;
			String emvSmartCardATR = null;
			String button = null;

			for (VariableInfo info : list) {

				if (info.getName().equalsIgnoreCase("Emv.Step")) {
					emvStep = new String(info.getValue());
				} else if (info.getName().equalsIgnoreCase("Emv.Status")) {
					emvStatus = new String(info.getValue());
				} else if (info.getName().equalsIgnoreCase("SmartCardATR")) {
					emvSmartCardATR = new String(info.getValue());
				} else if (info.getName().equalsIgnoreCase("alltrack/txt/1")) {
					track1 = info.getValue();
				} else if (info.getName().equalsIgnoreCase("alltrack/txt/2")) {
					track2 = info.getValue();
				} else if (info.getName().equalsIgnoreCase("swipestatus")) {

					String swipestatus = new String(info.getValue());

					// A swipe status of -1 ends the start-transaction state and reports
					// ERROR_UNKNOWN.
					if (swipestatus.equalsIgnoreCase("-1")) {
						model.workinginstarttransaction = false;
						CardData cardData = new CardData();
						cardData.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
						notifyCardData(cardData);
					}

				} else if (info.getName().equalsIgnoreCase("sig")) {

					// The signature arrives as Base64 text; SigDecoder turns the decoded bytes
					// into points.
					String singbase64 = new String(info.getValue());

					SigDecoder sigDecode = new SigDecoder();

					Point[] points = sigDecode.createPointArray(Base64.getDecoder().decode(singbase64));

					signature = new Signature(points);

					signaturewascapture = true;

					// Delivered now only when beginSignatureCapture has already asked; otherwise
					// beginSignatureCapture delivers the stored signature when it is called.
					if (signaturewasasked) {
						notifySignature(signature);
						signaturewascapture = false;
					}

				} else if (info.getName().equalsIgnoreCase("buttonPressed")) {
					// "Done" accepts the amount; "Cancel" cancels the pending signature or amount
					// confirmation and ends the terminal transaction with gc:endtrans.
					button = new String(info.getValue());
					if (button.equalsIgnoreCase("Done")) {

						notifyAmountConfirmation(true);
						try {

							device.gotoLabel(welcomeFormName);
						} catch (FPETerminalException e) {

							e.printStackTrace();
						}

					}

					if (button.equalsIgnoreCase("Cancel")) {

						if (getPendingDataSource() == DataEventSource.SIGNATURE_CAPTURE) {
							Signature signature = new Signature(SignatureStatus.CANCEL);
							notifySignature(signature);
							try {
								device.requestPosPortalSetVar("gc:endtrans", "1");
								device.gotoLabel(welcomeFormName);
								model.workinginstarttransaction = false;
							} catch (FPETerminalException e1) {
								log.error("Error during Fire Event List processing, complete transaction", e1);
							}
						} else {
							notifyAmountConfirmation(false);

							try {
								device.requestPosPortalSetVar("gc:endtrans", "1");
								device.gotoLabel(welcomeFormName);

							} catch (FPETerminalException e1) {
								log.error("Error during Fire Event List processing, complete transaction", e1);
							}

						}

					}

				} else if (info.getName().equalsIgnoreCase("Track1Data")) {
					track1 = info.getValue();
				} else if (info.getName().equalsIgnoreCase("Track2Data")) {
					// Track 2 makes the track-only notification wait until the service code has
					// been seen.
					track2 = info.getValue();
					waitForServiceCode = true;
				} else if (info.getName().equalsIgnoreCase("ServiceCode")) {

					serviceCode = new String(info.getValue());

					// Three cases: a code other than 201 or 220 only clears waitForServiceCode, so
					// the track-only block below sends the tracks; 201 or 220 with fallback set
					// reports the swipe here; 201 or 220 without fallback reaches the else branch
					// and starts EMV. For example, code 101 takes the first case, and code 201
					// with fallback the second.
					if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || fallback) {

						if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || !fallback) {

							waitForServiceCode = false;
						} else {

							CardData cardData = new CardData();
							cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
							cardData.setTrack1(track1);
							cardData.setTrack2(track2);
							cardData.setApproved(true);
							try {
								device.requestPosPortalSetVar("gc:endtrans", "1");
								device.gotoLabel(welcomeFormName);
							} catch (FPETerminalException e) {
								e.printStackTrace();
							}

							// Under "P2P" the swipe is reported later by the track-only block,
							// once the encrypted fields have cleared the wait flags.
							if (!model.encryptionTypeConfigured.equals("P2P")) {
								setPendingDataSource(DataEventSource.NONE);
								notifyCardData(cardData);
							} else {
								waitForServiceCode = false;
							}
						}

					} else {

						// chip card swiped without fallback: start the EMV transaction
						if (model.encryptionTypeConfigured.equals("P2P")) {
							// The EMV restart re-arms the encrypted-field waits so that leftover
							// track data is not sent on its own.
							waitForEncription = true;
							waitForEncription1 = true;
							waitForEncription2 = true;
						}
						beginStartTransaction(cardDataRequest);
					}
				}

				else if (info.getName().equalsIgnoreCase("PanHash")) {

					String encryPanHash = new String(info.getValue());
					// Each encrypted field replaces an earlier entry of the same name and is kept
					// only on the swipe path (service code other than 201 or 220, or fallback).
					// For example, "KS-aa|" plus PanHash bb gives "KS-aa|PA-bb|".
					if (model.tags.contains("PA")) {
						removeTagFromTagss("PA");
					}
					if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || fallback) {

						StringBuilder builder = new StringBuilder();
						model.tags = builder.append(model.tags).append("PA-").append(encryPanHash).append("|")
								.toString();

					}
				} else if (info.getName().equalsIgnoreCase("encTrack1Data")) {

					String encryAcount = new String(info.getValue());
					if (model.tags.contains("E1")) {
						removeTagFromTagss("E1");
					}
					// Clearing the flag lets the track-only notification go out once the other
					// encrypted fields are in.
					if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || fallback) {
						model.tags = model.tags + "E1-" + encryAcount + "|";
						waitForEncription1 = false;
					}
				} else if (info.getName().equalsIgnoreCase("encTrack2Data")) {

					String encryAcount = new String(info.getValue());
					if (model.tags.contains("E2")) {
						removeTagFromTagss("E2");
					}
					if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || fallback) {
						model.tags = model.tags + "E2-" + encryAcount + "|";
						waitForEncription2 = false;
					}
				} else if (info.getName().equalsIgnoreCase("Emv.Tag.Encrypted.57")) {

					// The encrypted EMV tag 57 is stored under the same E2 name as encrypted track
					// 2 and clears the same flag.
					String encryAcount = new String(info.getValue());
					if (model.tags.contains("E2")) {
						removeTagFromTagss("E2");
					}
					if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || fallback) {
						model.tags = model.tags + "E2-" + encryAcount + "|";
						waitForEncription2 = false;
					}
				} else if (info.getName().equalsIgnoreCase("DUKPTP2P.KSN")) {

					String encryKSN = new String(info.getValue());
					if (model.tags.contains("KS")) {
						removeTagFromTagss("KS");
					}
					if ((!serviceCode.equalsIgnoreCase("201") && !serviceCode.equalsIgnoreCase("220")) || fallback) {
						if (!model.tags.contains("KS")) {
							model.tags = model.tags + "KS-" + encryKSN + "|";
						}
						waitForEncription = false;
					}
				}

				else if (info.getName().equalsIgnoreCase("pinstatus")) {

					String value = new String(info.getValue());

					// Pin status 1 marks the PIN as entered for the coming ContinueEmv result.
					if (value.equals("1")) {

						tempCardData.setCardPinEnteredStr("true");

					}

				}

				else if (info.getName().contains("Emv.Tag.9F34")) {

					String value = new String(info.getValue());
					// Only the last two characters of tag 9F34 are checked, and "02" marks the PIN
					// as entered; the value needs at least two characters.
					String last2digits = value.substring(value.length() - 2, value.length());

					if (last2digits.equals("02")) {

						tempCardData.setCardPinEnteredStr("true");

					}

				}

				else if (info.getName().equalsIgnoreCase("pinblock")) {

					String pinblockResult = new String(info.getValue());

					String pin = "";
					String ksn = "";

					// The last 16 characters are the PIN block and everything before them is the
					// KSN; a 36-character value gives a 20-character KSN. The value needs at least
					// 16 characters.
					ksn = pinblockResult.substring(0, pinblockResult.length() - 16);
					pin = pinblockResult.substring(pinblockResult.length() - 16, pinblockResult.length());

					tempCardData.setKsnData(ksn);
					tempCardData.setPinData(pin);

				} else if (info.getName().equalsIgnoreCase("alltrack/txt/1/2")) {

					String tracks = new String(info.getValue());

					// Track 1 stops one character before the first ';', dropping the character
					// just before it, and track 2 runs from ';' to the end; "%B1?;2?" gives "%B1"
					// and ";2?".
					track1 = tracks.substring(0, tracks.indexOf(";") - 1).getBytes();

					track2 = tracks.substring(tracks.indexOf(";"), tracks.length()).getBytes();

					// These tracks are reported directly only in fallback.
					if (fallback) {
						CardData cardData = new CardData();
						cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
						cardData.setTrack1(track1);
						cardData.setTrack2(track2);

						setPendingDataSource(DataEventSource.NONE);
						notifyCardData(cardData);
					}
				} else if (info.getName().equalsIgnoreCase("TrackDataSource")) {

					String dataSource = new String(info.getValue());

					if (dataSource.equals("1") || dataSource.equals("2") || dataSource.equals("3")
							|| dataSource.equals("4") || dataSource.equals("5")) {
						model.iscontactless = true;
					} else {
						model.iscontactless = false;
					}

				}

			}
			// Once the completion result has been reported, a RemoveCard step ends the terminal
			// transaction and clears the start flags; before that, it only records cardwasremoved
			// for beginCompleteTransaction.
			if (emvStep != null && emvStep.contains("RemoveCard")) {
				try {

					if (canendtransactions == true) {

						device.requestPosPortalSetVar("gc:endtrans", "1");

						signaturewasasked = false;

						model.workinginstarttransaction = false;
						cardwasread = false;

					} else {
						cardwasremoved = true;
					}

				} catch (FPETerminalException e1) {

					log.error("Error during Fire Event List processing, complete transaction", e1);
				}
			}

			log.debug(getPendingDataSource());

			// Card-read branch, active while a card request or start transaction is pending; any
			// exception inside it cancels with COMMUNICATION_ERROR.
			if (getPendingDataSource() == DataEventSource.CARD_DATA
					|| getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION) {

				try {

					log.debug("Event list response received for EMV");

					// Status checks use contains, so any status text that includes 24 or 25 sets
					// fallback.
					if (emvStatus != null && (emvStatus.contains("25") || emvStatus.contains("24"))) {
						log.debug("fallback requiered.");
						fallback = true;
						model.workinginstarttransaction = false;

					}

					// A status containing 10 ends the terminal transaction and reports
					// CARD_BLOCKED, and the step branches below are skipped.
					if (emvStatus != null && emvStatus.contains("10")) {

						log.debug("fallback requiered2.");
						try {

							device.requestPosPortalSetVar("gc:endtrans", "1");

						} catch (FPETerminalException e1) {
							log.error("Error during Fire Event List processing, complete transaction", e1);
						}

						CardData cardData = new CardData();
						cardData.setStatus(CardTransactionStatusCode.CARD_BLOCKED);
						notifyCardData(cardData);

					} else if (emvStep != null && emvStep.contains("StartEmv")) {

						// In fallback the StartEmv step is ignored, leaving the swipe path to
						// supply the card.
						if (!fallback) {
							model.workinginstarttransaction = true;
							cardwasread = true;

							log.debug("Enter to StartEmv");
							tags = new TlvArray();
							extractTags(list, tags);

							// The dedicated file name tag must be present: get(0) on an empty
							// result throws, and the outer catch then cancels with
							// COMMUNICATION_ERROR.
							List<TlvData> tracksMsr = tags.findTags(KnownEmvTags.TAG_DEDICATED_FILE_NAME);

							Ascii.byteArrayToHexString(tracksMsr.get(0).getValue(), false);

						}
					}

					else if (emvStep != null && emvStep.contains("ContinueEmv")) {

						log.debug("Enter to ContinueEmv");

						// Added to the StartEmv tags; extractTags keeps the first value for each
						// tag, so StartEmv values win over repeats.
						extractTags(list, tags);

						removeTerminalSpecificTags(tags);

						// The ContinueEmv result is SUCCESS with the collected EMV tags plus the
						// PIN data that this list and earlier ones put in tempCardData.
						CardData cardData = new CardData();
						cardData.setStatus(CardTransactionStatusCode.SUCCESS);
						cardData.setEmvTags(tags);
						cardData.setPinData(tempCardData.getPinData());
						cardData.setKsnData(tempCardData.getKsnData());
						cardData.setCardPinEnteredStr(tempCardData.getCardPinEnteredStr());

						if (!kernelversion.isEmpty() && !pinpadSerialNumber.isEmpty()) {
							cardData.setKernelVersion(kernelversion);
							cardData.setPinpadSerialNumber(pinpadSerialNumber);
						}

						// Under "P2P", once encrypted entries exist, the trailing '|' is cut and
						// the rest is sent as the encrypted data; "E1-aa|KS-bb|" becomes
						// "E1-aa|KS-bb". The wait flags are re-armed for the next card.
						if (model.tags != null && model.tags != "" && model.encryptionTypeConfigured.equals("P2P")) {
							waitForEncription = true;
							waitForEncription1 = true;
							waitForEncription2 = true;
							cardData.setEncryptionAlgorithm("Equinox2");
							model.tags = model.tags.substring(0, model.tags.length() - 1);
							cardData.setVerifonekey(model.tags.trim());
							cardData.setEncryptedData(model.tags.trim());
							cardData.setIsequinoxencripted(true);
						}

						setPendingDataSource(DataEventSource.NONE);
						notifyCardData(cardData);
					}

					// Track-only result, sent once track 2 is present and no service-code or
					// encrypted-field wait remains; the tracks are cleared so that a later list
					// does not resend them.
					if (track2 != null && !waitForServiceCode && !waitForEncription && !waitForEncription1
							&& !waitForEncription2) {

						log.info("Track data received, no EMV data");
						CardData cardData = new CardData();
						cardData.setTrack1(track1);
						cardData.setTrack2(track2);
						track2 = null;
						track1 = null;
						waitForServiceCode = false;
						if (model.iscontactless == true) {
							cardData.setIscontactless(true);
						}

						cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
						setPendingDataSource(DataEventSource.NONE);

						// Same encrypted-data packing as the ContinueEmv result, with the service
						// code added.
						if (model.tags != null && model.tags != "" && model.encryptionTypeConfigured.equals("P2P")) {
							waitForEncription = true;
							waitForEncription1 = true;
							waitForEncription2 = true;
							cardData.setEncryptionAlgorithm("Equinox2");
							model.tags = model.tags.substring(0, model.tags.length() - 1);
							cardData.setVerifonekey(model.tags.trim());
							cardData.setEncryptedData(model.tags.trim());
							cardData.setIsequinoxencripted(true);
							cardData.setServiceCode(serviceCode);

						}

						// The terminal returns to the welcome form after the swipe is reported.
						notifyCardData(cardData);
						device.gotoLabel(welcomeFormName);
					}

				} catch (Exception e) {
					log.error("Error during Fire Event List processing, cancelling transaction", e);
					cancelTransactionCommError();
				}

			}

			else if (getPendingDataSource() == DataEventSource.COMPLETE_TRANSACTION) {

				// During completion, a status containing 81 reports CARD_REMOVED. Any other list
				// is taken as the completion result with fresh tags, and canendtransactions lets
				// the following RemoveCard step end the terminal transaction.
				if (emvStatus != null && emvStatus.contains("81")) {

					log.debug("card removed." + cardRemoved);
					cardRemoved = false;
					setPendingDataSource(DataEventSource.NONE);
					CardData cardData = new CardData();
					cardData.setStatus(CardTransactionStatusCode.CARD_REMOVED);
					notifyCardData(cardData);

				} else {

					tags = new TlvArray();
					extractTags(list, tags);

					CardData cardData = new CardData();
					cardData.setStatus(CardTransactionStatusCode.SUCCESS);
					cardData.setEmvTags(tags);
					canendtransactions = true;
					notifyCardData(cardData);
				}
			}
		}

		// Rebuilds model.tags without any entry that contains the given text anywhere, giving each
		// kept entry a trailing '|'; "E1-aa|KS-bb|" with "E1" gives "KS-bb|".
		protected void removeTagFromTagss(String tag) {

			String[] tagsSplit = model.tags.split("\\|");

			model.tags = "";

			for (int i = 0; i <= tagsSplit.length - 1; i++) {

				if (!tagsSplit[i].contains(tag)) {
					model.tags = model.tags + tagsSplit[i] + "|";
				}

			}

		}

		// Sends the TAC strings of the first scheme whose application id occurs in the given id,
		// joined in the order denial, online, default, to gc:Emv.Tag.EQ05; if the send fails, the
		// next matching scheme is tried.
		protected void setCorrectApplicationId(String applicationId) {

			for (EmvCardConfiguration cardSchema : cardList) {

				String rid = cardSchema.getApplicationId();

				if (applicationId.contains(rid)) {

					try {

						device.requestPosPortalSetVar("gc:Emv.Tag.EQ05", cardSchema.getTacDenialStr() + ""
								+ cardSchema.getTacOnlineStr() + "" + cardSchema.getTacDefaultStr());
					} catch (FPETerminalException e) {
						e.printStackTrace();
						continue;
					}
					break;
				}
			}

		}

		public void receivedFireEvent(EvtFireEvent evt) {

		}

		// Answers a terminal file request by streaming each packing-list entry with the same name
		// (case ignored). The size is counted even when sending fails: with 1000 total bytes and a
		// first file of 250, the report is progress 0.25 with current item 0.
		public void receivedFileRequestEvent(EvtFileRequest evt) {

			log.debug("received terminal request: " + evt.getFileName());

			for (int i = 0; i < filesToDownload.size(); i++) {

				FileEntry file = filesToDownload.get(i);

				if (file.filename.equalsIgnoreCase(evt.getFileName())) {

					try {
						FileInputStream fstream = new FileInputStream(file.fullpath);
						device.downloadFile(fstream, file.filename);
						fstream.close();
					} catch (FileNotFoundException e) {
						log.error("File not found: " + file.fullpath, e);
					} catch (FPETerminalException e) {
						log.error("Error transferring file", e);
					} catch (InterruptedException e) {
						log.error("Interrupted I/O", e);
					} catch (IOException e) {
						log.error("I/O error transferring file", e);
					}

					transferedBytes += file.size;
					TransferProgress progress = new TransferProgress();
					progress.setBytesTotal(totalBytes);
					progress.setBytesTransfered(transferedBytes);
					progress.setProgress((float) transferedBytes / (float) totalBytes);

					progress.setCurrentItem(transferedItems);
					progress.setTotalItems(filesToDownload.size());

					log.info("File transfered: " + file.filename);

					transferedItems++;

					if (progressListener != null) {
						progressListener.accept(progress);
					}
				}
			}
		}

		public void receivedFileListEvent(EvtFileList evt) {
			log.debug("received file list event: " + evt);
		}

		public void receivedFileDataEvent(EvtFileData evt) {
			log.debug("received file data event: " + evt);
		}

		// Builds swiped card data from the four JPOS MSR tracks, adds "P2P" encrypted data as
		// receivedFireEventList does, and always notifies, with ERROR_UNKNOWN if reading fails.
		public void handleCardDataResponse(DataEvent event) {
			CardData cardData = new CardData();
			try {
				byte[] t1 = msr.getTrack1Data();
				byte[] t2 = msr.getTrack2Data();
				byte[] t3 = msr.getTrack3Data();
				byte[] t4 = msr.getTrack4Data();

				cardData.setTrack1(t1);
				cardData.setTrack2(t2);
				cardData.setTrack3(t3);
				cardData.setTrack4(t4);

				if (model.tags != null && model.tags != "" && model.encryptionTypeConfigured.equals("P2P")) {
					waitForEncription = true;
					waitForEncription1 = true;
					waitForEncription2 = true;
					cardData.setEncryptionAlgorithm("Equinox2");
					model.tags = model.tags.substring(0, model.tags.length() - 1);
					cardData.setVerifonekey(model.tags.trim());
					cardData.setEncryptedData(model.tags.trim());
					cardData.setIsequinoxencripted(true);
				}
				cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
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

		// During a card read, under EQUINOX_TRANS_ARMOR or "P2P", collects encrypted fields from
		// the event's text: it takes the second comma-separated part after "msg", splits it on the
		// text "1C" and needs more than three fields.
		public void receivedEvent(EventObject evt) {

			if (!(getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION
					|| getPendingDataSource() == DataEventSource.CARD_DATA)) {
				return;
			}

			String completehexdata = "";
			String e1_tag = "";
			String e2_tag = "";
			String es_tag = "";
			String ks_tag = "";
			String do_tag = "";
			String et_tag = "";
			String pa_tag = "";

			if (model.encryptionTypeConfigured != null) {
				boolean needmoredata = model.encryptionTypeConfigured.equals(EQUINOX_TRANS_ARMOR)
						|| model.encryptionTypeConfigured.equals("P2P");
				if (needmoredata) {

					String msg = evt.toString();
					if (msg.indexOf("msg") >= 0) {
						String[] messagesplit = msg.split(",");
						msg = messagesplit[1];

						if (msg != null && !msg.isEmpty()) {

							msg = msg.trim();
							String[] tags = msg.split("1C");

							if (tags != null && tags.length > 3) {

								for (int i = 0; i < tags.length; i++) {
									// A field is matched by its first four non-space characters
									// and appended as its trimmed original text under a two-letter
									// name, so "45 31 aa" becomes "E1-45 31 aa|". Each field needs
									// at least four non-space characters.
									String tagWithoutSpace = tags[i].toString().replaceAll("\\s+", "");

									String tag = tagWithoutSpace.substring(0, 4);

									if (tag.equals("4531")) {

										e1_tag = tags[i];
										completehexdata = completehexdata + "E1-" + e1_tag.trim() + "|";
										log.info("Tag E1 " + e1_tag.trim());

									}

									if (tag.equals("4532")) {

										e2_tag = tags[i];
										completehexdata = completehexdata + "E2-" + e2_tag.trim() + "|";
										log.info("Tag E2 " + e2_tag.trim());

									}

									if (tag.equals("4553")) {

										es_tag = tags[i];
										completehexdata = completehexdata + "ES-" + es_tag.trim() + "|";
										log.info("Tag ES " + es_tag.trim());

									}

									if (tag.equals("4B53")) {

										ks_tag = tags[i];
										completehexdata = completehexdata + "KS-" + ks_tag.trim() + "|";
										log.info("Tag KS " + ks_tag.trim());

									}

									if (tag.equals("5041")) {

										pa_tag = tags[i];
										log.info("Tag ET " + pa_tag.trim());
										completehexdata = completehexdata + "PA-" + pa_tag.trim() + "|";

									}

									if (tag.equals("4554")) {

										et_tag = tags[i];
										completehexdata = completehexdata + "ET-" + et_tag.trim() + "|";
										log.info("Tag ET " + et_tag.trim());

									}

								}

								// The eleventh field is appended as "DO-" when it contains "44 4F".
								// Like every entry, it ends with its separator.
								if (tags.length > 10 && tags[10].contains("44 4F")) {

									do_tag = tags[10];

									completehexdata = completehexdata + "DO-" + do_tag.trim() + "|";

								}

								// model.tags is replaced only when at least one field matched, so
								// earlier entries survive an event without encrypted fields.
								if (completehexdata != "") {
									model.tags = completehexdata;
								}
							}

						}
					}
				}
			}
		}

		public void receivedErrorResponseEvent(EvtErrorResponse evt) {
			log.debug("received error response event: " + evt);
		}

		public void receivedEditFieldDataEvent(EvtEditFieldData evt) {
			log.debug("received field data event: " + evt);
		}

		// Outside a start transaction, handles direct I/O messages: an all-tracks message reports
		// the swipe in fallback, and a separator-delimited track message during a card read is
		// parsed into card data.
		public void receivedDirectIOEvent(EvtDirectIO evt) {

			if (model.workinginstarttransaction) {
				return;
			}
			CardData data = new CardData();

			if (!(evt.getMessage() instanceof byte[])) {
				return;
			}

			byte[] msg = (byte[]) evt.getMessage();
			String bytesAsString = new String(msg);

			if (bytesAsString.contains("alltrack/txt/1/2")) {

				log.debug("Got all tracks in directIO");

				byte[] track2 = null;
				byte[] track1 = null;

				// Tracks start at the first '%' in the message and are split at ';' as in
				// receivedFireEventList.
				String tracks = bytesAsString.substring(bytesAsString.indexOf("%"), bytesAsString.length());

				track1 = tracks.substring(0, tracks.indexOf(";") - 1).getBytes();

				track2 = tracks.substring(tracks.indexOf(";"), tracks.length()).getBytes();

				if (fallback) {

					log.debug("Was a fallback case");

					CardData cardData = new CardData();
					cardData.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);
					cardData.setTrack1(track1);
					cardData.setTrack2(track2);
					cardData.setApproved(true);
					setPendingDataSource(DataEventSource.NONE);
					notifyCardData(cardData);
				}

			}

			// Only messages whose first byte is 0x60 or 0x56 and whose second byte is the 0x1C
			// separator carry track fields.
			if (!(msg[0] == 0x60 || msg[0] == 0x56) || msg[1] != 0x1c) {
				return;
			}

			if (!(getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION
					|| getPendingDataSource() == DataEventSource.CARD_DATA)) {
				return;
			}

			try {

				releaseDevices();

				// Fields are split on the 0x1C character; each begins with a two-letter name,
				// which extractToken strips.
				String[] tokens = bytesAsString.split(Pattern.quote("\u001c"));
				List<String> tokenList = Arrays.asList(tokens);

				extractToken(tokenList, "TS");
				byte[] track1 = extractToken(tokenList, "T1");
				byte[] track2 = extractToken(tokenList, "T2");

				byte[] encryptedTrack1 = extractToken(tokenList, "E1");
				byte[] encryptedTrack2 = extractToken(tokenList, "E2");
				byte[] keyId = extractToken(tokenList, "KI");
				byte[] ksn = extractToken(tokenList, "KS");

				extractToken(tokenList, "DO");
				extractToken(tokenList, "ET");
				extractToken(tokenList, "XZ");
				extractToken(tokenList, "ES");
				extractToken(tokenList, "PA");
				extractToken(tokenList, "VV");

				data.setEncryptedTrack1(encryptedTrack1);
				data.setEncryptedTrack2(encryptedTrack2);
				data.setApproved(true); // Dejar pasar la transacción la aprueba

				if (keyId != null)
					data.setEncryptionKeyId(new String(keyId));

				data.setTrack1(track1);

				if (ksn != null)
					data.setKsnData(new String(ksn));

				data.setStatus(CardTransactionStatusCode.CARD_WAS_SWIPED);

				// The encrypted data is the model.tags string gathered by receivedEvent, and the
				// algorithm name follows the configured encryption type.
				if (model.tags != null && model.tags != "") {
					log.info("The tags are on the variable");

					boolean needmoredata = model.encryptionTypeConfigured.equals(EQUINOX_TRANS_ARMOR)
							|| model.encryptionTypeConfigured.equals("P2P");

					if (model.encryptionTypeConfigured.equals(EQUINOX_TRANS_ARMOR)) {

						data.setEncryptionAlgorithm("Transarmor");

					}

					if (model.encryptionTypeConfigured.equals("P2P")) {

						data.setEncryptionAlgorithm("Equinox");

					}

					data.setEncryptedData(model.tags.trim());
				}
				if (model.iscontactless == true) {
					data.setIscontactless(true);
				}

				data.setTrack2(track2);

			} catch (Exception e) {
				// Parsing errors are only logged; the card data built so far is still reported
				// below.
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				printWriter.flush();
				log.debug("Error parsing data " + writer.toString());
			}

			notifyCardData(data);

		}

		public void receivedCustomerActivatedStateEvent(EvtCustomerActivatedState evt) {
			log.debug("received customer activated event" + evt);
		}

		public void receivedConnectionStateEvent(EvtConnectionState evt) {
			log.debug("received connection state event: " + evt);
		}

		public void receivedCheckBoxStateEvent(EvtCheckBoxState evt) {
			log.debug("received checkbox state event" + evt);
		}

		public void receivedCashbackAmountEvent(EvtCashbackAmount evt) {
			log.debug("received cashback amount event: " + evt);
		}

		public void receivedButtonReturnKeyEvent(EvtButtonReturnKey evt) {
			log.debug("received return key event: " + evt);
		}
	};

	/**
	 * Loads the EMV profile first, records the encryption type on the shared model, and creates
	 * the terminal with the listener attached, then resolves device names and form labels from
	 * settings, using the defaults above.
	 */
	public EquinoxDevice(Properties settings,

			EquinoxConnection connection, MSR msr, PINPad pinPad, SignatureCapture signatureCapture,
			POSKeyboard posKeyboard, LineDisplay lineDisplay, String encryptionType) {
		super(msr, pinPad, signatureCapture, posKeyboard, lineDisplay, new SmartCardRW());

		getEmvConfiguration();

		model.encryptionTypeConfigured = encryptionType;

		this.settings = settings;
		this.connection = connection;

		device = new FPETerminal();
		device.addFpeEventListener(listener);

		setPinPadSvc(settings.getProperty("equinox.jcl.pinPadEntry", JCL_PIN_PAD));
		setLineDisplaySvc(settings.getProperty("equinox.jcl.lineDisplayEntry", JCL_LINE_DISPLAY));
		setSignatureCaptureSvc(settings.getProperty("equinox.jcl.signatureCaptureEntry", JCL_SIGNATURE_CAPTURE));
		setMsrSvc(settings.getProperty("equinox.jcl.msrEntry", JCL_MSR));
		setPosKeyboardSvc(settings.getProperty("equinox.jcl.posKeyboardEntry", JCL_POS_KEYBOARD));

		setFormSignature(settings.getProperty("equinox.signatureCaptureForm", FORM_SIGNATURE_CAPTURE));
		amountFormName = settings.getProperty("equinox.amountConfirmationForm", FORM_AMOUNT);
		tipFormName = settings.getProperty("equinox.tipConfirmationForm", FORM_TIP);
		swipeFormName = settings.getProperty("equinox.swipeForm", FORM_SWIPE);
		welcomeFormName = settings.getProperty("equinox.welcomeForm", FORM_WELCOME);
		thanksFormName = settings.getProperty("equinox.thanksForm", FORM_THANKS);

		// Enter and cancel keys are the first character codes of the terminal's button return
		// values; handleAmountConfirmationResponse compares POS key data against these sets.
		getEnterKeyCodes().add((int) ButtonReturnCode.DONE.getValue().charAt(0));
		getEnterKeyCodes().add((int) ButtonReturnCode.FUNCTION_KEY1.getValue().charAt(0));
		getCancelKeyCodes().add((int) ButtonReturnCode.CANCEL.getValue().charAt(0));
		getCancelKeyCodes().add((int) ButtonReturnCode.FUNCTION_KEY2.getValue().charAt(0));
	}

	/**
	 * Reads HypercomEmvConfig.txt from the working directory, keeps its last line and fills
	 * cardList from the provider with that name; a missing file or an unknown name leaves cardList
	 * empty. configureEmv writes this file.
	 */
	private void getEmvConfiguration() {

		File file = new File(".//HypercomEmvConfig.txt");

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;

		try {

			fis = new FileInputStream(file);

			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);

			// Each line overwrites the previous one, so only the last line counts.
			while (dis.available() != 0) {
				configEmv = dis.readLine();
			}

			fis.close();
			bis.close();
			dis.close();

			if (configEmv.equals("TSYS")) {
				log.info("Settings is instance of tsys configuration");
				EmvTsysConfigurationProvider emvTsysConfigurationProvider = new EmvTsysConfigurationProvider();
				emvTsysConfigurationProvider.provideCardEntries(cardList);
			}

			if (configEmv.equals("CHASE")) {
				log.info("Settings is instance of Chase configuration");
				EmvChaseUSAConfigurationProvider emvChaseConfigurationProvider = new EmvChaseUSAConfigurationProvider();
				emvChaseConfigurationProvider.provideCardEntries(cardList);
			}

			if (configEmv.equals("FDCUS")) {
				log.info("Settings is instance of FDC usa configuration");
				EmvFirstDataNashvilleHypercomConfigurationProvider emvFirstDataUSConfigurationProvider = new EmvFirstDataNashvilleHypercomConfigurationProvider();
				emvFirstDataUSConfigurationProvider.provideCardEntries(cardList);
			}

			if (configEmv.equals("FDCCA")) {
				log.info("Settings is instance of FDC canada configuration");
				EmvFirstDataNashvilleCaConfigurationProvider emvFirstDataCAConfigurationProvider = new EmvFirstDataNashvilleCaConfigurationProvider();
				emvFirstDataCAConfigurationProvider.provideCardEntries(cardList);
			}

		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Order matters: the I/O driver is opened and bound over RMI before the base initialization
	 * and before the terminal is opened at localhost. Version data is then logged, the serial
	 * number, EMV support and model are recorded, and the welcome form is shown.
	 */
	@Override
	public void initialize() throws Exception {

		connectIoDriver();
		super.initialize();

		device.open(HOST_IODRIVER);

		VersionInformation version = device.getVersionInformation(this.getClaimTimeout());
		TerminalType type = device.getTerminalType(this.getClaimTimeout());
		log.info("Hypercom terminal: " + type.toString());
		log.info("EMV L2 ver: " + version.getEmvL2LibVersion());
		log.info("FPE ver: " + version.getFpeVer() + " " + version.getMinorFpeVer());
		log.info("IntelliHead S/N: " + version.getIntelliHeadSerialNumber());
		log.info("MCU ver: " + version.getMCUVersion());
		log.info("OS Boot ver: " + version.getOSBOOTVersion());
		log.info("Packing list ver: " + version.getPackingListVer());
		log.info("RFID ver: " + version.getRfidVersion());
		log.info("SC ver: " + version.getSCVersion());
		log.info("S/N: " + version.getSerialNumber());

		kernelversion = "EP_L2_1.0.07_a";
		pinpadSerialNumber = version.getSerialNumber();

		emvKernelPresent = version.getEmvL2LibVersion() != null && !version.getEmvL2LibVersion().equals("");
		// downloadAssets uses this model name as a folder under the resource folder.
		terminalModel = type.toString();

		device.requestPosPortalSetVar("gc:Emv.Tag.EQ07", "7F00");
		device.gotoLabel(welcomeFormName);

		if (model.encryptionTypeConfigured != null && model.encryptionTypeConfigured.equals("P2P")) {
			waitForEncription = true;
			waitForEncription1 = true;
			waitForEncription2 = true;
		}

	}

	/**
	 * Opens an IODriver with the connection's options, stores it on the connection, creates an RMI
	 * registry on the port and binds the driver at //<local IP>:port/iodriver. rebind replaces any
	 * earlier binding, while createRegistry throws if the port is already taken.
	 */
	private void connectIoDriver() throws CommException, RemoteException, MalformedURLException, AlreadyBoundException {
		IODriver ioDriver = new IODriver();
		ioDriver.setOptions(connection.getOptions());
		ioDriver.open();
		connection.setDriver(ioDriver);

		LocateRegistry.createRegistry(HOST_REGISTRY_PORT);

		String bindUrl = "//" + DriverUtils.getLocalHostIP() + ":" + HOST_IODRIVER_PORT + "/iodriver";
		connection.setBindUrl(bindUrl);

		Naming.rebind(bindUrl, ioDriver);
	}

	/**
	 * Reverses connectIoDriver: it unbinds the stored URL, then closes the driver if it is open.
	 * The registry itself stays exported.
	 */
	private void disconnectIoDriver() throws RemoteException, CommException, MalformedURLException, NotBoundException {
		Naming.unbind(connection.getBindUrl());
		if (connection.getDriver().isOpen()) {
			connection.getDriver().close();
		}
	}

	/**
	 * Closes the base devices first, then the terminal, then the driver.
	 */
	@Override
	public void close() throws Exception {
		super.close();

		if (device.isOpen())
			device.close();

		disconnectIoDriver();
	}

	/**
	 * Ends the terminal transaction, returns to the welcome form and clears the start flags;
	 * errors are only logged.
	 */
	@Override
	public void removeCard() {
		try {
			device.requestPosPortalSetVar("gc:endtrans", "1");
			device.gotoLabel(welcomeFormName);

			model.workinginstarttransaction = false;
			cardwasread = false;

		} catch (FPETerminalException e1) {
			log.error("Error during Fire Event List processing, complete transaction", e1);
		}
	}

	/**
	 * Resets per-transaction state, marks BEGIN_TRANSACTION as pending, sends the amount variables
	 * and jumps to the insert-card label; the result arrives through receivedFireEventList. A
	 * terminal error is only logged, which leaves the pending source set.
	 */
	@Override
	public void beginStartTransaction(CardDataRequest cardRequest) {
		try {

			tempCardData = new CardData();

			model.tags = "";
			cardwasremoved = false;

			signature = null;
			signaturewasasked = false;

			if (model.encryptionTypeConfigured != null && model.encryptionTypeConfigured.equals("P2P")) {
				waitForEncription = true;
				waitForEncription1 = true;
				waitForEncription2 = true;
			}
			setPendingDataSource(DataEventSource.BEGIN_TRANSACTION);
			cardDataRequest = cardRequest;
			emvBeginTransaction(cardRequest.getAmount());
			emvInsertCard();

		} catch (FPETerminalException e) {
			log.error(e);
		}
	}



	/**
	 * While the card is still present, sends the host results and requests CompleteEmv; the answer
	 * comes back through the COMPLETE_TRANSACTION branch of receivedFireEventList. If the card
	 * already left, CARD_REMOVED is reported at once.
	 */
	@Override
	public void beginCompleteTransaction(CardDataRequest request) {

		if (!cardwasremoved) {

			cardDataRequest = request;

			setPendingDataSource(DataEventSource.COMPLETE_TRANSACTION);
			TlvArray completeTags = new TlvArray();

			try {

				// Authorization Response Code

				byte[] t8A = request.getEmvTags().get(KnownEmvTags.TAG_AUTHORISATION_RESPONSE_CODE);
				if (t8A != null) {
					log.info("Variable: gc:Emv.Tag.8A  Value: " + Ascii.byteArrayToHexString(t8A, false));
					device.requestPosPortalSetVar("gc:Emv.Tag.8A", Ascii.byteArrayToHexString(t8A, false));
				}

				// Host Authorization

				if (request.getHostAuthorised() == 0) {
					// EQ11 is "00" when the host-authorised value is 0 and "01" for any other
					// value.
					log.info("Variable: gc:Emv.Tag.EQ11 Value: 00");
					device.requestPosPortalSetVar("gc:Emv.Tag.EQ11", "00");
				} else {
					log.info("Variable: gc:Emv.Tag.EQ11 Value: 01");
					device.requestPosPortalSetVar("gc:Emv.Tag.EQ11", "01");
				}

				// Both Template Issuer Scripts

				if (request.getEmvTags() != null) {
					try {
						byte[] t71 = request.getEmvTags().get(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_1);
						// This Tag is not being used right now
						request.getEmvTags().get(0x86L);
						byte[] t72 = request.getEmvTags().get(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_2);
						completeTags = request.getEmvTags();
						completeTags.removeTag(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_1);
						completeTags.removeTag(KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_2);
						String fullCmd = "";

						// For each present template, in order 1 then 2, this writes the tag byte,
						// one length byte holding the low eight bits of the length, then the
						// value; a three-byte value AA BB CC gives tag byte, 03, AABBCC.
						ArrayList<Byte> s = new ArrayList<>();

						if (t71 != null) {
							ArrayUtil.addTo(s, new byte[] { (byte) KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_1 });
							byte b0 = (byte) (t71.length >> 0 & 0xFF);
							byte[] v = new byte[] { b0 };
							ArrayUtil.addTo(s, v);
							ArrayUtil.addTo(s, t71);
						}

						if (t72 != null) {
							ArrayUtil.addTo(s, new byte[] { (byte) KnownEmvTags.TAG_ISSUER_SCRIPT_TEMPLATE_2 });
							byte b0 = (byte) (t72.length >> 0 & 0xFF);
							byte[] v = new byte[] { b0 };
							ArrayUtil.addTo(s, v);
							ArrayUtil.addTo(s, t72);
						}

						fullCmd = Ascii.byteArrayToHexString(ArrayUtil.convert(s), false);

						// The combined string is sent once for each present template, so with both
						// present the same value goes out twice.
						if (t71 != null) {
							log.info("Variable: gc:Emv.Tag.EQ12 Value: " + fullCmd);
							device.requestPosPortalSetVar("gc:Emv.Tag.EQ12", fullCmd);
						}

						if (t72 != null) {
							log.info("Variable: gc:Emv.Tag.EQ12 Value: " + fullCmd);
							device.requestPosPortalSetVar("gc:Emv.Tag.EQ12", fullCmd);
						}

					} catch (Exception e) {
						log.debug("Error sending tag EQ12");
					}
				}

				// Issuer Authentication Data

				byte[] t91 = request.getEmvTags().get(KnownEmvTags.TAG_ISSUER_AUTHENTICATION_DATA);
				if (t91 != null) {
					log.info("Variable: gc:Emv.Tag.91 Value: " + Ascii.byteArrayToHexString(t91, false));
					device.requestPosPortalSetVar("gc:Emv.Tag.91", Ascii.byteArrayToHexString(t91, false));
				}

				// The CompleteEmv step is sent last, after all host variables are set.
				device.requestPosPortalSetVar("gc:Emv.Step", "CompleteEmv");

			} catch (FPETerminalException e) {
				log.error("Error on Complete Transaction ", e);
			}

		}

		else {

			model.workinginstarttransaction = false;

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

	@Override
	public boolean isEmvSupported() {
		return emvKernelPresent;
	}

	@Override
	public String listTerminalCapabilities() {
		// Capabilities are returned as one pipe-separated string.
		return "Manual" + "|" + "MagneticStripe" + "|" + "Chip" + "|" + "Pin" + "|" + "Contactless";
	}

	/**
	 * Resets per-read state, shows the swipe form with the terminal claimed only for the display,
	 * then starts the base card request. On a terminal error it drops the request and reports
	 * ERROR_UNKNOWN.
	 */
	@Override
	public void beginCardRequest(CardDataRequest request) {
		try {

			// A chip card swiped at this read starts the EMV transaction with this request.
			cardDataRequest = request;
			canendtransactions = false;
			tempCardData = new CardData();
			signature = null;

			model.tags = "";

			if (model.encryptionTypeConfigured != null && model.encryptionTypeConfigured.equals("P2P")) {
				waitForEncription = true;
				waitForEncription1 = true;
				waitForEncription2 = true;
			}

			releaseDevices();

			if (!device.isClaimed()) {
				device.claim(getClaimTimeout());
			}

			device.displayForm(swipeFormName);

			device.release();

			super.beginCardRequest(request);
		} catch (FPETerminalException e) {
			cardDataRequest = null;
			setPendingDataSource(DataEventSource.NONE);
			log.error("Error on card request", e);
			CardData card = new CardData();
			card.setStatus(CardTransactionStatusCode.ERROR_UNKNOWN);
			notifyCardData(card);
		}
	}

	/**
	 * Runs the base PIN handling, then returns the terminal to the welcome form.
	 */
	@Override
	public void handlePinResponse(DataEvent event) {

		super.handlePinResponse(event);
		try {

			device.gotoLabel(welcomeFormName);

		} catch (FPETerminalException e) {
			e.printStackTrace();

		}

	}

	/**
	 * EQ07 depends on whether the amount is below 2500: 1999 sends "7700" and 2500 sends "7F00".
	 * The amount goes out as 12 zero-padded digits, so 1234 becomes "000000001234".
	 */
	protected void emvBeginTransaction(long amount) throws FPETerminalException {

		if (amount < 2500) {
			device.requestPosPortalSetVar("gc:Emv.Tag.EQ07", "7700");
		} else {
			device.requestPosPortalSetVar("gc:Emv.Tag.EQ07", "7F00");
		}

		log.debug("Begin transaction in hypercom.");

		device.requestPosPortalSetVar("gc:begintrans", "1");

		device.requestPosPortalSetVar("gc:Emv.Tag.9C", "00");

		log.debug("amount:  " + amount);
		device.requestPosPortalSetVar("gc:Emv.Tag.9F02", String.format("%012d", amount));
	}

	/**
	 * The busy flag is set after the label jump, so that the listener and form methods treat the
	 * terminal as inside a start transaction; canendtransactions stays false until the completion
	 * result.
	 */
	protected void emvInsertCard() throws FPETerminalException {

		device.gotoLabel("EMV_InsertCard");

		model.workinginstarttransaction = true;
		canendtransactions = false;
	}

	protected void emvStart() throws FPETerminalException {
		log.debug("Start Emv transaction.");
		device.requestPosPortalSetVar("gc:Emv.Step", "StartEmv");
	}

	/**
	 * Sends the ContinueEmv step and clears the start-transaction flag.
	 */
	protected void emvSetTransactionAmount(long amount) throws FPETerminalException {
		device.requestPosPortalSetVar("gc:Emv.Step", "ContinueEmv");
		model.workinginstarttransaction = false;

		log.debug("ContinueEmv sent");
	}

	@Override
	public void beginDonation() {
		notifyDonations("0");
	}

	/**
	 * Marks SIGNATURE_CAPTURE as pending and a caller as waiting, and delivers a signature that
	 * has already arrived. The JPOS capture starts only outside a start transaction; inside one,
	 * the result comes from the listener.
	 */
	@Override
	public void beginSignatureCapture() {
		synchronized ($lock) {

			setPendingDataSource(DataEventSource.SIGNATURE_CAPTURE);

			signaturewasasked = true;

			if (signaturewascapture) {
				notifySignature(this.signature);
				signaturewascapture = false;
			}

			if (!model.workinginstarttransaction) {
				super.beginSignatureCapture();
			}

		}
	}

	/**
	 * Starts from an ERROR signature so that a failed read still reports one. Capture is ended if
	 * the user did not end it, and the method always returns to the welcome form and notifies.
	 */
	@Override
	public void handleSignatureCaptureResponse(DataEvent event) {

		Signature signature = new Signature(SignatureStatus.ERROR);
		try {

			setPendingDataSource(DataEventSource.NONE);

			Point[] points = signatureCapture.getPointArray();

			signature = new Signature(points);
			if (!signatureCapture.getCapUserTerminated()) {
				signatureCapture.endCapture();
			}
			signatureCapture.setDeviceEnabled(false);
		} catch (JposException e) {
			LogUtil.logJposError(log, "Error reading signature points", e);
		} catch (Exception e) {

			log.error("Error reading signature points", e);
		} finally {
			try {
				device.gotoLabel(welcomeFormName);
			} catch (FPETerminalException e) {

			}
			notifySignature(signature);
		}

	}

	/**
	 * Outside a start transaction it claims the terminal, sets the amount, displays the form,
	 * releases the terminal and waits for a key through the base class. Inside one, it only jumps
	 * to the amount label, and the answer returns as a Done or Cancel button in
	 * receivedFireEventList.
	 */
	@Override
	public void beginAmountConfirmation(long amount) {

		setPendingDataSource(DataEventSource.AMOUNT_CONFIRMATION);

		if (!model.workinginstarttransaction) {

			try {

				releaseDevices();

				if (!device.isClaimed()) {
					device.claim(this.getClaimTimeout());
				}

				device.requestPosPortalSetVar("gc:Emv.Tag.9F02", String.format("%012d", amount));

				device.displayForm(amountFormName);

				device.release();

			} catch (FPETerminalException e) {
				log.error("Error on display Amount confirmation form", e);
			}
			super.beginAmountConfirmation(amount);
		} else {

			try {

				device.gotoLabel(amountFormName);
			} catch (FPETerminalException e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void beginCardManualEntered() {
		notifyCardNumber("NO SUPPORTED");
	}

	/**
	 * Maps the key to accept or reject. Any other key re-enables keyboard data events to wait for
	 * another key, and if that fails the operation is cancelled. A rejection also ends the
	 * terminal transaction.
	 */
	@Override
	public void handleAmountConfirmationResponse(DataEvent event) {

		Boolean resp = null;
		try {
			int key = posKeyboard.getPOSKeyData();

			if (enterKeyCodes.contains(key)) {
				resp = true;
			}

			else if (cancelKeyCodes.contains(key)) {
				resp = false;
			}
		} catch (JposException e) {
			LogUtil.logJposError(log, "Error retrieving POS Key Data", e);
		} finally {
			if (resp != null) {

				releaseDevices();
				notifyAmountConfirmation(resp);

				if (resp) {
					try {

						device.gotoLabel(welcomeFormName);
					} catch (FPETerminalException e) {

						e.printStackTrace();
					}
				} else {
					try {
						device.requestPosPortalSetVar("gc:endtrans", "1");
						device.gotoLabel(welcomeFormName);

					} catch (FPETerminalException e1) {
						log.error("Error during Fire Event List processing, complete transaction", e1);
					}

				}
			} else {
				try {
					openDevice(posKeyboard, getPosKeyboardSvc());

					posKeyboard.setDataEventEnabled(true);
				} catch (JposException e1) {
					LogUtil.logJposError(log, "Error re-enabling POS Keyboard data event", e1);

					cancelOperation();
				}
			}
		}
	}

	@Override
	public void beginAccoutTypeSelection(AccountTypeVO account) {
	}

	@Override
	public void beginTipConfirmation(List<Long> options) {

		try {

			releaseDevices();

			if (!device.isClaimed()) {
				device.claim(this.getClaimTimeout());
			}

			device.displayForm(tipFormName);

			device.release();

		} catch (FPETerminalException e) {
			log.error("Error on display Amount confirmation form", e);
		}

		super.beginTipConfirmation(options);
	}

	/**
	 * Ignored during a start transaction. It resets fallback; if no card was read, it ends the
	 * terminal transaction and pauses one second before changing the label. Only THANKS and
	 * WELCOME are shown.
	 */
	@Override
	public void showForm(TerminalForm form) {

		if (!model.workinginstarttransaction) {

			try {

				fallback = false;

				if (!cardwasread) {
					device.requestPosPortalSetVar("gc:endtrans", "1");
					Thread.sleep(1000);
				}

				switch (form) {
				case THANKS:
					device.gotoLabel(thanksFormName);
					break;
				case WELCOME:
					device.gotoLabel(welcomeFormName);
					break;
				default:
					log.warn("Unknown form: " + form);
					break;
				}

			} catch (FPETerminalException e) {
				log.error("Error on show form", e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Displays the welcome form with the terminal claimed and releases it in finally, whatever the
	 * outcome.
	 */
	public void showFormWelcome(TerminalForm form) {
		try {

			releaseDevices();

			if (!device.isClaimed()) {
				device.claim(this.getClaimTimeout());
			}

			device.displayForm(welcomeFormName);

		} catch (FPETerminalException e) {
			log.error("Error on show form", e);
		} finally {
			releaseDevices();
		}
	}

	/**
	 * Resets fallback and jumps to the EMV_RemoveCard label with the terminal claimed, releasing
	 * it afterwards.
	 */
	public void removeCardForm() {

		try {

			fallback = false;

			releaseDevices();

			if (!device.isClaimed()) {
				device.claim(this.getClaimTimeout());
			}

			device.gotoLabel("EMV_RemoveCard");

		} catch (FPETerminalException e) {
			log.error("Error on show form", e);
		} finally {
			releaseDevices();
		}

	}

	/**
	 * Adds the terminal release to the base release; a failure is only logged.
	 */
	@Override
	protected void releaseDevices() {
		super.releaseDevices();

		try {
			if (device.isClaimed())
				device.release();
		} catch (FPETerminalException e) {
			log.error("Error releasing FPE Terminal");
		}
	}

	/**
	 * While a card read or start transaction is pending, the base handling is skipped and card
	 * data for those comes from the listener.
	 */
	@Override
	protected void onData(DataEvent evt) {

		if (!(getPendingDataSource() == DataEventSource.CARD_DATA
				|| getPendingDataSource() == DataEventSource.BEGIN_TRANSACTION)) {
			super.onData(evt);
		}
	}

	/**
	 * Claims the terminal, deletes its files except the upgrade markers, builds the file list from
	 * the model's dl folder under hypercom.resFolder and sends the packing list, then waits 55
	 * seconds while the listener answers the terminal's file requests.
	 */
	@Override
	public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {

		this.progressListener = progressListener;

		releaseDevices();

		if (!device.isClaimed()) {
			device.claim(this.getClaimTimeout());
		}

		try {

			String resFolder = settings.getProperty("hypercom.resFolder", "./res");
			String folder_normal = FileUtils.combinePaths(resFolder, terminalModel, "dl");

			deleteFiles();
			setupDownload(folder_normal);

			Thread.sleep(55 * 1000);

			log.info("It tooks almost 1 minute, please wait");

		} catch (Exception e) {
			log.error("Error sending forms", e);
			device.release();
		}

	}

	/**
	 * Replaces HypercomEmvConfig.txt with one line naming the provider that matches the class
	 * name, or an empty line if none matches. getEmvConfiguration reads the file in the
	 * constructor, so the change takes effect for a newly built instance.
	 */
	@Override
	public void configureEmv(EmvTerminalConfiguration settings) throws FPETerminalException, InterruptedException, IOException {

		String configName = "";

		File fileHypecomEmvConfig = new File(".//HypercomEmvConfig.txt");
		fileHypecomEmvConfig.delete();

		if (settings.getClassName() != null && settings.getClassName().equals("EmvTsysConfigurationProvider")) {
			log.info("Settings is instance of tsys configuration");
			configName = "TSYS";
		}

		if (settings.getClassName() != null && settings.getClassName().equals("EmvChaseConfigurationProvider")) {
			log.info("Settings is instance of Chase configuration");
			configName = "CHASE";

		}

		if (settings.getClassName() != null && settings.getClassName().equals("EmvFirstDataUSConfigurationProvider")) {
			log.info("Settings is instance of FDC usa configuration");
			configName = "FDCUS";
		}

		if (settings.getClassName() != null && settings.getClassName().equals("EmvFirstDataCAConfigurationProvider")) {
			log.info("Settings is instance of FDC canada configuration");
			configName = "FDCCA";
		}

		if (!fileHypecomEmvConfig.exists()) {

			try {

				PrintWriter writer = new PrintWriter(fileHypecomEmvConfig.getAbsolutePath(), "UTF-8");
				writer.println(configName);
				writer.close();

				log.info("Hypercom Emv Configuration file created successfully");

			} catch (Exception e) {

				log.error("Creation of Hypecom Emv Configuration file was failed.", e);

			}

		}
	}

	/**
	 * The first line is only logged as the release. For each later line, the first token (space
	 * and '/' are both delimiters) names a file in the same folder, so "FORMS.BIN / 1" gives
	 * FORMS.BIN. Sizes come from the local files, the totals are reset, and the packing list
	 * itself is sent last.
	 */
	private void setupDownload(String folder)
			throws IOException, FPETerminalException, InterruptedException {
		String packinglistPath = FileUtils.combinePaths(folder, "packinglist");

		FileInputStream stream = new FileInputStream(packinglistPath);

		DataInputStream input = new DataInputStream(stream);
		InputStreamReader streamReader = new InputStreamReader(input);
		BufferedReader packinglist = new BufferedReader(streamReader);

		filesToDownload = new ArrayList<>();
		transferedBytes = 0;
		totalBytes = 0;
		String strLine;
		String versionNew = packinglist.readLine();
		log.info("Procesing packinglist release " + versionNew);

		while ((strLine = packinglist.readLine()) != null) {

			StringTokenizer strtok = new StringTokenizer(strLine, " / ");

			String filename = strtok.nextToken();

			FileEntry fileEntry = new FileEntry();
			fileEntry.fullpath = FileUtils.combinePaths(folder, filename);

			File file = new File(fileEntry.fullpath);
			fileEntry.filename = filename;
			fileEntry.size = file.length();

			totalBytes += fileEntry.size;

			filesToDownload.add(fileEntry);
		}

		packinglist.close();
		stream.close();

		stream = new FileInputStream(packinglistPath);
		device.downloadFile(stream, "packinglist");
		stream.close();
	}

	/**
	 * Lists the terminal's files within the claim timeout and deletes each one.
	 */
	private void deleteFiles() throws FPETerminalException, InterruptedException {
		FileInfo[] all_files = device.getFilesList(this.getClaimTimeout());

		for (FileInfo file : all_files) {
			String name = file.getName();

			if (name.contains(".tfsindex") || name.contains("UPGRD.XML")) {
				continue; // do not delete upgrade indicators

			}

			device.deleteFile(name);
			log.info(String.format("Deleted %s", name));
		}
	}

	/**
	 * Adds each "Emv.Tag.<hex>" variable except EQ names, keyed by the hex after the
	 * eight-character prefix; the first value for a tag wins. Values are hex-decoded and fall back
	 * to raw bytes, and names that are not hex are skipped. "Emv.Tag.9F02" with "000000001234"
	 * gives tag 0x9F02 with six bytes.
	 */
	private void extractTags(VariableInfo[] list, TlvArray tags) {

		for (VariableInfo info : list) {
			String name = info.getName();
			byte[] value = info.getValue();

			if (name.startsWith("Emv.Tag.") && !name.contains("Emv.Tag.EQ")) {
				String tag = name.substring(8);

				String valueStr = new String(value);

				try {
					if (!(tags.findTags(Long.parseUnsignedLong(tag, 16))).isEmpty()) {
						continue;
					} else {
						tags.add(Long.parseUnsignedLong(tag, 16), Ascii.hexStringToByteArray(valueStr));
					}

				} catch (Exception e) {
					try {
						if (!(tags.findTags(Long.parseUnsignedLong(tag, 16))).isEmpty()) {
							continue;
						} else {
							tags.add(Long.parseUnsignedLong(tag, 16), valueStr.getBytes());
						}
					} catch (Exception e1) {
					}
				}
			}
		}
	}

	private void removeTerminalSpecificTags(TlvArray tags) {
		tags.removeIf(x -> false);
	}

	/**
	 * Clears the pending source and reports COMMUNICATION_ERROR.
	 */
	private void cancelTransactionCommError() {
		setPendingDataSource(DataEventSource.NONE);

		CardData cardData = new CardData();
		cardData.setStatus(CardTransactionStatusCode.COMMUNICATION_ERROR);
		notifyCardData(cardData);
	}

	private String newString(byte[] data) {
		if (data != null)
			return new String(data);
		return null;
	}

	/**
	 * Returns the bytes of the first field that starts with the name, without the name, or null if
	 * no field matches; "KS0123" with "KS" gives the bytes of "0123".
	 */
	private byte[] extractToken(List<String> tokenList, String tag) {
		byte[] val = null;
		Optional<String> vv = tokenList.stream().filter(x -> x.startsWith(tag)).findFirst();
		if (vv.isPresent()) {
			val = Arrays.copyOfRange(vv.get().getBytes(), tag.length(), vv.get().getBytes().length);
		}
		return val;
	}

	/**
	 * One packing-list entry: its local path, the name the terminal requests and the local file
	 * size.
	 */
	private class FileEntry {
		public long size;
		public String fullpath;
		public String filename;
	}

	@Override
	public void updateTerminal(String filePath, String fileName) throws IOException {
	}

	@Override
	public String getTerminalInformation() throws Exception {
		return "";
	}

	@Override
	public void resetTerminal() throws Exception {
	}
}
