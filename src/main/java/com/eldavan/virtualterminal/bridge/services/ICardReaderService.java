/*
 * Declares the card reader contract. Callers attach or detach Consumer listeners for CardData and
 * MACRequest values, and start card reads, transaction steps, MAC and key requests through void
 * methods that return nothing directly. Capability and terminal information come back as strings.
 * EMV configuration, terminal update, terminal information and reset may throw any Exception.
 */
package com.eldavan.virtualterminal.bridge.services;

import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.CardDataRequest;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.model.KeysReques;
import com.eldavan.virtualterminal.bridge.model.MACRequest;

import java.util.function.Consumer;

public interface ICardReaderService
{
    public void addCardDataListener(Consumer<CardData> listener);
    public void addMACDataListener(Consumer<MACRequest> listener);
    public void removeCardDataListener(Consumer<CardData> listener);
    public void removeMACDataListener(Consumer<MACRequest> listener);
    public void beginCardRequest(CardDataRequest request);
    public void beginStartTransaction(CardDataRequest request);
    public void beginCompleteTransaction(CardDataRequest request);
    public void removeCard();
    public void getMAC(MACRequest request);
    public void getUpdateKey(KeysReques request);
    public void cancelOperation();
    public boolean isEmvSupported();
    public String listTerminalCapabilities();
    public void configureEmv(EmvTerminalConfiguration emvConfig) throws Exception;
    public void updateTerminal(String filePath,String fileName) throws Exception;
    public String getTerminalInformation() throws Exception;
    public void resetTerminal() throws Exception;
}
