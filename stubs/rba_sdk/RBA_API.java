// Stand-in for Ingenico's rba_sdk (vendor SDK, not available). It plays a connected iSC250 for
// the messages answered at once in sync mode: M07 unit data (the stand-in terminal's identity),
// M60/M61 configuration write and read, FILE_WRITE (reads the file it is given; status "0" when it
// can be read, "9" otherwise) and M97 reboot. Request parameters are kept until ResetParam, and a
// parameter never set reads as "". The card, PIN, form and signature messages are accepted but
// not yet played: the terminal never answers them.
package rba_sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class RBA_API {

    public enum LOG_LEVEL {
        LTL_ERROR
    }

    private static final Map<PARAMETER_ID, String> params = new ConcurrentHashMap<>();
    private static final Map<String, String> configuration = new ConcurrentHashMap<>();
    private static volatile boolean connected;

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
        default:
            break;
        }
        return ERROR_ID.RESULT_SUCCESS;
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

    /** Returns the next tag id of the message's data, or 0 when there is none. */
    public static int GetTagParam(MESSAGE_ID message, ByteArrayOutputStream buffer) {
        return 0;
    }
}
