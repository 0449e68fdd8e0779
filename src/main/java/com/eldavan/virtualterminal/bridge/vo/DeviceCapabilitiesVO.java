/*
 * Describes one device capability by type, enabled flag and terminal capabilities string, with
 * Lombok accessors. The constructor's property names let bean-aware deserializers map those three
 * values to constructor arguments in order.
 */
package com.eldavan.virtualterminal.bridge.vo;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"type", "enabled", "terminalcapabilities"})))
public class DeviceCapabilitiesVO {

  private String type;
  private boolean enabled;
  private String terminalcapabilities;

  // Hand-written get-prefixed accessor for the boolean, for callers that look up getEnabled.
  public boolean getEnabled() {
    return enabled;
  }

}
