// Stand-in for the host (com.mojang.realmsclient): the members the mods call; not the real library.
package com.mojang.realmsclient;

public class RealmsMainScreen {
}
