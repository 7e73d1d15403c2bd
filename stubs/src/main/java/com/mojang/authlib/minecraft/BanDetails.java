// Stand-in for the host (com.mojang.authlib.minecraft): the members the mods call; not the real library.
package com.mojang.authlib.minecraft;

import java.time.Instant;

/** A ban on online play; expires is null for a permanent ban. */
public record BanDetails(Instant expires) {
}
