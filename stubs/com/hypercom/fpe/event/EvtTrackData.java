// Stand-in for Hypercom's FPE SDK (vendor SDK, not available): an event of the terminal
package com.hypercom.fpe.event;

import com.hypercom.fpe.consts.TrackDataSource;

public class EvtTrackData {
    private final TrackDataSource trackDataSource;

    public EvtTrackData(TrackDataSource trackDataSource) {
        this.trackDataSource = trackDataSource;
    }

    public TrackDataSource getTrackDataSource() {
        return trackDataSource;
    }
}
