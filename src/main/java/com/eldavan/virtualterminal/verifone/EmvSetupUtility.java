/*
 * Loads EMV configuration tables and CA keys into a terminal device and records the outcome in
 * local files. setupCaKeys sends a fixed sequence of commands through a VerifoneCommander to a
 * VFForm device. After each command it waits for a DirectIO event or a 3-second timeout, and after
 * some commands it also sleeps 1 second. The order is: an optional pin-bypass command, clearing
 * keys, sizing two tables, one EST record per card, one AID entry per card, one key per CAPK
 * setting, one MVT record per card, and a final command. The card list is read in the same order
 * each time. Along the way it writes a text trace of the records, and at the end
 * writeConfigurationLoaded writes a one-line profile file.
 */
package com.eldavan.virtualterminal.verifone;

import com.eldavan.virtualterminal.bridge.model.EmvCapkConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvCardConfiguration;
import com.eldavan.virtualterminal.bridge.model.EmvTerminalConfiguration;
import com.eldavan.virtualterminal.bridge.util.ModelLocator;
import com.verifone.javapos.services.VFForm;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;

import jpos.JposException;
import jpos.events.DirectIOListener;

import org.apache.log4j.Logger;

public class EmvSetupUtility {

    private final static Logger log = Logger.getLogger(EmvSetupUtility.class);

    private ModelLocator model = ModelLocator.getInstance();

    /**
     * Blocks the calling thread for the whole sequence. With 4 cards, the fixed sleeps alone total
     * 3 + 2 × 4 = 11 seconds, on top of up to 3 seconds of waiting per command.
     */
    public void setupCaKeys(VFForm device, EmvTerminalConfiguration settings, String terminalSerial) throws IOException, JposException {
        VerifoneCommander commander = new VerifoneCommander();
        Object token = new Object();
        // Any DirectIO event wakes the waiter. The event's content is never read, so a reply of
        // any kind counts as the command finishing.
        DirectIOListener listener = (event) -> {
            synchronized (token) {
                token.notify();
            }
        };
        // Blocks until the next notify or for 3 seconds. A notify sent before the wait starts is
        // not remembered. After a timeout or an interrupt, the sequence carries on as if the
        // command had completed.
        Runnable waiter = () -> {
            synchronized (token) {
                try {
                    token.wait(3000);
                } catch (InterruptedException e) {
                    log.error(e);
                }
            };
        };
        if (settings.isPinbypass()) {
            // The listener is registered only further down, so nothing notifies token here and
            // this wait runs its full 3 seconds unless interrupted.
            commander.sendD01(device);
            waiter.run();
            log.info("Enable pin bypass ");
        }
        device.addDirectIOListener(listener);
        // The path is relative to the working directory. Any earlier file is deleted first, and an
        // IOException thrown while opening the writer propagates out of this method.
        File fileHypecomEmvConfig = new File(".\\EmvTableSchema.txt");
        fileHypecomEmvConfig.delete();
        PrintWriter writer = new PrintWriter(fileHypecomEmvConfig.getAbsolutePath(), "UTF-8");
        EmvCardConfiguration[] mvtGroups = new EmvCardConfiguration[settings.getCardSettings().size()];
        EmvCardConfiguration[] estGroups = new EmvCardConfiguration[settings.getCardSettings().size()];
        ArrayList<String> aids = new ArrayList<>();
        int countEST = 0;
        for (EmvCardConfiguration cardSchema : settings.getCardSettings()) {
            // Takes the first ten characters of the AID, e.g. "A1B2C3D4E5F6" gives "A1B2C3D4E5".
            // An AID shorter than ten characters throws StringIndexOutOfBoundsException.
            String rid = cardSchema.getApplicationId().substring(0, 10);
            // Just a copy of aids were using the substring of RID
            if (!aids.contains(rid)) {
                aids.add(rid);
            }
            log.info("rid value: " + rid);
            // Every card gets its own EST slot in list order, so two cards that share a RID
            // produce two EST records.
            estGroups[countEST] = cardSchema;
            countEST++;
        }

        // copy card entries into the MVT group array
        int count = 0;
        // Fills mvtGroups with the same cards in the same order as estGroups, so index i refers to
        // the same card in every later loop.
        for (EmvCardConfiguration cardSchema : settings.getCardSettings()) {
            String rid = cardSchema.getApplicationId();
            log.info("rid value: " + rid);
            mvtGroups[count] = cardSchema;
            count++;
        }

        log.info("Found groups of cards: " + mvtGroups.length);

        commander.sendD12(device); // clear CAPK
        waiter.run();
        log.debug("Cleared CAPKs");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // do notihng
        }

        // Both table sizes equal the card count, which matches the number of records written
        // below. The logs after these calls name table 1 as EST and table 2 as MVT.
        commander.sendD16(device, 1, estGroups.length);

        waiter.run();
        log.debug("Created EST");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // do notihng
        }
        commander.sendD16(device, 2, mvtGroups.length);

        waiter.run();
        log.debug("Created MVT");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            // do notihng
        }
        int ridIndex = 0;
        int ridIndexTemp = 0;
        for (int i = 0; i < estGroups.length; i++) {
            // Setup EST entries
            aids.remove(estGroups[i].getApplicationId().substring(0, 10));
            EmvCardConfiguration cards = estGroups[i];
            EmvCardConfiguration firstCard = estGroups[i];

            EstEntry estEntry = new EstEntry();
            // Record numbers sent to the device start at 0. ridIndexTemp is incremented before the
            // file line is printed, so the first card is sent as record 0 but traced as "Est Rec#:
            // 1 ... EmvTableRec# 0".
            estEntry.setRecordNumber((short) ridIndexTemp);
            ridIndexTemp++;
            estEntry.setTransactionsNumber(0);
            estEntry.setSchemaLabel(firstCard.getApplicationLabel());
            estEntry.setEmvTableRecord(ridIndex);
            estEntry.setRid(estGroups[i].getApplicationId().substring(0, 10));
            // The CSN list name is the RID plus ".CSN", e.g. "A1B2C3D4E5.CSN", while the list file
            // name is left empty.
            estEntry.setCsnList(estGroups[i].getApplicationId().substring(0, 10) + ".CSN");
            estEntry.setCsnListFile("");
            writer.println(String.format("Est Rec#: %d SchemaLabel: %s EmvTableRec# %d AID: %s", ridIndexTemp,
                    firstCard.getApplicationLabel(), ridIndex, estGroups[i].getApplicationId().substring(0, 10)));
            commander.sendD15(device, estEntry);
            waiter.run();
            log.info("Updated EST index: " + ridIndex + ", for RID: "
                    + estGroups[i].getApplicationId().substring(0, 10)
                    + ", first card: " + firstCard.getApplicationLabel());
            ridIndex++;
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // do notihng
            }
        }

        ridIndex = 0;
        ridIndexTemp = 0;
        for (int i = 0; i < mvtGroups.length; i++) {
            EmvCardConfiguration firstCard = mvtGroups[i];
            // aidIndex stays 1 on every call, and ridIndex equals the card's position, so card i
            // is tied to EST record i written above.
            int aidIndex = 1;

            // Formats the version as four uppercase hex digits, e.g. 140 gives "008C", and passes
            // the same string in both version arguments. A null version sends empty strings.
            String appVersion = firstCard.getVersion() != null ? String.format("%04X", firstCard.getVersion()) : "";
            commander.sendD13(device, ridIndex, aidIndex, firstCard.getApplicationId(), firstCard.isPartialMatchEnabled(),
                    appVersion, appVersion,
                    firstCard.getApplicationLabel());
            waiter.run();
            log.info("Updated EST entry: " + ridIndex + ", AID Index: " + aidIndex + " for AID: "
                    + firstCard.getApplicationId() + ", partial match: " + firstCard.isPartialMatchEnabled());
            ridIndexTemp++;
            ridIndex++;
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // do notihng
            }

        }

        // Each key is followed only by the wait for a device event, with no extra sleep.
        for (EmvCapkConfiguration ca : settings.getCapkSettings()) {
            String rid = ca.getRid();
            // Two uppercase hex digits, e.g. 9 gives "09" and 241 gives "F1".
            String keyIndex = String.format("%02X", ca.getIndex());
            String keyModulus = ca.getPk();
            String keyExponent = ca.getExponent();
            String keyHash = ca.getHash();
            // Builds the expiry as day, month, then the last two digits of the year, each
            // zero-padded to two digits.
            String vfExpiryDate = String.format("%02d%02d%02d", ca.getExpirationDay(), ca.getExpirationMonth(),
                    ca.getExpirationYear() % 100);
            commander.sendD11(device, rid, keyIndex, keyModulus, keyExponent, keyHash, vfExpiryDate);
            waiter.run();
            log.debug(String.format("Installed CA key for RID: %s PK: %s (expiry: %s)", rid, keyIndex, vfExpiryDate));
        }

// mvtentry
        ridIndex = 0;
        ridIndexTemp = 0;
        for (int i = 0; i < mvtGroups.length; i++) {

            // setup MVT entries based on groups from above
            EmvCardConfiguration firstCard = mvtGroups[i];
            log.info("RID containing multiple card configurations, only first is used for all entries: "
                    + firstCard.getApplicationId()
                    + " "
                    + firstCard.getTerminalCapabilities());

            MvtEntry mvtEntry = new MvtEntry();
            // As in the EST loop, records go out 0-based, while the file line and the "Updated MVT
            // entry" log show the incremented, 1-based number.
            mvtEntry.setRecordNumber((short) ridIndexTemp);
            ridIndexTemp++;
            mvtEntry.setSchemaRef((short) -1);
            mvtEntry.setIssuerRef((short) -1);
            mvtEntry.setTrmDataPresent(true);
            // These casts narrow the card values to short or int, so a value outside the target
            // type's range does not survive the cast.
            mvtEntry.setTargetRsPercent((short) firstCard.getTargetPercentage());
            mvtEntry.setFloorLimit((int) firstCard.getFloorLimit());
            mvtEntry.setRsThreshold((int) firstCard.getThreshold());
            mvtEntry.setMaxTargetRsPercent((short) firstCard.getMaxTargetPercentage());
            mvtEntry.setMerchantForceOnlineFlag(false);
            mvtEntry.setBlackListCardSupportedFlag(false);
            mvtEntry.setFallbackAllowedFlag(true);
            // Each TAC is padded to ten uppercase hex digits, e.g. 0x10000000 gives "0010000000".
            mvtEntry.setTacDefault(String.format("%010X", firstCard.getTacDefault()));
            mvtEntry.setTacDenial(String.format("%010X", firstCard.getTacDenial()));
            mvtEntry.setTacOnline(String.format("%010X", firstCard.getTacOnline()));
            // TDOL and DDOL are the same fixed strings for every record and are not taken from the
            // card settings.
            mvtEntry.setDefaultTdol("9F02065F2A029A039C0195059F3704");
            mvtEntry.setDefaultDdol("9F3704");

            mvtEntry.setNextRecord((short) -1);
            mvtEntry.setAutoSelectApplication(false);
            mvtEntry.setEmvCounter(0);
            mvtEntry.setCountryCode((short) settings.getCountryCode());
            mvtEntry.setCurrencyCode((short) settings.getCurrencyCode());
            // Terminal capabilities come from the card. Additional capabilities, country,
            // currency, exponent and terminal type come from the terminal-wide settings.
            mvtEntry.setTerminalCapabilities(firstCard.getTerminalCapabilities());
            log.info("TC for mctentry: " + mvtEntry.getTerminalCapabilities());
            mvtEntry.setAdditionalTerminalCapabilities(settings.getTerminalAdditionalCapabilities());
            mvtEntry.setTerminalType((short) settings.getTerminalType());
            mvtEntry.setMerchantCategoryCode("");
            mvtEntry.setTerminalCategoryCode("52");
            // Terminal, merchant and acquirer IDs, like the category code above, are fixed
            // constants for every record and are not read from settings.
            mvtEntry.setTerminalId(12345678L);
            mvtEntry.setMerchantId(9999999999L);
            mvtEntry.setAcquirerId(112233L);
            mvtEntry.setCapkIndex((byte) -1);
            mvtEntry.setPinBypassFlag(false);

            mvtEntry.setPinTimeout((short) 60);
            mvtEntry.setPinFormat((byte) 10);
            mvtEntry.setPinScriptNumber((byte) 0x00);
            mvtEntry.setPinMacroNumber((byte) 0x00);
            mvtEntry.setPinDerivKeyFlag((byte) 0x00);
            mvtEntry.setPinDerivMacroNumber((byte) 0x00);

            mvtEntry.setCardStatusDisplayFlag(true);
            mvtEntry.setTermCurExp((short) settings.getCurrencyExponent());
            mvtEntry.setIssuerAcquirerFlag((short) 0x00);
            mvtEntry.setNoDisplaySupportFlag(false);
            mvtEntry.setModifyCandidateListFlag(false);
            mvtEntry.setStringRfu1("");
            mvtEntry.setStringRfu2("");
            mvtEntry.setStringRfu3("");
            mvtEntry.setRfu1((short) 0x00);
            mvtEntry.setRfu2((short) 0x00);
            mvtEntry.setRfu3((short) 0x00);
            writer.println(String.format(
                    "Mvt Rec#: %d  -TAC defaul: %s  -TAC Denial: %s  -TAC Online: %s  -TC: %s  -NextRec: -1",
                    ridIndexTemp, String.format("%010X", firstCard.getTacDefault()),
                    String.format("%010X", firstCard.getTacDenial()), String.format("%010X", firstCard.getTacOnline()),
                    String.format("%010X", firstCard.getTerminalCapabilities())

            ));

            // add the page to mvt settings
            commander.sendD14(device, mvtEntry);
            waiter.run();
            log.info("Updated MVT entry: " + ridIndexTemp);
            ridIndex++;
        }
        try {
            // The writer is closed only here, after all table commands. The catch only logs, so a
            // failure here does not stop the remaining steps.
            writer.close();
            log.info("Hypercom Emv Configuration file created successfully");
        } catch (Exception e) {
            log.error("Creation of Hypecom Emv Configuration file was failed.", e);
        }
        int numBins = 1;
        boolean defaultTableRes = true;
        boolean lastTable = false;
        boolean singleEntryTableObfuscation = false;
        int keyIndex = 0;
        // Sent after all MVT records. Its reply is awaited like the others but never inspected.
        commander.sendD25(device, defaultTableRes, numBins, lastTable, singleEntryTableObfuscation, keyIndex);
        waiter.run();
        // The recorded state is always "success". Nothing in this method reads a device reply, so
        // it is written whenever no exception has escaped earlier.
        writeConfigurationLoaded(settings, "success", terminalSerial);
        // Reached only on normal completion. An exception thrown earlier leaves the listener
        // registered on the device.
        device.removeDirectIOListener(listener);
    }

    /**
     * Deletes and recreates profileLoaded.txt in the working directory with one line: label,
     * current local date-time, terminal serial and state, separated by "/". The label is one of
     * four fixed strings chosen by an exact match on the settings' class name, or empty when that
     * name is null or matches none of them. If the delete fails and the file still exists, nothing
     * is written. Errors while writing are logged, not thrown.
     */
    private void writeConfigurationLoaded(EmvTerminalConfiguration settings, String state, String terminalSerial) {
        File fileHypecomEmvConfig = new File(".//profileLoaded.txt");
        fileHypecomEmvConfig.delete();
        String configName = "";
        if (settings.getClassName() != null && settings.getClassName().equals("EmvTsysConfigurationProvider")) {
            log.info("Settings is instance of tsys configuration");
            configName = "TSYS";
        }
        if (settings.getClassName() != null && settings.getClassName().equals("EmvChaseConfigurationProvider")) {
            log.info("Settings is instance of Chase configuration");
            configName = "CHASE";
        }
        if (settings.getClassName() != null && settings.getClassName().equals("EmvFirstDataUSConfigurationProvider")) {
            log.info("Settings is instance of FDC usa configuration");
            configName = "FDCUS";
        }
        if (settings.getClassName() != null && settings.getClassName().equals("EmvFirstDataCAConfigurationProvider")) {
            log.info("Settings is instance of FDC canada configuration");
            configName = "FDCCA";
        }
        if (!fileHypecomEmvConfig.exists()) {
            try {
                PrintWriter writer = new PrintWriter(fileHypecomEmvConfig.getAbsolutePath(), "UTF-8");
                String strProfileLoeaded = configName + "/" + LocalDateTime.now() + "/" + terminalSerial + "/" + state;
                writer.println(strProfileLoeaded);
                writer.close();
                log.info("Verifone Emv Configuration file created successfully " + strProfileLoeaded);
            } catch (Exception e) {
                log.error("Creation of Hypecom Emv Configuration file was failed.", e);
            }
        }
    }
}
