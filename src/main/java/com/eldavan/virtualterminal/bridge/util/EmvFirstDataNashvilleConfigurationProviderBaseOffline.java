/*
 * Supplies a second fixed EMV configuration that uses the same terminal-wide values as the other
 * provider base but a different set of eight card entries. provideCardEntries appends AMEX,
 * DISCOVER, JCB, INTERAC, VISA, MASTERCARD and two MAESTRO entries in that order. Each entry is
 * built by first applying one of two private templates and then overwriting its TACs, and for some
 * entries its capabilities and version. In this class, AMEX, DISCOVER, JCB, INTERAC and VISA use
 * ten-digit application IDs, while the Mastercard-family entries keep fourteen digits.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public abstract class EmvFirstDataNashvilleConfigurationProviderBaseOffline implements IEmvConfigurationProvider {

	/**
	 * Writes the same terminal-wide values as the other provider base; the L suffix on the
	 * additional capabilities is needed because that five-byte value exceeds int range.
	 */
	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		settings.setTerminalType(0x22);
		settings.setTerminalCapabilities(0xe0f0c8);
		settings.setTerminalAdditionalCapabilities(0x6000F0A001L);
		
		settings.setCurrencyExponent(2);
		settings.setIfdSerialNumber("12345678");
		settings.setMerchantCategoryCode(0);
		settings.setMerchantId("123456789012345");
		settings.setTerminalId("12345678");
	}

	/**
	 * Adds eight entries to the caller's collection without clearing it first, so repeated calls
	 * keep appending.
	 */
	@Override
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
		EmvCardConfiguration amexEntry = new EmvCardConfiguration();
		
		final long AmexTacDefault = 0xC800000000L;
		// Here Amex denies with 0x70000000 (string "0070000000"), whereas the other provider base
		// uses zero for Amex.
		final long AmexTacDenial = 0x70000000L;
		final long AmexTacOnline = 0xC800008000L;

		fillWithDefaultTemplate(amexEntry);

		amexEntry.setApplicationId("A000000025");
		amexEntry.setApplicationLabel("AMEX");

		amexEntry.setTacDefault(AmexTacDefault);
		amexEntry.setTacDenial(AmexTacDenial);
		amexEntry.setTacOnline(AmexTacOnline);

		amexEntry.setTacDefaultStr("C800000000");
		amexEntry.setTacDenialStr("0070000000");
		amexEntry.setTacOnlineStr("C800008000");
		amexEntry.setVersion(0x01);

		cardList.add(amexEntry);

		EmvCardConfiguration discoverEntry3 = new EmvCardConfiguration();

		final long DiscoverTacDefault = 0xDC00002000L;
		// Here Discover's denial value is zero, written as the ten-digit "0000000000"; the other
		// provider base uses 0x0010000000.
		final long DiscoverTacDenial = 0x0000000000L;
		final long DiscoverTacOnline = 0xFCE09CF800L;

		fillWithDefaultTemplate(discoverEntry3);

		discoverEntry3.setApplicationId("A000000152");
		discoverEntry3.setApplicationLabel("DISCOVER");

		discoverEntry3.setTacDefault(DiscoverTacDefault);
		discoverEntry3.setTacDenial(DiscoverTacDenial);
		discoverEntry3.setTacOnline(DiscoverTacOnline);

		discoverEntry3.setTacDefaultStr("DC00002000");
		discoverEntry3.setTacDenialStr("0000000000");
		discoverEntry3.setTacOnlineStr("FCE09CF800");

		discoverEntry3.setVersion(0x01);

		cardList.add(discoverEntry3);
		
		// JCB's TACs equal the template's own values, so these setters leave the numbers
		// unchanged, but they keep the entry independent of any later template edit. The string
		// forms are set only here.
		final long JcbTacDefault = 0xC800000000L;
		final long JcbTacDenial = 0x70000000L;
		final long JcbTacOnline = 0xC800008000L;

		EmvCardConfiguration jcbEntry = new EmvCardConfiguration();

		fillWithDefaultTemplate(jcbEntry);

		jcbEntry.setApplicationId("A000000065");
		jcbEntry.setApplicationLabel("JCB");

		jcbEntry.setTacDefault(JcbTacDefault);
		jcbEntry.setTacDenial(JcbTacDenial);
		jcbEntry.setTacOnline(JcbTacOnline);

		jcbEntry.setTacDefaultStr("C800000000");
		jcbEntry.setTacDenialStr("0070000000");
		jcbEntry.setTacOnlineStr("C800008000");

		cardList.add(jcbEntry);		

		// Interac is the only entry whose default and online TACs differ from each other and from
		// every other brand's.
		final long InteracTacDefault = 0xFC50F8A8F0L;
		final long InteracTacDenial = 0x70000000L;
		final long InteracTacOnline = 0xFCF8E4B870L;

		EmvCardConfiguration interacEntry = new EmvCardConfiguration();

		fillWithDefaultTemplate(interacEntry);

		interacEntry.setApplicationId("A000000277");
		interacEntry.setApplicationLabel("INTERAC");

		interacEntry.setTacDefault(InteracTacDefault);
		interacEntry.setTacDenial(InteracTacDenial);
		interacEntry.setTacOnline(InteracTacOnline);

		interacEntry.setTacDefaultStr("FC50F8A8F0");
		interacEntry.setTacDenialStr("0070000000");
		interacEntry.setTacOnlineStr("FCF8E4B870");
		
		interacEntry.setVersion(0x01);

		cardList.add(interacEntry);
		

		EmvCardConfiguration visaEntry = new EmvCardConfiguration();

		final long VisaTacDefault = 0xDC4000A800L;
		final long VisaTacDenial = 0x0010000000L;
		final long VisaTacOnline = 0xDC4044F800L;		

		// The template must run before the setters below, or it would reset the TACs and
		// capabilities to its own values.
		fillWithOnlinePinTemplate(visaEntry);

		visaEntry.setApplicationId("A000000003");
		visaEntry.setApplicationLabel("VISA");

		visaEntry.setTacDefault(VisaTacDefault);
		visaEntry.setTacDenial(VisaTacDenial);
		visaEntry.setTacOnline(VisaTacOnline);

		visaEntry.setTacDefaultStr("DC4000A800");
		visaEntry.setTacDenialStr("0010000000");
		visaEntry.setTacOnlineStr("DC4044F800");
		
		// Repeats the online-PIN template's E0F0C8, the same value as the terminal-level
		// capabilities above.
		visaEntry.setTerminalCapabilities(0xe0f0c8);
		visaEntry.setTerminalCapabilitiesStr("E0F0C8");

		visaEntry.setVersion(0x8C);

		cardList.add(visaEntry);
		

		EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
		final long MastercardTacDefault = 0xFC50B88000L;
		final long MastercardTacDenial = 0x70000000L;
		final long MastercardTacOnline = 0xFC50B88000L;

		fillWithOnlinePinTemplate(mastercardEntry);

		mastercardEntry.setApplicationId("A0000000041010");
		mastercardEntry.setApplicationLabel("MASTERCARD");

		mastercardEntry.setTacDefault(MastercardTacDefault);
		mastercardEntry.setTacDenial(MastercardTacDenial);
		mastercardEntry.setTacOnline(MastercardTacOnline);

		mastercardEntry.setTacDefaultStr("FC50B88000");
		mastercardEntry.setTacDenialStr("0070000000");
		mastercardEntry.setTacOnlineStr("FC50B88000");
		
		// In this class Mastercard keeps E0F0C8, whereas the other provider base gives it E060C8.
		mastercardEntry.setTerminalCapabilities(0xe0f0c8);
		mastercardEntry.setTerminalCapabilitiesStr("E0F0C8");		
		
		mastercardEntry.setVersion(0x02);

		cardList.add(mastercardEntry);		
		
		EmvCardConfiguration mastercardEntry2 = new EmvCardConfiguration();
		final long Mastercard2TacDefault = 0xFC50B88000L;
		final long Mastercard2TacDenial = 0x70000000L;
		final long Mastercard2TacOnline = 0xFC50B88000L;
		
		// Both MAESTRO entries use the default template but replace its E0B0C8 with E060C8. They
		// share Mastercard's TACs and version 0x02 and differ only in application ID.
		fillWithDefaultTemplate(mastercardEntry2);

		mastercardEntry2.setApplicationId("A0000000043060");
		mastercardEntry2.setApplicationLabel("MAESTRO");

		mastercardEntry2.setTacDefault(Mastercard2TacDefault);
		mastercardEntry2.setTacDenial(Mastercard2TacDenial);
		mastercardEntry2.setTacOnline(Mastercard2TacOnline);

		mastercardEntry2.setTacDefaultStr("FC50B88000");
		mastercardEntry2.setTacDenialStr("0070000000");
		mastercardEntry2.setTacOnlineStr("FC50B88000");
		
		mastercardEntry2.setTerminalCapabilities(0xE060C8);
		mastercardEntry2.setTerminalCapabilitiesStr("E060C8");				

		mastercardEntry2.setVersion(0x02);

		cardList.add(mastercardEntry2);		
		
		EmvCardConfiguration mastercardEntry3 = new EmvCardConfiguration();
		final long Mastercard3TacDefault = 0xFC50B88000L;
		final long Mastercard3TacDenial = 0x70000000L;
		final long Mastercard3TacOnline = 0xFC50B88000L;
		
		fillWithDefaultTemplate(mastercardEntry3);

		mastercardEntry3.setApplicationId("A0000000042203");
		mastercardEntry3.setApplicationLabel("MAESTRO");

		mastercardEntry3.setTacDefault(Mastercard3TacDefault);
		mastercardEntry3.setTacDenial(Mastercard3TacDenial);
		mastercardEntry3.setTacOnline(Mastercard3TacOnline);

		mastercardEntry3.setTacDefaultStr("FC50B88000");
		mastercardEntry3.setTacDenialStr("0070000000");
		mastercardEntry3.setTacOnlineStr("FC50B88000");
		
		mastercardEntry3.setTerminalCapabilities(0xE060C8);
		mastercardEntry3.setTerminalCapabilitiesStr("E060C8");				

		mastercardEntry3.setVersion(0x02);

		cardList.add(mastercardEntry3);		

	}

	/**
	 * Same data-object lists, TACs and zeroed limits as the online-PIN template; only the
	 * capability value differs (E0B0C8), and that value survives only for AMEX, DISCOVER, JCB and
	 * INTERAC, which set none of their own.
	 */
	private static void fillWithDefaultTemplate(EmvCardConfiguration card) {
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

		final long TacDefault = 0xC800000000L; //default
		final long TacDenial = 0x70000000L; //default
		final long TacOnline = 0xC800008000L; //default
		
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
		
		card.setTerminalCapabilities(0xe0b0c8);
		card.setTerminalCapabilitiesStr("E0B0C8");

	}

	/**
	 * Identical to fillWithDefaultTemplate except for E0F0C8. Each call builds new lists, so no
	 * two entries receive the same list instance from here.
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
		
		card.setTerminalCapabilities(0xe0f0c8);
		card.setTerminalCapabilitiesStr("E0F0C8");		
		
	}

}
