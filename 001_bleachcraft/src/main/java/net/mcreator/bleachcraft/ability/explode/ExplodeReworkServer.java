package net.mcreator.bleachcraft.ability.explode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.terrain.DestructionShape;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ExplodeCuePayload;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Explode - Reishi Bomb, as five casts.
 *
 * <p>This class owns the dispatcher, the active-cast registry, the hotbar cooldown domain, the no-fall
 * window, logout/death cleanup, and the primitives the casts drive. Each ability is its own subclass of
 * {@link ExplodeCast} ({@link ExplodeKick}, {@link ExplodeBombingRun}, {@link ExplodeMeltdown},
 * {@link ExplodePulverize}, {@link ExplodeMidnight}).
 */
public final class ExplodeReworkServer {
	private ExplodeReworkServer() {
	}

	/** The hotbar cooldown domain every Explode cast records its cooldown under. */
	public static final String COOLDOWN_DOMAIN = "quincy_kido";

	/**
	 * Keyed by caster UUID, so one caster holds at most one cast at a time. Both player and NPC
	 * casts live here, and the server tick drives every entry.
	 */
	private static final Map<UUID, ExplodeCast> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Game-time tick up to which fall damage is cancelled, per entity. Entries are only pruned
	 * once the map has more than 64 of them, and on logout.
	 */
	private static final Map<UUID, Long> NO_FALL_UNTIL = new ConcurrentHashMap<>();

	/**
	 * Dispatch a cast. Returns true when a cast was started or a running Midnight was released; false
	 * leaves everything untouched (unknown id, not Explode, already casting something else, reloading,
	 * combat-locked, Vollstandig-gated, or not enough Reishi Bombs).
	 */
	public static boolean tryUse(ServerPlayer player, int slot, String rawId) {
		if (player == null
				|| !(player.level() instanceof ServerLevel)) {
			return false;
		}
		// Normalizing first means ids with quotes, surrounding spaces or upper case still match
		// the constants.
		String id = ExplodeSkills.normalize(rawId);
		if (!ExplodeSkills.isExplodeAbility(id)) {
			return false;
		}

		if (!ExplodeUtils.hasExplode(player)) {
			refuse(player, "Explode Schrift required.");
			return false;
		}

		// Midnight release is checked before the already-casting refusal. Otherwise a second R
		// would simply be rejected.
		ExplodeCast active = ACTIVE.get(player.getUUID());
		if (active instanceof ExplodeMidnight midnight && ExplodeSkills.ID_R.equals(id)) {
			// A second R while Midnight is running releases it instead of starting a new cast.
			return midnight.release(player);
		}

		if (active != null) {
			// Already casting: refuse with the client cue only, no chat notice.
			refuse(player, "");
			return false;
		}

		// Midnight and Pulverize are Vollstandig-gated.
		if ((ExplodeSkills.ID_R.equals(id)
				|| ExplodeSkills.ID_G.equals(id))
				&& !VollstandigTransformationServer.isVollstandigActive(player)) {
			// Only R and G reach this check, so byId cannot return null here.
			refuse(player, ExplodeSkills.byId(id).title + " needs Vollstandig.");
			return false;
		}

		if (ExplodeAmmoService.isReloading(player)) {
			long left = ExplodeAmmoService.reloadTicksLeft(player);
			// Ticks are rounded up to whole seconds at 20 ticks per second: 21 ticks left shows "2
			// s", and 1 tick shows "1 s".
			refuse(
					player,
					"Reishi Bombs reloading (" + ((left + 19) / 20) + " s).");
			return false;
		}
		if (!CombatControlService.canAct(
				player,
				CombatAction.ELEMENT_MOVE)) {
			refuse(player, "Cannot use Explode ability right now.");
			return false;
		}

		// Midnight (R) costs nothing here. Every check that can refuse runs before spend, so a
		// refused cast never consumes bombs.
		int cost =
				switch (id) {
					case ExplodeSkills.ID_C -> 1;
					case ExplodeSkills.ID_X -> 8;
					case ExplodeSkills.ID_Z -> 12;
					case ExplodeSkills.ID_G -> 13;
					default -> 0;
				};
		// If spend fails after a partial reload, the message reports whether a reload is now
		// running.
		if (cost > 0
				&& !ExplodeAmmoService.spend(player, cost)) {
			String extra =
					ExplodeAmmoService.isReloading(player)
							? "Not enough Reishi Bombs: reloading."
							: "Not enough Reishi Bombs.";
			refuse(player, extra);
			return false;
		}

		ExplodeCast cast =
				switch (id) {
					case ExplodeSkills.ID_C -> new ExplodeKick(player, slot);
					case ExplodeSkills.ID_X -> new ExplodeBombingRun(player, slot);
					case ExplodeSkills.ID_Z -> new ExplodeMeltdown(player, slot);
					case ExplodeSkills.ID_G -> new ExplodePulverize(player, slot);
					case ExplodeSkills.ID_R -> new ExplodeMidnight(player, slot);
					default -> null;
				};
		if (cast
				== null) {
			return false;
		}

		// The cast is registered before start runs, so isCasting and castOf already see it from
		// inside start. A cooldown set at cast time is added only after start.
		ACTIVE.put(player.getUUID(), cast);
		cast.start(player);
		if (cast.cooldownAtCast()
				> 0) {
			startCooldown(player, slot, cast.cooldownAtCast());
		}
		return true;
	}

	/** True while the caster is running any Explode cast. */
	public static boolean isCasting(ServerPlayer player) {
		return player != null
				&& ACTIVE.containsKey(player.getUUID());
	}

	/** Start one Explode cooldown window in the hotbar cooldown domain. */
	public static void startCooldown(ServerPlayer player, int slot, int ticks) {
		if (ticks
				> 0) {
			BattleHotbarCooldownService.start(
					player,
					COOLDOWN_DOMAIN,
					slot,
					ticks);
		}
	}

	/** Cooldown start for a living caster; only players get one. */
	static void startCooldown(LivingEntity caster, int slot, int ticks) {
		if (caster
				instanceof ServerPlayer player) {
			startCooldown(player, slot, ticks);
		}
	}

	/** Abort the player's cast immediately. */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player
				== null) {
			return;
		}
		// Removing the entry before cancel means a cancel that re-enters this class no longer
		// finds the cast.
		ExplodeCast cast = ACTIVE.remove(player.getUUID());
		if (cast
				!= null) {
			cast.cancel(player);
		}
	}

	/** Tick every active cast. */
	public static void onServerTick(ServerTickEvent.Post event) {
		// Fast path, so idle ticks never touch the iterator.
		if (ACTIVE.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		Iterator<Map.Entry<UUID, ExplodeCast>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, ExplodeCast> entry = iterator.next();
			ExplodeCast cast = entry.getValue();
			LivingEntity caster =
					GintoServer.caster(
							server,
							cast.level,
							entry.getKey());
			// A caster that is missing, dead or in another level ends the cast. cancel is called
			// only when an entity is still around to restore; otherwise orphan handles what is
			// left.
			if (caster
					== null
							|| !caster.isAlive()
							|| caster.level()
							!= cast.level) {
				iterator.remove();
				if (caster
						!= null) {
					cast.cancel(caster);
				} else {
					cast.orphan();
				}
				continue;
			}

			boolean done;
			try {
				// Returning true means the cast has finished on its own. Its entry is removed
				// without a cancel.
				done = cast.tick(caster);
			} catch (RuntimeException exception) {
				// End the broken cast and free the caster before rethrowing.
				iterator.remove();
				cast.cancel(caster);
				throw exception;
			}
			if (done) {
				iterator.remove();
			}
		}
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity()
				instanceof ServerPlayer player) {
			clearRuntimeState(player);
			// The no-fall window is dropped only on logout; a death or a dimension change keeps
			// it.
			NO_FALL_UNTIL.remove(
					player.getUUID());
		}
	}

	/** On login, let Midnight take the player out of its hover flight state. */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity()
				instanceof ServerPlayer player) {
			// Called unconditionally, so a player who logged out while hovering is handled even
			// though ACTIVE no longer holds a cast.
			ExplodeMidnight.takeFlight(player);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity()
				instanceof ServerPlayer player) {
			clearRuntimeState(player);
		}
	}

	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity()
				instanceof ServerPlayer player) {
			// NPC casts are ended through ExplodeNpc, and only when this map actually holds one.
			// Client-side deaths are ignored.
			clearRuntimeState(player);
		} else if (event.getEntity() != null
				&& !event.getEntity().level().isClientSide()
				&& ACTIVE.containsKey(
						event.getEntity().getUUID())) {
			// A casting NPC died.
			ExplodeNpc.clear(event.getEntity());
		}
	}

	/** No fall damage while casting or inside a no-fall window. */
	public static void onFall(LivingFallEvent event) {
		LivingEntity caster = event.getEntity();
		if (caster == null
				|| caster.level().isClientSide()) {
			return;
		}
		Long until = NO_FALL_UNTIL.get(caster.getUUID());
		// The && binds tighter than ||. Any active cast suppresses fall damage; otherwise it
		// depends on the window, whose end tick is inclusive.
		if (ACTIVE.containsKey(caster.getUUID())
				|| until
				!= null
						&& caster.level().getGameTime()
						<= until) {
			event.setDistance(0.0D);
			event.setDamageMultiplier(0.0F);
		}
	}

	// Cast primitives (used by ExplodeCast subclasses).

	static void noFallFor(LivingEntity caster, int ticks) {
		long now = caster.level().getGameTime();
		// Prune expired windows only once the map has grown sizeable.
		if (NO_FALL_UNTIL.size()
				> 64) {
			// The window for the caller is written after pruning, so it cannot be dropped here.
			NO_FALL_UNTIL.values().removeIf(t -> t < now);
		}
		// Merging with max means a shorter window never cuts an existing longer one short. For
		// example, a window to tick 100 followed by a request for 40 more ticks at tick 50 stays
		// at 100.
		NO_FALL_UNTIL.merge(
				caster.getUUID(),
				now + ticks,
				Math::max);
		caster.resetFallDistance();
	}

	/** The caster's active cast, if any. */
	static ExplodeCast castOf(LivingEntity caster) {
		return caster
				== null ? null : ACTIVE.get(caster.getUUID());
	}

	/**
	 * Start an arbitrary cast for a living caster (NPCs reuse the ability kit). Returns false - changing
	 * nothing - if the caster is already casting an Explode ability.
	 */
	static boolean beginNpc(LivingEntity caster, ExplodeCast cast) {
		// putIfAbsent both checks and registers in one step, so a caster can never get two casts.
		// A refused call leaves the existing cast untouched.
		if (caster == null
				|| cast == null
				|| ACTIVE.putIfAbsent(
						caster.getUUID(),
						cast)
						!= null) {
			return false;
		}
		cast.start(caster);
		return true;
	}

	/** Cancel a caster's cast (the NPC path). */
	static void clearNpc(LivingEntity caster) {
		if (caster
				== null) {
			return;
		}
		ExplodeCast cast = ACTIVE.remove(caster.getUUID());
		if (cast
				!= null) {
			cast.cancel(caster);
		}
	}

	/**
	 * Vollstandig policy: real players follow the rite state, everyone else counts as Vollstandig when
	 * their Schrift letter is "E".
	 */
	static boolean vollstandig(LivingEntity caster) {
		if (caster
				instanceof ServerPlayer player) {
			return VollstandigTransformationServer.isVollstandigActive(player);
		}
		// Constant first, so a null letter just yields false.
		return "E".equals(
				NpcSchriftState.letter(caster));
	}

	/** Turn a non-player caster to the given yaw; players are left alone. */
	static void face(LivingEntity caster, float yaw) {
		if (caster
				== null
				|| caster
				instanceof ServerPlayer) {
			return;
		}
		caster.setYRot(yaw);
		caster.setYHeadRot(yaw);
		caster.setYBodyRot(yaw);
	}

	// Messaging.

	public static void refuse(ServerPlayer player, String message) {
		if (message
				!= null
				&& !message.isEmpty()) {
			player.sendSystemMessage(
					Component.literal(message),
					true);
		}
		// The client cue is always sent, even when the message is empty. It is tagged KICK and
		// uses -1 as its final argument whatever id was refused.
		PacketDistributor.sendToPlayer(
				player,
				ExplodeCuePayload
						.of(
								player.getId(),
								ExplodeCuePayload.Move.KICK,
								ExplodeCuePayload.Kind.REFUSED,
								player.level()
										.getGameTime(),
								player.level()
										.getGameTime(),
								player.position(),
								player.position(),
								Vec3.ZERO,
								player.getYRot(),
								-1));
	}

	static void cue(LivingEntity caster, ExplodeCuePayload payload) {
		BleachNetwork.sendExplodeCue(caster, payload);
	}

	/** Position-local cue: sent to every player near the payload's point. */
	static void cueNear(
			ServerLevel level,
			ExplodeCuePayload payload) {
		Vec3 at = payload.point();
		// The null exclude means the cue reaches every player within 160 blocks, the source
		// included.
		PacketDistributor.sendToPlayersNear(
				level,
				null,
				at.x,
				at.y,
				at.z,
				160.0,
				payload);
	}

	/** Play a one-shot animation to everyone tracking the caster, caster included. */
	static void animate(LivingEntity caster, String id, int durationTicks) {
		BleachNetwork
				.sendVisionaryAnimationToTrackingAndSelf(
						caster,
						id,
						Math.max(1, durationTicks),
						false,
						1.0F);
	}

	/** Play a looping animation to everyone tracking the caster, caster included. */
	static void animateLoop(LivingEntity caster, String id, int durationTicks) {
		BleachNetwork
				.sendVisionaryAnimationToTrackingAndSelf(
						caster,
						id,
						Math.max(1, durationTicks),
						true,
						1.0F);
	}

	/** Interrupt the body's current animation (empty id = stop). */
	static void stopAnimation(LivingEntity caster) {
		BleachNetwork
				.sendVisionaryAnimationToTrackingAndSelf(
						caster,
						"",
						0,
						false,
						1.0F);
	}

	/** Positional sound. Bound-checked so a missing sound id degrades to silence, never a crash. */
	static void sound(
			ServerLevel level,
			Vec3 at,
			DeferredHolder<SoundEvent, SoundEvent> sound,
			float volume,
			float pitch) {
		// A zero or negative volume returns early. This is how bombSound's fourth and later bursts
		// end up silent.
		if (level
				== null
				|| at
				== null
				|| sound
				== null
				|| !sound.isBound()
				|| volume
				<= 0.0F) {
			return;
		}
		level.playSound(
				null,
				at.x,
				at.y,
				at.z,
				sound.value(),
				SoundSource.PLAYERS,
				volume,
				pitch);
	}

	/**
	 * Bomb-burst audio with local dampening. Per 2-game-tick window, 12-block cell, dimension and source:
	 * the first burst plays at full volume, the second at 45%, the third at 25%, then silence. The
	 * bookkeeping map is wiped when it grows past 512 entries.
	 */
	private static final Map<
			String,
			Integer> SOUND_BUCKETS =
					new HashMap<>();
	/**
	 * Starts below any game time, so the first call always runs the pruning branch. The buckets
	 * use a plain HashMap, so this path assumes callers run on the server thread.
	 */
	private static long soundBucketTick = Long.MIN_VALUE;

	static void bombSound(
			ServerLevel level,
			Vec3 at,
			String source,
			float volume) {
		long now = level.getGameTime();
		// Pruning runs at most once per game tick.
		if (now
				!= soundBucketTick) {
			soundBucketTick = now;
			if (SOUND_BUCKETS.size()
					> 512) {
				SOUND_BUCKETS.clear();
			} else {
				// Each key begins with now/2, the 2-tick window. Keys more than two windows old
				// are removed: at tick 100 (window 50), windows below 48 go.
				SOUND_BUCKETS.keySet()
						.removeIf(
								k -> Long.parseLong(
										k.substring(
												0,
												k.indexOf(
														':')))
										< now
												/ 2
												- 2);
			}
		}
		// floorDiv keeps negative coordinates in the right cell. x = -1 falls in cell -1, not cell
		// 0.
		String key =
				now
						/ 2
						+ ":"
						+ Math.floorDiv(
								(int) Math.floor(at.x),
								12)
						+ ":"
						+ Math.floorDiv(
								(int) Math.floor(at.z),
								12)
						+ ":"
						+ level.dimension()
								.identifier()
						+ ":"
						+ source;
		int count =
				SOUND_BUCKETS.merge(
						key,
						1,
						Integer::sum);
		// The count is per key, so bursts from different sources in the same cell and window are
		// dampened independently.
		float gain = count == 1 ? 1.0F : count == 2 ? 0.45F : count == 3 ? 0.25F : 0.0F;
		sound(level, at, BleachSounds.REISHIBOMB_EXPLODE, volume * gain, 0.9F);
	}

	static boolean isValidTarget(
			LivingEntity owner,
			LivingEntity target) {
		// The same-level check comes before GintoServer's own rules.
		return owner
				!= null
				&& target
				!= null
				&& target.isAlive()
				&& !target.isRemoved()
				&& target.level()
				== owner.level()
				&& GintoServer.isValidTarget(
						owner,
						target);
	}

	/** Distance from a point to an entity's hitbox (0 when inside). */
	static double boxDistance(
			Vec3 p,
			LivingEntity entity) {
		AABB b =
				entity.getBoundingBox();
		// Each axis contributes how far the point lies outside the box on that side, or 0 when
		// inside. For example, with p.x = 5 and a box x range of 2..3, dx = 2.
		double dx =
				Math.max(
						Math.max(
								b.minX
										- p.x,
								0),
						p.x
								- b.maxX);
		double dy =
				Math.max(
						Math.max(
								b.minY
										- p.y,
								0),
						p.y
								- b.maxY);
		double dz =
				Math.max(
						Math.max(
								b.minZ
										- p.z,
								0),
						p.z
								- b.maxZ);
		return Math
				.sqrt(
						dx
								* dx
								+ dy
								* dy
								+ dz
								* dz);
	}

	static List<LivingEntity> enemiesNear(
			ServerLevel level,
			LivingEntity owner,
			Vec3 at,
			double radius,
			Predicate<LivingEntity> extra) {
		if (owner
				== null) {
			return List.of();
		}
		// The query box is padded by 2 blocks so large hitboxes whose corners reach the radius are
		// still fetched. The exact cut-off is the boxDistance test.
		AABB box =
				new AABB(
						at,
						at).inflate(
								radius
										+ 2.0);
		return CombatGeometry
				.livingEntities(
						level,
						owner,
						box,
						entity -> isValidTarget(
								owner,
								entity)
								&& boxDistance(
										at,
										entity)
								<= radius
								&& (extra
										== null
										|| extra.test(
												entity)));
	}

	/** Deal damage through GintoServer after the target check. */
	static boolean damage(
			ServerLevel level,
			LivingEntity owner,
			LivingEntity target,
			double amount) {
		return owner
				!= null
				&& isValidTarget(
						owner,
						target)
				&& GintoServer.damage(
						level,
						owner,
						target,
						amount);
	}

	/** Hitstun that locks abilities and movement and zeroes motion, via the combat-control service. */
	static void hitstun(
			LivingEntity owner,
			LivingEntity target,
			int ticks,
			String source) {
		if (target
				== null
				|| !target.isAlive()
				|| ticks
				<= 0) {
			return;
		}
		CombatControlService
				.apply(
						owner,
						target,
						CombatControlRequest
								.hitstun(ticks)
								.lockAbilities(
										true)
								.lockMovement(
										true)
								.zeroMotion(
										true)
								.source(
										source)
								.build());
	}

	static Vec3 centreOf(
			LivingEntity entity,
			double fraction) {
		return entity
				.position()
				.add(
						0.0,
						entity.getBbHeight()
								* fraction,
						0.0);
	}

	static double groundY(
			ServerLevel level,
			Vec3 at) {
		// Ground is searched from 2 blocks above the point, within 8 blocks. When none is found,
		// the point's own height is kept.
		double y =
				GintoServer.groundAt(
						level,
						at.x,
						at.z,
						at.y
								+ 2.0,
						8.0);
		return Double.isNaN(y)
				? at.y
				: y;
	}

	/**
	 * Terrain damage for a detonation: a bowl on the ground below the point, or a plain impact when no
	 * ground is found. The sequence (start tick and index) keys the destruction per detonation.
	 */
	static void crater(
			ServerLevel level,
			LivingEntity owner,
			String attack,
			long startTick,
			int index,
			Vec3 at,
			double radius,
			int depth) {
		if (owner
				== null) {
			return;
		}
		// Multiplying by 64 leaves room for indexes 0 to 63 per start tick. Higher indexes would
		// collide with the next tick's sequences.
		long sequence =
				startTick
						* 64L
						+ index;
		// Radius is clamped to 0.5..10 and depth to 1..3, whatever the caller asks for.
		double r =
				Math.max(
						0.5,
						Math.min(
								10.0,
								radius));
		int d =
				Math.max(
						1,
						Math.min(
								3,
								depth));
		double y =
				GintoServer.groundAt(
						level,
						at.x,
						at.z,
						at.y
								+ 2.0,
						8.0);
		if (Double.isNaN(y)) {
			MoveDestruction
					.impact(
							level,
							owner,
							attack,
							sequence,
							at,
							r,
							d);
			return;
		}
		MoveDestruction
				.shape(
						level,
						owner,
						attack,
						sequence,
						new DestructionShape.Bowl(
								new Vec3(
										at.x,
										y,
										at.z),
								r,
								d,
								0),
						384,
						breakEffectEvery(attack));
	}

	/** Break-effect spacing: Midnight attacks use the wider spacing, everything else the default. */
	static final int BREAK_EFFECT_EVERY = 3;
	static final int MIDNIGHT_BREAK_EFFECT_EVERY = 16;

	static int breakEffectEvery(String attack) {
		// attack must not be null here.
		return attack.startsWith("explode_midnight")
				? MIDNIGHT_BREAK_EFFECT_EVERY
				: BREAK_EFFECT_EVERY;
	}

	/**
	 * Move the caster toward a point with collision-resolved motion; a blocked move stops short.
	 * Players go through RootMotionMover.move, other entities through RootMotionMover.resolve.
	 */
	static void moveTo(
			LivingEntity caster,
			Vec3 target) {
		Vec3 delta =
				target.subtract(
						caster.position());
		if (caster
				instanceof ServerPlayer player) {
			double allowance = 0.6;
			// Tiny deltas are skipped, but motion and fall distance are still reset afterwards.
			if (delta.lengthSqr()
					> 1.0e-8) {
				RootMotionMover
						.move(
								player,
								delta,
								allowance);
			}
		} else {
			if (delta.lengthSqr()
					> 1.0e-8) {
				// Step-up of 0.6 is allowed only for grounded non-players; airborne ones get none.
				Vec3 safe =
						RootMotionMover
								.resolve(
										caster,
										caster
												.getBoundingBox(),
										delta,
										caster
														.onGround()
												? 0.6
												: 0.0);
				if (safe.lengthSqr()
						> 1.0e-12) {
					caster.setPos(
							caster
									.position()
									.add(safe));
				}
			}
		}
		caster.setDeltaMovement(
				Vec3.ZERO);
		caster.resetFallDistance();
	}

	/**
	 * Teleport a caster to a point. If the target box is outside the world border or collides, one block
	 * higher is tried; if that collides too, nothing moves.
	 */
	static void blink(
			LivingEntity caster,
			ServerLevel level,
			Vec3 target) {
		AABB box =
				caster
						.getBoundingBox()
						.move(
								target
										.subtract(
												caster
														.position()));
		// The raised retry is checked only for collision, not against the world border.
		if (!level
				.getWorldBorder()
				.isWithinBounds(box)
				|| !level
						.noCollision(
								caster,
								box)) {
			// Try one block up once, else refuse.
			Vec3 up =
					target.add(
							0.0,
							1.0,
							0.0);
			box =
					caster
							.getBoundingBox()
							.move(
									up
											.subtract(
													caster
															.position()));
			if (!level
					.noCollision(
							caster,
							box)) {
				return;
			}
			target = up;
		}
		if (caster
				instanceof ServerPlayer player) {
			// Players keep their rotation through the relative rotation flags with zero deltas.
			player
					.teleportTo(
							level,
							target.x,
							target.y,
							target.z,
							EnumSet
									.of(
											Relative.X_ROT,
											Relative.Y_ROT),
							0.0f,
							0.0f,
							false);
		} else {
			caster
					.teleportTo(
							level,
							target.x,
							target.y,
							target.z,
							Set.of(),
							caster.getYRot(),
							caster.getXRot(),
							false);
			if (caster
					instanceof Mob mob) {
				mob
						.getNavigation()
						.stop();
			}
		}
		caster.setDeltaMovement(
				Vec3.ZERO);
		caster.resetFallDistance();
		// Flags the motion change so it gets sent to the client.
		caster.hurtMarked =
				true;
	}

	/**
	 * The nearest valid target ahead along the flat direction, within {@code distance} (plus its hitbox
	 * width) and within {@code lane} of the line.
	 */
	static LivingEntity laneTarget(
			ServerLevel level,
			LivingEntity player,
			Vec3 feet,
			Vec3 dir,
			double distance,
			double lane) {
		// The query box is padded by 2 on the lane and 3 vertically. The exact cut-off comes in
		// the loop.
		Vec3 d = ExplodeKitMath.flat(dir);
		AABB box =
				new AABB(
						feet,
						feet
								.add(
										d
												.scale(
														distance
																+ 2.0)))
						.inflate(
								lane
										+ 2.0,
								3.0,
								lane
										+ 2.0);
		LivingEntity best =
				null;
		double bestAhead =
				Double.MAX_VALUE;
		for (LivingEntity e : CombatGeometry
				.livingEntities(
						level,
						player,
						box,
						x -> isValidTarget(
								player,
								x))) {
			Vec3 to = e.position().subtract(feet);
			// Ahead is the projection onto the flat direction and off is the perpendicular offset.
			// This assumes flat returns a unit vector.
			double ahead = to.x * d.x + to.z * d.z;
			double off = Math.abs(-to.x * d.z + to.z * d.x);
			double w = e.getBbWidth();
			if (ahead > 0
					&& ahead <= distance + w
					&& off <= lane + w / 2.0
					&& Math.abs(to.y) < 3.0
					&& ahead < bestAhead) {
				best = e;
				bestAhead = ahead;
			}
		}
		return best;
	}

	/** Best visible target in the look cone, scored by angle and distance. */
	static LivingEntity coneTarget(
			LivingEntity player,
			double range,
			double minDot) {
		var level = (ServerLevel) player.level();
		Vec3 eye =
				player.getEyePosition(1.0F);
		Vec3 look = GintoServer.look(player);
		LivingEntity best = null;
		double bestScore =
				Double.MAX_VALUE;
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, player.getBoundingBox().inflate(range), x -> isValidTarget(player, x))) {
			Vec3 centre = centreOf(target, 0.5D);
			Vec3 to =
					centre.subtract(eye);
			double distance = to.length();
			// A target almost at the eye is skipped so the divide below never uses a near-zero
			// distance.
			if (distance < 0.001D || distance > range) {
				continue;
			}
			// Outside the cone only counts when the look ray still clips the target's box.
			double dot =
					to.scale(1.0D / distance)
							.dot(look);
			if (dot < minDot && CombatGeometry.clip(target, eye, eye.add(look.scale(range)), 0.5D).isEmpty()) {
				continue;
			}
			if (!CombatGeometry.visible(level, player, eye, CombatGeometry.aimPoint(target, eye))) {
				continue;
			}
			// Angle weighs far more than range. A dot of 0.9 at the edge of range scores 1.6,
			// while a dot of 0.8 right up close scores about 1.2.
			double score =
					(1.0D - dot) * 6.0D + distance / range;
			if (score < bestScore) {
				bestScore = score;
				best = target;
			}
		}
		return best;
	}

	/**
	 * Where the player is aiming: the block hit if any, else the end of the look ray dropped to the
	 * ground below it (or the ray end when no ground is found).
	 */
	static Vec3 lookAim(LivingEntity player, double range) {
		BlockHitResult hit =
				GintoServer.blockHit(player, range);
		if (hit
				!= null) {
			return hit.getLocation();
		}
		Vec3 end =
				player
						.getEyePosition(
								1.0F)
						.add(
								GintoServer
										.look(player)
										.scale(
												range));
		// When the ray hits no block, ground is searched within 48 blocks below the ray's end.
		double y =
				GintoServer
						.groundAt(
								player.level(),
								end.x,
								end.z,
								end.y,
								48.0);
		return new Vec3(
				end.x,
				Double.isNaN(
						y)
								? end.y
								: y,
				end.z);
	}

	// Converts doubles to a Float list.

	static List<Float> floats(double... values) {
		List<Float> out =
				new ArrayList<>(
						values.length);
		for (double v : values) {
			out.add(
					(float) v);
		}
		return out;
	}
}
