/*
 * Exposes one named hitbox region of an Acidwire as a part entity whose box is the union of that
 * region's posed boxes, which it reads through the shared AcidwireParts cache. Each update call
 * moves the part onto those bounds. Damage is passed to the parent, and the part is never collided
 * with, pushed or saved.
 */
package net.mcreator.bleachcraft.entity.hollow;

import java.util.List;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

/// One Acidwire hitbox region exposed as a part entity. Damage it takes is
/// forwarded to the owner.
public final class AcidwirePart extends PartEntity<AcidwireEntity> {
    private final AcidwireParts container;
    private final String regionName;

    public AcidwirePart(AcidwireEntity owner, AcidwireParts container, String regionName) {
        super(owner);
        this.container = container;
        this.regionName = regionName;
        this.noPhysics = true;
    }

    /**
     * True only when both the parent and the shared container are present; regions and
     * regionBounds use the container directly, so they rely on this holding.
     */
    public boolean ready() {
        return getParent() != null && container != null;
    }

    public String regionName() {
        return regionName;
    }

    public List<BawaBox> regions() {
        return container.regions(regionName);
    }

    public AABB regionBounds() {
        // Merges every box of the region into one enclosing box; a region with no boxes falls back
        // to the parent's whole bounding box instead of failing.
        return regions().stream().map(BawaBox::bounds).reduce(AABB::minmax)
                .orElse(getParent().getBoundingBox());
    }

    /// Moves the part onto the current bounds of its region.
    public void update() {
        AABB bounds = regionBounds();
        // Stores the previous position before moving, so interpolation between ticks starts from
        // where the part was rather than jumping.
        setOldPosAndRot();
        // The position is the bottom centre of the bounds, which is where the entity position sits
        // relative to its box.
        setPos(bounds.getCenter().x, bounds.minY, bounds.getCenter().z);
        // The box is set explicitly after setPos, because setPos rebuilds the box from the part's
        // own dimensions rather than from the region.
        setBoundingBox(bounds);
    }

    public boolean isPickable() {
        return getParent().isAlive() && !getParent().isRemoved();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    public boolean canBePickedFromInside() {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity collider) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Every hit on any region hurts the whole Acidwire, using the same source and amount.
        return getParent().hurtServer(level, source, amount);
    }

    public boolean is(Entity candidate) {
        // Lets identity checks treat a hit on this part and a hit on the parent as the same
        // target.
        return this == candidate || getParent() == candidate;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are not written to disk; AcidwireParts creates them afresh with its owner.
        return false;
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
