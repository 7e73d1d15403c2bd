package net.mcreator.bleachcraft.client.healthbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.client.deathdissolve.NpcArrivalClient;
import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.mcreator.bleachcraft.entity.hollow.DondochakkaEntity;
import net.mcreator.bleachcraft.entity.hollow.PescheEntity;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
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

/**
 * Client-side health bars and name plates floating above nearby mobs.
 * Entities whose health already shows on a screen boss bar are left to it
 * (see {@link HealthBarRules#eligible}).
 */
public final class HealthBarClient {
	private static final ContextKey<List<HealthBarRenderer.Frame>> RENDER_FRAMES =
			new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "mob_health_bar_frames"));
	private static final String MOD_BOSS_BAR_PREFIX = "bossbar.bleachcraft.";
	private static final int BOSS_BAR_MEMORY_TICKS = 10;

	/** Gap between the bounding-box top and the bar, per unit of bar scale. */
	private static final double GAP_ABOVE_HEAD = 0.3;

	/** Extra lift when the vanilla name tag is shown. */
	private static final double NAME_TAG_LIFT = 0.3;

	/** Gap between the bounding-box top and a named plate, per unit of bar scale. */
	private static final double NAME_ABOVE_HEAD = 0.12;

	/** Distance within which story NPCs show their name. */
	private static final double NAME_RANGE = 16.0;

	/** Clear air between the top of this plate and the anchor of whatever rides on it. */
	private static final double MARK_GAP = 0.1;

	private static final double DEFAULT_MAX_DISTANCE = 32.0;

	/** Line of sight is re-checked at least once per this many ticks per entity. */
	private static final int LINE_OF_SIGHT_TICKS = 4;

	private static final Map<Integer, Tracked> TRACKED = new HashMap<>();

	/**
	 * Names of recently drawn boss bars with the tick they were last drawn;
	 * entries age out after {@link #BOSS_BAR_MEMORY_TICKS} ticks.
	 */
	private static final Map<String, Long> BOSS_BAR_NAMES = new HashMap<>();

	private static @Nullable ClientLevel activeLevel;
	private static long clientTick;
	private static boolean registered;

	private HealthBarClient() {
	}

	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(HealthBarClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(HealthBarClient::extractRenderState);
		NeoForge.EVENT_BUS.addListener(HealthBarClient::submitGeometry);
		NeoForge.EVENT_BUS.addListener(HealthBarClient::onLogout);
		// Lowest priority with cancelled events included, so every boss bar that reaches this
		// event is recorded, whatever earlier listeners did with it.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, HealthBarClient::onBossBarDrawn);
	}

	/**
	 * Records the name of every boss bar drawn, cancelled or not. For this
	 * mod's own translatable boss bars the argument names are recorded too.
	 */
	private static void onBossBarDrawn(CustomizeGuiOverlayEvent.BossEventProgress event) {
		LerpingBossEvent boss = event.getBossEvent();
		if (boss == null || boss.getName() == null)
			return;

		Component name = boss.getName();
		BOSS_BAR_NAMES.put(name.getString(), clientTick);
		if (name.getContents() instanceof TranslatableContents translation) {
			if (translation.getKey().startsWith(MOD_BOSS_BAR_PREFIX)) {
				for (Object argument : translation.getArgs()) {
					String argumentName = argument instanceof Component component ? component.getString() : String.valueOf(argument);
					if (!argumentName.isEmpty())
						BOSS_BAR_NAMES.put(argumentName, clientTick);
				}
			}
		}
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		Player player = minecraft.player;
		// State is dropped whenever bars cannot show, so nothing stale reappears when they return.
		if (level == null || player == null || !enabled() || TutorialCameraClient.active() || MaidenCameraClient.active()) {
			clear();
			return;
		}
		if (activeLevel != level) {
			// A level change is a fresh roster (ids can repeat): no bars may
			// outlive the world.
			clear();
			activeLevel = level;
		}
		// A paused game keeps its tracked state and its tick count unchanged.
		if (minecraft.isPaused())
			return;
		long now = ++clientTick;
		// A name stays for 10 ticks after its bar was last drawn. clientTick does not advance
		// while paused, so names do not expire during a pause.
		BOSS_BAR_NAMES.values().removeIf(seenAt -> now - seenAt > BOSS_BAR_MEMORY_TICKS);

		// The crosshair may name a part of a multipart entity; normalise it
		// to its owner before comparing.
		Entity viewer = minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : player;
		var eye = viewer.getEyePosition();
		var look = viewer.getViewVector(1.0F);
		double maxDistance = maxDistance();
		Entity picked = owner(minecraft.crosshairPickEntity);

		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
				viewer.getBoundingBox().inflate(maxDistance + 16.0))) {
			if (entity != viewer && !entity.isRemoved() && !(entity instanceof MaidenEntity)
					&& HealthBarRules.eligible(entity instanceof Player || entity instanceof VisionaryCloneEntity,
					entity instanceof ArmorStand, entity.isInvisibleTo(player), hasScreenBossBar(entity))) {
				// This must be read before computeIfAbsent below, which would make every entity
				// look tracked.
				boolean fresh = !TRACKED.containsKey(entity.getId());
				boolean storyNpc = storyName(entity, eye, minecraft);

				// An untracked entity at full health that is not hurt, picked,
				// one of the duo or looked at gets no bar yet.
				if (fresh && !storyNpc && entity.hurtTime <= 0 && entity.getHealth() >= entity.getMaxHealth()
						&& !entity.isMultipartEntity() && entity != picked
						&& !(entity instanceof DondochakkaEntity) && !(entity instanceof PescheEntity)
						&& !inRangeAndLooked(entity.getBoundingBox(), eye, look, maxDistance))
					continue;

				// One box, parts included, for range, the look cone and the anchor.
				AABB bounds = bounds(entity);
				var centre = bounds.getCenter();
				double halfWidth = Math.max(bounds.getXsize(), bounds.getZsize()) * 0.5;
				double distance = eye.distanceTo(centre);
				if (!HealthBarRules.inRange(distance, halfWidth, maxDistance))
					continue;

				var toCentre = centre.subtract(eye);
				// The larger of the half-width and half-height is the cone tolerance, so tall,
				// thin entities are as easy to look at as wide ones.
				double popRadius = Math.max(halfWidth, bounds.getYsize() * 0.5);
				boolean looked = entity == picked || HealthBarRules.inLookCone(
						toCentre.x, toCentre.y, toCentre.z, look.x, look.y, look.z, popRadius);
				Tracked tracked = TRACKED.computeIfAbsent(entity.getId(), unused -> new Tracked());

				// An entity first seen already hurt is given a full-health, unhurt, unlooked
				// sample before its real one, so its first change is measured from full health.
				if (fresh && entity.hurtTime > 0)
					tracked.state.observe(1.0F, false, false, now);
				float maxHealth = entity.getMaxHealth();
				// A zero max health gives a ratio of 0 rather than a division by zero.
				tracked.state.observe(maxHealth > 0.0F ? entity.getHealth() / maxHealth : 0.0F, entity.hurtTime > 0, looked, now);

				boolean carrier = entity instanceof DondochakkaEntity || entity instanceof PescheEntity;
				boolean aggressive = entity instanceof Mob mob && mob.isAggressive();
				boolean wanted = HealthBarRules.wanted(entity.isAlive() && !entity.isDeadOrDying(),
						tracked.state.ticksSinceDamage(now), tracked.state.ticksSinceLooked(now), carrier, aggressive);
				// Aiming at a human NPC shows its name.
				boolean pickedNpc = entity == picked && entity instanceof HumanNpcEntity;
				boolean nameWanted = entity.isAlive() && !entity.isDeadOrDying() && (storyNpc || pickedNpc || wanted);

				// Line of sight is re-checked when stale or on the entity's slot
				// of a four-tick cycle.
				if (wanted || nameWanted) {
					// The sentinel is tested first because now minus Long.MIN_VALUE overflows to a
					// negative number and would never count as stale. The low two bits of the id
					// give each entity one slot in four, so raycasts are spread out. For example,
					// id 10 falls in slot 2 and is checked on ticks 2, 6, 10 and so on.
					if (tracked.sightTick == Long.MIN_VALUE || now - tracked.sightTick >= LINE_OF_SIGHT_TICKS
							|| (now & 3) == (entity.getId() & 3)) {
						tracked.inSight = hasLineOfSight(level, viewer, eye, centre, new Vec3(centre.x, bounds.maxY, centre.z));
						tracked.sightTick = now;
					}
					// Neither bar nor name fades in while the last sight check failed.
					wanted = wanted && tracked.inSight;
					nameWanted = nameWanted && tracked.inSight;
				}
				tracked.state.tick(wanted);
				tracked.prevNameAlpha = tracked.nameAlpha;
				tracked.nameAlpha = HealthBarRules.stepAlpha(tracked.nameAlpha, nameWanted);

				// Placement measures the hitbox, parts included.
				float scale = HealthBarRules.barScale(Math.max(bounds.getXsize(), bounds.getZsize()), bounds.getYsize());
				tracked.name = plateName(entity, carrier);
				// Named plates sit closer to the head; unnamed bars clear the
				// vanilla name tag when it is shown.
				boolean named = tracked.name != null;
				double nameLift = named
						? NAME_ABOVE_HEAD * scale
						: GAP_ABOVE_HEAD * scale + (entity.shouldShowName() ? NAME_TAG_LIFT : 0.0);
				// The offset is measured from the feet, so at render time it rides the
				// interpolated position. For example, a box 1.95 tall at scale 1, unnamed, with no
				// tag gives 1.95 + 0.3 = 2.25.
				tracked.topOffset = bounds.maxY - entity.getY() + nameLift;
				tracked.scale = scale;
				// At scale 1 the plate is 0.125 tall unnamed or 0.3625 named. So the example above
				// gives 2.25 + 0.125 + 0.1 = 2.475.
				tracked.markOffset = tracked.topOffset + HealthBarRenderer.height(named) * scale + MARK_GAP;
			}
		}
		// Any entity not reached in the loop this tick loses its state. This covers entities out
		// of range, ineligible, removed or skipped by the pre-filter.
		TRACKED.values().removeIf(tracked -> tracked.state.lastSeenTick() != now);
	}

	private static void extractRenderState(ExtractLevelRenderStateEvent event) {
		// The slot is reset first, so an early return never leaves an earlier frame's list in
		// place.
		event.getRenderState().setRenderData(RENDER_FRAMES, null);

		ClientLevel level = event.getLevel();
		// Tracked ids belong to activeLevel only.
		if (level == null || level != activeLevel || TRACKED.isEmpty())
			return;
		if (SenbonzakuraCutsceneClient.ownsCamera())
			return;

		float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		List<HealthBarRenderer.Frame> frames = new ArrayList<>();
		for (var entry : TRACKED.entrySet()) {
			Tracked tracked = entry.getValue();
			// Fully faded bars and names cost nothing here.
			if (tracked.state.faded() && tracked.nameAlpha <= 0.0F && tracked.prevNameAlpha <= 0.0F)
				continue;

			float alpha = tracked.state.alpha(partialTick);
			float nameAlpha = tracked.name == null ? 0.0F : HealthBarRules.lerp(tracked.prevNameAlpha, tracked.nameAlpha, partialTick);
			if (alpha <= 0.01F && nameAlpha <= 0.01F)
				continue;
			Entity entity = level.getEntity(entry.getKey());
			if (entity == null || entity.isRemoved())
				continue;

			Vec3 anchor = entity.getPosition(partialTick).add(0.0, tracked.topOffset, 0.0);
			// Cull against the plate's own anchor, not the entity's box.
			double extent = 0.5 * tracked.scale + 0.5;
			if (!event.getFrustum().isVisible(new AABB(anchor, anchor).inflate(extent)))
				continue;

			frames.add(new HealthBarRenderer.Frame(anchor, tracked.scale, alpha, nameAlpha,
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

	/**
	 * Height for markers riding above an entity's plate. Faded-out plates
	 * cede the space, but a still-visible name keeps it.
	 *
	 * @return the height in blocks above the entity's feet (clear of the plate),
	 *         or {@code fallback} when no plate is present for it.
	 */
	public static float markLift(int entityId, float fallback) {
		Tracked tracked = TRACKED.isEmpty() ? null : TRACKED.get(entityId);
		// Only the current name alpha is checked here, so a name on its final fade frame already
		// gives up the space.
		if (tracked == null || (tracked.state.faded() && tracked.nameAlpha <= 0.0F))
			return fallback;
		// The result is never lower than the caller's fallback.
		return Math.max(fallback, (float) tracked.markOffset);
	}

	private static boolean storyName(LivingEntity entity, Vec3 eye, Minecraft minecraft) {
		if (!(entity instanceof StoryNpc))
			return false;
		if (entity instanceof HumanNpcEntity npc && (npc.generated() || npc.hidden(npc.level().getGameTime())
				|| NpcArrivalClient.waiting(npc)))
			return false;
		// Squared distances are compared: 16 blocks is 256.
		return entity.distanceToSqr(eye) < NAME_RANGE * NAME_RANGE;
	}

	private static @Nullable String plateName(LivingEntity entity, boolean carrier) {
		if (entity instanceof HumanNpcEntity npc) {
			if (npc.hidden(npc.level().getGameTime()) || NpcArrivalClient.waiting(npc))
				return null;
			if (npc.generated())
				return blankToNull(entity.getName().getString());
		}
		if (carrier)
			return blankToNull(entity.getName().getString());
		// A custom name takes precedence over the definition's translated name.
		if (entity instanceof StoryNpc story)
			return blankToNull(entity.hasCustomName() && entity.getCustomName() != null
					? entity.getCustomName().getString()
					: Component.translatable(story.definition().nameKey()).getString());
		return null;
	}

	/** Null or whitespace-only names draw nothing. */
	private static @Nullable String blankToNull(String name) {
		return name == null || name.isBlank() ? null : name;
	}

	/** Whether the entity's health already shows on a screen boss bar. */
	public static boolean showsScreenBar(LivingEntity entity) {
		return hasScreenBossBar(entity);
	}

	private static boolean hasScreenBossBar(LivingEntity entity) {
		// The dragon and the wither always have a vanilla screen bar.
		if (entity instanceof EnderDragon || entity instanceof WitherBoss)
			return true;
		if (BOSS_BAR_NAMES.isEmpty())
			return false;

		// Matching is by text, so every entity whose plain or display name equals a drawn bar's
		// name counts as having a screen bar.
		return BOSS_BAR_NAMES.containsKey(entity.getName().getString())
				|| BOSS_BAR_NAMES.containsKey(entity.getDisplayName().getString());
	}

	private static @Nullable Entity owner(@Nullable Entity entity) {
		return entity instanceof PartEntity<?> part ? part.getParent() : entity;
	}

	/** The scan's range and look-cone checks against a plain bounding box. */
	private static boolean inRangeAndLooked(AABB bounds, Vec3 eye, Vec3 look, double maxDistance) {
		double x = (bounds.minX + bounds.maxX) * 0.5;
		double y = (bounds.minY + bounds.maxY) * 0.5;
		double z = (bounds.minZ + bounds.maxZ) * 0.5;
		double dx = x - eye.x;
		double dy = y - eye.y;
		double dz = z - eye.z;
		double popRadius = Math.max(bounds.getXsize(), bounds.getZsize()) * 0.5;
		if (!HealthBarRules.inRange(Math.sqrt(dx * dx + dy * dy + dz * dz), popRadius, maxDistance))
			return false;
		return HealthBarRules.inLookCone(dx, dy, dz, look.x, look.y, look.z, Math.max(popRadius, bounds.getYsize() * 0.5));
	}

	private static AABB bounds(LivingEntity entity) {
		var bounds = entity.getBoundingBox();
		if (entity.isMultipartEntity()) {
			var parts = entity.getParts();
			if (parts != null) {
				for (PartEntity<?> part : parts) {
					// Removed parts are left out of the union box.
					if (part != null && !part.isRemoved())
						bounds = bounds.minmax(part.getBoundingBox());
				}
			}
		}
		return bounds;
	}

	private static boolean hasLineOfSight(ClientLevel level, Entity viewer, Vec3 eye, Vec3 centre, Vec3 top) {
		// Either the centre or the top being unobstructed is enough, so a mob whose head shows
		// over a wall still qualifies.
		return unobstructed(level, viewer, eye, centre) || unobstructed(level, viewer, eye, top);
	}

	private static boolean unobstructed(ClientLevel level, Entity viewer, Vec3 eye, Vec3 target) {
		// Only visual block shapes block the ray. Fluids are ignored, so water never hides a bar.
		return level.clip(new ClipContext(eye, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer))
				.getType() == HitResult.Type.MISS;
	}

	private static boolean enabled() {
		// Before the config is loaded, the read throws and the bars default to on.
		try {
			return CombatImpactConfig.MOB_HEALTH_BARS.get();
		} catch (IllegalStateException ignored) {
			return true;
		}
	}

	private static double maxDistance() {
		try {
			return CombatImpactConfig.MOB_HEALTH_BAR_DISTANCE.get();
		} catch (IllegalStateException ignored) {
			return DEFAULT_MAX_DISTANCE;
		}
	}

	/**
	 * activeLevel is reset too, so the next tick treats the level as new.
	 */
	private static void clear() {
		TRACKED.clear();
		BOSS_BAR_NAMES.clear();
		activeLevel = null;
	}

	private static final class Tracked {
		private final HealthBarState state = new HealthBarState();
		private double topOffset;
		private float scale = 1.0F;
		private @Nullable String name;
		private float nameAlpha;
		private float prevNameAlpha;
		private double markOffset;
		private boolean inSight;
		/**
		 * Long.MIN_VALUE means no sight check has run yet.
		 */
		private long sightTick = Long.MIN_VALUE;
	}
}
