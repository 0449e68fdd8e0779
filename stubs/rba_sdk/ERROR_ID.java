// Stand-in for Ingenico's rba_sdk (vendor SDK, not available): the results of the SDK's calls.
package rba_sdk;

public enum ERROR_ID {
    RESULT_SUCCESS,
    RESULT_ERROR_NOT_CONNECTED
}
