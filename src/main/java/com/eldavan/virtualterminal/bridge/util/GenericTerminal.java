/*
 * Exchanges byte packets with a device over a pair of streams, using a background reader thread.
 * start() launches StreamReader, which parses incoming bytes with a three-state machine. An ACK
 * wakes a thread waiting on ackSem, and a NAK resends the last packet written. An STX, then
 * payload, then ETX, then an LRC byte (the XOR of the payload) passes the payload to listeners and
 * to a thread waiting on responseSem, or is answered with a NAK when the LRC does not match. Every
 * write goes through the private sendPacket under $lock, and stop() sets a flag that the reader
 * checks after each read.
 */
package com.eldavan.virtualterminal.bridge.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class GenericTerminal {
	private static final Logger log = Logger.getLogger(GenericTerminal.class);
	
	/**
	 * Serves only as a monitor for writes, so two packets are never interleaved on the output
	 * stream.
	 */
	private final Object $lock = new Object[0];
	
	private OutputStream oStream;
	private InputStream iStream;
	private volatile boolean requestStop;
	private CountDownLatch stopLatch;
	private StreamReader readerThread;
	
	/**
	 * These are compared with the int returned by read(); all are below 0x80, so widening the byte
	 * keeps the values equal.
	 */
	public final byte STX = 0x10;
	public final byte ETX = 0x03;
	public final byte ACK = 0x06;
	public final byte NAK = 0x15;
	
	private volatile byte[] lastPacketSent;
	private volatile byte[] lastPacketReceived;
	/**
	 * Reset by each public sendPacket; nakReceived resends while the count is 0 to 4, so at most
	 * five resends follow one send.
	 */
	private volatile int tries;
	
	private EventHandlerCollection<byte[]> responseHandler = new EventHandlerCollection<byte[]>();
	
	/**
	 * The reader calls notify on these monitors, and the notifications are not stored; a thread
	 * must already be in wait() when the byte arrives, which is why callers hold the monitor
	 * across sending and waiting.
	 */
	private Object ackSem = new Object();
	private Object responseSem = new Object();
	
	public GenericTerminal(InputStream istr, OutputStream ostr) {
		this.oStream = ostr;
		this.iStream = istr;
	}
	
	/**
	 *  Starts the reading process
	 */
	public void start() {
		this.readerThread = new StreamReader();
		this.stopLatch = new CountDownLatch(1);
		this.readerThread.start();
	}
	
	/**
	 * Requests a stop to the reading process
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException {
		stop(0);
	}

	/**
	 * Requests a stop to the reading process, will attempt to wait timeout for the
	 * process to stop
	 * 
	 * @param timeout
	 * @throws InterruptedException
	 */
	public void stop(int timeout) throws InterruptedException {
		requestStop = true;
		// With a timeout of 0 (from stop()) the latch wait returns at once; the reader itself
		// exits only after its current blocking read returns.
		this.stopLatch.await(timeout, TimeUnit.MILLISECONDS);
		this.readerThread = null;
	}
	
	public void sendPacket(List<Byte> data, int offset, int length) throws IOException {
		this.tries = 0;
		byte[] output = ArrayUtil.convert(data);
		// For example, offset 2 and length 3 take indexes 2 to 4; a range past the end of the list
		// is padded with zero bytes.
		output = Arrays.copyOfRange(output, offset, offset+length);
		sendPacket(output);
	}
	
	public void sendPacketThenWaitAck(List<Byte> data, int offset, int length, int timeout) 
			throws IOException, InterruptedException {
		synchronized (ackSem) {
			sendPacket(data, offset, length);
			waitForAck(timeout);
		}
	}
	
	public void sendPacketThenWaitAck(List<Byte> data, int timeout) 
			throws IOException, InterruptedException {
		sendPacketThenWaitAck(data, 0,  data.size(), timeout);
	}
	
	public void sendPacketThenWaitAckAndResponse(List<Byte> data, int offset, int length, 
			List<Byte> response, int timeout) throws InterruptedException, IOException {
		// As in sendPacketThenWaitAck, ackSem is held from before the write, so an early ACK still
		// wakes this caller.
		synchronized (responseSem) {
			synchronized (ackSem) {
				sendPacket(data, offset, length);
				waitForAck(timeout);
			}
			waitForPacket(response, timeout);
		}
	}
	
	public void sendPacketThenWaitAckAndResponse(List<Byte> data, 
			List<Byte> response, int timeout) throws InterruptedException, IOException {
		sendPacketThenWaitAckAndResponse(data, 0, data.size(), response, timeout);
	}
	
	public void waitForAck(int timeout) throws InterruptedException {
		synchronized (ackSem) {
			// A timeout of 0 waits until notified; the caller cannot tell a notify from a timeout.
			ackSem.wait(timeout);
		}
	}
	
	public void waitForAckThenResponse(List<Byte> response, int timeout) 
			throws InterruptedException {
		synchronized (responseSem) {
			waitForAck(timeout);
			waitForPacket(response, timeout);
		}
	}
	
	public void waitForPacket(List<Byte> response, int timeout) throws InterruptedException {
		synchronized (responseSem) {
			responseSem.wait(timeout);
			// Appended whether the wait was notified or timed out, so after a timeout this is the
			// packet from an earlier exchange, if there was one.
			ArrayUtil.addTo(response, this.lastPacketReceived);
		}
	}
	
	public void addResponseListener(Consumer<byte[]> cb) {
		this.responseHandler.add(cb);
	}
	
	public void removeResponseHandler(Consumer<byte[]> cb) {
		this.responseHandler.remove(cb);
	}
	
	private byte computeLrc(List<Byte> data, int offset, int length) {
		byte r = 0;
		// For example, payload bytes 0x31 and 0x32 give 0x31 ^ 0x32 = 0x03.
		for (int i = offset; i < offset+length; i++) {
			r ^= data.get(i);
		}
		return r;
	}
	
	private void sendPacket(byte[] data) throws IOException {
		synchronized ($lock) { // we want to write something synchronously
			this.lastPacketSent = data;
			this.oStream.write(data);
		}
	}
	
	private void sendNak() throws IOException {
		sendPacket(new byte[] { 
				NAK 
				});
	}
	
	private void packetReceived(byte[] data) {
		// despacha paquete recibido
		synchronized (responseSem) {
			this.lastPacketReceived = data;
			this.responseHandler.raise(data);
			this.responseSem.notify();
		}
	}
	
	private void nakReceived() {
		if ((tries++) > 4)
			return;// after several retries we don't know what is wrong
		try {
			sendPacket(lastPacketSent);
		} catch (IOException e) {
			log.error(e);
		}
	}
	
	private void ackReceived() {
		synchronized (ackSem) {
			ackSem.notify();
		}
	}
	
	class StreamReader extends Thread {
		@Override
		public void run() {
			setName("Generic Terminal I/O Reader");
			List<Byte> bytes = new ArrayList<Byte>();
			ComState state = ComState.EX_STX_OR_ACK;
			do {
				int dByte = -1;
				boolean isTimedOut = false;
				try {
					// read() blocks; an IOException is treated as a timeout, so the loop goes on
					// and checks requestStop again.
					dByte = iStream.read();
				} catch (IOException e) {
					isTimedOut = true;
				}
				if (!isTimedOut) {
					// End of stream leaves the loop, but the latch is still counted down below.
					if (dByte == -1) {
						break;
					}
					switch (state) {
					case EX_STX_OR_ACK:
						if (dByte == STX)
							state = ComState.EX_DATA_OR_ETX;
						if (dByte == ACK)
							ackReceived(); // wake up ack waiters
						if (dByte == NAK)
							nakReceived();
						// Any byte in this state clears the buffer, so an STX starts a new frame
						// empty; bytes other than STX, ACK and NAK are dropped.
						bytes.clear();
						break;
					case EX_DATA_OR_ETX:
						// The first ETX ends the frame, so a payload cannot carry that byte value.
						if (dByte == ETX)
							state = ComState.EX_LRC;
						else
							bytes.add((byte) dByte);
						break;
					case EX_LRC:
						byte lrc = computeLrc(bytes, 0, bytes.size());
						// The mask makes the LRC unsigned to match read(): for example, (byte)
						// 0x9C is -100, and -100 & 0xFF is 156.
						if ((lrc & 0xFF) != dByte) {
							try {
								sendNak();
							} catch (IOException e) {
								log.error(e);
							}
						} else {
							// signal packet was received
							packetReceived(ArrayUtil.convert(bytes));
						}
						// The state goes back to idle whether the check passed or failed.
						state = ComState.EX_STX_OR_ACK;
					}
				}
			} while (!requestStop);
			stopLatch.countDown();
		}
	}
	
	private enum ComState {
		EX_STX_OR_ACK, EX_DATA_OR_ETX, EX_LRC
	}
}
