// Stand-in for the host (net.minecraft.world.entity.decoration): the members the mods call; not the real library.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A stand for armour; as a marker it has no size. */
public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }

    /**
     * Only the marker flag is read and written here; the game's stand also keeps pose, arms, size
     * and more.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) { marker = input.getBooleanOr("Marker", false); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) { output.putBoolean("Marker", marker); }
}
