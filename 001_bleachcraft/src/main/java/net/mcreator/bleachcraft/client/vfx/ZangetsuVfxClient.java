/*
 * Loads a JSON manifest of timed cues per animation clip on first use and plays them on the client
 * for each wielder. `play` queues one runtime entry per cue in the shared `LIVE` list. Each
 * render-state extraction then ages every entry in seconds from its start tick and anchors it to
 * the performer. It then either draws a glowing model, fires particle effects once, or hands a
 * wave shape to `ZangetsuLiveGetsuga`. `register` must run first so `extract` is hooked. Entries
 * are dropped on logout, on a level change, or once the clip stops playing.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuBankaiClient;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveFx;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveTargets;
import net.mcreator.bleachcraft.client.vfx.zangetsu.redux.ZangetsuReduxClient;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.ZangetsuFacingPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client driver for the Zangetsu model and particle cues loaded from {@code zangetsu_vfx.json}.
 */
public final class ZangetsuVfxClient {
	/**
	 * Classpath resource; when it is absent, `load` returns with every map left empty, so no clip
	 * has cues here.
	 */
	private static final String MANIFEST = "/assets/bleachcraft/zangetsu_vfx.json";

	/** Draw scale of the cue models; offsets use it per Blockbench pixel (1/16). */
	private static final float SCALE = 0.9375F;

	/**
	 * Compared squared in `extract`; a farther model is not drawn, though its debris still spawns
	 * because debris runs before this check.
	 */
	private static final double RENDER_DISTANCE = 128.0;

	/**
	 * `at` is the cue's beat in seconds after the clip start. A `cast` cue captures its position
	 * and facing once and then stays put, while the others follow the performer each frame. `aim`
	 * is a pitch limit in degrees, and 0 turns pitch off.
	 */
	private record Cue(String model, double at, boolean cast, Vec3 offset, Debris debris,
			Fx fx, double aim, ZangetsuLiveGetsuga.Shape live) {
	}

	/** Ground debris along a strike: lateral offset in pixels, reach in blocks, and flight time in seconds. */
	private record Debris(double xPx, double blocks, double seconds) {
	}

	/** Particle authoring for the CPU effects ({@code "fx": "bursts"} authors one burst per point). */
	private record Fx(String kind, double size, int puffs, int sparkles, double[][] points,
			double spread, boolean dark) {
	}

	/**
	 * `length` is the window in seconds during which the cue lives; `dark` selects `glowDark` and
	 * material 4 when drawing.
	 */
	private record ModelInfo(double length, boolean dark) {
	}

	/**
	 * Keyed by clip name; each value is an unmodifiable list stored after parsing.
	 */
	private static final Map<String, List<Cue>> CUES = new HashMap<>();
	private static final Map<String, ModelInfo> INFO = new HashMap<>();
	/**
	 * Built lazily in `draw`; `PREBAKED` ensures each model id is prebaked once, and clips in
	 * `QUIET` queue no cues here.
	 */
	private static final Map<String, GintoModel> MODELS = new HashMap<>();
	private static final java.util.Set<String> PREBAKED = new java.util.HashSet<>();
	private static final java.util.Set<String> QUIET = new java.util.HashSet<>();
	/**
	 * Defaults, overwritten by the manifest's `glow` block if present.
	 */
	private static float glowRamp = 0.75F;
	private static float glowDark = 0.90F;
	/** Particle and live cues have no model; they get a fixed one-second window. */
	private static final ModelInfo FX_INFO = new ModelInfo(1.0, false);

	/**
	 * One entry per cue per accepted `play`; capped at 256 by `enforceActiveCap`.
	 */
	private static final List<Live> LIVE = new ArrayList<>();

	private static boolean registered;
	private static boolean loaded;
	/**
	 * The level the current entries belong to; any mismatch clears them.
	 */
	private static ClientLevel activeLevel;

	private ZangetsuVfxClient() {
	}

	/**
	 * Repeat calls do nothing. Logging out drops every entry and the move targets so nothing
	 * carries into the next session.
	 */
	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		ZangetsuBankaiClient.register(modBus);
		ZangetsuReduxClient.register(modBus);
		ZangetsuMoveFx.register();
		NeoForge.EVENT_BUS.addListener(ZangetsuVfxClient::extract);
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) -> {
			clear();
			ZangetsuMoveTargets.clear();
		});
	}

	/** Whether a server-announced clip carries authored VFX. */
	public static boolean hasCues(String clip) {
		// Loads first so the maps are filled before they are queried.
		load();
		return clip != null && (CUES.containsKey(clip) || ZangetsuMoveFx.handles(clip));
	}

	/** Holds or releases a server-sent facing for an entity. */
	public static void facing(ZangetsuFacingPayload payload) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || payload == null)
			return;
		if (payload.ticks() <= 0) {
			net.mcreator.bleachcraft.client.heilig.AbilityFacingHold.release(payload.entityId());
			return;
		}
		float pitch = level.getEntity(payload.entityId()) instanceof LivingEntity living
				? living.getXRot()
				: 0.0F;
		net.mcreator.bleachcraft.client.heilig.AbilityFacingHold.hold(
				payload.entityId(), payload.yaw(), pitch, level.getGameTime() + payload.ticks());
	}

	/** Begins one authored clip. Repeated announcements are idempotent for the exact same wielder and start. */
	public static void play(UUID playerId, String clip, long startGameTime) {
		if (playerId == null || !hasCues(clip))
			return;
		ensureLevel();
		// Runs for every clip `hasCues` accepts, including quiet ones and those only
		// `ZangetsuMoveFx` handles, before the early return below.
		ZangetsuMoveFx.play(playerId, clip, startGameTime);
		if (QUIET.contains(clip) || !CUES.containsKey(clip))
			return;

		// Skips a repeat announcement with the same wielder, clip and start tick so cues are not
		// doubled.
		for (Live live : LIVE)
			if (live.player.equals(playerId) && live.clip.equals(clip) && live.start == startGameTime)
				return;
		for (Cue cue : CUES.get(clip))
			LIVE.add(new Live(playerId, clip, startGameTime, cue));
		enforceActiveCap();
	}

	/**
	 * Runtime state of one cue; `at`, `yaw`, `pitch` and `palette` are refreshed every frame until
	 * a cast cue captures them.
	 */
	private static final class Live {
		final UUID player;
		final String clip;
		final long start;
		final Cue cue;
		Vec3 at;
		float yaw;
		float pitch;
		int palette;
		/** Debris samples already spawned. */
		int debrisDone;

		Live(UUID player, String clip, long start, Cue cue) {
			this.player = player;
			this.clip = clip;
			this.start = start;
			this.cue = cue;
		}
	}

	/**
	 * Runs per frame. It ignores levels other than the client's own and clears everything when
	 * entry spawning is disabled in `ExplodeParticleBridge`.
	 */
	private static void extract(ExtractLevelRenderStateEvent event) {
		if (!(event.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level)
			return;
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
		if (LIVE.isEmpty())
			return;
		if (!ExplodeParticleBridge.batchEnabled()) {
			LIVE.clear();
			return;
		}
		float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		double now = level.getGameTime() + partial;
		Vec3 camera = event.getCamera().position();

		Iterator<Live> it = LIVE.iterator();
		while (it.hasNext()) {
			Live live = it.next();
			// Particle and live cues use the fixed window; a model cue whose model is not in
			// `INFO` gets null and is removed.
			ModelInfo info = (live.cue.fx() != null || live.cue.live() != null) ? FX_INFO : INFO.get(live.cue.model());
			// Seconds since the cue's beat. Start 1000, now 1030.5 and at 1.0 give 30.5 / 20 − 1 =
			// 0.525 s; a negative value means the beat has not come.
			double age = (now - live.start) / 20.0 - live.cue.at();
			Player entityLookup = ZangetsuMoveFx.drawnPlayer(level, live.player);
			if (info != null && !(age > info.length())) {
				// Cues not yet anchored, or still following the performer, end once the clip that
				// started them is no longer playing.
				if (!live.cue.cast() || live.at == null) {
					MeleeCombatClient.Action activeAction = MeleeCombatClient.action(live.player);
					boolean authoredActionActive = activeAction != null
							&& activeAction.name().equals(live.clip)
							&& activeAction.startGameTime() == live.start;
					if (!authoredActionActive && entityLookup != null) {
						VisionaryAnimationClient.Entry activeVisionary = VisionaryAnimationClient
								.getActiveState(entityLookup.getId(), level.getGameTime());
						authoredActionActive = activeVisionary != null
								&& activeVisionary.animationName.equals(live.clip)
								&& activeVisionary.startGameTime == live.start;
					}
					// Removed when the performer is not drawn, or when the clip is no longer
					// playing and either the beat has arrived or the cue is cast. A follow cue
					// still before its beat is kept.
					if (entityLookup == null || (!authoredActionActive && (age >= 0.0 || live.cue.cast()))) {
						it.remove();
						continue;
					}
				}
				if (age < 0)
					continue;

				// Cast cues capture their anchor once; follow cues resample every frame.
				if (live.at == null || !live.cue.cast()) {
					if (entityLookup == null) {
						it.remove();
						continue;
					}
					live.at = entityLookup.getPosition(partial);
					// Cast cues take the interpolated head yaw, follow cues the body yaw.
					live.yaw = live.cue.cast()
							? net.minecraft.util.Mth.rotLerp(partial, entityLookup.yHeadRotO, entityLookup.yHeadRot)
							: net.minecraft.util.Mth.rotLerp(partial, entityLookup.yBodyRotO, entityLookup.yBodyRot);
					// A held server facing overrides the rendered yaw.
					var heading = net.mcreator.bleachcraft.client.heilig.AbilityFacingHold.active(
							entityLookup.getId(), now);
					if (heading != null && heading.weight() > 0.5F)
						live.yaw = heading.yaw();
					live.palette = palette(entityLookup);
					// Clamps pitch to ±aim: aim 30 with a look pitch of −50 gives −30.
					live.pitch = (float) Math.max(-live.cue.aim(),
							Math.min(live.cue.aim(), entityLookup.getXRot(partial)));
				}

				// Rotates about Y by 180 − yaw degrees, so yaw 0 gives a half turn.
				Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180.0F - live.yaw));
				if (live.cue.aim() > 0)
					// Aim the vertical component in the facing's own frame, so a turned quad steers true.
					facing.rotateX((float) Math.toRadians(-live.pitch));
				Vec3 at = live.at;
				// Offsets are in pixels scaled by SCALE / 16, so 16 px along the facing moves
				// 0.9375 blocks.
				if (live.cue.offset() != null) {
					Vector3f o = facing.transform(new Vector3f((float) live.cue.offset().x,
							(float) live.cue.offset().y, (float) live.cue.offset().z).mul(SCALE / 16.0F));
					at = at.add(o.x, o.y, o.z);
				}
				// Particle and live cues fire once and leave the list at once.
				if (live.cue.fx() != null) {
					spawnFx(level, live, facing, age);
					it.remove();
					continue;
				}
				if (live.cue.live() != null) {
					// `now - age * 20` is the beat's game time in ticks, so a frame that arrives
					// late still starts the wave at its authored time.
					ZangetsuLiveGetsuga.spawn(live.cue.live(), at, facing, live.palette, now - age * 20.0);
					it.remove();
					continue;
				}
				if (live.cue.debris() != null)
					debris(level, live, age, facing);
				// Far or model-less cues stay queued but are not drawn this frame.
				if (at.distanceToSqr(camera) > RENDER_DISTANCE * RENDER_DISTANCE || live.cue.model() == null)
					continue;
				draw(live.cue.model(), info, age, at, facing, live.palette);
			} else {
				it.remove();
			}
		}
	}

	/** Sheds block particles off the ground along the strike path as its front advances, two samples per block. */
	private static void debris(ClientLevel level, Live live, double age, Quaternionf facing) {
		// Eased reach with a catch-up loop. With blocks 8, seconds 0.5 and age 0.25, flight is 0.5
		// and reach is 8 × (1 − 0.5^1.6) ≈ 5.36, so the target is 10 samples. Samples sit 0.25,
		// 0.75 … blocks ahead along local −Z from `live.at`, ignoring the cue offset. Air below a
		// sample spawns nothing but the sample still counts.
		Debris d = live.cue.debris();
		double flight = Math.min(1.0, age / d.seconds());
		double reach = d.blocks() * (1.0 - Math.pow(1.0 - flight, 1.6));
		int target = (int) Math.floor(reach * 2.0);
		while (live.debrisDone < target) {
			double along = (live.debrisDone + 0.5) / 2.0;
			Vector3f p = facing.transform(new Vector3f((float) (d.xPx() * 0.9375 / 16.0), 0,
					(float) -along));
			Vec3 spot = live.at.add(p.x, p.y, p.z);
			BlockPos below = BlockPos.containing(spot.x, spot.y - 0.2, spot.z);
			BlockState state = level.getBlockState(below);
			if (!state.isAir()) {
				for (int k = 0; k < 5; k++) {
					double sx = (level.getRandom().nextDouble() - 0.5) * 0.6;
					double sz = (level.getRandom().nextDouble() - 0.5) * 0.6;
					level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
							spot.x + sx, below.getY() + 1.05, spot.z + sz, sx * 0.6,
							0.35 + level.getRandom().nextDouble() * 0.45, sz * 0.6);
				}
			}
			live.debrisDone++;
		}
	}

	/** A local model offset carried through the performer's facing into world space. */
	private static Vec3 world(Live live, Quaternionf facing, double x, double y, double z) {
		Vector3f p = facing.transform(new Vector3f((float) x, (float) y, (float) z).mul(SCALE / 16.0F));
		return live.at.add(p.x, p.y, p.z);
	}

	/** Dispatches a CPU effect command. */
	private static void spawnFx(ClientLevel level, Live live, Quaternionf facing, double age) {
		Fx fx = live.cue.fx();
		// Material 4 for dark effects and 0 otherwise, matching `draw`.
		int material = fx.dark() ? 4 : 0;
		// Age in ticks; a row's delay is its beat in ticks minus this, negative when the frame
		// arrives late.
		double late = age * 20.0;
		switch (fx.kind()) {
			// Single burst at the cue offset, or at the anchor when there is none, with no delay.
			case "burst" -> {
				Vec3 o = live.cue.offset() == null ? Vec3.ZERO : live.cue.offset();
				ExplodeParticleBridge.burst(level, world(live, facing, o.x, o.y, o.z), fx.size(),
						fx.puffs(), fx.sparkles(), live.palette, material, 0, true);
			}
			case "bursts" -> {
				// Rows are {at, x, y, z, size, puffs, sparkles}, each firing once at its authored beat.
				for (double[] p : fx.points())
					ExplodeParticleBridge.burst(level, world(live, facing, p[1], p[2], p[3]), p[4],
							(int) p[5], (int) p[6], live.palette, material, p[0] * 20.0 - late, true);
			}
			case "motes" -> {
				// Anchors start with {at, x, y, z}; a mote segment bridges each consecutive pair.
				RandomSource random = level.getRandom();
				// n anchors give n − 1 segments, so fewer than two spawn nothing. The same jitter
				// moves both ends of a segment, shifting it as a whole.
				for (int i = 1; i < fx.points().length; i++) {
					double[] a = fx.points()[i - 1];
					double[] b = fx.points()[i];
					// Jitter each segment off the authored path by up to the spread.
					double jx = (random.nextDouble() - 0.5) * 2.0 * fx.spread();
					double jy = (random.nextDouble() - 0.5) * 2.0 * fx.spread();
					double jz = (random.nextDouble() - 0.5) * 2.0 * fx.spread();
					ExplodeParticleBridge.motes(level, world(live, facing, a[1] + jx, a[2] + jy, a[3] + jz),
							world(live, facing, b[1] + jx, b[2] + jy, b[3] + jz), live.palette, material, a[0] * 20.0 - late);
				}
			}
			// Unknown kinds spawn nothing, yet the cue is still removed by `extract`.
			default -> {
			}
		}
	}

	/**
	 * Negative ages are clamped to 0 before drawing; `rgb` is the wielder's palette.
	 */
	private static void draw(String id, ModelInfo info, double seconds, Vec3 at, Quaternionf rotation, int rgb) {
		GintoModel model = MODELS.computeIfAbsent(id,
				name -> GintoModel.of(name, null, GeckoMaterialLayers.Mode.LIT, Map.of(), java.util.Set.of(GeckoMaterialLayers.Mode.LIT)));
		if (PREBAKED.add(id))
			ExplodeParticleBridge.prebake(model, id, info.length());
		ExplodeParticleBridge.drawGlowing(model, id, info.length(), false, Math.max(0, seconds), at, rotation,
				new Vector3f(SCALE, SCALE, SCALE), rgb, info.dark() ? glowDark : glowRamp,
				info.dark() ? 4 : 0);
	}

	/** The wielder's reiatsu color, or a fallback blue when it cannot be read. */
	private static int palette(LivingEntity living) {
		try {
			return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
		} catch (RuntimeException missing) {
			return 49151;
		}
	}

	/**
	 * `loaded` is set before parsing, so a failed load is not retried. On error the cue, model and
	 * quiet maps are cleared, but glow values and the live-wave configuration already read remain.
	 */
	private static synchronized void load() {
		if (loaded)
			return;
		loaded = true;
		try (InputStream in = ZangetsuVfxClient.class.getResourceAsStream(MANIFEST)) {
			if (in == null)
				return;
			JsonObject root = JsonParser
					.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject();
			JsonObject glow = root.getAsJsonObject("glow");
			if (glow != null) {
				if (glow.has("ramp"))
					glowRamp = glow.get("ramp").getAsFloat();
				if (glow.has("dark"))
					glowDark = glow.get("dark").getAsFloat();
			}
			// The glow values are read first so live waves share them.
			ZangetsuLiveGetsuga.configure(root.getAsJsonObject("live"), glowRamp, glowDark);
			if (root.has("quiet"))
				for (JsonElement q : root.getAsJsonArray("quiet"))
					QUIET.add(q.getAsString());
			// The `models` and `cues` objects are required; if either is missing the exception
			// path empties the maps.
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("models").entrySet()) {
				JsonObject m = e.getValue().getAsJsonObject();
				INFO.put(e.getKey(), new ModelInfo(m.get("length").getAsDouble(),
						"dark".equals(m.get("material").getAsString())));
			}
			for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("cues").entrySet()) {
				List<Cue> list = new ArrayList<>();
				for (JsonElement c : e.getValue().getAsJsonArray()) {
					JsonObject o = c.getAsJsonObject();
					Vec3 offset = null;
					if (o.has("offset")) {
						JsonArray a = o.getAsJsonArray("offset");
						offset = new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
					}
					Debris debris = null;
					if (o.has("debris")) {
						JsonObject d = o.getAsJsonObject("debris");
						debris = new Debris(d.get("x_px").getAsDouble(), d.get("blocks").getAsDouble(),
								d.get("seconds").getAsDouble());
					}
					Fx fx = null;
					if (o.has("fx")) {
						String kind = o.get("fx").getAsString();
						// Rows come from `points`, else from `path`, else an empty array.
						JsonArray rows = o.has("points") ? o.getAsJsonArray("points")
								: o.has("path") ? o.getAsJsonArray("path") : new JsonArray();
						double[][] points = new double[rows.size()][];
						for (int i = 0; i < rows.size(); i++) {
							JsonArray row = rows.get(i).getAsJsonArray();
							points[i] = new double[row.size()];
							for (int j = 0; j < row.size(); j++)
								points[i][j] = row.get(j).getAsDouble();
						}
						fx = new Fx(kind, o.has("size") ? o.get("size").getAsDouble() : 1.0,
								o.has("puffs") ? o.get("puffs").getAsInt() : 0,
								o.has("sparkles") ? o.get("sparkles").getAsInt() : 0, points,
								o.has("spread") ? o.get("spread").getAsDouble() : 0.0,
								o.has("dark") && o.get("dark").getAsBoolean());
					}
					// A live cue takes its shape from the cue's {@code wave} block.
					ZangetsuLiveGetsuga.Shape liveShape = o.has("live") && o.has("wave")
							? ZangetsuLiveGetsuga.Shape.of(o.getAsJsonObject("wave")) : null;
					// Particle and live cues are always cast; model cues are cast only when
					// `anchor` is "cast".
					boolean cast = fx != null || liveShape != null
							|| "cast".equals(o.has("anchor") ? o.get("anchor").getAsString() : "");
					// `at` is required; a cue without it aborts the whole load.
					list.add(new Cue(o.has("model") ? o.get("model").getAsString() : null,
							o.get("at").getAsDouble(), cast, offset, debris, fx,
							o.has("aim") ? o.get("aim").getAsDouble() : 0.0, liveShape));
				}
				CUES.put(e.getKey(), List.copyOf(list));
			}
		} catch (Exception broken) {
			CUES.clear();
			INFO.clear();
			QUIET.clear();
		}
	}

	/**
	 * Switching worlds drops entries queued in the previous one.
	 */
	private static void ensureLevel() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != activeLevel) {
			clear();
			activeLevel = level;
		}
	}

	private static void enforceActiveCap() {
		// Drops the oldest entries first until 256 remain.
		while (LIVE.size() > 256)
			LIVE.removeFirst();
	}

	private static void clear() {
		LIVE.clear();
		ZangetsuLiveGetsuga.clear();
		// Reset to null so the next `extract` or `ensureLevel` adopts the current level.
		activeLevel = null;
	}
}
