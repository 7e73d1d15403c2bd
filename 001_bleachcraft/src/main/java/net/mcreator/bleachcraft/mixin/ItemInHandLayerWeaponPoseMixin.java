/*
 * Five hooks cooperate inside submitArmWithItem for each call. At the head the arm argument may be
 * rewritten to the left arm, and the whole call may be cancelled. After the pose translate the
 * custom item pose is applied and trackers are fed. Just before the item submit the collector may
 * be swapped, handed between two hooks through a thread-local slot. At the tail per-hand audit and
 * muzzle tracking is closed. A head cancel skips every later hook, including the tail.
 */
package net.mcreator.bleachcraft.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.arrancar.ReleasedWeaponForm;
import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.deathdissolve.BladeTracker;
import net.mcreator.bleachcraft.client.heilig.SchattenClient;
import net.mcreator.bleachcraft.client.qa.LosLobosMovesClientAudit;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerPoseBridge;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponItemPose;
import net.mcreator.bleachcraft.client.render.player.MeleeWeaponDebugRenderer;
import net.mcreator.bleachcraft.client.render.player.QuincyBowItemAttachmentPose;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderSnapshot;
import net.mcreator.bleachcraft.client.vfx.LosLobosMuzzles;
import net.mcreator.bleachcraft.client.vfx.ParrySparkContactClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the held-item submit of {@link ItemInHandLayer}: moves an authored Quincy bow to the left hand, hides held
 * items in the states that own the hands or draw the weapon elsewhere, applies the animated item pose, feeds the
 * per-hand trackers and wraps the submit collector for released weapon forms.
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerWeaponPoseMixin {

    /**
     * Rewrites the arm argument, so the rest of the method treats this item as held in the left
     * arm; every other call keeps its arm.
     */
    @ModifyVariable(method = "submitArmWithItem", at = @At("HEAD"), argsOnly = true)
    private HumanoidArm bleachcraft$authoredBowArm(HumanoidArm arm, ArmedEntityRenderState state,
            ItemStackRenderState itemState, ItemStack stack, HumanoidArm humanoidArm, PoseStack poseStack,
            SubmitNodeCollector collector, int packedLight) {
        // The item state is compared by reference, so only the exact main-hand render state object
        // can match.
        return itemState == state.getMainHandItemState() && state instanceof AvatarRenderState render
                && QuincyBowItemAttachmentPose.owns(render, stack)
                        ? HumanoidArm.LEFT : arm;
    }

    /**
     * Cancelling here skips the whole hand: the pose hook, collector swap and tail hook never run
     * for it.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void bleachcraft$phoneOwnsHands(ArmedEntityRenderState state, ItemStackRenderState itemState,
            ItemStack stack, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight, CallbackInfo ci) {
        // A visual blitz offset hides both held items.
        if (state instanceof AvatarRenderState render
                && !HumanoidPlayerRenderer.visualBlitzOffset(render).equals(Vec3.ZERO)) {
            ci.cancel();
            return;
        }
        if (state instanceof AvatarRenderState render && SchattenClient.hidesHeldItems(render.id)) {
            ci.cancel();
            return;
        }
        // Character selection clips render the item normally.
        if (state instanceof AvatarRenderState render
                && !HumanoidPlayerRenderer.characterSelectionClip(render).isEmpty()) return;
        // The checks below need the live entity, so a missing client level or a non-avatar state
        // leaves the item rendered.
        Minecraft mc = Minecraft.getInstance();
        if (!(state instanceof AvatarRenderState render) || mc.level == null) return;
        Entity entity = mc.level.getEntity(render.id);
        // While Denreishinki or Daten is equipped, no held item is rendered.
        if (entity != null && DenreishinkiClient.isEquipped(entity.getUUID())) ci.cancel();
        // These cancels do not return, so the sheathe checks below still run; a second cancel
        // changes nothing.
        if (entity != null && DatenClient.isEquipped(entity.getUUID())) ci.cancel();
        // The main hand hides the synced slot weapon while the sheathe layer renders it with an embedded blade.
        HumanoidPlayerPoseBridge.SheatheControl sheath = HumanoidPlayerPoseBridge.sheatheControl(render);
        // The hand hides its item only for the main arm and only when the sheathe draw is
        // complete: a visible snapshot with model, texture, a non-empty root and either an
        // embedded blade or a fixed item state. If any part is missing, the item stays in hand.
        SheathedWeaponRenderSnapshot draw = SheathedWeaponRenderLayer.getSnapshot(render);
        if (entity instanceof Player player
                && arm == player.getMainArm() && stack != null && !stack.isEmpty() && sheath != null
                && sheath.renderWeapon() && draw != null && draw.visible()
                && draw.sheatheModel() != null && draw.sheatheTexture() != null
                && !draw.sheatheRoot().isEmpty()
                && (draw.embeddedZanpakuto() != null
                        || draw.fixedEmbeddedItemState() != null)) {
            // The item is hidden only if the hand's stack matches the synced slot weapon in item
            // and components; an empty slot weapon never hides anything.
            ItemStack taken = WeaponSlotClientState.getWeapon(player.getId());
            if (!taken.isEmpty() && ItemStack.isSameItemSameComponents(stack, taken)) ci.cancel();
        }
    }

    /**
     * No ordinal is given, so this runs after each PoseStack.translate(FFF) call in the method,
     * layering the custom pose on vanilla's translation before the item is submitted.
     */
    @Inject(method = "submitArmWithItem(Lnet/minecraft/client/renderer/entity/state/ArmedEntityRenderState;"
            + "Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V", shift = At.Shift.AFTER))
    private void bleachcraft$applyAnimatedItemBone(ArmedEntityRenderState state, ItemStackRenderState itemState,
            ItemStack stack, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight, CallbackInfo ci) {
        // The Quincy bow pose wins; the animation pose applies only when the bow does not own this
        // main-hand item.
        if (itemState == state.getMainHandItemState() && state instanceof AvatarRenderState render
                && QuincyBowItemAttachmentPose.owns(render, stack)) {
            // The last argument tells the bow pose whether this main-hand state is also the
            // left-hand state.
            QuincyBowItemAttachmentPose.apply(render, stack, poseStack,
                    itemState == state.leftHandItemState);
        } else if (state instanceof AvatarRenderState render
                && HumanoidPlayerRenderer.ownsAnimationPose(render)) {
            // Passes the bridge's pose for this arm and whether katana item coordinates apply.
            HumanoidWeaponItemPose.apply(poseStack,
                    HumanoidPlayerPoseBridge.itemPose(render, arm),
                    HumanoidPlayerPoseBridge.usesKatanaItemCoordinates(render));
        }
        // Character selection clips keep the pose above but skip the trackers, debug render and
        // parry capture below.
        if (state instanceof AvatarRenderState render
                && !HumanoidPlayerRenderer.characterSelectionClip(render).isEmpty()) return;
        if (state instanceof AvatarRenderState render) {
            // These observers read the matrix after the custom pose, so they see where the item is
            // actually drawn.
            LosLobosMovesClientAudit.observeHand(render.id, arm, stack, poseStack.last().pose());
            BladeTracker.observe(render.id, arm, poseStack.last().pose());
            LosLobosMuzzles.beginHand(render.id, arm, stack);
        }
        if (state instanceof AvatarRenderState render) {
            MeleeWeaponDebugRenderer.submit(render, stack, arm, poseStack, collector);
        }
        // Runs for any armed state, avatar or not, unless a character selection clip returned
        // above.
        ParrySparkContactClient.capture(state, stack, arm, poseStack);
    }

    /** Carries the wrapped collector from the inject below to the ModifyArg that follows it; each capture clears it
     * first. */
    @Unique private static final ThreadLocal<SubmitNodeCollector> bleachcraft$formCollector = new ThreadLocal<>();

    /** Before the item submit, wraps the collector through {@link ReleasedWeaponForm} for a living owner. */
    @Inject(method = "submitArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit"
                            + "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/"
                            + "SubmitNodeCollector;III)V"))
    private void bleachcraft$releasedWeaponForm(ArmedEntityRenderState state, ItemStackRenderState itemState,
            ItemStack stack, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight, CallbackInfo ci) {
        // Cleared first, so a wrapper left by an earlier submit cannot reach this one when this
        // hand does not wrap.
        bleachcraft$formCollector.remove();
        Minecraft mc = Minecraft.getInstance();
        if (!(state instanceof AvatarRenderState render) || mc.level == null) return;
        if (!(mc.level.getEntity(render.id) instanceof LivingEntity living)) return;
        // When wrap returns the same collector, nothing is stored and the ModifyArg keeps the
        // vanilla argument.
        SubmitNodeCollector wrapped = ReleasedWeaponForm.wrap(collector, living, stack, poseStack.last());
        if (wrapped != collector) bleachcraft$formCollector.set(wrapped);
    }

    /** Swaps in the wrapped collector, if any, as the collector argument of that submit and clears the slot. */
    @ModifyArg(method = "submitArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit"
                            + "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/"
                            + "SubmitNodeCollector;III)V"),
            index = 1)
    private SubmitNodeCollector bleachcraft$releasedWeaponFormCollector(SubmitNodeCollector collector) {
        // Reading and clearing together means a stored wrapper applies to exactly one submit.
        SubmitNodeCollector wrapped = bleachcraft$formCollector.get();
        bleachcraft$formCollector.remove();
        return wrapped != null ? wrapped : collector;
    }

    /** Closes the per-hand audit and muzzle tracking after the submit. */
    @Inject(method = "submitArmWithItem", at = @At("TAIL"))
    private void bleachcraft$auditHandDone(ArmedEntityRenderState state, ItemStackRenderState itemState,
            ItemStack stack, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight, CallbackInfo ci) {
        // Runs even when a character selection clip skipped beginHand above, but not when the head
        // hook cancelled.
        LosLobosMovesClientAudit.endHand();
        LosLobosMuzzles.endHand();
    }
}
