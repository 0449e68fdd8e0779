/*
 * Drives an RDM check scanner through its OPOS COM control via com4j and reports scans to
 * listeners. initialize creates the control, subscribes the events object and opens the device,
 * and beginProcessCheck then starts an insertion. On the MICR data event a new ScanCheckData fills
 * the shared data field; on image ready the image size and native pointer are stored. On image
 * read that buffer becomes front and back JPEG and TIFF pages, which are raised. getFrontImage and
 * getBackImage resend the stored pages.
 */
package com.eldavan.virtualterminal.rdm;

import com.eldavan.virtualterminal.bridge.PlainPosDeviceBase;
import com.eldavan.virtualterminal.bridge.model.ScanCheckData;
import com.eldavan.virtualterminal.bridge.model.ScanCheckRequest;
import com.eldavan.virtualterminal.bridge.model.ScanCheckStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.services.ICheckScannerService;
import com.eldavan.virtualterminal.bridge.util.EventHandlerCollection;
import com.eldavan.virtualterminal.bridge.util.ImageUtil;
import com.rdm.rdmco.IRDMOPOS;
import com.rdm.rdmco.ImageOptionsEnum;
import com.rdm.rdmco.events._IRDMOPOSEvents;
import com.rdm.rdmso.IRDMOPOS_SCANWRAP;
import com.rdm.rdmtiff.ITIFF;

import com4j.COM4J;
import com4j.Holder;

import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class RdmDevice extends PlainPosDeviceBase implements ICheckScannerService {

	private static final Logger log = Logger.getLogger(RdmDevice.class);
	private static final int OPOS_SUCCESS = 0;
	/**
	 * Timeout passed to beginInsertion so it waits without limit.
	 */
	private static final int OPOS_FOREVER = -1;

	private static final int OPOS_S_CLOSED = 1;
	private static final int OPOS_S_IDLE = 2;
	private static final int OPOS_S_BUSY = 3;
	private static final int OPOS_S_ERROR = 4;

	private IRDMOPOS rdmCo;
	private IRDMOPOS_SCANWRAP oScanner;
	private ITIFF tiffClass;
	EventHandlerCollection<ScanCheckData> scanCheckDataEventHandlerCollection = new EventHandlerCollection<ScanCheckData>();
	/**
	 * Native address and byte count of the last image, set by handleImageReady and read by
	 * handleImageRead.
	 */
	private int imageDataPtr;
	private int imageSize;
	/**
	 * Result being filled for the current check, replaced on each MICR data event and on each
	 * beginProcessCheck.
	 */
	ScanCheckData data;

	public RdmDevice() {

		putService(ICheckScannerService.class, this);
	}

	@Override
	public void initialize() throws Exception {
		rdmCo = com.rdm.rdmco.ClassFactory.createRDMOPOS();
		rdmCo.advise(com.rdm.rdmco.events._IRDMOPOSEvents.class, events);
		rdmCo.imageOptions(ImageOptionsEnum.ImageOptions_AutoGet);

		tiffClass = com.rdm.rdmtiff.ClassFactory.createTIFF();

		checkConnection();
	}

	@Override
	public void close() throws Exception {

		closeConnection();
	}

	@Override
	public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {

	}

	@Override
	public void beginProcessCheck(ScanCheckRequest request) {
		log.debug("Begin insertion");
		// Opens the device only when its state is closed, such as after closeConnection.
		checkConnection();
		data = new ScanCheckData();
		// On a non-success result the device is closed, reopened and the insertion begun once more.
		// Listeners get ERROR when that fails too or the sequence throws.
		rdmCo.beginInsertion(OPOS_FOREVER);
		if (rdmCo.resultCode() != OPOS_SUCCESS) {
			log.error("Error on begin process check: " + rdmCo.resultCode());
			try {
				closeConnection();
				checkConnection();
				rdmCo.beginInsertion(OPOS_FOREVER);
				if (rdmCo.resultCode() != OPOS_SUCCESS) {
					throw new IllegalStateException("Error on begin process check: " + rdmCo.resultCode());
				}

			} catch (Exception e) {
				// A fresh object, not the data field, carries the ERROR status.
				ScanCheckData data = new ScanCheckData();
				data.setStatus(ScanCheckStatus.ERROR);
				notifyScanCheckData(data);
			}
		}
	}

	private void notifyScanCheckData(ScanCheckData data) {
		scanCheckDataEventHandlerCollection.raise(data);

	}

	/**
	 * Undoes checkConnection: pending input and output are dropped, events and the device are
	 * disabled, the claim is released and the control is closed.
	 */
	private void closeConnection() {
		log.debug("Closing connection with RDM");
		rdmCo.clearInput();
		rdmCo.clearOutput();
		rdmCo.deviceEnabled(false);
		rdmCo.dataEventEnabled(false);
		rdmCo.releaseDevice();
		rdmCo.close();
	}

	private void checkConnection() {
		// Does nothing unless the state is closed, so repeat calls on an open device change
		// nothing.
		if (rdmCo.state() == OPOS_S_CLOSED) {

			// The open result is only logged. The claim waits up to 500 ms, and the device is then
			// set to USB and enabled with data events and franking on.
			int result = rdmCo.open("RDMPOS");
			log.debug("Open RDMCO with result: " + result);
			rdmCo.claimDevice(500);
			rdmCo.connectionType(com.rdm.rdmco.ConnectionTypeEnum.ConnectionType_Usb);
			rdmCo.deviceEnabled(true);
			rdmCo.dataEventEnabled(true);
			rdmCo.franKingActive(true);
			log.debug("RDM OPOS device enabled");
		}

	}

	@Override
	public void addCheckProcessedListener(Consumer<ScanCheckData> callback) {
		scanCheckDataEventHandlerCollection.add(callback);

	}

	@Override
	public void removeCheckProcessedListener(Consumer<ScanCheckData> callback) {
		scanCheckDataEventHandlerCollection.remove(callback);

	}

	@Override
	public void cancelOperation() {
		// Drops pending input and output and disables the device; the control stays open and
		// claimed.
		rdmCo.clearInput();

		rdmCo.clearOutput();

		rdmCo.deviceEnabled(false);
	}

	@Override
	public void getFrontImage() {
		// Resends the stored TIFF front page as the front image and raises the whole data object
		// again.
		this.data.setFrontImageData(this.data.getTempfrontImageData());
		notifyScanCheckData(this.data);
	}

	@Override
	public void getBackImage() {
		this.data.setBackImageData(this.data.getTempbackImageData());
		notifyScanCheckData(this.data);
	}

	@Override
	public String listTerminalCapabilities() {
		return null;
	}

	private void handleImageRead() {
		try {
			
			log.debug("Image size: " + this.imageSize);
			// Wraps the native memory set by handleImageReady. imageSize bytes are copied to dst
			// and again to dst2, so the JPEG and TIFF conversions each read their own stream. Page
			// 0 of the JPEG is resized with 500 and 300.
			ByteBuffer buffer = COM4J.createBuffer(imageDataPtr, this.imageSize);
			buffer.rewind();
			byte[] dst = new byte[imageSize];
			byte[] dst2 = new byte[imageSize];
			buffer.get(dst);
			for (int i = 0; i < dst.length; i++) {
				dst2[i] = dst[i];
			}

			ByteArrayInputStream stream = new ByteArrayInputStream(dst);
			ByteArrayInputStream stream2 = new ByteArrayInputStream(dst2);

			byte[] jpgplane1 = ImageUtil.tiffToJpeg(stream2, 0);
			InputStream is1 = new ByteArrayInputStream(jpgplane1);
			RenderedImage img1 = ImageUtil.resizeImage(is1, 500, 300);
			data.setFrontImageData(ImageUtil.toJpeg(img1));

			// reset returns to the start because no mark was set, so page 1 is read from the full
			// TIFF again; the TIFF stream is rewound the same way.
			stream2.reset();

			byte[] jpgplane2 = ImageUtil.tiffToJpeg(stream2, 1);
			InputStream is2 = new ByteArrayInputStream(jpgplane2);
			RenderedImage img2 = ImageUtil.resizeImage(is2, 500, 300);

			data.setBackImageData(ImageUtil.toJpeg(img2));

			byte[] plane1 = ImageUtil.tiffToTiff(stream, 0);

			data.setFronTiffImageData(plane1);
			String backImageTiff64 = new String(Base64.getEncoder().encode(plane1));

			stream.reset();

			byte[] plane2 = ImageUtil.tiffToTiff(stream, 1);

			data.setBackTiffImageData(plane2);
			// Kept for the FrontImage and BackImage requests, which send these pages.
			data.setTempfrontImageData(plane1);
			data.setTempbackImageData(plane2);
			backImageTiff64 = new String(Base64.getEncoder().encode(plane2));


			stream.close();
			data.setIsrdm(true);
			notifyScanCheckData(data);
		} catch (Exception e) {
			log.error("Error decoding image", e);
			data.setStatus(ScanCheckStatus.ERROR);
			notifyScanCheckData(data);
		}

	}

	private void handleImageReady() {
		// The size is read before getImage(65000, false); a failed fetch is logged and leaves a
		// zero pointer for handleImageRead.
		this.imageSize = rdmCo.imageSize();
		int result = rdmCo.getImage(65000, false);
		if (result == OPOS_SUCCESS) {
			this.imageDataPtr = rdmCo.imageData();
			log.debug("Image data: " + rdmCo.imageData());
		} else {
			this.imageDataPtr = 0;
			log.error("Error scanning image: " + result);
		}

	}

	private void handleMicrData() {
		data = new ScanCheckData();
		data.setStatus(ScanCheckStatus.SUCCESS);
		data.setMicrText(rdmCo.rawData());
		data.setAccountNumber(rdmCo.accountNumber());
		data.setAmount(rdmCo.amount());
		data.setBankNumber(rdmCo.bankNumber());
		data.setEpc(rdmCo.epc());
		data.setCheckNumber(rdmCo.checkNumber());
		data.setSerialNumber(rdmCo.serialNumber());
		// A null or empty serial number falls back to the check number.
		if (data.getSerialNumber() == null || data.getSerialNumber().equals("")) {
			data.setSerialNumber(rdmCo.checkNumber());
		}
		data.setTransitNumber(rdmCo.transitNumber());

	}

	private void frankingCheck() {
		if (rdmCo.resultCode() == OPOS_SUCCESS) {

		}
	}

	_IRDMOPOSEvents events = new _IRDMOPOSEvents() {

		@Override
		public void dataEvent(int status) {
			// Statuses are handled as the log lines name them: 0 is MICR data, 1 is image ready
			// and 2 is image read. Status 7 calls frankingCheck, and others are only logged.
			switch (status) {
			case 0:
				log.debug("MICR data event received");
				handleMicrData();
				break;

			case 1:
				log.debug("Image ready event received");
				handleImageReady();

				break;
			case 2:
				log.debug("Image read event received");
				handleImageRead();
				// Pending input and output are cleared only after the images have been raised to
				// listeners.
				rdmCo.clearInput();
				rdmCo.clearOutput();

				break;
			case 3:

				log.debug("Stored image ready event received");
				break;
			case 7:

				log.debug("Frank the check");
				frankingCheck();
				break;
			default:

				log.debug("Unknown data event: " + status);
				break;
			}

		}

		@Override
		public void directIOEvent(int eventNumber, Holder<Integer> pData, Holder<String> pString) {

			log.debug("Direct IO event received");

		}

		@Override
		public void errorEvent(int resultCode, int resultCodeExtended, int errorLocus, Holder<Integer> pErrorResponse) {

			log.debug(String.format("Error event received - resultCode: %d, resultCodeExtended: %d, errorLocus: %d",
					resultCode, resultCodeExtended, errorLocus));
			// Listeners get a new ERROR object, and the data field and any partial scan are left
			// as they were.
			ScanCheckData data = new ScanCheckData();
			data.setStatus(ScanCheckStatus.ERROR);
			notifyScanCheckData(data);
		}

		@Override
		public void outputCompleteEvent(int outputID) {

			log.debug("Output complete event");

		}

		@Override
		public void statusUpdateEvent(int data) {
			log.debug("Status update event");

		}

	};

}
