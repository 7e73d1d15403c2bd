// Stand-in for the host (com.mojang.realmsclient.gui.task): the members the mods call; not the real library.
package com.mojang.realmsclient.gui.task;

public class DataFetcher {
    public static class Subscription {
    }
}
