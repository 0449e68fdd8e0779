/*
 * Static helpers convert images between TIFF, JPEG and in-memory RenderedImage form. Decoding and
 * encoding use the JAI codec classes, and scaling uses Java2D. Encoders write into a
 * ByteArrayOutputStream whose bytes are returned. Resizing draws the source into a new RGB
 * BufferedImage through a scale transform. No method here closes the InputStream it is given.
 */
package com.eldavan.virtualterminal.bridge.util;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ImageUtil {
    private static final Logger log = Logger.getLogger(ImageUtil.class);
	/**
	 * Decodes the TIFF page with index plane and returns it encoded as JPEG; it also encodes that
	 * page into a second TIFF stream that is discarded.
	 */
	public static byte [] tiffToJpeg(InputStream stream, int plane) throws IOException {
		log.debug("Inside tiff to jpeg 1");
		ImageDecoder dec = ImageCodec.createImageDecoder("tiff", stream, null);		
		log.debug("Inside tiff to jpeg 2");
        RenderedImage op = dec.decodeAsRenderedImage(plane);
		log.debug("Inside tiff to jpeg 3");
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		log.debug("Inside tiff to jpeg 4");
		JPEGEncodeParam jpgparam = new JPEGEncodeParam();
		log.debug("Inside tiff to jpeg 5");
		jpgparam.setQuality(80);
		log.debug("Inside tiff to jpeg 6");
		ImageEncoder en = ImageCodec.createImageEncoder("jpeg", oStream, jpgparam);
		log.debug("Inside tiff to jpeg 7");
		en.encode(op);
		
		// Create Tiff, in a stream of its own so the JPEG bytes stay whole
		ImageEncoder en2 = ImageCodec.createImageEncoder("tiff", new ByteArrayOutputStream(), null);
		en2.encode(op);
		
		log.debug("Inside tiff to jpeg 8");
		// Flush and close have no effect on a ByteArrayOutputStream, and toByteArray still works
		// after close.
		oStream.flush();
		log.debug("Inside tiff to jpeg 9");
		oStream.close();
		log.debug("Inside tiff to jpeg 10");
		return oStream.toByteArray();
	}
	
	
	/**
	 * Decodes the TIFF page with index plane and encodes it again as TIFF with the compression set
	 * in params.
	 */
	public static byte [] tiffToTiff(InputStream stream, int plane) throws IOException {
		log.debug("Inside tiff to jpeg 1");
		ImageDecoder dec = ImageCodec.createImageDecoder("tiff", stream, null);
        RenderedImage op = dec.decodeAsRenderedImage(plane);
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		TIFFEncodeParam params = new TIFFEncodeParam();
		params.setCompression(32946);
		ImageEncoder en = ImageCodec.createImageEncoder("tiff", oStream, params);
		en.encode(op);
		oStream.flush();
		oStream.close();
		return oStream.toByteArray();
	}
	
	
	/**
	 * Wraps the array in a ByteArrayInputStream and returns null if decoding throws an
	 * IOException.
	 */
	public static RenderedImage load(byte [] stream, String codec) {
		try {
			ByteArrayInputStream stream2 = new ByteArrayInputStream(stream);
			return load(stream2, codec);
		} catch (IOException e) {
			log.error("Reading from memory should not throw this Exception", e);
			return null;
		}
	}
	
	public static RenderedImage load(InputStream stream, String codec) throws IOException {
		ImageDecoder dec = ImageCodec.createImageDecoder(codec, stream, null);
        RenderedImage op = dec.decodeAsRenderedImage();
        return op;
	}
	
	public static RenderedImage resize(RenderedImage image, Integer w, Integer h,
            boolean preserveAR) {
        // The ratio is width over height; for example, 400x200 gives 2.0.
        double ar = (double) image.getWidth() / image.getHeight();

        // On a 400x200 image, w null and h 100 give w = 200; h null and w 100 give h = 50. The int
        // cast truncates any fraction. When both are given they are used as they are, and when
        // both are null the original size is kept.
        if (preserveAR) {
            // check preserveAR
            if (w == null && h != null) {
                // w based on h
                w = (int) ((double) h * ar);
            } else if (h == null && w != null) {
                // h based on w
                h = (int) (((double) w) / ar);
            }
            // else nothing to do, w x h will force the ar
        }

        if (w == null)
            w = image.getWidth();
        if (h == null)
            h = image.getHeight();

        // TYPE_INT_RGB has no alpha channel
        BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        Graphics2D ctx = target.createGraphics();

        // calc scale
        double wFactor = (double) w / image.getWidth();
        double hFactor = (double) h / image.getHeight();

        AffineTransform xform = AffineTransform.getScaleInstance(wFactor, hFactor);
        ctx.drawRenderedImage(image, xform);
        ctx.dispose();

        return target;
    }
	
	/**
	 * Scales to exactly w by h with no aspect-ratio handling; any exception, including one caused
	 * by ImageIO.read returning null for an unreadable format, prints a message and returns null.
	 */
	public static RenderedImage resizeImage(InputStream filePath, int w, int h) {
        InputStream data = null;
		try {
			data = filePath;
			BufferedImage bsrc = ImageIO.read(data);
			BufferedImage bdest = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			
			Graphics2D g = bdest.createGraphics();
			AffineTransform at = AffineTransform.getScaleInstance(
			(double)w/bsrc.getWidth(),
			(double)h/bsrc.getHeight());
			g.drawRenderedImage(bsrc,at);
			
			g.dispose();
			return bdest;
		} catch (Exception e) {
			System.out.println("This image can not be resized. Please check the path and type of file.");
			return null;
		}
    }
	
	/**
	 * Encodes at quality 0.5 with a JFIF header; if encoding throws, the error is logged and
	 * whatever bytes were written, possibly none, are returned.
	 */
	public static byte [] toJpeg(RenderedImage image) {
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		JPEGEncodeParam jpgparam = new JPEGEncodeParam();
		jpgparam.setQuality(.50f);
		jpgparam.setWriteJFIFHeader(true);
		ImageEncoder en = ImageCodec.createImageEncoder("jpeg", oStream, jpgparam);
		try {
			en.encode(image);
			oStream.flush();
			oStream.close();
		} catch (IOException e) {
			// Should never happen
			log.error("Writing to memory should never throw this exception", e);
		}
		return oStream.toByteArray();
	}
}
