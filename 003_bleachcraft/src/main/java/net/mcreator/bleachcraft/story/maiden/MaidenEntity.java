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
 * A maiden companion: she stands where she is placed, plays synced animation
 * clips, and is sent to and talked to only as the story NPC rules allow
 * ({@link StoryNpcRules}, {@link NpcVisibility}). Only kill and void damage can
 * reach her as her NPC kind permits; she gives no XP, never despawns on her
 * own, and only a placed maiden is saved.
 */
public final class MaidenEntity extends PathfinderMob implements HumanoidRigEntity, StoryNpc {

	private static final EntityDataAccessor<Integer> MAIDEN = SynchedEntityData.defineId(MaidenEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Who she belongs to ("" = nobody).
	 */
	private static final EntityDataAccessor<String> OWNER = SynchedEntityData.defineId(MaidenEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * Whether she has been placed, or is still a summoning.
	 */
	private static final EntityDataAccessor<Boolean> PLACED = SynchedEntityData.defineId(MaidenEntity.class,
			EntityDataSerializers.BOOLEAN);

	/**
	 * The clip she is playing ("" = none); nothing here knows a clip by name.
	 */
	private static final EntityDataAccessor<String> CLIP = SynchedEntityData.defineId(MaidenEntity.class,
			EntityDataSerializers.STRING);
	/**
	 * The game tick the clip started at.
	 */
	private static final EntityDataAccessor<Long> CLIP_START = SynchedEntityData.defineId(MaidenEntity.class,
			EntityDataSerializers.LONG);
	/**
	 * Bumped on every {@link #play}, so two clips whose start ticks coincide
	 * still differ.
	 */
	private static final EntityDataAccessor<Integer> CLIP_SEQUENCE = SynchedEntityData.defineId(MaidenEntity.class,
			EntityDataSerializers.INT);

	/**
	 * How many of her ticks an unplaced summoning lingers while
	 * {@link MaidenMeeting} does not own her, before she is discarded.
	 */
	private static final int ORPHAN_TICKS = 40;
	private int orphaned;

	/**
	 * The game tick at which a requested vanish discards her; -1 = not requested.
	 */
	private long vanishAt = -1L;

	/**
	 * Where she was placed (set on {@link #markPlaced}, saved).
	 */
	private @Nullable Vec3 home;

	public MaidenEntity(EntityType<? extends MaidenEntity> type, Level level) {
		super(type, level);
		// She is built still and untouchable: no AI, no gravity, no loot, persistent; damage is
		// then left to the StoryNpcRules checks below.
		this.xpReward = 0;
		this.setNoAi(true);
		this.setNoGravity(true);
		this.setInvulnerable(true);
		this.setPersistenceRequired();
		this.setCanPickUpLoot(false);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 20).add(Attributes.MOVEMENT_SPEED, 0.25);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(MAIDEN, Maiden.HOTARU.ordinal());
		builder.define(OWNER, "");
		builder.define(PLACED, false);
		builder.define(CLIP, "");
		builder.define(CLIP_START, 0L);
		builder.define(CLIP_SEQUENCE, 0);
	}

	// --- identity -----------------------------------------------------------

	/**
	 * Stamp who she is and who she serves. The owner may be {@code null}.
	 */
	public void setup(Maiden maiden, @Nullable ServerPlayer owner) {
		this.setup(maiden, owner == null ? null : owner.getUUID());
	}

	public void setup(Maiden maiden, @Nullable UUID owner) {
		// A null maiden falls back to HOTARU, the same default maiden() reads back.
		this.entityData.set(MAIDEN, (maiden == null ? Maiden.HOTARU : maiden).ordinal());
		this.entityData.set(OWNER, owner == null ? "" : owner.toString());
	}

	public Maiden maiden() {
		Maiden maiden = Maiden.byOrdinal(this.entityData.get(MAIDEN));
		return maiden != null ? maiden : Maiden.HOTARU;
	}

	/**
	 * The owner (or {@code null} while unclaimed or unreadable).
	 */
	public @Nullable UUID ownerId() {
		// An owner string that does not parse as a UUID reads as no owner rather than throwing.
		try {
			String raw = this.entityData.get(OWNER);
			return raw.isEmpty() ? null : UUID.fromString(raw);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	// --- StoryNpc -----------------------------------------------------------

	@Override
	public StoryNpcDefinition definition() {
		return StoryNpcs.of(maiden());
	}

	@Override
	public @Nullable UUID npcOwner() {
		return ownerId();
	}

	/**
	 * Owner-only until placed; once placed, as her placement's owner sets it.
	 */
	@Override
	public NpcVisibility visibility() {
		return placed() ? NpcVisibility.forPlacement(ownerId()) : NpcVisibility.OWNER_ONLY;
	}

	// --- placed/standing ----------------------------------------------------

	@Override
	public boolean placed() {
		return this.entityData.get(PLACED);
	}

	@Override
	public void markPlaced(Vec3 at, @Nullable UUID owner) {
		this.entityData.set(PLACED, true);
		// Placing rewrites the owner too, so a null owner here clears one set by setup.
		this.entityData.set(OWNER, owner == null ? "" : owner.toString());
		this.home = at;
	}

	/**
	 * Where she was placed, or where she is when that is unknown.
	 */
	public Vec3 home() {
		return home != null ? home : this.position();
	}

	// --- what she's doing ---------------------------------------------------

	/**
	 * Start a clip, synced to every tracker as id, start tick and sequence.
	 * {@code null} clears it.
	 */
	public void play(String clip) {
		this.entityData.set(CLIP, clip == null ? "" : clip);
		this.entityData.set(CLIP_START, this.level().getGameTime());
		// The sequence is bumped even when the clip and tick repeat, so trackers can tell a replay
		// from the same clip.
		this.entityData.set(CLIP_SEQUENCE, this.entityData.get(CLIP_SEQUENCE) + 1);
	}

	public String clip() {
		return this.entityData.get(CLIP);
	}

	public long clipStart() {
		return this.entityData.get(CLIP_START);
	}

	public int clipSequence() {
		return this.entityData.get(CLIP_SEQUENCE);
	}

	/**
	 * Put her at a position, facing the given yaw, level-headed.
	 */
	public void place(double x, double y, double z, float yaw) {
		this.setPos(x, y, z);
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
		this.setXRot(0.0F);
	}

	/**
	 * Turn her where she stands, without interpolating from the old rotation.
	 */
	public void face(float yaw) {
		this.setYRot(yaw);
		this.setYBodyRot(yaw);
		this.setYHeadRot(yaw);
		// The old rotations are set too, so the renderer does not swing her between the previous
		// and new yaw.
		this.yRotO = yaw;
		this.yBodyRotO = yaw;
		this.yHeadRotO = yaw;
	}

	// --- visibility & interaction ------------------------------------------

	@Override
	public boolean broadcastToPlayer(ServerPlayer player) {
		// Rule first, then the placed-NPC check.
		return player != null
				&& StoryNpcRules.sentTo(visibility(), ownerId(), player.getUUID())
				&& PlacedNpcs.sentToCharacter(this, player);
	}

	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		// A placed maiden's dialogue opens on the main hand, for whoever the rules allow.
		if (placed() && hand == InteractionHand.MAIN_HAND) {
			if (player instanceof ServerPlayer sp && StoryNpcRules.mayInteract(visibility(), ownerId(), sp.getUUID())) {
				MaidenTalk.begin(sp, this);
			}
			// SUCCESS is returned even when the rules refuse the player, so the click is consumed
			// either way on a placed maiden.
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	// --- isolation & invulnerability ---------------------------------------

	@Override
	public void tick() {
		super.tick();
		// Zeroed every tick on both sides so no motion is kept.
		this.setDeltaMovement(Vec3.ZERO);

		if (this.level().isClientSide()) {
			return;
		}
		// A requested vanish: linger until the requested game tick, then go.
		if (this.vanishAt >= 0L) {
			if (this.level().getGameTime() >= this.vanishAt) {
				this.discard();
			}
			// Once a vanish is asked for, the orphan check no longer runs; only the deadline
			// removes her.
			return;
		}
		// A placed maiden stays; an unplaced summoning goes once its meeting
		// has not owned it for long enough.
		if (this.placed()) {
			this.orphaned = 0;
		} else {
			if (MaidenMeeting.owns(this)) {
				this.orphaned = 0;
			} else if (++this.orphaned > ORPHAN_TICKS) {
				this.discard();
			}
		}
	}

	/**
	 * Ask her to vanish after {@code gameTicks} more game ticks (at least one).
	 * The first request wins: a later one never moves the deadline.
	 */
	void vanish(int gameTicks) {
		if (this.vanishAt < 0L) {
			// Clamped to at least one tick, so a zero or negative request still waits for the next
			// tick.
			this.vanishAt = this.level().getGameTime() + Math.max(1, gameTicks);
		}
	}

	/**
	 * Whether the damage is a /kill or the void.
	 */
	private static boolean killOrVoid(DamageSource source) {
		return source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean through = killOrVoid(source);
		// Rejected before super runs, so unreachable damage never reaches the base hurt logic.
		if (!StoryNpcRules.damageReaches(this.npcKind(), through))
			return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
		return !StoryNpcRules.damageReaches(this.npcKind(), killOrVoid(source));
	}

	@Override
	public boolean canBeSeenAsEnemy() {
		return StoryNpcRules.mayBeTargeted(this.npcKind()) && super.canBeSeenAsEnemy();
	}

	@Override
	public void knockback(double strength, double x, double y, DamageSource source, float baseDamage, boolean brief) {
		if (StoryNpcRules.pushed(this.npcKind())) {
			super.knockback(strength, x, y, source, baseDamage, brief);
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
		// Only a placed maiden can be clicked.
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

	// --- persistence --------------------------------------------------------

	/**
	 * Only a placed maiden is saved; unplaced summonings do not outlive the session.
	 */
	@Override
	public boolean shouldBeSaved() {
		// Both must hold: the parent may still refuse a placed one.
		return this.placed() && super.shouldBeSaved();
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("BcNpcPlaced", this.placed());
		output.putString("BcMaiden", this.maiden().id());
		output.putString("BcNpcOwner", this.entityData.get(OWNER));
		Vec3 anchor = this.home();
		output.putDouble("BcHomeX", anchor.x);
		output.putDouble("BcHomeY", anchor.y);
		output.putDouble("BcHomeZ", anchor.z);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		Maiden maiden = Maiden.byId(input.getStringOr("BcMaiden", ""));
		if (maiden != null) {
			this.entityData.set(MAIDEN, maiden.ordinal());
		}
		// The owner string is read back raw; ownerId tolerates a bad value.
		this.entityData.set(OWNER, input.getStringOr("BcNpcOwner", ""));
		boolean placed = input.getBooleanOr("BcNpcPlaced", false);
		this.entityData.set(PLACED, placed);
		if (placed) {
			// Missing home coordinates fall back to where she was loaded.
			this.home = new Vec3(
					input.getDoubleOr("BcHomeX", this.getX()),
					input.getDoubleOr("BcHomeY", this.getY()),
					input.getDoubleOr("BcHomeZ", this.getZ()));
		}
		// A clip never survives a save.
		this.entityData.set(CLIP, "");
	}

	// --- despawning rules ---------------------------------
	//
	// A maiden persists by her saved placed/home data. The vanilla despawn
	// paths are suppressed so loading or unloading never removes her.

	@Override
	public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
		// A placed maiden destroyed for good takes her placement record and
		// dialogue state with her; only the live instance does this.
		if (!this.level().isClientSide() && this.placed()
				&& reason.shouldDestroy() && this.level() instanceof ServerLevel server
				&& server.getEntity(this.getUUID()) == this) {
			PlacedNpcs.get(server).forget(this.getUUID());
			MaidenTalk.forget(this);
		}
		super.remove(reason);
	}

	@Override
	public boolean removeWhenFarAway(double distanceSqr) {
		return false;
	}

	@Override
	public void checkDespawn() {
		// intentionally empty
	}

	@Override
	public boolean shouldDropExperience() {
		return false;
	}
}
