/*
 * Holds one card read as a mutable bag of values: EMV tags, raw and encrypted track data, PIN
 * block and KSN, reader flags, and pinpad and device details. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString for these fields.
 */
package com.eldavan.virtualterminal.bridge.model;

import com.eldavan.virtualterminal.bridge.CardTransactionStatusCode;
import com.eldavan.virtualterminal.bridge.util.TlvArray;
import lombok.Data;

/**
 * Information about a card and how it was swiped.
 */

@Data
public class CardData {

        private TlvArray emvTags;
        private CardTransactionStatusCode status;
        private boolean approved;
        private String pinData;
        private String ksnData;
        private byte[] track1;
        private byte[] track2;
        private byte[] track3;
        private byte[] track4;
        private String kernelVersion;
        private String pinpadSerialNumber;
        private String MAC;
        /**
         * Declared public, so callers can also read or assign it directly.
         */
        public String ServiceCode;
        private String encryptionAlgorithm;
        private String encryptionKeyId;
        private String encryptedData;
        private byte[] encryptedTrack1;
        private byte[] encryptedTrack2;
        private byte[] encryptedTlv;
        private boolean isingenicoencrypted = false;
        /**
         * The name begins with "is" plus an uppercase letter, so Lombok's accessors drop that
         * prefix: setIngenicoEncryptedTransarmor.
         */
        private boolean isIngenicoEncryptedTransarmor = false;
        private boolean isequinoxencripted = false;
        private boolean iscontactless = false;
        private boolean isverifoneencrypted = false;
        private String verifonekey;
        /**
         * Starts as empty text rather than null, so a read before any assignment returns "".
         */
        private String lastCheckDigits = "";
        private boolean isfallbackemptylist = false;
        private boolean cardPinEntered = false;
        /**
         * Text form of cardPinEntered, starting as "false"; setting one field leaves the other
         * unchanged.
         */
        private String cardPinEnteredStr = "false";

        private String versionOS;
        private String versionRBA;
        private String serialNumber;
        private String keyP2P;
        private String keyDebit;
        private String bridgeVersion;
        private String deviceType;
        private String emvConfiguration;
        private String ipAddress;
        private String macAddress;
        private String connType;
}
