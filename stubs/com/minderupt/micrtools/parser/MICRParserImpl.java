// Stand-in for the micrtools library (not available): parses a US MICR line of the form
// [aux on-us] transit routing transit on-us [amount], with the symbols the caller sets.
package com.minderupt.micrtools.parser;

import com.minderupt.micrtools.MICRParser;
import com.minderupt.micrtools.data.MICR;
import com.minderupt.micrtools.validator.FieldValidationException;

public class MICRParserImpl implements MICRParser {
    private String amountSymbol = "$";
    private String dashSymbol = "-";
    private String onUsSymbol = "U";
    private String transitSymbol = "T";

    public void setAmountSymbol(String symbol) {
        amountSymbol = symbol;
    }

    public void setDashSymbol(String symbol) {
        dashSymbol = symbol;
    }

    public void setOnUsSymbol(String symbol) {
        onUsSymbol = symbol;
    }

    public void setTransitSymbol(String symbol) {
        transitSymbol = symbol;
    }

    public MICR parseMicrString(String micr) throws MICRParseException, FieldValidationException {
        if (micr == null) {
            throw new MICRParseException("No MICR line");
        }
        int start = micr.indexOf(transitSymbol);
        int end = start < 0 ? -1 : micr.indexOf(transitSymbol, start + 1);
        if (end < 0) {
            throw new MICRParseException("No transit field in MICR line: " + micr);
        }
        String rtn = micr.substring(start + 1, end).replace(dashSymbol, "").replace(" ", "");
        validateRoutingNumber(rtn);

        String auxOnUs = micr.substring(0, start).replace(onUsSymbol, "").replace(" ", "");
        String onUs = micr.substring(end + 1);
        int amount = onUs.indexOf(amountSymbol);
        if (amount >= 0) {
            onUs = onUs.substring(0, amount);
        }
        onUs = onUs.replace(" ", "");

        String serial = auxOnUs;
        if (serial.isEmpty()) {
            int last = onUs.lastIndexOf(onUsSymbol);
            serial = last >= 0 ? onUs.substring(last + onUsSymbol.length()) : "";
        }
        return new MICR(micr, rtn, onUs, serial);
    }

    /** Nine digits whose weighted sum (3, 7, 1) is a multiple of ten. */
    private static void validateRoutingNumber(String rtn) throws FieldValidationException {
        if (!rtn.matches("\\d{9}")) {
            throw new FieldValidationException("Routing number must have nine digits: " + rtn);
        }
        int[] weights = {3, 7, 1};
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (rtn.charAt(i) - '0') * weights[i % 3];
        }
        if (sum % 10 != 0) {
            throw new FieldValidationException("Routing number check digit fails: " + rtn);
        }
    }
}
