// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

/** The device's backend and limits. */
public record DeviceInfo(String backendName, DeviceLimits limits, boolean isZZeroToOne, double timestampPeriod) {
}
