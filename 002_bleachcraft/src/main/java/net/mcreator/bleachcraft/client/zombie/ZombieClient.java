package net.mcreator.bleachcraft.client.zombie;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.zombie.ZombieKitMath;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.render.player.EromielBowDissolve;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.underbelly.UnderbellyScale;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.DeadBoyEntity;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.mcreator.bleachcraft.network.ZombieStacksPayload;
import net.mcreator.bleachcraft.network.ZombieStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side state and visuals of the Zombie Kit: every cue builds
 * timed, seeded instances that {@link #buildBatch} draws through the
 * pixel batch, while the bone pieces and the Munchy are submitted as
 * baked DDBC meshes in {@link #submit}.
 */
public final class ZombieClient {

	/** Instance caps. */
	static final int MAX_MARKERS = 256, MAX_FANS = 24, MAX_WAVES = 16, MAX_CLUBS = 16;
	/** Render order passed to the DDBC mesh submit. */
	static final int DDBC_ORDER = 104;
	/** Fallback DDBC tint colour when the caster's appearance can't be read. */
	static final int DDBC_BASE = 0x1C2A63;

	// Fade horizons (seconds); hold times live per instance.
	static final double
			CUT_LEN = 0.4, SPLAT_LEN = 0.3, GROUND_SPLAT_LEN = 2.5, WAVE_HIT_LEN = 0.6,
			CONVERT_LEN = 1.2, POP_LEN = 0.45, HEAL_FLY = 0.6, HEAL_ABSORB = 0.35,
			ROOT_IN = 0.15, ROOT_OUT = 0.2, RING_IN = 0.3, RING_OUT = 0.3,
			STORE_HOLD = 0.6, SUMMON_HOLD = 0.5, CRACK_LEN = 0.4,
			MUNCHY_FORM = 0.30, MUNCHY_BITE_SNAP = 0.24,
			MUNCHY_OUT = 0.25, MUNCHY_OUT_AFTER = 0.18,
			BONES_FADE = 0.5, PIN_FADE = 0.4;

	static final float CUT_SCALE = 0.38F, ROOT_RADIUS = 0.85F;

	// Palette choices for pixel instances.
	static final int P_MODEL = 0, P_BLOOD = 1, P_KIT = 2;

	enum MarkerKind {
		CUT, SPLAT, GROUND_SPLAT, WAVE_HIT, CONVERT, ROOT, HEAL,
		STORE, SUMMON, POP, SPRAY_SPLAT
	}

	/**
	 * One timed pixel instance. {@code start} is in game ticks;
	 * {@code at} is an offset from the entity when {@code entityId}
	 * resolves, else a world position; {@code palette} is a P_* choice;
	 * {@code hold} is the ring hold time in seconds.
	 */
	record Marker(MarkerKind kind, int casterId, int entityId, Vec3 at,
	              Vec3 dir, int palette, float scale, double start, double hold,
	              long seed) { }

	/** A live fan: drops stepped incrementally, never re-rolled. */
	static final class Fan {
		final int casterId, targetId;
		final Vec3 origin, fwd;
		final double start;
		final List<ZombieDroplets.Drop> drops;
		/** 0 = in flight, 1 = hit the target ({@code endAt} relative to
		 * the target's position), 2 = ground splat ({@code endAt} in
		 * world space), 3 = ended without a splat. */
		final int[] end;
		/**
		 * Drop age in seconds at resolution, after its delay.
		 */
		final double[] endAge;
		final Vec3[] endAt;
		/**
		 * Last age tested per drop; sub-stepping resumes from here.
		 */
		final double[] checked;

		Fan(int casterId, int targetId, Vec3 origin, Vec3 fwd, double start,
		    List<ZombieDroplets.Drop> drops) {
			this.casterId = casterId;
			this.targetId = targetId;
			this.origin = origin;
			this.fwd = fwd;
			this.start = start;
			this.drops = drops;
			int count = drops.size();
			this.end = new int[count];
			this.endAge = new double[count];
			this.endAt = new Vec3[count];
			this.checked = new double[count];
		}
	}

	/** A travelling spray of arcs to one recipient. */
	record Spray(int casterId, int targetId, Vec3 from, Vec3 to,
	             Vec3 targetAt, double start, double flight,
	             List<ZombieDroplets.Arc> arcs) { }

	/** One Bone Wave front along its ground path. */
	record Wave(int casterId, List<Vec3> path,
	            List<ZombieBoneMath.WaveBone> bones, double start, Vec3 dir,
	            double yaw) { }

	/** The Munchy pair at one caster's palms. */
	static final class Munchy {
		final int casterId;
		/** Times in game ticks. */
		final double appear;
		int targetId;
		/**
		 * All three times stay infinite until FLY, BITE or CLEAR set them.
		 */
		double biteStart = Double.POSITIVE_INFINITY,
				impact = Double.POSITIVE_INFINITY,
				out = Double.POSITIVE_INFINITY;

		Munchy(int casterId, double appear, int targetId) {
			this.casterId = casterId;
			this.appear = appear;
			this.targetId = targetId;
		}
	}

	/** One popped bone fragment; {@code land} is where it comes to rest. */
	record PopBone(ZombieBoneMath.Kind kind, Vec3 chest, Vec3 land,
	               double restX, double restY, double pop, int n) { }

	/** The POP bones of one caster's cast. */
	static final class Club {
		final int casterId;
		final long startTick;
		final List<PopBone> bones = new ArrayList<>();
		double fadeAt = Double.POSITIVE_INFINITY;
		int pinTarget = -1;
		/**
		 * Defaults in ticks until a PIN cue sets them.
		 */
		double pinStart = Double.POSITIVE_INFINITY,
				pinHome = 8, pinRoot = 60;
		/** Coordinate-pin fallback when the pin target isn't loaded. */
		Vec3 pinFallback;

		Club(int casterId, long startTick) {
			this.casterId = casterId;
			this.startTick = startTick;
		}
	}

	/** One radial camera shake. */
	private record Shake(Vec3 at, double start, double radius, double ticks,
	                     double intensity) { }

	/** One caster's stack row on a target. */
	public record Stacks(int casterId, int stacks, boolean immune,
	                     boolean ready, long clearAt) { }

	/** Caster-scoped summon pool state. */
	public record CasterState(int summoned, int stored, long gameTime,
	                          List<ZombieStatePayload.Entry> entries) { }

	private static final List<Marker> MARKERS = new ArrayList<>();
	private static final List<Fan> FANS = new ArrayList<>();
	private static final List<Spray> SPRAYS = new ArrayList<>();
	private static final List<Wave> WAVES = new ArrayList<>();
	private static final Map<Integer, Munchy> MUNCHIES = new HashMap<>();
	private static final List<Club> CLUBS = new ArrayList<>();
	private static final List<Shake> SHAKES = new ArrayList<>();
	/** casterId to last CLEAR tick. */
	private static final Map<Integer, Double> CLEARED = new HashMap<>();
	/** targetId to casterId to stack row. */
	private static final Map<Integer, Map<Integer, Stacks>> STACKS =
			new HashMap<>();
	/**
	 * Entity id to latest tint entry.
	 */
	private static final Map<Integer, ZombieStatePayload.Entry> TINTS =
			new HashMap<>();
	/**
	 * Tinted entity id to master entity id.
	 */
	private static final Map<Integer, Integer> MASTERS = new HashMap<>();
	/** DeadBoy entity id to the casting player's entity id. */
	private static final Map<Integer, Integer> BOY_CASTER = new HashMap<>();

	private static CasterState casterState =
			new CasterState(0, 0, 0L, List.of());
	/** Game time of the last REFUSED cue for the local player. */
	private static long lastRefused = -1L;
	/** Local STATE value (0 none, 1 no sprint, 2 rooted). */
	private static int stateKind = 0;

	private ZombieClient() { }

	private static boolean registered;
	private static ClientLevel activeLevel;

	/**
	 * enter() also calls this, so the first payload registers the listeners; repeat calls do
	 * nothing.
	 */
	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		NeoForge.EVENT_BUS.addListener(ZombieClient::tick);
		NeoForge.EVENT_BUS.addListener(ZombieClient::submit);
		NeoForge.EVENT_BUS.addListener(ZombieVfxBatch::afterLevel);
		NeoForge.EVENT_BUS.addListener(ZombieClient::camera);
		// LOWEST priority makes the root zeroing run after other input handlers have changed the
		// input.
		NeoForge.EVENT_BUS.addListener(
				EventPriority.LOWEST, ZombieClient::movement);
		// Logging out drops every table. Reconnect clears via the
		// activeLevel watch.
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut event) -> clearAll());
		// Queue the baked clips up front.
		ZombieBakedClips.prefetch();
	}

	/** Clears tables on the first use in a new level (reconnect
	 * invalidates prior entity ids) and returns it. */
	private static ClientLevel enter() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return null;
		}
		register();
		// Entity ids from an earlier level mean nothing in the new one, so every table is reset.
		if (level != activeLevel) {
			clearAll();
			activeLevel = level;
		}
		return level;
	}

	// ------------------------------------------------------------ cue intake

	public static void accept(ZombieCuePayload p) {
		ClientLevel level = enter();
		if (level == null || p == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Only the local player's own cues change lastRefused, stateKind or sprinting.
		boolean local = mc.player != null
				&& mc.player.getId() == p.casterId();
		double now = level.getGameTime();
		// A failing cue is logged at debug level and dropped, so one bad payload never leaves the
		// network handler.
		try {
			cue(level, mc, p, local, now);
		} catch (RuntimeException failure) {
			BleachcraftMod.LOGGER.debug("Zombie: cue {}: {}",
					p.kind(), failure.toString());
		}
	}

	private static void cue(ClientLevel level, Minecraft mc,
	                        ZombieCuePayload p, boolean local, double now) {
		int caster = p.casterId();
		switch (p.kind()) {
			case PIN -> {
				Club c = latestClub(caster);
				if (c != null) {
					c.pinTarget = p.targetId();
					c.pinStart = now;
					// pinHome and pinRoot are at least 1 tick, because submitClub divides by
					// pinHome.
					c.pinHome = Math.max(1, p.value(0,
							ZombieKitMath.R_PIN_HOME));
					c.pinRoot = Math.max(1, p.value(2,
							ZombieKitMath.R_PIN_ROOT));
					c.pinFallback = p.to();
					// A pinned club must not fade. BONES and CLEAR also skip clubs whose pinStart
					// is set.
					c.fadeAt = Double.POSITIVE_INFINITY;
				}
			}
			case DROPS -> {
				if (FANS.size() >= MAX_FANS) {
					// The caps evict the oldest instance first.
					FANS.remove(0);
				}
				List<ZombieDroplets.Drop> drops = ZombieDroplets.fan(p.seed(),
						Math.round(p.value(0, 32)),
						p.value(1, 75),
						p.value(2, 7f),
						p.value(3, 16),
						p.value(4, ZombieKitMath.X_SPRAY) / 20.0);
				FANS.add(new Fan(caster, p.targetId(), p.from(),
						ZombieDroplets.aim(p.from(), p.to()), now, drops));
			}
			case ROOT -> {
				Entity e = level.getEntity(p.targetId());
				int pal = p.move() == ZombieCuePayload.Move.SEVERANCE
						|| p.move() == ZombieCuePayload.Move.PASSIVE
						? P_BLOOD : P_KIT;
				// Hold time comes from value 0 in ticks, at least 1, converted to seconds: 20
				// gives 1.0 s. Severance and passive roots use the blood palette.
				marker(MarkerKind.ROOT, caster, p.targetId(),
						e != null ? Vec3.ZERO : p.to(), null, pal,
						ROOT_RADIUS * (float) UnderbellyScale.ring(e),
						now, Math.max(1, p.value(0, 20)) / 20.0, p.seed());
			}
			case SPLAT -> {
				Entity t = level.getEntity(p.targetId());
				Entity c = level.getEntity(caster);
				// The splat is nudged 0.05 toward the caster, or along +Z when the caster isn't
				// loaded.
				Vec3 back = c != null
						? ZombieDroplets.aim(p.to(), c.position())
						: new Vec3(0, 0, 1);
				marker(MarkerKind.SPLAT, caster, p.targetId(),
						t != null ? p.to().subtract(t.position())
								.add(back.scale(0.05)) : p.to(), back,
						P_BLOOD, (float) UnderbellyScale.size(t),
						now, 0, p.seed());
			}
			case REFUSED -> {
				if (local) {
					lastRefused = (long) now;
				}
			}
			case CUT -> marker(MarkerKind.CUT, caster, caster, Vec3.ZERO, null,
					P_BLOOD, CUT_SCALE, now, 0, p.seed());
			case CONVERT -> {
				Entity e = level.getEntity(p.targetId());
				marker(MarkerKind.CONVERT, caster, p.targetId(),
						e != null ? Vec3.ZERO : p.to(), null, P_MODEL,
						(float) UnderbellyScale.size(e), now, 0,
						p.seed());
			}
			case HEAL -> marker(MarkerKind.HEAL, caster, -1, p.from(),
					null, P_MODEL, 1f, now, 0, p.seed());
			case STORE -> {
				Entity e = level.getEntity(p.targetId());
				// STORE starts one tick back, so its ring is already 0.05 s in on the first frame.
				marker(MarkerKind.STORE, caster, p.targetId(),
						e != null ? Vec3.ZERO : p.to(), null, P_MODEL,
						(float) UnderbellyScale.ring(e), now - 1,
						STORE_HOLD, p.seed());
			}
			// SUMMON waits value 0 ticks, negatives taken as 0, minus 2: a value of 10 starts the
			// ring 8 ticks after the cue.
			case SUMMON -> marker(MarkerKind.SUMMON, caster, -1, p.to(),
					null, P_MODEL, 1f,
					now + Math.max(0, p.value(0, 0)) - 2,
					SUMMON_HOLD, p.seed());
			case WAVE -> {
				if (WAVES.size() >= MAX_WAVES) {
					WAVES.remove(0);
				}
				List<Vec3> path = ZombieBoneMath.wavePath(p.from(), p.to(),
						ZombieBoneMath.probe(level));
				// A path with fewer than two points gives no wave; the cap eviction above has
				// already run.
				if (path.size() >= 2) {
					Vec3 dir = ZombieDroplets.aim(p.from(), p.to());
					// The wave is timed from the server's cue time, so eruptions keep their
					// schedule if the cue arrives late. The yaw atan2(-x, -z) is chosen so
					// orientDir(yaw) gives back dir's horizontal direction.
					WAVES.add(new Wave(caster, path,
							ZombieBoneMath.waveBones(p.seed(),
									ZombieBoneMath.length(path)),
							p.gameTime(), dir, Math.atan2(-dir.x, -dir.z)));
				}
			}
			case WAVE_HIT -> {
				Entity t = level.getEntity(p.targetId());
				Wave w = latestWave(caster);
				Vec3 back = w != null
						? w.dir().scale(-1) : backToward(level, caster, p.to());
				// at carries the offset from the entity origin so the
				// hit rides the entity as it moves.
				marker(MarkerKind.WAVE_HIT, caster, p.targetId(),
						t != null ? p.to().subtract(t.position()) : p.to(),
						back, P_KIT, (float) UnderbellyScale.size(t),
						now, 0, p.seed());
			}
			case MUNCHY -> MUNCHIES.put(caster,
					new Munchy(caster, now, p.targetId()));
			case FLY -> {
				Munchy m = MUNCHIES.get(caster);
				if (m != null) {
					if (p.targetId() >= 0) {
						m.targetId = p.targetId();
					}
					// FLY times the bite from the server's cue time, not the local clock. The
					// flight is at least 1 tick. MUNCHY_BITE_SNAP * 20 is 4.8 ticks, so with a
					// 10-tick flight the bite clip starts 5.2 ticks after the cue and snaps shut
					// on arrival.
					double arrival =
							p.gameTime() + Math.max(1, p.value(0, ZombieKitMath.G_FLIGHT));
					// Start the bite so it snaps shut on arrival.
					m.biteStart = arrival - MUNCHY_BITE_SNAP * 20;
				}
			}
			case BITE -> {
				Munchy m = MUNCHIES.get(caster);
				if (m != null) {
					// The bite starts no later than the snap before now.
					if (p.targetId() >= 0) {
						m.targetId = p.targetId();
					}
					// Math.min keeps a bite already scheduled by FLY from moving later. Without a
					// FLY, the bite is backdated 4.8 ticks so the jaws are closed now. The Munchy
					// goes out 3.6 ticks (MUNCHY_OUT_AFTER) after impact.
					m.biteStart = Math.min(m.biteStart,
							now - MUNCHY_BITE_SNAP * 20);
					m.impact = now;
					m.out = now + MUNCHY_OUT_AFTER * 20;
				}
			}
			case SHAKE -> shake(p.to(), now, p.value(0, 16),
					p.value(1, 8),
					p.value(2, 0.3f));
			case POP -> pop(level, p, now);
			case BONES -> {
				// A BONES value below 0.5 fades the resting bones of the matching cast, unless
				// they have been pinned.
				if (p.value(0, 1f) < 0.5f) {
					for (Club c : CLUBS) {
						if (c.casterId == caster
								&& c.startTick == p.startTick()
								&& c.pinStart == Double.POSITIVE_INFINITY) {
							// Fade out the resting bones.
							c.fadeAt = now;
						}
					}
				}
			}
			case STATE -> {
				if (local) {
					stateKind = Math.round(p.value(0, 0));
					// Any non-zero STATE stops the sprint at once. Kind 1 keeps stopping it every
					// tick, and kind 2 also zeroes input in movement().
					if (stateKind != 0 && mc.player != null) {
						mc.player.setSprinting(false);
					}
				}
			}
			case STAIN -> ZombieStains.set(p.targetId(), caster,
					Math.round(p.value(0, 0)), now);
			case SPRAY -> {
				Entity t = level.getEntity(p.targetId());
				int drops = Math.round(p.value(0, 8));
				// Flight is at least 1 tick, in seconds: a value of 10 gives 0.5 s.
				double flight = Math.max(1, p.value(1,
						ZombieKitMath.SPLATTER_FLIGHT)) / 20.0;
				SPRAYS.add(new Spray(caster, p.targetId(), p.from(),
						p.to(), t != null ? t.position() : null, now,
						flight, ZombieDroplets.spray(p.seed(), drops)));
			}
			case CLEAR -> {
				clearCaster(caster, local, now);
				CLEARED.put(caster, now);
			}
			default -> {
			}
		}
	}

	/** Stack-table and staining mirror; non-positive clears the cell. */
	public static void accept(ZombieStacksPayload p) {
		ClientLevel level = enter();
		if (level == null || p == null) {
			return;
		}
		double now = level.getGameTime();
		// A non-positive count removes the cell, and the target's map once it is empty. Stains are
		// still told the count.
		if (p.stacks() <= 0) {
			Map<Integer, Stacks> byCaster = STACKS.get(p.targetId());
			if (byCaster != null) {
				byCaster.remove(p.casterId());
				if (byCaster.isEmpty()) {
					STACKS.remove(p.targetId());
				}
			}
		} else {
			STACKS.computeIfAbsent(p.targetId(), k -> new HashMap<>())
					.put(p.casterId(), new Stacks(p.casterId(), p.stacks(),
							p.immune(), p.ready(), p.clearAt()));
		}
		ZombieStains.fromStacks(p.targetId(), p.casterId(), p.stacks(), now);
	}

	/** Tint and master mirror; caster-scoped packets also replace the
	 * caster state. */
	public static void accept(ZombieStatePayload p) {
		ClientLevel level = enter();
		if (level == null || p == null) {
			return;
		}
		// A caster-scoped packet replaces the whole snapshot, entries included.
		if (p.scope() == ZombieStatePayload.Scope.CASTER) {
			casterState = new CasterState(p.summoned(), p.stored(),
					p.gameTime(), p.entries());
		}
		for (ZombieStatePayload.Entry e : p.entries()) {
			if (e.tint()) {
				TINTS.put(e.entityId(), e);
				// A master is recorded only when the payload carries one. A non-tint entry removes
				// both the tint and the master.
				if (p.masterId() >= 0) {
					MASTERS.put(e.entityId(), p.masterId());
				}
			} else {
				TINTS.remove(e.entityId());
				MASTERS.remove(e.entityId());
			}
		}
	}

	/** POP: launch the fragments from the chest; the burst is a pixel
	 * marker, the bones are DDBC in {@link #submit}. */
	private static void pop(ClientLevel level, ZombieCuePayload p,
	                        double now) {
		int caster = p.casterId();
		if (p.targetId() >= 0) {
			BOY_CASTER.put(p.targetId(), caster);
		}
		Club club = null;
		// Clubs are matched by caster and cast start tick, so several POP cues of one cast add to
		// one club. The last match wins.
		for (Club c : CLUBS) {
			if (c.casterId == caster && c.startTick == p.startTick()) {
				club = c;
			}
		}
		if (club == null) {
			if (CLUBS.size() >= MAX_CLUBS) {
				CLUBS.remove(0);
			}
			club = new Club(caster, p.startTick());
			CLUBS.add(club);
		}
		Vec3 feet = p.to();
		// Bones launch from chest height.
		Vec3 chest = feet.add(0, 1.25, 0);
		long seed = p.seed();
		// floorMod keeps the burst angle in 0..359 degrees even for negative seeds.
		marker(MarkerKind.POP, caster, -1, chest,
				orientDir(Math.floorMod(seed, 360L) * Math.PI / 180),
				P_MODEL, 1f, now, 0, seed);
		// Bone count from the cue; each lands on its own rest spot.
		int bones = Math.round(p.value(1, 4f));
		List<Vec3> spots = ZombieBoneMath.restSpots(feet, seed);
		// The bone count is limited by the rest spots returned. Kinds cycle through POP_KINDS.
		for (int k = 0; k < Math.min(bones, spots.size()); k++) {
			Vec3 land = spots.get(k).add(0, 0.06, 0);
			// Rest yaw follows the direction away from the feet.
			double a = Math.atan2(land.z - feet.z, land.x - feet.x);
			// restX alternates between 0 and π/2 by index. n is the bone's index within the whole
			// club, which staggers the pin hop.
			club.bones.add(new PopBone(
					ZombieBoneMath.POP_KINDS[k % ZombieBoneMath.POP_KINDS.length],
					chest, land,
					Math.PI * 0.5 * (k % 2), a * 2.1, now, club.bones.size()));
		}
	}

	private static Wave latestWave(int casterId) {
		for (int i = WAVES.size() - 1; i >= 0; i--) {
			if (WAVES.get(i).casterId() == casterId) {
				return WAVES.get(i);
			}
		}
		return null;
	}

	private static Club latestClub(int casterId) {
		for (int i = CLUBS.size() - 1; i >= 0; i--) {
			if (CLUBS.get(i).casterId == casterId) {
				return CLUBS.get(i);
			}
		}
		return null;
	}

	/** Direction from {@code from} back toward the caster, or +Z when
	 * the caster isn't loaded. */
	private static Vec3 backToward(ClientLevel level, int casterId, Vec3 from) {
		Entity c = level.getEntity(casterId);
		return c != null ? ZombieDroplets.aim(from, c.position())
				: new Vec3(0, 0, 1);
	}

	private static void marker(MarkerKind kind, int casterId, int entityId,
	                           Vec3 at, Vec3 dir, int palette, float scale,
	                           double start, double hold, long seed) {
		if (MARKERS.size() >= MAX_MARKERS) {
			MARKERS.remove(0);
		}
		// Scale is at least 0.05.
		MARKERS.add(new Marker(kind, casterId, entityId, at, dir, palette,
				Math.max(0.05f, scale), start, hold, seed));
	}

	private static void shake(Vec3 at, double start, double radius,
	                          double ticks, double intensity) {
		if (intensity <= 0 || at == null) {
			return;
		}
		// Shakes with no strength or no position are dropped; radius and duration are at least 1.
		SHAKES.add(new Shake(at, start, Math.max(1, radius),
				Math.max(1, ticks), intensity));
	}

	private static void clearCaster(int casterId, boolean local, double now) {
		Munchy m = MUNCHIES.get(casterId);
		// CLEAR ends the Munchy now, unless it already went out earlier.
		if (m != null && m.out > now) {
			m.out = now;
		}
		for (Club c : CLUBS) {
			if (c.casterId == casterId && c.fadeAt > now
					&& c.pinStart == Double.POSITIVE_INFINITY) {
				c.fadeAt = now;
			}
		}
		// Pending cut markers do not survive the clear.
		MARKERS.removeIf(x -> x.casterId() == casterId
				&& x.kind() == MarkerKind.CUT);
		if (local) {
			stateKind = 0;
		}
	}

	static void clearAll() {
		MARKERS.clear();
		FANS.clear();
		SPRAYS.clear();
		WAVES.clear();
		MUNCHIES.clear();
		CLUBS.clear();
		SHAKES.clear();
		CLEARED.clear();
		STACKS.clear();
		TINTS.clear();
		MASTERS.clear();
		BOY_CASTER.clear();
		ZombieStains.clear();
		ZombieBakedClips.clear();
		casterState = new CasterState(0, 0, 0L, List.of());
		stateKind = 0;
		activeLevel = null;
	}

	// ------------------------------------------------------------ contracts

	/**
	 * Bow visibility override for {@link EromielBowDissolve}: SOLID after
	 * a CLEAR until a newer animation clip starts, HIDDEN while the
	 * entity's Munchy is out before its impact, otherwise null.
	 */
	public static EromielBowDissolve.Frame bowFrame(int entityId, double gameTime) {
		VisionaryAnimationClient.Entry clip =
				VisionaryAnimationClient.getActiveState(entityId, (long) Math.floor(gameTime));
		Double cleared = CLEARED.get(entityId);
		// SOLID holds while no clip started after the CLEAR; a clip starting on the same tick
		// still counts as older.
		if (cleared != null && (clip == null || clip.startGameTime <= cleared)) {
			return EromielBowDissolve.Frame.SOLID;
		}
		Munchy m = MUNCHIES.get(entityId);
		// HIDDEN lasts from appear until the earlier of impact and out; both are infinite until
		// BITE or CLEAR.
		if (m != null && gameTime >= m.appear && gameTime < m.impact
				&& gameTime < m.out) {
			return EromielBowDissolve.Frame.HIDDEN;
		}
		return null;
	}

	/** Highest-stack row for a target, or null. */
	public static Stacks stacks(int targetId) {
		Map<Integer, Stacks> byCaster = STACKS.get(targetId);
		if (byCaster == null) {
			return null;
		}
		Stacks best = null;
		for (Stacks s : byCaster.values()) {
			// On a tie the first row seen wins, and HashMap order is unspecified.
			if (best == null || s.stacks() > best.stacks()) {
				best = s;
			}
		}
		return best;
	}

	/** A specific caster's row on a target, or null. */
	public static Stacks stacks(int targetId, int casterId) {
		Map<Integer, Stacks> byCaster = STACKS.get(targetId);
		return byCaster == null ? null : byCaster.get(casterId);
	}

	/** Tint row for an entity, or null. */
	public static ZombieStatePayload.Entry tint(int entityId) {
		return TINTS.get(entityId);
	}

	/** Master of a tinted entity (-1 if unknown). */
	public static int masterOf(int entityId) {
		Integer m = MASTERS.get(entityId);
		return m == null ? -1 : m;
	}

	/** Latest caster-scoped snapshot. */
	public static CasterState casterState() {
		return casterState;
	}

	/** Game time of the last REFUSED; -1 when none. */
	public static long lastRefused() {
		return lastRefused;
	}

	/** True while the local player is rooted. */
	public static boolean localRooted() {
		return stateKind == 2;
	}

	/** Caster entity id of a dead boy: the nearest player within 6
	 * blocks playing the DDBC shake clip (-1 when unknown). */
	public static int deadBoyCaster(DeadBoyEntity boy) {
		Integer known = BOY_CASTER.get(boy.getId());
		if (known != null) {
			return known;
		}
		if (!(boy.level() instanceof ClientLevel level)) {
			return -1;
		}
		long now = level.getGameTime();
		Player best = null;
		// 36 is 6 blocks squared. Each match tightens the bound, so the closest shaking player
		// wins.
		double bestD = 36;
		for (Player p : level.players()) {
			double d = p.distanceToSqr(boy);
			if (d > bestD) {
				continue;
			}
			VisionaryAnimationClient.Entry clip =
					VisionaryAnimationClient.getActiveState(p.getId(), now);
			if (clip != null
					&& ZombieKitMath.DDBC_SHAKE.name().equals(clip.animationName)) {
				best = p;
				bestD = d;
			}
		}
		// Cache a hit at once, a miss only once the boy is old enough.
		if (best != null || boy.tickCount > 40) {
			// A miss is cached only after 40 ticks (2 s), so a boy seen before its caster's clip
			// starts is not fixed at -1. The cache is wiped once it passes 256 entries.
			if (BOY_CASTER.size() > 256) {
				BOY_CASTER.clear();
			}
			BOY_CASTER.put(boy.getId(), best == null ? -1 : best.getId());
		}
		return best == null ? -1 : best.getId();
	}

	// ------------------------------------------------------------ DDBC state

	/** Reiatsu profile and RGB colour used to tint a caster's DDBC pieces. */
	public record Tint(ReiatsuProfileSnapshot profile, int colour) { }

	public static Tint ddbcTint(ClientLevel level, int casterId) {
		Entity e = level != null && casterId >= 0 ? level.getEntity(casterId) : null;
		if (e instanceof LivingEntity living) {
			try {
				AppearanceVariables v = AppearanceVariables.get(living);
				// The mask keeps RGB only.
				return new Tint(ReiatsuProfileSnapshot.capture(v),
						v.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF);
			} catch (RuntimeException ignored) {
				// Appearance data unavailable; use the fallback tint.
			}
		}
		return new Tint(ReiatsuProfileSnapshot.capture(null), DDBC_BASE);
	}

	// -------------------------------------------------------------- frames

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null) {
			if (activeLevel != null) {
				clearAll();
			}
			return;
		}
		// clearAll leaves activeLevel null, so this clears once per level swap; the next enter()
		// records the new level.
		if (activeLevel != null && level != activeLevel) {
			clearAll();
		}
		double now = level.getGameTime();

		if (stateKind == 1 && mc.player != null) {
			mc.player.setSprinting(false);
		}

		for (Fan f : FANS) {
			stepFan(level, f, now);
		}
		// Fans outlive their start by X_SPRAY + 40 + 50 + 4 ticks. The 40 ticks are the 2 s
		// airborne cap in stepFan, the 50 are GROUND_SPLAT_LEN (2.5 s), and 4 is slack. The
		// X_SPRAY term matches the default delay spread passed to ZombieDroplets.fan.
		FANS.removeIf(f -> now - f.start > ZombieKitMath.X_SPRAY + 40 + 50 + 4);
		// Spray: arcs land within flight plus delay, the splat holds 0.3s.
		SPRAYS.removeIf(s -> now - s.start() > (s.flight() + 1.0 + SPLAT_LEN) * 20 + 4);
		WAVES.removeIf(w -> now - w.start() > w.path().size() + 15.6 + 4);
		// Markers live their life plus 0.1 s, for example CUT: (0.4 + 0.1) * 20 = 10 ticks.
		MARKERS.removeIf(m -> now - m.start() > (life(m) + 0.1) * 20);
		// A Munchy is dropped 7 ticks after it goes out (MUNCHY_OUT is 5 ticks, plus 2). Because
		// out stays infinite until BITE or CLEAR, the 160-tick (8 s) limit is what removes a
		// Munchy that never bites.
		MUNCHIES.values().removeIf(m -> now > m.out + 5 + 2
				|| now - m.appear > 160);
		// Expiry windows, in ticks: 10 is BONES_FADE and 8 is PIN_FADE, each with 2 to spare. A
		// club that never got bones goes after 400 ticks (20 s), and any club goes after 600 (30
		// s).
		CLUBS.removeIf(c -> now > c.fadeAt + 10 + 2
				|| now > c.pinStart + c.pinHome + c.pinRoot + 8 + 2
				|| (c.bones.isEmpty() && now - c.startTick > 400)
				|| now - c.startTick > 600);
		SHAKES.removeIf(s -> now - s.start() > s.ticks());
		// CLEAR entries live 200 ticks (10 s); bowFrame forces SOLID only while the entry exists.
		CLEARED.values().removeIf(t -> now - t > 200);
		// Rows with clearAt at or below 0 never expire here; the others go 40 ticks after clearAt.
		STACKS.values().forEach(m -> m.values().removeIf(s ->
				s.clearAt() > 0 && now > s.clearAt() + 40));
		// Emptied target maps are removed so stacks(targetId) returns null instead of scanning
		// nothing.
		STACKS.values().removeIf(Map::isEmpty);
		ZombieStains.tick(level);
	}

	private static double life(Marker m) {
		return switch (m.kind()) {
			case CUT -> CUT_LEN;
			case SPLAT, SPRAY_SPLAT -> SPLAT_LEN;
			case GROUND_SPLAT -> GROUND_SPLAT_LEN;
			case WAVE_HIT -> WAVE_HIT_LEN;
			case CONVERT -> CONVERT_LEN;
			case ROOT -> m.hold() + ROOT_OUT;
			case HEAL -> HEAL_FLY + HEAL_ABSORB;
			case STORE, SUMMON -> RING_IN + m.hold() + RING_OUT;
			case POP -> POP_LEN;
		};
	}

	/** Steps one fan's unresolved drops: a drop that hits the target
	 * freezes at the hit point (anchored to the target); one that hits
	 * ground freezes there; one still airborne after 2s ends unseen. */
	private static void stepFan(ClientLevel level, Fan f, double now) {
		Entity target = f.targetId >= 0 ? level.getEntity(f.targetId) : null;
		// The box is widened by 0.15 so near misses still count as body hits. A dead or unloaded
		// target gives no box, so its drops can only reach the ground or time out.
		AABB body = target != null && target.isAlive()
				? target.getBoundingBox().inflate(0.15) : null;
		for (int i = 0; i < f.drops.size(); i++) {
			if (f.end[i] != 0) {
				continue;
			}
			ZombieDroplets.Drop d = f.drops.get(i);
			// Age is in seconds, counted from this drop's own delay, so drops of one fan leave at
			// staggered times.
			double age = (now - f.start) / 20.0 - d.delay();
			if (age <= 0) {
				continue;
			}
			double from = f.checked[i];
			// The span since the last checked age is sampled in four sub-steps, so a fast drop
			// cannot pass through a body or a thin floor between ticks. For example, checked 0.5
			// and age 0.6 test 0.525, 0.55, 0.575 and 0.6.
			for (int s = 1; s <= 4; s++) {
				double a = from + (age - from) * s / 4.0;
				Vec3 p = ZombieDroplets.at(d, f.origin, f.fwd, a);
				if (body != null && body.contains(p)) {
					f.end[i] = 1;
					f.endAge[i] = a;
					// The hit point is stored relative to the target, so buildBatch can redraw the
					// splat on the target as it moves.
					f.endAt[i] = p.subtract(target.position());
					break;
				}
				double ground = groundUnder(level, p);
				if (!Double.isNaN(ground)) {
					// Floor-splat drops leave a ground splat; the rest
					// just end.
					f.end[i] = d.floorSplat() ? 2 : 3;
					f.endAge[i] = a;
					f.endAt[i] = new Vec3(p.x, ground + 0.02, p.z);
					break;
				}
				// This 2 s cap matches the in-flight draw cutoff in buildBatch and the 40-tick
				// term in the fan expiry.
				if (a > 2.0) {
					f.end[i] = 3;
					f.endAge[i] = a;
					break;
				}
			}
			// The next tick resumes sub-stepping from here; resolved drops are skipped by the end
			// check above.
			f.checked[i] = age;
		}
	}

	/** Top y of the collision shape at the point, or NaN when the point
	 * is above it, in empty space or the chunk is unloaded. */
	private static double groundUnder(ClientLevel level, Vec3 p) {
		BlockPos pos = BlockPos.containing(p);
		if (!level.isLoaded(pos)) {
			return Double.NaN;
		}
		VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
		if (shape.isEmpty()) {
			return Double.NaN;
		}
		double top = pos.getY() + shape.max(Direction.Axis.Y);
		// A point in the empty upper part of a cell does not count as ground. For a bottom slab,
		// top is y + 0.5, and a drop at y + 0.7 keeps falling.
		return p.y <= top ? top : Double.NaN;
	}

	// ----------------------------------------------------------- movement

	/** While rooted: every key zeroed and sprinting stopped. */
	private static void movement(MovementInputUpdateEvent event) {
		if (!(event.getEntity() instanceof LocalPlayer player) || !player.isAlive()) {
			return;
		}
		if (stateKind != 2) {
			return;
		}
		ClientInput input = event.getInput();
		if (input == null) {
			return;
		}
		// Clearing the keys alone leaves the move vector, so both are zeroed.
		input.keyPresses = Input.EMPTY;
		LichtSchildRushClient.zeroMoveVector(input);
		player.setSprinting(false);
	}

	/** Camera shake: view-angle offsets summed over live shakes, scaled
	 * by distance falloff and a quadratic ramp-out. */
	private static void camera(ViewportEvent.ComputeCameraAngles event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.isPaused() || SHAKES.isEmpty()) {
			return;
		}
		double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
		if (strength <= 0) {
			return;
		}
		double now = mc.level.getGameTime()
				+ mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 eye = event.getCamera().position();
		double amplitude = 0;
		for (Shake s : SHAKES) {
			double age = now - s.start();
			if (age < 0 || age > s.ticks()) {
				continue;
			}
			// Falloff is linear: at half the radius the shake is half as strong, and beyond the
			// radius it is zero.
			double fall = Math.clamp(1 - eye.distanceTo(s.at()) / s.radius(), 0, 1);
			// Decay: intensity runs to zero across the full window.
			double k = 1 - age / s.ticks();
			// The ramp-out is quadratic: halfway through the window k is 0.5 and the shake is 0.25
			// of intensity.
			amplitude += s.intensity() * k * k * fall;
		}
		if (amplitude <= 1.0e-4) {
			return;
		}
		// Using partial-tick time keeps the wobble smooth between ticks.
		double w = now * 4.5;
		// Capped at 3 degrees; the config strength scales the amplitude.
		double degrees = Math.min(3.0,
				amplitude * 3.0 * strength);
		// Example: intensity 0.3 at the centre, age 0 and strength 1 give 0.9 degrees. Pitch, yaw
		// and roll use different frequencies, so they never move in step.
		event.setPitch(event.getPitch() + (float) (Math.sin(w * 1.7 + 1.0) * degrees));
		event.setYaw(event.getYaw() + (float) (Math.sin(w * 1.3) * degrees));
		// Lighter roll.
		event.setRoll(event.getRoll() + (float) (Math.sin(w * 1.1 + 2.0) * degrees * 0.4));
	}

	// ============================================================ VFX

	/** True while any pixel-layer instance is live. */
	static boolean hasPixelVisuals() {
		return !MARKERS.isEmpty() || !FANS.isEmpty() || !SPRAYS.isEmpty()
				|| !WAVES.isEmpty() || !ZombieStains.isEmpty();
	}

	private static int[] palette(
			ClientLevel level, int casterId, String model, int choice) {
		return switch (choice) {
			case P_BLOOD -> ZombieModels.BLOOD;
			case P_KIT -> ZombieModels.palette(
					model, ZombieModels.reiatsu(level, casterId), true, false);
			default -> ZombieModels.palette(
					model, ZombieModels.reiatsu(level, casterId), false, false);
		};
	}

	private static void show(ClientLevel level, int casterId, String model,
			String clip, double seconds, boolean loop, Vec3 at,
			Quaternionf rot, float scale, int paletteChoice,
			float fade) {
		ZombieVfxBatch.model(model, clip, seconds, loop, at, rot,
				scale, palette(level, casterId, model, paletteChoice), fade,
				paletteChoice == P_BLOOD ? 0 : ZombieModels.look(model).glow());
	}

	/** Builds this frame's pixel batch from the live instances. */
	static void buildBatch(ClientLevel level, double now, float partial) {
		Vec3 cam = new Vec3(ZombieVfxBatch.camX, ZombieVfxBatch.camY, ZombieVfxBatch.camZ);
		double maxSq = RENDER_DISTANCE * RENDER_DISTANCE;

		for (Marker m : MARKERS) {
			double age = (now - m.start()) / 20.0;
			if (age < 0) {
				continue;
			}
			Entity e = m.entityId() >= 0 ? level.getEntity(m.entityId()) : null;
			Vec3 base = e != null ? e.getPosition(partial).add(m.at()) : m.at();
			// Instances more than 160 blocks from the camera are skipped.
			if (base.distanceToSqr(cam) > maxSq) {
				continue;
			}
			switch (m.kind()) {
				case SPLAT, SPRAY_SPLAT -> {
					if (age < SPLAT_LEN) {
						show(level, m.casterId(), "zb_blood_splat", "splat", age, false,
								base, orient(m.dir()), m.scale(), P_BLOOD, 1f);
					}
				}
				case GROUND_SPLAT -> {
					// Fade out from 1.5s to the clip end.
					float fade = (float) Math.max(0, 1
							- Math.max(0, age - 1.5) / (GROUND_SPLAT_LEN - 1.5));
					// Example: at age 2.0 the fade is 1 - 0.5 / 1.0 = 0.5. Clip time is clamped to
					// 2.49 s so the last frame holds.
					if (age < GROUND_SPLAT_LEN) {
						show(level, m.casterId(), "zb_blood_splat", "splat_ground",
								Math.min(age, GROUND_SPLAT_LEN - 0.01), false,
								base, orient(m.dir()), m.scale(), P_BLOOD, fade);
					}
				}
				case WAVE_HIT -> {
					if (age < WAVE_HIT_LEN) {
						show(level, m.casterId(), "zb_bone_wave_hit", "hit", age, false,
								base, orient(m.dir()), m.scale(), P_KIT, 1f);
					}
				}
				case CONVERT -> {
					if (age < CONVERT_LEN) {
						show(level, m.casterId(), "zb_convert_burst", "convert",
								age, false, base, null, m.scale(), P_MODEL, 1f);
					}
				}
				case CUT -> {
					// The blood cut sits just in front of the caster's
					// side -1 palm.
					if (e == null || e.isInvisible() || age >= CUT_LEN) {
						break;
					}
					Vec3 face = facing(e, partial);
					show(level, m.casterId(), "zb_blood_cut", "cut", age, false,
							palm(e, -1, partial).add(face.scale(0.02)),
							orient(face), m.scale(), P_BLOOD, 1f);
				}
				case ROOT -> ring(level, m.casterId(), "zb_root_ring",
						"root_in", "root_hold", "root_out", ROOT_IN, ROOT_OUT,
						base.add(0, 0.02, 0), age, m.hold(), m.scale(),
						m.palette(), true);
				case HEAL -> heal(level, m, age, partial);
				case STORE, SUMMON -> ring(level, m.casterId(), "zb_summon_ring",
						"summon_in", "summon_hold", "summon_out", RING_IN, RING_OUT,
						base.add(0, 0.02, 0), age, RING_IN + m.hold(), m.scale(),
						P_MODEL, false);
				case POP -> {
					if (age < POP_LEN) {
						show(level, m.casterId(), "zb_bone_pop", "pop",
								age, false, base, orient(m.dir()), 1f, P_MODEL, 1f);
					}
				}
			}
		}

		for (Fan f : FANS) {
			if (f.origin.distanceToSqr(cam) > maxSq) {
				continue;
			}
			Entity target = f.targetId >= 0 ? level.getEntity(f.targetId) : null;
			double aimYaw = Math.atan2(-f.fwd.x, -f.fwd.z);
			Vec3 back = f.fwd.scale(-1);
			for (int i = 0; i < f.drops.size(); i++) {
				ZombieDroplets.Drop d = f.drops.get(i);
				double age = (now - f.start) / 20.0 - d.delay();
				if (age < 0) {
					continue;
				}
				// A resolved drop shows its splat from its end age on; earlier frames still draw
				// it in flight.
				if (f.end[i] != 0 && age >= f.endAge[i]) {
					double after = age - f.endAge[i];
					if (f.end[i] == 1 && after < SPLAT_LEN) {
						// If the target is gone, the splat falls back to the fan origin.
						Vec3 at = target != null
								? target.getPosition(partial).add(f.endAt[i]) : f.origin;
						// Spawn just off the body along the approach.
						show(level, f.casterId, "zb_blood_splat", "splat",
								after, false, at.add(back.scale(0.05)), orient(back),
								(float) d.size(), P_BLOOD, 1f);
					} else if (f.end[i] == 2 && after < GROUND_SPLAT_LEN) {
						// Ground splat size is 0.4 + 0.4 * (size - 0.5): size 0.5 gives 0.4 and
						// size 1.0 gives 0.6.
						float fade = (float) Math.max(0, 1
								- Math.max(0, after - 1.5) / (GROUND_SPLAT_LEN - 1.5));
						// One ground splat per drop, yawed along the fan.
						show(level, f.casterId, "zb_blood_splat", "splat_ground",
								Math.min(after, GROUND_SPLAT_LEN - 0.01), false,
								f.endAt[i], orientYaw(aimYaw + d.yaw()),
								(float) (0.4 + 0.4 * (d.size() - 0.5)), P_BLOOD, fade);
					}
					continue;
				}
				// Drops are not drawn past 2s.
				if (age > 2.0) {
					continue;
				}
				show(level, f.casterId, "zb_blood_drop", d.clip(), age, true,
						ZombieDroplets.at(d, f.origin, f.fwd, age),
						orient(ZombieDroplets.direction(d, f.fwd, age)),
						(float) d.size(), P_MODEL, 1f);
			}
		}

		for (Spray s : SPRAYS) {
			Entity t = s.targetId() >= 0 ? level.getEntity(s.targetId()) : null;
			// The end point follows the target's movement since the cue: to + (position now -
			// position at cue).
			Vec3 to = t != null && s.targetAt() != null
					? s.to().add(t.getPosition(partial).subtract(s.targetAt())) : s.to();
			if (to.distanceToSqr(cam) > maxSq) {
				continue;
			}
			Vec3 back = ZombieDroplets.aim(to, s.from());
			for (ZombieDroplets.Arc a : s.arcs()) {
				// u is flight progress from 0 to 1 after the arc's own delay in seconds.
				double u = ((now - s.start()) / 20.0 - a.delay()) / s.flight();
				if (u < 0) {
					continue;
				}
				if (u < 1) {
					// Orient each drop along the arc tangent.
					Vec3 p0 = ZombieDroplets.arcAt(a, s.from(), to, Math.max(0, u - 0.04));
					Vec3 p1 = ZombieDroplets.arcAt(a, s.from(), to, Math.min(1, u + 0.04));
					show(level, s.casterId(), "zb_blood_drop", a.clip(), u * s.flight(),
							true, ZombieDroplets.arcAt(a, s.from(), to, u),
							orient(p1.subtract(p0)), (float) a.size(), P_MODEL, 1f);
				} else {
					double after = (u - 1.0) * s.flight();
					// The landing splat is pulled 0.32 back toward the source.
					if (after < SPLAT_LEN) {
						show(level, s.casterId(), "zb_blood_splat", "splat", after, false,
								ZombieDroplets.arcEnd(a, s.from(), to).add(back.scale(0.32)),
								orient(back), (float) (a.size() * 0.8), P_BLOOD, 1f);
					}
				}
			}
		}

		for (Wave w : WAVES) {
			// Waves are culled by their first path point.
			if (w.path().get(0).distanceToSqr(cam) > maxSq) {
				continue;
			}
			// right is dir turned 90 degrees in the horizontal plane.
			Vec3 right = new Vec3(-w.dir().z, 0, w.dir().x);
			for (ZombieBoneMath.WaveBone b : w.bones()) {
				double a = (now - w.start() - b.eruptTicks()) / 20.0;
				if (a < 0 || a >= CRACK_LEN) {
					continue;
				}
				Vec3 foot = ZombieBoneMath.along(w.path(), b.s()).add(right.scale(b.lateral()));
				// A crack fades over the last 0.2 s of CRACK_LEN; at 0.3 s the fade is 0.5.
				float fade = (float) Math.max(0, 1
						- Math.max(0, a - (CRACK_LEN - 0.2)) / 0.2);
				show(level, w.casterId(), "zb_bone_wave_crack", "crack", a, false,
						foot.add(0, 0.02, 0), orientYaw(w.yaw() + b.yawJitter()),
						(float) (b.length() / 1.4), P_KIT, fade);
			}
		}

		// Stains go last.
		ZombieStains.buildBatch(level, now, partial);
	}

	/** open/hold/close ring shared by ROOT and SUMMON/STORE. */
	private static void ring(ClientLevel level, int casterId, String model,
			String in, String loop, String out, double inLen, double outLen,
			Vec3 at, double age, double hold, float scale, int palette, boolean holdFromIn) {
		// The hold argument is the end of the hold phase, measured from the ring start. ROOT
		// passes its hold, and STORE and SUMMON pass RING_IN + hold, matching life(). For example,
		// STORE with a 0.6 hold opens for 0.3 s, loops until 0.9 s and closes by 1.2 s.
		if (age < 0) {
			return;
		}
		// Phase picked from age: in, looping hold, out.
		if (age < inLen) {
			show(level, casterId, model, in, age, false, at, null, scale, palette, 1f);
		} else if (age < hold) {
			show(level, casterId, model, loop, age - inLen, true, at, null, scale, palette, 1f);
		} else if (age < hold + outLen) {
			show(level, casterId, model, out, age - hold, false, at, null, scale, palette, 1f);
		}
	}

	private static void heal(ClientLevel level, Marker m, double age, float partial) {
		Entity caster = level.getEntity(m.casterId());
		if (caster == null) {
			return;
		}
		// Motes fly to 70% of the caster's height.
		Vec3 chest = caster.getPosition(partial).add(0, caster.getBbHeight() * 0.7, 0);
		Vec3 from = m.at();
		if (age < HEAL_FLY) {
			double u = age / HEAL_FLY;
			Vec3 p = arc(from, chest, u, 0.8);
			// The tangent samples sit 0.03 either side.
			Vec3 q = arc(from, chest, Math.min(1, u + 0.03), 0.8);
			Vec3 r = arc(from, chest, Math.max(0, u - 0.03), 0.8);
			show(level, m.casterId(), "zb_heal_motes", "stream", age, true, p,
					orient(q.subtract(r)), 1f, P_MODEL, 1f);
		} else if (age < HEAL_FLY + HEAL_ABSORB) {
			show(level, m.casterId(), "zb_heal_motes", "absorb", age - HEAL_FLY, false,
					chest, orient(ZombieDroplets.aim(from, chest)), 1f, P_MODEL, 1f);
		}
	}

	private static Vec3 arc(Vec3 a, Vec3 b, double u, double apex) {
		// The sine bump peaks at apex height when u is 0.5 and is zero at both ends.
		return a.add(b.subtract(a).scale(u)).add(0, apex * Math.sin(Math.PI * u), 0);
	}

	static final double RENDER_DISTANCE = 160;

	// ----------------------------------------------------------- baked DDBC

	/** Bakes pending clips, then submits the wave bones, the popped
	 * bones and the Munchy pairs as DDBC meshes. */
	private static void submit(SubmitCustomGeometryEvent event) {
		SubmitNodeCollector collector = event.getSubmitNodeCollector();
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		// Pending clips are baked before the early return, so they are ready before anything needs
		// them.
		if (ZombieBakedClips.hasPending()) {
			ZombieBakedClips.bakePending(collector, camera);
		}
		if (WAVES.isEmpty() && CLUBS.isEmpty() && MUNCHIES.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || camera == null) {
			return;
		}
		try {
			float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
			double now = level.getGameTime() + partial;
			Vec3 cam = camera.pos;
			// One tint lookup per caster per frame.
			Map<Integer, Tint> tints = new HashMap<>();
			for (Wave w : WAVES) {
				submitWave(level, w, now, cam, collector, tints);
			}
			for (Club c : CLUBS) {
				submitClub(level, c, now, partial, cam, collector, tints);
			}
			for (Munchy m : MUNCHIES.values()) {
				submitMunchy(level, m, now, partial, cam, collector, tints);
			}
		} catch (RuntimeException | LinkageError failure) {
			BleachcraftMod.LOGGER.debug("Zombie: DDBC pieces: {}", failure.toString());
		}
	}

	/**
	 * The pose stays identity; the whole transform comes through the per-bone function.
	 */
	private static final PoseStack.Pose IDENTITY = new PoseStack().last();

	/** One rigid DDBC piece placed by a camera-relative matrix. */
	private static void piece(DdbcMeshes.Creature creature, Matrix4f m, Tint tint,
			float alpha, SubmitNodeCollector collector) {
		// The matrix's translation is camera-relative, so its squared length is the squared
		// distance to the camera.
		double dsq = m.m30() * m.m30() + m.m31() * m.m31() + m.m32() * m.m32();
		if (dsq > RENDER_DISTANCE * RENDER_DISTANCE) {
			return;
		}
		// Every bone of the piece gets the same matrix.
		DdbcMeshes.submit(creature, IDENTITY, bone -> m, false, tint.profile(),
				tint.colour(), alpha, collector, DDBC_ORDER, dsq);
	}

	private static void submitWave(ClientLevel level, Wave w, double now, Vec3 cam,
			SubmitNodeCollector collector, Map<Integer, Tint> tints) {
		Tint tint = tints.computeIfAbsent(w.casterId(), id -> ddbcTint(level, id));
		Vec3 right = new Vec3(-w.dir().z, 0, w.dir().x);
		double lean = ZombieBoneMath.LEAN;
		for (ZombieBoneMath.WaveBone b : w.bones()) {
			// {height, alpha}, or null when the bone isn't standing.
			double[] stand = ZombieBoneMath.stand(b.length(),
					(now - w.start() - b.eruptTicks()) / 20.0);
			if (stand == null) {
				continue;
			}
			double h = stand[0];
			Vec3 foot = ZombieBoneMath.along(w.path(), b.s()).add(right.scale(b.lateral()));
			// The bone centre lies along its lean: h * sin(lean) forward and h * cos(lean) up from
			// the foot.
			Vec3 c = foot.add(w.dir().scale(Math.sin(lean) * Math.max(0, h)))
					.add(0, h * Math.cos(lean), 0).subtract(cam);
			Matrix4f m = new Matrix4f().translation((float) c.x, (float) c.y, (float) c.z)
					.rotateY((float) (w.yaw() + b.yawJitter())).rotateX((float) -lean)
					.rotateZ((float) (Math.PI / 2)).scale((float) (b.length() / 0.29));
			piece(b.rib() ? DdbcMeshes.Creature.BONE_RIB : DdbcMeshes.Creature.BONE_STICK,
					m, tint, (float) stand[1], collector);
		}
	}

	/** Popped bones: fly from the chest to their rest spots, then either
	 * fade where they lie or hop onto the pin target. */
	private static void submitClub(ClientLevel level, Club club, double now, float partial,
			Vec3 cam, SubmitNodeCollector collector, Map<Integer, Tint> tints) {
		Tint tint = tints.computeIfAbsent(club.casterId, id -> ddbcTint(level, id));
		Entity target = club.pinTarget >= 0 ? level.getEntity(club.pinTarget) : null;
		// A coordinate pin sits one block below the cue point.
		Vec3 pinFeet = target != null ? target.getPosition(partial)
				: club.pinFallback != null ? club.pinFallback.add(0, -1, 0) : null;
		// Pin spots scale with the target's size.
		double kw = target != null ? clampK(target.getBbWidth() / 0.6) : 1;
		// Pin spots are sized against a 0.6 x 1.8 player box, so a player gives 1. The factors are
		// clamped to 0.25..12.
		double kh = target != null ? clampK(target.getBbHeight() / 1.8) : 1;
		for (PopBone b : club.bones) {
			double t = (now - b.pop()) / 20.0;
			if (t < 0) {
				continue;
			}
			// Bones take 0.42 s from the chest to their rest spot.
			double fly = t / 0.42;
			float alpha = 1f;
			Vec3 pos;
			double rx, ry, rz;
			// The pin takes precedence over flight and rest. Without a loaded target or a
			// fallback, bones keep their flight or rest pose.
			if (now >= club.pinStart && pinFeet != null) {
				// Each bone starts its hop 0.08 ticks after the previous one, by its index n;
				// pinHome is at least 1 tick, so this never divides by zero.
				double lift = (now - club.pinStart - 0.08 * b.n()) / Math.max(1, club.pinHome);
				double u = ZombieBoneMath.smooth(lift);
				// The hop peaks 0.6 blocks up halfway through pinHome.
				double hop = 0.6 * Math.sin(Math.PI
						* Math.clamp((now - club.pinStart) / Math.max(1, club.pinHome), 0.0, 1.0));
				double[] spot = ZombieBoneMath.pinSpot(b.n(), kw, kh);
				Vec3 pinP = pinFeet.add(spot[0], spot[1], spot[2]);
				pos = b.land().add(pinP.subtract(b.land()).scale(u)).add(0, hop, 0);
				rx = b.restX() * (1 - u);
				ry = b.restY() + (spot[3] - b.restY()) * u;
				rz = 0.35 * u;
				// Pinned bones fade over PIN_FADE (0.4 s) once pinHome + pinRoot ticks have passed
				// since the pin. With the defaults 8 + 60 this starts at tick 68, matching the
				// club expiry.
				double after = (now - club.pinStart - club.pinHome - club.pinRoot) / 20.0;
				if (after > 0) {
					alpha = (float) Math.max(0, 1 - after / PIN_FADE);
				}
			} else if (fly < 1) {
				double u = Math.clamp(fly, 0.0, 1.0);
				// The lift is 1.2 * sin(πu) * (1 - 0.3u); at u = 0.5 that is 1.02 blocks above the
				// straight line.
				pos = new Vec3(Mth.lerp(u, b.chest().x, b.land().x),
						Mth.lerp(u, b.chest().y, b.land().y)
								+ 1.2 * Math.sin(Math.PI * u) * (1 - u * 0.3),
						Mth.lerp(u, b.chest().z, b.land().z));
				rx = b.restX() * u + 9 * u;
				ry = b.restY() + 6 * u;
				rz = 4 * u;
			} else {
				pos = b.land();
				rx = b.restX();
				ry = b.restY();
				rz = 0;
				// fadeAt only affects bones already at rest; the fade takes BONES_FADE (0.5 s).
				if (now > club.fadeAt) {
					alpha = (float) Math.max(0, 1 - (now - club.fadeAt) / 20.0 / BONES_FADE);
				}
			}
			if (alpha <= 0) {
				continue;
			}
			Vec3 c = pos.subtract(cam);
			Matrix4f m = new Matrix4f().translation((float) c.x, (float) c.y, (float) c.z)
					.rotateY((float) ry).rotateX((float) rx).rotateZ((float) rz).scale(1.5f);
			DdbcMeshes.Creature creature = switch (b.kind()) {
				case RIB -> DdbcMeshes.Creature.BONE_RIB;
				case SKULL_BIT -> DdbcMeshes.Creature.BONE_SKULL_BIT;
				default -> DdbcMeshes.Creature.BONE_STICK;
			};
			piece(creature, m, tint, alpha, collector);
		}
	}

	/** One Munchy at each palm: form, chomp until the bite, then bite
	 * and fade out. */
	private static void submitMunchy(ClientLevel level, Munchy m, double now, float partial,
			Vec3 cam, SubmitNodeCollector collector, Map<Integer, Tint> tints) {
		Entity caster = level.getEntity(m.casterId);
		if (caster == null || caster.isInvisible()) {
			return;
		}
		double age = (now - m.appear) / 20.0;
		if (age < 0) {
			return;
		}
		// The Munchy fades in over 0.2 s.
		float alpha = (float) Math.min(1, ZombieBoneMath.smooth(age / 0.2));
		if (now > m.out) {
			// It fades out over MUNCHY_OUT (0.25 s) after out.
			alpha *= (float) Math.max(0, 1 - (now - m.out) / 20.0 / MUNCHY_OUT);
		}
		if (alpha <= 0.002f) {
			return;
		}
		Entity target = m.targetId >= 0 ? level.getEntity(m.targetId) : null;
		Tint tint = tints.computeIfAbsent(m.casterId, id -> ddbcTint(level, id));
		for (int side : new int[] {-1, 1}) {
			Vec3 palm = palm(caster, side, partial);
			Vec3 face = target != null
					? target.getPosition(partial).add(0, target.getBbHeight() * 0.6, 0).subtract(palm)
					: facing(caster, partial);
			double yaw = Math.atan2(-face.x, -face.z);
			boolean loop = false;
			String clip;
			double t;
			if (age < MUNCHY_FORM) {
				clip = "munchy_form";
				t = age;
			} else if (now < m.biteStart) {
				// biteStart stays infinite until FLY or BITE, so the chomp loops until then. The
				// two sides are offset by 0.085 s.
				clip = "munchy_chomp";
				// The two sides chomp slightly out of phase.
				t = age - MUNCHY_FORM + (side < 0 ? 0.085 : 0);
				loop = true;
			} else {
				clip = "munchy_bite";
				// Bite clip time runs from biteStart, which can lie before the BITE cue.
				t = (now - m.biteStart) / 20.0;
			}
			Map<String, Matrix4f> bones = munchyPose(clip, t, loop);
			if (bones == null) {
				continue;
			}
			boolean placeOnly = !"munchy_form".equals(clip);
			Vec3 c = palm.subtract(cam);
			Matrix4f holder = new Matrix4f().translation((float) c.x, (float) c.y, (float) c.z)
					.rotateY((float) yaw);
			double dsq = c.lengthSqr();
			DdbcMeshes.submit(DdbcMeshes.Creature.MUNCHY, IDENTITY, bone -> {
				Matrix4f local = bones.get(bone);
				if (local == null) {
					return null;
				}
				return new Matrix4f(holder).mul(placeOnly ? DdbcLocators.placeOnly(local) : local);
			}, false, tint.profile(), tint.colour(), alpha, collector, DDBC_ORDER, dsq);
		}
	}

	/** Locator tables per baked Munchy clip. */
	private static final Map<ZombieBakedClips.Baked, DdbcLocators.Table> MUNCHY_TABLES =
			new HashMap<>();

	/** Bone matrices of a Munchy clip at {@code seconds}, blended between
	 * the two nearest baked steps; null while the clip isn't baked. */
	private static Map<String, Matrix4f> munchyPose(String clip, double seconds, boolean loop) {
		ZombieBakedClips.Baked baked = ZombieBakedClips.get("munchy", clip);
		if (baked == null || baked.empty()) {
			return null;
		}
		// The locator table is built once per baked clip instance.
		DdbcLocators.Table table = MUNCHY_TABLES.computeIfAbsent(baked, key -> {
			List<DdbcLocators.Cube> cubes = new ArrayList<>();
			for (ZombieBakedClips.Cube c : key.cubes()) {
				cubes.add(new DdbcLocators.Cube(c.first(), c.count(), c.bone()));
			}
			return new DdbcLocators.Table(List.copyOf(cubes), key.box(), key.vertices());
		});
		int[] pair = new int[2];
		float[] blend = new float[1];
		// stepAt fills the two nearest step indices and the weight, and each value is blended
		// linearly between them.
		baked.stepAt(seconds, loop, pair, blend);
		float[] a = baked.steps()[pair[0]];
		float[] b = baked.steps()[pair[1]];
		float[] xyz = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			xyz[i] = a[i] + (b[i] - a[i]) * blend[0];
		}
		Map<String, Matrix4f> out = new HashMap<>();
		DdbcLocators.poses(xyz, table, out);
		return out;
	}

	/** World-space palm point of the caster's {@code side} hand (-1 or
	 * 1); in first person it sits in front of the camera. */
	static Vec3 palm(Entity caster, int side, float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (caster == mc.player && mc.options.getCameraType().isFirstPerson()) {
			Vec3 look = caster.getViewVector(partial);
			Vec3 flat = new Vec3(look.x, 0, look.z);
			// Looking straight up or down leaves no horizontal part, so +Z is used instead of
			// normalizing zero.
			flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
			Vec3 right = new Vec3(-flat.z, 0, flat.x);
			return caster.getEyePosition(partial).add(look.scale(0.7))
					.add(right.scale(0.32 * side)).add(0, -0.28, 0);
		}
		// In third person the offsets scale with height over 1.8, so a player-sized box gives 1.
		double k = caster.getBbHeight() / 1.8;
		Vec3 f = facing(caster, partial);
		Vec3 right = new Vec3(-f.z, 0, f.x);
		return caster.getPosition(partial).add(0, 1.3 * k, 0).add(f.scale(0.45 * k))
				.add(right.scale(0.38 * k * side));
	}

	/** Horizontal facing: body yaw, or head yaw for the local player in
	 * first person. */
	static Vec3 facing(Entity e, float partial) {
		float yaw = e instanceof LivingEntity living
				? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
				: Mth.rotLerp(partial, e.yRotO, e.getYRot());
		Minecraft mc = Minecraft.getInstance();
		// The first-person local player uses view yaw, so the cut and the Munchy follow the
		// camera.
		if (e == mc.player && mc.options.getCameraType().isFirstPerson()) {
			yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
		}
		double r = Math.toRadians(yaw);
		// Yaw 0 gives +Z and yaw 90 gives -X.
		return new Vec3(-Math.sin(r), 0, Math.cos(r));
	}

	private static double clampK(double k) {
		// Non-finite or non-positive factors become 1.
		return Math.max(0.25, Math.min(12.0, Double.isFinite(k) && k > 0 ? k : 1.0));
	}

	static Vec3 orientDir(double yaw) {
		// Yaw 0 gives -Z.
		return new Vec3(-Math.sin(yaw), 0, -Math.cos(yaw));
	}

	static Quaternionf orientYaw(double yaw) {
		return new Quaternionf().rotationY((float) yaw);
	}

	/** Rotation whose +Z axis points against {@code dir}; identity for null. */
	static Quaternionf orient(Vec3 dir) {
		if (dir == null) {
			return new Quaternionf();
		}
		// +Z is the reverse of dir; a near-zero dir gives +Z.
		Vec3 z = dir.lengthSqr() < 1.0e-9 ? new Vec3(0, 0, 1) : dir.normalize().scale(-1);
		// Near vertical, the helper axis switches to X, because crossing with Y would give
		// near-zero.
		Vec3 up = Math.abs(z.y) > 0.985 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 x = up.cross(z).normalize();
		Vec3 y = z.cross(x);
		Matrix3f m = new Matrix3f((float) x.x, (float) x.y, (float) x.z,
				(float) y.x, (float) y.y, (float) y.z,
				(float) z.x, (float) z.y, (float) z.z);
		return new Quaternionf().setFromNormalized(m);
	}
}
