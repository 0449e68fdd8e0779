package com.eldavan.virtualterminal.bridge.services;

import com.eldavan.virtualterminal.bridge.TerminalForm;
import com.eldavan.virtualterminal.bridge.model.PinData;
import com.eldavan.virtualterminal.bridge.model.PinDataRequest;
import com.eldavan.virtualterminal.bridge.model.TipData;
import com.eldavan.virtualterminal.bridge.vo.AccountTypeVO;

import java.util.List;
import java.util.function.Consumer;

/**
 * Each begin* prompt returns void and is answered through the matching listener type, e.g.
 * beginAmountConfirmation through a Boolean listener and beginTipConfirmation through TipData.
 */
public interface IHumanInterfaceService
{
    /**
     * Listeners for amount confirmation events pushed by the HID device
     * @param listener The listener to be attached
     */
    public void addAmountConfirmationListener(Consumer<Boolean> listener);
    public void addCardManualEnteredListener(Consumer<String> listener);
    public void addAccountTypeSelectionListener(Consumer<Integer> listener);
    /**
     * Remove the specified listener
     * @param listener The listener to detach
     */
    public void removeAmountConfirmationListener(Consumer<Boolean> listener);
    public void removeCardManualEnteredListener(Consumer<String> listener);
    /**
     * Detaches a listener added with addAccountTypeSelectionListener. Call it by this exact name.
     */
    public void removeAccountTypeSelectioListener(Consumer<Integer> listener);
    public void addDonationsListener(Consumer<String> listener);
    public void removeDonationsListener(Consumer<String> listener);
    /**
     * These pairs do not follow the add...Listener naming, so look them up as
     * addRemoveCard/removeRemoveCard and addUpdateKey/removeUpdateKey.
     */
    public void addRemoveCard(Consumer<String> listener);
    public void removeRemoveCard(Consumer<String> listener);
    public void removeUpdateKey(Consumer<Boolean> listener);
    public void addUpdateKey(Consumer<Boolean> listener);
    /**
     * Listeners for tip events pushed by the HID device
     * @param listener The listener to be attached
     */
    public void addTipConfirmationListener(Consumer<TipData> listener);
    /**
     * Remove the specified listener
     * @param listener The listener to detach
     */
    public void removeTipConfirmationListener(Consumer<TipData> listener);
    public void addPinListener(Consumer<PinData> listener);
    public void removePinListener(Consumer<PinData> listener);
    /**
     * Use the HID device to display a form
     * @param form Form to show
     * @throws Exception If anything goes wrong
     */
    public void showForm(TerminalForm form) throws Exception;
    
    /**
     * Answered through the Integer listener registered with addAccountTypeSelectionListener.
     */
    public void beginAccoutTypeSelection(AccountTypeVO accountType);
    public void beginDonation();
    /**
     * Request the user to confirm the specified amount using the HID
     * @param amount Amount to confirm
     */
    public void beginAmountConfirmation(long amount);
    /**
     * Answered through the String listener registered with addCardManualEnteredListener.
     */
    public void beginCardManualEntered();
    /**
     * Request the user to confirm the specified tip amounts using the HID
     * @param tipAmounts Tip amounts to confirm
     */
    public void beginTipConfirmation(List<Long> tipAmounts);
    /**
     * Request the user to enter the PIN
     * @param pinDataRequest PIN request parameters
     */
    public void beginPinRequest(PinDataRequest pinDataRequest);
    /**
     * Cancels whatever HID prompt is in progress.
     */
    public void cancelOperation();
}
