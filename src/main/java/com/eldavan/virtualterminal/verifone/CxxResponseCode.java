/*
 * Maps numeric status codes to enum constants and readable text. Each constant carries a fixed
 * code. fromString parses text to an int, fromInt finds the constant with that code, and
 * getDescription turns a constant into a phrase through a switch. Both getDescription overloads
 * return null rather than throwing when the input cannot be resolved. toString returns the
 * description, so concatenating or logging a constant shows that phrase instead of the constant
 * name.
 */
package com.eldavan.virtualterminal.verifone;

public enum CxxResponseCode {

    /**
     * Codes are written in hex and the set has gaps: nothing from 0x0C to 0x14, 0x50 to 0x59, 0x5C
     * to 0x60, or 0x64 to 0xFE. A number in a gap resolves to null, not to UNKNOWN_CODE.
     */
    SUCCESS(0x00),
    INVALID_COMMAND_CODE(0x01),
    INVALID_DATA_FORMAT(0x02),
    RESPONSE_HAS_MORE_PACKS(0x03),
    PREVIOUS_STEP_MISSING(0x04),
    INVALID_CONFIGURATION(0x05),
    TIMED_OUT(0x06),
    TIMER_ERROR(0x07),
    OPERATION_CANCELLED(0x08),
    COMMUNICATION_ERROR(0x09),
    CHIP_READER_FAILURE(0x0A),
    BAD_KEY(0x0B),
    CARD_WAS_SWIPED(0x15),
    CHIP_ERROR(0x16),
    CARD_REMOVED(0x17),
    CARD_BLOCKED(0x18),
    CARD_NOT_SUPPORTED(0x19),
    BAD_CARD(0x1A),
    DO_ABSENT(0x1B),
    DO_REPEAT(0x1C),
    INVALID_PIN(0x1D),
    PIN_LAST_CHANCE(0x1E),
    PIN_RETRY_LIMIT(0x1F),
    TLV_COLLECTION_FULL(0x20),
    TLV_FORMAT(0x21),
    INVALID_PDOL(0x22),
    INVALID_CDOL(0x23),
    INVALID_TDOL(0x24),
    INVALID_DDOL(0x25),
    INVALID_SDOL(0x26),
    AID_LIST_FULL(0x27),
    PSE_NOT_FOUND(0x28),
    ICC_DATA_MISSING(0x29),
    CANDIDATE_LIST_EMPTY(0x2A),
    APDU_FORMAT(0x2B),
    HASH_FAILED(0x2C),
    BAD_TRACK2(0x2D),
    CERTIFICATE_EXPIRED(0x2E),
    DIFF_AVN_ERROR(0x2F),
    SERVICE_NOT_ALLOWED(0x30),
    APP_NOT_YET_EFFECTIVE(0x31),
    APP_EXPIRED(0x32),
    LOWER_LIMIT_EXCEED(0x33),
    UPPER_LIMIT_EXCEED(0x34),
    CVM_FAILED(0x35),
    UNRECOGNIZED_CVM(0x36),
    BAD_DATA_FORMAT(0x37),
    BAD_HASH_ALGO(0x38),
    BAD_IPK_ALGO(0x39),
    INVALID_LENGTH(0x3A),
    TAG_NOT_FOUND(0x3B),
    INVALID_OFFSET(0x3C),
    BAD_COMMAND(0x3D),
    TAG_ALREADY_PRESENT(0x3E),
    READ_RECORD_FAILED(0x3F),
    EXPLICIT_SELECT_REQD(0x40),
    COND_NOT_SATISFIED(0x41),
    CSN_FAILURE(0x42),
    BAD_SLOT(0x43),
    BAD_LENGTH(0x44),
    NO_MEM(0x45),
    CAPK_ERROR(0x46),
    PIN_CONFIG_ERROR(0x47),
    EST_TABlE_ERROR(0x48),
    MVT_TABLE_ERROR(0x49),
    SCRIPT_ERROR(0x4A),
    LOG_ERROR(0x4B),
    COMBINED_DDA_AC_GEN_REQD(0x4C),
    COMBINED_DDA_AC_GEN_FAILED(0x4D),
    CARD_INSERTED(0x4E),
    NO_KEYS(0x4F),
    EXTERNAL_READER_NOT_PRESENT(0x5A),
    CARD_UNAVAILABLE(0x5B),
    UNRECOG_RETURN(0x61),
    UNEXPECTED_RETURN(0x62),
    FAIL(0x63),
    /**
     * An ordinary constant, reached by lookup only when the input parses to 255. Unmatched numbers
     * do not fall back to it.
     */
    UNKNOWN_CODE(0xFF);
    
     /**
      * The value fromInt compares against. It is final, so each constant's code is fixed when the
      * constant is constructed.
      */
     final int code;

    CxxResponseCode(int code) {
        this.code = code;
    }
    
    /**
     * Integer.parseInt reads base 10 even though the constants are declared in hex. So "21" gives
     * 21 = 0x15, which is CARD_WAS_SWIPED, while "15" gives 0x0F, a gap, so the result is null.
     * Text such as "0A", empty text or null throws NumberFormatException, which is caught and
     * turned into a null result.
     */
    public static CxxResponseCode fromString(String errorCode) {
        int code = 0;
        try {
            code = Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return null;
        }
        CxxResponseCode c = fromInt(code);
        return c;
    }
    
    /**
     * Linear scan over values() that returns the first constant with a matching code. All codes
     * are distinct, so at most one can match, and the result is null when none does.
     */
    private static CxxResponseCode fromInt(int targetCode) {
        for (CxxResponseCode c : CxxResponseCode.values()) {
            if (c.getCode() == targetCode) {
                return c;
            }
        }
        return null;
    }
    
    /**
     * Returns null both for unparsable text and for a number with no constant, so a caller cannot
     * tell those two cases apart from the result.
     */
    public static String getDescription(String errorCode) {
        return getDescription(fromString(errorCode));
    }
     
    public int getCode() {
        return code;
    }
    
    /**
     * Never null here, because a non-null constant is passed and every constant has its own case
     * in the switch.
     */
    @Override
    public String toString() {
        return getDescription(this);
    }
    
    /**
     * Returns null only for null input. Without this guard, switching on a null enum would throw
     * NullPointerException.
     */
    public static String getDescription(CxxResponseCode code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case SUCCESS: return "Success";                                             
            case INVALID_COMMAND_CODE: return "Invalid command code";                                           
            case INVALID_DATA_FORMAT: return "Invalid data format";          
            case RESPONSE_HAS_MORE_PACKS: return "Response has more packs";
            case PREVIOUS_STEP_MISSING: return "Previous step missing";
            case INVALID_CONFIGURATION: return "Invalid configuration";
            case TIMED_OUT: return "Timed out";
            case TIMER_ERROR: return "Timer error";
            case OPERATION_CANCELLED: return "Operation cancelled";
            case COMMUNICATION_ERROR: return "Communication Error";
            case CHIP_READER_FAILURE: return "Chip reader";
            case CARD_WAS_SWIPED: return "Card was swiped";
            case CHIP_ERROR: return "Chip Error";
            case CARD_REMOVED: return "Card removed";
            case CARD_BLOCKED: return "Card blocked";
            case CARD_NOT_SUPPORTED: return "Card not supported";
            case CANDIDATE_LIST_EMPTY: return "Candidate list empty";
            case EXTERNAL_READER_NOT_PRESENT: return "External reader not available";
            case AID_LIST_FULL: return "AID list full";  
            case APDU_FORMAT: return "APDU format";
            case APP_EXPIRED: return "Application expired";
            case APP_NOT_YET_EFFECTIVE: return "Application not yet effective";
            case BAD_CARD: return "Bad card";
            case BAD_COMMAND: return "Bad command";
            case BAD_DATA_FORMAT: return "Bad data format";
            case BAD_HASH_ALGO: return "Bad hash algorithm";
            case BAD_IPK_ALGO: return "Bad IPK algorithm";
            case BAD_KEY: return "Bad key";
            case BAD_LENGTH: return "Bad length";
            case BAD_SLOT: return "Bad slot";
            case BAD_TRACK2: return "Bad Track 2";
            case CAPK_ERROR: return "CAPK error";
            case CARD_INSERTED: return "Card inserted";
            case CARD_UNAVAILABLE: return "Card unavailable";
            case CERTIFICATE_EXPIRED: return "Certificate expired";
            case COMBINED_DDA_AC_GEN_FAILED: return "CDA failed";
            case COMBINED_DDA_AC_GEN_REQD: return "CDA required";
            case COND_NOT_SATISFIED: return "Condition not satisfied";
            case CSN_FAILURE: return "CSN failure";
            case CVM_FAILED: return "CVM failed";
            case DIFF_AVN_ERROR: return "Different Application Version Number";
            case DO_ABSENT: return "Do absent";
            case DO_REPEAT: return "Do repeat";
            case EST_TABlE_ERROR: return "EST table error";
            case EXPLICIT_SELECT_REQD: return "Explicit application selection required";
            case FAIL: return "Generic Fail";
            case HASH_FAILED: return "Hash failed";
            case ICC_DATA_MISSING: return "ICC data missing";
            case INVALID_CDOL: return "Invalid CDOL";
            case INVALID_DDOL: return "Invalid DDOL";
            case INVALID_LENGTH: return "Invalid length";
            case INVALID_OFFSET: return "Invalid offset";
            case INVALID_PDOL: return "Invalid PDOL";
            case INVALID_PIN: return "Invalid PIN";
            case INVALID_SDOL: return "Invalid SDOL";
            case INVALID_TDOL: return "Invalid TDOL";
            case LOG_ERROR: return "Log error";
            case LOWER_LIMIT_EXCEED: return "Lower limit exceed";
            case MVT_TABLE_ERROR: return "MVT table error";
            case NO_KEYS: return "No keys";
            case NO_MEM: return "No memory";
            case PIN_CONFIG_ERROR: return "PIN configuration error";
            case PIN_LAST_CHANCE: return "PIN last chance";
            case PIN_RETRY_LIMIT: return "PIN retry limit";
            case PSE_NOT_FOUND: return "PSE not found";
            case READ_RECORD_FAILED: return "Read record failed";
            case SCRIPT_ERROR: return "Script error";
            case SERVICE_NOT_ALLOWED: return "Service not allowed";
            case TAG_ALREADY_PRESENT: return "Tag already present";
            case TAG_NOT_FOUND: return "Tag not found";
            case TLV_COLLECTION_FULL: return "TLV collection full";
            case TLV_FORMAT: return "TLV format";
            case UNEXPECTED_RETURN: return "Unexpected return";
            case UNKNOWN_CODE: return "Unknown code";
            case UNRECOGNIZED_CVM: return "Unrecognized CVM";
            case UNRECOG_RETURN: return "Unrecognized return";
            case UPPER_LIMIT_EXCEED: return "Upper limit exceed";
            // Every current constant has its own case, so this branch is reached only by a
            // constant that has none.
            default: return "Unknown status";
             
        }
    }
}
