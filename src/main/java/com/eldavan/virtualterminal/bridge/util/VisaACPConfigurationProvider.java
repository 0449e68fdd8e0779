/*
 * Supplies a fixed default terminal setup and a fixed list of card application entries through the
 * IEmvConfigurationProvider contract. provideDefaultTerminalConfiguration overwrites fields on the
 * settings object it is given. provideCardEntries appends seven new entries to the caller's
 * collection without clearing it, so calling it twice adds fourteen. Each entry starts from
 * fillWithDefaultTemplate and then gets its own id, label and action codes.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

public class VisaACPConfigurationProvider implements IEmvConfigurationProvider {
  public String getName() {
    return "VisaACP";
  }

  public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration settings) {
    settings.setTerminalType(34);

    settings.setTerminalCapabilities(14725320);

    settings.setTerminalAdditionalCapabilities(412332630017L);

    settings.setCurrencyExponent(2);

    settings.setCountryCode(840);
    settings.setCurrencyCode(840);

    settings.setIfdSerialNumber("12345678");



    settings.setMerchantCategoryCode(0);

    settings.setMerchantId("123456789012345");

    settings.setTerminalId("12345678");
    settings.setPinbypass(true);
    settings.setClassName("VisaACPConfigurationProvider");

    // This must come after the assignment above: 14725320 is 0xE0B0C8, and setting bit 0x4000
    // gives 0xE0F0C8.
    settings.setTerminalCapabilities(settings.getTerminalCapabilities() | 0x4000);
  }

  public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
    // Each entry is a new object, so a setting changed on one never reaches another in the list.
    EmvCardConfiguration amexEntry = new EmvCardConfiguration();
    fillWithDefaultTemplate(amexEntry);
    amexEntry.setApplicationId("A000000025");
    amexEntry.setApplicationLabel("AMEX");
    amexEntry.setTacDefault(858993459200L);
    amexEntry.setTacDenial(1879048192L);
    amexEntry.setTacOnline(858993491968L);
    amexEntry.setVersion(1);
    cardList.add(amexEntry);

    EmvCardConfiguration visaEntry = new EmvCardConfiguration();
    fillWithDefaultTemplate(visaEntry);
    visaEntry.setApplicationId("A000000003");
    visaEntry.setApplicationLabel("VISA");
    visaEntry.setTacDefault(945966589952L);
    visaEntry.setTacDenial(268435456L);
    visaEntry.setTacOnline(945971066880L);
    visaEntry.setVersion(140);
    cardList.add(visaEntry);

    EmvCardConfiguration usDebitEntry = new EmvCardConfiguration();
    fillWithDefaultTemplate(usDebitEntry);
    // This id begins with the id of the entry above, and this is the only entry here that turns
    // partial matching off after the template turned it on.
    usDebitEntry.setApplicationId("A000000003000000");
    usDebitEntry.setApplicationLabel("US DEBIT");
    usDebitEntry.setTacDefault(945966589952L);
    usDebitEntry.setTacDenial(268435456L);
    usDebitEntry.setTacOnline(945971066880L);
    usDebitEntry.setVersion(140);
    usDebitEntry.setPartialMatchEnabled(false);
    cardList.add(usDebitEntry);

    EmvCardConfiguration mastercardEntry = new EmvCardConfiguration();
    fillWithDefaultTemplate(mastercardEntry);
    mastercardEntry.setApplicationId("A000000004");
    mastercardEntry.setApplicationLabel("MASTERCARD");
    mastercardEntry.setTacDefault(1083686027264L);
    mastercardEntry.setTacDenial(1879048192L);
    mastercardEntry.setTacOnline(1083686027264L);
    mastercardEntry.setVersion(2);
    cardList.add(mastercardEntry);

    // No version is set here, so this entry keeps whatever value EmvCardConfiguration starts with;
    // the last entry is the same.
    EmvCardConfiguration discoverEntry2 = new EmvCardConfiguration();
    fillWithDefaultTemplate(discoverEntry2);
    discoverEntry2.setApplicationId("A000000324");
    discoverEntry2.setApplicationLabel("DISCOVER");
    discoverEntry2.setTacDefault(0L);
    discoverEntry2.setTacDenial(0L);
    discoverEntry2.setTacOnline(1099511627775L);
    cardList.add(discoverEntry2);

    // It reuses the label of the entry above under a different application id.
    EmvCardConfiguration discoverEntry3 = new EmvCardConfiguration();
    fillWithDefaultTemplate(discoverEntry3);
    discoverEntry3.setApplicationId("A0000001523010");
    discoverEntry3.setApplicationLabel("DISCOVER");
    discoverEntry3.setTacDefault(0L);
    discoverEntry3.setTacDenial(0L);
    discoverEntry3.setTacOnline(1099511627775L);
    discoverEntry3.setVersion(1);
    cardList.add(discoverEntry3);

    EmvCardConfiguration jcbEntry = new EmvCardConfiguration();
    fillWithDefaultTemplate(jcbEntry);
    jcbEntry.setApplicationId("A000000065");
    jcbEntry.setApplicationLabel("JCB");
    jcbEntry.setTacDefault(858993459200L);
    jcbEntry.setTacDenial(1879048192L);
    jcbEntry.setTacOnline(858993491968L);
    cardList.add(jcbEntry);
  }

  /**
   * Every card gets the same list contents, but new DDOL and TDOL lists are built on each call, so
   * no two entries are handed the same list object.
   */
  private static void fillWithDefaultTemplate(EmvCardConfiguration card) {
    ArrayList<Long> defaultDdol = new ArrayList<Long>();

    defaultDdol.add(Long.valueOf(40759L));

    ArrayList<Long> defaultTdol = new ArrayList<Long>();
    defaultTdol.add(Long.valueOf(40706L));
    defaultTdol.add(Long.valueOf(40707L));
    defaultTdol.add(Long.valueOf(24362L));
    defaultTdol.add(Long.valueOf(154L));
    defaultTdol.add(Long.valueOf(156L));
    defaultTdol.add(Long.valueOf(149L));
    defaultTdol.add(Long.valueOf(40756L));
    defaultTdol.add(Long.valueOf(40759L));

    // provideCardEntries overwrites all three of these values for every entry it creates.
    card.setTacDefault(858993459200L);
    card.setTacDenial(1879048192L);
    card.setTacOnline(858993491968L);

    card.setDefaultDdol(defaultDdol);
    card.setDefaultTdol(defaultTdol);

    card.setTargetPercentage(0);
    card.setMaxTargetPercentage(0);
    card.setThreshold(0L);
    card.setPartialMatchEnabled(true);
    card.setFloorLimit(0L);

    card.setTerminalCapabilities(14725320);
    // The same steps as for the terminal: 0xE0B0C8 with bit 0x4000 set gives 0xE0F0C8. That
    // matches the string set next, so both forms of the capabilities agree.
    card.setTerminalCapabilities(card.getTerminalCapabilities() | 0x4000);
    card.setTerminalCapabilitiesStr("E0F0C8");
  }
}
