/*
 * Base for devices that serve as card reader, human interface and signature capture at once. The
 * object registers itself under those three interfaces and keeps one listener list per event kind.
 * Subclasses raise events through the protected notify methods, which pass the value to every
 * listener of that kind. The enum and its pending field let a subclass record which kind of device
 * request is outstanding.
 */
package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.model.CardData;
import com.eldavan.virtualterminal.bridge.model.MACRequest;
import com.eldavan.virtualterminal.bridge.model.PinData;
import com.eldavan.virtualterminal.bridge.model.Signature;
import com.eldavan.virtualterminal.bridge.model.TipData;
import com.eldavan.virtualterminal.bridge.services.ICardReaderService;
import com.eldavan.virtualterminal.bridge.services.IHumanInterfaceService;
import com.eldavan.virtualterminal.bridge.services.ISignatureCaptureService;

import java.util.ArrayList;
import java.util.function.Consumer;

public abstract class PosDeviceBase extends PlainPosDeviceBase implements ICardReaderService,
        IHumanInterfaceService, ISignatureCaptureService {

    private ArrayList<Consumer<Signature>> signatureCaptureListeners;
    private ArrayList<Consumer<CardData>> cardDataListeners;
    private ArrayList<Consumer<MACRequest>> macDataListeners;
    private ArrayList<Consumer<Boolean>> updateKeyListeners;
    private ArrayList<Consumer<Boolean>> amountConfirmationListeners;
    private ArrayList<Consumer<String>> cardManualListeners;
    private ArrayList<Consumer<Integer>> accountTypeSelectionListeners;
    private ArrayList<Consumer<String>> donationsListeners;
    private ArrayList<Consumer<PinData>> pinDataListeners;
    private ArrayList<Consumer<TipData>> tipDataListeners;
    private ArrayList<Consumer<String>> removeCardListeners;
    /**
     * Starts as NONE; subclasses read and change it only through the protected accessors below.
     */
    private DataEventSource pendingDataSource;

    public PosDeviceBase() {
        signatureCaptureListeners = new ArrayList<>();
        cardDataListeners = new ArrayList<>();
        macDataListeners = new ArrayList<>();
        updateKeyListeners = new ArrayList<>();
        amountConfirmationListeners = new ArrayList<>();
        cardManualListeners = new ArrayList<>();
        accountTypeSelectionListeners = new ArrayList<>();
        donationsListeners = new ArrayList<>();
        pinDataListeners = new ArrayList<>();
        tipDataListeners = new ArrayList<>();
        removeCardListeners = new ArrayList<>();

        pendingDataSource = DataEventSource.NONE;

        // Registering this object under all three interfaces means getService for any of them
        // returns this same device.
        putService(ICardReaderService.class, this);
        putService(IHumanInterfaceService.class, this);
        putService(ISignatureCaptureService.class, this);
    }

    public void addSignatureCaptureListener(Consumer<Signature> listener) {
        // Duplicates are kept, so a listener added twice is called twice per event.
        signatureCaptureListeners.add(listener);

    }

    public void removeSignatureCaptureListener(Consumer<Signature> listener) {
        // Removal compares by reference, so the exact object given to the add method must be
        // passed; a lambda written again is a new object and does not match. If the same listener
        // was added twice, every copy is removed at once.
        signatureCaptureListeners.removeIf(x -> x == listener);
    }

    public void addUpdateKey(Consumer<Boolean> listener) {
        updateKeyListeners.add(listener);
    }

    public void removeUpdateKey(Consumer<Boolean> listener) {
        updateKeyListeners.removeIf(x -> x == listener);
    }

    public void addMACDataListener(Consumer<MACRequest> listener) {
        macDataListeners.add(listener);
    }

    public void removeMACDataListener(Consumer<MACRequest> listener) {
        macDataListeners.removeIf(x -> x == listener);
    }

    public void addCardDataListener(Consumer<CardData> listener) {
        cardDataListeners.add(listener);
    }

    public void removeCardDataListener(Consumer<CardData> listener) {
        cardDataListeners.removeIf(x -> x == listener);
    }

    public void addAmountConfirmationListener(Consumer<Boolean> listener) {
        amountConfirmationListeners.add(listener);
    }

    public void addCardManualEnteredListener(Consumer<String> listener) {
        cardManualListeners.add(listener);
    }

    public void addAccountTypeSelectionListener(Consumer<Integer> listener) {
        accountTypeSelectionListeners.add(listener);
    }

    public void removeAccountTypeSelectioListener(Consumer<Integer> listener) {
        accountTypeSelectionListeners.removeIf(x -> x == listener);
    }

    public void removeAmountConfirmationListener(Consumer<Boolean> listener) {
        amountConfirmationListeners.removeIf(x -> x == listener);
    }

    public void removeCardManualEnteredListener(Consumer<String> listener) {
        cardManualListeners.removeIf(x -> x == listener);
    }

    public void addDonationsListener(Consumer<String> listener) {
        donationsListeners.add(listener);
    }

    public void removeDonationsListener(Consumer<String> listener) {
        donationsListeners.removeIf(x -> x == listener);
    }

    public void addRemoveCard(Consumer<String> listener) {
        removeCardListeners.add(listener);
    }

    public void removeRemoveCard(Consumer<String> listener) {
        removeCardListeners.removeIf(x -> x == listener);
    }

    public void addTipConfirmationListener(Consumer<TipData> listener) {
        tipDataListeners.add(listener);
    }

    public void removeTipConfirmationListener(Consumer<TipData> listener) {
        tipDataListeners.removeIf(x -> x == listener);
    }

    public void addPinListener(Consumer<PinData> listener) {
        pinDataListeners.add(listener);
    }

    public void removePinListener(Consumer<PinData> listener) {
        pinDataListeners.removeIf(x -> x == listener);
    }

    protected void notifyAmountConfirmation(boolean b) {
        // Listeners run in the order they were added, on the thread that raises the event; an
        // exception from one skips the rest. Adding or removing a listener of the same kind from
        // inside a callback during this loop throws ConcurrentModificationException.
        for (Consumer<Boolean> l : amountConfirmationListeners) {
            l.accept(b);
        }
    }

    protected void notifyAccountTypeSelection(int b) {
        for (Consumer<Integer> l : accountTypeSelectionListeners) {
            l.accept(b);
        }
    }

    protected void notifyDonations(String b) {
        for (Consumer<String> l : donationsListeners) {
            l.accept(b);
        }
    }

    protected void notifyRemoveCard(String b) {
        for (Consumer<String> l : removeCardListeners) {
            l.accept(b);
        }
    }

    protected void notifyCardData(CardData c) {
        for (Consumer<CardData> l : cardDataListeners) {
            l.accept(c);
        }
    }

    protected void notifyMACData(MACRequest c) {
        for (Consumer<MACRequest> l : macDataListeners) {
            l.accept(c);
        }
    }

    protected void notifyUpdateKey(boolean c) {
        for (Consumer<Boolean> l : updateKeyListeners) {
            l.accept(c);
        }
    }

    protected void notifySignature(Signature signature) {
        for (Consumer<Signature> l : signatureCaptureListeners) {
            l.accept(signature);
        }
    }

    protected void notifyCardNumber(String cardNumber) {
        // Hand-entered card numbers go to the listeners registered through
        // addCardManualEnteredListener.
        for (Consumer<String> l : cardManualListeners) {
            l.accept(cardNumber);
        }
    }

    protected void notifyPinData(PinData pin) {
        for (Consumer<PinData> l : pinDataListeners) {
            l.accept(pin);
        }
    }

    protected void notifyTipData(TipData tip) {
        for (Consumer<TipData> l : tipDataListeners) {
            l.accept(tip);
        }
    }


    protected DataEventSource getPendingDataSource() {
        return pendingDataSource;
    }

    protected void setPendingDataSource(DataEventSource pendingDataSource) {
        this.pendingDataSource = pendingDataSource;
    }

    @SuppressWarnings("SpellCheckingInspection")
    protected enum DataEventSource {
        NONE,
        SIGNATURE_CAPTURE,
        CARD_DATA,
        PIN,
        AMOUNT_CONFIRMATION,
        TIP_CONFIRMATION,
        DOWNLOAD_ASSETS,
        BEGIN_TRANSACTION,
        COMPLETE_TRANSACTION,
        CONFIGURE_EMV,
        KERNEL_VERSION_AND_SERIAL_NUMBER,
        MAC,
        DONATIONS,
        UPDATEKEY,
        CARD_MANUAL_ENTRY
    }
}
