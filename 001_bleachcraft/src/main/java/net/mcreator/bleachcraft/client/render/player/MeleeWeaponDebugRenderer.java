/*
 * Draws wireframe boxes around each part of a held melee weapon while the entity-hitbox debug view
 * is on. The box turns red while the holder's current attack is inside a hit frame's strike window
 * and stays cyan otherwise; the action is fetched by entity UUID on every call.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponShape;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponSweep;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** F3+B affected-volume lines, driven by live action lookup without retaining renderer state. */
public final class MeleeWeaponDebugRenderer {
    private MeleeWeaponDebugRenderer() {}

    public static void submit(AvatarRenderState state, ItemStack item, HumanoidArm arm,
                              PoseStack stack, SubmitNodeCollector collector) {
        Minecraft minecraft = Minecraft.getInstance();
        if (item.isEmpty() || minecraft.level == null || state.isInvisible
                || !minecraft.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES)) return;
        MeleeWeaponShape.Shape shape = MeleeWeaponShape.resolve(item, arm == HumanoidArm.LEFT);
        // A fallback shape is drawn only for items tagged as swords; any other item without its
        // own shape draws nothing.
        if (shape.fallback() && !item.is(ItemTags.SWORDS)) return;
        Entity entity = minecraft.level.getEntity(state.id);
        // If the entity is no longer in the level there is no action, so the box stays cyan.
        MeleeCombatClient.Action action = entity == null ? null : MeleeCombatClient.action(entity.getUUID());
        boolean active = false;
        if (action != null && MeleeProfiles.isAttackAnimation(action.name())) {
            double age = minecraft.level.getGameTime() - action.startGameTime();
            // Every step of every profile whose alternatives name this action is checked, and one
            // matching frame is enough: active is true when the age is strictly after the strike
            // start and at most the strike end.
            for (MeleeProfile profile : MeleeProfiles.all()) for (MeleeProfile.Step step : profile.steps())
                if (step.alternatives().stream().anyMatch(option -> option.name().equals(action.name())))
                    for (MeleeProfile.HitFrame frame : step.hitFrames()) active |= age > MeleeWeaponSweep.strikeStart(frame)
                            && age <= MeleeWeaponSweep.strikeEnd(frame, action.durationTicks());
        }
        int colour = active ? 0xFFFF4040 : 0xFF40DFFF;
        // Draw the twelve edges of each part's transformed box.
        for (MeleeWeaponShape.Part part : shape.parts()) {
            List<Vec3> corners = BawaBox.transformed(part.name(), part.modelBounds(), new org.joml.Matrix4d(part.modelToHand())).corners();
            collector.order(100).submitCustomGeometry(stack, RenderTypes.lines(), (pose, vertices) -> {
                // Each edge joins a corner to the corner that differs from it in exactly one bit,
                // and is taken only from the side where that bit is clear, so each of the twelve
                // edges is drawn once: corner 0 yields edges to 1, 2 and 4, and corner 7 yields
                // none.
                for (int corner = 0; corner < 8; corner++) for (int axis = 1; axis <= 4; axis <<= 1) {
                    if ((corner & axis) != 0) continue;
                    Vec3 from = corners.get(corner), to = corners.get(corner | axis);
                    // Line vertices carry the edge direction as their normal.
                    Vec3 normal = to.subtract(from).normalize();
                    for (Vec3 point : List.of(from, to))
                        vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                                .setColor(colour).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z)
                                .setLineWidth(2F);
                }
            });
        }
    }
}
