// Stand-in for the host (net.neoforged.neoforge.event.entity.player): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class LeftClickBlock {
        public static class Action {
        }
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
