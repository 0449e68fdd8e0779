/*
 * Exposes an APG cash drawer as a POS device registered as its own cash drawer service; opening
 * the drawer launches a bundled program, and the other lifecycle calls do nothing.
 */
package com.eldavan.virtualterminal.apg;

import com.eldavan.virtualterminal.bridge.PlainPosDeviceBase;
import com.eldavan.virtualterminal.bridge.model.TransferProgress;
import com.eldavan.virtualterminal.bridge.services.ICashDrawerService;

import java.io.IOException;
import java.util.function.Consumer;

import jpos.JposException;

public class ApgCashDrawerDevice extends PlainPosDeviceBase implements ICashDrawerService {
    public ApgCashDrawerDevice(){
        putService(ICashDrawerService.class, this);
    }

    @Override
    public void openDrawer() throws JposException, IOException {
        String command = "./res/apg/hiddemo6.exe";
        // exec returns without waiting for the launched program; the relative path resolves
        // against the working directory, and a failed launch throws IOException.
        Runtime.getRuntime().exec(command);
    }

    @Override
    public void initialize() throws Exception {
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public void downloadAssets(Consumer<TransferProgress> progressListener) throws Exception {

    }
}
