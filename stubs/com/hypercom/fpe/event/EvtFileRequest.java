// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): an event of the terminal
package com.hypercom.fpe.event;

public class EvtFileRequest {
    private final String fileName;

    public EvtFileRequest(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
