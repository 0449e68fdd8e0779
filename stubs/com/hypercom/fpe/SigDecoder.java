// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): decodes signature data given as
// big-endian 16-bit x,y pairs, with (0xFFFF, 0xFFFF) between strokes, as FPETerminal sends it.
package com.hypercom.fpe;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class SigDecoder {
    public Point[] createPointArray(byte[] data) {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i + 3 < data.length; i += 4) {
            int x = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            int y = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            points.add(x == 0xFFFF && y == 0xFFFF ? new Point(-1, -1) : new Point(x, y));
        }
        return points.toArray(new Point[0]);
    }
}
