// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Post<A, B, C> {
    }
    public static class Pre<A, B, C> {
    }
}
