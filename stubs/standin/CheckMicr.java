// Part of the device stand-ins (stubs/): the fields of a check's MICR line as a scanner reports
// them, from the E13B text the scanner reads (T transit, U on-us, A amount, D dash).
package standin;

import com.minderupt.micrtools.data.MICR;
import com.minderupt.micrtools.parser.MICRParseException;
import com.minderupt.micrtools.parser.MICRParserImpl;
import com.minderupt.micrtools.validator.FieldValidationException;

public class CheckMicr {
    public final String text;
    public final String transit;
    public final String bank;
    public final String account;
    public final String serial;
    public final String amount;

    public CheckMicr(String text) throws MICRParseException, FieldValidationException {
        MICRParserImpl parser = new MICRParserImpl();
        parser.setTransitSymbol("T");
        parser.setOnUsSymbol("U");
        parser.setAmountSymbol("A");
        parser.setDashSymbol("D");
        MICR micr = parser.parseMicrString(text);
        String onUs = micr.getOnUs();
        int start = text.indexOf('A');
        int end = start < 0 ? -1 : text.indexOf('A', start + 1);
        this.text = text;
        this.transit = micr.getRtn();
        this.bank = transit.substring(4, 8);
        this.account = onUs.contains("U") ? onUs.substring(0, onUs.indexOf('U')) : onUs;
        this.serial = micr.getSerialNumber();
        this.amount = end < 0 ? "" : text.substring(start + 1, end);
    }
}
