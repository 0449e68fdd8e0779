/*
 * Finds port names for device instances by reading the local-machine registry through WinRegistry.
 * One method lists the instance paths a service has enumerated, with an optional filter, and the
 * other turns those paths into port names. Both add their results to the caller's collection and
 * log read failures instead of throwing.
 */
package com.eldavan.virtualterminal.bridge.util;

import java.util.Collection;

import org.apache.log4j.Logger;

public class WinUtils {
  private static final Logger log = Logger.getLogger(WinUtils.class);

  public static void findPortsForDevicePaths(Iterable<String> devicePaths, Collection<String> ports) {
    for (String devicePath : devicePaths) {
      String portName = null;
      try {
        portName = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
            "SYSTEM\\CurrentControlSet\\Enum\\" + devicePath + "\\Device Parameters", "PortName");
      } catch (Exception e) {
        log.error("Error reading device instance port name in registry: " + devicePath, e);
      }

      // A device with no PortName value, or one whose value could not be read, adds nothing;
      // duplicate names are added as they come.
      if ((portName == null) || (portName.isEmpty())) {
        continue;
      }
      ports.add(portName);
    }
  }

  public static void findDevicePathsForDeviceService(String service, String filterDevice, Collection<String> devicePaths) {
    log.info("esto es una prueba de log");
    if (filterDevice != null) {
      // Because both sides are upper-cased, the filter is a case-insensitive substring match.
      filterDevice = filterDevice.toUpperCase();
    }
    log.info("filter: " + filterDevice);

    // Reads values named "0" to "9" and stops at the first missing or unreadable one.
    for (int i = 0; i < 10; i++) {
      String key = Integer.toString(i);
      try {
        // key starts as the value name and is then replaced by that value's data, which is the
        // device instance path.
        key = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Services\\" + service + "\\Enum", key);
      } catch (Exception e) {
        log.error("Error enumerating devices");
        key = null;
      }

      if (key == null) {
        break;
      }

      log.info("key: " + key);

      if ((filterDevice == null) || (key.toUpperCase().contains(filterDevice))) {
        devicePaths.add(key);
      }
    }
  }
}
