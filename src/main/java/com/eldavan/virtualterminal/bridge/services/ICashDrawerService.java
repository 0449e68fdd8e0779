/*
 * Declares a single operation that opens a cash drawer, failing with JposException or IOException.
 */
package com.eldavan.virtualterminal.bridge.services;

import java.io.IOException;

import jpos.JposException;

public interface ICashDrawerService
{
    public void openDrawer() throws JposException, IOException;
}
