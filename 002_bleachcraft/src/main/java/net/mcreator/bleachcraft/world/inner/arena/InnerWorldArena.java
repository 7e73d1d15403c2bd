/*
 * The contract each arena theme implements: identifiers, size, fog and tint settings, atmosphere,
 * and a generate pass that writes blocks into an ArenaContext.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Map;

public interface InnerWorldArena {

  String themeId();

  String labId();

  default int radius() {
    return 64;
  }

  default ArenaOutline outline() {
    return null;
  }

  default boolean edgeFog() {
    return true;
  }

  int margin();

  default int ceilingClear() {
    return Integer.MAX_VALUE;
  }

  default int labSeed() {
    return 1;
  }

  default Map<String, Object> options() {
    return Map.of();
  }

  int hexTint();

  default int hexHeight() {
    return 48;
  }

  default int edgeFogBase() {
    return -8;
  }

  default int edgeFogHeight() {
    return 90;
  }

  InnerWorldAtmosphere atmosphere();

  void generate(ArenaContext ctx);

  /**
   * The derived outer extent; the graveyard arena gives 64 + 40 = 104.
   */
  default int edge() {
    return radius() + margin();
  }
}
