package com.eldavan.virtualterminal.ingenico;

/**
 * my connection mode
 */
public enum IngenicoConnectionMode {
    /**
     * in my RBA supported terminal, I have TCP/IP connection
     */
    TCP_IP,
    /**
     * in my RBA supported terminal, I have USB/HID connection
     */
    USB_HID,
    /**
     * in my RBA supported terminal, I have a Serial connection
     */
    SERIAL
}
