// Stand-in for the host (com.mojang.authlib): the members the mods call; not the real library.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: id and name. */
public record GameProfile(UUID id, String name) {
}
