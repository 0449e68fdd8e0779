/*
 * Supplies the TSYS EMV setup: one method writes fixed values into a caller-given terminal
 * settings object, and the other appends card application entries to a caller-given collection.
 * Each card entry starts from a private template that sets the lists, limits and default
 * capabilities, and then overrides its identifier, label, action codes and often its version and
 * capabilities. The singleton model locator is fetched once at construction, and its common-debit
 * flag is read on every call to decide whether two more entries are appended. Neither method
 * clears or checks its argument, so a null argument fails on the first setter or add.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public class EmvTsysConfigurationProvider implements IEmvConfigurationProvider {

	/**
	 * Used only to read the common-debit flag in provideCardEntries; it is taken once from the
	 * shared singleton in the constructor.
	 */
	private ModelLocator modelLocator;
	public EmvTsysConfigurationProvider() {
		modelLocator = ModelLocator.getInstance();
	}
	
	public String getName() {
		return "TSYS";
	}
	
	/**
	 * Overwrites the named fields of the given settings in place, losing any values the caller set
	 * there, and leaves other fields alone.
	 */
	public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
		// Default Terminal Setting values
		settings.setTerminalType(0x22);
		// This value is replaced at the end of the method by the same value with 0x4000 ORed in.
		settings.setTerminalCapabilities(0xe0b0c8);
		settings.setTerminalAdditionalCapabilities(0x6000F0A001l);
		settings.setCurrencyExponent(0x02);
		settings.setCountryCode(0x0348); // USA
		settings.setCurrencyCode(0x0348); // USD
		settings.setIfdSerialNumber("12345678");
		settings.setMerchantCategoryCode(0x0000);
		settings.setMerchantId("123456789012345");
		settings.setTerminalId("12345678");
		// Only this provider sets PIN bypass; the Weingartz provider leaves the field as the
		// caller's object had it.
		settings.setPinbypass(Boolean.TRUE);
		// This is a literal string, so renaming the class does not update it.
		settings.setClassName("EmvTsysConfigurationProvider");
		// Runs last so the bit is added to the value set above: 0xE0B0C8 | 0x4000 = 0xE0F0C8, the
		// same capabilities the card template stores as "E0F0C8".
		settings.setTerminalCapabilities(settings.getTerminalCapabilities()
				| 0x4000);
	}

	/**
	 * Appends ten entries in a fixed order, or twelve when the common-debit flag is set. Nothing
	 * already in the collection is removed, so a second call duplicates every entry.
	 */
	public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
		EmvCardConfiguration entry;
		
		// VISA
		entry = new EmvCardConfiguration();
		// The numeric TACs the template sets are overwritten just below. The template never sets
		// the TAC strings, so each entry sets both forms, and they must be kept in agreement by
		// hand, e.g. 0xdc4000a800 and "DC4000A800".
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000031010");
		entry.setApplicationLabel("VISA");
		entry.setTacDefault(0xdc4000a800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xdc4004f800l);
		entry.setTacDefaultStr("DC4000A800");
		entry.setTacDenialStr("0010000000");
		entry.setTacOnlineStr("DC4004F800");
		entry.setVersion(0x8d);
		cardList.add(entry);

		// VISA Electron
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000032010");
		entry.setApplicationLabel("VISA");
		entry.setTacDefault(0xdc4000a800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xdc4004f800l);
		entry.setTacDefaultStr("DC4000A800");
		entry.setTacDenialStr("0010000000");
		entry.setTacOnlineStr("DC4004F800");
		entry.setVersion(0x8d);
		cardList.add(entry);

		// VISA Plus
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000038010");
		entry.setApplicationLabel("VISA");
		entry.setTacDefault(0xdc4000a800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xdc4004f800l);
		entry.setTacDefaultStr("DC4000A800");
		entry.setTacDenialStr("0010000000");
		entry.setTacOnlineStr("DC4004F800");
		entry.setVersion(0x8d);
		cardList.add(entry);
		
		// VISA Interlink
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000033010");
		entry.setApplicationLabel("VISA");
		entry.setTacDefault(0xdc4000a800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xdc4004f800l);
		entry.setTacDefaultStr("DC4000A800");
		entry.setTacDenialStr("0010000000");
		entry.setTacOnlineStr("DC4004F800");
		entry.setVersion(0x8d);
		// Overrides the template's 0xE0F0C8 / "E0F0C8" for this entry only; the numeric and string
		// forms are changed together.
		entry.setTerminalCapabilities(0xe0f8c8);
		entry.setTerminalCapabilitiesStr("E0F8C8");
		cardList.add(entry);
						
		// MASTERCARD
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000041010");
		entry.setApplicationLabel("MASTERCARD");
		entry.setTacDefault(0xfc50b8a000l);
		entry.setTacDenial(0x0000000000l);
		entry.setTacOnline(0xfc50808800l);
		entry.setTacDefaultStr("FC50B8A000");
		entry.setTacDenialStr("0000000000");
		entry.setTacOnlineStr("FC50808800");
		entry.setVersion(0x02);
		cardList.add(entry);
	
		// Maestro
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000043060");
		entry.setApplicationLabel("Maestro");
		entry.setTacDefault(0xfc50bca000l);
		entry.setTacDenial(0x0000000000l);
		entry.setTacOnline(0xfc50bcf800l);
		entry.setTacDefaultStr("FC50BCA000");
		entry.setTacDenialStr("0000000000");
		entry.setTacOnlineStr("FC50BCF800");
		// No setVersion is called here or for Cirrus, so these entries keep whatever version the
		// model object starts with.
		cardList.add(entry);		
		
		// Cirrus
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A0000000046000");
		entry.setApplicationLabel("Cirrus");
		entry.setTacDefault(0xfc50bca000l);
		entry.setTacDenial(0x0000000000l);
		entry.setTacOnline(0xfc50bcf800l);
		entry.setTacDefaultStr("FC50BCA000");
		entry.setTacDenialStr("0000000000");
		entry.setTacOnlineStr("FC50BCF800");
		entry.setTerminalCapabilities(0xe060c8);
		entry.setTerminalCapabilitiesStr("E060C8");
		cardList.add(entry);
		
		// AMEX
		entry = new EmvCardConfiguration();
		// Uses the AMEX template, whose capabilities are 0xE030C8 with no 0x4000 bit added; the
		// lines below set the same capabilities again.
		amexfillWithDefaultTemplate(entry);
		// This identifier is ten hex digits, shorter than the fourteen-digit ones above. The
		// template sets partial matching to true for every entry.
		entry.setApplicationId("A000000025");
		entry.setApplicationLabel("AMEX");
		entry.setTacDefault(0xC800000000l);
		entry.setTacDenial(0x0000000000l);
		entry.setTacOnline(0xC800000000l);
		entry.setTacDefaultStr("C800000000");
		entry.setTacDenialStr("0000000000");
		entry.setTacOnlineStr("C800000000");
		entry.setTerminalCapabilities(0xE030C8);
		entry.setTerminalCapabilitiesStr("E030C8");
		entry.setVersion(0x01);
		cardList.add(entry);		
		
		// JCB
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A000000065");
		entry.setApplicationLabel("JCB");
		entry.setTacDefault(0xFC6024A800l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xFC60ACF800l);
		entry.setTacDefaultStr("FC6024A800");
		entry.setTacDenialStr("0010000000");
		entry.setTacOnlineStr("FC60ACF800");
		// A two-byte version value, unlike the single-byte versions of the other entries.
		entry.setVersion(0x0200);
		cardList.add(entry);
		
		// DISCOVER
		entry = new EmvCardConfiguration();
		fillWithDefaultTemplate(entry);
		entry.setApplicationId("A000000152");
		entry.setApplicationLabel("DISCOVER");
		entry.setTacDefault(0xDC00002000l);
		entry.setTacDenial(0x0010000000l);
		entry.setTacOnline(0xFCE09CF800l);
		entry.setTacDefaultStr("DC00002000");
		entry.setTacDenialStr("0010000000");
		entry.setTacOnlineStr("FCE09CF800");
		entry.setVersion(0x01);
		cardList.add(entry);
		
		// Common debit entries, used as Maestro/Visa on the terminal
		if(modelLocator.defaultToCommonDebitBolean) {
			// Maestro
			entry = new EmvCardConfiguration();
			fillWithDefaultTemplate(entry);
			entry.setApplicationId("A0000000042203");
			entry.setApplicationLabel("Maestro Commond Debit");
			entry.setTacDefault(0xfc50bca000l);
			entry.setTacDenial(0x0000000000l);
			entry.setTacOnline(0xfc50bcf800l);
			entry.setTacDefaultStr("FC50BCA000");
			entry.setTacDenialStr("0000000000");
			entry.setTacOnlineStr("FC50BCF800");
			entry.setTerminalCapabilities(0xe060c8);
			entry.setTerminalCapabilitiesStr("E060C8");
			cardList.add(entry);
			
			// VISA
			entry = new EmvCardConfiguration();
			fillWithDefaultTemplate(entry);
			entry.setApplicationId("A0000000980840");
			entry.setApplicationLabel("VISA");
			entry.setTacDefault(0xdc4000a800l);
			entry.setTacDenial(0x0010000000l);
			entry.setTacOnline(0xdc4004f800l);
			entry.setTacDefaultStr("DC4000A800");
			entry.setTacDenialStr("0010000000");
			entry.setTacOnlineStr("DC4004F800");
			entry.setTerminalCapabilities(0xe0f8c8);
			entry.setTerminalCapabilitiesStr("E0F8C8");
			// Version 0x8c here differs from the 0x8d used by the VISA entries above.
			entry.setVersion(0x8c);
			cardList.add(entry);
		}				
	}

	/**
	 * Builds fresh DDOL and TDOL lists on each call, so entries never share a list instance, and
	 * changing one entry's list leaves the others untouched.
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

		// Every caller in provideCardEntries replaces all three numeric TACs right after, so these
		// values only take effect for a new caller that does not.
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
		card.setTerminalCapabilities(0xe0b0c8);
		// Gives 0xE0B0C8 | 0x4000 = 0xE0F0C8, which matches the string set next, so the two must
		// change together.
		card.setTerminalCapabilities(card.getTerminalCapabilities()
				| 0x4000);		
		card.setTerminalCapabilitiesStr("E0F0C8");
	}

	/**
	 * Matches fillWithDefaultTemplate except for the terminal capabilities, which are 0xE030C8
	 * with no 0x4000 bit added.
	 */
	private static void amexfillWithDefaultTemplate(EmvCardConfiguration card) {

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
		card.setTerminalCapabilities(0xe030c8);
		card.setTerminalCapabilitiesStr("E030C8");
	}	
}
