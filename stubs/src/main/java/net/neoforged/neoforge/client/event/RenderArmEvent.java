// Stand-in for the host (net.neoforged.neoforge.client.event): the members the mods call; not the real library.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A first-person arm is about to be drawn; cancelling hides it. */
public class RenderArmEvent<T extends Avatar> extends Event implements ICancellableEvent {
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    private final int lightCoords;
    private final T avatar;
    private final HumanoidArm arm;

    public RenderArmEvent(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, T avatar, HumanoidArm arm) {
        this.poseStack = poseStack;
        this.submitNodeCollector = collector;
        this.lightCoords = lightCoords;
        this.avatar = avatar;
        this.arm = arm;
    }

    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return submitNodeCollector; }
    public int getLightCoords() { return lightCoords; }
    public T getAvatar() { return avatar; }
    public HumanoidArm getArm() { return arm; }
}
