// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): a file on the terminal.
package com.hypercom.fpe;

public class FileInfo {
    private final String name;

    public FileInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
