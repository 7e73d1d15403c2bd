/*
 * Attaches a lazily created garment staging state to each StagedVertexBuffer and routes draw
 * building, upload and execution through it. When staging is enabled, getVertexBuilder wraps the
 * consumer it returns, and bleachcraft$rawBuilder gets the unwrapped one through the same method.
 * Upload first lets the state finish its draws, and from then on appending a draw or asking for a
 * builder throws. During upload, draws the state owns report as empty at every matched isEmpty
 * check, and getExecuteInfo returns the state's info whenever it supplies one. endDraw and close
 * retire the state and clear the field, so the next wrapped builder request creates a fresh state.
 */
package net.mcreator.bleachcraft.mixin.garment;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;
import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StagedVertexBuffer.class)
public abstract class GarmentStagedVertexBufferMixin implements GarmentGpuStaging.Owner {
    /**
     * Null until the first wrapped builder request or a garmentState(true) call, and set back to
     * null by endDraw or close.
     */
    @Unique private GarmentGpuStaging.State bleachcraft$garment;
    /**
     * True only while bleachcraft$rawBuilder is inside getVertexBuilder, which makes the wrapper
     * hand back the original consumer.
     */
    @Unique private boolean bleachcraft$rawBuilder;

    @Override
    public GarmentGpuStaging.State bleachcraft$garmentState(boolean create) {
        // With create false this returns null when no state exists yet, so callers can check for a
        // state without creating one.
        if (create && bleachcraft$garment == null) bleachcraft$garment = new GarmentGpuStaging.State((StagedVertexBuffer) (Object) this);
        return bleachcraft$garment;
    }

    @Override
    public VertexConsumer bleachcraft$rawBuilder(StagedVertexBuffer.Draw draw) {
        // The previous value is restored in finally, so a nested raw call or a throwing
        // getVertexBuilder leaves the flag as it was before.
        boolean old = bleachcraft$rawBuilder;
        bleachcraft$rawBuilder = true;
        try { return ((StagedVertexBuffer) (Object) this).getVertexBuilder(draw); } finally { bleachcraft$rawBuilder = old; }
    }

    @WrapMethod(method = "getVertexBuilder")
    private VertexConsumer bleachcraft$consumer(StagedVertexBuffer.Draw draw, Operation<VertexConsumer> original) {
        // The check runs before the original call, so no builder is handed out once the state has
        // uploaded.
        if (bleachcraft$garment != null && bleachcraft$garment.uploaded()) throw new IllegalStateException("Cannot append draw after upload");
        VertexConsumer raw = original.call(draw);
        // Without staging, or in raw mode, the original consumer is returned unchanged and no
        // state is created.
        return GarmentGpuStaging.enabled() && !bleachcraft$rawBuilder ? bleachcraft$garmentState(true).wrap(draw, raw) : raw;
    }

    @Inject(method = "upload", at = @At("HEAD"), require = 1, allow = 1)
    private void bleachcraft$completeDraws(CallbackInfo ci) { if (bleachcraft$garment != null) bleachcraft$garment.beforeUpload(); }

    @Inject(method = "appendDraw(Lcom/mojang/blaze3d/vertex/VertexFormat;Lcom/mojang/blaze3d/PrimitiveTopology;Lcom/mojang/blaze3d/vertex/VertexSorting;)Lnet/minecraft/client/renderer/StagedVertexBuffer$Draw;", at = @At("HEAD"), require = 1, allow = 1)
    private void bleachcraft$pureGpuUploadIsFinal(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting, CallbackInfoReturnable<StagedVertexBuffer.Draw> callback) {
        if (bleachcraft$garment != null && bleachcraft$garment.uploaded()) throw new IllegalStateException("Cannot append draw after upload");
    }

    /**
     * require 3 fails loading unless exactly three isEmpty calls match across the two methods;
     * because && binds tighter than ||, owned draws answer true and all other draws fall through
     * to the original check.
     */
    @WrapOperation(method = {"upload", "uploadDrawsToBuffers"}, require = 3, allow = 3, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/StagedVertexBuffer$Draw;isEmpty()Z"))
    private boolean bleachcraft$ownedUpload(StagedVertexBuffer.Draw draw, Operation<Boolean> original) { return bleachcraft$garment != null && bleachcraft$garment.ownsOutput(draw) || original.call(draw); }

    @Inject(method = "getExecuteInfo", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void bleachcraft$originalExecuteInfo(StagedVertexBuffer.Draw draw, CallbackInfoReturnable<StagedVertexBuffer.ExecuteInfo> callback) {
        // Without a state, or when execute returns null, the original getExecuteInfo runs.
        if (bleachcraft$garment == null) return;
        StagedVertexBuffer.ExecuteInfo info = bleachcraft$garment.execute(draw);
        if (info != null) callback.setReturnValue(info);
    }

    @Inject(method = {"endDraw", "close"}, at = @At("HEAD"), require = 2, allow = 2)
    private void bleachcraft$retire(CallbackInfo ci) {
        // The same retirement runs for both endDraw and close, and clearing the field stops the
        // checks after upload from rejecting later draws.
        if (bleachcraft$garment != null) {
            bleachcraft$garment.endDraw();
            bleachcraft$garment = null;
        }
    }
}
