/*
 * Mutable holder for a terminal's communication state (RMI registry, bind URL, IO driver and its
 * options), with Lombok-generated accessors.
 */
package com.eldavan.virtualterminal.hypercom;

import com.hypercom.commservice.IODriver;
import com.hypercom.commservice.IODriverOptions;

import java.rmi.registry.Registry;

import lombok.Data;

@Data
public class EquinoxConnection {

    private Registry registry;
    private String bindUrl;
    private IODriver driver;
    private IODriverOptions options;
}
