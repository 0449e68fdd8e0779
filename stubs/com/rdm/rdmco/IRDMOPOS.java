// Stand-in for the RDM OPOS COM control (Windows COM, not available): the members the code calls.
package com.rdm.rdmco;

public interface IRDMOPOS {
    <T> void advise(Class<T> eventInterface, T receiver);

    void imageOptions(ImageOptionsEnum options);

    int open(String deviceName);

    void close();

    int state();

    int resultCode();

    void claimDevice(int timeout);

    void releaseDevice();

    void connectionType(ConnectionTypeEnum type);

    void deviceEnabled(boolean enabled);

    void dataEventEnabled(boolean enabled);

    void franKingActive(boolean active);

    void beginInsertion(int timeout);

    void clearInput();

    void clearOutput();

    int imageSize();

    int getImage(int size, boolean color);

    int imageData();

    String rawData();

    String accountNumber();

    String amount();

    String bankNumber();

    String epc();

    String checkNumber();

    String serialNumber();

    String transitNumber();
}
