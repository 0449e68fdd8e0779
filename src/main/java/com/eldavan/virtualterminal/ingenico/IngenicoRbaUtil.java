/*
 * Turns the compressed pen-stroke bytes from an RBA terminal into drawable points. A first pass
 * reads each byte as a pen-up marker, as a stroke-start character holding the high bits of an
 * absolute point, or as one of three coordinate characters that complete a point. A second pass
 * mirrors y against the largest y seen.
 */
package com.eldavan.virtualterminal.ingenico;

import java.awt.Point;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class IngenicoRbaUtil {
    private static final Logger log = Logger.getLogger(IngenicoRbaUtil.class);

    /**
     * decodes the signature data and turns into something that we can paint.
     * 
     * @param data raw data
     * @return the decoded points, a point at (-1, -1) marks a pen-up
     */
    public static ArrayList<Point> decodeSignatureData(byte[] data) {
        ArrayList<Point> points = new ArrayList<>();
        int i = 0;
        int b;
        int x = 0, y = 0, lx = 0, ly = 0;
        int coordChar = 0;
        boolean firstVal = false;
        int maxY = 0;
        while (i < data.length) {
            b = data[i++];
            if (b == 'p') {  // pen-up
                points.add(new Point(-1, -1));
                lx = ly = 0;
                coordChar = 0;
                continue;
            }
            // Bits 2-3 and 0-1 of the byte become bits 9-10 of x and y; for example, 'e' (0x65)
            // gives x = 512 and y = 512. Resetting lx and ly makes the next point absolute.
            if (b >= '`' && b <= 'o') { // first point
                x = ((b >> 2) & 3) << 9;
                y = (b & 3) << 9;
                coordChar = lx = ly = 0;
                firstVal = true;
                continue;
            }
            if (b >= ' ' && b <= '_') {
                b -= 32;  // 0=space...
                coordChar = ++coordChar;
                // The first two characters give bits 3-8 of x and then of y, and the third packs
                // the low 3 bits of each.
                switch (coordChar) {
                case 1:  // second and third chars
                    x |= b << 3;
                    break;
                case 2:
                    y |= b << 3;
                    break;
                case 3:
                    x |= b >> 3 & 7;
                    y |= b & 7;
                    if (!firstVal) {
                        // After a stroke's first point, each value is a 9-bit two's-complement
                        // delta: 0x1FF becomes -1, while 0x0FF stays 255.
                        if (x >> 8 != 0) {
                            x |= 0xffffff00;    // make it 32bit -> signed int
                        }
                        if (y >> 8 != 0) {
                            y |= 0xffffff00;
                        }
                    }
                    firstVal = false;
                    coordChar = 0;
                    lx += x;
                    ly += y;
                    if (maxY < ly) {
                        maxY = ly;
                    }
                    points.add(new Point(lx, ly));
                    x = y = 0;
                    break;
                default:
                    break;
                }
            } else {
                log.error("Signature data bad format");
            }
        }
        for (Point c : points) {
            // Pen-up markers keep (-1, -1); every other point gets y = maxY - y.
            if (c.getX() != -1 && c.getY() != -1) {
                c.setLocation(c.getX(), maxY - c.getY());
            }
        }
        return points;
    }
}
