/*
 * Acts as a hit-test entity for one spider limb, stretched over the union of the parent's hit
 * regions for that limb. update() has to be called to move it, because it has no physics of its
 * own. Damage it receives goes to the parent's hurtLimb with the limb index. It is never saved and
 * defines no synced data.
 */
package net.mcreator.bleachcraft.entity.hollow.spider;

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

/** Vanilla-compatible pickability proxy for one spider limb. */
public final class SpiderPart extends PartEntity<SpiderHollowEntity> {
	private final int limb;

	public SpiderPart(SpiderHollowEntity parent, int limb) {
		super(parent);
		this.limb = limb;
		this.noPhysics = true;
	}

	public int limb() {
		return limb;
	}

	public List<BawaBox> regions() {
		return getParent().region(limb);
	}

	public void update() {
		// With no regions, the box shrinks to a zero-size point at the parent's position.
		var bounds = regions().stream().map(BawaBox::bounds).reduce(AABB::minmax)
				.orElseGet(() -> new AABB(getParent().position(), getParent().position()));
		// Stores the previous position before moving, then puts the entity at the bottom centre of
		// the box.
		setOldPosAndRot();
		setPos(bounds.getCenter().x, bounds.minY, bounds.getCenter().z);
		setBoundingBox(bounds);
	}

	@Override
	public boolean isPickable() {
		// A negative limb skips the mask check; otherwise the limb's bit must be clear, so limb 3
		// under mask 0b001000 cannot be picked.
		return getParent().isAlive() && !getParent().isRemoved()
				&& (limb < 0 || (getParent().missingMask() & 1 << limb) == 0);
	}

	@Override
	public boolean canBeHitByProjectile() {
		return isPickable();
	}

	public boolean canBePickedFromInside() {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity entity) {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Damage is only forwarded while the part is pickable.
		return isPickable() && getParent().hurtLimb(level, source, amount, limb);
	}

	@Override
	public boolean is(Entity entity) {
		// Counting the parent as the same entity makes identity checks on a hit part match the
		// parent.
		return this == entity || getParent() == entity;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}
}
