// Stand-in for Ingenico's rba_sdk (vendor SDK, not available). It plays a connected iSC250.
// Answered at once: M07 unit data (the stand-in terminal's identity), M11 status, M60/M61
// configuration write and read, FILE_WRITE (reads the file it is given; status "0" when it can be
// read, "9" otherwise) and M97 reboot. Answered later through the message callback, from the
// customer's actions (standin.CustomerInput): M23 card read (card.entry swipe with card.track1-3,
// manual with card.pan when hand entry is enabled;
// cancel and error as source "?", answered once per change of the input; timeout never), M24 on
// the amount and donation forms (key: enter, cancel or 1-4), M31 PIN entry (pin, pin.ksn; pin
// cancel) and M20 signature (signature strokes, or cancel), whose points are then read as the
// terminal's variables 712 (block count) and 700 on, in its compressed 3-byte ASCII form. Request
// parameters are kept until ResetParam, and a parameter never set reads as "". A chip
// (card.entry chip) is read as source "S"; M33_00 is answered by M33_02 with the chip's tags
// (card.emv), the amount (M13) by the M33_03 authorization request with the same tags, and the
// host's answer (M33_04) by the M33_05 confirmation with card.emv.complete; GetTagParam hands
// out the tags of each answer one at a time. After M33_09 the card is taken out (M09 status R).
package rba_sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.verifone.util.Ascii;
import standin.CustomerInput;
import standin.Tlv;

public class RBA_API {

    public enum LOG_LEVEL {
        LTL_ERROR
    }

    private static final Map<PARAMETER_ID, String> params = new ConcurrentHashMap<>();
    private static final Map<String, String> configuration = new ConcurrentHashMap<>();
    private static volatile boolean connected;
    private static volatile Consumer<MESSAGE_ID> messageCallback;
    private static volatile String lastAnsweredEntry;
    private static final Map<String, String> variables = new ConcurrentHashMap<>();
    private static final Map<MESSAGE_ID, Deque<byte[][]>> tags = new ConcurrentHashMap<>();
    private static volatile boolean chipTransaction;

    public static ERROR_ID Initialize() {
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static void SetCommTimeouts(Comm_Timeout timeout) {
    }

    public static ERROR_ID Connect(Comm_Settings settings) {
        connected = true;
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static ERROR_ID Reconnect() {
        return Connect(null);
    }

    public static ERROR_ID Disconnect() {
        connected = false;
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static void SetProcessMessageSyncMode() {
    }

    public static void SetProcessMessageAsyncMode() {
    }

    public static void SetMessageCallBack(Consumer<MESSAGE_ID> callback) {
        messageCallback = callback;
    }

    public static void SetLogCallBack(Consumer<String> callback) {
    }

    public static void SetNotifyRbaConnected(Runnable callback) {
    }

    public static void SetDefaultLogLevel(LOG_LEVEL level) {
    }

    public static ERROR_ID ProcessMessage(MESSAGE_ID message) {
        if (!connected) {
            return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
        }
        switch (message) {
        case M07_UNIT_DATA:
            params.put(PARAMETER_ID.P07_RES_MANUFACTURE, "INGENICO");
            params.put(PARAMETER_ID.P07_RES_DEVICE, "iSC250");
            params.put(PARAMETER_ID.P07_RES_UNIT_SERIAL_NUMBER, "00000001");
            params.put(PARAMETER_ID.P07_RES_RAM_SIZE, "65536");
            params.put(PARAMETER_ID.P07_RES_FLASH_SIZE, "131072");
            params.put(PARAMETER_ID.P07_RES_DIGITIZER_VERSION, "1.0");
            params.put(PARAMETER_ID.P07_RES_SECURITY_MODULE_VERSION, "1.0");
            params.put(PARAMETER_ID.P07_RES_OS_VERSION, "RBA-OS 1.0");
            params.put(PARAMETER_ID.P07_RES_APPLICATION_VERSION, "RBA 1.0");
            params.put(PARAMETER_ID.P07_RES_EFTL_VERSION, "1.0");
            params.put(PARAMETER_ID.P07_RES_EFTP_VERSION, "1.0");
            break;
        case M60_CONFIGURATION_WRITE:
            configuration.put(GetParam(PARAMETER_ID.P60_REQ_GROUP_NUM) + "_" + GetParam(PARAMETER_ID.P60_REQ_INDEX_NUM),
                    GetParam(PARAMETER_ID.P60_REQ_DATA_CONFIG_PARAM));
            params.put(PARAMETER_ID.P60_RES_STATUS, "0");
            break;
        case M61_CONFIGURATION_READ:
            params.put(PARAMETER_ID.P61_RES_DATA_CONFIG_PARAMETER, configuration.getOrDefault(
                    GetParam(PARAMETER_ID.P61_REQ_GROUP_NUM) + "_" + GetParam(PARAMETER_ID.P61_REQ_INDEX_NUM), ""));
            break;
        case FILE_WRITE:
            try {
                Files.readAllBytes(Paths.get(GetParam(PARAMETER_ID.P62_REQ_OS_FILE_NAME)));
                params.put(PARAMETER_ID.P62_RES_STATUS, "0");
            } catch (IOException e) {
                params.put(PARAMETER_ID.P62_RES_STATUS, "9");
            }
            break;
        case M11_STATUS:
            params.put(PARAMETER_ID.P11_RES_STATUS_INDICATOR, "00");
            break;
        case M23_CARD_READ:
            answerLater(message, RBA_API::cardRead);
            break;
        case M24_FORM_ENTRY:
            String form = GetParam(PARAMETER_ID.P24_REQ_FORM_NUMBER);
            if (form.equals("AMOUNT.K3Z") || form.equals("DONATION.K3Z")) {
                answerLater(message, RBA_API::formKey);
            }
            break;
        case M31_PIN_ENTRY:
            answerLater(message, RBA_API::pinEntry);
            break;
        case M33_00_EMV_TRANSACTION_INITIATION:
            chipTransaction = true;
            answerLater(MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE, () -> chipAnswer(
                    MESSAGE_ID.M33_02_EMV_TRANSACTION_PREPARATION_RESPONSE, PARAMETER_ID.P33_02_RES_STATUS, "card.emv"));
            break;
        case M13_AMOUNT:
            if (chipTransaction) {
                chipTransaction = false;
                answerLater(MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST, () -> {
                    params.put(PARAMETER_ID.P33_03_REQ_EMVH_PACKET_TYPE, "0");
                    return chipAnswer(MESSAGE_ID.M33_03_EMV_AUTHORIZATION_REQUEST, null, "card.emv");
                });
            }
            break;
        case M33_04_EMV_AUTHORIZATION_RESPONSE:
            answerLater(MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION, () -> chipAnswer(
                    MESSAGE_ID.M33_05_EMV_AUTHORIZATION_CONFIRMATION, PARAMETER_ID.P33_05_RES_STATUS, "card.emv.complete"));
            break;
        case M33_09_EMV_SET_DATA:
            // The transaction is cancelled and the customer takes the card out.
            answerLater(MESSAGE_ID.M09_SET_ALLOWED_PAYMENT, () -> {
                params.put(PARAMETER_ID.P09_RES_CARD_STATUS, "R");
                return true;
            });
            break;
        case M20_SIGNATURE:
            answerLater(message, RBA_API::signature);
            break;
        case M29_GET_VARIABLE:
            String value = variables.get(GetParam(PARAMETER_ID.P29_REQ_VARIABLE_ID));
            params.put(PARAMETER_ID.P29_RES_STATUS, value == null ? "5" : "2");
            params.put(PARAMETER_ID.P29_RES_VARIABLE_DATA, value == null ? "" : value);
            break;
        default:
            break;
        }
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** Waits for the customer on a thread of its own, then calls the message callback. */
    private static void answerLater(MESSAGE_ID message, BooleanSupplier customer) {
        new Thread(() -> {
            if (customer.getAsBoolean() && messageCallback != null) {
                messageCallback.accept(message);
            }
        }, "RBA-" + message).start();
    }

    /** Fills the M23 answer; false while the customer does nothing new at the card prompt. */
    private static boolean cardRead() {
        String entry = CustomerInput.get("card.entry", "swipe");
        if (entry.equals("timeout")) {
            return false;
        }
        if (entry.equals("swipe")) {
            lastAnsweredEntry = null;
            params.put(PARAMETER_ID.P23_RES_CARD_SOURCE, "M");
            params.put(PARAMETER_ID.P23_RES_TRACK1, CustomerInput.get("card.track1", ""));
            params.put(PARAMETER_ID.P23_RES_TRACK2, CustomerInput.get("card.track2", ""));
            params.put(PARAMETER_ID.P23_RES_TRACK3, CustomerInput.get("card.track3", ""));
            return true;
        }
        if (entry.equals("chip") && GetParam(PARAMETER_ID.P23_REQ_ENABLE_DEVICES).contains("S")) {
            lastAnsweredEntry = null;
            params.put(PARAMETER_ID.P23_RES_CARD_SOURCE, "S");
            return true;
        }
        if (entry.equals("manual") && GetParam(PARAMETER_ID.P23_REQ_ENABLE_DEVICES).contains("H")) {
            lastAnsweredEntry = null;
            params.put(PARAMETER_ID.P23_RES_CARD_SOURCE, "H");
            params.put(PARAMETER_ID.P23_RES_TRACK2, CustomerInput.get("card.pan", ""));
            return true;
        }
        if (entry.equals(lastAnsweredEntry)) {
            return false;
        }
        lastAnsweredEntry = entry;
        params.put(PARAMETER_ID.P23_RES_CARD_SOURCE, "?");
        return true;
    }

    /** Fills the M24 answer: exit type 0 with the key pressed, ESC for cancel, CR for enter. */
    private static boolean formKey() {
        String key = CustomerInput.get("key", "enter");
        params.put(PARAMETER_ID.P24_RES_EXIT_TYPE, "0");
        params.put(PARAMETER_ID.P24_RES_KEYID, key.equals("cancel") ? "\u001b" : key.equals("enter") ? "\r" : key);
        return true;
    }

    /** Fills the M31 answer: status 0 with the PIN block and KSN, or 1 when the PIN is cancelled. */
    private static boolean pinEntry() {
        String pin = CustomerInput.get("pin", "");
        if (pin.equals("cancel")) {
            params.put(PARAMETER_ID.P31_RES_STATUS, "1");
            return true;
        }
        params.put(PARAMETER_ID.P31_RES_STATUS, "0");
        params.put(PARAMETER_ID.P31_RES_PIN_DATA, pinBlock(pin, GetParam(PARAMETER_ID.P31_REQ_CUSTOMER_ACC_NUM))
                + CustomerInput.get("pin.ksn", ""));
        return true;
    }

    /** Fills the M20 answer and the signature variables from the customer's strokes. */
    private static boolean signature() {
        String strokes = CustomerInput.get("signature", "");
        if (strokes.equals("cancel")) {
            params.put(PARAMETER_ID.P20_RES_STATUS, "1");
            return true;
        }
        String data = encodeSignature(strokes);
        int blocks = (data.length() + 499) / 500;
        variables.put("712", Integer.toString(blocks));
        for (int i = 0; i < blocks; i++) {
            variables.put(Integer.toString(700 + i), data.substring(500 * i, Math.min(data.length(), 500 * (i + 1))));
        }
        params.put(PARAMETER_ID.P20_RES_STATUS, "0");
        return true;
    }

    /**
     * Strokes "x,y x,y;x,y ..." in screen coordinates become the terminal's form: y counted
     * upwards; per stroke a start byte with bits 9-10 of the first point, the first point as a
     * triplet, then triplets of 9-bit deltas; a 'p' ends each stroke.
     */
    private static String encodeSignature(String strokes) {
        int height = 0;
        for (String point : strokes.split("[ ;]+")) {
            if (!point.isEmpty()) {
                height = Math.max(height, Integer.parseInt(point.split(",")[1].trim()));
            }
        }
        StringBuilder out = new StringBuilder();
        for (String stroke : strokes.split(";")) {
            int lastX = 0;
            int lastY = 0;
            boolean first = true;
            for (String point : stroke.trim().split("\\s+")) {
                if (point.isEmpty()) {
                    continue;
                }
                int x = Integer.parseInt(point.split(",")[0].trim());
                int y = height - Integer.parseInt(point.split(",")[1].trim());
                int vx = first ? x : (x - lastX) & 0x1FF;
                int vy = first ? y : (y - lastY) & 0x1FF;
                if (first) {
                    out.append((char) (0x60 | ((x >> 9) & 3) << 2 | ((y >> 9) & 3)));
                }
                out.append((char) (((vx >> 3) & 0x3F) + 32));
                out.append((char) (((vy >> 3) & 0x3F) + 32));
                out.append((char) ((((vx & 7) << 3) | (vy & 7)) + 32));
                lastX = x;
                lastY = y;
                first = false;
            }
            if (!first) {
                out.append('p');
            }
        }
        return out.toString();
    }

    /** ISO 9564 format 0 PIN block (clear, the stand-in holds no key): PIN field XOR PAN field. */
    public static String pinBlock(String pin, String account) {
        String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
        String digits = account.length() > 1 ? account.substring(0, account.length() - 1) : "";
        String panField = "0000" + String.format("%12s", digits.length() > 12 ? digits.substring(digits.length() - 12) : digits).replace(' ', '0');
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            block.append(Integer.toHexString(Character.digit(pinField.charAt(i), 16) ^ Character.digit(panField.charAt(i), 16)).toUpperCase());
        }
        return block.toString();
    }

    public static ERROR_ID SetParam(PARAMETER_ID parameter, String value) {
        params.put(parameter, value);
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static String GetParam(PARAMETER_ID parameter) {
        return params.getOrDefault(parameter, "");
    }

    public static ERROR_ID ResetParam(PARAMETER_ID parameter) {
        if (parameter == PARAMETER_ID.P_ALL_PARAMS) {
            params.clear();
        } else {
            params.remove(parameter);
        }
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** Returns the next tag id of the message's data and writes its value, or 0 when there is none. */
    public static int GetTagParam(MESSAGE_ID message, ByteArrayOutputStream buffer) {
        Deque<byte[][]> queue = tags.get(message);
        byte[][] tag = queue == null ? null : queue.poll();
        if (tag == null) {
            return 0;
        }
        buffer.write(tag[1], 0, tag[1].length);
        int id = 0;
        for (byte b : tag[0]) {
            id = id << 8 | (b & 0xFF);
        }
        return id;
    }

    /** Queues the chip's tags (hex TLV of an input key) for an answer and sets its status "00". */
    private static boolean chipAnswer(MESSAGE_ID answer, PARAMETER_ID status, String key) {
        tags.put(answer, new ArrayDeque<>(Tlv.items(Ascii.hexStringToByteArray(CustomerInput.get(key, "")))));
        if (status != null) {
            params.put(status, "00");
        }
        return true;
    }
}
