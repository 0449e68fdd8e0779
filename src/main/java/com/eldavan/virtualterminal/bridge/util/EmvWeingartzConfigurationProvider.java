/*
 * Supplies the Weingartz EMV setup: one method appends five card entries to a caller-given
 * collection, and the other writes fixed values into terminal settings. Each entry is first filled
 * by the private template (fresh DDOL and TDOL lists, zero limits, partial matching, capabilities
 * 0xE028C8) and then given its own identifier, label, numeric TACs and version. Unlike the TSYS
 * provider, this one sets no TAC strings, and no entry depends on a model flag.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public class EmvWeingartzConfigurationProvider implements IEmvConfigurationProvider {

	private ModelLocator modelLocator;
	public EmvWeingartzConfigurationProvider() {
		modelLocator = ModelLocator.getInstance();
	}

	public String getName() {
		return "Weingartz";
	}

	/**
	 * Appends five entries in a fixed order without clearing the collection, so repeated calls
	 * duplicate them.
	 */
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
		EmvCardConfiguration entry;
		// VISA
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000031010");
		entry.setApplicationLabel("VISA");
		entry.setTacDefault(0xDC4000A800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xDC4044F800l);
		// The two VISA entries differ only in identifier and version (0x8D here, 0x8C below).
		entry.setVersion(0x8D);
		cardList.add(entry);

		// VISA DEBIT
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000032010");
		entry.setApplicationLabel("VISA");
		entry.setTacDefault(0xDC4000A800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xDC4044F800l);
		entry.setVersion(0x8C);
		cardList.add(entry);

		// DISCOVER
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000001523010");
		entry.setApplicationLabel("DISCOVER");
		entry.setTacDefault(0xDC00002000l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xFCE09CF800l);
		entry.setVersion(0x01);
		cardList.add(entry);

		// MASTERCARD
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000041010");
		entry.setApplicationLabel("MASTERCARD");
		entry.setTacDefault(0xFC50A8A000l);
		entry.setTacDenial(0x0000000000l);
		entry.setTacOnline(0xFC50A8F800l);
		entry.setVersion(0x02);
		cardList.add(entry);

		// AMEX
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A00000002501");
		entry.setApplicationLabel("AMEX");
		entry.setTacDefault(0xC800000000l);
		entry.setTacDenial(0x0000000000l);
		entry.setTacOnline(0xC800000000l);
		entry.setVersion(0x01);
		cardList.add(entry);
	}

	/**
	 * No PIN bypass value is set here, so that field keeps whatever the caller's object held.
	 */
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		// Default Terminal Setting values
		settings.setTerminalType(0x22);
		settings.setTerminalCapabilities(0xe028c8);
		settings.setTerminalAdditionalCapabilities(0x6000F0A001l);
		settings.setCurrencyExponent(0x02);
		settings.setCountryCode(0x0348); // USA
		settings.setCurrencyCode(0x0348); // USD
		settings.setIfdSerialNumber("12345678");
		settings.setMerchantCategoryCode(0x0000);
		settings.setMerchantId("123456789012345");
		settings.setTerminalId("12345678");
		settings.setClassName("EmvWeingartzConfigurationProvider");
		// Runs last: 0xE028C8 | 0x4000 = 0xE068C8 for the terminal, while the card template keeps
		// 0xE028C8 without the bit.
		settings.setTerminalCapabilities(settings.getTerminalCapabilities()
				| 0x4000);
	}

	/**
	 * Builds new lists on each call so entries never share them. The numeric TACs set here are all
	 * replaced afterwards in provideCardEntries.
	 */
	private static void fillWithDefaultTemplate(EmvCardConfiguration card) {
		ArrayList<Long> defaultDdol = new ArrayList<Long>();
		defaultDdol.add(0x9f37l);

		ArrayList<Long> defaultTdol = new ArrayList<Long>();
		defaultTdol.add(0x9F02l);
		defaultTdol.add(0x9F03l);
		defaultTdol.add(0x5F2Al);
		defaultTdol.add(0x9Al);
		defaultTdol.add(0x9Cl);
		defaultTdol.add(0x95l);
		defaultTdol.add(0x9f34l);
		defaultTdol.add(0x9f37l);

		card.setTacDefault(0xc800000000l);
		card.setTacDenial(0x0070000000l);
		card.setTacOnline(0xc800008000l);
		card.setDefaultDdol(defaultDdol);
		card.setDefaultTdol(defaultTdol);
		card.setTargetPercentage(0);
		card.setMaxTargetPercentage(0);
		card.setThreshold(0l);
		card.setPartialMatchEnabled(Boolean.TRUE);
		card.setFloorLimit(0l);
		card.setTerminalCapabilities(0xe028c8);
		card.setTerminalCapabilitiesStr("E028C8");
	}
}
