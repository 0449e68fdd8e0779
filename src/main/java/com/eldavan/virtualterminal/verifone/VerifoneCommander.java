/*
 * Builds command frames for a terminal device and passes most of them to the JavaPOS VFForm
 * through directIO(100, null, text). Every frame starts with an ASCII command code. Some frames
 * then carry a length from shortToByteArray and a payload that the shared TlvParser serializes
 * from entries tagged C1 or E1. Others carry fixed-width decimal or hex text fields joined by the
 * FS byte. The byte list becomes a String through ISO-8859-1, which maps each byte 0–255 to the
 * char of the same value, so the raw bytes pass through the String unchanged; sendC30, sendS95,
 * sendC32, sendU01 and sendC34 retry when the device reports busy.
 */
package com.eldavan.virtualterminal.verifone;

import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;
import com.eldavan.virtualterminal.bridge.util.TlvArray;
import com.eldavan.virtualterminal.bridge.util.TlvParser;
import com.verifone.javapos.services.VFForm;
import com.verifone.util.Ascii;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jpos.JposException;

import org.apache.log4j.Logger;

import static com.eldavan.virtualterminal.bridge.KnownEmvTags.TAG_UNPREDICTABLE_NUMBER;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.addTo;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.convert;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.intToByteArray;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.longToByteArray;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.longToByteArrayWithoutNSB;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.shortToByteArray;
import static com.eldavan.virtualterminal.bridge.util.ArrayUtil.toHexStringBytewise;
import static com.verifone.util.Ascii.byteArrayToHexString;
import static com.verifone.util.Ascii.hexStringToByteArray;

public class VerifoneCommander {

	private final static Logger log = Logger.getLogger(VerifoneCommander.class);

	/**
	 * Tag for plain field entries in the TLV payloads of sendC30, sendC32, sendC34 and sendU01; it
	 * is held as a long because the TlvArray add methods take the tag as a long.
	 */
	private final static long C1 = 0xC1;
	/**
	 * Tag for the entry that wraps a tag list or a nested TLV block in sendC36, sendC32 and
	 * sendC34.
	 */
	private final static long E1 = 0xE1;
	/**
	 * Separator byte written between text fields; a frame contains it only where a method appends
	 * it explicitly.
	 */
	private final static byte FS[] = { 0x1C };
	private final static byte NLL[] = { 0x00 };
	/**
	 * ASCII '.', written only by sendZ62, right after its command code.
	 */
	private final static byte dot[] = { 0x2E };

	/**
	 * One serializer shared by every TLV frame; each frame builds a fresh TlvArray before
	 * serializing it.
	 */
	TlvParser tlvParser = new TlvParser();

	private ModelLocator modelLocator;

	public VerifoneCommander() {
		// The singleton is fetched once here; only sendD25 reads from its model, and it does so at
		// send time.
		modelLocator = ModelLocator.getInstance();
	}

	/**
	 * Set EMV tag presence list
	 * 
	 * @param device
	 * @param tags
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 * 
	 */
	public void sendC36(VFForm device, ArrayList<Byte> tags) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "C36".getBytes();

		TlvArray tlv = new TlvArray();

		// The caller's tag bytes become the value of a single E1 entry.
		tlv.add(E1, convert(tags));

		List<Byte> paramList = tlvParser.serialize(tlv);

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The length counts only the serialized TLV bytes, not the three-letter command; the cast
		// to short keeps only the low 16 bits of the size.
		addTo(s, shortToByteArray((short) paramList.size()));

		s.addAll(paramList);
		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		// Unlike sendC30, this method does not retry on a busy device; any JposException goes
		// straight to the caller.
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Start transaction
	 * 
	 * @param device
	 * @param amount
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 * 
	 */
	public void sendC30(VFForm device, long amount) throws UnsupportedEncodingException, JposException {
		try {

			byte[] cmd = "C30".getBytes();

			TlvArray tlv = new TlvArray();

			// One Calendar read supplies both the date and the time, so both describe the same
			// instant.
			Calendar c = Calendar.getInstance();

			// Calendar.MONTH is zero-based, hence the + 1; YEAR % 100 keeps the last two digits,
			// and each part is zero-padded to two digits.
			String fmtDate = String.format("%02d%02d%02d", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH));

			// Example: 09:05:30 gives "090530"; this digit string, not a number, is what
			// hexStringToByteArray receives below.
			String fmtTime = String.format("%02d%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(c.MINUTE),
					c.get(Calendar.SECOND));

			// Zero-padded to twelve digits, e.g. 1234 gives "000000001234"; an amount with more
			// than twelve digits widens the string instead of being cut.
			String fmtAmount = String.format("%012d", amount);

			// Every field goes under the same tag C1, so only their order tells them apart; moving
			// or removing any add call shifts the meaning of every field after it.
			tlv.addByte(C1, (byte) 0); // PIN

			tlv.addByte(C1, (byte) 1); // TransactionType

			tlv.add(C1, Ascii.hexStringToByteArray(fmtDate));
			tlv.add(C1, Ascii.hexStringToByteArray(fmtTime));

			tlv.addByte(C1, (byte) 0); // StartPinVerificationFlag

			tlv.addByte(C1, (byte) '1'); // NumberOfDisplayMessages, '1'

			// A zero-length C1 entry still occupies its slot in the positional sequence.
			tlv.add(C1, new byte[] {});

			// The amount digits go through hexStringToByteArray in the same way as the date and
			// time strings.
			tlv.add(C1, Ascii.hexStringToByteArray(fmtAmount));

			tlv.addInt(C1, 0); // NumberOfTagsRequired

			List<Byte> paramList = tlvParser.serialize(tlv);

			ArrayList<Byte> s = new ArrayList<Byte>();
			addTo(s, cmd);
			addTo(s, shortToByteArray((short) paramList.size()));

			s.addAll(paramList);
			log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

			String fullCmd = new String(convert(s), "ISO-8859-1");
			device.directIO(100, null, fullCmd);
		} catch (JposException e) {
			// Only a busy-device exception is retried: after 300 ms the method calls itself, which
			// rebuilds the frame and so takes a fresh date and time. Any other JposException goes
			// to the caller.
			if (e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")) {
				try {
					Thread.sleep(300);
				} catch (Exception e1) {
				}
				sendC30(device, amount);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Process terminal CVM
	 * 
	 * @param device
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 * 
	 */
	public void sendS95(VFForm device) throws UnsupportedEncodingException, JposException {
		try {
			// The frame is just the command code, with no length and no payload.
			byte[] cmd = "S95".getBytes();

			ArrayList<Byte> s = new ArrayList<Byte>();
			addTo(s, cmd);

			log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

			String fullCmd = new String(convert(s), "ISO-8859-1");
			device.directIO(100, null, fullCmd);
		} catch (JposException e) {
			// The retry is chosen by matching text in the exception's toString, so it depends on
			// the exact class name and message wording the JavaPOS layer produces.
			if (e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")) {
				try {
					Thread.sleep(300);
				} catch (Exception e1) {
				}
				// Each busy retry is a recursive call made after a 300 ms sleep, and it keeps
				// recursing for as long as the device stays busy.
				sendS95(device);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Complete transaction (send online AC)
	 * 
	 * @param device
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD01(VFForm device) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D01".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// A single ASCII "1" follows the command; this frame has no length field and no busy
		// retry.
		addTo(s, "1".getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Start dialog with user
	 * 
	 * @param device
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS22(VFForm device) throws UnsupportedEncodingException, JposException {

		// Bare command code with no payload.
		byte[] cmd = "S22".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Ask external application to complete transaction via C32 message
	 * 
	 * @param device
	 * @param amount
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendC32(VFForm device, long amount) throws UnsupportedEncodingException, JposException {
		try {
			byte[] cmd = "C32".getBytes();

			TlvArray tlv = new TlvArray();

			ArrayList<Byte> tagsRequired = new ArrayList<Byte>();

			// The list holds the bytes of TAG_UNPREDICTABLE_NUMBER from longToByteArrayWithoutNSB,
			// and it ends up as the value of the E1 entry below.
			addTo(tagsRequired, longToByteArrayWithoutNSB(TAG_UNPREDICTABLE_NUMBER));

			// The long amount is narrowed to int, so it must fit in 32 bits or its high bits are
			// dropped. As in sendC30, the C1 fields are read by position, and the E1 tag list
			// comes last.
			tlv.addInt(C1, (int) amount);  // amount
			tlv.addInt(C1, 0); // cashback
			tlv.addByte(C1, (byte) 0); // TransactionType, 0 = purchase
			tlv.addByte(C1, (byte) 0); // PinVerificationProcessed
			tlv.addByte(C1, (byte) 0); // NumberofTagsToRemove
			tlv.add(E1, convert(tagsRequired));

			List<Byte> paramList = tlvParser.serialize(tlv);

			ArrayList<Byte> s = new ArrayList<Byte>();
			addTo(s, cmd);
			addTo(s, shortToByteArray((short) paramList.size()));

			s.addAll(paramList);
			log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

			String fullCmd = new String(convert(s), "ISO-8859-1");
			device.directIO(100, null, fullCmd);
		} catch (JposException e) {
			if (e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")) {
				try {
					Thread.sleep(300);
				} catch (Exception e1) {
				}
				// The retry passes the same amount, so the rebuilt frame is identical.
				sendC32(device, amount);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Service the user ( U01 )
	 * 
	 * @param device
	 * @param tags
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendU01(VFForm device, TlvArray tags) throws UnsupportedEncodingException, JposException {
		try {
			byte[] cmd = "U01".getBytes();

			ArrayList<Byte> s = new ArrayList<Byte>();
			addTo(s, cmd);

			// A single byte 0x0B sits between the command and the TLV block; unlike sendC30 and
			// sendC34, this frame has no length field.
			addTo(s, new byte[] { 0x0B });

			TlvArray tlv = new TlvArray();

			// The caller's TLVs are serialized first, and the bytes become the value of one C1
			// entry, so the frame carries a TLV block nested inside a C1 wrapper.
			tlv.add(C1, convert(tlvParser.serialize(tags)));

			List<Byte> paramList = tlvParser.serialize(tlv);

			s.addAll(paramList);
			log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

			String fullCmd = new String(convert(s), "ISO-8859-1");
			device.directIO(100, null, fullCmd);
		} catch (JposException e) {
			if (e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")) {
				try {
					Thread.sleep(300);
				} catch (Exception e1) {
				}
				// The retry reuses the same TlvArray, which is serialized again from scratch.
				sendU01(device, tags);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Complete transaction via C34 message
	 * 
	 * @param device
	 * @param authorised
	 * @param tags
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendC34(VFForm device, int authorised, TlvArray tags) throws UnsupportedEncodingException, JposException {
		try {
			byte[] cmd = "C34".getBytes();

			TlvArray tlv = new TlvArray();

			// A null tag set is replaced by an empty TlvArray, so serialization still produces an
			// E1 entry; this replaced value is also what a busy retry passes on.
			if (tags == null) {
				tags = new TlvArray();
			}

			// The int is narrowed to one byte: 1 stays 1, while 256 would become 0.
			tlv.addByte(C1, (byte) authorised);

			tlv.addByte(C1, (byte) 1); // NumberOfDisplayMessages

			// The tags are serialized here only to log their byte count; the next line serializes
			// them again for the frame.
			log.debug("Length of bytes with more than one script: " + convert(tlvParser.serialize(tags)).length);

			tlv.add(E1, convert(tlvParser.serialize(tags)));

			List<Byte> paramList = tlvParser.serialize(tlv);

			ArrayList<Byte> s = new ArrayList<Byte>();
			addTo(s, cmd);
			addTo(s, shortToByteArray((short) paramList.size()));

			s.addAll(paramList);
			log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

			String fullCmd = new String(convert(s), "ISO-8859-1");
			device.directIO(100, null, fullCmd);
		} catch (JposException e) {
			if (e.toString().contains("jpos.JposException: Invalid device state: JPOS_S_BUSY")) {
				try {
					Thread.sleep(300);
				} catch (Exception e1) {
				}
				sendC34(device, authorised, tags);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Send request to receive keys
	 * @param device
	 * @param keysRequest
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS84(VFForm device, KeysReques keysRequest) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "S84".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The three key strings are joined by FS, with no trailing separator and no length field;
		// a null from any getter throws NullPointerException before anything is sent.
		addTo(s, keysRequest.getTKME().getBytes());
		addTo(s, FS);
		addTo(s, keysRequest.getTKPE().getBytes());
		addTo(s, FS);
		addTo(s, keysRequest.getTMAC().getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}
	
	/**
	 * Request to get serial number
	 * @param device
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void send72(VFForm device) throws UnsupportedEncodingException, JposException {

		// Two-character command with no parameters.
		byte[] cmd = "72".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}
	
	/**
	 * Send DataMAC
	 * @param device
	 * @param dataMAC
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS66(VFForm device, String dataMAC) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "S66".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The MAC text follows the command directly, with no separator and no length, and
		// getBytes() encodes it in the platform default charset.
		addTo(s, dataMAC.getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Send I02 message. Can be used to acknowledge chip card removal request
	 * 
	 * @param device
	 * @throws JposException
	 */
	public void sendI02(VFForm device) throws JposException {

		// A fixed four-character literal is sent, so no byte list or hex log is built; only the
		// info line follows the send.
		device.directIO(100, null, "I020");
		log.info("Card remove request begun");

	}

	/**
	 * Send D10 - to retrieve tables from VeriFone
	 * 
	 * @param device
	 * @param estTable
	 * @param recordNumber
	 * @param fieldRetrive
	 * @param condition
	 * @param length
	 * @param FldS
	 * @param FieldValue
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD10(VFForm device, int estTable, int recordNumber, int fieldRetrive, int condition, int length,
			String FldS, String FieldValue) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D10".getBytes();

		ArrayList<Byte> paramList = new ArrayList<Byte>();
		// Each number is zero-padded decimal of fixed width. For example, estTable 1, recordNumber
		// 5, fieldRetrive 12, condition 0 and length 20 give "01", "005", "012", "00" and "020". A
		// value too large for its width widens that field and shifts every later one.
		addTo(paramList, String.format("%02d", estTable).getBytes());
		addTo(paramList, String.format("%03d", recordNumber).getBytes());
		addTo(paramList, String.format("%03d", fieldRetrive).getBytes());
		addTo(paramList, String.format("%02d", condition).getBytes());
		addTo(paramList, String.format("%03d", length).getBytes());
		// FldS and FieldValue go in raw, with no separator between them and no encoded lengths.
		addTo(paramList, FldS.getBytes());
		addTo(paramList, FieldValue.getBytes());
		// FS ends the frame.
		addTo(paramList, FS);

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// No length field precedes the parameters, unlike sendD11.
		s.addAll(paramList);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Send D11 - to send CAPKs to vOS
	 * 
	 * @param device
	 * @param rid
	 * @param pk
	 * @param modulus
	 * @param exponent
	 * @param checksum
	 * @param expiryDate
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD11(VFForm device, String rid, String pk, String modulus, String exponent, String checksum,
			String expiryDate) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D11".getBytes();

		ArrayList<Byte> paramList = new ArrayList<Byte>();
		// rid and pk are prefixed by their char count, which equals their byte count only when
		// getBytes() yields one byte per char.
		addTo(paramList, String.format("%03d", rid.length()).getBytes());
		addTo(paramList, rid.getBytes());

		addTo(paramList, String.format("%03d", pk.length()).getBytes());
		addTo(paramList, pk.getBytes());

		// Modulus and exponent arrive as hex text and are converted to bytes first; the
		// three-digit prefix counts the converted bytes, not the hex characters.
		byte[] modBin = hexStringToByteArray(modulus);
		addTo(paramList, String.format("%03d", modBin.length).getBytes());
		addTo(paramList, modBin);

		byte[] expBin = hexStringToByteArray(exponent);
		addTo(paramList, String.format("%03d", expBin.length).getBytes());
		addTo(paramList, expBin);

		// The checksum has no length prefix of its own; a null checksum leaves it out.
		if (checksum != null) {
			byte[] checksumBin = hexStringToByteArray(checksum);
			addTo(paramList, checksumBin);
		}

		// The expiry date is added only when non-null, preceded by FS.
		if (expiryDate != null) {
			addTo(paramList, FS);
			addTo(paramList, expiryDate.getBytes());
		}

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The outer length covers all parameter bytes, including the optional checksum and expiry
		// date.
		addTo(s, shortToByteArray((short) paramList.size()));
		s.addAll(paramList);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Send D12 - EMV communication test
	 * 
	 * @param device
	 * @throws JposException
	 */
	public void sendD12(VFForm device) throws JposException {

		// Fixed literal frame, sent with no retry and no logging.
		device.directIO(100, null, "D1200");
	}

	/**
	 * Send D13 - to send AIDs to vOS
	 * 
	 * @param device
	 * @param rec
	 * @param aid
	 * @param supportedAid
	 * @param partialNameMatching
	 * @param termAvn
	 * @param secondTermAvn
	 * @param recommendedAidName
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD13(VFForm device, int rec, int aid, String supportedAid, boolean partialNameMatching,
			String termAvn, String secondTermAvn, String recommendedAidName) throws UnsupportedEncodingException,
			JposException {

		// Only aid is range-checked; rec is formatted as given, so a rec above 99 widens its
		// field.
		if (aid < 1) {
			throw new IllegalArgumentException("AID must be greater than 0");
		}

		byte[] cmd = "D13".getBytes();

		String strRec = String.format("%02d", rec);
		String strAid = String.format("%02d", aid);
		// Arrays.copyOf truncates or zero-pads to exactly 32 bytes, e.g. a 14-byte AID string is
		// followed by 18 zero bytes; the fixed width keeps every later field at a fixed offset.
		byte[] bSupportedAid = Arrays.copyOf(supportedAid.getBytes(), 32);

		// (02)0x01=partial name matching, (02)0x02=full name matching, (02)0x00,
		// (02)0x00
		byte[] bFlags = new byte[4];
		bFlags[0] = (byte) (partialNameMatching ? 0x01 : 0x02);
		bFlags[1] = 0x00;
		bFlags[2] = 0x00;
		bFlags[3] = 0x00;

		// The same fixed-width rule gives 6, 6 and 16 bytes, so the part after the command is 2 +
		// 2 + 32 + 4 + 6 + 6 + 16 = 68 bytes when rec and aid stay below 100.
		byte[] bTermAvn = Arrays.copyOf(termAvn.getBytes(), 6);
		byte[] bSecondTermAvn = Arrays.copyOf(secondTermAvn.getBytes(), 6);
		byte[] bRecommendedAidName = Arrays.copyOf(recommendedAidName.getBytes(), 16);

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, strRec.getBytes());
		addTo(s, strAid.getBytes());
		addTo(s, bSupportedAid);
		addTo(s, bFlags);
		addTo(s, bTermAvn);
		addTo(s, bSecondTermAvn);
		addTo(s, bRecommendedAidName);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Used to send Merchant Configuration Table to vOS
	 * 
	 * @param device
	 * @param settings
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD14(VFForm device, MvtEntry settings) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D14".getBytes();

		// 402 bytes is exactly the total of the fields below when the record number formats to two
		// hex digits (0x00–0xFF); a wider record number makes a later put throw
		// BufferOverflowException.
		ByteBuffer paramLis = ByteBuffer.allocate(402);
		// Little-endian order affects only putShort and putInt: a floor limit of 5000 (0x1388) is
		// written as 88 13 00 00, and the text fields are unaffected.
		paramLis.order(ByteOrder.LITTLE_ENDIAN);

		// The record number goes as two uppercase hex characters, e.g. 10 gives "0A".
		paramLis.put(String.format("%02X", settings.getRecordNumber()).getBytes());
		paramLis.putShort(settings.getSchemaRef());
		paramLis.putShort(settings.getIssuerRef());
		// Booleans are written as a two-byte little-endian 1 or 0.
		paramLis.putShort((short) (settings.isTrmDataPresent() ? 1 : 0));
		paramLis.putShort(settings.getTargetRsPercent());
		paramLis.putInt(settings.getFloorLimit());
		paramLis.putInt(settings.getRsThreshold());
		paramLis.putShort(settings.getMaxTargetRsPercent());
		paramLis.putShort((short) (settings.isMerchantForceOnlineFlag() ? 1 : 0));
		paramLis.putShort((short) (settings.isBlackListCardSupportedFlag() ? 1 : 0));
		paramLis.putShort((short) (settings.isFallbackAllowedFlag() ? 1 : 0));
		// Text fields are zero-padded or truncated to their slot width by Arrays.copyOf.
		paramLis.put(Arrays.copyOf(settings.getTacDefault().getBytes(), 12));
		paramLis.put(Arrays.copyOf(settings.getTacDenial().getBytes(), 12));
		paramLis.put(Arrays.copyOf(settings.getTacOnline().getBytes(), 12));
		paramLis.put(Arrays.copyOf(settings.getDefaultTdol().getBytes(), 66));
		paramLis.put(Arrays.copyOf(settings.getDefaultDdol().getBytes(), 66));
		paramLis.putShort(settings.getNextRecord());
		paramLis.putShort((short) (settings.isAutoSelectApplication() ? 1 : 0));
		paramLis.putInt(settings.getEmvCounter());
		// Example: country code 124 gives "0124" followed by two zero bytes to fill the six-byte
		// slot.
		paramLis.put(Arrays.copyOf(String.format("%04d", settings.getCountryCode()).getBytes(), 6));
		paramLis.put(Arrays.copyOf(String.format("%04d", settings.getCurrencyCode()).getBytes(), 6));
		// Capabilities are uppercase hex text, e.g. 0x1234 gives "001234", padded with zero bytes
		// to 8.
		paramLis.put(Arrays.copyOf(String.format("%06X", settings.getTerminalCapabilities()).getBytes(), 8));
		paramLis.put(Arrays.copyOf(String.format("%010X", settings.getAdditionalTerminalCapabilities()).getBytes(), 12));
		paramLis.put(Arrays.copyOf(String.format("%02X", settings.getTerminalType()).getBytes(), 4));
		// These two values are fixed rather than taken from settings, and each is zero-padded to
		// its slot.
		paramLis.put(Arrays.copyOf(String.format("%02d", 53).getBytes(), 6));
		paramLis.put(Arrays.copyOf(String.format("%02d", 52).getBytes(), 4));
		paramLis.put(Arrays.copyOf(String.format("%08d", settings.getTerminalId()).getBytes(), 9));
		paramLis.put(Arrays.copyOf(String.format("%010d", settings.getMerchantId()).getBytes(), 16));
		paramLis.put(Arrays.copyOf(String.format("%06d", settings.getAcquirerId()).getBytes(), 14));
		paramLis.put(Arrays.copyOf(String.format("%02X", settings.getCapkIndex()).getBytes(), 3));
		paramLis.put(Arrays.copyOf((settings.isPinBypassFlag() ? "1" : "0").getBytes(), 2));
		paramLis.put(Arrays.copyOf(String.format("%03d", settings.getPinTimeout()).getBytes(), 4));
		paramLis.put(Arrays.copyOf(String.format("%01X", settings.getPinFormat()).getBytes(), 2));
		paramLis.put(Arrays.copyOf(String.format("%01d", settings.getPinScriptNumber()).getBytes(), 2));
		paramLis.put(Arrays.copyOf(String.format("%01d", settings.getPinMacroNumber()).getBytes(), 3));
		paramLis.put(Arrays.copyOf(String.format("%01d", settings.getPinDerivKeyFlag()).getBytes(), 2));
		paramLis.put(Arrays.copyOf(String.format("%01d", settings.getPinDerivMacroNumber()).getBytes(), 3));
		paramLis.put(Arrays.copyOf(String.format("%01d", settings.isCardStatusDisplayFlag() ? 1 : 0).getBytes(), 2));
		paramLis.putShort(settings.getTermCurExp());
		paramLis.putShort(settings.getIssuerAcquirerFlag());
		paramLis.putShort((short) (settings.isNoDisplaySupportFlag() ? 1 : 0));
		paramLis.putShort((short) (settings.isModifyCandidateListFlag() ? 1 : 0));
		paramLis.put(Arrays.copyOf(settings.getStringRfu1().getBytes(), 26));
		paramLis.put(Arrays.copyOf(settings.getStringRfu2().getBytes(), 26));
		paramLis.put(Arrays.copyOf(settings.getStringRfu3().getBytes(), 26));
		paramLis.putShort(settings.getRfu1());
		paramLis.putShort(settings.getRfu2());
		paramLis.putShort(settings.getRfu3());

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// position() equals the number of bytes written, which is the length sent.
		addTo(s, shortToByteArray((short) paramLis.position()));

		byte[] ary = new byte[paramLis.position()];
		// rewind moves the position back to 0 so that get copies from the start; without it, get
		// would read past the written data and throw BufferUnderflowException.
		paramLis.rewind();
		paramLis.get(ary);

		addTo(s, ary);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Used to set Electronic Signature Terminal (TermMvt)
	 * 
	 * @param device
	 * @param settings
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD15(VFForm device, EstEntry settings) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D15".getBytes();

		ArrayList<Byte> paramList = new ArrayList<Byte>();
		// The record number is two-digit decimal text, while the transaction count is raw bytes
		// from intToByteArray.
		addTo(paramList, String.format("%02d", settings.getRecordNumber()).getBytes());
		addTo(paramList, intToByteArray(settings.getTransactionsNumber()));
		// Text fields are fixed at 36, 11 and 32 bytes, zero-padded or truncated.
		addTo(paramList, Arrays.copyOf(settings.getSchemaLabel().getBytes(), 36));
		addTo(paramList, Arrays.copyOf(settings.getRid().getBytes(), 11));
		addTo(paramList, Arrays.copyOf(settings.getCsnList().getBytes(), 32));
		// The EMV table record bytes are copied in reverse order, e.g. [a, b, c, d] becomes [d, c,
		// b, a], so this field's byte order is the opposite of the transaction count's written
		// above.
		byte mvt[] = intToByteArray(settings.getEmvTableRecord());
		byte mvtRever[] = new byte[mvt.length];
		int count = mvt.length - 1;
		for (int i = 0; i < mvtRever.length; i++) {
			mvtRever[i] = mvt[count];
			count--;
		}
		addTo(paramList, mvtRever);
		// The last field is fixed at 31 bytes.
		addTo(paramList, Arrays.copyOf(settings.getCsnListFile().getBytes(), 31));

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, shortToByteArray((short) paramList.size()));
		s.addAll(paramList);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Organize terminal table for receiving messages D14 and D15 records with
	 * the specified number
	 * 
	 * @param device
	 * @param table
	 * @param size
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD16(VFForm device, int table, int size) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D16".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// Example: table 3 and size 10 give the frame "D1603010".
		addTo(s, String.format("%02d", table).getBytes());
		addTo(s, String.format("%03d", size).getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Used to send MVT Table (contactless) to vOS
	 * 
	 * @param device
	 * @param settings
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD19(VFForm device, EmvtEntry settings) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D19".getBytes();

		ArrayList<Byte> paramList = new ArrayList<Byte>();
		// The record number is three-digit decimal text, and the group name is cut or zero-padded
		// to 20 bytes.
		addTo(paramList, String.format("%03d", settings.getRecordNumber()).getBytes());
		addTo(paramList, Arrays.copyOf(settings.getCtlsGroupName().getBytes(), 20));
		// Limits are written as plain decimal text with no leading zeros and then zero-padded to
		// 12 bytes, e.g. 2500 becomes "2500" plus eight zero bytes.
		addTo(paramList, Arrays.copyOf(Long.toString(settings.getCtlsFloorLimit()).getBytes(), 12));
		addTo(paramList, Arrays.copyOf(Long.toString(settings.getCtlsCvmLimit()).getBytes(), 12));
		addTo(paramList, Arrays.copyOf(Long.toString(settings.getCtlsTransactionLimit()).getBytes(), 12));
		// Only the first five bytes of longToByteArray's result are kept, or the result is
		// zero-padded to five bytes if it is shorter.
		addTo(paramList, Arrays.copyOf(longToByteArray(settings.getCtlsTacDefault()), 5));
		addTo(paramList, Arrays.copyOf(longToByteArray(settings.getCtlsTacDenial()), 5));
		addTo(paramList, Arrays.copyOf(longToByteArray(settings.getCtlsTacOnline()), 5));
		addTo(paramList, Arrays.copyOf(longToByteArray(settings.getVisaTerminalTransactionQualifier()), 5));
		addTo(paramList, String.format("%02d", settings.getMvtIndex()).getBytes());
		// Capabilities are uppercase hex text; unlike in sendD14, these fields and the codes below
		// are not padded to slot widths, so their length depends on the values.
		addTo(paramList, String.format("%06X", settings.getTerminalCapabilities()).getBytes());
		addTo(paramList, String.format("%010X", settings.getAdditionalTerminalCapabilities()).getBytes());
		addTo(paramList, String.format("%03d", settings.getCtlsCountryCode()).getBytes());
		addTo(paramList, String.format("%03d", settings.getCtlsCurrencyCode()).getBytes());

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, shortToByteArray((short) paramList.size()));
		s.addAll(paramList);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}
	
	/**
	 * Send D25 - Special parameters
	 * 
	 * @param device
	 * @param enableVisaDebit
	 * @param contactlessMode (0 - disable, 1 - QVSDC, 2 - ContactlessM, 4 - SPEEDPASS)
	 * @param enablePdol
	 * @param enableValueLinkContactless
	 * @param amexContactlessMode (0 = not, 1 = sup, 2 = sup prior AID, 3 = prompt, 4 = only, 6 = only prior, 7 = prompt, auto does not exist)
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendD25(VFForm device, boolean enableVisaDebit, int contactlessMode, boolean enablePdol, boolean enableValueLinkContactless, int amexContactlessMode) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "D25".getBytes();
		// The string is eight single hex digits followed by eight literal zeros. Example: visa
		// debit on, contactlessMode 1, PDOL off, value-link off, amexContactlessMode 3 and the
		// model flag true give "1100030200000000". A mode above 15 prints two digits and lengthens
		// the string.
		String str = String.format("%01X%01X%01X%01X%01X%01X%01X%01X00000000", 
				(enableVisaDebit ? 1 : 0), 
				contactlessMode, 
				(enablePdol ? 1 : 0), 
				(enableValueLinkContactless ? 1 : 0),
				0,
				amexContactlessMode,
				0,
				modelLocator.model.getDefaultToCommonDebitBolean().getValue() ? 2 : 0);
		
		// This length check runs only when the JVM has assertions enabled.
		assert(str.length() == 16);

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, str.getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Retreive tag
	 * 
	 * @param device
	 * @param tag
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendC20(VFForm device, long tag) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "C2001".getBytes();

		// A tag rendered as two hex characters is left-padded to four, e.g. "AB" becomes "00AB";
		// longer renderings are sent as they are, after the fixed "C2001" prefix.
		String tagStr = toHexStringBytewise(tag);
		if (tagStr.length() == 2) {
			tagStr = "00" + tagStr;
		}

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, tagStr.getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Put TLV in VeriFone environment
	 * 
	 * @param device
	 * @param array
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendC21(VFForm device, TlvArray array) throws UnsupportedEncodingException, JposException {

		byte cmd[] = "C21".getBytes();

		List<Byte> paramList = tlvParser.serialize(array);

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The entry count goes as two-digit decimal, followed by the serialized TLVs as hex text
		// rather than raw bytes; more than 99 entries widens the count field.
		addTo(s, String.format("%02d", array.size()).getBytes());
		addTo(s, byteArrayToHexString(convert(paramList), false).getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}
	
	/**
	 * Add a Diffie-Hellman Cipher Text to TLV
	 * @param device
	 * @param id two-byte identifier
	 * @param array
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendC25(VFForm device, String id, TlvArray array) throws UnsupportedEncodingException, JposException {

		byte cmd[] = "C25".getBytes();
				
		List<Byte> paramList = tlvParser.serialize(array);
		byte[] p = convert(paramList);
		// The id is checked after serialization but before any frame is built, and it must encode
		// to exactly two bytes.
		if (id.getBytes().length != 2)
			throw new IllegalArgumentException("id length invalid");
		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, id.getBytes());  // id
		addTo(s, "1".getBytes()); // encrypted
		addTo(s, "01".getBytes()); // source-format
		// The three-digit length counts the raw serialized bytes, while the data that follows is
		// their hex-text rendering.
		addTo(s, String.format("%03d",paramList.size()).getBytes()); // length
		addTo(s, byteArrayToHexString(p, false).getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Start new transaction
	 * 
	 * @param device
	 * @param seconds
	 * @param amount
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS20(VFForm device, int seconds, Long amount) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "S20".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// Example: 30 seconds and amount 1500 give "S20030", FS, "1500"; a null amount sends only
		// the timeout.
		addTo(s, String.format("%03d", seconds).getBytes());
		if (amount != null) {
			addTo(s, FS);
			addTo(s, Long.toString(amount).getBytes());
		}

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Send S16 command(Transactional Commercial card data)
	 * 
	 * @param device
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS16(VFForm device) throws UnsupportedEncodingException, JposException {
		byte[] cmd = "S16".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, "0".getBytes()); // customer code
		addTo(s, FS);
		// These four values follow each other with no FS between them, so this field carries
		// "0001".
		addTo(s, "0".getBytes()); // invoice number
		addTo(s, "0".getBytes()); // order date
		addTo(s, "0".getBytes()); // tax amount
		addTo(s, "1".getBytes()); // local tax
		addTo(s, FS);
		addTo(s, "0".getBytes()); // product description
		addTo(s, FS);
		addTo(s, "0".getBytes()); // line count
		addTo(s, FS);
		addTo(s, "999".getBytes()); // tax treatment code

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);

	}

	/**
	 * 
	 * Send Line Item Data to VeriFone
	 * 
	 * @param device
	 * @param amount
	 * @param cardNumber
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS23(VFForm device, String amount, String cardNumber) throws UnsupportedEncodingException,
			JposException {
		byte[] cmd = "S23".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The fields by FS position are "0", "0", "02", the amount, the card number, a fixed
		// literal, an empty field made by two FS in a row, "1", and then the same literal again.
		addTo(s, "0".getBytes());
		addTo(s, FS);
		addTo(s, "0".getBytes());
		addTo(s, FS);
		addTo(s, "02".getBytes());
		addTo(s, FS);
		// amount and cardNumber are inserted as given; a null for either throws
		// NullPointerException before anything is sent.
		addTo(s, amount.getBytes());
		addTo(s, FS);
		addTo(s, cardNumber.getBytes());
		addTo(s, FS);
		addTo(s, "1*10203040*15202530".getBytes());
		addTo(s, FS);
		addTo(s, FS);
		addTo(s, "1".getBytes());
		addTo(s, FS);
		addTo(s, "1*10203040*15202530".getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);

	}

	/**
	 * Send Line Item Data to VeriFone for Tip
	 * 
	 * @param device
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendS23Tip(VFForm device) throws UnsupportedEncodingException, JposException {
		byte[] cmd = "S23".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		addTo(s, "0".getBytes());
		addTo(s, FS);
		addTo(s, "0".getBytes());
		addTo(s, FS);
		// Same layout as sendS23, but with "05" in the third field and the amount and card fields
		// left empty by back-to-back FS bytes; the frame ends with four FS bytes.
		addTo(s, "05".getBytes());
		addTo(s, FS);
		addTo(s, FS);
		addTo(s, FS);
		addTo(s, "1*10203040*15202530".getBytes());
		addTo(s, FS);
		addTo(s, FS);
		addTo(s, FS);
		addTo(s, FS);

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Set up PIN parameters
	 * 
	 * @param device
	 * @param cardNumber
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendZ62(VFForm device, String cardNumber) throws UnsupportedEncodingException, JposException {

		byte[] cmd = "Z62".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();

		addTo(s, cmd);
		// The card number follows a '.' byte directly after the command.
		addTo(s, dot);
		addTo(s, cardNumber.getBytes());
		addTo(s, FS);
		// These four pieces are concatenated into one field, with no separator between them.
		addTo(s, "04".getBytes()); // flag for aditional msg on screen
		addTo(s, "12".getBytes()); // length of aditional msg
		addTo(s, "Y".getBytes()); // flag for scroll msg
		addTo(s, "Please enter PIN".getBytes());
		addTo(s, FS);
		// This appends nothing, so the FS bytes on either side leave an empty field.
		addTo(s, "".getBytes());
		addTo(s, FS);
		addTo(s, "Thank you".getBytes()); // Promt

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);

	}

	/**
	 * Build S00 frame
	 * 
	 * @param device
	 * @param fallback
	 */
	public void sendS00(VFForm device, Boolean fallback) {
		byte[] cmd = "S00".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);

		// A null fallback leaves just the command code; otherwise FS, "0", and then "1" or "0" for
		// the flag follow.
		if (fallback != null) {
			addTo(s, FS);
			addTo(s, "0".getBytes());
			addTo(s, (fallback ? "1" : "0").getBytes());
		}

	}

	/**
	 * Send M40 to retreive varibale value
	 * 
	 * @param device
	 * @param variableNames
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendM40(VFForm device, String... variableNames) throws UnsupportedEncodingException, JposException {

		// At least one name is required, and each name is preceded by FS, e.g. ("A", "B") gives
		// "M40", FS, "A", FS, "B".
		if (variableNames.length == 0) {
			throw new IllegalArgumentException("Empty variable set");
		}

		byte[] cmd = "M40".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);

		for (String var : variableNames) {
			addTo(s, FS);
			addTo(s, var.getBytes());
		}

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);
	}

	/**
	 * Write new variable in VeriFone
	 * 
	 * @param device
	 * @param variable
	 * @param value
	 * @throws UnsupportedEncodingException
	 * @throws JposException
	 */
	public void sendM41(VFForm device, String variable, String value) throws UnsupportedEncodingException, JposException {
		byte[] cmd = "M41".getBytes();

		ArrayList<Byte> s = new ArrayList<Byte>();
		addTo(s, cmd);
		// The frame is "M41", FS, name, FS, value, with no trailing separator.
		addTo(s, FS);
		addTo(s, variable.getBytes());
		addTo(s, FS);
		addTo(s, value.getBytes());

		log.debug("Frame sent: " + byteArrayToHexString(convert(s), true));

		String fullCmd = new String(convert(s), "ISO-8859-1");
		device.directIO(100, null, fullCmd);

	}

	/**
	 * Cancel current transaction
	 * 
	 * @param device
	 * @throws JposException
	 */
	public void sendE06(VFForm device) throws JposException {

		// Plain text command; it goes to directIO as is, without the ISO-8859-1 byte round trip,
		// since it carries no binary bytes.
		String fullCmd = "E06";
		log.debug("Frame sent: " + byteArrayToHexString(fullCmd.getBytes(), true));
		device.directIO(100, null, fullCmd);
	}

}
