/*
 * Makes the capybara amphibious. A custom move controller drives land walking itself and hands
 * each tick to a smooth-swimming controller while the body is in water. Amphibious navigation, a
 * zero water malus and a high water walk score lead paths and wandering into water. A light drag
 * model then governs motion once there.
 */
package net.mcreator.bleachcraft.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

public final class CapybaraEntity extends AbstractBleachAnimalEntity {

    public CapybaraEntity(EntityType<? extends CapybaraEntity> entityType, Level level) {
        super(entityType, level, AnimalDefinition.CAPYBARA);
        // A malus of 0 means water cells cost no more than dry ground, so the pathfinder never
        // routes around ponds.
        this.setPathfindingMalus(PathType.WATER, 0.0F);
        // Walks on land and hands movement over to a swimming controller while in water.
        this.moveControl = new MoveControl(this) {
            // Used only while in water; speed multipliers of 1.0 keep the requested speed as is.
            private final SmoothSwimmingMoveControl swimming =
                new SmoothSwimmingMoveControl(CapybaraEntity.this, 35, 30, 1.0F, 1.0F, true);

            @Override
            public void tick() {
                if (CapybaraEntity.this.isInWater()) {
                    // Forward a pending move target, or tell the swimmer to wait so it does not
                    // keep steering toward an old target.
                    if (this.operation == MoveControl.Operation.MOVE_TO) {
                        this.swimming.setWantedPosition(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier);
                    } else {
                        this.swimming.setWait();
                    }

                    this.swimming.tick();
                    // Marks the request consumed, so swimming stops unless navigation sends a
                    // fresh target next tick.
                    this.operation = MoveControl.Operation.WAIT;
                } else {
                    // Clears the pitch and vertical input the swimming controller may have left,
                    // so walking starts level.
                    CapybaraEntity.this.setXRot(0.0F);
                    CapybaraEntity.this.setYya(0.0F);
                    super.tick();
                }
            }
        };
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Plans routes across both land and water, which the water-aware controller above can
        // follow.
        return new AmphibiousPathNavigation(this, level);
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Water blocks score 4.0 as wander targets, so idle roaming is drawn toward water; other
        // blocks use the base score.
        return level.getFluidState(pos).is(FluidTags.WATER) ? 4.0F : super.getWalkTargetValue(pos, level);
    }

    @Override
    protected void travelInWater(Vec3 input, double gravity, boolean falling, double oldY) {
        // Each tick adds 0.1 of acceleration along the input, moves, then keeps 90% of the speed.
        // A speed of 1.0 thus decays to 0.9, then 0.81.
        this.moveRelative(0.1F, input);
        this.move(MoverType.SELF, this.getDeltaMovement());
        this.setDeltaMovement(this.getDeltaMovement().scale(0.9));
    }
}
