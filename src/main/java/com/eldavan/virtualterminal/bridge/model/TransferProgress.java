package com.eldavan.virtualterminal.bridge.model;

import lombok.Data;

/**
 * Plain holder; nothing here keeps progress consistent with bytesTransfered and bytesTotal.
 */
@Data
public class TransferProgress {

    /**
     *  Current transfer progress
     */
    private float progress;

    /**
     * Amount of data transfered in bytes
     */
    private long bytesTransfered;

    /**
     * Total amount of bytes
     */
    private long bytesTotal;

    /**
     * Current index of the transfer
     */
    private int currentItem;

    /**
     * Total number of items for transfer
     */
    private int totalItems;

}
