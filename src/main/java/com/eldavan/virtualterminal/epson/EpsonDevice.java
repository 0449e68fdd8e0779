/*
 * Drives a JNA-bound native scanner library to read checks, and publishes each result to listeners
 * as ScanCheckData. initialize runs first: it enables the library, opens the named device into
 * m_iHandle and registers cbScanStatus as the status callback. It then runs configure, which fills
 * the scan, MICR, print and process structures; later reads reuse the scan and MICR ones.
 * beginProcessCheck posts a function call, and the library reports progress through cbScanStatus.
 * A function-start status creates a fresh data object, a data-receive-done status fills its MICR
 * fields and both images, and a function-done status sets any error and hands the object to
 * listeners.
 */
package com.eldavan.virtualterminal.epson;

import com.eldavan.virtualterminal.bridge.PlainPosDeviceBase;
import com.eldavan.virtualterminal.bridge.model.ScanCheckData;
import com.eldavan.virtualterminal.bridge.model.ScanCheckRequest;
import com.eldavan.virtualterminal.bridge.model.ScanCheckStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.services.ICheckScannerService;
import com.eldavan.virtualterminal.bridge.util.EventHandlerCollection;
import com.epson.IEpsonMultifunction;
import com.epson.LPMF_BASE01;
import com.epson.LPMF_MICR;
import com.epson.LPMF_PRINT01;
import com.epson.LPMF_PROCESS;
import com.epson.LPMF_SCAN;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinDef.BOOL;
import com.sun.jna.platform.win32.WinDef.BYTE;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.DWORDByReference;
import com.sun.jna.platform.win32.WinDef.WORD;

import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class EpsonDevice extends PlainPosDeviceBase implements ICheckScannerService
{

	private static final Logger log = Logger.getLogger(EpsonDevice.class);

	/**
	 * Native library binding supplied by the driver; every device call in this class goes through
	 * it.
	 */
	final IEpsonMultifunction epsonObj;

	/**
	 * Handle returned by BiOpenMonPrinter; close, beginProcessCheck and cancelOperation act only
	 * when it is above zero, and close resets it to 0.
	 */
	int                       m_iHandle;

	private final EventHandlerCollection<ScanCheckData>	scanCheckDataListeners = new EventHandlerCollection<>();
	/**
	 * Held in a final field so the callback object stays strongly reachable for the device's
	 * lifetime; JNA callbacks that get garbage collected can no longer be invoked from native
	 * code.
	 */
	private final IEpsonMultifunction.SCNMICR_StatusBackFunction	cb = this::cbScanStatus;
	/**
	 * Result of the scan in progress; it is replaced on each function-start status and shared by
	 * the data-receive and function-done handlers.
	 */
	private ScanCheckData								data;
	/**
	 * Created in configure and reused for every scan, so configure has to have run before any
	 * image or MICR read.
	 */
	private LPMF_SCAN									m_tScanFront;
	private LPMF_SCAN									m_tScanBack;
	private LPMF_MICR									m_tMicr;
	private final String devName;


	public EpsonDevice(String devName, IEpsonMultifunction obj)
	{
		// Registers itself as the check scanner service; no native call happens until initialize.
		putService(ICheckScannerService.class, this);
		this.devName = devName;
		this.epsonObj = obj;
	}

	@Override
	public void initialize() throws Exception
	{
		// checkResponse throws IllegalStateException on any nonzero result, aborting
		// initialization at the first failing step.
		checkResponse(epsonObj.BiESCNEnable(new BYTE(1)));
		m_iHandle = epsonObj.BiOpenMonPrinter(2, devName);

		// A negative handle is only logged here; the checkResponse calls that follow decide
		// whether initialization fails.
		if (m_iHandle < 0)
			log.error("Error with device: " + getResultString(m_iHandle));

		DWORDByReference status = new DWORDByReference();
		checkResponse(epsonObj.BiGetStatus(m_iHandle, status));
		log.debug("Device status: " + status.getValue());

		// The callback is registered before configure and before any check is processed, so each
		// status of a scan is routed to cbScanStatus.
		checkResponse(epsonObj.BiSCNMICRSetStatusBackFunction(m_iHandle, cb));
		configure();
	}

	/**
	 * Dispatches each native status notification by its main status. 200 through 205 go to the
	 * step handlers, 299 goes to the error handler, and any other value is only logged. The
	 * transaction number is passed on only for 203, because the MICR and image reads need it. The
	 * method returns 0 to the library in every case.
	 */
	private int cbScanStatus(DWORD dwTransactionNumber, WORD wMainStatus, WORD wSubStatus, String lpPortName)
	{
		switch (wMainStatus.intValue())
		{
		case 200:	handleFunctionStart();										break;
		case 201:	handleCheckPaperProcessStart();								break;
		case 202:	handleDataReceiveStart();									break;
		case 203:	handleDataReceiveDone(dwTransactionNumber.intValue());		break;
		case 204:	handleCheckPaperProcessDone();								break;
		// shortValue reinterprets the unsigned WORD as signed, so a sub status of 64516 becomes
		// -1020 and can match the negative result codes compared in handleFunctionDone.
		case 205:	handleFunctionDone(wSubStatus.shortValue());					break;
		case 299:	handleErrorOccured(wSubStatus.intValue());					break;
		default: log.debug("Unhandled scan status: " + wMainStatus.intValue() + " / " + wSubStatus.intValue());			break;
		}
		return 0;
	}

	@Override
	public void getFrontImage()
	{
	}

	@Override
	public void getBackImage()
	{
	}

	@Override
	public String listTerminalCapabilities()
	{
		return null;
	}

	private void handleErrorOccured(int errorCode)
	{
		log.debug("Error Occured: " + errorCode);
	}

	private void handleCheckPaperProcessDone()
	{
		log.debug("Check paper process done");
	}

	private void handleCheckPaperProcessStart()
	{
		log.debug("Check paper process start");
	}

	private void handleFunctionStart()
	{
		log.debug("Function Start");
		// A new object per function, so fields from a previous check do not carry over into this
		// one.
		data = new ScanCheckData();

	}

	/**
	 * Finalizes the current result. Sub status -1020, named ERR_PAPER_JAM in getResultString,
	 * marks the result as an error and asks the library to cancel the error state. Any other
	 * nonzero sub status marks an error and logs its name, and 0 keeps the status set earlier.
	 * Listeners are notified in every case.
	 */
	private void handleFunctionDone(int wSubStatus)
	{
		log.debug("Function done");
		if (wSubStatus == -1020)
		{
			log.error("Paper jam detected, please remove paper");
			data.setStatus(ScanCheckStatus.ERROR);
			// A failing cancel is caught and logged rather than rethrown, so the notification
			// below still happens.
			try {
				checkResponse(epsonObj.BiCancelError(m_iHandle));
			} catch (IllegalStateException e) {
				log.error(e.getMessage());
			}
		}
		else if (wSubStatus != 0)
		{
			log.error(getResultString(wSubStatus));
			data.setStatus(ScanCheckStatus.ERROR);
		}
		notifyScanCheckData(data);

	}

	private void handleDataReceiveStart()
	{
		log.debug("Data Receive Start");
	}

	/**
	 * Reads the MICR text for the given transaction, then both image faces, into the current data
	 * object. The MICR selectors are written to native memory before the call and read back after
	 * it, because JNA structures sync only on write and read. A MICR failure sets ERROR and
	 * returns before any image is fetched.
	 */
	private void handleDataReceiveDone(int dwTransactionNumber)
	{

		log.debug("Data Receive Done");
		m_tMicr.bMicOcrSelect = new BYTE(1);
		m_tMicr.blParsing = new BOOL(1);
		m_tMicr.write();
		int iResult = epsonObj.BiGetMicrText(m_iHandle, new DWORD(dwTransactionNumber), m_tMicr);

		if (iResult != 0)
		{
			log.error("Error reading MICR text: " + getResultString(iResult));
			data.setStatus(ScanCheckStatus.ERROR);
			return;
		}
		m_tMicr.read();

		// SUCCESS is set before the image reads, so a face that fails to load can still downgrade
		// the status to ERROR.
		data.setStatus(ScanCheckStatus.SUCCESS);
		data.setMicrText(toString(m_tMicr.szMicrStr));
		data.setAccountNumber(toString(m_tMicr.szAccountNumber));
		data.setTransitNumber(toString(m_tMicr.szTransitNumber));
		data.setBankNumber(toString(m_tMicr.szBankNumber));
		data.setSerialNumber(toString(m_tMicr.szSerialNumber));
		data.setAmount(toString(m_tMicr.szAmount));
		data.setEpc(toString(m_tMicr.szEPC));

		// face 0 is the front, face 1 the back
		byte[] imgData = getScanImageFace(data, m_tScanFront, dwTransactionNumber, 0);
		data.setFrontImageData(imgData);

		imgData = getScanImageFace(data, m_tScanBack, dwTransactionNumber, 1);
		data.setBackImageData(imgData);
	}

	/**
	 * Selects the face, sets the image format, then fetches the image for the transaction. A
	 * failure at any of these steps sets ERROR on data and returns null. On success it copies
	 * dwScanSize bytes from the native buffer into a Java array and then frees that buffer with
	 * GlobalFree.
	 */
	private byte[] getScanImageFace(ScanCheckData data, LPMF_SCAN scanStruct, int dwTransactionNumber,
			int scanFace)
	{

		int iResult = epsonObj.BiSCNSelectScanFace(m_iHandle, new BYTE(scanFace));
		if (iResult != 0)
		{
			log.error("Error selecting scan image: " + getResultString(iResult));
			data.setStatus(ScanCheckStatus.ERROR);
			return null;
		}

		iResult = epsonObj.BiSCNSetImageFormat(m_iHandle, new BYTE(6));

		if (iResult != 0)
		{
			log.error("Error on set scan image format: " + getResultString(iResult));
			data.setStatus(ScanCheckStatus.ERROR);
			return null;
		}

		iResult = epsonObj.BiGetScanImage(m_iHandle, new DWORD(dwTransactionNumber), scanStruct);
		// read copies the native fields, including the image pointer and size, into the Java
		// structure before they are tested below.
		scanStruct.read();
		if (iResult != 0 || scanStruct.lpbScanData == null)
		{
			log.error("Error getting scan image: " + getResultString(iResult));
			data.setStatus(ScanCheckStatus.ERROR);
			return null;
		}
		int size = scanStruct.dwScanSize.intValue();

		byte[] imgData = scanStruct.lpbScanData.getByteArray(0L, size);
		// Freed only after the copy above; freeing first would make getByteArray read released
		// memory.
		Kernel32.INSTANCE.GlobalFree(scanStruct.lpbScanData);
		log.debug(String.format("Succesfully read scan face: %d (%d bytes)", scanFace,
				imgData.length));
		return imgData;
	}

	/**
	 * Builds a string from a fixed-size native char array and stops at the first zero byte, as
	 * with a C string. An array without a zero gives all of its chars, an array starting with zero
	 * gives an empty string, and a null array gives null.
	 */
	private String toString(WinDef.CHAR[] chars)
	{
		if (chars == null)
			return null;

		StringBuilder sb = new StringBuilder(chars.length);

		for (WinDef.CHAR c : chars)
		{
			if (c.byteValue() == 0)
				break;
			sb.append((char) c.byteValue());
		}
		return sb.toString();
	}

	/**
	 * Converts any nonzero native result into an IllegalStateException that carries the result
	 * name; this is how initialize, configure and beginProcessCheck abort on failure.
	 */
	private void checkResponse(int result)
	{
		if (result != 0)
			throw new IllegalStateException("Error with EPSON device: " + getResultString(result));
	}

	/**
	 * Maps native result codes to names for log and exception messages; a code missing from the
	 * table gives a message with the raw number, for example -5 yields UNKNOWN ERROR CODE (-5).
	 */
	protected String getResultString(int iResultCode)
	{
		switch (iResultCode)
		{
		case 0:			return "SUCCESS";
		case -10:		return "ERR_TYPE";
		case -20:		return "ERR_OPENED";
		case -30:		return "ERR_NO_PRINTER";
		case -40:		return "ERR_NO_TARGET";
		case -50:		return "ERR_NO_MEMORY";
		case -60:		return "ERR_HANDLE";
		case -70:		return "ERR_TIMEOUT";
		case -80:		return "ERR_ACCESS";
		case -90:		return "ERR_PARAM";
		case -100:		return "ERR_NOT_SUPPORT";
		case -110:		return "ERR_OFFLINE";
		case -120:		return "ERR_NOT_EPSON";
		case -130:		return "ERR_WITHOUT_CB";
		case -140:		return "ERR_BUFFER_OVER_FLOW";
		case -150:		return "ERR_REGISTRY";
		case -160:		return "ERR_ENABLE";
		case -170:		return "ERR_DISK_FULL";
		case -180:		return "ERR_NO_IMAGE";
		case -190:		return "ERR_ENTRY_OVER";
		case -200:		return "ERR_CROPAREAID";
		case -210:		return "ERR_EXIST";
		case -220:		return "ERR_NOT_FOUND";
		case -230:		return "ERR_IMAGE_FILEOPEN";
		case -240:		return "ERR_IMAGE_UNKNOWNFORMAT";
		case -250:		return "ERR_IMAGE_FAILED";
		case -260:		return "ERR_WORKAREA_NO_MEMORY";
		case -270:		return "ERR_WORKAREA_UNKNOWNFORMAT";
		case -280:		return "ERR_WORKAREA_FAILED";
		case -290:		return "ERR_IMAGE_FILEREAD";
		case -300:		return "ERR_PAPERINSERT_TIMEOUT";
		case -310:		return "ERR_EXEC_FUNCTION";
		case -320:		return "ERR_EXEC_MICR";
		case -330:		return "ERR_EXEC_SCAN";
		case -340:		return "ERR_SS_NOT_EXIST";
		case -350:		return "ERR_SPL_NOT_EXIST";
		case -370:		return "ERR_SPL_PAUSED";
		case -400:		return "ERR_RESET";
		case -420:		return "ERR_THREAD";
		case -430:		return "ERR_ABORT";
		case -440:		return "ERR_MICR";
		case -450:		return "ERR_SCAN";
		case -460:		return "ERR_LINE_OVERFLOW";
		case -470:		return "ERR_NOT_EXEC";
		case -1000:		return "ERR_SIZE";
		case -1010:		return "ERR_PAPER_PILED";
		case -1020:		return "ERR_PAPER_JAM";
		case -1030:		return "ERR_COVER_OPEN";
		case -1040:		return "ERR_MICR_NODATA";
		case -1050:		return "ERR_MICR_BADDATA";
		case -1060:		return "ERR_MICR_PARSE";
		case -1070:		return "ERR_MICR_NOISE";
		case -1080:		return "ERR_SCN_COMPRESS";
		case -1090:		return "ERR_PAPER_EXIST";
		case -1100:		return "ERR_PAPER_INSERT";
		case -2000:		return "ERR_EXEC_SCAN_CHECK_CONTINUOUS";
		case -2010:		return "ERR_EXEC_SCAN_CHECK_ONEBYONE";
		case -2020:		return "ERR_EXEC_SCAN_IDCARD";
		case -2030:		return "ERR_EXEC_PRINT_ROLLPAPER";
		case -2040:		return "ERR_EXEC_PRINT_VALIDATION";
		default:		return "UNKNOWN ERROR CODE (" + iResultCode + ")";

		}
	}

	/**
	 * Each settings structure is built the same way: its version and size are stamped, it is
	 * written to native memory, and it is posted twice with two different function codes. The
	 * structure is read back after each post so the Java fields reflect what the library filled
	 * in. The scan and MICR structures are kept in fields; the base, print and process ones are
	 * local. Any failing post throws through checkResponse.
	 */
	protected void configure()
	{

		LPMF_BASE01 m_tBase01 = new LPMF_BASE01();
		m_tBase01.iVersion = 0x101;
		// The size comes from the JNA layout, so the value written matches the structure as it
		// sits in native memory.
		m_tBase01.iSize = m_tBase01.size();
		m_tBase01.write();

		// base01
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tBase01.getPointer(),
				new WORD(48)));

		m_tBase01.read();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tBase01.getPointer(),
				new WORD(16)));
		m_tBase01.read();

		// scan front
		m_tScanFront = new LPMF_SCAN();
		m_tScanFront.iVersion = 0x100;
		m_tScanFront.iSize = m_tScanFront.size();
		m_tScanFront.write();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tScanFront.getPointer(),
				new WORD(50)));
		m_tScanFront.read();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tScanFront.getPointer(),
				new WORD(18)));
		m_tScanFront.read();

		// scan back
		m_tScanBack = new LPMF_SCAN();
		m_tScanBack.iVersion = 0x100;
		m_tScanBack.iSize = m_tScanBack.size();
		m_tScanBack.write();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tScanBack.getPointer(),
				new WORD(51)));
		m_tScanBack.read();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle, m_tScanBack.getPointer(),
				new WORD(19)));
		m_tScanBack.read();

		// MICR
		m_tMicr = new LPMF_MICR();
		m_tMicr.iVersion = 0x100;
		m_tMicr.iSize = m_tMicr.size();
		m_tMicr.write();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tMicr.getPointer(),
				new WORD(49)));
		m_tMicr.read();
		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tMicr.getPointer(),
				new WORD(17)));
		m_tMicr.read();

		// print
		LPMF_PRINT01 m_tPrint01 = new LPMF_PRINT01();
		m_tPrint01.iVersion = 0x101;
		m_tPrint01.iSize = m_tPrint01.size();
		m_tPrint01.write();

		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tPrint01.getPointer(),
				new WORD(52)));
		m_tPrint01.read();


		 ( (Object[])m_tPrint01.lpString)[0] = new StringArray(new String[] { "" });
		 m_tPrint01.write();

		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tPrint01.getPointer(),
				new WORD(20)));
		m_tPrint01.read();

		// process
		LPMF_PROCESS m_tProcess = new LPMF_PROCESS();
		m_tProcess.iVersion = 0x100;
		m_tProcess.iSize = m_tProcess.size();
		m_tProcess.write();

		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tProcess.getPointer(),
				new WORD(53)));
		m_tProcess.read();
		// These values are set after the read so they overwrite what the library returned, and the
		// write below pushes them to native memory before the second post.
		m_tProcess.bActivationMode = new BYTE(0);
		m_tProcess.bPaperMisInsertionErrorSelect = new BYTE(1);
		m_tProcess.bPaperMisInsertionErrorEject = new BYTE(36);
		m_tProcess.bPaperMisInsertionStamp = new BYTE(0);
		m_tProcess.bPaperMisInsertionCancel = new BYTE(1);
		m_tProcess.bNoiseErrorSelect = new BYTE(1);
		m_tProcess.bNoiseErrorEject = new BYTE(36);
		m_tProcess.bNoiseStamp = new BYTE(0);
		m_tProcess.bNoiseCancel = new BYTE(1);
		m_tProcess.bDoubleFeedErrorSelect = new BYTE(1);
		m_tProcess.bDoubleFeedErrorEject = new BYTE(36);
		m_tProcess.bDoubleFeedStamp = new BYTE(0);
		m_tProcess.bDoubleFeedCancel = new BYTE(1);
		m_tProcess.bBaddataErrorSelect = new BYTE(1);
		m_tProcess.bBaddataErrorEject = new BYTE(36);
		m_tProcess.bBaddataStamp = new BYTE(0);
		m_tProcess.bBaddataCancel = new BYTE(1);
		m_tProcess.bNodataErrorSelect = new BYTE(1);
		m_tProcess.bNodataErrorEject = new BYTE(36);
		m_tProcess.bNodataStamp = new BYTE(0);
		m_tProcess.bNodataCancel = new BYTE(1);
		m_tProcess.bNearFullSelect = new BYTE(3);
		m_tProcess.bSuccessStamp = new BYTE(0);
		m_tProcess.write();

		checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle,
				m_tProcess.getPointer(),
				new WORD(21)));
		m_tProcess.read();
	}


	@Override
	public void close() throws Exception
	{
		// Cancels the running function and the status callback before closing the handle, then
		// resets the handle to 0 so a second close does nothing; the results of these calls are
		// not checked.
		if (m_iHandle > 0)
		{
			epsonObj.BiSCNMICRCancelFunction(m_iHandle, new WORD(0));
			epsonObj.BiSCNMICRCancelStatusBack(m_iHandle);
			epsonObj.BiCloseMonPrinter(m_iHandle);
			m_iHandle = 0;
		}

	}

	@Override
	public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception
	{
	}

	@Override
	public void beginProcessCheck(ScanCheckRequest request)
	{
		if (m_iHandle > 0)
		{
			// new Pointer(0) is a null pointer; the call is posted with function code 0, and a
			// nonzero result throws IllegalStateException to the caller.
			checkResponse(epsonObj.BiSCNMICRFunctionPostPrint(m_iHandle, new Pointer(0),
					new WORD(0)));
		}
	}

	protected void notifyScanCheckData(ScanCheckData data)
	{
		// Called from handleFunctionDone, so listeners run inside the native status callback.
		scanCheckDataListeners.raise(data);
	}

	@Override
	public void addCheckProcessedListener(Consumer<ScanCheckData> callback)
	{
		scanCheckDataListeners.add(callback);
	}

	@Override
	public void removeCheckProcessedListener(Consumer<ScanCheckData> callback)
	{
		scanCheckDataListeners.remove(callback);
	}

	@Override
	public void cancelOperation()
	{
		// Asks the library to cancel the running function when a handle is open; the result code
		// is ignored, and no listener is notified here.
		if (m_iHandle > 0)
			epsonObj.BiSCNMICRCancelFunction(m_iHandle,
					new WORD(0));

	}

}
