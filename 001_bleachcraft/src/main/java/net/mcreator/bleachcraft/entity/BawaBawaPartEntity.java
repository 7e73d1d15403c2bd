/*
 * A pickable part that stands in for one hitbox of a BawaBawaEntity, picked out by its index. The
 * parent moves it through updateRegion. Damage, projectile checks and player interaction go back
 * to the parent through hurtFromPart, canBeHitByProjectile and mobInteract. The part never
 * collides, is never pushed and is never saved.
 */
package net.mcreator.bleachcraft.entity;

import net.mcreator.bleachcraft.combat.BawaPickingContext;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Pickable part whose bounds are copied from one of the parent's hitboxes.
 */
public final class BawaBawaPartEntity extends PartEntity<BawaBawaEntity> {
	private final int index;

	public BawaBawaPartEntity(BawaBawaEntity parent, int index) {
		super(parent);
		this.index = index;
		noPhysics = true;
	}

	public int index() {
		return index;
	}

	public BawaBox region() {
		// Clients sample the parent's hitboxes at the partial tick from BawaPickingContext, and
		// the server samples them at 0. The index must lie within the returned list.
		return getParent().hitboxes(level().isClientSide() ? BawaPickingContext.partialTick() : 0.0F).get(index);
	}

	void updateRegion(BawaBox region) {
		// The old position is recorded before the move, so the part interpolates from its previous
		// region. The position goes at the box's horizontal center and floor, and then the
		// bounding box is set to exactly the region bounds.
		setOldPosAndRot();
		AABB bounds = region.bounds();
		setPos(region.center().x, bounds.minY, region.center().z);
		setBoundingBox(bounds);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
	}

	@Override
	public boolean isPickable() {
		// Picking works only while the parent is alive and not removed.
		return getParent().isAlive() && !getParent().isRemoved();
	}

	@Override
	public boolean canBeHitByProjectile() {
		return getParent().canBeHitByProjectile();
	}

	@Override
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
		return getParent().hurtFromPart(this, level, source, amount);
	}

	@Override
	public boolean is(Entity entity) {
		// The parent counts as equal, so entity-identity checks treat this part as the parent.
		return this == entity || getParent() == entity;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 pickedLocation) {
		return getParent().mobInteract(player, hand);
	}
}
