/*
 * Holds a provider whose name, class name and card list are set from outside rather than fixed in
 * code. Cards collected through addEmvCard are handed out in insertion order by
 * provideCardEntries. The terminal defaults are constants plus the stored class name.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.eldavan.virtualterminal.bridge.IEmvConfigurationProvider;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Dinamix Emv Configuration Provider
 *
 */
public class DinamixEmvConfiguration implements IEmvConfigurationProvider {
    private String name;
    private String className;
    /**
     * The same card objects are added to every caller's list, so changes made through one list
     * show up in later calls.
     */
    ArrayList<EmvCardConfiguration> cardListTemp = new ArrayList<EmvCardConfiguration>();


    @Override
    public String getName() {
        return name;
    }

    /**
     * EmvConfigurationProviders keys its Hashtable by getName(), so set this before registering; a
     * null name makes Hashtable.put throw NullPointerException.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Adds the configured card entries to the given list
     */
    @Override
    public void provideCardEntries(Collection<EmvCardConfiguration> cardList) {
       for (EmvCardConfiguration card: cardListTemp)
           cardList.add(card);
    }

    /**
     * Fill up the default values for EMV Settings
     */
    @Override
    public void provideDefaultTerminalConfiguration(EmvTerminalConfiguration config) {
        config.setTerminalType(0x22);
        config.setTerminalAdditionalCapabilities(0x6000F0A001L);
        config.setCurrencyExponent(2);
        config.setIfdSerialNumber("12345678");
        config.setMerchantCategoryCode(0x0000);//0x0000 = Un-catagorized Merchant
        config.setMerchantId("123456789012345");
        config.setTerminalId("12345678");
        config.setCountryCode(840);
        config.setCurrencyCode(840);
        // Stays null until setClassName is called.
        config.setClassName(className);
    }

    public void addEmvCard(EmvCardConfiguration emvCard){
        cardListTemp.add(emvCard);
    }



}
