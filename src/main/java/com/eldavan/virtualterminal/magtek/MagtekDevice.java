/*
 * Reports MICR lines from a MagTek check scanner on a serial port to registered listeners. The
 * driver opens the port and passes it in, and initialize must run next to take the port's input
 * stream and start a StreamReader thread. That thread waits for a first byte, gathers whatever
 * else has arrived, and hands the text to handleMicrText. handleMicrText builds a ScanCheckData
 * and raises it to the listeners on the reader thread. close closes the port, which ends the
 * reader.
 */
package com.eldavan.virtualterminal.magtek;

import com.eldavan.virtualterminal.bridge.PlainPosDeviceBase;
import com.eldavan.virtualterminal.bridge.model.ScanCheckData;
import com.eldavan.virtualterminal.bridge.model.ScanCheckRequest;
import com.eldavan.virtualterminal.bridge.model.ScanCheckStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.services.ICheckScannerService;
import com.eldavan.virtualterminal.bridge.util.EventHandlerCollection;
import com.verifone.util.Ascii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommPort;

import org.apache.log4j.Logger;

public class MagtekDevice extends PlainPosDeviceBase implements ICheckScannerService{
	
	private static final Logger log = Logger.getLogger(MagtekDevice.class);
	
	private final EventHandlerCollection<ScanCheckData> checkProcessedHandlers = new EventHandlerCollection<ScanCheckData>();
	volatile boolean processingCheck = false;
	private CommPort port;
	private InputStream stream;
	
	/**
	 * Registers itself as its own check scanner service; the port is only read once initialize
	 * runs.
	 */
	public MagtekDevice(CommPort port){
		putService(ICheckScannerService.class, this);
		this.port = port;
	}

	@Override
	public void beginProcessCheck(ScanCheckRequest request) {
		processingCheck = true;
	}

	@Override
	public void addCheckProcessedListener(Consumer<ScanCheckData> callback) {
		checkProcessedHandlers.add(callback);
	}

	@Override
	public void removeCheckProcessedListener(Consumer<ScanCheckData> callback) {
		checkProcessedHandlers.remove(callback);
	}

	@Override
	public void cancelOperation() {
	}

	@Override
	public void getFrontImage() {
		
	}

	@Override
	public void getBackImage() {
		
	}

	@Override
	public void initialize() throws Exception {
		// The stream is fetched before the reader thread starts, since run reads it on every loop.
		stream = port.getInputStream();
		StreamReader reader = new StreamReader();
		reader.start();
	}

	@Override
	public void close() throws Exception {
		port.close();
	}
	private final ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream(); 
	class StreamReader extends Thread {

		@Override
		public void run(){
			while (true){
				int firstByte = 0;
				try {
					firstByte = stream.read();
				} catch (IOException e) {
					log.error("Error reading bytes from device", e);
					firstByte = -1;
				}
				// -1 means end of stream or a closed port. The thread ends and no further checks
				// are reported.
				if (firstByte == -1){
					return;
				}
				
				try{
					// give the scanner time to send the rest of the MICR line
					Thread.sleep(300);
					// The first byte was already consumed, so one extra slot holds it: with 40
					// bytes available the buffer has 41, and index 0 holds the first byte.
					byte [] buffer = new byte[stream.available() + 1];
					buffer[0] = (byte)firstByte;
					stream.read(buffer, 1, buffer.length - 1);
					log.debug(Ascii.FormatBinaryData(buffer));
					String str = new String(buffer);
					handleMicrText(str);
				}catch(Exception ex){
					log.error(ex);

				}
			}
			
		}
		
	}

	private void handleMicrText(String str) {
		ScanCheckData data = new ScanCheckData();
		
		// Any '?' in the text yields an ERROR result with no MICR fields.
		if (!str.contains("?")){
			data.setStatus(ScanCheckStatus.SUCCESS);
			data.setMicrText(str);
			// Example: "T021000021T123456789U1001" gives transit 021000021, account 123456789
			// (digits and spaces up to the first other character, here U) and serial 1001. Without
			// a match the result stays SUCCESS with only the raw text.
			Pattern pattern = Pattern.compile("T(\\d+)T([\\s\\d]+)\\w(\\d+)");
			Matcher matcher = pattern.matcher(str);
			boolean found = matcher.find();
			if (found){
				data.setTransitNumber(matcher.group(1));
				data.setAccountNumber(matcher.group(2));
				data.setSerialNumber(matcher.group(3));
			}
		}else{
			data.setStatus(ScanCheckStatus.ERROR);
		}
		
		notifyScanData(data);
		
		
	}

	@Override
	public String listTerminalCapabilities() {
		return null;
	}

	private void notifyScanData(ScanCheckData data) {
		checkProcessedHandlers.raise(data);
	}

	@Override
	public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {
		
	}

}
