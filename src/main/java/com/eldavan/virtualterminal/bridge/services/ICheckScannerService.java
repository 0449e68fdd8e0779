/*
 * Declares the check scanner contract. A check is started with beginProcessCheck, and Consumer
 * listeners receive ScanCheckData values. The image requests and cancelOperation return nothing.
 * Capabilities are returned as a string.
 */
package com.eldavan.virtualterminal.bridge.services;

import com.eldavan.virtualterminal.bridge.model.ScanCheckData;
import com.eldavan.virtualterminal.bridge.model.ScanCheckRequest;

import java.util.function.Consumer;

public interface ICheckScannerService
{
    public void beginProcessCheck(ScanCheckRequest request);
    public void addCheckProcessedListener(Consumer<ScanCheckData> listener);
    public void removeCheckProcessedListener(Consumer<ScanCheckData> listener);
    public void cancelOperation();
    public void getFrontImage();
    public void getBackImage();
    public String listTerminalCapabilities();
}
