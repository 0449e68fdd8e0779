/*
 * Stores pen points with a status and caches their bounding box, centre and extent. Each
 * constructor and each transform ends by calling update(), so the cached values follow any change
 * made through this class. The status-only constructor starts with an empty point list.
 */
package com.eldavan.virtualterminal.bridge.model;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Signature {
    private ArrayList<Point> points;
    private int maximumX;
    private int maximumY;
    private int minimumX;
    private int minimumY;
    private int centerX;
    private int centerY;
    private int sizeX;
    private int sizeY;
    private SignatureStatus status;

    public Signature(List<Point> points) {
        this.points = new ArrayList<>(points);
        status = SignatureStatus.SUCCESS;
        update();
    }

    public Signature(Point[] points) {
        this.points = new ArrayList<>(Arrays.asList(points));
        status = SignatureStatus.SUCCESS;
        update();
    }

    public Signature(SignatureStatus status) {
        this.status = status;
        points = new ArrayList<>();
        update();
    }

    /**
     * Recomputes every cached field by scanning all points for the smallest and largest x and y.
     */
    private void update() {
        minimumX = Integer.MAX_VALUE;
        minimumY = Integer.MAX_VALUE;
        maximumX = Integer.MIN_VALUE;
        maximumY = Integer.MIN_VALUE;

        for (Point p : points) {
            minimumX = Integer.min(minimumX, p.x);
            minimumY = Integer.min(minimumY, p.y);
            maximumX = Integer.max(maximumX, p.x);
            maximumY = Integer.max(maximumY, p.y);
        }

        // Midpoint by integer division, which truncates: x from 10 to 15 gives 5 / 2 = 2, so the
        // centre is 12.
        centerX = (maximumX - minimumX) / 2 + minimumX;
        centerY = (maximumY - minimumY) / 2 + minimumY;

        sizeX = maximumX - minimumX;
        sizeY = maximumY - minimumY;
    }

    public void translate(int x, int y) {
        for (Point p : points) {
            p.x += x;
            p.y += y;
        }

        update();
    }

    public void scale(float sx, float sy) {
        for (Point p : points) {
            // The float product is cast back to int, truncating toward zero: x = 3 with sx = 0.5
            // becomes 1.
            p.x *= sx;
            p.y *= sy;
        }

        update();
    }

    public void flipHorizontal() {
        // Negates every x, so a span of 0 to 100 becomes -100 to 0.
        scale(-1, 1);
    }

    public void flipVertical() {
        scale(1, -1);
    }

    /**
     * Returns a new list, but it holds the same Point objects that the transforms change in place.
     */
    public List<Point> getPoints() {
        return new ArrayList<>(points);
    }

    public void skipHandRaises() {
        // Drops every point equal to either marker pair, then refreshes the bounds.
        points.removeIf(p -> p.x == 65535 && p.y == 65535);
        points.removeIf(p -> p.x == -1 && p.y == -1);
        update();
    }

    public int getMaximumX() {
        return maximumX;
    }

    public int getMaximumY() {
        return maximumY;
    }

    public int getMinimumX() {
        return minimumX;
    }

    public int getMinimumY() {
        return minimumY;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public SignatureStatus getStatus() {
        return status;
    }
}
