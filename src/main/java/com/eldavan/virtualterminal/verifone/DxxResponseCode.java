/*
 * Maps a smaller set of status codes to constants and text, in the same way as the other
 * response-code enum: base-10 parsing, a linear lookup by code and a switch-based description.
 * toString returns the description rather than the name.
 */
package com.eldavan.virtualterminal.verifone;

public enum DxxResponseCode {

    SUCCESS(0x00),
    INVALID_COMMAND_CODE(0x01),
    INVALID_DATA_FORMAT(0x02),
    /**
     * There is no constant for 0x03, so fromString("3") returns null.
     */
    ERROR_OPENING_FILE(0x04),
    ERROR_READING_FILE(0x05),
    ERROR_WRITING_FILE(0x06),
    ERROR_CLOSING_FILE(0x07),
    ERROR_TABLE_RECORD(0x08),
    ERROR_FILENAME_DUPLICATION(0x09),
    ERROR_INVALID_TABLE(0x0A),
    UNKNOWN_ERROR(0xFF);

    final int code;

    DxxResponseCode(int code) {
        this.code = code;
    }
    
    /**
     * Parses in base 10, so "10" gives 0x0A, which is ERROR_INVALID_TABLE. Non-numeric or null
     * text returns null.
     */
    public static DxxResponseCode fromString(String errorCode) {
        int code = 0;
        try {
            code = Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return null;
        }
        DxxResponseCode c = fromInt(code);
        return c;
    }
    
    private static DxxResponseCode fromInt(int targetCode) {
        for (DxxResponseCode c : DxxResponseCode.values()) {
            if (c.getCode() == targetCode) {
                return c;
            }
        }
        return null;
    }
    
    public static String getDescription(String errorCode) {
        return getDescription(fromString(errorCode));
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return getDescription(this);
    }

    public static String getDescription(DxxResponseCode code) {
        if (code == null) {
            return null;
        }
        switch (code) {
        case ERROR_CLOSING_FILE: return "Error closing file";
        case ERROR_FILENAME_DUPLICATION: return "Error filename duplication";
        case ERROR_INVALID_TABLE: return "Error invalid table";
        case ERROR_OPENING_FILE: return "Error opening file";
        case ERROR_READING_FILE: return "Error reading file";
        case ERROR_TABLE_RECORD: return "Error table record";
        case ERROR_WRITING_FILE: return "Error writing file";
        case INVALID_COMMAND_CODE: return "Invalid command code";
        case INVALID_DATA_FORMAT: return "Invalid data format";
        case SUCCESS: return "Success";
        case UNKNOWN_ERROR: return "Unknown error";
        // UNKNOWN_ERROR and this default return the same text. Every current constant has its own
        // case, so the default serves only a constant without one.
        default: return "Unknown error";
        }
    }
}
