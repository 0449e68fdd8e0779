// Stand-in for Ingenico's rba_sdk (vendor SDK, not available): communication timeouts in ms.
package rba_sdk;

public class Comm_Timeout {
    public int connectTimeOut;
    public int receiveTimeOut;
    public int sendTimeOut;
}
