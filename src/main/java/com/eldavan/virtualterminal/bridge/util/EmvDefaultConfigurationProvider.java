/*
 * Supplies a generic terminal configuration and seven card application entries built from one
 * private template. provideCardEntries creates a new entry per card, applies the template's
 * data-object lists, action codes and zeroed risk values, then overrides the action codes and, for
 * most cards, the version. Unlike the Chase provider, its template sets no floor limit or terminal
 * capabilities, and its terminal setup sets no class name.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default Emv Configuration Provider
 */
public class EmvDefaultConfigurationProvider implements IEmvConfigurationProvider {
	/**
	 * Gets the name of the configuration
	 */
	@Override
	public String getName() {
		return "EMV Default Configuration";
	}

	/**
	 * Fill up the default values for EMV Settings
	 */
	@Override
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		// Only the fields named here are written; the class name and any other fields keep
		// whatever the passed object already held.
		settings.setTerminalType(0x22);
		settings.setTerminalCapabilities(0xE0B0C8);
		settings.setTerminalAdditionalCapabilities(0x6000F0A001L); // 0x6000F0A001 = Numeric, Alphabetical, Command, Result
		settings.setCountryCode(840);
		settings.setCurrencyCode(840);
		settings.setCurrencyExponent(2);
		settings.setIfdSerialNumber("12345678");
		settings.setMerchantCategoryCode(0x0000);   // 0x0000 = Un-catagorized Merchant
		settings.setMerchantId("123456789012345");
		settings.setTerminalId("12345678");
	}

	/**
	 * Adds the card entries to the given list
	 */
	@Override
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
		EmvCardConfiguration amexEntry = new EmvCardConfiguration();
		// Each entry calls the template before its own setters, since the template would otherwise
		// overwrite the per-card action codes.
		fillWithDefaultTemplate(amexEntry);
		amexEntry.setApplicationId("A000000025");
		amexEntry.setApplicationLabel("AMEX");
		// These three values equal the template's, so AMEX ends with the template action codes.
		amexEntry.setTacDefault(0xC800000000L);
		amexEntry.setTacDenial(0x0070000000L);
		amexEntry.setTacOnline(0xC800008000L);
		amexEntry.setVersion(0x0001);
		cardList.add(amexEntry);

		EmvCardConfiguration visaEntry = new EmvCardConfiguration();
		fillWithDefaultTemplate(visaEntry);
		visaEntry.setApplicationId("A000000003");
		visaEntry.setApplicationLabel("VISA");
		visaEntry.setTacDefault(0xDC4000A800L);
		visaEntry.setTacDenial(0x0070000000L);
		visaEntry.setTacOnline(0xDC4004F800L);
		visaEntry.setVersion(0x008C);
		cardList.add(visaEntry);

		EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
		fillWithDefaultTemplate(mastercardEntry);
		mastercardEntry.setApplicationId("A000000004");
		mastercardEntry.setApplicationLabel("MASTERCARD");
		mastercardEntry.setTacDefault(0xFC50B88000L);
		mastercardEntry.setTacDenial(0x0070000000L);
		mastercardEntry.setTacOnline(0xFC50B88000L);
		mastercardEntry.setVersion(0x0002);
		cardList.add(mastercardEntry);

		// No version is set on this entry or on the JCB entry, so both keep the value a new
		// EmvCardConfiguration holds.
		EmvCardConfiguration discoverEntry2 = new EmvCardConfiguration();
		fillWithDefaultTemplate(discoverEntry2);
		discoverEntry2.setApplicationId("A000000324");
		discoverEntry2.setApplicationLabel("DISCOVER");
		discoverEntry2.setTacDefault(0x1000002000L);
		discoverEntry2.setTacDenial(0x0010000000L);
		discoverEntry2.setTacOnline(0x30E09CF800L);
		cardList.add(discoverEntry2);

		// A second DISCOVER entry with a longer application identifier but the same action codes
		// as the one above; both are added, so the list holds two DISCOVER labels.
		EmvCardConfiguration discoverEntry3 = new EmvCardConfiguration();
		fillWithDefaultTemplate(discoverEntry3);
		discoverEntry3.setApplicationId("A0000001523010");
		discoverEntry3.setApplicationLabel("DISCOVER");
		discoverEntry3.setTacDefault(0x1000002000L);
		discoverEntry3.setTacDenial(0x0010000000L);
		discoverEntry3.setTacOnline(0x30E09CF800L);
		discoverEntry3.setVersion(0x0001);
		cardList.add(discoverEntry3);

		EmvCardConfiguration interacEntry = new EmvCardConfiguration();
		fillWithDefaultTemplate(interacEntry);
		interacEntry.setApplicationId("A000000277");
		interacEntry.setApplicationLabel("INTERAC");
		interacEntry.setTacDefault(0xFC50F8A8F0L);
		interacEntry.setTacDenial(0x0070000000L);
		interacEntry.setTacOnline(0xFCF8E4B870L);
		interacEntry.setVersion(0x0001);
		cardList.add(interacEntry);

		// Added last; together with the six above, this method always adds seven entries, each a
		// fresh object.
		EmvCardConfiguration jcbEntry = new EmvCardConfiguration();
		fillWithDefaultTemplate(jcbEntry);
		jcbEntry.setApplicationId("A000000065");
		jcbEntry.setApplicationLabel("JCB");
		jcbEntry.setTacDefault(0xC800000000L);                // JCB Terminal Action Code--Default:
		jcbEntry.setTacDenial(0x0070000000L);                // JCB Terminal Action Code--Denial:
		jcbEntry.setTacOnline(0xC800008000L);                // JCB Terminal Action Code--Online:
		cardList.add(jcbEntry);
	}

	/**
	 * Builds new DDOL and TDOL lists per call so entries never share a list; the action codes set
	 * here are defaults that each caller above replaces afterwards.
	 */
	private static void fillWithDefaultTemplate(EmvCardConfiguration card) {
		ArrayList<Long> defaultDdol = new ArrayList<>();
		defaultDdol.add(0x9F37L);

		ArrayList<Long> defaultTdol = new ArrayList<>();
		defaultTdol.add(0x9F02L);
		defaultTdol.add(0x9F03L);
		defaultTdol.add(0x5F2AL);
		defaultTdol.add(0x9AL);
		defaultTdol.add(0x9CL);
		defaultTdol.add(0x95L);
		defaultTdol.add(0x9F34L);
		defaultTdol.add(0x9F37L);


		card.setTacDefault(0xC800000000L);
		card.setTacDenial(0x0070000000L);
		card.setTacOnline(0xC800008000L);
		card.setDefaultDdol(defaultDdol);
		card.setDefaultTdol(defaultTdol);
		card.setTargetPercentage(0);
		card.setMaxTargetPercentage(0);
		card.setThreshold(0);
		card.setPartialMatchEnabled(true);
	}
}
