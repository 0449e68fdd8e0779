// Stand-in for the micrtools library (not available): parses a check's MICR line.
package com.minderupt.micrtools;

import com.minderupt.micrtools.data.MICR;
import com.minderupt.micrtools.parser.MICRParseException;
import com.minderupt.micrtools.validator.FieldValidationException;

public interface MICRParser {
    void setAmountSymbol(String symbol);

    void setDashSymbol(String symbol);

    void setOnUsSymbol(String symbol);

    void setTransitSymbol(String symbol);

    MICR parseMicrString(String micr) throws MICRParseException, FieldValidationException;
}
