// Stand-in for the JAI image codec (not available): writes an image with javax.imageio.
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ImageEncoder {
    private final String format;
    private final OutputStream stream;
    private final ImageEncodeParam param;

    ImageEncoder(String format, OutputStream stream, ImageEncodeParam param) {
        this.format = format;
        this.stream = stream;
        this.param = param;
    }

    public void encode(RenderedImage image) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new IOException("No encoder for " + format);
        }
        ImageWriter writer = writers.next();
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        // Only quality and Deflate carry over, so any other TIFF compression is not applied,
        // unlike JAI's TIFF encoder, which honours the compression it is given.
        if (param instanceof JPEGEncodeParam) {
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(((JPEGEncodeParam) param).getQuality());
        } else if (param instanceof TIFFEncodeParam
                && ((TIFFEncodeParam) param).getCompression() == TIFFEncodeParam.COMPRESSION_DEFLATE) {
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionType("Deflate");
        }
        if (format.equals("jpeg")) {
            image = toRgb(image);
        }
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), writeParam);
        } finally {
            writer.dispose();
        }
    }

    /** JPEG takes no alpha or palette: the image is drawn on a plain RGB one. */
    private static RenderedImage toRgb(RenderedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawRenderedImage(image, new java.awt.geom.AffineTransform());
        return rgb;
    }
}
