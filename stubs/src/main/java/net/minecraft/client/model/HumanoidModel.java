// Stand-in for the host (net.minecraft.client.model): the members the mods call; not the real library.
package net.minecraft.client.model;

public class HumanoidModel<A> {
    public static class ArmPose {
    }
}
