// Stand-in for Digital Check's DccScan API (Windows DLL, not available). It plays a TellerScan
// TS220 from the customer's actions (standin.CustomerInput): check.entry (scan, jam or empty),
// check.micr (the MICR line as read) and check.front / check.back (image files, TIFF or JPEG),
// handed over as TIFF and JPEG through the out-parameters. A fed check is scanned by one
// DccScanToMemory call; the next call finds the feeder empty (-1) and writes nothing.
package DccScan;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import standin.CustomerInput;

public class DccScanApi {
    private static final int NO_DOCUMENT = -1;
    private static final int PAPER_JAM = -2;
    private static final int TS220 = 220;
    private boolean scanned;

    public int BuicSetParamString(int param, String value) { return 0; }

    public int BuicSetParam(int param, int value) { return 0; }

    public int BuicGetParam(int param) { return 1; }

    public int BuicInit() { return 1; }

    public int BuicExit() { return 0; }

    public int IsDccUsbScannerAvailable(int[] vid, int[] pid) {
        vid[0] = 0x08B1;
        pid[0] = 0x0015;
        return TS220;
    }

    public int DccScanToMemory(byte[] frontTiff, int[] frontTiffLength, byte[] backTiff, int[] backTiffLength,
            byte[] frontJpeg, int[] frontJpegLength, byte[] backJpeg, int[] backJpegLength, String[] micr,
            int[] imageQuality, int[] contrast, int[] docStatus) {
        String entry = CustomerInput.get("check.entry", "scan");
        if (scanned || entry.equals("empty")) {
            scanned = false;
            return NO_DOCUMENT;
        }
        if (entry.equals("jam")) {
            frontTiffLength[0] = backTiffLength[0] = frontJpegLength[0] = backJpegLength[0] = 0;
            return PAPER_JAM;
        }
        try {
            BufferedImage front = ImageIO.read(new ByteArrayInputStream(CustomerInput.file("check.front")));
            BufferedImage back = ImageIO.read(new ByteArrayInputStream(CustomerInput.file("check.back")));
            frontTiffLength[0] = copy(encode(front, "tiff"), frontTiff);
            backTiffLength[0] = copy(encode(back, "tiff"), backTiff);
            frontJpegLength[0] = copy(encode(front, "jpeg"), frontJpeg);
            backJpegLength[0] = copy(encode(back, "jpeg"), backJpeg);
        } catch (IOException | RuntimeException e) {
            frontTiffLength[0] = backTiffLength[0] = frontJpegLength[0] = backJpegLength[0] = 0;
            return PAPER_JAM;
        }
        micr[0] = CustomerInput.get("check.micr", "");
        imageQuality[0] = 100;
        contrast[0] = 100;
        scanned = true;
        return 0;
    }

    public int DccScanGetOcrMicr(String[] ocrMicr, String[] confidence) {
        ocrMicr[0] = CustomerInput.get("check.micr", "");
        confidence[0] = "100";
        return 0;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(image, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, format, out);
        return out.toByteArray();
    }

    private static int copy(byte[] data, byte[] buffer) {
        System.arraycopy(data, 0, buffer, 0, data.length);
        return data.length;
    }
}
