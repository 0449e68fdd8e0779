// Stand-in for Ingenico's rba_sdk (vendor SDK, not available). No RBA terminal is attached here:
// Connect and every message fail with RESULT_ERROR_NOT_CONNECTED, and parameters read back empty.
package rba_sdk;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

public class RBA_API {

    public enum LOG_LEVEL {
        LTL_ERROR
    }

    public static ERROR_ID Initialize() {
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static void SetCommTimeouts(Comm_Timeout timeout) {
    }

    public static ERROR_ID Connect(Comm_Settings settings) {
        return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
    }

    public static ERROR_ID Reconnect() {
        return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
    }

    public static ERROR_ID Disconnect() {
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
        return ERROR_ID.RESULT_ERROR_NOT_CONNECTED;
    }

    public static ERROR_ID SetParam(PARAMETER_ID parameter, String value) {
        return ERROR_ID.RESULT_SUCCESS;
    }

    public static String GetParam(PARAMETER_ID parameter) {
        return "";
    }

    public static ERROR_ID ResetParam(PARAMETER_ID parameter) {
        return ERROR_ID.RESULT_SUCCESS;
    }

    /** Returns the next tag id of the message's data, or 0 when there is none. */
    public static int GetTagParam(MESSAGE_ID message, ByteArrayOutputStream buffer) {
        return 0;
    }
}
