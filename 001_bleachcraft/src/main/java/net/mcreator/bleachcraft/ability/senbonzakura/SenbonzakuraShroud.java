package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.SenbonzakuraShroudPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Senbonzakura shikai shroud stance.
 *
 * Casting arms a stance window. Damage from a living attacker during the
 * window is cancelled; if the attacker is alive, in range and may be hit, the
 * caster answers with a delayed counter strike that damages, bleeds, knocks
 * back and briefly freezes the attacker. If nothing lands, the stance expires
 * and abilities are briefly locked.
 */
public final class SenbonzakuraShroud {
	/** Stance clip. */
	public static final String CLIP = "senbon_shroud";
	/** Counter-strike clip played when the stance answers a hit. */
	public static final String COUNTER_CLIP = "senbon_shroud_counter";

	/** Stance clip length; also the length of the stance window. */
	public static final int CLIP_TICKS = 60;
	/** Counter-strike clip length. */
	public static final int COUNTER_CLIP_TICKS = 10;
	/** Ability lock applied on cast. */
	public static final int STANCE = 60;
	/** Ability lock applied when the stance expires without a counter. */
	public static final int WHIFF_LOCK = 10;
	/** Ticks between the counter trigger and the strike; the caster stays shrouded until then. */
	public static final int STRIKE_DELAY = 6;
	/** Attackers farther away than this are absorbed but not countered. */
	public static final double COUNTER_RANGE = 16.0;
	/** Knockback on the attacker after the strike: horizontal push and vertical lift. */
	public static final double COUNTER_PUSH = 0.9;
	public static final double COUNTER_LIFT = 0.3;
	/** Damage dealt by the counter strike. */
	public static final float COUNTER_DAMAGE = 9.0F;
	/** Bleed stacks the counter strike applies. */
	public static final int COUNTER_BLEED = 2;
	/** Hard crowd-control ticks applied to the attacker once the strike lands. */
	public static final int COUNTER_HOLD = 10;
	/** Source id for effects the counter applies. */
	public static final String BLEED_SOURCE = "senbonzakura_shroud";

	/** One live stance. */
	private static final class Stance {
		final int castId;
		/** Whether the caster is a player; used to resolve the caster each tick. */
		final boolean player;
		/** Dimension the caster cast in; the tick drain resolves the caster through this level. */
		final ResourceKey<Level> dimension;
		final Vec3 origin;
		final long startTick;
		long strikeAt = -1L;
		UUID attacker;

		Stance(int castId, LivingEntity caster, long startTick) {
			this.castId = castId;
			this.player = caster instanceof ServerPlayer;
			this.dimension = caster.level().dimension();
			this.origin = caster.position();
			this.startTick = startTick;
		}
	}

	/**
	 * Keyed by caster UUID, so each caster holds at most one stance; entries leave on strike,
	 * expiry, caster death or clear.
	 */
	private static final Map<UUID, Stance> STANCES = new HashMap<>();

	private SenbonzakuraShroud() {
	}

	/**
	 * Arms the stance, locks abilities, and starts the clip and sound.
	 * Refuses to stack a second stance on the same caster.
	 */
	static boolean cast(LivingEntity caster) {
		if (STANCES.containsKey(caster.getUUID()))
			return false;
		ServerLevel level = (ServerLevel) caster.level();
		// Casts within the same tick must still be told apart by the client,
		// so the id is a counter, not the game time.
		int castId = nextCast++ * 7919 + caster.getId();
		Stance stance = new Stance(castId, caster, level.getGameTime());
		STANCES.put(caster.getUUID(), stance);
		CombatControlService.lockAbilities(caster, STANCE);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new SenbonzakuraShroudPayload(0, caster.getId(), castId,
						stance.startTick, stance.origin));
		SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHROUD, 1.0F, 1.0F,
				SoundEvents.ELYTRA_FLYING);
		return true;
	}

	public static boolean isShrouded(LivingEntity caster) {
		Stance s = STANCES.get(caster.getUUID());
		if (s == null)
			return false;
		long now = caster.level().getGameTime();
		// Once a counter is queued the shroud lasts through the strike tick itself, even past the
		// stance window; otherwise it ends CLIP_TICKS after the cast.
		return s.strikeAt >= 0L ? now <= s.strikeAt : now - s.startTick < CLIP_TICKS;
	}

	/**
	 * Damage inside the stance that names a living attacker is absorbed.
	 * Damage without an attacker and the caster's own damage pass untouched.
	 * Attackers the caster may not hit are absorbed without a counter.
	 */
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Bankai absorption takes priority, so a hit it absorbs never reaches the stance.
		if (event == null || event.isCanceled() || SenbonzakuraBankaiServer.absorbNpcHit(event))
			return;
		LivingEntity caster = event.getEntity();
		// Cheap empty check first, since this runs for every damage event on the server.
		if (STANCES.isEmpty() || !isShrouded(caster))
			return;
		LivingEntity attacker = attackerOf(event.getSource());
		if (attacker == null || attacker == caster)
			return;
		// Every hit from a living attacker is absorbed while shrouded.
		event.setCanceled(true);
		Stance s = STANCES.get(caster.getUUID());
		// The counter is already committed to the first attacker; further
		// blows are absorbed without retargeting the strike.
		if (s.strikeAt >= 0L)
			return;
		// A dead or distant attacker still has its hit absorbed; only the counter is skipped, and
		// the stance keeps running toward expiry.
		if (!attacker.isAlive() || attacker.distanceTo(caster) > COUNTER_RANGE)
			return;
		if (!KendoCaster.mayHit(caster, attacker))
			return;
		counter(caster, s, attacker);
	}

	/** Resolves the attacker, falling back to a projectile's owner. */
	private static LivingEntity attackerOf(DamageSource source) {
		if (source == null)
			return null;
		Entity e = source.getEntity();
		// A projectile fired by a mob names no entity of its own, so the owner stands in as the
		// attacker; an ownerless projectile yields null and the hit passes through.
		if (e == null && source.getDirectEntity() instanceof Projectile projectile)
			e = projectile.getOwner();
		return e instanceof LivingEntity living ? living : null;
	}

	/** Queues the counter strike against the attacker, swaps clip and sound, and notifies clients. Only one counter per stance. */
	private static void counter(LivingEntity caster, Stance s, LivingEntity attacker) {
		ServerLevel level = (ServerLevel) caster.level();
		long now = level.getGameTime();
		s.strikeAt = now + STRIKE_DELAY;
		s.attacker = attacker.getUUID();
		// Sent relative to the caster's feet so the client can aim the counter visual at the
		// attacker's centre.
		Vec3 c = attacker.getBoundingBox().getCenter().subtract(caster.position());
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
				new SenbonzakuraShroudPayload(1, caster.getId(), s.castId,
						now - s.startTick, c));
		SenbonzakuraMovesServer.playClip(caster, COUNTER_CLIP, COUNTER_CLIP_TICKS);
		// Stop the stance sound before playing the counter sound.
		if (BleachSounds.SENBON_SHROUD.isBound()) {
			level.getChunkSource().sendToTrackingPlayersAndSelf(caster,
					new ClientboundStopSoundPacket(BleachSounds.SENBON_SHROUD.getId(), SoundSource.PLAYERS));
		}
		SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHROUD_COUNTER, 1.0F, 1.0F,
				SoundEvents.TRIDENT_RIPTIDE_1.value());
		// Abilities stay locked until the strike lands.
		CombatControlService.lockAbilities(caster, STRIKE_DELAY);
	}

	/** Resolves queued strikes and expires stances. */
	public static void onServerTick(ServerTickEvent.Post event) {
		if (STANCES.isEmpty())
			return;
		// Iterates a copy because strikes and expiry remove entries, and the bleed and damage
		// calls may reach back into this map.
		for (Map.Entry<UUID, Stance> entry : List.copyOf(STANCES.entrySet())) {
			Stance s = entry.getValue();
			// Skips entries replaced or cleared since the copy was taken, so a fresh stance is not
			// resolved with a stale one's timing.
			if (STANCES.get(entry.getKey()) != s)
				continue;
			ServerLevel stanceLevel = event.getServer().getLevel(s.dimension);
			LivingEntity caster = SenbonzakuraMovesServer.liveCaster(event.getServer(), stanceLevel, entry.getKey(), s.player);
			if (caster == null || !caster.isAlive()) {
				// Two-argument remove drops only this stance, never a newer one stored under the
				// same caster.
				STANCES.remove(entry.getKey(), s);
				continue;
			}
			ServerLevel level = (ServerLevel) caster.level();
			long now = level.getGameTime();
			if (s.strikeAt >= 0L) {
				if (now < s.strikeAt)
					continue;
				// Removed before the strike resolves, so the stance is gone even when the attacker
				// has died, left the level or can no longer be hit.
				STANCES.remove(entry.getKey(), s);
				Entity e = level.getEntity(s.attacker);
				if (!(e instanceof LivingEntity attacker) || !attacker.isAlive())
					continue;
				if (KendoCaster.mayHit(caster, attacker)) {
					SenbonzakuraMovesServer.damageAndBleed(caster, attacker, COUNTER_DAMAGE, null, 0);
					// Starts at one because damageAndBleed is taken to apply the first stack; with
					// COUNTER_BLEED at 2 this adds one more.
					for (int k = 1; k < COUNTER_BLEED && attacker.isAlive(); k++)
						SenbonzakuraBloodLossHelper.addStack(attacker, caster);
					if (attacker.isAlive()) {
						Vec3 out = attacker.position().subtract(caster.position()).multiply(1.0, 0.0, 1.0);
						// Attacker standing on the caster gives no horizontal direction, so the
						// caster's flattened look direction is used; that vector is not
						// normalized.
						out = out.lengthSqr() < 1.0E-6 ? caster.getLookAngle().multiply(1.0, 0.0, 1.0) : out.normalize();
						attacker.setDeltaMovement(out.x * COUNTER_PUSH, COUNTER_LIFT, out.z * COUNTER_PUSH);
						// Marks the velocity change so it is sent to the client; without it a
						// player attacker would not feel the knockback.
						attacker.hurtMarked = true;
						CombatControlService.applyHardCc(caster, attacker, COUNTER_HOLD, true, "senbonzakura_shroud");
					}
				}
				continue;
			}
			// Reached only when no counter is queued; a stance with a pending strike never takes
			// the whiff lock.
			if (now - s.startTick >= CLIP_TICKS) {
				STANCES.remove(entry.getKey(), s);
				// Nothing landed: the stance ran its full duration.
				CombatControlService.lockAbilities(caster, WHIFF_LOCK);
			}
		}
	}

	/** Drops any stance held by the caster. */
	public static void clear(UUID caster) {
		STANCES.remove(caster);
	}

	/**
	 * Shared across all casters and only read and bumped in cast, on the server thread.
	 */
	private static int nextCast = 1;
}
