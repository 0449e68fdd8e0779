/*
 * Turns card data read by a terminal into the fields of an MsrVO, writes a decoded view of EMV tag
 * data to the log, and builds an EMV terminal configuration from a provider plus a CSV key file.
 * fillVoFromCardData runs its fill steps in a fixed order, and later steps overwrite values that
 * earlier steps set, so chip tags win over magnetic tracks and encryption data wins over both for
 * track 2. The log decoding reads fixed lookup tables built once in static blocks. The
 * configuration path picks a provider by name and then reads the keys file from the ./res
 * directory. All state is static and either final or read-only, and the methods share nothing but
 * the VO or configuration object passed to them.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.KnownEmvTags;
import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.EmvCapkConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.vo.MsrVO;
import com.verifone.util.Ascii;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Static helpers only; every method works on the objects passed in and on lookup maps that are
 * never changed after class loading.
 */
public class EmvUtil {

  private static final Logger log = Logger.getLogger(EmvUtil.class);

  public static final String DEFAULT_EMV_CONFIGURATION_PROVIDER = "DefaultEmvProvider";

  /**
   * Shifts the wanted bit down to position 0 and tests it, so bit 7 is the most significant bit of
   * a byte; a byte passed in widens to a long with sign extension, but bits 0 to 7 keep their
   * values.
   */
  private static boolean checkBit(final long field, final int bit) {
    return (((field >> bit) & 0x1) == 0x1);
  }

  /**
   * item and bit are zero-based here but are logged one-based, so item 0, bit 7 prints as byte 1,
   * bit 8, matching how EMV tables number them.
   */
  private static void dumpBit(final byte[] field, final int item, final int bit, final String label) {
    // A value shorter than its expected length logs the missing byte instead of throwing, so a
    // truncated tag still gets the rest of its bits dumped.
    if (item >= field.length) {
      log.debug(String.format("%s (byte %d, bit %d): BYTE NOT PRESENT", label, item + 1, bit + 1));
      return;
    }
    final boolean set = checkBit(field[item], bit);
    // Don't clutter the log while RFU bits are not set
    if (set || !label.contains("RFU")) {
      log.debug(String.format("%s (byte %d, bit %d): %s", label, item + 1, bit + 1, set));
    }
  }

  /**
   * Logs every tag at info level, then decodes a fixed set of tags bit by bit at debug level; each
   * decoding block runs only if its tag is present, and a wrong length only adds a warning before
   * decoding what is there.
   */
  public static void dumpEmvData(final TlvArray tags) {
    for (final TlvData tag : tags) {
      final String tagStr = ArrayUtil.toHexStringBytewise(tag.getTag());
      final String desc = KnownEmvTags.getDescription(tag.getTag());
      final String value = Ascii.byteArrayToHexString(tag.getValue(), false);
      final String valStr = Ascii.FormatBinaryData(tag.getValue());
      String msg = String.format("Tag: %s - %s : %s (%s)", tagStr, desc, value, valStr);
      // The four tags that hold the track 2 equivalent, its discretionary data, the PAN or the PIN
      // are logged with the value replaced by a marker, keeping card numbers and PIN data out of
      // the info log.
      boolean unsafe = false;
      unsafe = unsafe || tag.getTag() == KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA;
      unsafe = unsafe || tag.getTag() == KnownEmvTags.TAG_TRACK2_DISCRETIONARY_DATA;
      unsafe = unsafe || tag.getTag() == KnownEmvTags.TAG_APPLICATION_PAN;
      unsafe = unsafe || tag.getTag() == KnownEmvTags.TAG_PIN;
      if (unsafe) {
        msg = String.format("Tag: %s - %s : <UNSAFE>", tagStr, desc);
      }
      log.info(msg);
    }
    // Authorisation Response Code
    final byte[] arc = tags.get(KnownEmvTags.TAG_AUTHORISATION_RESPONSE_CODE);
    if (arc != null) {
      if (arc.length != 2) {
        log.warn("Authorisation Response Code without 2 bytes, just found: " + arc.length);
      }
      final String tagName = "Authorisation Response Code: ";
      // The code is turned into text with the platform charset and looked up as two characters, so
      // bytes 0x30 0x30 read as "00" and give "Online approved"; any code not in the table logs
      // "Unknown ARC".
      final String msg = knownArcCodes.getOrDefault(new String(arc), "Unknown ARC");
      log.debug(tagName + msg);
    }
    // Cryptogram Information data
    final byte[] cid = tags.get(KnownEmvTags.TAG_CRYPTOGRAM_INFORMATION_DATA);
    if (cid != null && cid.length > 0) {
      final byte cidByte = cid[0];
      final String tagName = "Cryptogram Information data: ";
      // The top two bits pick the cryptogram type; the byte is widened to an int before masking,
      // so the result is always one of 0x00, 0x40, 0x80 or 0xC0, all of which are keys in the
      // table.
      final String cryptogramType = knownCidCryptogramTypes.getOrDefault(cidByte & 0xC0, "Unknown cryptogram type");
      log.debug(tagName + cryptogramType);
      // Bit 3 (mask 0x08) flags that an advice is required; only then is the reason code read.
      final boolean adviceRequired = (cidByte & (1 << 3)) != 0;
      log.debug(tagName + "Advice required: " + adviceRequired);
      if (adviceRequired) {
        // The low three bits give the reason; for CID 0x8A the type is 0x80 (ARQC), bit 3 is set,
        // and 0x8A & 0x07 = 2 gives "PIN try limit exceeded"; values 4 to 7 fall to the "Other RFU
        // value" text.
        final int reasonAdviceCode = (cidByte & 0x07);
        final String descHeader = tagName + "Reason/Advice code: ";
        final String reason = knownCidReasonAdviceCode.getOrDefault(reasonAdviceCode, "Other RFU value: " + reasonAdviceCode);
        log.debug(descHeader + reason);
      }
    }
    // Terminal Capabilities
    final byte[] tcaps = tags.get(KnownEmvTags.TAG_TERMINAL_CAPABILITIES);
    if (tcaps != null) {
      if (tcaps.length != 3) {
        log.warn("Terminal Capabilities without 3 bytes, just found: " + tcaps.length);
      }
      final String tagName = "Terminal Capabilities - Card data input capability - ";
      // Bits are listed from 7 down to 0 so the log reads in the same order as the byte's written
      // bit layout.
      dumpBit(tcaps, 0, 7, tagName + "Manual key entry");
      dumpBit(tcaps, 0, 6, tagName + "Magnetic stripe");
      dumpBit(tcaps, 0, 5, tagName + "IC with contacts");
      dumpBit(tcaps, 0, 4, tagName + "RFU");
      dumpBit(tcaps, 0, 3, tagName + "RFU");
      dumpBit(tcaps, 0, 2, tagName + "RFU");
      dumpBit(tcaps, 0, 1, tagName + "RFU");
      dumpBit(tcaps, 0, 0, tagName + "RFU");
      final String tagName1 = "Terminal Capabilities - CVM capability - ";
      dumpBit(tcaps, 1, 7, tagName1 + "Plaintext PIN for ICC verification");
      dumpBit(tcaps, 1, 6, tagName1 + "Enciphered PIN for online verification");
      dumpBit(tcaps, 1, 5, tagName1 + "Signature (paper)");
      dumpBit(tcaps, 1, 4, tagName1 + "Enciphered PIN for offline verification");
      dumpBit(tcaps, 1, 3, tagName1 + "No CVM required");
      dumpBit(tcaps, 1, 2, tagName1 + "RFU");
      dumpBit(tcaps, 1, 1, tagName1 + "RFU");
      dumpBit(tcaps, 1, 0, tagName1 + "RFU");
      final String tagName2 = "Terminal Capabilities - Security capability - ";
      dumpBit(tcaps, 2, 7, tagName2 + "SDA");
      dumpBit(tcaps, 2, 6, tagName2 + "DDA");
      dumpBit(tcaps, 2, 5, tagName2 + "Card Capture");
      dumpBit(tcaps, 2, 4, tagName2 + "RFU");
      dumpBit(tcaps, 2, 3, tagName2 + "CDA");
      dumpBit(tcaps, 2, 2, tagName2 + "RFU");
      dumpBit(tcaps, 2, 1, tagName2 + "RFU");
      dumpBit(tcaps, 2, 0, tagName2 + "RFU");
    }
    // Additional Terminal Capabilities
    final byte[] atcaps = tags.get(KnownEmvTags.TAG_ADDITIONAL_TERMINAL_CAPABILITIES);
    if (atcaps != null) {
      if (atcaps.length != 5) {
        log.warn("Additional Terminal Capabilities without 5 bytes, just found: " + atcaps.length);
      }
      final String tagName = "Additional Terminal Capabilities - Transaction type capability - ";
      dumpBit(atcaps, 0, 7, tagName + "Cash");
      dumpBit(atcaps, 0, 6, tagName + "Goods");
      dumpBit(atcaps, 0, 5, tagName + "Services");
      dumpBit(atcaps, 0, 4, tagName + "Cashback");
      dumpBit(atcaps, 0, 3, tagName + "RFU");
      dumpBit(atcaps, 0, 2, tagName + "RFU");
      dumpBit(atcaps, 0, 1, tagName + "RFU");
      dumpBit(atcaps, 0, 0, tagName + "RFU");
      final String tagName1 = "Additional Terminal Capabilities - Transaction type capability - ";
      dumpBit(atcaps, 1, 7, tagName1 + "Cash Deposit");
      dumpBit(atcaps, 1, 6, tagName1 + "RFU");
      dumpBit(atcaps, 1, 5, tagName1 + "RFU");
      dumpBit(atcaps, 1, 4, tagName1 + "RFU");
      dumpBit(atcaps, 1, 3, tagName1 + "RFU");
      dumpBit(atcaps, 1, 2, tagName1 + "RFU");
      dumpBit(atcaps, 1, 1, tagName1 + "RFU");
      dumpBit(atcaps, 1, 0, tagName1 + "RFU");
      final String tagName2 = "Additional Terminal Capabilities - Terminal data input capability - ";
      dumpBit(atcaps, 2, 7, tagName2 + "Numeric keys");
      dumpBit(atcaps, 2, 6, tagName2 + "Alphabetic and special characters keys");
      dumpBit(atcaps, 2, 5, tagName2 + "Command keys");
      dumpBit(atcaps, 2, 4, tagName2 + "Function keys");
      dumpBit(atcaps, 2, 3, tagName2 + "RFU");
      dumpBit(atcaps, 2, 2, tagName2 + "RFU");
      dumpBit(atcaps, 2, 1, tagName2 + "RFU");
      dumpBit(atcaps, 2, 0, tagName2 + "RFU");
      final String tagName3 = "Additional Terminal Capabilities - Terminal data output capability - ";
      dumpBit(atcaps, 3, 7, tagName3 + "Print, attendant");
      dumpBit(atcaps, 3, 6, tagName3 + "Print, cardholder");
      dumpBit(atcaps, 3, 5, tagName3 + "Display, attendant");
      dumpBit(atcaps, 3, 4, tagName3 + "Display, cardholder");
      dumpBit(atcaps, 3, 3, tagName3 + "RFU");
      dumpBit(atcaps, 3, 2, tagName3 + "RFU");
      dumpBit(atcaps, 3, 1, tagName3 + "Code table 10");
      dumpBit(atcaps, 3, 0, tagName3 + "Code table 11");
      final String tagName4 = "Additional Terminal Capabilities - Terminal data output capability - ";
      dumpBit(atcaps, 4, 7, tagName4 + "Code table 8");
      dumpBit(atcaps, 4, 6, tagName4 + "Code table 7");
      dumpBit(atcaps, 4, 5, tagName4 + "Code table 6");
      dumpBit(atcaps, 4, 4, tagName4 + "Code table 5");
      dumpBit(atcaps, 4, 3, tagName4 + "Code table 4");
      dumpBit(atcaps, 4, 2, tagName4 + "Code table 3");
      dumpBit(atcaps, 4, 1, tagName4 + "Code table 2");
      dumpBit(atcaps, 4, 0, tagName4 + "Code table 1");
    }
    // Application Interchange Profile
    final byte[] aip = tags.get(KnownEmvTags.TAG_APPLICATION_INTERCHANGE_PROFILE);
    // Unlike the other decoded tags, an empty AIP is skipped entirely rather than logging each
    // byte as not present.
    if (aip != null && aip.length > 0) {
      if (aip.length != 2) {
        log.warn("AIP without 2 bytes, just found " + aip.length);
      }
      final String tagName = "Application Interchange Profile - ";
      dumpBit(aip, 0, 7, tagName + "RFU");
      dumpBit(aip, 0, 6, tagName + "SDA supported");
      dumpBit(aip, 0, 5, tagName + "DDA supported");
      dumpBit(aip, 0, 4, tagName + "Cardholder Verification supported");
      dumpBit(aip, 0, 3, tagName + "Terminal Risk Management is to be performed");
      dumpBit(aip, 0, 2, tagName + "Issuer authentication is supported");
      dumpBit(aip, 0, 1, tagName + "RFU");
      dumpBit(aip, 0, 0, tagName + "CDA supported");
      dumpBit(aip, 1, 7, tagName + "Reserved for EMV Contactless");
      dumpBit(aip, 1, 6, tagName + "RFU");
      dumpBit(aip, 1, 5, tagName + "RFU");
      dumpBit(aip, 1, 4, tagName + "RFU");
      dumpBit(aip, 1, 3, tagName + "RFU");
      dumpBit(aip, 1, 2, tagName + "RFU");
      dumpBit(aip, 1, 1, tagName + "RFU");
      dumpBit(aip, 1, 0, tagName + "RFU");
    }
    // Transaction Status Information
    final byte[] tsi = tags.get(KnownEmvTags.TAG_TRANSACTION_STATUS_INFORMATION);
    if (tsi != null) {
      if (tsi.length != 2) {
        log.warn("TSI without 2 bytes, just found " + tsi.length);
      }
      final String tagName = "Transaction Status Information - ";
      dumpBit(tsi, 0, 7, tagName + "Offline data authentication was performed");
      dumpBit(tsi, 0, 6, tagName + "CVM was performed");
      dumpBit(tsi, 0, 5, tagName + "Card risk management was performed");
      dumpBit(tsi, 0, 4, tagName + "Issuer authentication was performed");
      dumpBit(tsi, 0, 3, tagName + "Terminal Risk Management was performed");
      dumpBit(tsi, 0, 2, tagName + "Script processing was performed");
      dumpBit(tsi, 0, 1, tagName + "RFU");
      dumpBit(tsi, 0, 0, tagName + "RFU");
      dumpBit(tsi, 1, 7, tagName + "RFU");
      dumpBit(tsi, 1, 6, tagName + "RFU");
      dumpBit(tsi, 1, 5, tagName + "RFU");
      dumpBit(tsi, 1, 4, tagName + "RFU");
      dumpBit(tsi, 1, 3, tagName + "RFU");
      dumpBit(tsi, 1, 2, tagName + "RFU");
      dumpBit(tsi, 1, 1, tagName + "RFU");
      dumpBit(tsi, 1, 0, tagName + "RFU");
    }
    // Terminal Verification Results
    final byte[] tvr = tags.get(KnownEmvTags.TAG_TERMINAL_VERIFICATION_RESULTS);
    if (tvr != null) {
      if (tvr.length != 5) {
        log.warn("TVR without 5 bytes, just found " + tvr.length);
      }
      final String tagName = "Terminal Verification Results - ";
      dumpBit(tvr, 0, 7, tagName + "Offline data authentication was not performed");
      dumpBit(tvr, 0, 6, tagName + "SDA failed");
      dumpBit(tvr, 0, 5, tagName + "ICC data missing");
      dumpBit(tvr, 0, 4, tagName + "Card appears on terminal exception file");
      dumpBit(tvr, 0, 3, tagName + "DDA failed");
      dumpBit(tvr, 0, 2, tagName + "CDA failed");
      dumpBit(tvr, 0, 1, tagName + "RFU");
      dumpBit(tvr, 0, 0, tagName + "RFU");
      dumpBit(tvr, 1, 7, tagName + "ICC and terminal have different application versions");
      dumpBit(tvr, 1, 6, tagName + "Expired application");
      dumpBit(tvr, 1, 5, tagName + "Application not yet effective");
      dumpBit(tvr, 1, 4, tagName + "Requested service not allowed for card product");
      dumpBit(tvr, 1, 3, tagName + "New card");
      dumpBit(tvr, 1, 2, tagName + "RFU");
      dumpBit(tvr, 1, 1, tagName + "RFU");
      dumpBit(tvr, 1, 0, tagName + "RFU");
      dumpBit(tvr, 2, 7, tagName + "Cardholder verification was not successful");
      dumpBit(tvr, 2, 6, tagName + "Unrecognised CVM");
      dumpBit(tvr, 2, 5, tagName + "PIN try limit exceeded");
      dumpBit(tvr, 2, 4, tagName + "PIN entry required and PIN pad not present or not working");
      dumpBit(tvr, 2, 3, tagName + "PIN entry required, PIN pad present, but PIN was not entered");
      dumpBit(tvr, 2, 2, tagName + "Online PIN entered");
      dumpBit(tvr, 2, 1, tagName + "RFU");
      dumpBit(tvr, 2, 0, tagName + "RFU");
      dumpBit(tvr, 3, 7, tagName + "Transaction exceeds floor limit");
      dumpBit(tvr, 3, 6, tagName + "Lower consecutive offline limit exceeded");
      dumpBit(tvr, 3, 5, tagName + "Upper consecutive offline limit exceeded");
      dumpBit(tvr, 3, 4, tagName + "Transaction selected randomly for online processing");
      dumpBit(tvr, 3, 3, tagName + "Merchant forced transaction online");
      dumpBit(tvr, 3, 2, tagName + "RFU");
      dumpBit(tvr, 3, 1, tagName + "RFU");
      dumpBit(tvr, 3, 0, tagName + "RFU");
      dumpBit(tvr, 4, 7, tagName + "Default TDOL used");
      dumpBit(tvr, 4, 6, tagName + "Issuer authentication failed");
      dumpBit(tvr, 4, 5, tagName + "Script processing failed before final GENERATE AC");
      dumpBit(tvr, 4, 4, tagName + "Script processing failed after final GENERATE AC");
      dumpBit(tvr, 4, 3, tagName + "RFU");
      dumpBit(tvr, 4, 2, tagName + "RFU");
      dumpBit(tvr, 4, 1, tagName + "RFU");
      dumpBit(tvr, 4, 0, tagName + "RFU");
    }
    // CVM List
    final byte[] cvmlist = tags.get(KnownEmvTags.TAG_CVM_LIST);
    if (cvmlist != null) {
      // A CVM list is 8 bytes of two amounts followed by 2-byte entries, so a valid length is even
      // once the 8 amount bytes are removed; these checks only warn and decoding goes on.
      if (cvmlist.length < 10) {
        log.warn("CVM List has less than 10 bytes");
      }
      if (cvmlist.length > 252) {
        log.warn("CVM List has more than 252 bytes");
      }
      if ((cvmlist.length - 8) % 2 != 0) {
        log.warn("CVM List has an invalid length: " + cvmlist.length);
      }
      // The first four bytes are amount X and the next four amount Y, which the conditions 0x06 to
      // 0x09 compare against.
      final byte[] cvmX = Arrays.copyOfRange(cvmlist, 0, 4);
      final byte[] cvmY = Arrays.copyOfRange(cvmlist, 4, 8);
      log.debug("CVM List X value (bytes 1 to 4): " + Ascii.byteArrayToHexString(cvmX, true));
      log.debug("CVM List Y value (bytes 5 to 8): " + Ascii.byteArrayToHexString(cvmY, true));
      // The loop stops while a full pair still fits, so an odd trailing byte is never read as half
      // an entry.
      for (int i = 8; i + 1 < cvmlist.length; i += 2) {
        // Bit 6 (0x40) of the method byte decides whether a failed method falls through to the
        // next entry; entry 0x42 0x03 has it set, names method 0x02 and condition 0x03 "If
        // terminal supports the CVM".
        final boolean applyNextOnUnsuccessful = (((cvmlist[i] >> 6) & 0x01) != 0);
        final String actionUns = applyNextOnUnsuccessful ? "use next CVM if this unsuccessful" : "fail if this is unsuccessful";
        final String mth = getCvmName(cvmlist[i]);
        final String when = getCvmCondition(cvmlist[i + 1]);
        log.debug("CVM List Entry (bytes " + (i + 1) + " to " + (i + 2) + "): " + mth + ", " + when + ", " + actionUns);
      }
    }
    // CVM Results
    final byte[] cvmr = tags.get(KnownEmvTags.TAG_CVM_RESULTS);
    if (cvmr != null) {
      if (cvmr.length != 3) {
        log.warn("CVM Results without 3 bytes, just found: " + cvmr.length);
      }
      // Each byte is decoded only if present, so a short CVM Results value logs the bytes it has
      // without indexing past the end.
      if (cvmr.length > 0) {
        final byte cvmByte = cvmr[0];
        final String tagName = "CVM Results (byte 1) CVM code: ";
        final String cvm = getCvmName(cvmByte);
        log.debug(tagName + cvm);
      }
      if (cvmr.length > 1) {
        final byte cvmByte = cvmr[1];
        final String tagName = "CVM Results (byte 2) CVM condition: ";
        final String cvm = getCvmCondition(cvmByte);
        log.debug(tagName + cvm);
      }
      if (cvmr.length > 2) {
        final byte cvmByte = cvmr[2];
        final String tagName = "CVM Results (byte 3) CVM result: ";
        // Only results 0, 1 and 2 have names; any other byte logs a bare "Unknown value" without
        // the tag prefix.
        if (cvmByte == 0) {
          log.debug(tagName + "Unknown");
        } else if (cvmByte == 1) {
          log.debug(tagName + "Failed");
        } else if (cvmByte == 2) {
          log.debug(tagName + "Successful");
        } else {
          log.debug("Unknown value");
        }
      }
    }
  }

  /**
   * The cast sign-extends, so condition bytes 0x80 to 0xFF become negative ints, never match a
   * key, and get the default text; for example 0x85 becomes -123.
   */
  private static String getCvmCondition(final byte value) {
    return knownCvmConditions.getOrDefault((int) value, "Reserved for use by individual payment systems");
  }

  /**
   * Masking with 0b111111 drops the top two bits, including the fall-through flag, so 0x5E and
   * 0x1E both map to "Signature (paper)"; an unmapped code reports the signed byte value in its
   * text.
   */
  private static String getCvmName(final byte value) {
    return knownCvmNames.getOrDefault(value & 0b111111, "Unknown CVM name for: " + value);
  }

  /**
   * Keys are the two-character text form of the Authorisation Response Code, compared exactly, so
   * case matters.
   */
  private static final Map<String, String> knownArcCodes;
  static {
    Map<String, String> tKnownArcCodes = new HashMap<>();
    tKnownArcCodes.put("00", "Online approved");
    tKnownArcCodes.put("10", "Online partial amount approved");
    tKnownArcCodes.put("Y1", "Offline approved");
    tKnownArcCodes.put("Z1", "Offline declined");
    tKnownArcCodes.put("Y3", "Unable to go online, offline approved");
    tKnownArcCodes.put("Z3", "Unable to go online, offline declined");
    knownArcCodes = Collections.unmodifiableMap(tKnownArcCodes);
  }

  /**
   * Keys are the CID byte with only its top two bits kept, matching the mask used when decoding.
   */
  private static final Map<Integer, String> knownCidCryptogramTypes;
  static {
    Map<Integer, String> tKnownCryptogramTypes = new HashMap<>();
    tKnownCryptogramTypes.put(0b11 << 6, "RFU");
    tKnownCryptogramTypes.put(0b00 << 6, "AAC");
    tKnownCryptogramTypes.put(0b01 << 6, "TC");
    tKnownCryptogramTypes.put(0b10 << 6, "ARQC");
    knownCidCryptogramTypes = Collections.unmodifiableMap(tKnownCryptogramTypes);
  }

  /**
   * Only reason codes 0 to 3 are named; the decoder supplies its own text for 4 to 7.
   */
  private static final Map<Integer, String> knownCidReasonAdviceCode;
  static {
    Map<Integer, String> tKnownCidReasonAdviceCode = new HashMap<>();
    tKnownCidReasonAdviceCode.put(0b000, "No information given");
    tKnownCidReasonAdviceCode.put(0b001, "Service not allowed");
    tKnownCidReasonAdviceCode.put(0b010, "PIN try limit exceeded");
    tKnownCidReasonAdviceCode.put(0b011, "Issuer authentication failed");
    knownCidReasonAdviceCode = Collections.unmodifiableMap(tKnownCidReasonAdviceCode);
  }

  /**
   * Keys cover 0x00 to 0x7F; higher condition bytes arrive as negative ints and use the caller's
   * default.
   */
  private static final Map<Integer, String> knownCvmConditions;
  static {
    Map<Integer, String> tKnownCvmConditions = new HashMap<>();
    tKnownCvmConditions.put(0x00, "Always");
    tKnownCvmConditions.put(0x01, "If unattended cash");
    tKnownCvmConditions.put(0x02, "If not unattended cash and not manual cash and not purchase with cashback");
    tKnownCvmConditions.put(0x03, "If terminal supports the CVM");
    tKnownCvmConditions.put(0x04, "If manual cash");
    tKnownCvmConditions.put(0x05, "If purchase with cashback");
    tKnownCvmConditions.put(0x06, "If transaction is in the application currency and is under X specified value");
    tKnownCvmConditions.put(0x07, "If transaction is in the application currency and is over X specified value");
    tKnownCvmConditions.put(0x08, "If transaction is in the application currency and is under Y specified value");
    tKnownCvmConditions.put(0x09, "If transaction is in the application currency and is over Y specified value");
    // Remaining values up to 0x7F are RFU
    for (int i = 0x0A; i < 0x80; i++) {
      tKnownCvmConditions.put(i, "RFU");
    }
    knownCvmConditions = Collections.unmodifiableMap(tKnownCvmConditions);
  }

  /**
   * Keys are the low six bits of the method byte; codes between 0x07 and 0x1D, and 0x20 to 0x3E,
   * have no entry and use the default text.
   */
  private static final Map<Integer, String> knownCvmNames;
  static {
    Map<Integer, String> tKnownCvmNames = new HashMap<>();
    tKnownCvmNames.put(0x00, "Fail CVM processing");
    tKnownCvmNames.put(0x01, "Plaintext PIN verification performed by ICC");
    tKnownCvmNames.put(0x02, "Enciphered PIN verified online");
    tKnownCvmNames.put(0x03, "Plaintext PIN verification performed by ICC and signature (paper)");
    tKnownCvmNames.put(0x04, "Enciphered PIN verification performed by ICC");
    tKnownCvmNames.put(0x05, "Enciphered PIN verification performed by ICC and signature (paper)");
    tKnownCvmNames.put(0x06, "Unknown reserved value for future use by EMV specification");
    tKnownCvmNames.put(0x1E, "Signature (paper)");
    tKnownCvmNames.put(0x1F, "No CVM required");
    tKnownCvmNames.put(0x3F, "No CVM performed");
    knownCvmNames = Collections.unmodifiableMap(tKnownCvmNames);
  }

  /**
   * Example: "%B1234567890123456^DOE/JOHN Q^2512101XYZ" gives group 2 "1234567890123456", group 3
   * "DOE/JOHN Q", group 4 "2512", group 5 "101" and group 6 "XYZ"; the name must be 2 to 26
   * characters with no '^' in it.
   */
  private static final Pattern regexTrack1 = Pattern.compile(
      "^%([A-Z])"                       // 1 Leading % + Track sentinel. + Format code
      + "(\\d+)[0-9A-Za-z]*"            // 2 PAN + don't care for the rest
      + "\\^([^\\^]{2,26})\\^"          // 3 ^ Name ^
      + "([0-9]{4}|\\^)"                // 4 Expiration Date yymm or ^
      + "([0-9]{3}|\\^)"                // 5 Service code or ^
      + "([^\\?]*)"                     // 6 Custom data
      + "(\\?\\w*)?");                  // 7 End Sentinel ? + optional LRC

  /**
   * Example: "1234567890123456=2512101XYZ" gives group 2 the PAN, group 3 "2512", group 4 "101"
   * and group 5 "XYZ"; anything up to a ';' at the start is swallowed by group 1.
   */
  private static final Pattern regexTrack2 = Pattern.compile(
      "^([^;]*;)?"                        // 1 > Leading ; + Track sentinel ignored
      + "(\\d+)[0-9A-Za-z]*="             // 2 PAN = + don't care for the rest
      + "(\\d{4})"                        // 3 Expiration Date YYMM
      + "(\\d{3})"                        // 4 Service code
      + "([^?]*)"                         // 5 Discretionary data
      + "(\\?\\w*)?");                    // 6 End Sentinel ? + optional LRC

  /**
   * Order matters: track 2 overwrites the PAN, expiry and service code taken from track 1, chip
   * tags overwrite those again and may rewrite both track fields, and encryption data last
   * replaces track 2 data.
   */
  public static void fillVoFromCardData(final MsrVO vo, final CardData card) {
    // Names are reset to empty strings so a card without any name source leaves them empty rather
    // than holding earlier values, and so the track 1 string built from tags contains no "null"
    // text.
    vo.setFirstName("");
    vo.setMiddleInitial("");
    vo.setSurname("");
    fillFromTrack1(vo, card);
    fillFromTrack2(vo, card);
    fillFromTrack3(vo, card);
    fillFromTags(vo, card);
    fillEncryptedData(vo, card);
  }

  private static void fillEncryptedData(final MsrVO vo, final CardData card) {
    // Any non-null algorithm marks the VO as encrypted; only the three names matched below,
    // ignoring case, also rewrite the track 2 data, and other names leave it as the earlier steps
    // set it.
    if (card.getEncryptionAlgorithm() != null) {
      vo.setEncripted(true);
      if (card.getEncryptionAlgorithm().equalsIgnoreCase("Transarmor")) {
        String track2 = new String(card.getTrack2());
        // The new track 2 value joins the raw card track 2 text, the algorithm name and the
        // encrypted data with '|' characters.
        String nt = String.format("%s|Transarmor|%s", track2, card.getEncryptedData());
        vo.setTrack2Data(nt.getBytes());
      } else if (card.getEncryptionAlgorithm().equalsIgnoreCase("Equinox")) {
        String track2 = new String(card.getTrack2());
        String nt = String.format("%s|Equinox|%s", track2, card.getEncryptedData());
        vo.setTrack2Data(nt.getBytes());
      } else if (card.getEncryptionAlgorithm().equalsIgnoreCase("Verifone PKI")) {
        String track2 = new String(card.getTrack2());
        String ekid = card.getEncryptionKeyId();
        // Each missing encrypted part becomes an empty string, so the joined value always has the
        // same number of '|' separated fields.
        String et1 = card.getEncryptedTrack1() != null ? new String(card.getEncryptedTrack1()) : "";
        String et2 = card.getEncryptedTrack2() != null ? new String(card.getEncryptedTrack2()) : "";
        String etlv = card.getEncryptedTlv() != null ? new String(card.getEncryptedTlv()) : "";
        // The doubled '%' in the format writes one literal '%' after the prefix.
        String nt = String.format("VERIFONE-PKI%%%s|%s|%s|%s|%s", track2, ekid, et1, et2, etlv);
        vo.setTrack2Data(nt.getBytes());
      }
    }
  }

  private static void fillFromTags(final MsrVO vo, final CardData card) {
    final TlvArray tags = card.getEmvTags();
    // A null tag array is checked at every lookup, so a card without chip data skips each step and
    // leaves the track-derived values in place.
    final byte[] holderName = tags != null ? tags.get(KnownEmvTags.TAG_CARDHOLDER_NAME) : null;
    if (holderName != null) {
      String strHolderName = "";
      try {
        // ISO-8859-1 maps each byte to one character and every Java platform is required to
        // support it, so the name decodes byte for byte; if decoding failed the name would stay
        // empty.
        strHolderName = new String(holderName, "ISO-8859-1");
      } catch (final UnsupportedEncodingException e) {
        log.error("Can not decode card holder name due unsupported encoding", e);
      }
      fillCardHolderName(strHolderName, vo);
    }
    final byte[] pan = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_PAN) : null;
    if (pan != null) {
      String accountNumber = Ascii.byteArrayToHexString(pan, false);
      // The PAN is stored as packed digits padded with 'F' nibbles, so the hex text is cut at the
      // first 'F'; bytes 12 34 56 78 90 12 34 5F give "123456789012345".
      final int idx = accountNumber.indexOf('F');
      if (idx != -1) {
        accountNumber = accountNumber.substring(0, idx);
      }
      vo.setAccountNumber(accountNumber);
    }
    final byte[] expiryDate = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_EXPIRATION_DATE) : null;
    if (expiryDate != null) {
      // The date, service code and PAN sequence number keep the hex text of their packed digits,
      // so an expiry of bytes 0x25 0x12 0x31 becomes "251231".
      final String expirationDate = Ascii.byteArrayToHexString(expiryDate, false);
      vo.setExpirationDate(expirationDate);
    }
    final byte[] serviceCode = tags != null ? tags.get(KnownEmvTags.TAG_SERVICE_CODE) : null;
    if (serviceCode != null) {
      final String svcCode = Ascii.byteArrayToHexString(serviceCode, false);
      vo.setServiceCode(svcCode);
    }
    final byte[] panSeq = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_PAN_SEQUENCE_NUMBER) : null;
    if (panSeq != null) {
      final String panSeqNum = Ascii.byteArrayToHexString(panSeq, false);
      vo.setPanSequenceNumber(panSeqNum);
    }
    final byte[] appName = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_LABEL) : null;
    if (appName != null) {
      // The label is decoded with the platform charset.
      final String appNameStr = new String(appName);
      vo.setApplicationName(appNameStr);
    }
    final byte[] appNamePrefered = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_PREFERED_NAME) : null;
    // The preferred name is only a fallback, used when the label left the application name null or
    // empty.
    if ((vo.getApplicationName() == null || vo.getApplicationName().equals("")) && appNamePrefered != null) {
      final String appNamePreferedStr = new String(appNamePrefered);
      vo.setApplicationName(appNamePreferedStr);
    }
    final byte[] appId = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_DEDICATED_FILENAME) : null;
    if (appId != null) {
      final String id = Ascii.byteArrayToHexString(appId, false);
      vo.setApplicationId(id);
    }
    final byte[] appIdTerminal = tags != null ? tags.get(KnownEmvTags.TAG_APPLICATION_ID) : null;
    // The terminal-side application id fills the id only when the dedicated file name tag did not.
    if ((vo.getApplicationId() == null || vo.getApplicationId().equals("")) && appIdTerminal != null) {
      final String id = Ascii.byteArrayToHexString(appIdTerminal, false);
      vo.setApplicationId(id);
    }
    final byte[] track2 = tags != null ? tags.get(KnownEmvTags.TAG_TRACK2_EQUIVALENT_DATA) : null;
    if (track2 != null) {
      String track2hex = Ascii.byteArrayToHexString(track2, false);
      // In the hex text a 'D' nibble separates the PAN from the rest, so part 0 is the PAN.
      final String[] track2parts = track2hex.split("D");
      // This gives the account number a value when neither the tracks nor the PAN tag set one,
      // which the equals check below needs to avoid a null dereference.
      if (vo.getAccountNumber() == null)
        vo.setAccountNumber(track2parts[0]);
      // Turning 'D' into '=' and dropping every 'F' gives track 2 text;
      // "1234567890123456D2512101000F" becomes "1234567890123456=2512101000".
      track2hex = track2hex.replace("D", "=").replace("F", "");
      // The PAN from this tag always wins over earlier values, so the account number matches the
      // track 2 data written next.
      if (!vo.getAccountNumber().equals(track2hex.split("=")[0])) {
        vo.setAccountNumber(track2hex.split("=")[0]);
      }
      vo.setTrack2Data(track2hex.getBytes());
      // A track 1 string is built from the PAN, the name parts and whatever expiry the VO holds at
      // this point, so it replaces any track 1 data read from the card.
      final String track1synth = "%B" + vo.getAccountNumber() + "^" + vo.getSurname() + "/" + vo.getMiddleInitial() + " " + vo.getFirstName() + "^"
          + vo.getExpirationDate();
      vo.setTrack1Data(track1synth.getBytes());
    }
    if (card.getEmvTags() != null) {
      final TlvParser tlvParser = new TlvParser();
      // The whole tag array, not only the fields read above, is serialised back to TLV bytes and
      // kept as hex.
      final List<Byte> binData = tlvParser.serialize(card.getEmvTags());
      vo.setEmvTagsHex(Ascii.byteArrayToHexString(ArrayUtil.convert(binData), false));
      // Two extra TLV entries are appended as hex only when both the kernel version and pinpad
      // serial are known; each has a one-byte length, so a 9-character serial adds "DF78", "09"
      // and 18 hex digits of its bytes.
      if (card.getKernelVersion() != null && card.getPinpadSerialNumber() != null) {
        String taghex = vo.getEmvTagsHex();
        taghex += "DF78";
        byte[] pinpadserialnumberlength = new byte[] { (byte) card.getPinpadSerialNumber().length() };
        taghex += Ascii.byteArrayToHexString(pinpadserialnumberlength, false);
        taghex += Ascii.byteArrayToHexString(card.getPinpadSerialNumber().getBytes(), false);
        taghex += "DF79";
        pinpadserialnumberlength = new byte[] { (byte) card.getKernelVersion().length() };
        taghex += Ascii.byteArrayToHexString(pinpadserialnumberlength, false);
        taghex += Ascii.byteArrayToHexString(card.getKernelVersion().getBytes(), false);
        vo.setEmvTagsHex(taghex);
      }
    }
  }

  private static void fillFromTrack2(final MsrVO vo, final CardData card) {
    if (card.getTrack2() != null && card.getTrack2().length > 0) {
      // Everything from the first '?' on is cut and a leading ';' removed, so
      // ";1234567890123456=2512101XYZ?7" is matched as "1234567890123456=2512101XYZ".
      String str = new String(card.getTrack2());
      final int index = str.indexOf('?');
      str = (index == -1) ? str : str.substring(0, index);
      str = str.startsWith(";") ? str.substring(1) : str;
      try {
        final Matcher match = regexTrack2.matcher(str);
        final boolean found = match.find();
        if (found) {
          final String cardNumber = match.group(2);
          final String expiry = match.group(3);
          final String svcCode = match.group(4);
          final String discretionaryData = match.group(5);
          final String endSentinel = match.group(6);
          // This shortens the stored string to end before a matched end sentinel and its LRC.
          if (endSentinel != null && !endSentinel.isEmpty()) {
            str = str.substring(0, match.end() - endSentinel.length());
          }
          vo.setAccountNumber(cardNumber.isEmpty() ? null : cardNumber);
          vo.setExpirationDate(expiry.isEmpty() ? null : expiry);
          // A service code supplied with the card data takes precedence over the one parsed from
          // the track.
          if (card.getServiceCode() != null && !card.getServiceCode().isEmpty())
            vo.setServiceCode(card.getServiceCode());
          else
            vo.setServiceCode(svcCode.isEmpty() ? null : svcCode);
          vo.setTrack2DiscretionaryData(discretionaryData.isEmpty() ? null : discretionaryData.getBytes());
        } else {
          log.error("Bad track 2 format");
        }
      } catch (final Exception ex) {
        log.error("Bad track 2 format", ex);
      }
      // Track 2 data is stored even when the match fails or throws, in the trimmed form built
      // above.
      vo.setTrack2Data(str.getBytes());
    }
  }

  private static void fillFromTrack1(final MsrVO vo, final CardData card) {
    if (card.getTrack1() != null && card.getTrack1().length > 0) {
      String str = new String(card.getTrack1());
      // A missing start sentinel is added, because the pattern requires '%' at the start.
      str = str.startsWith("%") ? str : "%" + str;
      // A trailing '#' is dropped before a trailing '?', so a track ending in "?#" loses both.
      str = str.endsWith("#") ? str.substring(0, str.length() - 1) : str;
      str = str.endsWith("?") ? str.substring(0, str.length() - 1) : str;
      try {
        final Matcher match = regexTrack1.matcher(str);
        final boolean found = match.find();
        if (found) {
          final String cardNumber = match.group(2);
          String strHolderName = match.group(3);
          final String expiry = match.group(4);
          final String svcCode = match.group(5);
          final String discretionaryData = match.group(6);
          final String endSentinel = match.group(7);
          // With an LRC after the '?', as in "...XYZ?7", group 7 is "?7" and the stored string is
          // cut to end before the '?'.
          if (endSentinel != null && !endSentinel.isEmpty()) {
            str = str.substring(0, match.end() - endSentinel.length());
          }
          vo.setAccountNumber(cardNumber.isEmpty() ? null : cardNumber);
          vo.setExpirationDate(expiry.isEmpty() ? null : expiry);
          if (card.getServiceCode() != null && !card.getServiceCode().isEmpty())
            vo.setServiceCode(card.getServiceCode());
          else
            vo.setServiceCode(svcCode.isEmpty() ? null : svcCode);
          vo.setTrack1DiscretionaryData(discretionaryData.isEmpty() ? null : discretionaryData.getBytes());
          // The name is split only on a successful match; a failed match leaves the empty names
          // set by the caller.
          fillCardHolderName(strHolderName, vo);
        } else {
          log.warn("Track 1 bad format");
        }
      } catch (final Exception ex) {
        log.error("Track 1 bad format", ex);
      }
      // As with track 2, the raw track is stored even when parsing fails.
      vo.setTrack1Data(str.getBytes());
    }
  }

  private static void fillFromTrack3(final MsrVO vo, final CardData card) {
    if (card.getTrack3() != null && card.getTrack3().length > 0) {
      // Track 3 is copied through a platform-charset string round trip without any parsing.
      final String str = new String(card.getTrack3());
      vo.setTrack3Data(str.getBytes());
    }
  }

  /**
   * Splits a cardholder name into first name, middle initial and surname and writes all three to
   * the VO, replacing earlier values; an empty name sets all three to empty strings.
   */
  public static void fillCardHolderName(final String strHolderName, final MsrVO vo) {
    String firstName;
    String surname;
    String[] holderNameParts;
    // With a '/', the name reads SURNAME/FIRST NAME, as on track 1 and in the chip: the part before
    // it becomes the surname and the part after it the first name, whose last word may be the
    // middle initial ("DOE/JOHN Q"); further parts are ignored. A trailing '/' yields a single
    // part, since split drops trailing empty strings, so such a name takes the space path.
    holderNameParts = strHolderName.split("/");
    if (holderNameParts.length > 1) {
      surname = holderNameParts[0].trim();
      firstName = holderNameParts[1].trim();
      if (firstName.length() > 2 && firstName.charAt(firstName.length() - 2) == ' ') {
        // The initial is put before the surname, where the check below takes it.
        surname = firstName.substring(firstName.length() - 1) + " " + surname;
        firstName = firstName.substring(0, firstName.length() - 2).trim();
      }
    } else {
      // Without a '/', the first half of the space-separated words becomes the first name and the
      // rest the surname; "JOHN Q DOE" has 3 words, so half is 1, the first name is "JOHN" and the
      // surname "Q DOE".
      holderNameParts = strHolderName.split(" ");
      final int half = holderNameParts.length / 2;
      firstName = "";
      surname = "";
      for (int i = 0; i < half; i++) {
        firstName += " " + holderNameParts[i];
      }
      for (int i = half; i < holderNameParts.length; i++) {
        surname += " " + holderNameParts[i];
      }
      firstName = firstName.trim();
      surname = surname.trim();
    }
    // A single character followed by a space at the start of the surname is taken as the middle
    // initial; "Q DOE" gives initial "Q" and surname "DOE", for both the slash path and the space
    // path.
    final boolean hasMiddleInitial = (surname.length() > 2 && surname.charAt(1) == ' ');
    String middleInitial;
    if (hasMiddleInitial) {
      final String ini = surname.substring(0, 1);
      surname = surname.substring(2);
      middleInitial = ini;
    } else {
      middleInitial = "";
    }
    vo.setFirstName(firstName);
    vo.setSurname(surname);
    vo.setMiddleInitial(middleInitial);
  }

  /**
   * Build EMV configuration settings by providing terminal and capk settings
   * 
   * @param provider
   * @param configuration
   * @param capkFile
   *          Certification Authority Public Key file
   * @throws IOException
   */
  public static void buildEmvSettings(IEmvConfigurationProvider provider, EmvTerminalConfiguration configuration, final InputStream capkFile) throws IOException {
    // The provider's defaults are applied first; the key list and card list set below replace
    // whatever the configuration held for those two settings.
    provider.provideDefaultTerminalConfiguration(configuration);
    // Capk settings
    InputStreamReader streamReader = new InputStreamReader(capkFile);
    BufferedReader bufReader = new BufferedReader(streamReader);
    // Drop first line including column names
    bufReader.readLine();
    ArrayList<EmvCapkConfiguration> capkList = new ArrayList<>();
    for (String strLine = bufReader.readLine(); strLine != null; strLine = bufReader.readLine()) {
      // The comma is quoted so it is matched literally; fields are read by position: 0 the expiry,
      // 3 the RID, 4 the key index, 5 the modulus, 6 the exponent and 7 the hash, while fields 1
      // and 2 are not read.
      String[] items = strLine.split(Pattern.quote(","));
      String rid = items[3];
      String keyIndex = items[4];
      String keyModulus = items[5];
      String keyExponent = items[6];
      String keyHash = items[7];
      String expiryDate = items[0];
      // The expiry field is MMDDYYYY, so characters 0-1 give the month, 2-3 the day and 4-7 the
      // year; a short or non-numeric field throws and stops the build after the defaults were
      // already applied.
      int year = Integer.parseInt(expiryDate.substring(4, 8));
      int month = Integer.parseInt(expiryDate.substring(0, 2));
      int day = Integer.parseInt(expiryDate.substring(2, 4));
      EmvCapkConfiguration capk = new EmvCapkConfiguration();
      capk.setRid(rid);
      capk.setExponent(keyExponent);
      capk.setHash(keyHash);
      // The key index is hex text, so "0A" is stored as 10.
      capk.setIndex(Integer.parseInt(keyIndex, 16));
      capk.setPk(keyModulus);
      capk.setExpirationYear(year);
      capk.setExpirationMonth(month);
      capk.setExpirationDay(day);
      capkList.add(capk);
    }
    configuration.setCapkSettings(capkList);
    // Build card entries
    final ArrayList<EmvCardConfiguration> cardList = new ArrayList<>();
    // The provider fills a fresh list, which then becomes the card settings.
    provider.provideCardEntries(cardList);
    configuration.setCardSettings(cardList);
  }

  public static void buildEmvSettings(IEmvConfigurationProvider provider, EmvTerminalConfiguration settings, final String capkFileName) throws IOException {
    // Opens the named file and closes it once the stream overload has read it; the wrapping stream
    // passes the bytes through unchanged.
    try (FileInputStream stream = new FileInputStream(capkFileName)) {
      DataInputStream input = new DataInputStream(stream);
      buildEmvSettings(provider, settings, input);
    }
  }

  public static EmvTerminalConfiguration resolveEmvTerminalConfiguration(final String name) throws IOException {
    // Picks the first provider whose name equals the given name exactly; null is returned when
    // none matches, without reading the keys file.
    Optional<IEmvConfigurationProvider> provider = EmvConfigurationProviders.getProviders().stream().filter(x -> x.getName().equals(name)).findFirst();
    if (!provider.isPresent())
      return null;
    EmvTerminalConfiguration config = new EmvTerminalConfiguration();
    // The key file path is built from "./res" and the file name, the same in both resolve methods.
    String capkFilePath = FileUtils.combinePaths("./res", "RC_EMV.keys");
    buildEmvSettings(provider.get(), config, capkFilePath);
    return config;
  }

  /**
   * Matches the first provider, in list order, whose name contains the given text, so a short or
   * empty text can select an earlier provider than intended; null when none matches.
   */
  public static EmvTerminalConfiguration resolveEmvTerminalConfigurationContaining(final String name) throws IOException {
    for (IEmvConfigurationProvider provider : EmvConfigurationProviders.getProviders()) {
      if (provider.getName().contains(name)) {
        EmvTerminalConfiguration config = new EmvTerminalConfiguration();
        String capkFilePath = FileUtils.combinePaths("./res", "RC_EMV.keys");
        buildEmvSettings(provider, config, capkFilePath);
        return config;
      }
    }
    return null;
  }
}
