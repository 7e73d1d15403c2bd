/*
 * Animated block entity with no stored data besides a GeckoLib cache. It reads its variant, model
 * name and render height from the block state it sits in, and it loops a single idle animation. It
 * serves both the flora block and StackableGlowKelpBlock states.
 */
package net.mcreator.bleachcraft.block;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.registry.BleachFlora;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BioluminescentFloraBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("flora_idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public BioluminescentFloraBlockEntity(BlockPos pos, BlockState state) {
        super(BleachFlora.BLOCK_ENTITY.get(), pos, state);
    }

    public String variant() {
        // Stacked kelp always reports one fixed variant. Any other block is cast to the flora
        // block, so this entity must only sit in those two block types.
        return this.getBlockState().getBlock() instanceof StackableGlowKelpBlock
                ? "cyan_glow_kelp"
                : ((BioluminescentFloraBlock) this.getBlockState().getBlock()).variant();
    }

    public String modelVariant() {
        if (!(this.getBlockState().getBlock() instanceof StackableGlowKelpBlock)) {
            return this.variant();
        }
        String model = StackableGlowKelpBlock.modelVariant(this.getBlockState());
        // Base and tip cells use the model name unchanged.
        if (this.getBlockState().getValue(StackableGlowKelpBlock.BASE) || this.getBlockState().getValue(StackableGlowKelpBlock.TIP)) {
            return model;
        }
        // Middle cells rotate through three suffixes by world height; floorMod keeps negative Y in
        // range, so y = -2 gives "_b" and y = 3 gives none.
        return model + switch (Math.floorMod(this.getBlockPos().getY(), 3)) {
            case 1 -> "_b";
            case 2 -> "_c";
            default -> "";
        };
    }

    public int renderHeight() {
        // Flora blocks report their column height; stacked kelp draws one cell per entity.
        return this.getBlockState().getBlock() instanceof BioluminescentFloraBlock flora ? flora.height() : 1;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller with an eight-tick transition that keeps the idle loop playing.
        controllers.add(new AnimationController<>("flora_idle", 8, test -> test.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
