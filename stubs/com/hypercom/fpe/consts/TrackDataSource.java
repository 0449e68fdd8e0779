// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): where track data came from.
package com.hypercom.fpe.consts;

public class TrackDataSource {
    private final Integer value;

    public TrackDataSource(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
