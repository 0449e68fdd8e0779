/*
 * Static lookup table of EMV tag metadata: a description, a minimum and maximum value length, and
 * which party can supply the value. Each public constant is initialised through buildDesc, which
 * records the metadata in four maps keyed by the tag number and returns that number, so the
 * constant's value is the tag itself. Class initialisation runs every constant's buildDesc before
 * any getter can be called, so the getters see every registered tag and return null for any tag
 * that was never registered.
 */
package com.eldavan.virtualterminal.bridge;

import java.util.HashMap;
import java.util.Map;

public final class KnownEmvTags {

	/**
	 * Bit flags: ICC is bit 0x01, TERMINAL is 0x02 and ISSUER is 0x04. Each can-source test masks
	 * one bit, so a combined value answers true for every party whose bit it contains.
	 */
	public static enum TagSource {
		ICC(0x01),
		TERMINAL(0x02),
		ISSUER(0x04),
		/**
		 * 0x06 is 0x04 | 0x02, so IssuerCanSource and TerminalCanSource return true and
		 * IccCanSource returns false.
		 */
		ISSUER_TERMINAL(0x06);

		private int value;

		TagSource(int v) {
			value = v;
		}

		public boolean IccCanSource() {
			return (value & 0x01) != 0;
		}

		public boolean TerminalCanSource() {
			return (value & 0x02) != 0;
		}

		public boolean IssuerCanSource() {
			return (value & 0x04) != 0;
		}
	}

	/**
	 * Parallel maps keyed by tag number that hold the description, minimum length, maximum length
	 * and source. They have no initialiser and are created on the first buildDesc call during
	 * class initialisation.
	 */
	private static Map<Long, String> desc;
	private static Map<Long, Integer> descs;
	private static Map<Long, Integer> descx;
	private static Map<Long, TagSource> descr;

	/**
	 * Registers one tag and returns it unchanged, which lets a constant declaration both define
	 * the tag value and record its metadata. Registering the same tag again overwrites all four
	 * entries with the later values.
	 */
	private static long buildDesc(
			long tag,
			String description,
			Integer length,
			Integer lengthMax,
			TagSource source) {
		// Lazy creation lets the first constant's initialiser find the maps ready without
		// depending on the order of static initialisers.
		if (desc == null)
			desc = new HashMap<Long, String>();
		if (descs == null)
			descs = new HashMap<Long, Integer>();
		if (descx == null)
			descx = new HashMap<Long, Integer>();
		if (descr == null)
			descr = new HashMap<Long, TagSource>();
		desc.put(tag, description);
		descs.put(tag, length);
		descx.put(tag, lengthMax);
		descr.put(tag, source);
		return tag;
	}

	public static String getDescription(long tag) {
		return desc.get(tag);
	}

	/**
	 * Returns null both for an unregistered tag and for a tag registered with a null length, so a
	 * caller that unboxes the result to int gets a NullPointerException in either case.
	 */
	public static Integer getMinTagValueLength(long tag) {
		return descs.get(tag);
	}

	/**
	 * A null result can also mean that the tag is registered without a maximum. For example, tags
	 * 0x9F20, 0x71 and 0x72 have a minimum of 0 and a null maximum.
	 */
	public static Integer getMaxTagValueLength(long tag) {
		return descx.get(tag);
	}

	/**
	 * Returns null for unregistered tags and for the three VISA tags registered without a source,
	 * so null does not by itself mean the tag is unknown.
	 */
	public static TagSource getTagSources(long tag) {
		return descr.get(tag);
	}

	/**
	 * Tags of two or more bytes are written as one number with the first byte highest, so 0x5F20
	 * is the two bytes 5F and 20 read as a single long key.
	 */
	public static final long TAG_CARDHOLDER_NAME = buildDesc(0x5F20, "Cardholder Name", 2, 26, TagSource.ICC);
	public static final long TAG_CARDHOLDER_NAME_EX = buildDesc(0x9F0B, "Cardholder Name Extended", 27, 45, TagSource.ICC);
	public static final long TAG_TRACK2_EQUIVALENT_DATA = buildDesc(0x57, "Track 2 Equivalent Data", 0, 19, TagSource.ICC);
	public static final long TAG_TRACK3_EQUIVALENT_DATA = buildDesc(0xFF21, "Track 3 Equivalent Data", 0, 19, TagSource.ICC);
	public static final long TAG_TRACK2_DISCRETIONARY_DATA = buildDesc(0x9F20, "Track 2 Discretionary Data", 0, null, TagSource.ICC);
	public static final long TAG_SERVICE_CODE = buildDesc(0x5F30, "Service Code", 2, 2, TagSource.ICC);
	public static final long TAG_CVM_LIST = buildDesc(0x8E, "CVM List", 10, 252, TagSource.ICC);
	public static final long TAG_TERMINAL_FLOOR_LIMIT = buildDesc(0x9F1B, "Terminal Floor Limit", 4, 4, TagSource.TERMINAL);
	public static final long TAG_TERMINAL_CAPABILITIES = buildDesc(0x9F33, "Terminal Capabilities", 3, 3, TagSource.TERMINAL);
	public static final long TAG_ADDITIONAL_TERMINAL_CAPABILITIES = buildDesc(0x9F40, "Additional Terminal Capabilities", 5, 5, TagSource.TERMINAL);
	public static final long TAG_APPLICATION_EXPIRATION_DATE = buildDesc(0x5F24, "Expiration Date", 3, 3, TagSource.ICC);
	public static final long TAG_APPLICATION_DEDICATED_FILENAME = buildDesc(0x4F, "Application Dedicated Filename [ADF]", 5, 16, TagSource.ICC);
	public static final long TAG_APPLICATION_ID = buildDesc(0x9F06, "Application ID [AID]", 5, 16, TagSource.TERMINAL);
	public static final long TAG_PIN = buildDesc(0x99, "PIN", 36, 36, TagSource.TERMINAL);
	public static final long TAG_APPLICATION_PREFERED_NAME = buildDesc(0x9F12, "Application Prefered Name", 1, 16, TagSource.ICC);
	public static final long TAG_ISSUER_CODE_TABLE_INDEX = buildDesc(0x9F11, "Issuer Code Table Index", 1, 1, TagSource.ICC);
	public static final long TAG_APPLICATION_PAN_SEQUENCE_NUMBER = buildDesc(0x5F34, "PAN Sequence Number", 1, 1, TagSource.ICC);
	public static final long TAG_APPLICATION_EFFECTIVE_DATE = buildDesc(0x5F25, "Application Effective Date", 3, 3, TagSource.ICC);
	public static final long TAG_APPLICATION_CRYPTOGRAM = buildDesc(0x9F26, "Application Cryptogram [AC]", 8, 8, TagSource.ICC);
	public static final long TAG_APPLICATION_INTERCHANGE_PROFILE = buildDesc(0x82, "Application Interchange Profile [AIP]", 2, 2, TagSource.ICC);
	public static final long TAG_APPLICATION_TRANSACTION_COUNTER = buildDesc(0x9F36, "Application Transaction Counter [ATC]", 2, 2, TagSource.ICC);
	public static final long TAG_APPLICATION_VERSION_NUMBER_TERMINAL = buildDesc(0x9F09, "Application Version Number [AVN]", 2, 2, TagSource.TERMINAL);
	public static final long TAG_APPLICATION_VERSION_NUMBER_CARD = buildDesc(0x9F08, "Application Version Number [AVN]", 2, 2, TagSource.ICC);
	public static final long TAG_APPLICATION_USAGE_CONTROL = buildDesc(0x9F07, "Application Usage Control", 2, 2, TagSource.ICC);
	public static final long TAG_APPLICATION_LABEL = buildDesc(0x50, "Application Label", 1, 16, TagSource.ICC);
	public static final long TAG_APPLICATION_PAN = buildDesc(0x5A, "Application PAN", 0, 10, TagSource.ICC);
	public static final long TAG_DEDICATED_FILE_NAME = buildDesc(0x84, "Dedicated File Name [DF]", 5, 16, TagSource.ICC);
	public static final long TAG_ISSUER_COUNTRY_CODE = buildDesc(0x5F28, "Issuer Country Code", 2, 2, TagSource.ICC);
	public static final long TAG_LANGUAGE_PREFERENCE = buildDesc(0x5F2D, "Laguage Preference", 2, 8, TagSource.ICC);
	public static final long TAG_ISSUER_COUNTRY_CODE_ALPHA3 = buildDesc(0x5F56, "Issuer Country Code Alpha3", 3, 3, TagSource.ICC);
	public static final long TAG_IBAN = buildDesc(0x5F53, "International Banking Account Number [IBAN]", 0, 34, TagSource.ICC);
	public static final long TAG_POS_ENTRY_MODE = buildDesc(0x9F39, "POS Entry Mode", 1, 1, TagSource.TERMINAL);
	public static final long TAG_UNPREDICTABLE_NUMBER = buildDesc(0x9F37, "Unpredictable Number", 4, 4, TagSource.TERMINAL);
	public static final long TAG_TERMINAL_COUNTRY_CODE = buildDesc(0x9F1A, "Terminal Country Code", 2, 2, TagSource.TERMINAL);
	public static final long TAG_TERMINAL_VERIFICATION_RESULTS = buildDesc(0x95, "Terminal Verification Results [TVR]", 5, 5, TagSource.TERMINAL);
	public static final long TAG_TERMINAL_TYPE = buildDesc(0x9F35, "Terminal Type", 1, 1, TagSource.TERMINAL);
	public static final long TAG_TRANSACTION_SEQUENCE_COUNTER = buildDesc(0x9F41, "Transaction Sequence Counter", 2, 4, TagSource.TERMINAL);
	public static final long TAG_TRANSACTION_CURRENCY_CODE = buildDesc(0x5F2A, "Currency Code", 2, 2, TagSource.TERMINAL);
	public static final long TAG_TRANSACTION_TYPE = buildDesc(0x9C, "Transaction Type", 1, 1, TagSource.TERMINAL);
	public static final long TAG_TRANSACTION_STATUS_INFORMATION = buildDesc(0x9B, "Transaction Status Information [TSI]", 2, 2, TagSource.TERMINAL);
	public static final long TAG_TRANSACTION_DATE = buildDesc(0x9A, "Trasaction Date", 3, 3, TagSource.TERMINAL);
	public static final long TAG_ISSUER_AUTHENTICATION_DATA = buildDesc(0x91, "Issuer Authentication Data", 8, 16, TagSource.ISSUER);
	public static final long TAG_ISSUER_APPLICATION_DATA = buildDesc(0x9F10, "Issuer Application Data [IAD]", 0, 32, TagSource.ICC);
	public static final long TAG_ISSUER_SCRIPT_TEMPLATE_1 = buildDesc(0x71, "Issuer Script Template 1", 0, null, TagSource.ISSUER);
	public static final long TAG_ISSUER_SCRIPT_TEMPLATE_2 = buildDesc(0x72, "Issuer Script Template 2", 0, null, TagSource.ISSUER);
	public static final long TAG_CRYPTOGRAM_INFORMATION_DATA = buildDesc(0x9F27, "Cryptogram Information Data [CID]", 1, 1, TagSource.ICC);
	/**
	 * This is the only tag registered with ISSUER_TERMINAL, so it is the only one for which both
	 * IssuerCanSource and TerminalCanSource return true.
	 */
	public static final long TAG_AUTHORISATION_RESPONSE_CODE = buildDesc(0x8A, "Authorisation Response Code [ARC]", 2, 2, TagSource.ISSUER_TERMINAL);
	public static final long TAG_CVM_RESULTS = buildDesc(0x9F34, "CVM Results", 3, 3, TagSource.TERMINAL);
	public static final long TAG_AMOUNT_OTHER_BINARY = buildDesc(0x9F04, "Amount Other Binary", 4, 4, TagSource.TERMINAL);
	public static final long TAG_AMOUNT_AUTHORISED_BINARY = buildDesc(0x81, "Amount Authorised Binary", 4, 4, TagSource.TERMINAL);
	public static final long TAG_AMOUNT_OTHER_NUMERIC = buildDesc(0x9F03, "Amount Other Numeric", 6, 6, TagSource.TERMINAL);
	public static final long TAG_AMOUNT_AUTHORISED_NUMERIC = buildDesc(0x9F02, "Amount Authorised Numeric", 6, 6, TagSource.TERMINAL);
	public static final long TAG_CARD_RISK_MANAGEMENT_DATA_OBJECT_LIST_1 = buildDesc(0x8C, "Card Risk Management Data Object List 1 [CDOL1]", 0, 252, TagSource.ICC);
	public static final long TAG_CARD_RISK_MANAGEMENT_DATA_OBJECT_LIST_2 = buildDesc(0x8D, "Card Risk Management Data Object List 2 [CDOL2]", 0, 252, TagSource.ICC);
	public static final long TAG_INTERFACE_DEVICE_SERIAL_NUMBER = buildDesc(0x9F1E, "Interface Device Serial Number", 8, 8, TagSource.TERMINAL);
	/**
	 * These three tags are registered with a minimum of 0, no maximum and no source.
	 */
	public static final long TAG_VISA_FORM_FACTOR_INDICATOR = buildDesc(0x9F6E, "VISA Form Factor Indicator", 0, null, null);
	public static final long TAG_VISA_CARD_TRANSACTION_QUALIFIERS = buildDesc(0x9F6C, "VISA Card Transaction Qualifiers", 0, null, null);
	public static final long TAG_VISA_TERMINAL_TRANSACTION_QUALIFIERS = buildDesc(0x9F66, "VISA Termial Transaction Qualifiers", 0, null, null);
	public static final long TAG_TRANSACTION_CATEGORY_CODE = buildDesc(0x9F53, "Transaction Category Code", 1, 1, TagSource.ICC);
	public static final long TAG_ISSUER_ACTION_CODE_DEFAULT = buildDesc(0x9F0D, "Issuer Action Code - Default", 5, 5, TagSource.ICC);
	public static final long TAG_ISSUER_ACTION_CODE_DENIAL = buildDesc(0x9F0E, "Issuer Action Code - Denial", 5, 5, TagSource.ICC);
	public static final long TAG_ISSUER_ACTION_CODE_ONLINE = buildDesc(0x9F0F, "Issuer Action Code - Online", 5, 5, TagSource.ICC);
	/**
	 * Lowercase hex letters give the same number as uppercase, so 0xdf78 and 0xDF78 look up the
	 * same entry.
	 */
	public static final long TAG_DEVICE_SERIAL_NUMBER = buildDesc(0xdf78, "Device Serial Number", 1, 20, TagSource.TERMINAL);
	public static final long TAG_DEVICE_KERNEL_VERSION_NUMBER = buildDesc(0xdf79, "Device Kernel Version Number", 1, 32, TagSource.TERMINAL);
	public static final long TAG_TRX_TIME = buildDesc(0x9f21, "Trx Time", 3, 3, TagSource.TERMINAL);
	/**
	 * 0x9f1e is the same value as TAG_INTERFACE_DEVICE_SERIAL_NUMBER, so the two constants are
	 * equal. This later registration overwrites the earlier one, and getDescription(0x9F1E)
	 * returns "Unique Serial Number". Its lengths (8, 8) and source (TERMINAL) match the earlier
	 * entry.
	 */
	public static final long TAG_UNIQUE_SERIAL_NUMBER = buildDesc(0x9f1e, "Unique Serial Number", 8, 8, TagSource.TERMINAL);
	

}
