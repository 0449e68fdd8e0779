/*
 * Supplies fixed EMV settings to a caller that passes in a terminal settings object and a card
 * collection to fill. provideDefaultTerminalConfiguration writes terminal-wide values.
 * provideCardEntries appends nine card application entries in order, building each one by first
 * applying one of two private templates and then overwriting its TACs with per-brand values, and
 * for most entries also its terminal capabilities and version. The two templates write identical
 * data-object lists, TACs and zeroed limits, and differ only in the terminal capabilities they
 * set.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public abstract class EmvFirstDataNashvilleConfigurationProviderBase implements IEmvConfigurationProvider {

	@SuppressWarnings("unused")
	private ModelLocator modelLocator = ModelLocator.getInstance();

	/**
	 * Writes the terminal-wide fields into the caller's object in place and returns nothing. The
	 * capability value 0xe0f0c8 set here is only the terminal-level one; each card entry below
	 * carries its own capability value.
	 */
	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {

		settings.setTerminalType(0x22);
		settings.setTerminalCapabilities(0xe0f0c8);
		// The L suffix is required because this ten-hex-digit value (five bytes) does not fit in
		// an int.
		settings.setTerminalAdditionalCapabilities(0x6000F0A001L);
		settings.setCurrencyExponent(2);
		settings.setIfdSerialNumber("12345678");
		settings.setMerchantCategoryCode(0);
		settings.setMerchantId("123456789012345");
		settings.setTerminalId("12345678");
		
	}

	/**
	 * Adds to the caller's collection without clearing it, so a second call appends all nine
	 * entries again wherever the collection accepts duplicates.
	 */
	@Override
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {

		// These Visa TACs are declared once and reused by all three Visa entries (A0000000031010,
		// A0000000033010 and A0000000980840), so a change here reaches all of them, but the
		// matching string literals must still be edited by hand in each entry.
		final long VisaTacDefault = 0xDC4000A800L;
		final long VisaTacDenial = 0x0010000000L;
		final long VisaTacOnline = 0xDC4044F800L;

		// A0000000031010  VISA
		EmvCardConfiguration visaEntry = new EmvCardConfiguration();

		// The template must run before the per-card setters because it writes TACs and
		// capabilities; calling it afterwards would reset them to the template's values.
		fillWithOnlinePinTemplate(visaEntry);
				
		visaEntry.setApplicationId("A0000000031010");
		visaEntry.setApplicationLabel("VISA");

		visaEntry.setTacDefault(VisaTacDefault);
		visaEntry.setTacDenial(VisaTacDenial);
		visaEntry.setTacOnline(VisaTacOnline);

		// String forms are upper-case hex, ten digits for TACs and six for capabilities. Nothing
		// links them to the numeric setters, so each pair must be kept equal by hand, as with
		// 0xDC4000A800L and "DC4000A800".
		visaEntry.setTacDefaultStr("DC4000A800");
		visaEntry.setTacDenialStr("0010000000");
		visaEntry.setTacOnlineStr("DC4044F800");

		// Repeats the E0F8C8 that the online-PIN template already wrote, so this entry keeps that
		// value even if the template's capability changes.
		visaEntry.setTerminalCapabilities(0xe0f8c8);
		visaEntry.setTerminalCapabilitiesStr("E0F8C8");

		// Both standard Visa entries use 0x8C, while the common-debit Visa entry further down uses
		// 0x96.
		visaEntry.setVersion(0x8C);

		cardList.add(visaEntry);

		// A0000000033010  VISA
		EmvCardConfiguration visa2Entry = new EmvCardConfiguration();

		fillWithOnlinePinTemplate(visa2Entry);
		
		visa2Entry.setApplicationId("A0000000033010");
		visa2Entry.setApplicationLabel("VISA");

		visa2Entry.setTacDefault(VisaTacDefault);
		visa2Entry.setTacDenial(VisaTacDenial);
		visa2Entry.setTacOnline(VisaTacOnline);

		visa2Entry.setTacDefaultStr("DC4000A800");
		visa2Entry.setTacDenialStr("0010000000");
		visa2Entry.setTacOnlineStr("DC4044F800");

		visa2Entry.setTerminalCapabilities(0xe0f8c8);
		visa2Entry.setTerminalCapabilitiesStr("E0F8C8");

		visa2Entry.setVersion(0x8C);

		cardList.add(visa2Entry);

		// A0000001523010  DISCOVER
		EmvCardConfiguration discoverEntry3 = new EmvCardConfiguration();

		final long DiscoverTacDefault = 0xDC00002000L;
		final long DiscoverTacDenial = 0x0010000000L;
		final long DiscoverTacOnline = 0xFCE09CF800L;

		// Discover sets no terminal capabilities of its own, so it keeps the default template's
		// E0B8C8. Amex below does the same.
		fillWithDefaultTemplate(discoverEntry3);

		discoverEntry3.setApplicationId("A0000001523010");
		discoverEntry3.setApplicationLabel("DISCOVER");
				
		discoverEntry3.setTacDefault(DiscoverTacDefault);
		discoverEntry3.setTacDenial(DiscoverTacDenial);
		discoverEntry3.setTacOnline(DiscoverTacOnline);

		discoverEntry3.setTacDefaultStr("DC00002000");
		discoverEntry3.setTacDenialStr("0010000000");
		discoverEntry3.setTacOnlineStr("FCE09CF800");

		discoverEntry3.setVersion(0x01);

		cardList.add(discoverEntry3);

		// A00000002501  AMERICAN EXPRESS
		EmvCardConfiguration amexEntry = new EmvCardConfiguration();

		final long AmexTacDefault = 0xC800000000L;  
		// A zero denial value is written as the ten-digit string "0000000000" so that it matches
		// the width of the other TAC strings.
		final long AmexTacDenial = 0;   
		final long AmexTacOnline = 0xC800008000L;

		fillWithDefaultTemplate(amexEntry);

		amexEntry.setApplicationId("A00000002501");
		amexEntry.setApplicationLabel("AMEX");

		amexEntry.setTacDefault(AmexTacDefault);
		amexEntry.setTacDenial(AmexTacDenial);
		amexEntry.setTacOnline(AmexTacOnline);

		amexEntry.setTacDefaultStr("C800000000");
		amexEntry.setTacDenialStr("0000000000");
		amexEntry.setTacOnlineStr("C800008000");

		amexEntry.setVersion(0x01);

		cardList.add(amexEntry);

		// A0000000041010 MASTERCARD CREDIT
		final long MastercardTacDefault = 0xFC50B88000L;
		// 0x70000000L has only eight hex digits but equals 0x0070000000, which is why its string
		// form below is the zero-padded "0070000000".
		final long MastercardTacDenial = 0x70000000L;
		final long MastercardTacOnline = 0xFC50B88000L;
		
		EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
		
		fillWithOnlinePinTemplate(mastercardEntry);

		mastercardEntry.setApplicationId("A0000000041010");
		mastercardEntry.setApplicationLabel("MASTERCARD");

		mastercardEntry.setTacDefault(MastercardTacDefault);
		mastercardEntry.setTacDenial(MastercardTacDenial);
		mastercardEntry.setTacOnline(MastercardTacOnline);

		mastercardEntry.setTacDefaultStr("FC50B88000");
		mastercardEntry.setTacDenialStr("0070000000");
		mastercardEntry.setTacOnlineStr("FC50B88000");
		
		// Mastercard uses the online-PIN template but replaces that template's E0F8C8 with E060C8,
		// the same value given to the Maestro and Cirrus entries.
		mastercardEntry.setTerminalCapabilities(0xE060C8);
		mastercardEntry.setTerminalCapabilitiesStr("E060C8");

		mastercardEntry.setVersion(0x02);

		cardList.add(mastercardEntry);

		// A0000000043060  MAESTRO
		EmvCardConfiguration maestroEntry = new EmvCardConfiguration();

		// Maestro, Cirrus and common-debit Maestro each declare their own copies of the same
		// values as Mastercard, so editing one brand's constants leaves the others unchanged.
		final long MaestroTacDefault = 0xFC50B88000L;
		final long MaestroTacDenial = 0x70000000L;
		final long MaestroTacOnline = 0xFC50B88000L;

		fillWithDefaultTemplate(maestroEntry);

		maestroEntry.setApplicationId("A0000000043060");
		maestroEntry.setApplicationLabel("Maestro");

		maestroEntry.setTacDefault(MaestroTacDefault);
		maestroEntry.setTacDenial(MaestroTacDenial);
		maestroEntry.setTacOnline(MaestroTacOnline);

		maestroEntry.setTacDefaultStr("FC50B88000");
		maestroEntry.setTacDenialStr("0070000000");
		maestroEntry.setTacOnlineStr("FC50B88000");

		maestroEntry.setTerminalCapabilities(0xE060C8);
		maestroEntry.setTerminalCapabilitiesStr("E060C8");
		
		cardList.add(maestroEntry);

		// A0000000046000 Cirrus
		EmvCardConfiguration cirrusEntry = new EmvCardConfiguration();

		final long CirrusTacDefault = 0xFC50B88000L;
		final long CirrusTacDenial = 0x70000000L;
		final long CirrusTacOnline = 0xFC50B88000L;

		fillWithDefaultTemplate(cirrusEntry);

		cirrusEntry.setApplicationId("A0000000046000");
		cirrusEntry.setApplicationLabel("Cirrus");

		cirrusEntry.setTacDefault(CirrusTacDefault);
		cirrusEntry.setTacDenial(CirrusTacDenial);
		cirrusEntry.setTacOnline(CirrusTacOnline);

		cirrusEntry.setTacDefaultStr("FC50B88000");
		cirrusEntry.setTacDenialStr("0070000000");
		cirrusEntry.setTacOnlineStr("FC50B88000");

		cirrusEntry.setTerminalCapabilities(0xE060C8);
		cirrusEntry.setTerminalCapabilitiesStr("E060C8");
		
		cardList.add(cirrusEntry);
		
		// Start of additional Debit set
		
		// A0000000042203 MAESTRO
		EmvCardConfiguration commondDebitMaestroEntry = new EmvCardConfiguration();

		final long commondDebitMaestroTacDefault = 0xFC50B88000L;
		final long commondDebitMaestroTacDenial = 0x70000000L;
		final long commondDebitMaestroTacOnline = 0xFC50B88000L;

		fillWithDefaultTemplate(commondDebitMaestroEntry);

		commondDebitMaestroEntry.setApplicationId("A0000000042203");
		commondDebitMaestroEntry.setApplicationLabel("Maestro Commond Debit");

		commondDebitMaestroEntry.setTacDefault(commondDebitMaestroTacDefault);
		commondDebitMaestroEntry.setTacDenial(commondDebitMaestroTacDenial);
		commondDebitMaestroEntry.setTacOnline(commondDebitMaestroTacOnline);

		commondDebitMaestroEntry.setTacDefaultStr("FC50B88000");
		commondDebitMaestroEntry.setTacDenialStr("0070000000");
		commondDebitMaestroEntry.setTacOnlineStr("FC50B88000");

		commondDebitMaestroEntry.setTerminalCapabilities(0xE060C8);
		commondDebitMaestroEntry.setTerminalCapabilitiesStr("E060C8");

		cardList.add(commondDebitMaestroEntry);
		
		// A0000000980840 VISA

		EmvCardConfiguration commondDebitVisaEntry = new EmvCardConfiguration();

		// Same template, TACs and capabilities as the two Visa entries above; only the application
		// ID and the version (0x96) differ.
		fillWithOnlinePinTemplate(commondDebitVisaEntry);
		
		commondDebitVisaEntry.setApplicationId("A0000000980840");
		commondDebitVisaEntry.setApplicationLabel("VISA");

		commondDebitVisaEntry.setTacDefault(VisaTacDefault);
		commondDebitVisaEntry.setTacDenial(VisaTacDenial);
		commondDebitVisaEntry.setTacOnline(VisaTacOnline);

		commondDebitVisaEntry.setTacDefaultStr("DC4000A800");
		commondDebitVisaEntry.setTacDenialStr("0010000000");
		commondDebitVisaEntry.setTacOnlineStr("DC4044F800");

		commondDebitVisaEntry.setTerminalCapabilities(0xe0f8c8);
		commondDebitVisaEntry.setTerminalCapabilitiesStr("E0F8C8");

		commondDebitVisaEntry.setVersion(0x96);

		cardList.add(commondDebitVisaEntry);		

		// ---- End of Additional Debit Set
		
	}

	/**
	 * Builds new DDOL and TDOL lists on every call, so no two entries receive the same list
	 * instance from here. The TDOL lists eight tags and ends with 0x9F37, the DDOL's only tag.
	 * Every caller in this class overwrites the TACs written here.
	 */
	private static void fillWithDefaultTemplate(EmvCardConfiguration card) {
		ArrayList<Long> defaultDdol = new ArrayList<Long>();

		// The (long) cast is needed because an int literal cannot be boxed straight to Long for an
		// ArrayList<Long>.
		defaultDdol.add((long) 0x9F37);

		ArrayList<Long> defaultTdol = new ArrayList<Long>();
		
		defaultTdol.add((long) 0x9F02);
		defaultTdol.add((long) 0x9F03);
		defaultTdol.add((long) 0x5F2A);
		defaultTdol.add((long) 0x9A);
		defaultTdol.add((long) 0x9C);
		defaultTdol.add((long) 0x95);
		defaultTdol.add((long) 0x9F34);
		defaultTdol.add((long) 0x9F37);
		
		final long TacDefault = 0xC800000000L;
		final long TacDenial = 0x70000000L;
		final long TacOnline = 0xC800008000L;
		
		card.setTacDefault(TacDefault); //default
		card.setTacDenial(TacDenial); //default
		card.setTacOnline(TacOnline); //default

		card.setDefaultDdol(defaultDdol); // default
		card.setDefaultTdol(defaultTdol);

		// The two percentages, the threshold and the floor limit are all zeroed for every entry;
		// no caller in this class changes them.
		card.setTargetPercentage(0); // default
		card.setMaxTargetPercentage(0); // default
		card.setThreshold(0L); // default
		card.setPartialMatchEnabled(true); // default enabled
		card.setFloorLimit(0);

		card.setTerminalCapabilities(0xe0b8c8);					
		card.setTerminalCapabilitiesStr("E0B8C8");

	}

	/**
	 * Identical to fillWithDefaultTemplate except for the capability value (E0F8C8 instead of
	 * E0B8C8), so any change to the lists, TACs or limits has to be made in both methods.
	 */
	private static void fillWithOnlinePinTemplate(EmvCardConfiguration card) {
		
		ArrayList<Long> defaultDdol = new ArrayList<Long>();
		defaultDdol.add((long) 0x9F37);
		
		ArrayList<Long> defaultTdol = new ArrayList<Long>();

		defaultTdol.add((long) 0x9F02);
		defaultTdol.add((long) 0x9F03);
		defaultTdol.add((long) 0x5F2A);
		defaultTdol.add((long) 0x9A);
		defaultTdol.add((long) 0x9C);
		defaultTdol.add((long) 0x95);
		defaultTdol.add((long) 0x9F34);
		defaultTdol.add((long) 0x9F37);
		
		final long TacDefault = 0xC800000000L;
		final long TacDenial = 0x70000000L;
		final long TacOnline = 0xC800008000L;
		
		card.setTacDefault(TacDefault); //default
		card.setTacDenial(TacDenial); //default
		card.setTacOnline(TacOnline); //default

		card.setDefaultDdol(defaultDdol); // default
		card.setDefaultTdol(defaultTdol);

		card.setTargetPercentage(0); // default
		card.setMaxTargetPercentage(0); // default
		card.setThreshold(0L); // default
		card.setPartialMatchEnabled(true); // default enabled
		card.setFloorLimit(0);
		
		card.setTerminalCapabilities(0xE0F8C8);
		card.setTerminalCapabilitiesStr("E0F8C8");
		
	}

}
