// Stand-in for Digital Check's DccScan API (Windows DLL, not available). No scanner is attached
// here: every call answers -1, the API's "no scanner / failed" result, and nothing is scanned.
package DccScan;

public class DccScanApi {
    private static final int NO_SCANNER = -1;

    public int BuicSetParamString(int param, String value) { return NO_SCANNER; }

    public int BuicSetParam(int param, int value) { return NO_SCANNER; }

    public int BuicGetParam(int param) { return NO_SCANNER; }

    public int BuicInit() { return NO_SCANNER; }

    public int BuicExit() { return NO_SCANNER; }

    public int IsDccUsbScannerAvailable(int[] vid, int[] pid) { return NO_SCANNER; }

    public int DccScanToMemory(byte[] frontTiff, int[] frontTiffLength, byte[] backTiff, int[] backTiffLength,
            byte[] frontJpeg, int[] frontJpegLength, byte[] backJpeg, int[] backJpegLength, String[] micr,
            int[] imageQuality, int[] contrast, int[] docStatus) {
        frontTiffLength[0] = backTiffLength[0] = frontJpegLength[0] = backJpegLength[0] = 0;
        return NO_SCANNER;
    }

    public int DccScanGetOcrMicr(String[] ocrMicr, String[] confidence) { return NO_SCANNER; }
}
