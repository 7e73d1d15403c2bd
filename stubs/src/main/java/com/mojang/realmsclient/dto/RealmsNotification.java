// Stand-in for the host (com.mojang.realmsclient.dto): the members the mods call; not the real library.
package com.mojang.realmsclient.dto;

/** A notification from Realms. */
public record RealmsNotification(boolean seen) {
}
