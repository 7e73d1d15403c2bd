package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.shinso.ShinsoBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoClientCasts;
import net.mcreator.bleachcraft.ability.shinso.ShinsoLight;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMotion;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoState;
import net.mcreator.bleachcraft.ability.shinso.ShinsoTracks;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.shinso.ShinsoClipClock;
import net.mcreator.bleachcraft.client.render.shinso.ShinsoSwordRenderer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.ShinsoMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client-side presenter for Shinso moves.
 *
 * Nothing here draws directly. Each frame it builds a move's light
 * ({@link ShinsoMotion#buildFx}) and hands it to {@link ShinsoVfxBatch}.
 *
 * <ul>
 *   <li><b>Discovery</b> (once per tick) finds cast shows from
 *       {@link ShinsoClientCasts} and melee moves from
 *       {@link MeleeCombatClient}, while {@link #cue} collects per-show
 *       <i>facts</i> from the wire (hits, drives, guards, slams, korose
 *       bursts) from which each show's <i>dummy</i> is bound.</li>
 *   <li><b>Composing</b> (every frame) rebuilds each show's frame from its
 *       clip, track and facts, and queues it.</li>
 * </ul>
 *
 * A failing show is dropped and its clip logged once.
 */
public final class ShinsoMovesClient {
	/** View distance in blocks for discovery and drawing. */
	private static final double VIEW = 128.0;
	/** Sprites within this distance of the eye (frame units) are dropped. */
	private static final double EYE_NEAR = 20.0;
	/** Near distance set on every band and glow band. */
	private static final double BAND_NEAR = 12.0;
	/** Height of the sliver specks as a share of the body's height. */
	private static final double SPECK_SHARE = 0.6944444444444444;
	/** Caps on stored shows, facts and cuts. */
	private static final int MAX_SHOWS=32,MAX_FACTS=64,MAX_CUTS=128;

	/** Moves being shown. */
	private static final List<Show> SHOWS=new ArrayList<>();
	/** Per-show wire facts, keyed by caster id + cast id ({@link #key}). */
	private static final Map<Long,Facts> FACTS=new HashMap<>();
	/** Transient piece cuts; they have no show. */
	private static final List<PieceCut> CUTS=new ArrayList<>();
	/** Clips that already logged a failure — one line per broken clip. */
	private static final Set<String> WARNED=new HashSet<>();
	private static boolean registered;

	private ShinsoMovesClient() {
	}

	public static void register() {
		// Repeat calls return here, so listeners are never added twice.
		if (registered) return;
		registered=true;
		ShinsoVfxBatch.register();
		ShinsoClientHandler.listen(ShinsoMovesClient::cue);
		NeoForge.EVENT_BUS.addListener(ShinsoMovesClient::tick);
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clearAll());
	}

	/** Drops all shows, facts and cuts. */
	private static void clearAll() {
		SHOWS.clear();
		FACTS.clear();
		CUTS.clear();
	}

	// --------------------------------------------------------------------
	// Facts — what the wire told us.
	// --------------------------------------------------------------------

	private record Struck(int id, Vec3 at, long tick, double window) {
	}

	private static final class Facts {
		final List<Struck> hits = new ArrayList<>();
		/** First drive (kind=4, t >= 0.5) and the slam (kind=5). */
		Struck drive, slam;
		Vec3 driveFrom, driveTo;
		/** Guard game ticks (kind=4, t < 0.5). */
		final List<Long> guards = new ArrayList<>();
		int koroseTarget = -1;
		int koroseSlivers;
		long koroseBurst;
		/** Chest height over the target's feet at the burst. */
		double koroseChestUp = Double.NaN;
		long touched;
	}

	private static long key(int casterId, int castId) {
		// The caster id fills the high 32 bits and the cast id the low 32. The mask stops a
		// negative cast id from sign-extending over the caster bits: caster 5 with cast -1 gives
		// 0x00000005FFFFFFFF.
		return (long) casterId << 32 | (castId & 0xFFFFFFFFL);
	}

	/** Gets or creates the facts for a cast; past MAX_FACTS the least recently
	 *  touched entry is evicted. */
	private static Facts facts(int casterId, int castId, long now) {
		// Touching an entry marks it as the most recent for eviction.
		Facts f=FACTS.computeIfAbsent(key(casterId, castId), k -> new Facts());
		f.touched=now;
		if (FACTS.size() > MAX_FACTS) {
			long oldestKey=0, old=Long.MAX_VALUE;
			for (Map.Entry<Long,Facts> e : FACTS.entrySet())
				if (e.getValue().touched < old) {
					old=e.getValue().touched;
					oldestKey=e.getKey();
				}
			FACTS.remove(oldestKey);
		}
		return f;
	}

	static void cue(ShinsoMovePayload p) {
		Minecraft mc=Minecraft.getInstance();
		if (p== null || mc.level== null) return;
		long now=mc.level.getGameTime();
		// Move 127 files its facts under cast id 0, which is the key every melee show looks up.
		int castId=p.move() == 127 ? 0 : p.castId();
		switch (p.kind()) {
			case 0 -> {
				if (mc.level.getEntity(p.casterId()) instanceof LivingEntity body) discover(body, now);
			}
			case 1 -> SHOWS.removeIf(s
					-> s.cast && s.casterId == p.casterId() && s.castId == p.castId());
			case 3 -> {
				if (ShinsoMovePayload.finite(p.point()))
					facts(p.casterId(), castId, now).hits.add(
							new Struck(p.targetId(), p.point(), p.tick(), p.value()));
			}
			case 4 -> {
				Facts f=facts(p.casterId(), castId, now);
				// Only the first drive is kept. Later kind 4 payloads with t ≥ 0.5 are ignored.
				if (p.t() >= 0.5) {
					if (f.drive == null) {
						f.drive=new Struck(p.targetId(), p.origin(), p.tick(), 0);
						f.driveFrom=p.origin();
						f.driveTo=p.point();
					}
				} else f.guards.add(p.tick());
			}
			case 5 -> {
				if (ShinsoMovePayload.finite(p.point()))
					facts(p.casterId(), castId, now).slam=
							new Struck(p.targetId(), p.point(), p.tick(), p.value());
			}
			case 6 -> {
				Facts f=facts(p.casterId(), castId, now);
				f.koroseTarget=p.targetId();
				f.koroseBurst=p.tick();
				f.koroseSlivers=(int) Math.round(p.value());
				Entity target=mc.level.getEntity(p.targetId());
				// The chest height is recorded only when the target is loaded and the point is
				// finite. Otherwise ctx falls back to 0.72 of the body's height.
				if (target != null && ShinsoMovePayload.finite(p.point()))
					f.koroseChestUp=p.point().y - target.getY();
			}
			default -> {
			}
		}
	}

	/** A one-shot piece cut; kept until it ages out, with no show. */
	public static void pieceCut(Vec3 centre, double width, double height, double cutY, Vec3 dir, long tick) {
		if (centre == null || dir == null) return;
		CUTS.add(new PieceCut(centre, width, height, cutY, dir, tick));
		while (CUTS.size() > MAX_CUTS) CUTS.removeFirst();
	}

	private record PieceCut(Vec3 centre, double width, double height, double cutY, Vec3 dir, long tick) {
	}

	// --------------------------------------------------------------------

	/** Where a show's dummy stood, by game tick: linear search over the
	 *  samples, linear interpolation between them. */
	private static final class Trail {
		private final long[] ticks=new long[96];
		private final double[][] pos=new double[96][];
		private int n;

		void add(long tick, Vec3 at) {
			// Ticks stay strictly increasing, so the division in at() never divides by zero. A
			// repeat of the last tick overwrites that sample, and an older tick is ignored.
			if (n > 0 && ticks[n - 1] >= tick) {
				if (ticks[n - 1] == tick) pos[n - 1]=new double[] {at.x, at.y, at.z};
				return;
			}
			// When the buffer is full, the oldest 48 samples are dropped and the newest 48 are
			// kept.
			if (n == ticks.length) {
				System.arraycopy(ticks, 48, ticks, 0, 48);
				System.arraycopy(pos, 48, pos, 0, 48);
				n=48;
			}
			ticks[n]=tick;
			pos[n++]=new double[] {at.x, at.y, at.z};
		}

		Vec3 at(double tick) {
			if (n == 0) return null;
			// Before the first sample the first position is used, and after the last sample the
			// last one is used.
			if (tick <= ticks[0]) return vec(pos[0]);
			for (int i=1; i < n; i++) if (tick <= ticks[i]) {
				double u=(tick - ticks[i - 1]) / (ticks[i] - ticks[i - 1]);
				double[] a=pos[i - 1], b=pos[i];
				return new Vec3(a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u,
						a[2] + (b[2] - a[2]) * u);
			}
			return vec(pos[n - 1]);
		}

		private static Vec3 vec(double[] p) {
			return new Vec3(p[0], p[1], p[2]);
		}
	}

	/** One move being shown. */
	private static final class Show {
		final int casterId, castId;
		final boolean cast;
		final long token, start;
		final double speed;
		final ShinsoMoves.Clip clip;
		final ShinsoTracks.Track track;
		final ShinsoMotion.Cache cache;
		/** Where it happens and the body's bearing. */
		Vec3 origin;
		float yaw;
		ShinsoCastBlade.Live live=ShinsoCastBlade.Live.NONE;
		/** The caster's reiatsu colour, sampled each tick while the caster is loaded. */
		int accent=15267071;
		/** The show's dummy and where the dummy stood, tick by tick. */
		int dummyId=-1;
		final Trail dummy=new Trail();
		/** Whether the melee dummy lookup has run. */
		boolean picked;
		double[] front;

		Show(int casterId, int castId, boolean cast, long token, long start, double speed,
				ShinsoMoves.Clip clip, ShinsoTracks.Track track, Vec3 origin, float yaw) {
			this.casterId=casterId;
			this.castId=castId;
			this.cast=cast;
			this.token=token;
			this.start=start;
			// A speed of zero or less falls back to 1.0, so tickAt never divides by zero.
			this.speed=speed > 0 ? speed : 1.0;
			this.clip=clip;
			this.track=track;
			this.cache=new ShinsoMotion.Cache(clip, track, ShinsoCastBlade.Live.NONE);
			this.origin=origin;
			this.yaw=yaw;
		}

		/**
		 * Converts game ticks to clip seconds. For example, 30 ticks after the start at speed 1.5
		 * gives 2.25 s.
		 */
		double shown(double now) {
			return (now - start) * speed / 20.0;
		}

		/** When the show is over: the clip, its gathered shots, a settle tail. */
		double end() {
			// Each gathered shot adds 0.2 s. For example, a 1.5 s clip with 3 shots ends at 1.5 +
			// 0.6 + 0.6 = 2.7 s.
			return clip.length() + live.shots().size() * 0.2 + 0.6;
		}

		/** Shown seconds back to game ticks. */
		double tickAt(double shown) {
			// This is the inverse of shown(): 2.25 s at speed 1.5 maps back to start + 30.
			return start + shown * 20.0 / speed;
		}

		Facts facts() {
			return FACTS.get(ShinsoMovesClient.key(casterId, castId));
		}
	}

	private static void discover(LivingEntity p, long now) {
		ShinsoClientCasts.Cast c=ShinsoClientCasts.get(p.getId());
		// A cast is only picked up within 160 ticks of its start.
		if (c != null && now - c.startTick() < 160) {
			// One cast show per caster: a re-cast replaces it.
			boolean known=false;
			for (Show s : SHOWS) known |= s.cast && s.casterId == p.getId()
					&& s.castId == c.castId() && s.start == c.startTick();
			if (!known) {
				ShinsoMoves.Clip clip=ShinsoMoves.clip(c.clip());
				ShinsoTracks.Track track=clip == null ? null : ShinsoTracks.track(clip.name());
				if (track != null) {
					// Replacing here keeps at most one cast show per caster.
					SHOWS.removeIf(s -> s.cast && s.casterId == p.getId());
					add(new Show(p.getId(), c.castId(), true, 0, c.startTick(), 1.0,
							clip, track, c.origin(), c.yaw()));
				}
			}
		}
		MeleeCombatClient.Action a=MeleeCombatClient.action(p.getUUID());
		if (a != null && a.name() != null) {
			String name=clean(a.name());
			// Only actions that started within the last 2 seconds start a show.
			if (name.startsWith("shinso_") && now - a.startGameTime() < 40) {
				boolean known=false;
				for (Show s : SHOWS) known |= !s.cast && s.casterId == p.getId()
						&& s.token == a.token();
				if (!known) {
					ShinsoMoves.Clip clip=ShinsoMoves.clip(name);
					ShinsoTracks.Track track=clip == null ? null : ShinsoTracks.track(name);
					if (track != null) {
						SHOWS.removeIf(s -> !s.cast && s.casterId == p.getId());
						// A new melee swing starts with empty facts, so hits left over from the
						// previous swing cannot bind its dummy.
						FACTS.remove(key(p.getId(), 0));
						add(new Show(p.getId(), 0, false, a.token(), a.startGameTime(),
								a.speed(), clip, track, p.position(), p.yBodyRot));
					}
				}
			}
		}
	}

	private static void add(Show s) {
		SHOWS.add(s);
		while (SHOWS.size() > MAX_SHOWS) SHOWS.removeFirst();
	}

	/** Strips the "animation." prefix from an animation name. */
	private static String clean(String name) {
		String out=name.trim();
		return out.startsWith("animation.") ? out.substring("animation.".length()) : out;
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc=Minecraft.getInstance();
		if (mc.level == null) {
			clearAll();
			return;
		}
		long now=mc.level.getGameTime();
		Player self=mc.player;
		for (Player p : mc.level.players()) {
			if (self != null && p.distanceToSqr(self) > VIEW * VIEW) continue;
			discover(p, now);
		}
		for (AbstractClientPlayer puppet : HumanoidNpcPuppets.players()) {
			// Only non-player hosts are discovered here, so players are not discovered twice. With
			// no local player, nothing is filtered by distance.
			if (mc.level.getEntity(puppet.getId()) instanceof LivingEntity host
					&& !(host instanceof Player)
					&& (self == null || !(host.distanceToSqr(self) > VIEW * VIEW)))
				discover(host, now);
		}
		Iterator<Show> it=SHOWS.iterator();
		while (it.hasNext()) {
			Show s=it.next();
			double shown=s.shown(now);
			// A show is kept 0.1 s past the end that queueFrame draws to. It is dropped if its
			// start lies more than 2 s of clip time ahead.
			if (shown > s.end() + 0.1 || shown < -2.0) {
				it.remove();
				continue;
			}
			// While the clip plays, a cast show lives only as long as its cast.
			if (s.cast && shown < s.clip.length()) {
				ShinsoClientCasts.Cast c=ShinsoClientCasts.get(s.casterId);
				if (c == null || c.castId() != s.castId) {
					it.remove();
					continue;
				}
			}
			Entity caster=mc.level.getEntity(s.casterId);
			if (caster != null) s.accent=accent(caster);
			bind(mc, s, now);
			if (s.dummyId >= 0
					&& mc.level.getEntity(s.dummyId) instanceof LivingEntity body && body.isAlive())
				s.dummy.add(now, body.position());
		}
		// Facts expire after 240 ticks untouched. Cuts expire 50 ticks after their tick, or when
		// their tick is more than 40 ticks ahead.
		FACTS.values().removeIf(f -> now - f.touched > 240);
		CUTS.removeIf(c -> now - c.tick() > 50 || now < c.tick() - 40);
	}

	/** The show's dummy, from the wire: the korose target, the drive's
	 *  target, or the first valid hit that is not the caster. */
	private static void bind(Minecraft mc, Show s, long now) {
		// A show binds its dummy only once. The priority is the korose target, then the drive
		// target, then the first hit with a non-negative window that is not the caster.
		if (s.dummyId >= 0) return;
		Facts f=s.facts();
		if (f == null) return;
		int id=-1;
		if (f.koroseTarget >= 0) id=f.koroseTarget;
		else if (f.drive == null) {
			for (Struck h : f.hits)
				if (h.window() >= 0 && h.id() != s.casterId) {
					id=h.id();
					break;
				}
		} else id=f.drive.id();
		if (id < 0) return;
		s.dummyId=id;
		// Seeding the trail with the drive's start point at the drive tick lets the interpolated
		// dummy start where the drive began.
		if (f.drive != null && f.drive.id() == id && f.driveFrom != null)
			s.dummy.add(f.drive.tick(), f.driveFrom);
		Entity e=mc.level.getEntity(id);
		if (e != null) s.dummy.add(now, e.position());
	}

	/** Builds and queues this frame's shows, sliver specks and piece cuts. */
	static void queueFrame(Vec3 camera, Vector3f up) {
		Minecraft mc=Minecraft.getInstance();
		if (mc.level == null) return;
		Map<Integer,Integer> slivers=ShinsoState.clientSliverTargets();
		if (SHOWS.isEmpty() && slivers.isEmpty() && CUTS.isEmpty()) return;
		float partial=mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		long gameTime=mc.level.getGameTime();
		double now=gameTime + partial;
		int self=mc.player != null ? mc.player.getId() : Integer.MIN_VALUE;
		Set<Integer> koroseTargets=new HashSet<>();
		Iterator<Show> it=SHOWS.iterator();
		while (it.hasNext()) {
			Show s=it.next();
			double shown=s.shown(now);
			if (shown < 0 || shown > s.end()) continue;
			// One facts lookup serves the whole frame.
			Facts f=s.facts();
			// Korose targets are gathered before the view check, so their slivers never also get a
			// separate speck emitter.
			if (f != null && f.koroseTarget >= 0) koroseTargets.add(f.koroseTarget);
			try {
				// follow() runs before the distance check because it may move the origin.
				follow(mc, s, shown, partial);
				if (s.origin.distanceToSqr(camera) > VIEW * VIEW) continue;
				ShinsoMotion.Ctx ctx=ctx(mc, s, shown, partial, gameTime, self, f);
				ShinsoLight.Frame out=ShinsoMotion.buildFx(ctx);
				light(s, ctx, gameTime, out);
				// The flash is shown only to the caster and to the korose target.
				if (s.clip.flash().length > 0
						&& (s.casterId == self || f != null && f.koroseTarget == self))
					ShinsoVfxBatch.flash(flashAt(s.clip, ctx.c));
				queue(out, s.origin, s.yaw, s.accent, camera, up);
			} catch (RuntimeException failure) {
				// One broken clip must not take the frame down with it.
				it.remove();
				warnOnce(s.clip.name(), failure);
			}
		}
		// Sliver targets not covered by a korose show get their own speck emitter.
		if (!slivers.isEmpty()) {
			double t=now / 20.0;
			for (Map.Entry<Integer,Integer> e : slivers.entrySet()) {
				if (e.getValue() <= 0 || koroseTargets.contains(e.getKey())) continue;
				if (!(mc.level.getEntity(e.getKey()) instanceof LivingEntity body) || !body.isAlive())
					continue;
				Vec3 feet=body.getPosition(partial);
				if (feet.distanceToSqr(camera) > VIEW * VIEW) continue;
				float yaw=Mth.rotLerp(partial, body.yBodyRotO, body.yBodyRot);
				ShinsoLight.Frame out=new ShinsoLight.Frame();
				ShinsoMotion.sliverSpecks(out, t, new double[] { 0, body.getBbHeight() * SPECK_SHARE, 0 },
						new double[] { 0, 0, -1 }, e.getValue());
				queue(out, feet, yaw, 15267071, camera, up);
			}
		}
		// Piece cuts play for two seconds from their tick.
		for (PieceCut c : CUTS) {
			double age=(now - c.tick()) / 20.0;
			if (age < 0 || age > 2.0) continue;
			if (c.centre().distanceToSqr(camera) > VIEW * VIEW) continue;
			Vec3 origin=new Vec3(c.centre().x, 0, c.centre().z);
			double[] f=ShinsoCastBlade.toFrame(
					origin.add(c.dir().x, 0, c.dir().z), origin, 0f);
			ShinsoLight.Frame out=new ShinsoLight.Frame();
			ShinsoMotion.propCut(out, age,
					new ShinsoMotion.Prop(0, 0, c.width(), c.height(), 0, c.cutY(), ShinsoLight.norm(f)),
					false);
			queue(out, origin, 0f, 15267071, camera, up);
		}
	}

	/** Takes origin, yaw and live state from the caster's playing clip when it
	 *  is this show's clip at about the same time. */
	private static void follow(Minecraft mc, Show s, double shown, float partial) {
		if (!(mc.level.getEntity(s.casterId) instanceof LivingEntity caster)) return;
		ShinsoClipClock.Playing p=ShinsoClipClock.now(caster, partial);
		if (p != null && p.clip().name().equals(s.clip.name())
				&& !(Math.abs(p.shown() - shown) > 0.15)) {
			s.origin=p.castOrigin();
			s.yaw=p.castYaw();
			s.live=p.live();
		}
	}

	private static ShinsoMotion.Ctx ctx(Minecraft mc, Show s, double shown, float partial,
			long gameTime, int self, Facts f) {
		s.cache.live(s.live);
		ShinsoMotion.Ctx ctx=ShinsoMotion.ctx(s.clip, s.track, shown, s.live, s.cache);
		ctx.procs=ShinsoMotion.procs(s.track, s.live.shots(), guarded(s, f));
		ctx.tells=s.casterId != self;
		ctx.clipSlivers=false;
		// Origin and yaw are copied into locals so that dummyAt keeps this frame's values after
		// follow() moves the show.
		Vec3 origin=s.origin;
		float yaw=s.yaw;
		if (!s.cast) pick(mc, s, ctx);
		if (s.dummyId >= 0) {
			Trail trail=s.dummy;
			ctx.dummyAt=c -> {
				Vec3 w=trail.at(s.tickAt(ctx.shownAt.applyAsDouble(c)));
				return w == null ? null : ShinsoCastBlade.toFrame(w, origin, yaw);
			};
			// at(0) is null only when the trail has no samples, so a dummy without samples gets no
			// dummyAt.
			if (trail.at(0) == null) ctx.dummyAt=null;
		}
		if (f != null) {
			if (f.koroseTarget >= 0
					&& mc.level.getEntity(f.koroseTarget) instanceof LivingEntity body) {
				double up=Double.isFinite(f.koroseChestUp)
						? f.koroseChestUp : body.getBbHeight() * 0.72;
				Vec3 chest=body.getPosition(partial).add(0, up, 0);
				ctx.dummyChest=ShinsoCastBlade.toFrame(chest, origin, yaw);
				double[] korose=s.clip.korose();
				// The front is frozen at the burst so the spray does not drift
				// as the caster turns.
				boolean burst=korose != null && ctx.c >= korose[1];
				if (s.front == null || !burst) {
					Entity caster=mc.level.getEntity(s.casterId);
					Vec3 him=caster != null ? caster.getPosition(partial)
							: ShinsoCastBlade.toWorld(new double[3], origin, yaw);
					double[] to=ShinsoCastBlade.toFrame(him, origin, yaw);
					double[] fr={ to[0] - ctx.dummyChest[0], 0, to[2] - ctx.dummyChest[2] };
					// A near-zero offset keeps the previous front, which may still be null.
					if (ShinsoLight.len(fr) > 1e-4) s.front=ShinsoLight.norm(fr);
				}
				ctx.dummyFront=s.front;
				// The sliver count is clamped to 1..5.
				ctx.slivers=Math.max(1, Math.min(5, f.koroseSlivers));
			}
			if (f.slam != null) wall(ctx, f, origin, yaw, mc);
			ctx.extraHits=extraHits(s, f, ctx, origin, yaw);
		}
		// Use the sword renderer's drawn blade points when it has them.
		ShinsoSwordRenderer.Drawn drawn=ShinsoSwordRenderer.drawn(s.casterId, gameTime);
		// The drawn points replace the baked line but keep its run. The drift is how far the drawn
		// base sits from the baked base.
		if (drawn != null && drawn.points().length >= 2 && ctx.ext > 0.05) {
			double[][] pts=new double[drawn.points().length][];
			for (int i=0; i < pts.length; i++)
				pts[i]=ShinsoCastBlade.toFrame(drawn.points()[i], origin, yaw);
			ShinsoMotion.NowLine bake=ctx.line;
			ctx.line=ShinsoMotion.polyline(pts, ctx.shape, bake.run());
			ctx.drift=ShinsoLight.sub(pts[0], bake.base());
		}
		return ctx;
	}

	/** Indices of the shots whose window saw a guard tick, or null if none were seen. */
	private static Set<Integer> guarded(Show s, Facts f) {
		if (f == null || f.guards.isEmpty()) return null;
		Set<Integer> out=new HashSet<>();
		List<ShinsoCastBlade.WindowShot> shots=s.live.shots();
		for (int i=0; i < shots.size(); i++) {
			// A shot's time includes the same 0.2 s per shot stagger that end() adds. A guard
			// counts from 1 tick before that time to 7 ticks after it.
			double at=s.tickAt(shots.get(i).t() + i * 0.2);
			for (long g : f.guards)
				if (g >= at - 1 && g <= at + 4 + 3) out.add(i);
		}
		// If guards were seen but none fell in a window, this returns an empty set, not null.
		return out;
	}

	/** Melee dummy: the nearest living body along the blade line once the
	 *  blade extends — resolved once. */
	private static void pick(Minecraft mc, Show s, ShinsoMotion.Ctx ctx) {
		if (s.picked || s.clip.ext().length == 0) return;
		double land=Double.NaN;
		double[][] k=s.clip.ext();
		for (int i=1; i < k.length; i++)
			if (k[i - 1][1] <= 0.01 && k[i][1] > 0.01) {
				land=ctx.shownAt.applyAsDouble(k[i][0]);
				break;
			}
		if (Double.isNaN(land) || ctx.t < land) return;
		// This is set before searching, so the lookup runs once even if no body is found.
		s.picked=true;
		ShinsoBlade.Line full=ctx.sample.at(land + 0.01).line();
		Vec3 a=ShinsoCastBlade.toWorld(full.base, s.origin, s.yaw);
		Vec3 b=ShinsoCastBlade.toWorld(full.tip, s.origin, s.yaw);
		double[] base=full.base, dir=ShinsoLight.norm(ShinsoLight.sub(full.tip, full.base));
		double best=Double.MAX_VALUE;
		for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
				new AABB(a, b).inflate(1.5))) {
			if (e.getId() == s.casterId || !e.isAlive() || e.isSpectator()) continue;
			double[] feet=ShinsoCastBlade.toFrame(e.position(), s.origin, s.yaw);
			double[] mid={ feet[0], feet[1] + e.getBbHeight() * 0.5, feet[2] };
			double along=ShinsoLight.dot(ShinsoLight.sub(mid, base), dir);
			if (along < 0) continue;
			double[] perp=ShinsoLight.sub(
					ShinsoLight.sub(mid, base), ShinsoLight.mul(dir, along));
			double side=Math.hypot(perp[0], perp[2]);
			// A body counts only if it lies within half its width plus 0.6 sideways and half its
			// height plus 0.3 vertically of the blade line. Of those, the nearest along the blade
			// wins.
			if (side > e.getBbWidth() * 0.5 + 0.6 || Math.abs(perp[1]) > e.getBbHeight() * 0.5 + 0.3)
				continue;
			if (along < best) {
				best=along;
				s.dummyId=e.getId();
			}
		}
		if (s.dummyId >= 0 && mc.level.getEntity(s.dummyId) != null)
			s.dummy.add(mc.level.getGameTime(), mc.level.getEntity(s.dummyId).position());
	}

	/** Places the wall at the slammed body's far side along the drive
	 *  direction, its normal facing back along the drive. */
	private static void wall(ShinsoMotion.Ctx ctx, Facts f, Vec3 origin, float yaw, Minecraft mc) {
		Vec3 point=f.slam.at();
		Entity body=mc.level.getEntity(f.slam.id());
		// Without a recorded drive, the push runs from the show origin to the slam point. Only its
		// horizontal part is kept, and a zero push places no wall.
		Vec3 push=f.driveFrom != null && f.driveTo != null
				? f.driveTo.subtract(f.driveFrom) : point.subtract(origin);
		push=new Vec3(push.x, 0, push.z);
		if (push.lengthSqr() < 1e-6) return;
		push=push.normalize();
		double half=body != null ? body.getBbWidth() * 0.5 : 0.3;
		// With no loaded body, the feet are taken as 1.1 below the slam point, so the wall point
		// lands at the slam height.
		double feetY=body != null ? body.getY() : point.y - 1.1;
		Vec3 at=new Vec3(point.x + push.x * half, feetY + 1.1, point.z + push.z * half);
		ctx.wallPoint=ShinsoCastBlade.toFrame(at, origin, yaw);
		// Stepping back one block along the push and converting it gives the normal, which points
		// back along the drive.
		double[] n=ShinsoCastBlade.toFrame(at.subtract(push), origin, yaw);
		ctx.wallNormal=ShinsoLight.norm(ShinsoLight.sub(n, ctx.wallPoint));
	}

	/** Sparks for wire hits on targets other than the dummy and the caster,
	 *  up to eight, for shooting clips only. */
	private static List<ShinsoMotion.Hit> extraHits(Show s, Facts f, ShinsoMotion.Ctx ctx,
			Vec3 origin, float yaw) {
		if (f.hits.isEmpty()) return List.of();
		boolean shots=!s.clip.shots().isEmpty() || s.clip.peakExt() > 0.01;
		if (!(shots && !s.clip.noPierce() && !s.clip.grow() && !ShinsoMotion.guarded(s.clip)))
			return List.of();
		List<ShinsoMotion.Hit> out=new ArrayList<>();
		for (int i=0; i < f.hits.size() && out.size() < 8; i++) {
			Struck h=f.hits.get(i);
			if (h.window() < 0 || h.id() == s.dummyId || h.id() == s.casterId) continue;
			// Converts the hit tick to clip seconds the same way shown() does.
			double T=(h.tick() - s.start) * s.speed / 20.0;
			ShinsoBlade.Line l=ctx.sample.at(T).line();
			double[] dir=ShinsoLight.norm(ShinsoLight.sub(l.tip, l.base));
			// Spark ids start at 300 and follow the hit's index.
			out.add(new ShinsoMotion.Hit(T, ShinsoCastBlade.toFrame(h.at(), origin, yaw), dir, 300 + i));
		}
		return out;
	}

	/** Blade light along the drawn sword points, scaled by the blade's extension. */
	private static void light(Show s, ShinsoMotion.Ctx ctx, long gameTime, ShinsoLight.Frame out) {
		// Glow reaches full strength at extension 0.8.
		double glow=Math.min(1.0, ctx.ext / 0.8);
		if (glow <= 0.001) return;
		ShinsoSwordRenderer.Drawn drawn=ShinsoSwordRenderer.drawn(s.casterId, gameTime);
		if (drawn == null || drawn.points().length < 2) return;
		List<double[]> pts=new ArrayList<>(drawn.points().length);
		for (Vec3 w : drawn.points())
			pts.add(ShinsoLight.mul(ShinsoCastBlade.toFrame(w, s.origin, s.yaw),
					16.0));
		ShinsoMotion.bladeLight(out, pts, glow);
	}

	/** Flash strength at clip time c: each flash key rises over 0.04 s and
	 *  fades over 0.4 s; the strongest wins. */
	private static double flashAt(ShinsoMoves.Clip clip, double c) {
		double k=0;
		for (double[] f : clip.flash()) {
			double a=c - f[0];
			if (!(a >= 0 && a < 0.44)) continue;
			// Example: a key at 1.0 with strength 1 gives 0.5 at c = 1.02 while rising, and 0.5
			// again at c = 1.24 while fading.
			k=Math.max(k, f[1] * (a < 0.04 ? a / 0.04 : 1.0 - (a - 0.04) / 0.4));
		}
		return k;
	}

	// --------------------------------------------------------------------
	// Queueing
	// --------------------------------------------------------------------

	private static void queue(ShinsoLight.Frame out, Vec3 origin, float yaw, int accent, Vec3 camera, Vector3f up) {
		if (out.isEmpty()) return;
		double[] eye=ShinsoLight.mul(ShinsoCastBlade.toFrame(camera, origin, yaw), 16.0);
		out.sprites.removeIf(s -> {
			double dx=s.c[0] - eye[0], dy=s.c[1] - eye[1], dz=s.c[2] - eye[2];
			// A sprite is dropped when its centre is within EYE_NEAR plus 0.6 of its larger side
			// from the eye.
			return Math.sqrt(dx * dx + dy * dy + dz * dz) <= EYE_NEAR + Math.max(s.w, s.h) * 0.6;
		});
		for (ShinsoLight.Band b : out.bands) b.near=BAND_NEAR;
		for (ShinsoLight.Band b : out.glow) b.near=BAND_NEAR;
		ShinsoVfxBatch.queue(out, origin, yaw, accent, camera, up);
	}

	/** The caster's reiatsu colour, resolved through the NPC puppet layer;
	 *  falls back to the default accent. */
	private static int accent(Entity entity) {
		if (entity != null) entity=HumanoidNpcPuppets.resolve(entity, entity.getId());
		if (entity instanceof LivingEntity living) {
			try {
				return AppearanceVariables.get(living)
						.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
			} catch (RuntimeException missing) {
				return 15267071;
			}
		}
		return 15267071;
	}

	private static void warnOnce(String clip, RuntimeException failure) {
		// Each clip name logs once for the life of the client.
		if (WARNED.add(clip))
			BleachcraftMod.LOGGER.warn("Shinso VFX for {} dropped: {}", clip, failure.toString());
	}

	/** Debug line: shown clips, sliver target count and batch state. */
	public static String debugSummary() {
		StringBuilder shows=new StringBuilder();
		for (Show s : SHOWS) shows.append(shows.isEmpty() ? "" : ",").append(s.clip.name());
		return "shows [" + shows + "] slivers " + ShinsoState.clientSliverTargets().size()
				+ " batch " + (ShinsoVfxBatch.enabled() ? "on" : "off");
	}
}
