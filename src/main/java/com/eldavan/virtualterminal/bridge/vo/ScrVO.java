/*
 * Carries an untyped points value, maximum X and Y bounds, and a status string through plain
 * getters and setters. The three-argument constructor sets everything except status, which stays
 * null until setStatus is called. Equals, hashCode and toString each cover all four fields.
 */
package com.eldavan.virtualterminal.bridge.vo;

public class ScrVO {
    /**
     * Typed as Object, so equality and hashing depend on whatever is stored; an array here
     * compares by identity only.
     */
    private Object points;
    private int maximumX;
    private int maximumY;
    private String status;

    public ScrVO() {
    }

    /**
     * Goes through the setters, leaving status null.
     */
    public ScrVO(Object points, int maximumX, int maximumY) {
        setPoints(points);
        setMaximumX(maximumX);
        setMaximumY(maximumY);
    }

    public Object getPoints() {
        return this.points;
    }

    public int getMaximumX() {
        return this.maximumX;
    }

    public int getMaximumY() {
        return this.maximumY;
    }

    public String getStatus() {
        return this.status;
    }

    public void setPoints(Object points) {
        this.points = points;
    }

    public void setMaximumX(int maximumX) {
        this.maximumX = maximumX;
    }

    public void setMaximumY(int maximumY) {
        this.maximumY = maximumY;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Checks points, then the two bounds, then status, stopping at the first difference; null
     * matches only null.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ScrVO)) return false;
        ScrVO other = (ScrVO) o;
        if (!other.canEqual(this)) return false;
        Object this$points = this.getPoints();
        Object other$points = other.getPoints();
        if (this$points == null ? other$points != null : !this$points.equals(other$points)) return false;
        if (this.getMaximumX() != other.getMaximumX()) return false;
        if (this.getMaximumY() != other.getMaximumY()) return false;
        Object this$status = this.getStatus();
        Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ScrVO;
    }

    /**
     * Folds points, maximumX, maximumY and status by multiply-by-59-and-add, with the ints added
     * directly. With null points, bounds 10 and 20 and null status, the steps give 59, then 3491,
     * then 205989, then 12153351.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $points = this.getPoints();
        result = result * PRIME + ($points == null ? 0 : $points.hashCode());
        result = result * PRIME + this.getMaximumX();
        result = result * PRIME + this.getMaximumY();
        Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 0 : $status.hashCode());
        return result;
    }

    public String toString() {
        return "ScrVO(points=" + this.getPoints() + ", maximumX=" + this.getMaximumX() + ", maximumY=" + this.getMaximumY() + ", status=" + this.getStatus() + ")";
    }
}
