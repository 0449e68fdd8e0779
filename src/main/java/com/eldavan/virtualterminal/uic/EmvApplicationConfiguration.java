/*
 * Plain settings record for one EMV application: Lombok's @Data generates its accessors, and
 * terminalEmvApplicationConfigurationSetup in Pp795Commander reads them into a single T05 payload.
 */
package com.eldavan.virtualterminal.uic;

import lombok.Data;

@Data
public class EmvApplicationConfiguration {
    private boolean partialMatchEnabled;
    private String aid;
    private long threshold;
    private int targetPercentage;
    private int maxTargetPercentage;
    /**
     * Each String field is sent as it stands, except that a null one is left out of the payload
     * entirely.
     */
    private String tacDefault;
    private String tacDenial;
    private String tacOnline;
    private String tagsArqc;
    private String tagsReversal;
    private String tagsBatchDataCapture;
    private String arcApprove;
    private String arcDecline;
    private String arcReferral;
    private String defaultTdol;
    private String defaultDdol;
    private String applicationLabel;
    private long acquirerId;
    private int applicationVersionNumber;
    private long terminalFloorLimit;
}
