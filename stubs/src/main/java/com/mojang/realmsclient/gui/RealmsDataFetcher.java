// Stand-in for the host (com.mojang.realmsclient.gui): the members the mods call; not the real library.
package com.mojang.realmsclient.gui;

public class RealmsDataFetcher {
}
