// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An invisible box that can be clicked and hit, of the saved width and height. */
public class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean response;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(width, height); }
    @Override public boolean isPickable() { return true; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        width = input.getFloatOr("width", width);
        height = input.getFloatOr("height", height);
        response = input.getBooleanOr("response", false);
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only the size and the response flag are saved here; the game's interaction also keeps
        // its last attack and its last interaction.
        output.putFloat("width", width);
        output.putFloat("height", height);
        output.putBoolean("response", response);
    }
}
