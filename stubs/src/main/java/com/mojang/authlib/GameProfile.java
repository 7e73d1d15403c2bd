// Stand-in for the host (com.mojang.authlib): the members the mods call; not the real library.
package com.mojang.authlib;

public class GameProfile {
}
