// Stand-in for the micrtools library (not available): a MICR line without the fields it must have.
package com.minderupt.micrtools.parser;

public class MICRParseException extends Exception {
    public MICRParseException(String message) {
        super(message);
    }
}
