/*
 * Each hook rewrites the integer a vanilla packed-light helper returns, so Reiatsu colour bits
 * survive vanilla's arithmetic. Colour enters only in getLightCoords, from the coloured light
 * engine. withBlock, both emission helpers and max copy or combine the colour of their coords
 * arguments onto vanilla's result. smoothBlend is the one head hook: it replaces vanilla only when
 * an input carries colour, otherwise vanilla runs unchanged. smoothWeightedBlend hands vanilla's
 * result plus all inputs and weights to ReiatsuPackedLight.
 */
package net.mcreator.bleachcraft.mixin;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuPackedLight;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries Reiatsu light colour through the packed-light helpers of {@link LightCoordsUtil}.
 * Block lighting samples the colour at the block's own position; the other helpers keep or blend the colour
 * already packed into their inputs.
 */
@Mixin(LightCoordsUtil.class)
public abstract class LightCoordsReiatsuMixin {

    @Inject(method = "getLightCoords("
            + "Lnet/minecraft/util/LightCoordsUtil$BrightnessGetter;"
            + "Lnet/minecraft/world/level/BlockAndLightGetter;"
            + "Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true)
    private static void bleachcraft$attachReiatsuReceiverColor(
            LightCoordsUtil.BrightnessGetter brightnessGetter,
            BlockAndLightGetter level, BlockState state, BlockPos pos,
            CallbackInfoReturnable<Integer> callback) {
        // Vanilla's brightness is kept as computed, and the colour sampled at pos is attached to
        // it.
        callback.setReturnValue(ReiatsuPackedLight.attach(callback.getReturnValueI(),
                ReiatsuColoredLightEngine.sample(pos)));
    }

    @Inject(method = "withBlock", at = @At("RETURN"), cancellable = true)
    private static void bleachcraft$preserveColorWithBlock(
            int coords, int block, CallbackInfoReturnable<Integer> callback) {
        // Copies the colour packed in the input coords onto vanilla's result, which would
        // otherwise lose it.
        callback.setReturnValue(ReiatsuPackedLight.preserve(callback.getReturnValueI(), coords));
    }

    @Inject(method = "addSmoothBlockEmission", at = @At("RETURN"), cancellable = true)
    private static void bleachcraft$preserveColorWithSmoothEmission(
            int coords, float emission, CallbackInfoReturnable<Integer> callback) {
        callback.setReturnValue(ReiatsuPackedLight.preserve(callback.getReturnValueI(), coords));
    }

    /**
     * Combines the colour of both inputs into the vanilla maximum.
     */
    @Inject(method = "max", at = @At("RETURN"), cancellable = true)
    private static void bleachcraft$maxColoredLight(
            int first, int second, CallbackInfoReturnable<Integer> callback) {
        // Receives vanilla's result and both inputs, so ReiatsuPackedLight can keep the vanilla
        // brightness while merging colour.
        callback.setReturnValue(ReiatsuPackedLight.max(callback.getReturnValueI(), first, second));
    }

    @Inject(method = "lightCoordsWithEmission", at = @At("RETURN"), cancellable = true)
    private static void bleachcraft$preserveColorWithEmission(
            int coords, int emission, CallbackInfoReturnable<Integer> callback) {
        callback.setReturnValue(ReiatsuPackedLight.preserve(callback.getReturnValueI(), coords));
    }

    /**
     * Injected at HEAD, so an uncoloured call costs only the hasAnyColor check and vanilla
     * averaging runs as usual.
     */
    @Inject(method = "smoothBlend", at = @At("HEAD"), cancellable = true)
    private static void bleachcraft$blendColoredAo(
            int first, int second, int third, int fourth,
            CallbackInfoReturnable<Integer> callback) {
        if (ReiatsuPackedLight.hasAnyColor(first, second, third, fourth)) {
            callback.setReturnValue(ReiatsuPackedLight.smoothBlend(first, second, third, fourth));
        }
    }

    /**
     * Unlike smoothBlend, this always runs after vanilla and always overrides, leaving the colour
     * decision to ReiatsuPackedLight.
     */
    @Inject(method = "smoothWeightedBlend", at = @At("RETURN"), cancellable = true)
    private static void bleachcraft$blendWeightedColoredAo(
            int base, int first, int second, int third,
            float firstWeight, float secondWeight, float thirdWeight, float fourthWeight,
            CallbackInfoReturnable<Integer> callback) {
        callback.setReturnValue(ReiatsuPackedLight.smoothWeightedBlend(
                callback.getReturnValueI(), base, first, second, third,
                firstWeight, secondWeight, thirdWeight, fourthWeight));
    }
}
