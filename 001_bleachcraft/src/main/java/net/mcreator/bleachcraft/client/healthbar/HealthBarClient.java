/*
 * Each client tick, the code scans living entities near the camera viewer and filters them by
 * eligibility, screen boss bars, a cheap look-or-damage gate and range. It feeds each remaining
 * entity's health fraction, hurt flag and look flag into a per-entity HealthBarState held in
 * TRACKED, together with a cached line-of-sight verdict and placement values. Level render
 * extraction turns the tracked states that are not faded into Frame records stored under
 * RENDER_FRAMES, and geometry submission reads that list back and hands each frame to
 * HealthBarRenderer. Boss-bar overlay events record drawn names with the tick, so mobs already
 * shown on screen are skipped. All state is static and is wiped on logout, on a level change, when
 * the setting is off or while a scripted camera is active.
 */
package net.mcreator.bleachcraft.client.healthbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.npc.HumanNpcRenderer;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;

import org.jspecify.annotations.Nullable;

/** Tracks the player's look target and renders health bars on nearby eligible living mobs. */
public final class HealthBarClient {

	/** Health bar frames extracted for the current frame, stored on the level render state. */
	private static final ContextKey<List<HealthBarRenderer.Frame>> RENDER_FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "mob_health_bar_frames"));
	/**
	 * When a boss-bar title uses a translation key with this prefix, its arguments are also
	 * recorded, so a mob named inside such a title still matches by its own name.
	 */
	private static final String MOD_BOSS_BAR_PREFIX = "bossbar.bleachcraft.";
	/**
	 * A recorded name is dropped once it is more than this many counted ticks old; a name drawn at
	 * tick 20 is gone at tick 31.
	 */
	private static final int BOSS_BAR_MEMORY_TICKS = 10;

	/**
	 * World-space gap between the top of the bounding box and the bar, multiplied by the bar
	 * scale.
	 */
	private static final double GAP_ABOVE_HEAD = 0.30D;
	/**
	 * Added unscaled when a name tag is shown, so the bar clears the tag.
	 */
	private static final double NAME_TAG_LIFT = 0.30D;
	/**
	 * Fallback scan distance when the config value cannot be read.
	 */
	private static final double DEFAULT_MAX_DISTANCE = 32.0D;
	/** Line-of-sight is re-verified this often per entity and reused for the ticks between. */
	private static final int LINE_OF_SIGHT_TICKS = 4;

	/**
	 * Keyed by entity id; an entry survives only while its entity passes the scan, because entries
	 * not observed this tick are removed at the end of onClientTick.
	 */
	private static final Map<Integer, Tracked> TRACKED = new HashMap<>();
	/** Recently drawn custom boss-bar names (including mob names embedded by translation key). */
	private static final Map<String, Long> BOSS_BAR_NAMES = new HashMap<>();
	/**
	 * Entity ids only mean something within one level, so a new level clears the tracked entries
	 * before reuse.
	 */
	private static @Nullable ClientLevel activeLevel;
	/**
	 * Advances only on unpaused ticks that reach the scan; every damage, look, sight and boss-bar
	 * age is measured against it.
	 */
	private static long clientTick;
	private static boolean registered;

	private HealthBarClient() {}

	public static void register(IEventBus modBus) {
		// Guard so repeated calls add each listener once.
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(HealthBarClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(HealthBarClient::extractRenderState);
		NeoForge.EVENT_BUS.addListener(HealthBarClient::submitGeometry);
		NeoForge.EVENT_BUS.addListener(HealthBarClient::onLogout);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
				HealthBarClient::onBossBarDrawn);
	}

	/**
	 * Remembers the names drawn in boss-bar panels, including the arguments of the mod's own
	 * translated boss-bar keys, so mobs already represented on the screen never show duplicate
	 * world health bars. Runs at {@link EventPriority#LOWEST} and also receives cancelled events.
	 */
	private static void onBossBarDrawn(CustomizeGuiOverlayEvent.BossEventProgress event) {
		LerpingBossEvent boss = event.getBossEvent();
		if (boss == null || boss.getName() == null)
			return;
		Component name = boss.getName();
		// The full rendered title is stored so hasScreenBossBar can match it exactly against a
		// mob's name.
		BOSS_BAR_NAMES.put(name.getString(), clientTick);
		if (name.getContents() instanceof TranslatableContents translatable
				&& translatable.getKey().startsWith(MOD_BOSS_BAR_PREFIX)) {
			for (Object argument : translatable.getArgs()) {
				// Arguments may be Components or plain objects; both reduce to a string, and empty
				// strings are skipped so they never match an unnamed mob.
				String argumentName = argument instanceof Component component
						? component.getString() : String.valueOf(argument);
				if (!argumentName.isEmpty())
					BOSS_BAR_NAMES.put(argumentName, clientTick);
			}
		}
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		Player player = minecraft.player;
		// A missing world, the setting being off or an active scripted camera drops every bar at
		// once instead of fading it.
		if (level == null || player == null || !enabled() || TutorialCameraClient.active()
				|| MaidenCameraClient.active()) {
			clear();
			return;
		}
		if (activeLevel != level) {
			clear();
			activeLevel = level;
		}
		// While the game is paused the counter and all states stay frozen.
		if (minecraft.isPaused())
			return;

		long now = ++clientTick;
		BOSS_BAR_NAMES.values().removeIf(drawnAt -> now - drawnAt > BOSS_BAR_MEMORY_TICKS);
		// Distances and aim are measured from the camera entity when there is one, such as while
		// spectating.
		Entity viewer = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : player;
		Vec3 eye = viewer.getEyePosition();
		Vec3 look = viewer.getViewVector(1.0F);
		double maxDistance = maxDistance();
		// A crosshair hit on a multipart piece counts as aiming at its parent.
		Entity picked = owner(minecraft.crosshairPickEntity);

		List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
				viewer.getBoundingBox().inflate(maxDistance + 16.0D));
		for (LivingEntity candidate : candidates) {
			if (candidate == viewer || candidate.isRemoved()
					|| candidate instanceof MaidenEntity
					|| !HealthBarRules.eligible(candidate instanceof Player
							|| candidate instanceof VisionaryCloneEntity,
							candidate instanceof ArmorStand, candidate.isInvisibleTo(player),
							hasScreenBossBar(candidate)))
				continue;
			boolean fresh = !TRACKED.containsKey(candidate.getId());
			// An untracked mob that is unhurt, at full health, single-part, not picked and not one
			// of the duo types starts tracking only if the aim ray passes near it. Hurt, damaged,
			// multipart, picked or duo mobs skip this gate.
			if (fresh && candidate.hurtTime <= 0
					&& candidate.getHealth() >= candidate.getMaxHealth()
					&& !candidate.isMultipartEntity() && candidate != picked
					&& !(candidate instanceof DondochakkaEntity)
					&& !(candidate instanceof PescheEntity)
					&& !inRangeAndLooked(candidate.getBoundingBox(), eye, look, maxDistance))
				continue;
			AABB bounds = bounds(candidate);
			Vec3 centre = bounds.getCenter();
			double halfWidth = Math.max(bounds.getXsize(), bounds.getZsize()) * 0.5D;
			// Range is measured to the box face: a centre 35 away with a half width of 4 gives 31,
			// which passes a limit of 32.
			if (!HealthBarRules.inRange(eye.distanceTo(centre), halfWidth, maxDistance))
				continue;

			Vec3 toCentre = centre.subtract(eye);
			double radius = Math.max(halfWidth, bounds.getYsize() * 0.5D);
			boolean lookedAt = candidate == picked || HealthBarRules.inLookCone(
					toCentre.x, toCentre.y, toCentre.z, look.x, look.y, look.z, radius);
			Tracked tracked = TRACKED.computeIfAbsent(candidate.getId(), id -> new Tracked());
			// A mob first seen while hurt is observed once at a full fraction before its real one,
			// giving its state a prior full value.
			if (fresh && candidate.hurtTime > 0)
				tracked.state.observe(1.0F, false, false, now);
			float maxHealth = candidate.getMaxHealth();
			// A zero max health gives a fraction of 0 instead of dividing by zero.
			float fraction = maxHealth > 0.0F ? candidate.getHealth() / maxHealth : 0.0F;
			tracked.state.observe(fraction, candidate.hurtTime > 0, lookedAt, now);

			// The duo flag is passed as alwaysWhenAggressive, so these two keep a bar while
			// aggressive whatever their damage or look age, and they also carry a name tag.
			boolean duo = candidate instanceof DondochakkaEntity
					|| candidate instanceof PescheEntity;
			boolean aggressive = candidate instanceof Mob mob
					&& mob.isAggressive();
			boolean wanted = HealthBarRules.wanted(candidate.isAlive() && !candidate.isDeadOrDying(),
					tracked.state.ticksSinceDamage(now), tracked.state.ticksSinceLooked(now),
					duo, aggressive);
			if (wanted) {
				// Occlusion ray-casts are the costly part: one per body/head probe, re-checked
				// every few ticks per mob instead of every tick.
				if (tracked.sightTick == Long.MIN_VALUE || now - tracked.sightTick >= LINE_OF_SIGHT_TICKS
						|| (now & 3L) == (candidate.getId() & 3)) {
					// Two probes, body centre and top of the box; either one clear counts as
					// visible.
					tracked.inSight = hasLineOfSight(level, viewer, eye, centre,
							new Vec3(centre.x, bounds.maxY, centre.z));
					tracked.sightTick = now;
				}
				// An occluded mob ticks as unwanted even when damage or aim would want its bar.
				wanted = tracked.inSight;
			}
			// Runs for every scanned entry each tick, wanted or not, so alpha keeps stepping.
			tracked.state.tick(wanted);

			float scale = HealthBarRules.barScale(Math.max(bounds.getXsize(), bounds.getZsize()),
					bounds.getYsize());
			boolean nameShown = candidate.shouldShowName()
					|| candidate instanceof HumanNpcEntity npc
							&& HumanNpcRenderer.showsName(
									npc, minecraft.crosshairPickEntity);
			// With scale 1.5 and a name tag, the lift is 0.30 × 1.5 + 0.30 = 0.75 above the box
			// top.
			double lift = GAP_ABOVE_HEAD * scale + (nameShown ? NAME_TAG_LIFT : 0.0D);
			// Stored relative to the feet so extraction can add it to the interpolated position.
			tracked.topOffset = bounds.maxY - candidate.getY() + lift;
			tracked.scale = scale;
			// Only duo mobs pass a name on; a null name means the renderer draws no tag.
			tracked.name = duo ? candidate.getDisplayName() : null;
		}
		// Entries whose state was not observed this tick are dropped, which removes mobs that left
		// the scan or failed a filter.
		TRACKED.values().removeIf(entry -> entry.state.lastSeenTick() != now);
	}

	private static void extractRenderState(ExtractLevelRenderStateEvent event) {
		// Cleared first so frames from an earlier extraction never reach submitGeometry when this
		// method returns early.
		event.getRenderState().setRenderData(RENDER_FRAMES, null);
		ClientLevel level = event.getLevel();
		if (level == null || level != activeLevel || TRACKED.isEmpty())
			return;
		if (SenbonzakuraCutsceneClient.ownsCamera())
			return;

		// The partial tick interpolates alpha, fill and chip between client ticks.
		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<HealthBarRenderer.Frame> frames = new ArrayList<>();
		for (Map.Entry<Integer, Tracked> entry : TRACKED.entrySet()) {
			Tracked tracked = entry.getValue();
			if (tracked.state.faded())
				continue;
			float alpha = tracked.state.alpha(partialTick);
			if (alpha <= 0.01F)
				continue;
			Entity entity = level.getEntity(entry.getKey());
			if (entity == null || entity.isRemoved())
				continue;
			Vec3 anchor = entity.getPosition(partialTick).add(0.0D, tracked.topOffset, 0.0D);
			// The frustum box grows with scale; at scale 2 it spans 1.5 m on each side of the
			// anchor.
			double extent = 0.5D * tracked.scale + 0.5D;
			if (!event.getFrustum().isVisible(new AABB(anchor, anchor).inflate(extent)))
				continue;
			frames.add(new HealthBarRenderer.Frame(anchor, tracked.scale, alpha,
					tracked.state.shown(partialTick), tracked.state.chip(partialTick), tracked.name));
		}
		if (!frames.isEmpty())
			event.getRenderState().setRenderData(RENDER_FRAMES, List.copyOf(frames));
	}

	private static void submitGeometry(SubmitCustomGeometryEvent event) {
		List<HealthBarRenderer.Frame> frames = event.getLevelRenderState().getRenderData(RENDER_FRAMES);
		if (frames == null || frames.isEmpty())
			return;
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		Font font = Minecraft.getInstance().font;
		for (HealthBarRenderer.Frame frame : frames)
			HealthBarRenderer.submit(event.getSubmitNodeCollector(), event.getPoseStack(), camera, font, frame);
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/** True when {@code entity} is already represented by the top-centre screen boss bar. */
	public static boolean showsScreenBar(LivingEntity entity) {
		return hasScreenBossBar(entity);
	}

	/** True when the entity is represented by a vanilla or mod custom boss-bar panel. */
	private static boolean hasScreenBossBar(LivingEntity entity) {
		// The vanilla bosses always count as having a screen bar, with no name lookup.
		if (entity instanceof EnderDragon || entity instanceof WitherBoss)
			return true;
		if (BOSS_BAR_NAMES.isEmpty())
			return false;
		// Either the plain name or the display name may appear in a title, so both are tried.
		return BOSS_BAR_NAMES.containsKey(entity.getName().getString())
				|| BOSS_BAR_NAMES.containsKey(entity.getDisplayName().getString());
	}

	private static @Nullable Entity owner(@Nullable Entity entity) {
		// Parts map to their parent; any other entity, or null, is returned unchanged.
		return entity instanceof PartEntity<?> part ? part.getParent() : entity;
	}

	/** Allocation-free prefilter: does the aim ray pass anywhere near the entity? */
	private static boolean inRangeAndLooked(AABB box, Vec3 eye, Vec3 look, double maxDistance) {
		// Repeats the scan's range and cone tests on raw coordinates, without building vectors.
		double cx = (box.minX + box.maxX) * 0.5D, cy = (box.minY + box.maxY) * 0.5D,
				cz = (box.minZ + box.maxZ) * 0.5D;
		double dx = cx - eye.x, dy = cy - eye.y, dz = cz - eye.z;
		double halfWidth = Math.max(box.getXsize(), box.getZsize()) * 0.5D;
		if (!HealthBarRules.inRange(Math.sqrt(dx * dx + dy * dy + dz * dz), halfWidth, maxDistance))
			return false;
		return HealthBarRules.inLookCone(dx, dy, dz, look.x, look.y, look.z,
				Math.max(halfWidth, box.getYsize() * 0.5D));
	}

	/** Bounding box of an entity, including its multipart segments when it uses them. */
	private static AABB bounds(LivingEntity entity) {
		AABB bounds = entity.getBoundingBox();
		if (!entity.isMultipartEntity())
			return bounds;
		PartEntity<?>[] parts = entity.getParts();
		// Parts that are removed or null are left out of the union.
		if (parts != null)
			for (PartEntity<?> part : parts)
				if (part != null && !part.isRemoved())
					bounds = bounds.minmax(part.getBoundingBox());
		return bounds;
	}

	/** The bar follows only a visible body: a mob fully hidden behind blocks gets no bar. */
	private static boolean hasLineOfSight(ClientLevel level, Entity viewer, Vec3 eye, Vec3 centre, Vec3 top) {
		return unobstructed(level, viewer, eye, centre) || unobstructed(level, viewer, eye, top);
	}

	private static boolean unobstructed(ClientLevel level, Entity viewer, Vec3 from, Vec3 to) {
		// Uses visual block shapes and ignores fluids, so water never blocks the view.
		return level.clip(new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer))
				.getType() == HitResult.Type.MISS;
	}

	private static boolean enabled() {
		try {
			return CombatImpactConfig.MOB_HEALTH_BARS.get();
		} catch (IllegalStateException configNotLoaded) {
			return true;
		}
	}

	private static double maxDistance() {
		try {
			return CombatImpactConfig.MOB_HEALTH_BAR_DISTANCE.get();
		} catch (IllegalStateException configNotLoaded) {
			return DEFAULT_MAX_DISTANCE;
		}
	}

	private static void clear() {
		TRACKED.clear();
		BOSS_BAR_NAMES.clear();
		// A null level makes the next unpaused scan adopt the current level afresh.
		activeLevel = null;
	}

	private static final class Tracked {
		private final HealthBarState state = new HealthBarState();
		private double topOffset;
		private float scale = 1.0F;
		private @Nullable Component name;
		/** Cached line-of-sight verdict and the tick it was last measured. */
		private boolean inSight;
		/**
		 * Long.MIN_VALUE marks a verdict that has never been measured, which forces a cast on the
		 * first wanted tick.
		 */
		private long sightTick = Long.MIN_VALUE;
	}
}
