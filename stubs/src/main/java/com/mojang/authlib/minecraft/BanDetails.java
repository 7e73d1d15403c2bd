// Stand-in for the host (com.mojang.authlib.minecraft): the members the mods call; not the real library.
package com.mojang.authlib.minecraft;

public class BanDetails {
}
