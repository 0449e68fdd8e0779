/*
 * Builds text payloads for a smart card reader and sends each through the JavaPOS
 * SmartCardRW.directIO call, with the three-character command name packed into the integer command
 * code. Fields are delimited by the SUB (0x1A) and FS (0x1C) control characters: tagged settings
 * go out as SUB, tag, FS, format, FS, value, and positional numbers as SUB followed by zero-padded
 * decimal digits. The class keeps no state beyond these two constants, so each public method
 * builds and sends its payload on its own. terminalSetupCAPK is the only method that sends two
 * commands, a header and then the key itself.
 */
package com.eldavan.virtualterminal.uic;

import com.eldavan.virtualterminal.bridge.util.ArrayUtil;
import com.verifone.util.Ascii;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import jpos.JposException;
import jpos.SmartCardRW;

public class Pp795Commander
{
    /**
     * Each separator is a one-character string decoded from a single byte with the platform
     * default charset.
     */
    private final static String SUB = new String(new byte[] {0x1A});
    private final static String FS = new String(new byte[] {0x1C});

    public void terminalGetOnlineAuthorizationData(SmartCardRW smartCard)
            throws JposException
    {
        // With no payload, sendCommand passes a zero length and an empty string.
        sendCommand(smartCard, "T27", null);
    }

    public void terminalGetTransactionResult(SmartCardRW smartCard,
                                             ArrayList<String> dol)
            throws JposException
    {
        // Every tag is followed by SUB, including the last one, so ["9F02", "9F03"] gives
        // 9F02<SUB>9F03<SUB>. An empty list sends an empty string with length 0.
        StringBuilder sb = new StringBuilder();
        for (String tag : dol) {
            sb.append(tag);
            sb.append(SUB);
        }

        sendCommand(smartCard, "T21", sb.toString());
    }

    public void terminalStartTransaction(
            SmartCardRW smartCard,
            Integer amount,
            Integer amount2,
            Integer currencyCode,
            Integer transactionType,
            Integer transactionInfo,
            Integer accountType,
            boolean forceOnline,
            String key)
            throws JposException
    {
        // Seven SUB-prefixed fields in a fixed order, where a null Integer leaves only its SUB so
        // later positions do not move. For example, an amount of 1500 becomes SUB +
        // "000000001500". Widths are minimums, so a longer value is written in full. The
        // forceOnline digit is followed by one more SUB and then the key.
        String sbStr = encodeHexSubParam(12, amount)
                     + encodeHexSubParam(12, amount2)
                     + encodeHexSubParam(4, currencyCode)
                     + encodeHexSubParam(2, transactionType)
                     + encodeHexSubParam(2, transactionInfo)
                     + encodeHexSubParam(2, accountType)
                     + encodeHexSubParam(1, forceOnline ? 1 : 0) + SUB
                     + key;

        sendCommand(smartCard, "T15", sbStr);
    }

    public void terminalSelectApplication(SmartCardRW smartCard)
            throws JposException
    {
        sendCommand(smartCard, "T11", null);
    }

    public void terminalSetupCAPK(
            SmartCardRW smartCard,
            String aid,
            byte pki,
            String pk,
            String exp)
            throws JposException, NoSuchAlgorithmException
    {

        // The SHA-1 digest is taken over the raw key bytes decoded from the hex in pk, then
        // rendered back to hex for the header.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] dig = md.digest(Ascii.hexStringToByteArray(pk));
        String hash = Ascii.byteArrayToHexString(dig, false);

        StringBuilder sb = new StringBuilder();

        /*
         * The header is sent first and then, in a separate call, the actual
         * public key.
         */
        sb.append("1");
        sb.append(aid);
        // The key index is written as two hex digits. A negative byte such as (byte) 0x92 still
        // prints as "92", because %X on a Byte formats its unsigned value.
        sb.append(String.format("%02X", pki));
        sb.append("01");          /* Hash algorithm indicator */
        sb.append(hash);
        sb.append("01");          /* Public key algorithm indicator */
        // The key length in bytes is derived from the hex length, so a 256-character pk gives 128,
        // written as "80".
        sb.append(String.format("%02X", pk.length() / 2));

        /* "1" for a 0x03 exponent, "2" for anything else */
        sb.append(exp.equals("03") ? "1" : "2");

        String sbStr = sb.toString();
        sendCommand(smartCard, "T03", sbStr);

        // The builder is reused for the second T03, whose payload is "2" followed by the whole key
        // in hex.
        sb.delete(0, sb.length());
        sb.append("2");
        sb.append(pk);
        String sbStr2 = sb.toString();
        sendCommand(smartCard, "T03", sbStr2);
    }

    public void terminalEmvConfigDataQuery(SmartCardRW smartCard,
                                           int configQuery)
         throws JposException
    {
        // The query number is sent as its decimal text, so 3 becomes "3".
        sendCommand(smartCard, "T09", Integer.toString(configQuery));
    }

    public void terminalDeleteEmvConfiguration(
            SmartCardRW smartCard,
            int config,
            ArrayList<String> ids)
            throws JposException
    {
        // The payload is config, SUB, then the ids joined by FS with no trailing separator: config
        // 2 with ["A0", "B0"] gives 2<SUB>A0<FS>B0. An empty list leaves only config and SUB.
        StringBuilder sb = new StringBuilder();
        sb.append(config);
        sb.append(SUB);
        for (int i = 0; i < ids.size(); ++i) {
            String rid = ids.get(i);
            sb.append(rid);

            if (i + 1 != ids.size())
                sb.append(FS);
        }

        String sbStr = sb.toString();
        sendCommand(smartCard, "T0B", sbStr);
    }

    public void terminalEmvApplicationConfigurationSetup(
            SmartCardRW smartCard,
            EmvApplicationConfiguration settings)
            throws JposException
    {
        StringBuilder sb = new StringBuilder();

        /* We add it once for the setup header and once for the application */
        sb.append("1");
        sb.append("1");
        // The AID opens the application section without a tag header, unlike every field after it,
        // which goes through appendParam.
        sb.append(SUB);
        sb.append(settings.getAid());
        appendParam(sb, "40000001", "6",
                settings.isPartialMatchEnabled() ? "1" : "0");

        /* Floor limit checking */
        appendParam(sb, "40000004", "6",
                String.format("%012d", settings.getThreshold()));
        // The percentages are written as two hex digits, so 20 becomes "14" and 75 becomes "4B".
        // The threshold above uses 12 decimal digits, so 2500 becomes 000000002500.
        appendParam(sb, "40000005", "2",
                String.format("%02X", settings.getTargetPercentage()));
        appendParam(sb, "40000006", "2",
                String.format("%02X", settings.getMaxTargetPercentage()));

        /* Transaction action codes */
        appendParam(sb, "40000007", "2", settings.getTacDefault());
        appendParam(sb, "40000008", "2", settings.getTacDenial());
        appendParam(sb, "40000009", "2", settings.getTacOnline());

        // Tag lists go out as the hex of their characters' bytes, so "9F02" becomes "39463032". An
        // unset list is skipped like the other fields.
        appendParam(sb, "4000000A", "2",
                settings.getTagsArqc() == null ? null : Ascii.byteArrayToHexString(
                        settings.getTagsArqc().getBytes(),
                        false));

        appendParam(sb, "4000000D", "2",
                settings.getTagsReversal() == null ? null : Ascii.byteArrayToHexString(
                        settings.getTagsReversal().getBytes(),
                        false));

        appendParam(sb, "40000010", "2",
                settings.getTagsBatchDataCapture() == null ? null : Ascii.byteArrayToHexString(
                        settings.getTagsBatchDataCapture().getBytes(),
                        false));

        appendParam(sb, "4000001A", "2", settings.getArcApprove());
        appendParam(sb, "4000001B", "2", settings.getArcDecline());
        appendParam(sb, "4000001C", "2", settings.getArcReferral());

        appendParam(sb, "97", "2", settings.getDefaultTdol());

        // The acquirer id is written as 12 decimal digits, so 12345 becomes 000000012345.
        appendParam(sb, "9F01", "6",
                String.format("%012d", settings.getAcquirerId()));

        // The AID goes out a second time here, this time as a tagged field.
        appendParam(sb, "9F06", "2", settings.getAid());

        // The version number is written as four hex digits, so 140 becomes "008C".
        appendParam(sb, "9F09", "2",
                String.format("%04X", settings.getApplicationVersionNumber()));

        appendParam(sb, "9F49", "2", settings.getDefaultDdol());

        // The floor limit is written as eight hex digits, so 5000 becomes "00001388".
        appendParam(sb, "9F1B", "2",
                String.format("%08X", settings.getTerminalFloorLimit()));

        String sbStr = sb.toString();
        sendCommand(smartCard, "T05", sbStr);
    }

    public void terminalConfigurationSetup(SmartCardRW smartCard,
                                UicTerminalInternalConfiguration conf)
            throws JposException
    {
        // Unlike the application setup, no SUB follows this two-character header, because
        // appendParam puts a SUB before each tag.
        StringBuilder sb = new StringBuilder();
        sb.append("1");     /* Command version */
        sb.append("1");     /* # of settings groups - the EMV one. */

        // The merchant category and country code are padded to four decimal digits (840 gives
        // "0840"), and the terminal type below to two.
        appendParam(sb, "9F15", "6",
                    String.format("%04d", conf.getMerchantCategory()));

        appendParam(sb, "9F16", "4", conf.getMerchantId());

        appendParam(sb, "9F1A", "6",
                String.format("%04d", conf.getTerminalCountryCode()));

        appendParam(sb, "9F1C", "3", conf.getTerminalId());

        appendParam(sb, "9F1E", "3", conf.getIfdSerialNumber());

        // The capabilities are written as six hex digits and the additional capabilities as ten,
        // both upper-case and zero-padded.
        appendParam(sb, "9F33", "2",
                String.format("%06X", conf.getTerminalCapabilities()));

        appendParam(sb, "9F35", "6",
                String.format("%02d", conf.getTerminalType()));

        appendParam(sb, "9F40", "2",
                String.format("%010X", conf.getAdditionalTerminalCapabilities()));

        // This boolean becomes "01" or "00", whereas the partial-match flag in the application
        // setup is written as "1" or "0".
        appendParam(sb, "50000002", "2",
                conf.isUserApplicationConfirmation() ? "01" : "00");

        appendParam(sb, "50000003", "2", conf.getMsrBatchTags());

        appendParam(sb, "50000004", "2",
                ArrayUtil.toHexStringBytewise(conf.getOnlinePinBlockTag()));

        appendParam(sb, "50000005", "2",
                ArrayUtil.toHexStringBytewise(conf.getOnlinePinKeyTag()));

        String sbStr = sb.toString();
        sendCommand(smartCard, "T01", sbStr);
    }

    public void terminalSetupModeEmvTransactionDisplay(SmartCardRW smartCard,
                                                       boolean graphic)
            throws JposException
    {
        sendCommand(smartCard, "T0D", graphic ? "1" : "0");
    }

    public void terminalCancelTransaction(SmartCardRW smartCard)
            throws JposException
    {
        sendCommand(smartCard, "T1C", null);
    }

    /**
     * A null value writes nothing, so the device never receives that tag. An empty string is
     * different: it still writes the full header, with nothing after the last FS.
     */
    private void appendParam(StringBuilder sb,
                             String tag,
                             String format,
                             String value)
    {
        if (value == null)
            return;

        sb.append(SUB);
        sb.append(tag);
        sb.append(FS);
        sb.append(format);
        sb.append(FS);
        sb.append(value);
    }

    /**
     * A null value yields a lone SUB so that later positional fields keep their places. Otherwise
     * the value is zero-padded in decimal to at least the given number of digits, so 4 digits and
     * 978 give SUB + "0978".
     */
    private String encodeHexSubParam(int digits, Integer value)
    {
        if (value == null) {
            return SUB;
        } else {
            String fmt = SUB + "%0" + digits + "d";
            String str = String.format(fmt, value);
            return str;
        }
    }

    /* Packs the command characters into an int, one byte per character */
    private int stod(String s)
    {
        // Each character shifts the earlier ones up 8 bits, so "T27" gives 0x54 << 16 | 0x32 << 8
        // | 0x37 = 0x543237. A three-character name fits in 24 bits.
        int i = 0;
        for (int j = 0; j < s.length(); j++)
            i = i << 8 | s.charAt(j);

        return i;
    }

    private void sendCommand(SmartCardRW dev, String cmd, String args)
            throws JposException
    {
        // The int array carries the payload length, which is zero with an empty string when there
        // are no arguments.
        if (args == null)
            dev.directIO(stod(cmd), new int[] {0}, "");
        else
            dev.directIO(stod(cmd), new int[] {args.length()}, args);
    }
}
