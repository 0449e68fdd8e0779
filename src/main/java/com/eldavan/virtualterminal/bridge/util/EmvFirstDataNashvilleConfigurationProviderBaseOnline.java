/*
 * Fills an EMV terminal configuration and a collection of per-application card entries with fixed
 * values. provideDefaultTerminalConfiguration writes terminal-wide settings into the object the
 * caller passes in. provideCardEntries appends eight card entries to the caller's collection. Each
 * entry is first seeded by one of two private templates, which set the data object lists, action
 * codes, zero limits and percentages, and terminal capabilities. The entry's own setters then
 * overwrite some of those fields. Nothing is kept between calls, because every call builds new
 * objects and lists.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Declared abstract, so only a subclass can be instantiated; both methods with bodies below are
 * complete and can be inherited unchanged.
 */
public abstract class EmvFirstDataNashvilleConfigurationProviderBaseOnline implements IEmvConfigurationProvider {

	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		settings.setTerminalType(0x22); // 34
		settings.setTerminalCapabilities(0xe0f0c8);

		settings.setTerminalAdditionalCapabilities(0x6000F0A001L);
		// An exponent of 2 means amounts carry two decimal places, so a minor-unit amount of 1234
		// stands for 12.34.
		settings.setCurrencyExponent(2);
		settings.setIfdSerialNumber("12345678");
		settings.setMerchantCategoryCode(0);
		// The merchant id is 15 characters, while the terminal id and interface device serial
		// number are 8 characters each.
		settings.setMerchantId("123456789012345");
		settings.setTerminalId("12345678");
	}

	@Override
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {

		EmvCardConfiguration visaEntry = new EmvCardConfiguration();
		fillWithOnlinePinTemplate(visaEntry);
		visaEntry.setApplicationId("A000000003");
		visaEntry.setApplicationLabel("VISA");
		// Each numeric action code is paired with a string holding the same value as 10 uppercase
		// hex digits, so 0x10000000L becomes "0010000000" with leading zeros; a change to one must
		// be copied to the other.
		visaEntry.setTacDefault(0xdc4000a800L);
		visaEntry.setTacDenial(0x10000000L);
		visaEntry.setTacOnline(0xdc4044f800L);
		visaEntry.setTacDefaultStr("DC4000A800");
		visaEntry.setTacDenialStr("0010000000");
		visaEntry.setTacOnlineStr("DC4044F800");
        // Visa and Mastercard both start from the online PIN template, which already sets 0xe0f0c8
        // and "E0F0C8", so these lines restate its values.
        visaEntry.setTerminalCapabilities(0xe0f0c8);
        visaEntry.setTerminalCapabilitiesStr("E0F0C8");
		visaEntry.setVersion(0x008c);
		cardList.add(visaEntry);
		
		EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
		fillWithOnlinePinTemplate(mastercardEntry);
		mastercardEntry.setApplicationId("A0000000041010");
		mastercardEntry.setApplicationLabel("MASTERCARD");
		mastercardEntry.setTacDefault(0xFC50B88000L);
		mastercardEntry.setTacDenial(0x70000000L);
		mastercardEntry.setTacOnline(0xFC50B88000L);
		mastercardEntry.setTacDefaultStr("FC50B88000");
		mastercardEntry.setTacDenialStr("0070000000");
		mastercardEntry.setTacOnlineStr("FC50B88000");
		mastercardEntry.setTerminalCapabilities(0xe0f0c8);
		mastercardEntry.setTerminalCapabilitiesStr("E0F0C8");
		mastercardEntry.setVersion(0x0002);
		cardList.add(mastercardEntry);
		
		EmvCardConfiguration mastercardEntry2 = new EmvCardConfiguration();
		// Starts from the default template, whose capabilities 0xe0b0c8 are replaced by 0xe060c8
		// below; the second Maestro entry does the same.
		fillWithDefaultTemplate(mastercardEntry2);
		mastercardEntry2.setApplicationId("A0000000043060");
		mastercardEntry2.setApplicationLabel("MAESTRO");
		mastercardEntry2.setTacDefault(0xFC50B88000L);
		mastercardEntry2.setTacDenial(0x70000000L);
		mastercardEntry2.setTacOnline(0xFC50B88000L);
		mastercardEntry2.setTacDefaultStr("FC50B88000");
		mastercardEntry2.setTacDenialStr("0070000000");
		mastercardEntry2.setTacOnlineStr("FC50B88000");
		mastercardEntry2.setTerminalCapabilities(0xe060c8);
		mastercardEntry2.setTerminalCapabilitiesStr("E060C8");
		mastercardEntry2.setVersion(0x0002);
		cardList.add(mastercardEntry2);
		
		// Shares the "MAESTRO" label with the previous entry but has its own application id, so
		// both are added as separate entries.
		EmvCardConfiguration mastercardEntry3 = new EmvCardConfiguration();
		fillWithDefaultTemplate(mastercardEntry3);
		mastercardEntry3.setApplicationId("A0000000042203");
		mastercardEntry3.setApplicationLabel("MAESTRO");
		mastercardEntry3.setTacDefault(0xFC50B88000L);
		mastercardEntry3.setTacDenial(0x70000000L);
		mastercardEntry3.setTacOnline(0xFC50B88000L);
		mastercardEntry3.setTacDefaultStr("FC50B88000");
		mastercardEntry3.setTacDenialStr("0070000000");
		mastercardEntry3.setTacOnlineStr("FC50B88000");
		mastercardEntry3.setTerminalCapabilities(0xe060c8);
		mastercardEntry3.setTerminalCapabilitiesStr("E060C8");
		mastercardEntry3.setVersion(0x0002);
		cardList.add(mastercardEntry3);		
		
		EmvCardConfiguration amexEntry = new EmvCardConfiguration();
		// The three action codes set below equal the template's own, and no capabilities are set,
		// so this entry keeps the template's 0xe0b0c8 and "E0B0C8".
		fillWithDefaultTemplate(amexEntry);
		amexEntry.setApplicationId("A000000025");
		amexEntry.setApplicationLabel("AMEX");
		amexEntry.setTacDefault(0xC800000000L);
		amexEntry.setTacDenial(0x70000000L);
		amexEntry.setTacOnline(0xC800008000L);
		amexEntry.setTacDefaultStr("C800000000");
		amexEntry.setTacDenialStr("0070000000");
		amexEntry.setTacOnlineStr("C800008000");
		amexEntry.setVersion(0x0001);
		cardList.add(amexEntry);

		EmvCardConfiguration discoverEntry3 = new EmvCardConfiguration();
		fillWithDefaultTemplate(discoverEntry3);
		discoverEntry3.setApplicationId("A000000152");
		discoverEntry3.setApplicationLabel("DISCOVER");
		discoverEntry3.setTacDefault(0xdc00002000L);
		// A zero denial code, written as ten zero digits in the string form, where the template
		// uses 0x70000000.
		discoverEntry3.setTacDenial(0x0L);
		discoverEntry3.setTacOnline(0xfce09cf800L);
		discoverEntry3.setTacDefaultStr("DC00002000");
		discoverEntry3.setTacDenialStr("0000000000");
		discoverEntry3.setTacOnlineStr("FCE09CF800");
		discoverEntry3.setVersion(0x0001);
		cardList.add(discoverEntry3);
		

		EmvCardConfiguration jcbEntry = new EmvCardConfiguration();
		// JCB sets no version, and the template does not set one either, so it keeps whatever a
		// new EmvCardConfiguration holds. Its action codes again match the template's.
		fillWithDefaultTemplate(jcbEntry);
		jcbEntry.setApplicationId("A000000065");
		jcbEntry.setApplicationLabel("JCB");
		jcbEntry.setTacDefault(0xC800000000L);
		jcbEntry.setTacDenial(0x70000000L);
		jcbEntry.setTacOnline(0xC800008000L);
		jcbEntry.setTacDefaultStr("C800000000");
		jcbEntry.setTacDenialStr("0070000000");
		jcbEntry.setTacOnlineStr("C800008000");
		cardList.add(jcbEntry);
		
		EmvCardConfiguration interacEntry = new EmvCardConfiguration();
		fillWithDefaultTemplate(interacEntry);
		interacEntry.setApplicationId("A000000277");
		interacEntry.setApplicationLabel("INTERAC");
		interacEntry.setTacDefault(0xfc50f8a8f0L);
		interacEntry.setTacDenial(0x70000000L);
		interacEntry.setTacOnline(0xfcf8e4b870L);
		interacEntry.setTacDefaultStr("FC50F8A8F0");
		interacEntry.setTacDenialStr("0070000000");
		interacEntry.setTacOnlineStr("FCF8E4B870");
		interacEntry.setVersion(0x0001);
		cardList.add(interacEntry);
		
	}

	/**
	 * Seeds an entry with a single-tag DDOL and an eight-tag TDOL, both built fresh on each call
	 * so entries never share a list instance. It also sets zero target percentages, threshold and
	 * floor limit, enables partial matching, and sets capabilities 0xe0b0c8. It differs from
	 * fillWithOnlinePinTemplate only in that capabilities value.
	 */
	private static void fillWithDefaultTemplate(EmvCardConfiguration card) {
		
		ArrayList<Long> defaultDdol = new ArrayList<Long>();
		defaultDdol.add(0x9f37L); // UnpredictableNumber
		
		// ArrayList keeps the tags in the order added; the unpredictable number tag 0x9f37 appears
		// in both the DDOL and the TDOL.
		ArrayList<Long> defaultTdol = new ArrayList<Long>();
		defaultTdol.add(0x9f02L); // AmountAuthorised
		defaultTdol.add(0x9f03L); // AmountOther
		defaultTdol.add(0x5f2aL); // TerminalCurrencyCode
		defaultTdol.add(0x9aL); // TerminalDateYYMMDD
		defaultTdol.add(0x9cL); // TransactionType
		defaultTdol.add(0x95L); // TerminalVerificationResults
		defaultTdol.add(0x9f34L); // CvmResults
		defaultTdol.add(0x9f37L); // UnpredictableNumber

		// Every caller in this class sets all three action codes after the template runs, so these
		// values only last where a caller sets the same numbers.
		card.setTacDefault(0xC800000000L);
		card.setTacDenial(0x70000000L);
		card.setTacOnline(0xC800008000L);
		card.setDefaultDdol(defaultDdol);
		card.setDefaultTdol(defaultTdol);
		card.setTargetPercentage(0x00);
		card.setMaxTargetPercentage(0x00);
		card.setThreshold(0x00L);
		card.setPartialMatchEnabled(true);
		card.setFloorLimit(0x00L);
		card.setTerminalCapabilities(0xe0b0c8);
		card.setTerminalCapabilitiesStr("E0B0C8");
		
	}
	
	/**
	 * Same seeding as fillWithDefaultTemplate except for capabilities 0xe0f0c8; only the Visa and
	 * Mastercard entries use it.
	 */
	private static void fillWithOnlinePinTemplate(EmvCardConfiguration card) {
		ArrayList<Long> defaultDdol = new ArrayList<Long>();
		defaultDdol.add(0x9f37L); // UnpredictableNumber
		
		ArrayList<Long> defaultTdol = new ArrayList<Long>();
		defaultTdol.add(0x9f02L); // AmountAuthorised
		defaultTdol.add(0x9f03L); // AmountOther
		defaultTdol.add(0x5f2aL); // TerminalCurrencyCode
		defaultTdol.add(0x9aL); // TerminalDateYYMMDD
		defaultTdol.add(0x9cL); // TransactionType
		defaultTdol.add(0x95L); // TerminalVerificationResults
		defaultTdol.add(0x9f34L); // CvmResults
		defaultTdol.add(0x9f37L); // UnpredictableNumber

		card.setTacDefault(0xC800000000L);
		card.setTacDenial(0x70000000L);
		card.setTacOnline(0xC800008000L);
		card.setDefaultDdol(defaultDdol);
		card.setDefaultTdol(defaultTdol);
		card.setTargetPercentage(0x00);
		card.setMaxTargetPercentage(0x00);
		card.setThreshold(0x00L);
		card.setPartialMatchEnabled(true);
		card.setFloorLimit(0x00L);
		card.setTerminalCapabilities(0xe0f0c8);
		card.setTerminalCapabilitiesStr("E0F0C8");
	}

}
