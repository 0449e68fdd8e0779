/*
 * Declares signature capture: beginSignatureCapture starts it, cancelOperation stops it, and
 * Consumer listeners receive Signature values.
 */
package com.eldavan.virtualterminal.bridge.services;

import com.eldavan.virtualterminal.bridge.model.Signature;

import java.util.function.Consumer;

public interface ISignatureCaptureService
{
    public void beginSignatureCapture();
    public void cancelOperation();
    
    public void addSignatureCaptureListener(Consumer<Signature> listener);
    public void removeSignatureCaptureListener(Consumer<Signature> listener);
}
