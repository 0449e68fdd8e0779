/*
 * Collects the fixed string values the bridge uses as message names and related keys, as
 * compile-time constants. Because javac inlines such constants into the classes that use them, a
 * changed value takes effect only after dependent classes are recompiled, and comparisons see the
 * exact text, including case, spaces and underscores.
 */
package com.eldavan.virtualterminal.bridge;

public final class BridgeMessageConst {

    public static final String MESSAGE_MSR = "MSR";
    public static final String MESSAGE_PINPAD = "PinPad";
    public static final String UPDATE = "Update";
    public static final String USEACK = "UseACK";
    public static final String MESSAGE_PINPAD_VERIFONE = "PinPadVerifone";
    public static final String MESSAGE_SIGNATURE = "SignatureCapture";
    public static final String MESSAGE_DEVICE_CAPABILITIES = "DeviceCapabilities";
    public static final String MESSAGE_VERIFY_AMOUNT = "VerifyAmount";
    public static final String CARD_MANUAL_ENTERED = "CardNumber";
    public static final String MESSAGE_SHOW_FORM = "ShowForm";
    public static final String MESSAGE_TIME_OUT = "TimeOut";
    public static final String MESSAGE_SHOW_INFO = "ShowInfo";
    public static final String MESSAGE_PRINTER = "Printer";
    public static final String MESSAGE_LOAD_FORMS = "LoadForms";
    public static final String MESSAGE_VERIFY_TIP = "VerifyTip";
    public static final String MESSAGE_DRAWEL = "Drawel";
    public static final String MESSAGE_EMV_START = "EMVStart";
    public static final String MESSAGE_EMV_COMPLETE = "EMVComplete";
    /**
     * This is the bare text EMV, not EMVStart or EMVComplete, so a prefix check for EMV would
     * match all three values.
     */
    public static final String MESSAGE_EMV_CAPABILITY = "EMV";
    public static final String MESSAGE_LIST_CAPABILITIES = "LISTTERMINALCAPABILITIES";
    public static final String DONATIONS = "Donations";
    public static final String CARD_TYPE = "AccountType";
    public static final String UPDATEKEY = "UpdateKeys";
    public static final String REMOVE_CARD = "RemoveCard";
    public static final String NO_SUPPORTED = "NoSupported";
    public static final String MESSAGE_GET_MICR = "Micr";
    public static final String MESSAGE_SCAN_CHECK = "ScanCheck";
    public static final String FRONT_IMAGE = "FrontImage";
    public static final String BACK_IMAGE = "BackImage";
    public static final String MAC = "MAC";
    public static final String MESSAGE_ERROR_ACCEPT = "ErrorAccept";
    public static final String MESSAGE_ERROR = "ERROR";
    /**
     * The value is uppercase and contains a space, unlike the camel-case names above, so
     * exact-match comparisons must keep both.
     */
    public static final String MESSAGE_BAD_SWIPE = "BAD SWIPE";
    public static final String MESSAGE_CARD_REMOVED = "CARD_RERMOVED";
    public static final String CARD_BLOCKED = "CARD_BLOCKED";
    public static final String MESSAGE_CANCEL = "CANCEL";
}
