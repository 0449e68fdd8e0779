/*
 * Maps the numeric status codes of card transactions to enum constants and readable descriptions.
 * A numeric string is parsed and matched against each constant's code by linear search. The
 * matching constant, or null, is then turned into text by the static getDescription, which
 * toString also uses.
 */
package com.eldavan.virtualterminal.bridge;

public  enum CardTransactionStatusCode {

    SUCCESS(0),
    INVALID_COMMAND_FORMAT(1),
    INVALID_DATA_FORMAT(2),
    INVALID_CONFIGURATION(3),
    TIMED_OUT(4),
    TIMER_ERROR(5),
    OPERATION_CANCELLED(6),
    COMMUNICATION_ERROR(7),
    CHIP_READER_FAILURE(8),
    CARD_WAS_SWIPED(9),
    CHIP_ERROR(10),
    CARD_REMOVED(11),
    CARD_BLOCKED(12),
    CARD_NOT_SUPPORTED(13),
    CRYPTO_ERROR(14),
    ERROR_UNKNOWN(255)
    ;

    final int code;

    private CardTransactionStatusCode(int code) {
        this.code = code;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text, so "abc"
     * propagates an exception while "99" parses and finds no constant.
     */
    static public CardTransactionStatusCode fromString(String errorCode){
        int code = Integer.parseInt(errorCode);
        return fromInt(code);
    }

    static private CardTransactionStatusCode fromInt(int statusCode){
        for(CardTransactionStatusCode c: values()){
            if(c.getCode() == statusCode){
                return c;
            }
        }
        // Reached when no constant carries the code, for example 99; getDescription reports this
        // null as "Unknown".
        return null;
    }

    static public String getDescription(String errorCode) {
        if(errorCode==null)
            return "Unknown";

        // Example: "4" parses to 4, matches TIMED_OUT and yields "Timed out"; the null check above
        // is needed because parseInt would otherwise throw.
        return getDescription(fromString(errorCode));
    }

    public int getCode(){
        return code;
    }

    @Override
    public String toString() {
        // Returns the description instead of the constant name, so code needing the identifier
        // must use name().
        return getDescription(this);
    }


    static public String getDescription(CardTransactionStatusCode code) {
        if(code==null)
            return "Unknown";

        switch (code){
            case SUCCESS:
                return "Success";
            case INVALID_COMMAND_FORMAT:
                return "Invalid command code";
            case INVALID_DATA_FORMAT:
                return "Invalid data format";
            case INVALID_CONFIGURATION:
                return "Invalid configuration";
            case TIMED_OUT:
                return "Timed out";
            case TIMER_ERROR:
                return "Timer error";
            case OPERATION_CANCELLED:
                return "Operation cancelled";
            case COMMUNICATION_ERROR:
                return "Communication Error";
            case CHIP_READER_FAILURE:
                return "Chip reader";
            case CARD_WAS_SWIPED:
                return "Card was swiped";
            case CHIP_ERROR:
                return "Chip Error";
            case CARD_REMOVED:
                return "Card removed";
            case CARD_BLOCKED:
                return "Card blocked";
            case CARD_NOT_SUPPORTED:
                return "Card not supported";
            case CRYPTO_ERROR:
                return "Cryptographic error";
            // Reached for ERROR_UNKNOWN (code 255), giving "Unknown status", distinct from the
            // "Unknown" returned for null.
            default:
                return "Unknown status";
        }
    }
}
