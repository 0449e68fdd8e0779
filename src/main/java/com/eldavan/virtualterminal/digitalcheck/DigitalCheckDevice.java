package com.eldavan.virtualterminal.digitalcheck;

import DccScan.DccScanApi;

import com.eldavan.virtualterminal.bridge.PlainPosDeviceBase;
import com.eldavan.virtualterminal.bridge.model.ScanCheckData;
import com.eldavan.virtualterminal.bridge.model.ScanCheckRequest;
import com.eldavan.virtualterminal.bridge.model.ScanCheckStatus;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.services.ICheckScannerService;
import com.eldavan.virtualterminal.bridge.util.EventHandlerCollection;
import com.minderupt.micrtools.MICRParser;
import com.minderupt.micrtools.data.MICR;
import com.minderupt.micrtools.parser.MICRParseException;
import com.minderupt.micrtools.parser.MICRParserImpl;
import com.minderupt.micrtools.validator.FieldValidationException;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

// #region Digital Check Device class
public class DigitalCheckDevice extends PlainPosDeviceBase implements ICheckScannerService {

    private static final Logger log = Logger.getLogger(DigitalCheckDevice.class);

    //#region Variable delaclaration
    public String sPath = "C:\\DCC\\APPS\\Java\\JavaScanDemo1\\JavaScanDemo1\\build\\classes\\BUICSCAN.INI";

    /**
     * Every DigitalCheckDevice owns its own DccScanApi instance.
     */
    public DccScanApi scanApi = new DccScanApi();

    public int ret=0;
    public int aiDCCProductVID[] = new int[] {0};
    public int aiDCCProductPID[] = new int[] {0};
    public int prntFlag = 0;
    public int icount=0;

    /**
     * These are the 1 MiB (1024 × 1024) buffers that DccScanToMemory writes into. scanLoop later
     * replaces them with copies trimmed to the reported lengths.
     */
    public byte abFrontTiffImageBuffer[] = new byte[1048576];
    public byte abBackTiffImageBuffer[] = new byte[1048576];
    public byte abFrontJPEGImageBuffer[] = new byte[1048576];
    public byte abBackJPEGImageBuffer[] = new byte[1048576];

    /**
     * These one-element arrays are out-parameters. The scan call writes each image's length into
     * element 0.
     */
    public int aiFrontTiffImageLength[] = new int[] {0};
    public int aiBackTiffImageLength[] = new int[] {0};
    public int aiFrontJPEGImageLength[] = new int[] {0};
    public int aiBackJPEGImageLength[] = new int[] {0};

    public static Charset charset = Charset.forName("UTF-8");
    public static CharsetEncoder encoder = charset.newEncoder();

    /**
     * These fields are static, so all instances share them and a scan on one instance overwrites
     * values seen by another.
     */
    public static String[] OCRMICR = new String[] {"0"};
    public static String[] OCRMICRCONF = new String[] {"0"};
    public static int[] aiFinalImageQuality={0};
    public static int[] aiFinalContrast={0};
    public static int[] aiDocStatus = new int[32];
    //#endregion Variable declaration

    /** ScanCheckData holds information after scanning a check */
    ScanCheckData data;

    // #region ScanCheckDataEventHanlder
    /**
     * ScanCheckProcessedListener provides functionality
     * to Subscribe and List relating to when a ScanCheckProcessed
     * event is to be raised/Invoked.
     */
    EventHandlerCollection<ScanCheckData> scanCheckDataEventHandlerCollection = new EventHandlerCollection<>();
    //#endregion

    public String[] asMICR = new String[] {"0"};

    /**
     * Reallocates the full-size buffers before each request. scanLoop leaves the fields pointing
     * at arrays trimmed to the last image length, and without this the next scan would receive
     * those shorter arrays.
     */
    private void resetVariable()
    {
        abFrontTiffImageBuffer = new byte[1048576];
        abBackTiffImageBuffer = new byte[1048576];
        abFrontJPEGImageBuffer = new byte[1048576];
        abBackJPEGImageBuffer = new byte[1048576];
        icount = 0;
    }

    /**
     * Initialize the device
     * 
     * @throws Exception if the device fails to initialize
     */
    @Override
    public void initialize() throws Exception
    {
        log.info("Digital Check API Version: " + ret);

        /* Setting the Path to Scanner Configuration File */
        ret = scanApi.BuicSetParamString(135, "C:\\VirtualTerminalBridge\\DCC\\API_1510\\BUICSCAN.INI");
        ret = scanApi.BuicSetParamString(159, "US");
        ret = scanApi.BuicSetParam(150, 100);
        ret = scanApi.BuicSetParam(6, 1);

        // ret is overwritten by each call above, so this check sees only the result of
        // BuicSetParam(6, 1).
        if (ret < 0)
        {
            log.info("Failed to set Path to Scanner Configuration File");
        }

        /* Initializing the API */
        ret = scanApi.BuicInit();
        // A return of exactly 0 logs neither message.
        if (ret < 0)
        {
            log.info("Scanner did not initialize. " + ret);

        }
        if (ret > 0)
        {
            log.info("Scanner Initialized");
        }

        /*
        * Determine the connected scanner type and product ID and check if the
        * API is ready.
        */

        ret = scanApi.IsDccUsbScannerAvailable(aiDCCProductVID, aiDCCProductPID);

        log.info("Scanner VID: " + aiDCCProductVID[0]);
        log.info("Scanner PID: " + aiDCCProductPID[0]);
        log.info("Scanner Model: " + ret);

        // ret here is the value returned by IsDccUsbScannerAvailable. Only case 30 sets an extra
        // parameter, and that call overwrites ret.
        switch (ret)
        {
            case (30):
                log.info("scannerType:CX30");
                ret = scanApi.BuicSetParam(191, 1);
                log.info("CX30 Set to Mode: " + ret);
                break;
            case (220):
                log.info("scannerType:TS220");
                break;
            case (240):
                log.info("scannerType:TS240");
                break;
            case (7200):
                log.info("scannerType:BX7200");
                break;
            default:
                log.info("scannerType:Unknown");
                break;
        }

        ret = scanApi.BuicSetParam(109, 100);

        if (ret < 0)
        {
            log.info("Failed to set Default IMAGE WAIT mod.");
        }

        ret = scanApi.BuicSetParam(160, 1);
        if (ret < 0)
        {
            log.info("Failed to set Setting Scan Batch mode.");
        }

        prntFlag = 0;

        ret = scanApi.BuicSetParam(31, 0);

        ret = scanApi.BuicSetParam(165, 2);
        log.info("Dgital Check End Initialization");
    }

    /**
     * Registers this device as the check scanner service.
     */
    public DigitalCheckDevice() {
        // Registers this object under ICheckScannerService at construction, before initialize
        // runs.
        putService(ICheckScannerService.class, this);
    }

    // #region beginProcessCheck
    /**
     * Scans checks and notifies the registered listeners with the
     * collected check data.
     *
     * @param r Provided check-processing parameters.
     */
    @Override
    public void beginProcessCheck(ScanCheckRequest r) {

        // Each request gets a fresh object, so results already delivered to listeners are not
        // changed by later setters.
        data = new ScanCheckData();

        resetVariable();

        // #region Redirect

        /* Make sure scan batch mode is enabled */
        ret = scanApi.BuicGetParam(160);

        // Batch mode is set only when the current value reads 0.
        if (ret == 0)
        {
            ret = scanApi.BuicSetParam(160, 1);

        }

        // Success needs at least one scanned check and no failed one; a jam or an empty feeder at
        // the first pass is an error.
        ret = scanLoop();
        // #endregion Redirect

        if (data.getStatus() != ScanCheckStatus.ERROR) {
            data.setStatus(icount > 0 ? ScanCheckStatus.SUCCESS : ScanCheckStatus.ERROR);
        }
        // These buffers come from the last pass of scanLoop and are trimmed to the lengths that
        // the final call reported.
        data.setFrontImageData(abFrontJPEGImageBuffer);
        data.setBackImageData(abBackJPEGImageBuffer);
        data.setFronTiffImageData(abFrontTiffImageBuffer);
        data.setBackTiffImageData(abBackTiffImageBuffer);
        data.setIsrdm(true);

        // notify check data has been processed
        notifyScanCheckData(data);
    }
    // #endregion beginProcessCheck

    // #region Redirect
    int scanLoop() {
        // Each pass scans one document. The loop continues while ret is non-negative. A negative
        // scan result still goes through the copy step before the condition is tested.
        do {
            icount++;

            ret = scanApi.DccScanToMemory(abFrontTiffImageBuffer, aiFrontTiffImageLength,
                    abBackTiffImageBuffer, aiBackTiffImageLength, abFrontJPEGImageBuffer,
                    aiFrontJPEGImageLength, abBackJPEGImageBuffer, aiBackJPEGImageLength, asMICR,
                    aiFinalImageQuality, aiFinalContrast, aiDocStatus);
            try {
                // The loops copy exactly the reported number of bytes. A reported length of 0
                // gives an empty array.
                byte[] abFrontTiffImageBufferTemp = new byte[aiFrontTiffImageLength[0]];
                for (int i = 0; i < aiFrontTiffImageLength[0]; i++) {
                    abFrontTiffImageBufferTemp[i] = abFrontTiffImageBuffer[i];
                }

                byte[] abBackTiffImageBufferTemp = new byte[aiBackTiffImageLength[0]];
                for (int i = 0; i < aiBackTiffImageLength[0]; i++) {
                    abBackTiffImageBufferTemp[i] = abBackTiffImageBuffer[i];
                }
                abFrontTiffImageBuffer = abFrontTiffImageBufferTemp;
                abBackTiffImageBuffer = abBackTiffImageBufferTemp;

                byte[] abFrontJPEGImageBufferTemp = new byte[aiFrontJPEGImageLength[0]];
                for (int i = 0; i < aiFrontJPEGImageLength[0]; i++) {
                    abFrontJPEGImageBufferTemp[i] = abFrontJPEGImageBuffer[i];
                }

                byte[] abBackJPEGImageBufferTemp = new byte[aiBackJPEGImageLength[0]];
                for (int i = 0; i < aiBackJPEGImageLength[0]; i++) {
                    abBackJPEGImageBufferTemp[i] = abBackJPEGImageBuffer[i];
                }
                abFrontJPEGImageBuffer = abFrontJPEGImageBufferTemp;
                abBackJPEGImageBuffer = abBackJPEGImageBufferTemp;

                if (ret >= 0) {
                    // The loop condition keeps testing the scan result, not this OCR/MICR call.
                    scanApi.DccScanGetOcrMicr(OCRMICR, OCRMICRCONF);
                    System.out.println("OCR MICR: " + OCRMICR[0]);
                    System.out.println("OCR Conf: " + OCRMICRCONF[0]);

                    MICRParser parser = new MICRParserImpl();
                    // These settings make the parser read ';', '=', '<' and ':' as the amount,
                    // dash, on-us and transit symbols in the scanner's MICR string.
                    parser.setAmountSymbol(";");
                    parser.setDashSymbol("=");
                    parser.setOnUsSymbol("<");
                    parser.setTransitSymbol(":");
                    MICR parsedMicr = null;
                    try {
                        parsedMicr = parser.parseMicrString(asMICR[0]);
                    } catch (MICRParseException e) {
                    } catch (FieldValidationException e) {
                        e.printStackTrace();
                    }

                    // The account is the on-us field up to its first '<'. For example, "12345<678"
                    // gives "12345", and a field without '<' is used whole.
                    String account = parsedMicr.getOnUs().indexOf("<") >= 0
                            ? parsedMicr.getOnUs().substring(0, parsedMicr.getOnUs().indexOf("<"))
                            : parsedMicr.getOnUs();
                    data.setAccountNumber(account);
                    data.setTransitNumber(parsedMicr.getRtn());
                    data.setSerialNumber(parsedMicr.getSerialNumber());

                    String unifiedMicr = parsedMicr.getRawMICR();
                    // When the raw MICR starts with '<', each '<' becomes 'O' and then every 'O',
                    // including any already present, becomes 'U'. ":" becomes 'T' in both
                    // branches. For example, ":123:45<" becomes "T123T45U". These characters are
                    // not regex metacharacters, so replaceAll matches them literally.
                    if (unifiedMicr.charAt(0) == '<') {
                        unifiedMicr = unifiedMicr.replaceAll("<", "O");
                        unifiedMicr = unifiedMicr.replaceAll("O", "U");
                        unifiedMicr = unifiedMicr.replaceAll(":", "T");
                    } else {
                        unifiedMicr = unifiedMicr.replaceAll(":", "T");
                        unifiedMicr = unifiedMicr.replaceAll("<", "U");
                    }
                    log.info("FinalImageQuality = " + aiFinalImageQuality[0]);
                    log.info("FinalContrast = " + aiFinalContrast[0]);

                    data.setMicrText(unifiedMicr);

                }
            }
            catch (Exception e){
                // The request is answered with ERROR once the loop ends, and the loop goes on
                // testing the current ret.
                log.error(e.getMessage());
                data.setStatus(ScanCheckStatus.ERROR);

            }

        } while (ret >= 0);

        // icount counts scan calls. The decrement drops the final call that ended the loop.
        icount--;

        return ret;
    }

    // #endregion Redirect

    // #region notifyScanCheckData
    /**
     * Raise ScanCheckProcessedEvent Handler
     */
    private void notifyScanCheckData(ScanCheckData data) {
        scanCheckDataEventHandlerCollection.raise(data);
    }
    // #endregion

    // #region addCheckProcessedListener
    /**
     * Add the function set to be invoked when the scan check data has been
     * processed.
     */
    @Override
    public void addCheckProcessedListener(Consumer<ScanCheckData> callback) {
        scanCheckDataEventHandlerCollection.add(callback);
    }
    // #endregion

    // #region removeCheckProcessedListener
    /**
     * Remove the function set from the EventHandlerCollection.
     * The function set provided as a parameter is removed.
     */
    @Override
    public void removeCheckProcessedListener(Consumer<ScanCheckData> callback) {
        scanCheckDataEventHandlerCollection.remove(callback);
    }
    // #endregion

    // #region cancelOperation
    @Override
    public void cancelOperation() {
        // NOP
    }
    // #endregion cancelOperation

    // #region listTerminalCapabilities
    @Override
    public String listTerminalCapabilities() {
        return null;
    }
    // #endregion listTerminalCapabilities

    @Override
    public void close() throws Exception {

        // Releases the API. A negative result is only printed, and close still returns normally.
        ret =  scanApi.BuicExit();	/* Closes API */

        if (ret < 0)
        {
            System.out.println("Failed to terminate the scanner");
            return;
        }
    }

    @Override
    public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {
     // Nothing to do
    }

    // #region getFrontImage
    /**
     * Does nothing for this device.
     */
    @Override
    public void getFrontImage(){
    }

    // #region getBackImage
    /**
     * Does nothing for this device.
     */
    @Override
    public void getBackImage(){
    }
// #endregion Digital Check Device class

}
