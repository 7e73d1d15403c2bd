// Stand-in for the host (net.neoforged.fml.util.thread): the members the mods call; not the real library.
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.loading.FMLLoader;

/** The side of the running thread: the stand-in client start runs no server, its server start no client. */
public class EffectiveSide {
    public static LogicalSide get() {
        // The side is judged by the dist alone; the loader's EffectiveSide goes by the running
        // thread instead.
        return FMLLoader.getCurrent().getDist().isClient() ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
