// Stand-in for the micrtools library (not available): a MICR field whose value is not valid.
package com.minderupt.micrtools.validator;

public class FieldValidationException extends Exception {
    public FieldValidationException(String message) {
        super(message);
    }
}
