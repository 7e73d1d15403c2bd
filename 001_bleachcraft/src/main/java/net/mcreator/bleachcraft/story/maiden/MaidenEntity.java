package net.mcreator.bleachcraft.story.maiden;

import java.util.UUID;

import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.story.npc.NpcVisibility;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcRules;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The story maiden NPC. Invulnerable to all but what {@link StoryNpcRules} lets through, unmovable and
 * non-collidable; once placed, talks through {@link MaidenTalk}. An unplaced maiden that no meeting owns
 * any more is discarded after {@link #ORPHAN_TICKS}, and only placed maidens are saved.
 */
public final class MaidenEntity extends PathfinderMob implements HumanoidRigEntity, StoryNpc {
	private static final EntityDataAccessor<Integer> MAIDEN =
			SynchedEntityData.defineId(MaidenEntity.class, EntityDataSerializers.INT);
	/** The owning player's UUID, or empty. */
	private static final EntityDataAccessor<String> OWNER =
			SynchedEntityData.defineId(MaidenEntity.class, EntityDataSerializers.STRING);
	/** True once the maiden has been placed as a permanent story NPC. */
	private static final EntityDataAccessor<Boolean> PLACED =
			SynchedEntityData.defineId(MaidenEntity.class, EntityDataSerializers.BOOLEAN);
	/** The current clip, or empty. */
	private static final EntityDataAccessor<String> CLIP =
			SynchedEntityData.defineId(MaidenEntity.class, EntityDataSerializers.STRING);
	/** The game time the current clip started. */
	private static final EntityDataAccessor<Long> CLIP_START =
			SynchedEntityData.defineId(MaidenEntity.class, EntityDataSerializers.LONG);
	/** Bumped on every play, so replaying the same clip still registers. */
	private static final EntityDataAccessor<Integer> CLIP_SEQUENCE =
			SynchedEntityData.defineId(MaidenEntity.class, EntityDataSerializers.INT);

	/** Ticks an unplaced maiden may go without an owning meeting before she is discarded. */
	private static final int ORPHAN_TICKS = 40;

	private int orphaned;
	/** The game time this maiden is discarded, or -1 when no vanish is scheduled. */
	private long vanishAt = -1L;
	/** The position this maiden was placed at. */
	private @Nullable Vec3 home;

	public MaidenEntity(EntityType<? extends MaidenEntity> type, Level level) {
		super(type, level);
		this.xpReward = 0;
		this.setNoAi(true);
		this.setNoGravity(true);
		this.setInvulnerable(true);
		this.setPersistenceRequired();
		this.setCanPickUpLoot(false);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, 20.0)
				.add(Attributes.MOVEMENT_SPEED, 0.25);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// HOTARU is the default maiden until setup or a load replaces it.
		builder.define(MAIDEN, Maiden.HOTARU.ordinal());
		builder.define(OWNER, "");
		builder.define(PLACED, false);
		builder.define(CLIP, "");
		builder.define(CLIP_START, 0L);
		builder.define(CLIP_SEQUENCE, 0);
	}

	public void setup(Maiden maiden, @Nullable ServerPlayer owner) {
		this.setup(maiden, owner == null ? null : owner.getUUID());
	}

	/** Owner identity only. Public visibility comes later, only through {@link #markPlaced}. */
	public void setup(Maiden maiden, @Nullable UUID owner) {
		// A null maiden falls back to HOTARU, and a null owner is stored as the empty string.
		this.entityData.set(MAIDEN, (maiden == null ? Maiden.HOTARU : maiden).ordinal());
		this.entityData.set(OWNER, owner == null ? "" : owner.toString());
	}

	public Maiden maiden() {
		Maiden maiden = Maiden.byOrdinal(this.entityData.get(MAIDEN));
		// An out-of-range synced ordinal reads as HOTARU rather than null.
		return maiden != null ? maiden : Maiden.HOTARU;
	}

	/** The owner's UUID, or {@code null} when unset or malformed. */
	public @Nullable UUID ownerId() {
		try {
			String raw = this.entityData.get(OWNER);
			// The empty string means no owner; a malformed UUID is caught below and also gives
			// null.
			return raw.isEmpty() ? null : UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	@Override
	public StoryNpcDefinition definition() {
		return StoryNpcs.of(this.maiden());
	}

	@Override
	public @Nullable UUID npcOwner() {
		return this.ownerId();
	}

	/** Owner only until placed; afterwards whatever the placement allows. */
	@Override
	public NpcVisibility visibility() {
		return this.placed() ? NpcVisibility.forPlacement(this.ownerId()) : NpcVisibility.OWNER_ONLY;
	}

	@Override
	public boolean placed() {
		return this.entityData.get(PLACED);
	}

	/** Marks the maiden placed at {@code at}, with {@code owner} as her owner. */
	@Override
	public void markPlaced(Vec3 at, @Nullable UUID owner) {
		// This sets placed and the owner but does not move the entity; home only records the
		// position given.
		this.entityData.set(PLACED, true);
		this.entityData.set(OWNER, owner == null ? "" : owner.toString());
		this.home = at;
	}

	/** The position she was placed at, or her current position if none. */
	public Vec3 home() {
		return this.home != null ? this.home : this.position();
	}

	/** Starts a clip, stamping the current game time and bumping the sequence. */
	public void play(String clip) {
		this.entityData.set(CLIP, clip == null ? "" : clip);
		this.entityData.set(CLIP_START, this.level().getGameTime());
		// The sequence bump lets clients detect a replay of the same clip with the same name.
		this.entityData.set(CLIP_SEQUENCE, this.entityData.get(CLIP_SEQUENCE) + 1);
	}

	public String clip() {
		return this.entityData.get(CLIP);
	}

	/** The game time the current clip started. */
	public long clipStart() {
		return this.entityData.get(CLIP_START);
	}

	public int clipSequence() {
		return this.entityData.get(CLIP_SEQUENCE);
	}

	/** Moves the maid to a position and heading, level pitch. */
	public void place(double x, double y, double z, float yaw) {
		this.setPos(x, y, z);
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
		this.setXRot(0f);
	}

	/** Snaps body and head to {@code yaw}, including the previous-tick rotations so there is no interpolation. */
	public void face(float yaw) {
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
		// Setting the previous-tick rotations too removes the one-tick turn the client would
		// otherwise interpolate.
		this.yRotO = yaw;
		this.yBodyRotO = yaw;
		this.yHeadRotO = yaw;
	}

	@Override
	public boolean broadcastToPlayer(ServerPlayer player) {
		return player != null && StoryNpcRules.sentTo(this.visibility(), this.ownerId(), player.getUUID());
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// Unplaced maidens, still inside a meeting, ignore clicks. Off-hand clicks pass so that
		// only one interaction fires per click.
		if (!this.placed()) {
			return InteractionResult.PASS;
		}
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		// Returns SUCCESS even when the player may not interact, so the click is consumed and not
		// passed on.
		if (player instanceof ServerPlayer serverPlayer
				&& StoryNpcRules.mayInteract(this.visibility(), this.ownerId(), serverPlayer.getUUID())) {
			MaidenTalk.begin(serverPlayer, this);
		}
		return InteractionResult.SUCCESS;
	}

	// Pinned in place every tick.
	@Override
	public void tick() {
		super.tick();
		// Velocity is cleared every tick on both sides, keeping the maiden fixed in place.
		this.setDeltaMovement(Vec3.ZERO);
		if (this.level().isClientSide()) {
			return;
		}
		// A scheduled vanish overrides every other rule until it fires.
		if (this.vanishAt >= 0) {
			if (this.level().getGameTime() >= this.vanishAt) {
				this.discard();
			}
			return;
		}
		// Placed maidens are never orphaned; the counter is reset.
		if (this.placed()) {
			this.orphaned = 0;
			return;
		}
		if (!MaidenMeeting.owns(this)) {
			// The counter counts consecutive ticks unowned. It is discarded on tick 41
			// (ORPHAN_TICKS + 1), and any tick in which a meeting owns her resets the count.
			if (++this.orphaned > ORPHAN_TICKS) {
				this.discard();
			}
		} else {
			this.orphaned = 0;
		}
	}

	/** Schedules the discard {@code graceTicks} (at least one) from now; an already scheduled one stands. */
	void vanish(int graceTicks) {
		// The first schedule wins; later calls cannot move it earlier or later.
		if (this.vanishAt < 0) {
			// The grace period is clamped to at least one tick, so a 0 or negative value still
			// waits until the next tick.
			this.vanishAt = this.level().getGameTime() + Math.max(1, graceTicks);
		}
	}

	private static boolean killOrVoid(DamageSource source) {
		return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Only kill and out-of-world damage are candidates, and StoryNpcRules decides whether even
		// those land.
		if (!StoryNpcRules.damageReaches(this.npcKind(), killOrVoid(source))) {
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		// This is kept consistent with hurtServer so that other damage checks agree.
		return !StoryNpcRules.damageReaches(this.npcKind(), killOrVoid(source));
	}

	@Override
	public boolean canBeSeenAsEnemy() {
		return StoryNpcRules.mayBeTargeted(this.npcKind()) && super.canBeSeenAsEnemy();
	}

	@Override
	public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean horizontal) {
		if (StoryNpcRules.pushed(this.npcKind())) {
			super.knockback(strength, x, z, source, damage, horizontal);
		}
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public void push(Entity entity) {
	}

	@Override
	public boolean isPickable() {
		// Only placed maidens can be targeted by the crosshair, which matches the interaction rule
		// in mobInteract.
		return this.placed();
	}

	@Override
	public boolean isAttackable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(@Nullable Entity other) {
		return false;
	}

	@Override
	public boolean shouldBeSaved() {
		// Unplaced meeting maidens are never written to disk, so they do not survive a reload.
		return this.placed() && super.shouldBeSaved();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("BcNpcPlaced", this.placed());
		output.putString("BcMaiden", this.maiden().id());
		output.putString("BcNpcOwner", this.entityData.get(OWNER));
		Vec3 at = this.home();
		output.putDouble("BcHomeX", at.x);
		output.putDouble("BcHomeY", at.y);
		output.putDouble("BcHomeZ", at.z);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		Maiden maiden = Maiden.byId(input.getStringOr("BcMaiden", ""));
		if (maiden != null) {
			this.entityData.set(MAIDEN, maiden.ordinal());
		}
		// The owner is restored raw; a malformed value simply reads as no owner through ownerId.
		this.entityData.set(OWNER, input.getStringOr("BcNpcOwner", ""));
		boolean placed = input.getBooleanOr("BcNpcPlaced", false);
		this.entityData.set(PLACED, placed);
		// Missing home coordinates fall back to the loaded position.
		if (placed) {
			this.home = new Vec3(input.getDoubleOr("BcHomeX", this.getX()),
					input.getDoubleOr("BcHomeY", this.getY()),
					input.getDoubleOr("BcHomeZ", this.getZ()));
		}
		// The clip is cleared on load, because its start time refers to a previous session.
		this.entityData.set(CLIP, "");
	}

	@Override
	public void remove(RemovalReason reason) {
		// The placed registry is only forgotten on a destroying removal of this exact instance.
		// Unloads, and stale duplicates with the same UUID, keep the record.
		if (!this.level().isClientSide() && this.placed() && reason.shouldDestroy()
				&& this.level() instanceof ServerLevel server
				&& server.getEntity(this.getUUID()) == this) {
			PlacedNpcs.get(server).forget(this.getUUID());
			MaidenTalk.forget(this);
		}
		super.remove(reason);
	}

	/** Never despawns by distance. */
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		return false;
	}

	/** No vanilla despawn; the orphan check in {@link #tick} governs instead. */
	public void checkDespawn() {
	}

	public boolean shouldDropExperience() {
		return false;
	}
}
