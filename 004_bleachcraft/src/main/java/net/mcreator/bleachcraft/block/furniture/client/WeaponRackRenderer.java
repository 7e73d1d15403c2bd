/*
 * Renders the items held by a weapon rack block entity. extractRenderState copies the block's
 * facing, its rack style and an item render state for each filled slot into State. submit then
 * places each item at the style's slot offset, rotated about the block centre to the facing. Empty
 * slots stay null, and slots beyond the style's slot count are skipped.
 */
package net.mcreator.bleachcraft.block.furniture.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.HashCommon;

import net.mcreator.bleachcraft.block.furniture.FacingFurnitureBlock;
import net.mcreator.bleachcraft.block.furniture.WeaponRackBlock;
import net.mcreator.bleachcraft.block.furniture.WeaponRackBlockEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Draws the items on a weapon rack at the slot positions its style defines,
 * turned to the rack's facing; upright styles stand each item on end. */
public final class WeaponRackRenderer implements BlockEntityRenderer<WeaponRackBlockEntity, WeaponRackRenderer.State> {
   private final ItemModelResolver items;

   public static final class State extends BlockEntityRenderState {
      /**
       * Indexed by slot. A null entry marks an empty slot.
       */
      @Nullable ItemStackRenderState[] items = new ItemStackRenderState[0];
      Direction facing = Direction.SOUTH;
      WeaponRackBlock.Style style = WeaponRackBlock.Style.WALL;
   }

   public WeaponRackRenderer(BlockEntityRendererProvider.Context context) {
      this.items = context.itemModelResolver();
   }

   @Override
   public State createRenderState() {
      return new State();
   }

   @Override
   public void extractRenderState(WeaponRackBlockEntity be, State state, float partial, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
      BlockEntityRenderer.super.extractRenderState(be, state, partial, camera, crumbling);
      BlockState block = be.getBlockState();
      // Falls back to south, the frame the slot offsets are written in, when the block has no
      // facing property.
      state.facing = block.hasProperty(FacingFurnitureBlock.FACING) ? block.getValue(FacingFurnitureBlock.FACING) : Direction.SOUTH;
      state.style = block.getBlock() instanceof WeaponRackBlock rack ? rack.style() : WeaponRackBlock.Style.WALL;
      NonNullList<ItemStack> stacks = be.items();
      state.items = new ItemStackRenderState[stacks.size()];
      // A per-position seed. Adding the slot index below gives each slot on one rack its own seed.
      int seed = HashCommon.long2int(be.getBlockPos().asLong());
      for (int slot = 0; slot < stacks.size(); slot++) {
         // Skipping empty stacks leaves their array entries null, which submit checks for.
         if (stacks.get(slot).isEmpty()) continue;
         ItemStackRenderState rs = new ItemStackRenderState();
         items.updateForTopItem(rs, stacks.get(slot), ItemDisplayContext.FIXED, be.getLevel(), null, seed + slot);
         state.items[slot] = rs;
      }
   }

   @Override
   public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
      // The slot offsets are in the facing=south frame; turn once for the facing.
      float yRot = -state.facing.toYRot();
      for (int slot = 0; slot < state.items.length; slot++) {
         ItemStackRenderState rs = state.items[slot];
         // Also skips slots the current style does not define.
         if (rs == null || slot >= state.style.slots()) continue;
         float[] at = state.style.at(slot);
         pose.pushPose();
         // Rotation happens about the block centre: move to the centre, turn, then move by the
         // slot offset measured from that centre.
         pose.translate(0.5f, 0.5f, 0.5f);
         pose.mulPose(Axis.YP.rotationDegrees(yRot));
         // Offsets are in sixteenths of a block. For example, {8, 8, 1} becomes (0, 0, -0.4375)
         // from the centre.
         pose.translate(at[0] / 16f - 0.5f, at[1] / 16f - 0.5f, at[2] / 16f - 0.5f);
         if (state.style.upright()) {
            // Lift by the model's extent along X, then turn it on end.
            AABB box = rs.getModelBoundingBox();
            // The lift comes before the -90 degree Z turn, so the model's X extent ends up
            // pointing up and its far end sits at the slot height.
            pose.translate(0.0, box.maxX, 0.0);
            pose.mulPose(Axis.ZP.rotationDegrees(-90f));
         }
         // Uses the rack block's light, taken by the base extractRenderState.
         rs.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
         pose.popPose();
      }
   }
}
