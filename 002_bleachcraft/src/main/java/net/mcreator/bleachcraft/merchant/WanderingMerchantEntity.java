/*
 * A human vendor NPC with 200 health and a look built from its seed. A fresh arrival is given its
 * seed and a leave time by setupNew. Each server tick then checks whether that time has passed, or
 * whether no player has come near for WanderingMerchantRules.ALONE_TICKS. When either holds, it
 * clears WanderingMerchantSpawner's record and sends him off through StoryNpcPlacement. A hit that
 * lands sets his home point FLEE blocks away from the attacker. Being killed or discarded also
 * clears the spawner record. Only the leave time is saved.
 */
package net.mcreator.bleachcraft.merchant;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The wandering merchant: a vendor with a look rolled from its seed, 200 health, who stays one day
 * ({@link WanderingMerchantRules#STAY_TICKS}) or until no player has been near for
 * {@link WanderingMerchantRules#ALONE_TICKS}, then leaves; {@link WanderingMerchantSpawner} keeps the
 * record of who is here. Nothing may target him, but a blow lands, and he flees from it.
 */
public class WanderingMerchantEntity extends HumanNpcEntity {
	static final double HEALTH = 200.0;
	/** How far he runs from a blow. */
	static final double FLEE = 10.0;

	private long leaveAt;
	/**
	 * When no player has been in range since a given tick, that tick's game time; -1 while a
	 * player is in range.
	 */
	private long aloneSince = -1L;
	/**
	 * Built lazily by definition() and rebuilt when the seed changes.
	 */
	private @Nullable StoryNpcDefinition look;
	/**
	 * The seed look was built for. Long.MIN_VALUE forces a build on the first call.
	 */
	private long lookFor = Long.MIN_VALUE;

	public WanderingMerchantEntity(EntityType<? extends WanderingMerchantEntity> type, Level level) {
		super(type, level);
	}

	/** A fresh arrival: its look seed and the day it came. */
	public void setupNew(int seed, long gameTime) {
		setSeed(seed);
		setup(MerchantDefinitions.WANDERING);
		// For example, arriving at game time 1000 sets leaveAt to 1000 + STAY_TICKS.
		leaveAt = gameTime + WanderingMerchantRules.STAY_TICKS;
	}

	@Override
	public void setup(String npcId) {
		super.setup(npcId);
		// The attribute map may lack max health, so the base value is set only when the attribute
		// is there.
		var health = getAttribute(Attributes.MAX_HEALTH);
		if (health != null) {
			health.setBaseValue(HEALTH);
		}
		// Filled after the base is raised, so he starts at the full 200 and not at the old
		// maximum.
		setHealth(getMaxHealth());
	}

	/** The game time he is due to leave. */
	public long leaveAt() {
		return leaveAt;
	}

	@Override
	public StoryNpcDefinition definition() {
		long seed = seed();
		// seed() can change after the look is built, for example by setSeed in setupNew, so the
		// cached look is checked against the seed it was made from.
		if (look == null || lookFor != seed) {
			String id = MerchantDefinitions.WANDERING;
			look = new StoryNpcDefinition(id, "bleachcraft.npc." + id + ".name", "bleachcraft.npc." + id + ".title",
					NpcKind.VENDOR, FactionIdentity.of(FactionIdentity.Faction.SHINIGAMI), 0,
					WanderingMerchantLooks.look(seed), StoryNpcDefinition.Body.HUMAN, null);
			lookFor = seed;
		}
		return look;
	}

	@Override
	public @Nullable String merchantId() {
		// No trade id once he has been sent on or has died, so no trade can start with him.
		return sentOn() || !isAlive() ? null : MerchantDefinitions.WANDERING;
	}

	@Override
	public void tick() {
		super.tick();
		// Leave timers run only on the server and only while he is still here and alive.
		if (!(level() instanceof ServerLevel level) || sentOn() || !isAlive()) {
			return;
		}
		long now = level.getGameTime();
		boolean near = level.getNearestPlayer(getX(), getY(), getZ(), WanderingMerchantRules.ALONE_RANGE, true) != null;
		if (near) {
			// A player in range resets the alone clock. Its start is set only on the first tick
			// without a player, so later lone ticks don't move it.
			aloneSince = -1L;
		} else if (aloneSince < 0L) {
			aloneSince = now;
		}
		// With aloneSince at 5000, he leaves once now - 5000 reaches ALONE_TICKS, unless a player
		// comes near first and resets it to -1. now >= leaveAt ends the stay whatever the players
		// do.
		if (now >= leaveAt || (aloneSince >= 0L && now - aloneSince >= WanderingMerchantRules.ALONE_TICKS)) {
			WanderingMerchantSpawner.left(level, this);
			StoryNpcPlacement.leave(this);
		}
	}

	/** A hit lands, and he runs {@link #FLEE} blocks away from whoever struck him. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		boolean took = super.hurtServer(level, source, amount);
		Entity from = source.getEntity();
		if (took && from != null && isAlive()) {
			// Only the horizontal direction is kept, so he is never sent up or down. Standing at
			// (10, 64, 0) and struck from (7, 70, 4), away is (3, 0, -4), normalised to (0.6, 0,
			// -0.8), so his home is set to (16, 64, -8).
			Vec3 away = position().subtract(from.position()).multiply(1, 0, 1);
			// An attacker on the same column leaves no direction, so he runs the way he faces
			// instead.
			away = away.lengthSqr() < 1.0E-6 ? Vec3.directionFromRotation(0, getYRot()) : away.normalize();
			setHome(position().add(away.scale(FLEE)));
		}
		return took;
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// shouldDestroy is true for killing and discarding, but not for chunk unloads or a change
		// of dimension. The spawner record therefore survives him being unloaded.
		if (reason.shouldDestroy() && level() instanceof ServerLevel level) {
			WanderingMerchantSpawner.left(level, this);
		}
		super.remove(reason);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		// aloneSince is not saved, so after a reload the alone clock starts again from the first
		// tick with no player in range.
		output.putLong("BcMerchantLeaveAt", leaveAt);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// A merchant saved without the key reads 0. Game time is at least 0, so he leaves on his
		// first server tick.
		leaveAt = input.getLongOr("BcMerchantLeaveAt", 0L);
	}
}
