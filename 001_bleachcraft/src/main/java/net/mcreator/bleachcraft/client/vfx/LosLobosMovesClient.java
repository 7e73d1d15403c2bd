package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.arrancar.LosLobosMoveMath;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.LosLobosMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client side of Los Lobos' moves: tracks casts and melee swings sent by the
 * server, builds each frame's animation once, and feeds it to the effect
 * batch, the cero beams and the katana slash models.
 */
public final class LosLobosMovesClient {

	private record Swing(UUID player, int index, long start, int seed) {
	}

	/** Render distance in blocks, measured from a cast's origin. */
	private static final double VIEW = 160;

	/** Ticks a melee swing stays visible. */
	private static final double SWING_LIFE = 30;

	/** Lab time at which the recast clip (move 6) starts. */
	static final double RECAST_AT = 23;

	/** How close to the look ray an entity must be to be picked as the shot aim. */
	private static final double SHOT_PICK = 0.8;

	/** A cast the server is still feeding with points. */
	private static final class Cast {

		final int casterId;
		final int move;
		final String lab;
		final long tick;
		final Vec3 origin;
		final float yaw;
		Vec3 target;
		int targetId;
		final double value;
		final LosLobosMovesMotion.Ctx ctx;
		final Anchor anchor;
		final double holdAt;
		final double labAt;
		double life;

		/** Reiatsu tint of the caster. */
		int accent;

		/** Where the caster was when a LIVE_UNTIL cast reached its hold. */
		Vec3 heldOrigin;
		float heldYaw;
		Vec3 shotAim;
		Vec3 lockedAim;
		float lockedYaw;

		/** Steering ray sent by the server for move 2. */
		Vec3 steerAim;

		Cast(LosLobosMovePayload p, String lab, LosLobosMovesMotion.Ctx ctx, Anchor anchor, double holdAt,
				double labAt, double life, int accent) {
			this.casterId = p.casterId();
			this.move = p.move();
			this.lab = lab;
			this.tick = p.tick();
			this.origin = p.origin();
			this.yaw = p.yaw();
			this.target = LosLobosMovePayload.finite(p.target()) ? p.target() : null;
			this.targetId = p.targetId();
			this.value = p.value();
			this.ctx = ctx;
			this.anchor = anchor;
			this.holdAt = holdAt;
			this.labAt = labAt;
			this.life = life;
			this.accent = accent;
		}
	}

	/** Where a cast's frame is anchored. */
	enum Anchor {
		/** Stay on the origin sent with the cast. */
		CAST,
		/** Follow the caster for the whole move. */
		LIVE,
		/** Follow the caster until holdAt, then freeze there. */
		LIVE_UNTIL
	}

	private static final Map<Integer, Cast> CASTS = new HashMap<>();
	private static final List<Swing> SWINGS = new ArrayList<>();
	private static boolean registered;

	private LosLobosMovesClient() {
	}

	/** Registers the tick listener and the katana render pass. Idempotent. */
	public static void register() {
		if (registered)
			return;
		registered = true;
		LosLobosVfxBatch.register();
		LosLobosCeros.register();
		LosLobosCeros.setFrameSource(LosLobosMovesClient::submitCeros);
		NeoForge.EVENT_BUS.addListener(LosLobosMovesClient::tick);
		NeoForge.EVENT_BUS.addListener(LosLobosMovesClient::extractKatana);
		// Casts held in the static map would otherwise follow a departing player
		// into the next world.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut left) -> {
			CASTS.clear();
			SWINGS.clear();
		});
	}

	/** Ingests one move packet from the server. */
	public static void accept(LosLobosMovePayload payload) {
		register();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		switch (payload.kind()) {
			case 0 -> cast(payload, mc);
			case 1 -> {
				Cast c = CASTS.get(payload.castId());
				if (c == null)
					return;
				if (c.move == 2) {
					// A near-zero or non-finite ray cannot be normalized, so it leaves the
					// previous steering ray in place.
					if (LosLobosMovePayload.finite(payload.target()) && payload.target().lengthSqr() > 1.0E-6)
						c.steerAim = payload.target().normalize();
					return;
				}
				if (c.move == 4) {
					if (LosLobosMovePayload.finite(payload.target()) && payload.target().lengthSqr() > 1.0E-6) {
						c.lockedAim = payload.target().normalize();
						c.lockedYaw = (float) payload.value();
					}
					return;
				}
				// A point carries either a retarget (negative index) or a blast impact.
				int wolf = (int) Math.round(payload.value());
				if (c.move == 1 && wolf < 0) {
					c.target = LosLobosMovePayload.finite(payload.target()) ? payload.target() : c.target;
					c.targetId = payload.targetId();
					return;
				}
				if ((c.move != 1 && c.move != 3) || wolf < 0
						|| wolf >= c.ctx.blastTick.length)
					return;
				// Blast time in lab units: ticks since the cast plus the clip offset, so a point
				// sent 12 ticks after a move 6 cast lands at lab time 12 + 23 = 35.
				double at = payload.tick() - c.tick + c.labAt;
				c.ctx.blastTick[wolf] = at;
				if (LosLobosMovePayload.finite(payload.target()))
					c.ctx.blastAt[wolf] = LosLobosMoveMath.toFrame(payload.target(), c.origin, c.yaw);
				// Keeps the cast alive at least 70 ticks past its latest blast, so late impacts
				// finish animating even if the clip length was shorter.
				c.life = Math.max(c.life, payload.tick() - c.tick + 70);
			}
			case 2 -> {
				// Removing the cast also ends any facing hold it started, but only for the
				// look-facing moves that started one.
				Cast c = CASTS.remove(payload.castId());
				if (c != null && facesLook(c.move))
					AbilityFacingHold.release(c.casterId);
			}
			default -> {
			}
		}
	}

	private static void cast(LosLobosMovePayload p, Minecraft mc) {
		String lab = LosLobosMovesMotion.labMove(p.move(), p.value());
		LosLobosMovesMotion.Ctx ctx = new LosLobosMovesMotion.Ctx(p.castId(),
				LosLobosMovesMotion.TARGET.get(lab).clone(), lab);
		ctx.live = true;
		int accent = accent(mc.level.getEntity(p.casterId()));
		ctx.accent = accent;
		Anchor anchor = Anchor.CAST;
		double holdAt = 0;
		double labAt = 0;
		double life = LosLobosMovesMotion.LENGTH.get(lab);
		switch (p.move()) {
			case 0 -> {
				// One shot of the clip: the index picks its slot and start time.
				int i = Math.clamp((int) Math.round(p.value()), 0, 3);
				ctx.shotOnly = i;
				labAt = i * 10;
				anchor = Anchor.LIVE_UNTIL;
				holdAt = LosLobosMoveMath.SHOTS_AT[i] + 3;
				// The last shot lives until lab time 55, so index 3 gets 55 - 30 = 25 ticks; the
				// others get a fixed 30.
				life = i == 3 ? 55 - labAt : 30;
				faceLook(p, 10);
			}
			case 2 -> {
				anchor = Anchor.LIVE;
				faceLook(p, 260);
			}
			case 4 -> {
				anchor = Anchor.LIVE;
				faceLook(p, 337);
			}
			case 5 -> {
				anchor = Anchor.LIVE_UNTIL;
				holdAt = 12;
				faceLook(p, 12);
			}
			case 6 -> {
				ctx.recastOnly = true;
				labAt = RECAST_AT;
				// The recast clip skips its first 23 lab ticks, so its lifetime is shortened by
				// the same amount to end with the clip.
				life -= RECAST_AT;
			}
			case 7, 10 -> anchor = Anchor.LIVE;
			case 8 -> {
				// The integer part picks the dash, the fraction is its pass.
				int i = Math.clamp((int) Math.floor(p.value()), 0, 2);
				// A value of 1.4 picks dash 1 with pass 0.4; a fraction of 0.05 or less counts as
				// absent and falls back to 0.875.
				double pass = p.value() - Math.floor(p.value());
				ctx.chainPass[i] = pass > 0.05 ? pass : 0.875;
				ctx.chainOnly = i;
				labAt = LosLobosMoveMath.CHAIN.DASHES[i];
				// Without a finite target the dash runs 8 blocks straight ahead in the frame.
				double[] to = LosLobosMovePayload.finite(p.target())
						? LosLobosMoveMath.toFrame(p.target(), p.origin(), p.yaw())
						: new double[] { 0.0, 0.0, -8.0 };
				ctx.chainFrom[i] = new double[] { 0.0, 0.0 };
				ctx.chainTo[i] = new double[] { to[0], to[2] };
				// A negative target id means the dash hit nothing, so no cuts are drawn.
				ctx.chainCuts = p.targetId() >= 0;
				life = 30;
			}
			default -> {
			}
		}
		Cast c = new Cast(p, lab, ctx, anchor, holdAt, labAt, life, accent);
		CASTS.put(p.castId(), c);
	}

	/** Moves whose frame yaw follows the caster's look and that hold the caster's facing. */
	private static boolean facesLook(int move) {
		return move == 0 || move == 2
				|| move == 4
				|| move == 5;
	}

	/** Holds the caster's facing for the given ticks from the cast tick. */
	private static void faceLook(LosLobosMovePayload p, double ticks) {
		// The hold end is rounded up to a whole tick, so a fractional length never cuts the hold
		// short.
		AbilityFacingHold.track(p.casterId(), p.tick() + (long) Math.ceil(ticks));
	}

	/** The yaw the client renders the caster's head at for this frame. */
	private static float lookYaw(Entity caster, float partial) {
		return caster instanceof LivingEntity living
				? Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot)
				: caster.getViewYRot(partial);
	}

	/** The active facing hold, if it is a fixed one. */
	private static AbilityFacingHold.Facing heldFacing(int casterId, double now) {
		return AbilityFacingHold.fixedHeld(casterId, now) ? AbilityFacingHold.active(casterId, now) : null;
	}

	/**
	 * The yaw a cast's effects face this frame: the body yaw, or the head yaw for
	 * look-facing moves, blended toward an active facing hold by its weight.
	 */
	private static float frameYaw(Cast c, Entity caster, float partial, double now) {
		float live = !facesLook(c.move) && caster instanceof LivingEntity living
				? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
				: lookYaw(caster, partial);
		AbilityFacingHold.Facing hold = heldFacing(c.casterId, now);
		return hold == null ? live
				: live + Mth.wrapDegrees(hold.yaw() - live)
						* Mth.clamp(hold.weight(), 0f, 1f);
	}

	/** Opens a melee swing window. Duplicates are ignored. */
	public static void swing(java.util.UUID player, String clip, long start) {
		int index = swingOf(clip);
		if (player == null || index < 0)
			return;
		register();
		for (Swing s : SWINGS)
			if (s.player.equals(player) && s.index == index && s.start == start)
				return;
		// The seed mixes the player and start tick so repeated swings of the same clip vary.
		SWINGS.add(new Swing(player, index, start, player.hashCode() ^ (int) start));
		// Caps the list at 64 swings, dropping the oldest first.
		while (SWINGS.size() > 64)
			SWINGS.removeFirst();
	}

	/**
	 * The swinging player, falling back to the humanoid NPC puppets, which are
	 * not in the level's player list.
	 */
	private static Player swinger(Minecraft mc, java.util.UUID id) {
		Player player = mc.level.getPlayerByUUID(id);
		if (player != null)
			return player;
		for (net.minecraft.client.player.AbstractClientPlayer puppet : net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets
				.players())
			if (puppet.getUUID().equals(id))
				return puppet;
		return null;
	}

	/** Zero-based swing index from a melee clip name, or -1. */
	public static int swingOf(String clip) {
		if (clip == null || !clip.startsWith("loslobos_melee_")
				|| clip.length() != "loslobos_melee_1".length())
			return -1;
		// Only the last character is read; "loslobos_melee_3" gives 2, while digits outside 1 to 3
		// give -1.
		int n = clip.charAt(clip.length() - 1) - '1';
		return n >= 0 && n < 3 ? n : -1;
	}

	private static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			CASTS.clear();
			SWINGS.clear();
			LosLobosMuzzles.clear();
			return;
		}
		long now = mc.level.getGameTime();
		LosLobosMuzzles.prune(now);
		// A cast is dropped once its age exceeds its lifetime, which blast points may have
		// extended.
		CASTS.values().removeIf(c -> now - c.tick > c.life);
		SWINGS.removeIf(s -> now - s.start > SWING_LIFE);
		// Refresh the tint from the live caster; an unresolved caster keeps its last one.
		for (Cast c : CASTS.values()) {
			Entity caster = mc.level.getEntity(c.casterId);
			if (caster != null)
				c.ctx.accent = c.accent = accent(caster);
		}
	}

	/** The point the caster is aiming at: the nearest living entity near the look ray, or the wall. */
	private static Vec3 shotAim(Minecraft mc, Entity caster, float partial) {
		double range = 8.0;
		AbilityFacingHold.Facing hold = heldFacing(caster.getId(), mc.level.getGameTime() + partial);
		Vec3 eye = caster.getEyePosition(partial);
		Vec3 look = hold != null
				? Vec3.directionFromRotation(hold.pitch(), hold.yaw())
				: caster.getViewVector(partial).normalize();
		Vec3 end = eye.add(look.scale(range));
		BlockHitResult wall = mc.level.clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		// Entities behind the first wall hit are ignored by limiting the forward distance to this
		// opening.
		double open = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation().distanceTo(eye) : range;
		Vec3 best = null;
		double bestForward = Double.MAX_VALUE;
		for (Entity e : mc.level.getEntities(caster, new AABB(eye, end).inflate(SHOT_PICK))) {
			if (!(e instanceof LivingEntity living) || !living.isAlive() || living.isSpectator())
				continue;
			// Aims at roughly mid-height of the body rather than the feet.
			Vec3 c = living.position().add(0, living.getBbHeight() * 0.52, 0);
			double forward = c.subtract(eye).dot(look);
			// Only entities in front of the caster and before any wall count.
			if (forward < 0 || forward > open || forward >= bestForward)
				continue;
			// Wide entities get a larger pick radius: half their width plus 0.4, never under
			// SHOT_PICK.
			if (c.distanceTo(eye.add(look.scale(forward))) <= Math.max(SHOT_PICK,
					living.getBbWidth() * 0.5 + 0.4)) {
				bestForward = forward;
				best = c;
			}
		}
		return best != null ? best : eye.add(look.scale(open));
	}

	/** One animated move, built once per frame and shared by effects and models. */
	private record Built(Cast cast, LosLobosMovesMotion.Frame frame, double t, Vec3 origin, float yaw,
			int accent) {
	}

	private static final List<Built> BUILT = new ArrayList<>();
	// NaN, not 0, so the first frame always builds.
	private static double builtAt = Double.NaN;

	/** The single place a frame is animated. Cached for the partial tick. */
	private static List<Built> built() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			BUILT.clear();
			return BUILT;
		}
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + partial;
		// Several render passes ask for the frame within one partial tick; this returns the same
		// list instead of animating again.
		if (now == builtAt)
			return BUILT;
		builtAt = now;
		BUILT.clear();
		JudgingView view = null;
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		for (Cast c : CASTS.values()) {
			double age = now - c.tick;
			if (age < 0 || age > c.life)
				continue;
			// Lab time: the clip offset plus the cast's age.
			double t = c.labAt + age;
			Entity caster = mc.level.getEntity(c.casterId);
			Vec3 origin = c.origin;
			float yaw = c.yaw;
			if (c.anchor != Anchor.CAST && caster != null) {
				// A LIVE_UNTIL cast follows the caster until holdAt, then stays there.
				boolean held = c.anchor == Anchor.LIVE_UNTIL && t >= c.holdAt;
				// The held origin is captured on the first frame past holdAt that still sees the
				// caster, so a caster out of view keeps the cast origin until then.
				if (held && c.heldOrigin != null) {
					origin = c.heldOrigin;
					// While a facing hold is active its yaw still drives the held frame.
					AbilityFacingHold.Facing hold = heldFacing(c.casterId, now);
					if (hold != null)
						c.heldYaw = hold.yaw();
					yaw = c.heldYaw;
				} else {
					origin = caster.getPosition(partial);
					yaw = frameYaw(c, caster, partial, now);
					if (held) {
						c.heldOrigin = origin;
						c.heldYaw = yaw;
					}
				}
			}
			// Cull by the cast's origin.
			if (origin.distanceToSqr(camera) > VIEW * VIEW)
				continue;
			Vec3 targetWorld = c.target;
			// A live target entity overrides the stored point; a dead or unresolved one falls back
			// to the last sent position.
			if (c.targetId >= 0) {
				Entity body = mc.level.getEntity(c.targetId);
				if (body != null && body.isAlive())
					targetWorld = body.getPosition(partial);
			}
			if (targetWorld != null)
				c.ctx.target = LosLobosMoveMath.toFrame(targetWorld, origin, yaw);
			if (c.move == 0) {
				// The aim follows the caster until shortly before the hold.
				if (c.shotAim == null || t < c.holdAt - 3) {
					Vec3 aim = caster != null
							? shotAim(mc, caster, partial)
							: c.target;
					if (aim != null)
						c.shotAim = aim;
				}
				if (c.shotAim != null)
					c.ctx.shotAim = LosLobosMoveMath.toFrame(c.shotAim, origin, yaw);
				for (int side = 0; side < 2; side++) {
					Vec3 drawn = LosLobosMuzzles.at(caster, side == 0 ? "right" : "left", now, partial);
					c.ctx.liveMuzzle[side] = drawn == null ? null
							: LosLobosMoveMath.toFrame(drawn, origin, yaw);
					// The shot muzzle freezes at the hold.
					if (t < c.holdAt)
						c.ctx.shotMuzzle[side] = c.ctx.liveMuzzle[side];
				}
			}
			// Move 4 locks its aim and yaw once it reaches lab time 120.
			if (c.move == 4 && t >= 120.0) {
				if (c.lockedAim == null && caster != null) {
					AbilityFacingHold.Facing hold = heldFacing(c.casterId, now);
					c.lockedAim = hold != null
							? Vec3.directionFromRotation(hold.pitch(), hold.yaw())
							: caster.getViewVector(partial).normalize();
					// The locked yaw replaces the live one for the rest of the move, so the frame
					// stops turning with the caster.
					c.lockedYaw = hold != null ? hold.yaw() : yaw;
				}
				if (c.lockedAim != null) {
					yaw = c.lockedYaw;
					c.ctx.aim = LosLobosMoveMath.dirToFrame(c.lockedAim, yaw);
				}
			} else if (c.move == 2 && c.steerAim != null) {
				c.ctx.aim = LosLobosMoveMath.dirToFrame(c.steerAim, yaw);
			} else if ((c.move == 2 || c.move == 4) && caster != null) {
				c.ctx.aim = LosLobosMoveMath.dirToFrame(caster.getViewVector(partial), yaw);
			}
			LosLobosMovesMotion.Frame frame = LosLobosMovesMotion.build(c.lab, t, c.ctx);
			BUILT.add(new Built(c, frame, t, origin, yaw, c.accent));
			// Only the newest cast with a post effect drives the judging view.
			if (frame.post != null && (view == null || c.tick > view.castTick))
				view = new JudgingView(c.casterId, c.tick, t, frame.post, origin, yaw,
						frozenBands(frame, origin, yaw));
		}
		for (Swing s : SWINGS) {
			double age = now - s.start;
			if (age < 0 || age > SWING_LIFE)
				continue;
			Player player = swinger(mc, s.player);
			if (player == null)
				continue;
			Vec3 feet = player.getPosition(partial);
			if (feet.distanceToSqr(camera) > VIEW * VIEW)
				continue;
			float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
			LosLobosMovesMotion.Ctx ctx = new LosLobosMovesMotion.Ctx(s.seed,
					LosLobosMovesMotion.TARGET.get("sword_m1").clone(), "sword_m1");
			ctx.swingOnly = s.index;
			ctx.accent = accent(player);
			// Swing time starts at that swing's offset in the shared sword clip, so each index
			// plays only its own segment.
			double t = LosLobosMovesMotion.SWING[s.index][0] + age;
			BUILT.add(new Built(null, LosLobosMovesMotion.build("sword_m1", t, ctx), t, feet, yaw, ctx.accent));
		}
		// The judging view is refreshed only when a frame is rebuilt, and is null when no cast
		// carries a post effect.
		judging = view;
		return BUILT;
	}

	// --- Slash models (drawn straight from the cached frame) ----------------

	/** Slash model name to clip length, read once from {@code loslobos_slashes.json}. */
	private static final Map<String, Double> SLASH_LENGTHS = slashLengths();

	private static Map<String, Double> slashLengths() {
		Map<String, Double> out = new HashMap<>();
		try (java.io.InputStream stream = LosLobosMovesClient.class
				.getResourceAsStream("/assets/bleachcraft/loslobos_slashes.json")) {
			if (stream == null)
				return out;
			com.google.gson.JsonObject lengths = com.google.gson.JsonParser
					.parseReader(new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonObject("lengths");
			for (Map.Entry<String, com.google.gson.JsonElement> e : lengths.entrySet())
				out.put(e.getKey(), e.getValue().getAsDouble());
		} catch (Exception ignored) {
			// An unreadable catalogue leaves the map as read so far; missing entries draw no slash.
		}
		return out;
	}

	private static void extractKatana(ExtractLevelRenderStateEvent event) {
		Minecraft mc = Minecraft.getInstance();
		// Nothing is drawn when the slash catalogue is empty, since every model would lack a
		// length.
		if ((CASTS.isEmpty() && SWINGS.isEmpty()) || mc.level == null || event.getLevel() != mc.level
				|| SLASH_LENGTHS.isEmpty())
			return;
		for (Built b : built()) {
			if (b.frame().katana.isEmpty())
				continue;
			for (LosLobosMovesMotion.KatanaSlash k : b.frame().katana) {
				Double length = SLASH_LENGTHS.get(k.model());
				if (length == null)
					continue;
				Vec3 at = LosLobosMoveMath.toWorld(k.at(), b.origin(), b.yaw());
				// Model yaw is 180 minus the frame yaw plus the slash's own yaw.
				Quaternionf rotation = new Quaternionf().rotateY((float) Math.toRadians(180 - (b.yaw() + k.yaw())))
						.rotateX((float) Math.toRadians(k.pitch())).rotateZ((float) Math.toRadians(k.roll()));
				KatanaMeleeVfxClient.drawSlash(k.model(), length, k.s(), at, rotation,
						(float) k.scale(), b.accent() & 0xFFFFFF);
			}
		}
	}

	// --- Instanced quads (the whole of the shared batch's work) -------------

	/** Feeds the batch from its own drain. */
	static void queueFrame(Vec3 camera, Vector3f right, Vector3f up) {
		// Clears the judging view here because built() is not called while nothing is active.
		if (CASTS.isEmpty() && SWINGS.isEmpty()) {
			judging = null;
			return;
		}
		for (Built b : built())
			LosLobosVfxBatch.queue(b.frame(), b.t(), b.origin(), b.yaw(), b.accent(), camera, right, up);
	}

	// --- Cero beams ---------------------------------------------------------

	/** Submits the cached frame's ceros to the beam renderer. */
	private static void submitCeros() {
		if (CASTS.isEmpty())
			return;
		for (Built b : built()) {
			Cast c = b.cast();
			if (c == null)
				continue;
			for (int k = 0; k < b.frame().ceros.size(); k++) {
				LosLobosMovesMotion.Cero cero = b.frame().ceros.get(k);
				Vec3 origin = LosLobosMoveMath.toWorld(cero.origin(), b.origin(), b.yaw());
				Vec3 dir = LosLobosMoveMath.dirToWorld(cero.dir(), b.yaw());
				// Kind 0 uses the frame yaw; the others face along their direction.
				float frameYaw = cero.kind() == 0 ? b.yaw() : (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
				// Eight keys per cast seed, so a frame with more than eight ceros would share keys
				// with the next seed.
				long key = c.ctx.seed * 8L + k;
				LosLobosCeros.submit(cero.kind(), key, cero.t(), origin, dir, frameYaw, cero.length(), c.accent);
			}
		}
	}

	/**
	 * The frame's frozen bands in world coordinates: one row per point, followed
	 * by a row of widths.
	 */
	private static List<double[][]> frozenBands(LosLobosMovesMotion.Frame frame, Vec3 origin, float yaw) {
		List<double[][]> out = new ArrayList<>();
		for (LosLobosMovesMotion.Band b : frame.bands) {
			if (!b.frozen())
				continue;
			double[][] w = new double[b.pts().length + 1][];
			for (int i = 0; i < b.pts().length; i++) {
				Vec3 p = LosLobosMoveMath.toWorld(b.pts()[i], origin, yaw);
				w[i] = new double[] { p.x, p.y, p.z };
			}
			// Widths are copied so later changes to the band do not alter the stored view.
			w[b.pts().length] = b.widths().clone();
			out.add(w);
		}
		return out;
	}

	public record JudgingView(int casterId, long castTick, double t, LosLobosMovesMotion.Post post, Vec3 origin,
			float yaw, List<double[][]> frozenLines) {
	}

	private static JudgingView judging;

	/** The newest active judging cast's state, or null. */
	public static JudgingView judging() {
		return judging;
	}

	/** The caster's primary reiatsu colour; NPC casters are resolved to their puppet first. */
	private static int accent(Entity entity) {
		// Non-player casters are looked up as their puppet so NPCs show their own tint.
		if (entity != null && !(entity instanceof Player))
			entity = net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets
					.resolve(entity, entity.getId());
		if (entity instanceof LivingEntity living) {
			try {
				return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
			} catch (RuntimeException ignored) {
				// Fall through to the default accent.
			}
		}
		// Used when the entity is missing, not living, or its appearance data throws.
		return 0x5AA8FF;
	}

	/** Short state summary for debugging. */
	public static String debugSummary() {
		StringBuilder casts = new StringBuilder();
		for (Cast c : CASTS.values())
			casts.append(casts.isEmpty() ? "" : ",").append(c.lab);
		return "casts [" + casts + "] swings " + SWINGS.size() + " batch "
				+ (LosLobosVfxBatch.enabled() ? "on" : "off");
	}
}
