/*
 * Supplies a fixed terminal configuration and a list of card application entries.
 * provideCardEntries builds each entry by first applying one of two private templates, which set
 * shared data-object lists, zeroed risk values and terminal capabilities, and then overriding
 * identifier, label, action codes and version per card. Two extra entries are added only when the
 * ModelLocator flag is on at the moment of the call, so the list can differ between calls.
 * provideDefaultTerminalConfiguration writes constants and then raises one capability bit.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Chase USA Emv Configuration Provider
 */
public class EmvChaseUSAConfigurationProvider implements IEmvConfigurationProvider {
    /**
     * Taken once at construction; the common debit flag is read through it on every
     * provideCardEntries call rather than cached.
     */
    private ModelLocator modelLocator = ModelLocator.getInstance() ;

    @Override
    public String getName() {
        return "Chase USA";
    }

    /**
     * Adds the card entries to the given list
     */
    @Override
    public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
        // Each entry is a new object built per call. The per-card action codes are set after the
        // template because the template writes its own values, which would otherwise remain.
        EmvCardConfiguration visaEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(visaEntry);
        visaEntry.setApplicationId("A0000000031010");
        visaEntry.setApplicationLabel("VISA");
        visaEntry.setTacDefault(0xDC4000A800L);
        visaEntry.setTacDenial(0x0010000000L);
        visaEntry.setTacOnline(0xDC4044F800L);
        visaEntry.setVersion(0x008D);
        // Entries reach the caller's collection in the order these add calls run.
        cardList.add(visaEntry);

        // The online PIN template differs from the default one only in terminal capabilities
        // (E0F8C8 instead of E0B0C8); the capabilities set again below match the template's value.
        EmvCardConfiguration visa2Entry = new EmvCardConfiguration();
        fillWithOnlinePinTemplate(visa2Entry);
        visa2Entry.setApplicationId("A0000000033010");
        visa2Entry.setApplicationLabel("VISA");
        visa2Entry.setTacDefault(0xDC4000A800L);
        visa2Entry.setTacDenial(0x0010000000L);
        visa2Entry.setTacOnline(0xDC4044F800L);
        visa2Entry.setTerminalCapabilities(0xE0F8C8);
        visa2Entry.setTerminalCapabilitiesStr("E0F8C8");
        visa2Entry.setVersion(0x008C);
        cardList.add(visa2Entry);

        EmvCardConfiguration amexEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(amexEntry);
        amexEntry.setApplicationId("A000000025");
        amexEntry.setApplicationLabel("AMEX");
        amexEntry.setTacDefault(0xC800000000L);
        amexEntry.setTacDenial(0x0000000000L);
        amexEntry.setTacOnline(0xC800000000L);
        amexEntry.setVersion(0x0001);
        cardList.add(amexEntry);

        EmvCardConfiguration dinersEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(dinersEntry);
        dinersEntry.setApplicationId("A000000152");
        dinersEntry.setApplicationLabel("DISCOVER");
        dinersEntry.setTacDefault(0xDC00002000L);
        dinersEntry.setTacDenial(0x0010000000L);
        dinersEntry.setTacOnline(0xFCE09CF800L);
        dinersEntry.setVersion(0x0001);
        cardList.add(dinersEntry);

        EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
        fillWithOnlinePinTemplate(mastercardEntry);
        mastercardEntry.setApplicationId("A000000004");
        mastercardEntry.setApplicationLabel("MASTERCARD");
        mastercardEntry.setTacDefault(0xFC50B8A000L);
        mastercardEntry.setTacDenial(0x0000000000L);
        mastercardEntry.setTacOnline(0xFC50B8F800L);
        mastercardEntry.setTerminalCapabilities(0xE0F8C8);
        mastercardEntry.setTerminalCapabilitiesStr("E0F8C8");
        mastercardEntry.setVersion(0x0002);
        cardList.add(mastercardEntry);

        // Unlike the entries above, this one also sets the string forms of its action codes, and
        // it sets no version, so the version keeps whatever value a new EmvCardConfiguration
        // holds.
        EmvCardConfiguration cirrusEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(cirrusEntry);
        cirrusEntry.setApplicationId("A0000000046000");
        cirrusEntry.setApplicationLabel("Cirrus");
        cirrusEntry.setTacDefault(0xFC50BCA000L);
        cirrusEntry.setTacDenial(0x0000000000L);
        cirrusEntry.setTacOnline(0xFC50BCF800L);

        cirrusEntry.setTacDefaultStr("FC50BCA000");
        cirrusEntry.setTacDenialStr("0000000000");
        cirrusEntry.setTacOnlineStr("FC50BCF800");

        // Overrides the default template's E0B0C8 with E060C8.
        cirrusEntry.setTerminalCapabilities(0xE060C8);
        cirrusEntry.setTerminalCapabilitiesStr("E060C8");

        cardList.add(cirrusEntry);

        // Common debit entries are only added when common debit is enabled.
        if (modelLocator.defaultToCommonDebitBolean) {
            // These conditional entries always come after the six fixed ones in the caller's
            // collection.
            EmvCardConfiguration commondDebitMaestroEntry = new EmvCardConfiguration();
            fillWithDefaultTemplate(commondDebitMaestroEntry);
            commondDebitMaestroEntry.setApplicationId("A0000000042203");
            commondDebitMaestroEntry.setApplicationLabel("Maestro Commond Debit");
            commondDebitMaestroEntry.setTacDefault(0xFC50B88000L);
            commondDebitMaestroEntry.setTacDenial(0x0070000000L);
            commondDebitMaestroEntry.setTacOnline(0xFC50B88000L);

            commondDebitMaestroEntry.setTacDefaultStr("FC50B88000");
            commondDebitMaestroEntry.setTacDenialStr("0070000000");
            commondDebitMaestroEntry.setTacOnlineStr("FC50B88000");

            commondDebitMaestroEntry.setTerminalCapabilities(0xE060C8);
            commondDebitMaestroEntry.setTerminalCapabilitiesStr("E060C8");

            cardList.add(commondDebitMaestroEntry);

            // Uses the online PIN template and, like the Cirrus entry, sets both numeric and
            // string forms of the action codes and capabilities.
            EmvCardConfiguration commondDebitVisaEntry = new EmvCardConfiguration();
            fillWithOnlinePinTemplate(commondDebitVisaEntry);
            commondDebitVisaEntry.setApplicationId("A0000000980840");
            commondDebitVisaEntry.setApplicationLabel("VISA");
            commondDebitVisaEntry.setTacDefault(0xDC4000A800L);
            commondDebitVisaEntry.setTacDenial(0x0010000000L);
            commondDebitVisaEntry.setTacOnline(0xDC4044F800L);

            commondDebitVisaEntry.setTacDefaultStr("DC4000A800");
            commondDebitVisaEntry.setTacDenialStr("0010000000");
            commondDebitVisaEntry.setTacOnlineStr("DC4044F800");

            commondDebitVisaEntry.setTerminalCapabilities(0xE0F8C8);
            commondDebitVisaEntry.setTerminalCapabilitiesStr("E0F8C8");
            commondDebitVisaEntry.setVersion(0x008C);
            cardList.add(commondDebitVisaEntry);
        }
    }

    /**
     * Fill up the default values for EMV Settings
     */
    @Override
    public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
        // Overwrites each field named here whatever the caller set before; fields not named here
        // keep their values.
        settings.setTerminalType(0x22);
        settings.setTerminalCapabilities(0xE0B0C8);
        settings.setTerminalAdditionalCapabilities(0x6000F0A001L); // 0x6000F0A001 = Numeric, Alphabetical, Command, Result
        settings.setCurrencyExponent(2);
        settings.setCountryCode(840);
        settings.setCurrencyCode(840);
        settings.setIfdSerialNumber("12345678");
        settings.setMerchantCategoryCode(0x0000);       // 0x0000 = Un-catagorized Merchant
        settings.setMerchantId("123456789012345");
        settings.setTerminalId("12345678");

        // A fixed literal, unlike DinamixEmvConfiguration, which copies a configurable class name.
        settings.setClassName("EmvChaseUSAConfigurationProvider");

        // Must follow the earlier assignment because it reads the stored value back: 0xE0B0C8 |
        // 0x4000 = 0xE0F0C8. Assigning capabilities after this line would drop the added bit.
        settings.setTerminalCapabilities(settings.getTerminalCapabilities() | 0x4000);

    }


    /**
     * Creates new DDOL and TDOL lists on every call, so no two entries share a list; also sets a
     * zero floor limit and E0B0C8 capabilities, which some callers override afterwards.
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
        card.setFloorLimit(0);
        card.setTerminalCapabilities(0xE0B0C8);
        card.setTerminalCapabilitiesStr("E0B0C8");
    }

    /**
     * Same as fillWithDefaultTemplate except for the E0F8C8 capabilities; a change to the shared
     * lists or risk values has to be made in both methods to keep them alike.
     */
    private static void fillWithOnlinePinTemplate(EmvCardConfiguration card) {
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
        card.setFloorLimit(0);
        card.setTerminalCapabilities(0xE0F8C8);
        card.setTerminalCapabilitiesStr("E0F8C8");
    }
}
