package com.eldavan.virtualterminal.bridge;

import com.eldavan.virtualterminal.bridge.model.TransferProgress;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Generic interface to manage a POS device represented as a collection of JPOS devices.
 */
public interface IPosDevice {

    /**
     * Called by device manager when instance of IPosDevice is created.
     * Child class should implement this routine to
     * open and initialize underlying JPOS objects.
     *
     * @throws Exception unspecific problem with the device initialization
     */
    void initialize() throws Exception;

    /**
     * Called by device manager when instance of IPosDevice is closed.
     * Implementation should close all underlying JPOS objects and free other resources.
     *
     * @throws Exception
     */
    void close() throws Exception;

    /**
     * Gets object of specific service.
     *
     * @param serviceKey service interface
     * @param <T>        type of the requested service
     * @return object that implements service interface or null if encapsulated devices do not implement such service.
     */
    <T> T getService(Class<T> serviceKey);

    /**
     * Gets list of services provided by given device.
     * This methods should also return list of services implemented by encapsulated JPOS devices even
     * if respective device is not enabled (open and claimed).
     *
     * @return list of services
     */
    public Collection<Class> getServices();

    /**
     * Updates terminal assets (firmware, EMV tables, drivers).
     *
     * @param progressListener listener of download progress events. When download starts is called with progress>0. After completion, reports progress == 100
     * @throws Exception
     */
    void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception;


}
