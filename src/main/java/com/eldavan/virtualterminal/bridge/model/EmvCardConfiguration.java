/*
 * Serializable Lombok bean of per-application settings; the three TAC values and terminal
 * capabilities are each held both as a number and as a string, and nothing here keeps the two
 * forms in step.
 */
package com.eldavan.virtualterminal.bridge.model;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class EmvCardConfiguration implements Serializable {

    private static final long serialVersionUID = -6218816087677487239L;

    private String applicationId;

    private String applicationLabel;

    private boolean partialMatchEnabled;

    private long tacDefault;

    private long tacDenial;

    private long tacOnline;

    private String tacDefaultStr;

    private String tacDenialStr;

    private String tacOnlineStr;

    /**
     * List fields stay null until set.
     */
    private List<Long> defaultTdol;

    private List<Long> defaultDdol;

    private long floorLimit;

    private long threshold;

    private int targetPercentage;

    private int maxTargetPercentage;

    /**
     * Boxed, so it can be null when unset, unlike the primitive fields, which default to zero.
     */
    private Integer version;

    private int terminalCapabilities;

    private String terminalCapabilitiesStr;

}
