package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.quincy.LichtSchildRushMath;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.LichtSchildPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side Heiliger Schild presentation.
 *
 * <p>Owns the active-shield set and the extracted shield model. It drives
 * {@link LichtSchildTimeline} from the {@link LichtSchildPayload} game-time
 * stamps, and forwards each payload to {@link LichtSchildRushClient}.
 */
public final class LichtSchildClient {

	public static final Identifier TEXTURE = id("textures/vfx/licht_schild.png");
	public static final Identifier GEOMETRY = id("licht_schild");
	public static final Identifier ANIMATION = id("licht_schild");

	/** Hard cap on simultaneous shields. */
	static final int MAX_ACTIVE = 64;

	/** Heading samples below this horizontal step keep the last good value. */
	static final double MIN_HEADING_STEP = 0.05;

	private static final Map<Integer, Shield> ACTIVE = new HashMap<>();

	private static LichtSchildRenderer renderer;
	private static ClientLevel activeLevel;
	private static boolean registered;

	private LichtSchildClient() {
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/** Handler for {@link LichtSchildPayload}. */
	public static void accept(LichtSchildPayload payload) {
		// The rush client reads the same inbound packet.
		LichtSchildRushClient.accept(payload);
		// Listeners are added lazily on the first packet, and the flag keeps them from being added
		// twice.
		ensureRegistered();
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || payload == null) {
			return;
		}
		// A packet from a new level drops every shield from the old one before anything is
		// applied.
		ensureLevel(level);
		long now = level.getGameTime();
		// The cue is derived from the packet's stamp and the local clock, so the timeline starts
		// from the cast time and not from arrival.
		long cue = LichtSchildTimeline.cueTick(payload.gameTime(), now);
		apply(payload.entityId(), payload.phase(), cue, level);
		// Re-read after apply, because apply may have created, replaced or removed the entry, and
		// put may have refused it at the cap.
		Shield shield = ACTIVE.get(payload.entityId());
		// FORM and RUSH carry the cast direction the geometry keeps facing.
		if (shield != null
				&& (payload.phase() == LichtSchildPayload.Phase.FORM
						|| payload.phase() == LichtSchildPayload.Phase.RUSH)) {
			// This overrides the caster yaw that put stored, so the packet's direction wins for
			// FORM and RUSH.
			shield.heading = LichtSchildRushMath.yawFromHeading(payload.direction());
			holdFacing(payload.entityId(), shield, level);
		}
	}

	/**
	 * Phase-driven timeline consumption. {@code BLOCK}, {@code SLAM} and
	 * {@code WALL} create a held shield first when none exists.
	 */
	private static void apply(int entityId, LichtSchildPayload.Phase phase, long tick, ClientLevel level) {
		Shield shield = ACTIVE.get(entityId);
		switch (phase) {
			// FORM always replaces any existing shield, which restarts its timeline.
			case FORM -> put(entityId, new Shield(LichtSchildTimeline.formed(tick), level));
			case RUSH -> {
				if (shield == null) {
					// Mid-rush join: assume the shield is already held.
					put(entityId, new Shield(LichtSchildTimeline.holding(tick), level));
				}
			}
			// A BLOCK for an unknown caster still plays, on a shield created already held.
			case BLOCK -> orHolding(entityId, shield, tick, level).timeline.block(tick);
			case SLAM, WALL -> orHolding(entityId, shield, tick, level).timeline.slam(tick);
			case DISSOLVE -> {
				if (shield != null) {
					shield.timeline.dissolve(tick);
				}
			}
			// CLEAR drops the shield at once and releases the facing hold, with no dissolve.
			case CLEAR -> {
				ACTIVE.remove(entityId);
				AbilityFacingHold.release(entityId);
			}
			default -> {
			}
		}
	}

	/**
	 * Returns the given shield, or creates a held one. If the cap refuses the new one, the result
	 * is untracked and its block or slam is never drawn.
	 */
	private static Shield orHolding(int entityId, Shield shield, long tick, ClientLevel level) {
		if (shield != null) {
			return shield;
		}
		Shield created = new Shield(LichtSchildTimeline.holding(tick), level);
		put(entityId, created);
		return created;
	}

	private static void put(int entityId, Shield shield) {
		// Replacing an existing caster is allowed at the cap; only new casters beyond MAX_ACTIVE
		// are dropped silently.
		if (!ACTIVE.containsKey(entityId) && ACTIVE.size() >= MAX_ACTIVE) {
			return;
		}
		// Capture the palette once, up front, so extract only has to read it.
		shield.capturePalette(entityId);
		// Falls back to the caster's current yaw. If the entity is not loaded, the heading stays
		// NaN and holdFacing skips it.
		if (shield.level.getEntity(entityId) instanceof LivingEntity caster) {
			shield.heading = caster.getYRot();
		}
		ACTIVE.put(entityId, shield);
	}

	// ---------------------------------------------------------------- extract

	/**
	 * Builds the render-state for this frame, or {@code null} when there is no
	 * shield to draw. Samples the timeline for the partial tick and reads the
	 * pre-captured palette.
	 */
	public static GeoRenderState extract(Player player, float partialTick) {
		// Shields from another level are never drawn, even if the map has not yet been cleared.
		if (player == null || ACTIVE.isEmpty() || player.level() != LichtSchildClient.activeLevel) {
			return null;
		}
		Shield shield = ACTIVE.get(player.getId());
		if (shield == null) {
			return null;
		}
		// The sample is taken at fractional game time, for example tick 1000 plus 0.5 gives
		// 1000.5.
		LichtSchildTimeline.Sample sample = shield.timeline.sample(
				LichtSchildClient.activeLevel.getGameTime() + partialTick);
		// A null sample means nothing is drawn this frame, though the shield stays tracked until
		// tick removes it.
		if (sample == null) {
			return null;
		}
		if (shield.profile == null) {
			// Defensive: a shield without a palette still gets one.
			shield.capturePalette(player.getId());
		}
		// Partial-tick centred at 60% of the player's height.
		Vec3 anchor = player.getPosition(partialTick).add(0.0, player.getBbHeight() * 0.6, 0.0);
		LichtSchildRenderer.Frame frame = new LichtSchildRenderer.Frame(player.getId(), sample, shield.color, shield.profile, anchor);
		LichtSchildRenderer shieldRenderer = renderer();
		// A fresh render state is built each frame; nothing is cached between frames.
		return shieldRenderer.fillRenderState(
				shield.object, frame, shieldRenderer.createRenderState(shield.object, frame), partialTick);
	}

	public static LichtSchildRenderer renderer() {
		if (renderer == null) {
			renderer = new LichtSchildRenderer();
		}
		return renderer;
	}

	// ----------------------------------------------------------------- events

	private static void ensureRegistered() {
		if (registered) {
			return;
		}
		registered = true;
		NeoForge.EVENT_BUS.addListener(LichtSchildClient::tick);
		NeoForge.EVENT_BUS.addListener(LichtSchildClient::logout);
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			clear();
			return;
		}
		ensureLevel(mc.level);
		// While paused, no shield expires and facing holds are not refreshed.
		if (ACTIVE.isEmpty() || mc.isPaused()) {
			return;
		}
		double now = mc.level.getGameTime();
		// Removes finished shields and those whose caster is missing, dead or removed, releasing
		// their facing holds in the same pass.
		ACTIVE.entrySet().removeIf(entry -> {
			boolean stale = entry.getValue().timeline.finished(now)
					|| !(mc.level.getEntity(entry.getKey()) instanceof LivingEntity living)
					|| !living.isAlive() || living.isRemoved();
			if (stale) {
				AbilityFacingHold.release(entry.getKey());
			}
			return stale;
		});
		for (Map.Entry<Integer, Shield> entry : ACTIVE.entrySet()) {
			int id = entry.getKey();
			Shield shield = entry.getValue();
			// A local rush supplies its own yaw; prefer it over anything else.
			float local = LichtSchildRushClient.heldYaw(id);
			if (Float.isFinite(local)) {
				shield.heading = local;
			} else if (!shield.timeline.slammed() && !shield.timeline.dissolving()
					&& mc.level.getEntity(id) instanceof LivingEntity remote) {
				// Remote casters face where they actually move; the heading is
				// frozen once the shield slams or dissolves.
				Vec3 step = new Vec3(remote.getX() - remote.xo, 0.0, remote.getZ() - remote.zo);
				// Compared squared, so a step must exceed 0.05 blocks, or 0.0025 squared. Smaller
				// moves, including standing still, keep the previous heading.
				if (step.horizontalDistanceSqr() > MIN_HEADING_STEP * MIN_HEADING_STEP) {
					shield.heading = LichtSchildRushMath.yawFromHeading(step);
				}
			}
			holdFacing(id, shield, mc.level);
		}
	}

	/** Refreshed every tick while the shield is live; each hold runs two ticks ahead. */
	private static void holdFacing(int id, Shield shield, ClientLevel level) {
		if (!(level.getEntity(id) instanceof LivingEntity) || !Float.isFinite(shield.heading)) {
			return;
		}
		// The hold expires at now + 2, so one missed refresh does not drop the facing; a shield
		// that stops refreshing lets it lapse.
		AbilityFacingHold.hold(id, shield.heading, 0.0F, level.getGameTime() + 2);
	}

	private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void ensureLevel(ClientLevel level) {
		if (level != activeLevel) {
			// Clearing also nulls activeLevel, which is then set to the new level.
			clear();
			activeLevel = level;
		}
	}

	static void clear() {
		ACTIVE.clear();
		activeLevel = null;
	}

	/**
	 * One caster's shield: its timeline, its drawable object, and the presentation
	 * captured at creation. Extract reads {@link #profile} and {@link #color}.
	 */
	private static final class Shield {
		final LichtSchildTimeline timeline;
		final LichtSchildObject object = new LichtSchildObject();

		/** Reiatsu profile snapshot for the shader phase. */
		ReiatsuProfileSnapshot profile;
		/** Reiatsu colour for the RGBA vertex-colour path. */
		int color = 0x00bfff;
		/**
		 * The yaw the geometry keeps facing. {@code NaN} until one is known.
		 */
		float heading = Float.NaN;

		Shield(LichtSchildTimeline timeline, ClientLevel level) {
			this.timeline = timeline;
			// Set before capturePalette, which needs it to look up the caster.
			this.level = level;
		}

		private final ClientLevel level;

		/** Samples the caster's reiatsu profile and colour onto this shield. */
		void capturePalette(int entityId) {
			if (level.getEntity(entityId) instanceof LivingEntity caster) {
				AppearanceVariables appearance = AppearanceVariables.get(caster);
				profile = ReiatsuProfileSnapshot.capture(appearance);
				// The mask drops the alpha byte; the renderer supplies alpha later.
				color = appearance.getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
			}
		}
	}
}
