// Stand-in for Ingenico's rba_sdk (vendor SDK, not available): how to reach the terminal.
package rba_sdk;

public class Comm_Settings {
    /** 0 = TCP/IP, 1 = serial, 2 = USB HID. */
    public int Interface_id;
    public int AutoDetect;
    public String IP_Address;
    public String Port_Num;
    public String Com_Port;
    public int BaudRate;
    public int DataBits;
    public int FlowControl;
    public int StopBits;
    public int Parity;
}
