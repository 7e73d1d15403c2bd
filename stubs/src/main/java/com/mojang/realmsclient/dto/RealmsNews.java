// Stand-in for the host (com.mojang.realmsclient.dto): the members the mods call; not the real library.
package com.mojang.realmsclient.dto;

/** The Realms news link. */
public record RealmsNews(String newsLink) {
}
