/*
 * Supplies fixed EMV terminal settings and nine per-application card entries, implementing the
 * provider interface directly rather than through a base class.
 * provideDefaultTerminalConfiguration writes terminal-wide values and a class-name tag into the
 * settings it is given. provideCardEntries appends the nine entries to the caller's collection.
 * Each entry is built the same way: new object, one of two private templates, per-entry overrides,
 * then an add. The templates set DOLs, action codes, zero limits and capabilities. Compared with
 * EmvFirstDataNashvilleConfigurationProviderBaseOnline, the application ids here are longer, and
 * the capabilities use f8c8 or b8c8 where that class uses f0c8 or b0c8.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public class EmvFirstDataNashvilleHypercomConfigurationProvider implements IEmvConfigurationProvider {
    private ModelLocator modelLocator = ModelLocator.getInstance();

    @Override
    public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
        settings.setTerminalType(0x22); // 34
        settings.setTerminalCapabilities(0xe0f0c8);
        settings.setTerminalAdditionalCapabilities(0x6000F0A001L);
        settings.setCurrencyExponent(2);
        settings.setIfdSerialNumber("12345678");
        settings.setMerchantCategoryCode(0);
        settings.setMerchantId("123456789012345");
        settings.setTerminalId("12345678");
        // This literal matches the class's simple name and is written by hand, so renaming the
        // class means changing it too.
        settings.setClassName("EmvFirstDataNashvilleHypercomConfigurationProvider");
    }

    @Override
    public String getName() {
        // EmvFirstDataNashvilleUsConfigurationProvider returns this same text, so the name alone
        // does not tell the two providers apart; the class name set in the settings does.
        return "US FDC EMV Nashville Platform";
    }

    @Override
    public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {

        EmvCardConfiguration visaEntry = new EmvCardConfiguration();
        fillWithOnlinePinTemplate(visaEntry);
        visaEntry.setApplicationId("A0000000031010");
        visaEntry.setApplicationLabel("VISA");
        visaEntry.setTacDefault(0xdc4000a800L);
        visaEntry.setTacDenial(0x10000000L);
        visaEntry.setTacOnline(0xdc4044f800L);
        visaEntry.setTacDefaultStr("DC4000A800");
        visaEntry.setTacDenialStr("0010000000");
        visaEntry.setTacOnlineStr("DC4044F800");
        // Visa starts from the online PIN template, which already sets 0xe0f8c8 and "E0F8C8", so
        // this pair restates it.
        visaEntry.setTerminalCapabilities(0xe0f8c8);
        visaEntry.setTerminalCapabilitiesStr("E0F8C8");
        visaEntry.setVersion(0x008c);
        cardList.add(visaEntry);


        EmvCardConfiguration discoverEntry3 = new EmvCardConfiguration();
        // Credit Discover uses the default template and common debit Discover below uses the
        // online PIN template. Both then set the same action codes and capabilities, so the two
        // end up differing only in application id and version: 0x0001 here, 0x008c there.
        fillWithDefaultTemplate(discoverEntry3);
        discoverEntry3.setApplicationId("A0000001523010");
        discoverEntry3.setApplicationLabel("DISCOVER");
        discoverEntry3.setTacDefault(0xdc00002000L);
        // Each numeric action code has a string twin holding the same value as 10 uppercase hex
        // digits, so 0x10000000L becomes "0010000000"; edit both together.
        discoverEntry3.setTacDenial(0x10000000L);
        discoverEntry3.setTacOnline(0xfce09cf800L);
        discoverEntry3.setTacDefaultStr("DC00002000");
        discoverEntry3.setTacDenialStr("0010000000");
        discoverEntry3.setTacOnlineStr("FCE09CF800");
        discoverEntry3.setTerminalCapabilities(0xe0f8c8);
        discoverEntry3.setTerminalCapabilitiesStr("E0F8C8");
        discoverEntry3.setVersion(0x0001);
        cardList.add(discoverEntry3);

        EmvCardConfiguration amexEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(amexEntry);
        amexEntry.setApplicationId("A00000002501");
        amexEntry.setApplicationLabel("AMEX");
        amexEntry.setTacDefault(0xC800000000L);
        // Amex sets a zero denial code here, where the template uses 0x70000000.
        amexEntry.setTacDenial(0x0000000000L);
        amexEntry.setTacOnline(0xC800008000L);
        amexEntry.setTacDefaultStr("C800000000");
        amexEntry.setTacDenialStr("0000000000");
        amexEntry.setTacOnlineStr("C800008000");
        amexEntry.setTerminalCapabilities(0xe0f8c8);
        amexEntry.setTerminalCapabilitiesStr("E0F8C8");
        amexEntry.setVersion(0x0001);
        cardList.add(amexEntry);

        EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
        // Mastercard starts from the online PIN template but then lowers its capabilities from
        // 0xe0f8c8 to 0xe060c8, the same value Cirrus sets.
        fillWithOnlinePinTemplate(mastercardEntry);
        mastercardEntry.setApplicationId("A0000000041010");
        mastercardEntry.setApplicationLabel("MASTERCARD");
        mastercardEntry.setTacDefault(0xFC50B88000L);
        mastercardEntry.setTacDenial(0x70000000L);
        mastercardEntry.setTacOnline(0xFC50B88000L);
        mastercardEntry.setTacDefaultStr("FC50B88000");
        mastercardEntry.setTacDenialStr("0070000000");
        mastercardEntry.setTacOnlineStr("FC50B88000");
        mastercardEntry.setTerminalCapabilities(0xe060c8);
        mastercardEntry.setTerminalCapabilitiesStr("E060C8");
        mastercardEntry.setVersion(0x0002);
        cardList.add(mastercardEntry);

        // Maestro, Cirrus and the common debit Maestro entry set no version, and neither template
        // sets one, so each keeps whatever a new EmvCardConfiguration holds.
        EmvCardConfiguration maestroEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(maestroEntry);
        maestroEntry.setApplicationId("A0000000043060");
        // Labels are passed on exactly as written, and their case varies between entries, such as
        // "Maestro" here and "VISA" above.
        maestroEntry.setApplicationLabel("Maestro");
        maestroEntry.setTacDefault(0xFC50B88000L);
        maestroEntry.setTacDenial(0x70000000L);
        maestroEntry.setTacOnline(0xFC50B88000L);
        maestroEntry.setTacDefaultStr("FC50B88000");
        maestroEntry.setTacDenialStr("0070000000");
        maestroEntry.setTacOnlineStr("FC50B88000");
        maestroEntry.setTerminalCapabilities(0xe0f8c8);
        maestroEntry.setTerminalCapabilitiesStr("E0F8C8");
        cardList.add(maestroEntry);

        EmvCardConfiguration cirrusEntry = new EmvCardConfiguration();
        fillWithDefaultTemplate(cirrusEntry);
        cirrusEntry.setApplicationId("A0000000046000");
        cirrusEntry.setApplicationLabel("Cirrus");
        cirrusEntry.setTacDefault(0xFC50B88000L);
        cirrusEntry.setTacDenial(0x70000000L);
        cirrusEntry.setTacOnline(0xFC50B88000L);
        cirrusEntry.setTacDefaultStr("FC50B88000");
        cirrusEntry.setTacDenialStr("0070000000");
        cirrusEntry.setTacOnlineStr("FC50B88000");
        cirrusEntry.setTerminalCapabilities(0xe060c8);
        cirrusEntry.setTerminalCapabilitiesStr("E060C8");
        cardList.add(cirrusEntry);

        EmvCardConfiguration commondDebitMaestroEntry = new EmvCardConfiguration();
        // Uses the same action codes as Maestro and Mastercard, with capabilities 0xe0f8c8 like
        // Maestro rather than 0xe060c8 like Cirrus.
        fillWithDefaultTemplate(commondDebitMaestroEntry);
        commondDebitMaestroEntry.setApplicationId("A0000000042203");
        commondDebitMaestroEntry.setApplicationLabel("Maestro Commond Debit");
        commondDebitMaestroEntry.setTacDefault(0xFC50B88000L);
        commondDebitMaestroEntry.setTacDenial(0x70000000L);
        commondDebitMaestroEntry.setTacOnline(0xFC50B88000L);
        commondDebitMaestroEntry.setTacDefaultStr("FC50B88000");
        commondDebitMaestroEntry.setTacDenialStr("0070000000");
        commondDebitMaestroEntry.setTacOnlineStr("FC50B88000");
        commondDebitMaestroEntry.setTerminalCapabilities(0xe0f8c8);
        commondDebitMaestroEntry.setTerminalCapabilitiesStr("E0F8C8");

        cardList.add(commondDebitMaestroEntry);

        EmvCardConfiguration commondDebitVisaEntry = new EmvCardConfiguration();
        fillWithOnlinePinTemplate(commondDebitVisaEntry);
        // This entry copies the Visa entry above in every field except its application id; both
        // carry the label "VISA".
        commondDebitVisaEntry.setApplicationId("A0000000980840");
        commondDebitVisaEntry.setApplicationLabel("VISA");
        commondDebitVisaEntry.setTacDefault(0xdc4000a800L);
        commondDebitVisaEntry.setTacDenial(0x10000000L);
        commondDebitVisaEntry.setTacOnline(0xdc4044f800L);
        commondDebitVisaEntry.setTacDefaultStr("DC4000A800");
        commondDebitVisaEntry.setTacDenialStr("0010000000");
        commondDebitVisaEntry.setTacOnlineStr("DC4044F800");
        commondDebitVisaEntry.setTerminalCapabilities(0xe0f8c8);
        commondDebitVisaEntry.setTerminalCapabilitiesStr("E0F8C8");
        commondDebitVisaEntry.setVersion(0x008c);
        cardList.add(commondDebitVisaEntry);

        EmvCardConfiguration commondDebitDiscoverEntry = new EmvCardConfiguration();
        fillWithOnlinePinTemplate(commondDebitDiscoverEntry);
        commondDebitDiscoverEntry.setApplicationId("A0000001524010");
        commondDebitDiscoverEntry.setApplicationLabel("DISCOVER");
        commondDebitDiscoverEntry.setTacDefault(0xdc00002000L);
        commondDebitDiscoverEntry.setTacDenial(0x10000000L);
        commondDebitDiscoverEntry.setTacOnline(0xfce09cf800L);
        commondDebitDiscoverEntry.setTacDefaultStr("DC00002000");
        commondDebitDiscoverEntry.setTacDenialStr("0010000000");
        commondDebitDiscoverEntry.setTacOnlineStr("FCE09CF800");
        commondDebitDiscoverEntry.setTerminalCapabilities(0xe0f8c8);
        commondDebitDiscoverEntry.setTerminalCapabilitiesStr("E0F8C8");
        commondDebitDiscoverEntry.setVersion(0x008c);
        cardList.add(commondDebitDiscoverEntry);

    }

    /**
     * Seeds an entry with a single-tag DDOL and an eight-tag TDOL, built fresh on each call so
     * entries never share a list instance. It also sets zero target percentages, threshold and
     * floor limit, enables partial matching, and sets capabilities 0xe0b8c8. Every entry here that
     * uses this template overrides those capabilities, so 0xe0b8c8 never reaches this class's
     * output.
     */
    private static void fillWithDefaultTemplate(EmvCardConfiguration card) {

        ArrayList<Long> defaultDdol = new ArrayList<Long>();
        defaultDdol.add(0x9f37L); // UnpredictableNumber

        // Tags stay in the order added, and 0x9f37 sits in both the DDOL and the TDOL.
        ArrayList<Long> defaultTdol = new ArrayList<Long>();
        defaultTdol.add(0x9f02L); // AmountAuthorised
        defaultTdol.add(0x9f03L); // AmountOther
        defaultTdol.add(0x5f2aL); // TerminalCurrencyCode
        defaultTdol.add(0x9aL); // TerminalDateYYMMDD
        defaultTdol.add(0x9cL); // TransactionType
        defaultTdol.add(0x95L); // TerminalVerificationResults
        defaultTdol.add(0x9f34L); // CvmResults
        defaultTdol.add(0x9f37L); // UnpredictableNumber

        // All nine callers replace these three action codes after the template returns.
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
        card.setTerminalCapabilities(0xe0b8c8);
        card.setTerminalCapabilitiesStr("E0B8C8");


    }

    /**
     * Identical to fillWithDefaultTemplate except for capabilities 0xe0f8c8. Visa, Mastercard,
     * common debit Visa and common debit Discover use it.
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
        card.setTerminalCapabilities(0xe0f8c8);
        card.setTerminalCapabilitiesStr("E0F8C8");
    }
}
