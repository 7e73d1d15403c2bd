/*
 * One hitbox piece of a SubmarineEntity. The parent places it by calling update with a box, and
 * damage and interaction on the piece are passed on to the parent. Its region is taken from the
 * parent's lists by index: interpolated regions on the client and collision regions on the server.
 * It is never saved, has no synced data of its own, and ignores explosions and pushing.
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
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

public final class SubmarinePartEntity extends PartEntity<SubmarineEntity> {

	/**
	 * Position of this part in the parent's region lists; it must be a valid index for both lists.
	 */
	private final int index;

	public SubmarinePartEntity(SubmarineEntity parent, int index) {
		super(parent);
		this.index = index;
		this.noPhysics = true;
		this.blocksBuilding = true;
	}

	public int index() {
		return this.index;
	}

	public BawaBox region() {
		// The client reads regions interpolated at the current partial tick; the server reads
		// collision regions.
		return this.level().isClientSide()
				? this.getParent().regions(BawaPickingContext.partialTick()).get(this.index)
				: this.getParent().collisionRegions().get(this.index);
	}

	void update(AABB box) {
		// Old position is stored first so movement interpolates. The feet are then placed at the
		// bottom centre of the box, and the box is set last so it is exactly the given one.
		this.setOldPosAndRot();
		this.setPos(box.getCenter().x, box.minY, box.getCenter().z);
		this.setBoundingBox(box);
	}

	@Override
	public boolean isPickable() {
		// Parts can be targeted only while the parent has not been removed.
		return !this.getParent().isRemoved();
	}

	@Override
	public boolean canBeHitByProjectile() {
		return this.isPickable();
	}

	public boolean canBePickedFromInside() {
		return true;
	}

	@Override
	public boolean ignoreExplosion(Explosion explosion) {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(@Nullable Entity entity) {
		// Never collides with its parent, with parts of the same parent, or with entities that
		// share a vehicle with the parent; a null entity passes these checks.
		return this.isPickable() && entity != this.getParent() && !(entity instanceof SubmarinePartEntity part && part.getParent() == this.getParent())
				&& (entity == null || !this.getParent().isPassengerOfSameVehicle(entity));
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
		return this.getParent().hurtServer(level, source, damage);
	}

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		// The location is taken as an offset from this part and converted into an offset from the
		// parent: location + part position − parent position.
		return this.getParent().interact(player, hand, location.add(this.position()).subtract(this.getParent().position()));
	}

	@Override
	public boolean is(Entity entity) {
		// Identity checks treat the part as its parent as well.
		return this == entity || this.getParent() == entity;
	}

	@Override
	public boolean shouldBeSaved() {
		// Parts are never written to save data; the empty overrides below give them no synced or
		// saved state of their own.
		return false;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}
}
