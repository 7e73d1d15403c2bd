package net.mcreator.bleachcraft.story.arcs.arc6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.entity.TenshintaiEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Arc 6 trials: the Shinigami search for the real zanpakuto and the bankai fight against the spirit in
 * the inner world, and the Quincy "ten shadows" fight in the Silbern arena. A defeat or an interruption
 * sends the player back to the return mark, from where they re-enter by meditating.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Arc6Trials {
	public static final String PROP_TAG = "bc_arc6_prop";
	public static final String OWNER_KEY = "bc_arc6_owner";
	public static final String RETURN_MARKER = "arc6.return";
	public static final int SWORDS = 25;
	public static final float DRAIN_SHARE = 0.005F;
	public static final float HEAL_SHARE = 0.3F;
	public static final float KNEEL_SHARE = 0.05F;
	public static final int SHADOWS = 10;
	public static final int SHADOW_SECONDS = 600;
	public static final int MEDITATE_SECONDS = 60;
	public static final int ROOT_TICKS = 60;

	enum Kind { TENSHINTAI, SHADOWS }
	enum Phase { ARRIVED, SEARCH, BANKAI, KNEEL, BURN, LOST }

	/** One live trial, kept in memory only. */
	static final class Trial {
		final Kind kind;
		final ResourceKey<Level> level;
		Phase phase = Phase.ARRIVED;
		Vec3 spawn = Vec3.ZERO, spiritHome = Vec3.ZERO;
		float spawnYaw;
		@Nullable UUID spirit, shadow;
		final List<UUID> props = new ArrayList<>();
		@Nullable UUID realSword;
		long enterTick, enterMs, deadline;
		int shadowsDown;
		@Nullable ServerBossEvent bar;
		Trial(Kind kind, ResourceKey<Level> level) { this.kind = kind; this.level = level; }
	}

	/** Players mid-trial, by UUID. Cleared on a trial's end. */
	private static final Map<UUID, Trial> LIVE = new HashMap<>();
	/** The pour source entities placed for each player, by UUID. */
	private static final Map<UUID, List<UUID>> SOURCES = new HashMap<>();

	/** props this class spawned this session (for the spawn veto + cleanup), world-independent. */
	private static final Set<UUID> OWNED = new HashSet<>();
	/** Players released from a trial who must meditate to re-enter; cleared on re-entry or log-out. */
	private static final Map<UUID, Meditation> MEDITATING = new HashMap<>();
	private static final class Meditation {}
	/** Is this player mid-trial, or released but not yet meditated back in? */
	public static boolean busy(ServerPlayer p) {
		return p != null && (LIVE.containsKey(p.getUUID()) || MEDITATING.containsKey(p.getUUID()));
	}

	private static boolean registered;

	private Arc6Trials() {}

	@SubscribeEvent
	public static void onCommonSetup(FMLCommonSetupEvent e) { register(); }

	/** Registers the trial's dialogue actions and the re-entry meditation; runs once. */
	static synchronized void register() {
		if (registered) return;
		registered = true;
		DialogueActions.register("arc6_trial_start", (p, a, c) -> {
			if (p != null) startSearch(p);
		});
		DialogueActions.register("arc6_trial_kneeled", (p, a, c) -> {
			if (p != null) burn(p);
		});
		DialogueActions.register("arc6_trial_retry", (p, a, c) -> {
			if (p != null) retry(p);
		});
		DialogueActions.register("arc6_trial_quit", (p, a, c) -> {
			if (p != null) quit(p);
		});

		net.mcreator.bleachcraft.story.arcs.inner.Meditation.addProvider(Arc6Trials::reentry);
	}

	/** The re-entry meditation, offered only to a player released from a trial whose trial quest is
	 *  still active; finishing it begins the trial again. */
	static net.mcreator.bleachcraft.story.arcs.inner.Meditation.@Nullable Spec reentry(ServerPlayer p) {
		if (p == null || LIVE.containsKey(p.getUUID()) || !MEDITATING.containsKey(p.getUUID())) return null;
		boolean q = quincy(p);
		if (!Arc6Quests.active(p, q ? "quincy_vollstandig/shadows" : "shinigami_tenshintai/blade"))
			return null;
		return new net.mcreator.bleachcraft.story.arcs.inner.Meditation.Spec("arc6.reentry",
			net.mcreator.bleachcraft.story.arcs.inner.Meditation.Variant.PLAIN,
			q ? net.mcreator.bleachcraft.story.arcs.inner.Meditation.Pose.KNEEL
				  : net.mcreator.bleachcraft.story.arcs.inner.Meditation.Pose.SIT, 60,
			"bleachcraft.arc6.trial.meditating", (pl, s) -> begin(pl));
	}

	/* ══════════════ the pour source ══════════════ */

	/** Places the pour source 2.5 blocks in front of the anchor (or the player): a Tenshintai body for a
	 *  Shinigami, a flat black slab for a Quincy, each with a click box. Replaces any earlier source. */
	static void placeSource(ServerPlayer player, @Nullable Entity anchor) {
		if (!(player.level() instanceof ServerLevel level)) return;
		removeSource(player);
		boolean q = quincy(player);
		Vec3 look = (anchor != null ? anchor.getLookAngle() : player.getLookAngle()).multiply(1, 0, 1);
		Vec3 dir = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
		Vec3 at = (anchor != null ? anchor.position() : player.position()).add(dir.scale(2.5));
		at = new Vec3(at.x, level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
			BlockPos.containing(at)).getY(), at.z);
		List<UUID> list = new ArrayList<>();
		float yaw = anchor != null ? anchor.getYRot() : player.getYRot() + 180f;
		var body = q
			? blockDisplay(level, at, "minecraft:black_concrete", 2.6f, 0.04f, 2.6f, player)
			: prop(level, BleachEntities.TENSHINTAI.get(), new CompoundTag(), at, yaw, player);
		if (body != null) list.add(body.getUUID());
		var click = interaction(level, at, q ? 2.6f : 1.4f, q ? 0.6f : 2.2f, player);
		if (click != null) list.add(click.getUUID());
		SOURCES.put(player.getUUID(), list);
	}

	private static void removeSource(ServerPlayer player) {
		List<UUID> ids = SOURCES.remove(player.getUUID());
		if (ids == null) return;
		for (var id : ids) discard(player.level().getServer(), id, true);
	}

	/** Right-click on a trial prop: always consumed; only its owner's clicks do anything. */
	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Entity target = event.getTarget();
		if (!target.entityTags().contains(PROP_TAG)) return;
		// Cancelled before the owner check so another player's click on a prop is swallowed too.
		event.setCanceled(true);
		event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
		// Compares the stored owner UUID string; a prop with no owner key reads as an empty string
		// and matches no player, so the click is consumed and nothing else happens.
		if (!player.getUUID().toString().equals(target.getPersistentData().getStringOr(OWNER_KEY, ""))) return;
		clicked(player, target);
	}

	/** A click on an owned prop: the pour source, or a sword during the search. */
	private static void clicked(ServerPlayer player, Entity target) {
		List<UUID> source = SOURCES.get(player.getUUID());
		// Source clicks win over sword clicks, since both are tagged props.
		if (source != null && source.contains(target.getUUID())) {
			pour(player);
			return;
		}
		Trial trial = LIVE.get(player.getUUID());
		if (trial != null && trial.phase == Phase.SEARCH && trial.props.contains(target.getUUID()))
			sword(player, trial, target);
	}

	/** Pours into the source: dissolves a Tenshintai body, removes the source, marks it used and
	 *  begins the trial. Only while the quest's "pour" objective applies. */
	static void pour(ServerPlayer player) {
		String quest = quincy(player) ? "quincy_vollstandig/shadows" : "shinigami_tenshintai/blade";
		if (!Arc6Quests.objective(player, quest, "pour")) return;
		List<UUID> source = SOURCES.get(player.getUUID());
		if (source != null && player.level() instanceof ServerLevel level)
			for (UUID id : List.copyOf(source))
				if (level.getEntity(id) instanceof TenshintaiEntity tenshintai) {
					tenshintai.dissolve();
					source.remove(id);
					// A dissolving Tenshintai leaves the list and OWNED here, so removeSource does
					// not also discard it.
					OWNED.remove(id);
				}
		// Removes whatever is left, such as the click box or a Quincy slab.
		removeSource(player);
		StoryState.of(player).setFlag(quincy(player)
			? "quincy_vollstandig.pool_used" : "shinigami_tenshintai.tenshintai_used", true);
		QuestService.onInteract(player, "arc6.pour");
		begin(player);
	}

	/* ══════════════ beginnings ══════════════ */

	/** Opens the trial: the Silbern arena for a Quincy, the player's inner-world arena otherwise. The
	 *  return mark is set unless one exists and the player is already in a trial place. */
	static void begin(ServerPlayer player) {
		// A second begin for a player already in a trial does nothing, not even counting an
		// attempt.
		if (LIVE.containsKey(player.getUUID())) return; // one trial at a time
		MEDITATING.remove(player.getUUID());
		boolean quincy = quincy(player);
		StoryState state = StoryState.of(player);
		state.add((quincy ? "vollstandig_trial" : "bankai_trial") + ".attempts", 1);
		// Keeps an existing mark when re-entering from inside the inner world or a live trial, so
		// a retry does not overwrite the original return spot with a trial position.
		if (QuestMarkers.get(state, RETURN_MARKER) == null || !inTrialPlace(player))
			QuestMarkers.set(state, RETURN_MARKER, player.level().dimension().identifier().toString(),
				player.getBlockX(), player.getBlockY(), player.getBlockZ());
		// a brief blackout covers the crossing
		player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
			net.minecraft.world.effect.MobEffects.BLINDNESS, 30, 0, false, false, false));
		player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
			net.minecraft.world.effect.MobEffects.DARKNESS, 40, 0, false, false, false));
		BlockPos target = quincy ? shadowsArrival() : innerArrival(player);
		ServerLevel targetLevel = player.level().getServer().getLevel(quincy
			? net.mcreator.bleachcraft.world.arena.BattleArenaSites.SILBERN.dimension()
			: BleachDimensions.INNER_WORLD);
		Consumer<ServerPlayer> enter = p -> {
			if (quincy) enterShadows(p);
			else enterInnerWorld(p);
		};
		// wait for the arrival chunks to load; without a known target, enter after a short delay
		if (target != null && targetLevel != null)
			SitePreload.afterLoaded(player, targetLevel, target, 12, enter);
		else Arc6Quests.later(player, 12, enter);
	}

	/** The Quincy arrival point, 20 blocks north of the Silbern arena's centre. */
	private static BlockPos shadowsArrival() {
		var site = net.mcreator.bleachcraft.world.arena.BattleArenaSites.SILBERN;
		return new BlockPos(site.centreX(), 0, site.centreZ() - 20);
	}

	/** The inner-world arrival in the arena themed after the player's shikai, falling back to zangetsu's. */
	private static @Nullable BlockPos innerArrival(ServerPlayer player) {
		var vars = BleachcraftModVariables.get(player);
		String theme = InnerWorldVisits.themeFor(vars == null ? "" : vars.CurrentShikai);
		var placed = InnerWorldVisits.arenaOf(theme);
		if (placed == null) placed = InnerWorldVisits.arenaOf("zangetsu");
		return placed == null ? null : BlockPos.containing(InnerWorldVisits.spawn(placed, false));
	}

	private record Return(ServerLevel level, QuestMarkers.Marker at) {}

	/** Where a trial ends: the return mark, or the overworld spawn if the mark or its level is missing. */
	private static Return returnTarget(ServerPlayer player) {
		var marker = QuestMarkers.get(StoryState.of(player), RETURN_MARKER);
		var server = player.level().getServer();
		ServerLevel level = null;
		// The last level whose id matches the mark's dimension string wins.
		if (marker != null)
			for (ServerLevel candidate : server.getAllLevels())
				if (candidate.dimension().identifier().toString().equals(marker.dimension()))
					level = candidate;
		// Either a missing mark or a mark naming an unloaded level falls back to the overworld
		// respawn point.
		if (level == null || marker == null) {
			level = server.overworld();
			BlockPos spawn = level.getRespawnData().pos();
			marker = new QuestMarkers.Marker("minecraft:overworld", spawn.getX(), spawn.getY(), spawn.getZ());
		}
		return new Return(level, marker);
	}

	private static boolean inTrialPlace(ServerPlayer player) {
		return player.level().dimension().equals(BleachDimensions.INNER_WORLD) || LIVE.containsKey(player.getUUID());
	}

	/* ══════════════ shinigami: the inner world ══════════════ */

	static void enterInnerWorld(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		ServerLevel inner = server.getLevel(BleachDimensions.INNER_WORLD);
		if (inner == null) {
			player.sendSystemMessage(Component.literal("The inner world is not loaded."));
			return;
		}
		var vars = BleachcraftModVariables.get(player);
		String theme = InnerWorldVisits.themeFor(vars == null ? "" : vars.CurrentShikai);
		var placed = InnerWorldVisits.arenaOf(theme);
		if (placed == null) placed = InnerWorldVisits.arenaOf("zangetsu");
		if (placed == null) return;
		Trial trial = new Trial(Kind.TENSHINTAI, inner.dimension());
		// the player at the arena's outer spawn, the spirit at the inner one; the player faces the spirit
		trial.spawn = InnerWorldVisits.spawn(placed, false);
		trial.spiritHome = InnerWorldVisits.spawn(placed, true);
		trial.spawnYaw = InnerWorldVisits.yawToward(trial.spawn, trial.spiritHome);
		// Loads both chunks before teleporting and spawning, so the arrival and the spirit's spot
		// exist.
		inner.getChunk(BlockPos.containing(trial.spawn));
		inner.getChunk(BlockPos.containing(trial.spiritHome));
		trial.enterTick = inner.getGameTime();
		trial.enterMs = System.currentTimeMillis();
		// The trial is registered before the teleport, so the dimension-change hook sees the new
		// level and does not interrupt.
		LIVE.put(player.getUUID(), trial);
		player.teleportTo(inner, trial.spawn.x, trial.spawn.y, trial.spawn.z, Set.of(),
			trial.spawnYaw, 0.0F, true);
		Arc6Quests.later(player, 10, p -> spawnSpirit(p, trial));
	}

	private static void spawnSpirit(ServerPlayer player, Trial trial) {
		ServerLevel inner = player.level().getServer().getLevel(trial.level);
		// Stops if the trial ended or was replaced in the meantime; a stale retry never spawns a
		// spirit.
		if (inner == null || LIVE.get(player.getUUID()) != trial) return;
		Entity spirit = StoryNpcPlacement.spawn(inner, StoryNpcs.byId("zanpakuto_spirit"),
			trial.spiritHome, InnerWorldVisits.yawToward(trial.spiritHome, trial.spawn), player.getUUID());
		if (!(spirit instanceof HumanNpcEntity npc)) {
			// the spawn failed — one more try shortly
			Arc6Quests.later(player, 20, p -> spawnSpirit(p, trial));
			return;
		}
		trial.spirit = npc.getUUID();
		OWNED.add(npc.getUUID());
		net.mcreator.bleachcraft.story.npc.human.ArcBrains.spirit(npc,
			net.mcreator.bleachcraft.story.npc.human.ArcBrains.SpiritStage.IDLE, 1.0f);

		player.sendSystemMessage(Component.translatableWithFallback(
			"bleachcraft.arc6.trial.arrive",
			"Your zanpakuto spirit waits across the arena.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}

	/** Starts the search: swords scattered around the arena, one of them real, while the spirit fights
	 *  the player and their health drains. */
	static void startSearch(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		// Runs from ARRIVED or, for a retry, from LOST; any other phase leaves the trial
		// untouched.
		if (trial == null || trial.kind != Kind.TENSHINTAI
			|| trial.phase != Phase.ARRIVED && trial.phase != Phase.LOST) return;
		ServerLevel inner = player.level().getServer().getLevel(trial.level);
		HumanNpcEntity spirit = spirit(player, trial);
		// Without a live spirit the search does not start and the phase stays unchanged.
		if (inner == null || spirit == null) return;
		trial.phase = Phase.SEARCH;
		// Clearing props also resets realSword, which the pick below relies on being null.
		clearProps(inner.getServer(), trial); // a retried search is a fresh spread

		double cx = (trial.spawn.x + trial.spiritHome.x) / 2, cz = (trial.spawn.z + trial.spiritHome.z) / 2;
		int real = inner.getRandom().nextInt(SWORDS);
		for (int i = 0; i < SWORDS; i++) {
			Vec3 at = null;
			for (int attempt = 0; attempt < 12 && at == null; attempt++) {
				// A 104-block square centred between the player's spawn and the spirit's home; all
				// swords sit at a fixed y of 73.
				double x = cx + (inner.getRandom().nextDouble() * 2 - 1) * 52;
				double z = cz + (inner.getRandom().nextDouble() * 2 - 1) * 52;
				// Rejects points within a 6-block square of the player's spawn; after 12 rejected
				// tries the slot is skipped, so fewer than SWORDS swords may appear.
				if (Math.abs(x - trial.spawn.x) < 6 && Math.abs(z - trial.spawn.z) < 6) continue; // not on the player
				at = new Vec3(x, 73, z);
			}
			if (at == null) continue;
			Entity item = swordDisplay(inner, at, inner.getRandom().nextFloat() * 360f, player);
			Entity click = interaction(inner, at, 0.9f, 1.6f, player);
			if (item != null && click != null) {
				trial.props.add(item.getUUID());
				trial.props.add(click.getUUID());
				// Picks the real sword: slot i == real, or the next slot that placed if slot real
				// failed; e.g. real = 7 with slot 7 not placed makes slot 8 real. It stays null
				// only if every slot from real onward failed.
				if (i == real || trial.realSword == null && i > real) trial.realSword = click.getUUID();
			}
		}
		trial.bar = new ServerBossEvent(UUID.randomUUID(), Component.translatable(
			"bossbar.bleachcraft.captain.spirit", spirit.getName()), BossEvent.BossBarColor.PURPLE,
			BossEvent.BossBarOverlay.PROGRESS);
		trial.bar.addPlayer(player);
		net.mcreator.bleachcraft.story.npc.human.ArcBrains.spirit(spirit,
			net.mcreator.bleachcraft.story.npc.human.ArcBrains.SpiritStage.SEARCH, 1.0f);
		spirit.spar(player);
		sheathe(player);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.trial.search",
			"Find the real zanpakuto among the swords. Your strength is draining.").withStyle(ChatFormatting.GOLD));
	}

	/** A sword was clicked: a fake one vanishes, the real one starts the bankai fight. */
	private static void sword(ServerPlayer player, Trial trial, Entity click) {
		ServerLevel inner = (ServerLevel) player.level();
		int index = trial.props.indexOf(click.getUUID());
		// each sword display is stored just before its click box
		UUID displayUuid = index > 0 ? trial.props.get(index - 1) : null;
		Vec3 at = click.position();
		if (!click.getUUID().equals(trial.realSword)) {
			discard(inner.getServer(), click.getUUID(), false);
			if (displayUuid != null) discard(inner.getServer(), displayUuid, false);
			trial.props.remove(click.getUUID());
			if (displayUuid != null) trial.props.remove(displayUuid);
			return;
		}
		inner.playSound(null, at.x, at.y, at.z,
			BleachSounds.COMBAT_PARRY.get(), SoundSource.PLAYERS, 1f, 0.7f);
		startBankai(player, trial);
	}

	/** The real zanpakuto found: the player is healed and the spirit releases her bankai. */
	private static void startBankai(ServerPlayer player, Trial trial) {
		HumanNpcEntity spirit = spirit(player, trial);
		// Props are cleared before the spirit check, so a missing spirit still removes the swords
		// but stays in SEARCH.
		clearProps(player.level().getServer(), trial);
		if (spirit == null) return;
		trial.phase = Phase.BANKAI;
		player.heal(player.getMaxHealth() * 0.30f);
		AttributeInstance npcMax = spirit.getAttribute(Attributes.MAX_HEALTH);
		// The spirit's health is at least 200, or twice the player's max; e.g. a 150-health player
		// gives 300.
		if (npcMax != null) npcMax.setBaseValue(Math.max(200, player.getMaxHealth() * 2)); // a bankai is a full fight
		spirit.setHealth(spirit.getMaxHealth());
		net.mcreator.bleachcraft.story.npc.human.ArcBrains.spirit(spirit,
			net.mcreator.bleachcraft.story.npc.human.ArcBrains.SpiritStage.ROOTED, 2.0f);
		String release = releaseClip(player);
		if (release != null) BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(spirit, release, 60, false, 1.0f);
		ServerLevel inner = (ServerLevel) spirit.level();
		Vec3 at = spirit.position();
		inner.playSound(null, at.x, at.y, at.z,
			BleachSounds.VOLLSTANDIG_TRANSFORMATION.get(), SoundSource.HOSTILE, 0.9f, 0.8f);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.trial.bankai",
			"Bankai. Make space.").withStyle(ChatFormatting.DARK_PURPLE));
		// After 60 ticks the spirit turns to BANKAI only if the same trial is still live and still
		// in BANKAI.
		Arc6Quests.later(player, 60, p -> { // let the release play, then the spirit fights back
			HumanNpcEntity s = spirit(p, trial);
			if (s != null && LIVE.get(p.getUUID()) == trial && trial.phase == Phase.BANKAI)
				net.mcreator.bleachcraft.story.npc.human.ArcBrains.spirit(s,
					net.mcreator.bleachcraft.story.npc.human.ArcBrains.SpiritStage.BANKAI, 2.0f);
		});
	}

	/** The bankai release clip for the player's shikai, if it has one. */
	private static @Nullable String releaseClip(ServerPlayer player) {
		var vars = BleachcraftModVariables.get(player);
		String shikai = vars != null && vars.CurrentShikai != null ? vars.CurrentShikai.toLowerCase(Locale.ROOT) : "";
		return switch (shikai) {
			case "zangetsu" -> "katana_zangetsu_bankai";
			case "senbonzakura" -> "senbon_bankai_release";
			case "hyorinmaru" -> "hyorin_bankai_release";
			default -> null;
		};
	}

	/** The spirit is beaten down: she kneels, the player can no longer be hurt, and the kneel dialogue opens. */
	private static void kneel(ServerPlayer player, Trial trial, HumanNpcEntity spirit) {
		trial.phase = Phase.KNEEL;
		spirit.spar(null);
		net.mcreator.bleachcraft.story.npc.human.ArcBrains.spirit(spirit,
			net.mcreator.bleachcraft.story.npc.human.ArcBrains.SpiritStage.KNEEL, 1.0f);
		if (trial.bar != null) trial.bar.removeAllPlayers();
		player.setInvulnerable(true);
		Arc6Quests.later(player, 20, p -> Dialogues.open(p, "arc6_spirit",
			spirit, Dialogues.Options.DEFAULT.startAt("kneel").leash(0)));
	}

	/** The trial is won: the burn text plays on the client, then the player returns. */
	static void burn(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		// Returns early on a repeated burn so the finish is never scheduled twice.
		if (trial == null || trial.phase == Phase.BURN) return;
		trial.phase = Phase.BURN;
		player.setInvulnerable(true);
		BurnTextPayload.Variant burn = trial.kind == Kind.SHADOWS
			? BurnTextPayload.Variant.WORSHIP
			: BurnTextPayload.Variant.BLADE;
		PacketDistributor.sendToPlayer(player, new BurnTextPayload(burn));
		// load the return destination while the text plays
		Return destination = returnTarget(player);
		SitePreload.warm(destination.level(),
			new BlockPos(destination.at().x(), destination.at().y(), destination.at().z()));
		// Fires finish 20 ticks before the burn text ends.
		Arc6Quests.later(player, BurnTextPayload.TOTAL_TICKS - 20,
			p -> finish(p, true));
	}

	/* ══════════════ quincy: ten shadows ══════════════ */

	/** Quincy trial: defeat ten shadows, one at a time, in the Silbern arena within ten minutes. */
	static void enterShadows(ServerPlayer player) {
		var site = net.mcreator.bleachcraft.world.arena.BattleArenaSites.SILBERN;
		ServerLevel silbern = player.level().getServer().getLevel(site.dimension());
		if (silbern == null) return;
		silbern.getChunk(site.centreX() >> 4, site.centreZ() >> 4);
		// In Java, subtraction binds tighter than shift, so this is (centreZ - 20) >> 4: the
		// arrival chunk.
		silbern.getChunk(site.centreX() >> 4, site.centreZ() - 20 >> 4);
		BlockPos top = silbern.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(site.centreX(), 0, site.centreZ() - 20));
		Trial trial = new Trial(Kind.SHADOWS, silbern.dimension());
		trial.spawn = Vec3.atBottomCenterOf(top);
		trial.spawnYaw = 0;
		trial.enterTick = silbern.getGameTime();
		trial.enterMs = System.currentTimeMillis();
		// 20 ticks × 60 s × 10 = 12000 ticks, the same figure the bar divides by.
		trial.deadline = silbern.getGameTime() + 20 * 60 * 10; // ten minutes
		trial.phase = Phase.SEARCH;
		LIVE.put(player.getUUID(), trial);
		player.teleportTo(silbern, trial.spawn.x, trial.spawn.y, trial.spawn.z, Set.of(), trial.spawnYaw, 0, true);

		trial.bar = new ServerBossEvent(UUID.randomUUID(), shadowTitle(trial, silbern.getGameTime()),
			BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
		trial.bar.addPlayer(player);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arc6.shadows.start",
			"Defeat the ten shadows within ten minutes.").withStyle(ChatFormatting.GOLD));
		Arc6Quests.later(player, 40, p -> nextShadow(p, trial));
	}

	private static Component shadowTitle(Trial trial, long now) {
		// Whole seconds left, never negative; e.g. 7250 ticks give 362 s, shown as "6:02".
		long left = Math.max(0, (trial.deadline - now) / 20);
		return Component.translatableWithFallback("bleachcraft.arc6.shadows.bar",
			"Shadows %s / %s   %s", trial.shadowsDown, SHADOWS,
			String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60));
	}

	/** Spawns the next shadow 10–16 blocks ahead of the player, within 30° of their facing. */
	private static void nextShadow(ServerPlayer player, Trial trial) {
		// Only one shadow at a time, and only while the same trial is still in SEARCH.
		if (LIVE.get(player.getUUID()) != trial || trial.phase != Phase.SEARCH || trial.shadow != null) return;
		ServerLevel inner = (ServerLevel) player.level();
		Vec3 look = player.getLookAngle().multiply(1, 0, 1);
		look = look.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : look.normalize();
		// A random angle in [-30°, 30°], rotating the flat facing about the vertical axis.
		double offset = Math.toRadians((inner.getRandom().nextDouble() * 2 - 1) * 30);
		Vec3 dir = new Vec3(look.x * Math.cos(offset) - look.z * Math.sin(offset), 0,
			look.x * Math.sin(offset) + look.z * Math.cos(offset));
		Vec3 want = player.position().add(dir.scale(10 + inner.getRandom().nextDouble() * 6));
		BlockPos ground = inner.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(want));
		Vec3 arrival = Vec3.atBottomCenterOf(ground);
		// The atan2 heading minus 90 turns it into Minecraft yaw, so the shadow faces the player.
		float yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - arrival.z, player.getX() - arrival.x)) - 90);
		Entity spawned = StoryNpcPlacement.spawn(inner, StoryNpcs.byId("shadow"), arrival, yaw, player.getUUID());
		if (!(spawned instanceof HumanNpcEntity shadow)) {
			// A failed spawn retries every 40 ticks until one appears or the trial leaves SEARCH.
			Arc6Quests.later(player, 40, p -> nextShadow(p, trial));
			return;
		}
		OWNED.add(shadow.getUUID());
		trial.shadow = shadow.getUUID();
		// half the player's health (at least 20) and half the usual damage
		AttributeInstance health = shadow.getAttribute(Attributes.MAX_HEALTH);
		// e.g. a 60-health player gets a 30-health shadow; under 40 health, the floor of 20
		// applies.
		if (health != null) health.setBaseValue(Math.max(20, player.getMaxHealth() * 0.5));
		shadow.setHealth(shadow.getMaxHealth());
		net.mcreator.bleachcraft.story.npc.human.ArcBrains.duelPower(shadow, 0.5f);
		// Masks to 24-bit RGB for the dust colour.
		int rgb = net.minecraft.util.Mth.hsvToRgb(inner.getRandom().nextFloat(), 0.75f, 1f) & 0xFFFFFF;
		pillar(inner, arrival, rgb, 50);
		player.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
			Holder.direct(BleachSounds.VOLLSTANDIG_TRANSFORMATION.get()),
			SoundSource.HOSTILE, player.getX(), player.getEyeY(), player.getZ(),
			1f, 1f, inner.getRandom().nextLong()));
		// give the entrance a moment, then it closes in
		Arc6Quests.later(player, 30, p -> {
			if (LIVE.get(p.getUUID()) == trial && shadow.isAlive()) shadow.spar(p);
		});
	}

	/** A coloured column rising over the given ticks where a shadow arrives. */
	private static void pillar(ServerLevel level, Vec3 at, int rgb, int ticks) {
		DustParticleOptions dust = new DustParticleOptions(rgb, 2.4f);
		// One burst every 2 ticks; the column grows over the first 10 ticks to 28 blocks, then
		// holds.
		for (int t = 0; t < ticks; t += 2) {
			int tick = t;
			KendoScheduler.runLater(level, t, () -> {
				double height = Math.min(1, tick / 10.0) * 28;
				for (double y = 0; y < height; y += 0.8)
					level.sendParticles(dust, at.x, at.y + y, at.z, 2, 0.35, 0.1, 0.35, 0);
			});
		}
	}

	/* ══════════════ losing ══════════════ */

	/** The player fell or time ran out: restore them, reset the spirit, and open the loss dialogue.
	 *  Closing it without a retry quits the trial. */
	private static void lose(ServerPlayer player, Trial trial) {
		// LOST is set first, so the damage hook zeroes damage to the player while they are
		// restored.
		trial.phase = Phase.LOST;
		MinecraftServer server = player.level().getServer();
		if (trial.bar != null) trial.bar.removeAllPlayers();
		clearProps(server, trial);
		if (trial.shadow != null) discard(server, trial.shadow, true);
		trial.shadow = null;
		player.setHealth(player.getMaxHealth());
		player.removeAllEffects();
		player.addEffect(new MobEffectInstance(
			net.minecraft.world.effect.MobEffects.BLINDNESS, 40, 0, false, false, false));
		// shinigami: the spirit goes back home and the player stands a few blocks in front of her
		HumanNpcEntity spirit = spirit(player, trial);
		if (spirit != null) {
			spirit.spar(null);
			net.mcreator.bleachcraft.story.npc.human.ArcBrains.spirit(spirit,
				net.mcreator.bleachcraft.story.npc.human.ArcBrains.SpiritStage.IDLE, 1.0f); // back to the waiting pose
			spirit.setHealth(spirit.getMaxHealth());
			spirit.teleportTo(trial.spiritHome.x, trial.spiritHome.y, trial.spiritHome.z);
			Vec3 toward = trial.spawn.subtract(trial.spiritHome).multiply(1, 0, 1);
			Vec3 front = trial.spiritHome.add(toward.lengthSqr() < 1e-4 ? new Vec3(0, 0, -3)
				: toward.normalize().scale(3));
			player.teleportTo((ServerLevel) spirit.level(), front.x, front.y, front.z, Set.of(),
				InnerWorldVisits.yawToward(front, trial.spiritHome), 0, true);
		} else {
			player.teleportTo(player.level(), trial.spawn.x, trial.spawn.y, trial.spawn.z, Set.of(), trial.spawnYaw, 0, true);
		}
		Dialogues.Host host = new Dialogues.Host() {
			@Override public void ended(ServerPlayer p, String id, Dialogues.EndReason reason) {
				// Quits only if no retry happened: a retry moves the phase out of LOST before the
				// dialogue closes.
				if (LIVE.get(p.getUUID()) == trial && trial.phase == Phase.LOST) Arc6Quests.later(p, 1, Arc6Trials::quit);
			}
		};
		Arc6Quests.later(player, 30, p -> // let the failure land first
			Dialogues.open(p, "arc6_trial_loss", spirit, Dialogues.Options.DEFAULT.leash(0).host(host)));
	}

	/** Retry after a loss: counts as another attempt and restarts the search or the shadows. */
	static void retry(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		if (trial == null || trial.phase != Phase.LOST) return;
		StoryState.of(player).add((trial.kind == Kind.SHADOWS ? "vollstandig_trial" : "bankai_trial") + ".attempts", 1);
		if (trial.kind == Kind.TENSHINTAI) { startSearch(player); return; }
		// Only the Quincy path goes on from here; the old bar was emptied in lose and a new one is
		// made.
		ServerLevel silbern = player.level();

		trial.phase = Phase.SEARCH;
		trial.shadowsDown = 0;
		trial.deadline = silbern.getGameTime() + 20 * 60 * 10;
		trial.bar = new ServerBossEvent(UUID.randomUUID(), shadowTitle(trial, silbern.getGameTime()),
			BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
		trial.bar.addPlayer(player);
		Arc6Quests.later(player, 20, p -> nextShadow(p, trial));
	}

	/* ══════════════ ending ══════════════ */

	/** Leaving without winning: back to the return mark, parked for meditation. */
	static void quit(ServerPlayer player) { finish(player, false); }

	static void finish(ServerPlayer player, boolean won) {
		// Removing the trial first makes a second finish a no-op and stops the hooks from treating
		// the player as mid-trial.
		Trial trial = LIVE.remove(player.getUUID());
		if (trial == null) return;
		MinecraftServer server = player.level().getServer();
		record(player, trial);
		if (trial.bar != null) trial.bar.removeAllPlayers();
		clearProps(server, trial);
		if (trial.spirit != null) discard(server, trial.spirit, true);
		if (trial.shadow != null) discard(server, trial.shadow, true);
		// Lifts the invulnerability granted by kneel or burn.
		player.setInvulnerable(false);
		returnPlayer(player);
		if (won) {
			QuestService.onInteract(player, "arc6.trial_won");
			BleachcraftMod.LOGGER.info("Arc 6 trial won: {} ({})", player.getGameProfile().name(), trial.kind);
		} else {
			// the player must meditate to re-enter
			MEDITATING.put(player.getUUID(), new Meditation());
			player.sendSystemMessage(Component.translatableWithFallback(
				"bleachcraft.arc6.trial.meditate",
				"To return, meditate for a minute (the Meditate key), anywhere.").withStyle(ChatFormatting.GRAY));
		}
	}

	/** Teleports the player to the return mark (or the world spawn) and clears the mark. */
	private static void returnPlayer(ServerPlayer player) {
		StoryState state = StoryState.of(player);
		var returnTo = returnTarget(player);
		var level = returnTo.level();
		var marker = returnTo.at();
		// Clears the mark before teleporting, so a later begin sets a fresh one.
		QuestMarkers.clear(state, RETURN_MARKER);
		player.addEffect(new MobEffectInstance(
			net.minecraft.world.effect.MobEffects.BLINDNESS, 20, 0, false, false, false));
		player.teleportTo(level,
			marker.x() + 0.5, marker.y(), marker.z() + 0.5, Set.of(), player.getYRot(), 0, true);
	}

	/* ══════════════ time spent inside ══════════════ */

	/** Adds this session's trial time to the player's counters and derives the shown figures: one
	 *  in-trial day per 2400 ticks inside, and real minutes (at least 1). */
	private static void record(ServerPlayer player, Trial trial) {
		ServerLevel level = player.level().getServer().getLevel(trial.level);
		long ticks = level == null ? 0 : Math.max(0, level.getGameTime() - trial.enterTick);
		long ms = Math.max(0, System.currentTimeMillis() - trial.enterMs);
		StoryState state = StoryState.of(player);
		String prefix = trial.kind == Kind.SHADOWS ? "vollstandig_trial" : "bankai_trial";
		// Values are clamped to int before adding, so one very long session cannot overflow the
		// cast.
		state.add(prefix + ".inside_ticks", (int) Math.min(Integer.MAX_VALUE, ticks));
		state.add(prefix + ".inside_ms", (int) Math.min(Integer.MAX_VALUE, ms));
		// e.g. 7200 ticks inside give 3 days, and 90 000 ms give 1.5 minutes, rounded to 2.
		double insideDays = state.counter(prefix + ".inside_ticks") / 2400.0;
		state.set(prefix + ".days", (int) Math.round(insideDays));
		double insideMinutes = state.counter(prefix + ".inside_ms") / 1000.0 / 60.0;
		state.set(prefix + ".minutes", Math.max(1, (int) Math.round(insideMinutes)));
	}

	/** True on the first attempt, or while at most 72000 ticks have been spent inside. */
	public static boolean scenarioA(StoryState s, boolean quincy) {
		String p = quincy ? "vollstandig_trial" : "bankai_trial";
		// Either condition suffices, so a first attempt counts whatever its length; 72000 ticks is
		// 30 in-trial days.
		return s.counter(p + ".attempts") <= 1
			|| s.counter(p + ".inside_ticks") <= 72000;
	}

	/* ══════════════ guards + safety nets ══════════════ */

	/** A kneeling, burning or beaten player takes no damage. The spirit only takes its owner's blows
	 *  during the bankai fight, and only down to 5% of its health, which makes it kneel. */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Pre event) {
		Entity hit = event.getEntity();
		if (hit instanceof ServerPlayer player) {
			Trial trial = LIVE.get(player.getUUID());
			if (trial == null) return;
			// A kneeling, burning or beaten player takes no damage; in SEARCH or BANKAI they can
			// still be hurt.
			if (trial.phase == Phase.KNEEL || trial.phase == Phase.BURN || trial.phase == Phase.LOST)
				event.setNewDamage(0);
		} else if (hit instanceof HumanNpcEntity npc && "zanpakuto_spirit".equals(npc.npcId())) {
			ServerPlayer owner = ownerOf(npc);
			Trial trial = owner == null ? null : LIVE.get(owner.getUUID());
			if (trial != null && trial.phase == Phase.BANKAI && event.getSource().getEntity() == owner) {
				float floor = npc.getMaxHealth() * 0.05f;
				// Above the floor after the hit, the blow lands unchanged.
				if (npc.getHealth() - event.getNewDamage() > floor)
					return; // an ordinary blow
				// Clamps the blow so the spirit ends exactly at the 5% floor; e.g. max 200, floor
				// 10, health 30 and a 50 blow become 20.
				event.setNewDamage(Math.max(0, npc.getHealth() - floor));
				// Kneeling is deferred a tick so the state change does not happen inside the
				// damage event.
				KendoScheduler.runNextTick((ServerLevel) npc.level(),
					() -> kneel(owner, trial, npc));
			} else {
				// Outside the bankai fight, or from anyone but the owner, the spirit takes no
				// damage; only the owner's own blows get the parry sound.
				event.setNewDamage(0);
				if (owner != null && event.getSource().getEntity() == owner) {
					Vec3 tAt = npc.position().add(0, 1.2, 0);
					npc.level().playSound(null, tAt.x, tAt.y, tAt.z,
						BleachSounds.COMBAT_PARRY.get(), SoundSource.HOSTILE, 0.8f, 1.1f);
				}
			}
		}
	}

	/** A trial never kills the player: death is cancelled and becomes a loss. A fallen shadow counts
	 *  toward the ten; the tenth wins the trial. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		Entity dead = event.getEntity();
		if (dead instanceof ServerPlayer player) {
			Trial trial = LIVE.get(player.getUUID());
			if (trial == null) return;
			// Cancelling the death and setting 1 health keeps the player alive; the loss itself
			// runs next tick, outside the event.
			event.setCanceled(true);
			player.setHealth(1.0F);
			KendoScheduler.runNextTick(player.level(), () -> lose(player, trial));
		} else if (dead instanceof HumanNpcEntity npc && "shadow".equals(npc.npcId())) {
			ServerPlayer owner = ownerOf(npc);
			Trial trial = owner == null ? null : LIVE.get(owner.getUUID());
			// Only the trial's current shadow counts; a stale or foreign shadow is ignored, so one
			// kill never counts twice.
			if (trial == null || !npc.getUUID().equals(trial.shadow)) return;
			// Clearing the shadow first lets nextShadow run, since it returns while a shadow is
			// set.
			trial.shadow = null;
			trial.shadowsDown++;
			ServerLevel inner = (ServerLevel) npc.level();
			Vec3 at = npc.position();
			// The tenth kill removes the bar and burns after 30 ticks; earlier kills stage the
			// next shadow after 40.
			if (trial.shadowsDown >= SHADOWS) {
				if (trial.bar != null) trial.bar.removeAllPlayers();
				Arc6Quests.later(owner, 30, Arc6Trials::burn);
			} else {
				Arc6Quests.later(owner, 40, p -> nextShadow(p, trial));
			}
		}
	}

	/** Leaving the trial's dimension interrupts the trial. */
	@SubscribeEvent
	public static void onDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Trial trial = LIVE.get(player.getUUID());
		// Moves inside the trial's own level are ignored.
		if (trial == null || event.getTo().equals(trial.level)) return;
		interrupt(player, trial);
	}

	@SubscribeEvent
	public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Trial trial = LIVE.get(player.getUUID());
		if (trial != null) interrupt(player, trial);
		// The source and meditation are dropped on logout; resume re-creates them on login.
		removeSource(player);
		MEDITATING.remove(player.getUUID());
	}

	/** Resumes the trial state a few seconds after login. */
	@SubscribeEvent
	public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Arc6Quests.later(player, 100, Arc6Trials::resume);
	}

	/** Clears leftover trial NPCs, re-arms the meditation or the pour source, and brings a player left
	 *  in the inner world back to the return mark. */
	static void resume(ServerPlayer player) {
		boolean quincy = quincy(player);
		// Leftover spirit and shadow NPCs are removed only when no trial is live for this player.
		if (!LIVE.containsKey(player.getUUID()))
			net.mcreator.bleachcraft.story.academy.AcademyWorld.remove(player,
				id -> "zanpakuto_spirit".equals(id) || "shadow".equals(id));
		String quest = quincy ? "quincy_vollstandig/shadows" : "shinigami_tenshintai/blade";
		StoryState state = StoryState.of(player);
		// A player past the pour, or who poured but whose objective did not advance, can only get
		// back in by meditating.
		if (Arc6Quests.objective(player, quest, "trial")
			|| Arc6Quests.objective(player, quest, "pour") && state.flag(quincy
				? "quincy_vollstandig.pool_used" : "shinigami_tenshintai.tenshintai_used")) {
			// already poured: only a meditation takes them back in
			MEDITATING.putIfAbsent(player.getUUID(), new Meditation());
		} else if (Arc6Quests.objective(player, quest, "pour")) {
			HumanNpcEntity giver = AcademyWorld.find(player, quincy ? "arc6_candice" : "yoruichi");
			if (giver != null) placeSource(player, giver);
		}
		// Brings back a player left in the inner world with a return mark but no live trial.
		if (QuestMarkers.get(state, RETURN_MARKER) != null && !LIVE.containsKey(player.getUUID())
			&& player.level().dimension().equals(BleachDimensions.INNER_WORLD)) {
			returnPlayer(player);
		}
	}

	/** Abnormal trial end (dimension change or log-out): records the time, tears the trial down and
	 *  parks the player for meditation. */
	private static void interrupt(ServerPlayer player, Trial trial) {
		MinecraftServer server = player.level().getServer();
		// LIVE is removed first so that the teleports below cannot interrupt a second time.
		LIVE.remove(player.getUUID());
		record(player, trial);
		if (trial.bar != null) trial.bar.removeAllPlayers();
		clearProps(server, trial);
		if (trial.spirit != null) discard(server, trial.spirit, true);
		if (trial.shadow != null) discard(server, trial.shadow, true);
		player.setInvulnerable(false);
		// the return mark is kept only while the player is still in the inner world
		if (!player.level().dimension().equals(BleachDimensions.INNER_WORLD))
			QuestMarkers.clear(net.mcreator.bleachcraft.story.core.StoryState.of(player), RETURN_MARKER);
		MEDITATING.put(player.getUUID(), new Meditation());
	}

	/* ══════════════ the tick hook: bars, drain, the shadow clock ══════════════ */

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (LIVE.isEmpty()) return;
		MinecraftServer server = event.getServer();
		// Overworld time paces the once-a-second and every-10/40-tick checks; the shadow deadline
		// uses the player's own level time.
		long now = server.overworld().getGameTime();
		for (UUID uuid : List.copyOf(LIVE.keySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(uuid);
			Trial trial = LIVE.get(uuid);
			if (player == null || trial == null) continue;

			if (trial.kind == Kind.TENSHINTAI) {
				HumanNpcEntity spirit = spirit(player, trial);
				if (trial.bar != null && spirit != null)
					trial.bar.setProgress(Math.clamp(spirit.getHealth() / spirit.getMaxHealth(), 0, 1));
				// during the search: keep the weapon sheathed and drain health once a second
				if (trial.phase == Phase.SEARCH && now % 20 == 0) {
					sheathe(player);
					// Drains 0.5% of max health per second; e.g. 40 max health loses 0.2 a second,
					// 12 per minute.
					player.hurtServer(player.level(), player.damageSources().magic(),
						player.getMaxHealth() * DRAIN_SHARE);
				}
				continue;
			}

			// shadows: the countdown, and a replacement for a shadow that vanished
			if (trial.phase != Phase.SEARCH) continue;
			long levelNow = player.level().getGameTime();
			if (trial.bar != null && now % 10 == 0) {
				trial.bar.setName(shadowTitle(trial, levelNow));
				// The bar fills in proportion to the 12000-tick limit.
				trial.bar.setProgress(Math.clamp((trial.deadline - levelNow) / 12000f, 0, 1));
			}
			if (levelNow >= trial.deadline) { lose(player, trial); continue; }
			if (now % 40 == 0 && trial.shadow != null
				&& !(player.level().getEntity(trial.shadow) instanceof HumanNpcEntity alive && alive.isAlive())) {
				trial.shadow = null; // vanished without the death hook (tp, despawn): re-stage
				nextShadow(player, trial);
			}
		}
	}

	/* ══════════════ world seeding ══════════════ */

	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) return;
		Entity entity = event.getEntity();
		// drop a tagged prop unless this class spawned it this session
		if (entity.entityTags().contains(PROP_TAG) && !OWNED.contains(entity.getUUID()))
			event.setCanceled(true);
	}

	/* ══════════════ helpers ══════════════ */

	static boolean quincy(ServerPlayer player) {
		return Factions.ofPlayer(player).main() == FactionIdentity.Faction.QUINCY;
	}

	/** Puts a drawn weapon back in its sheath. */
	private static void sheathe(ServerPlayer player) {
		if (!WeaponDrawStateManager.isDrawn(player.getUUID())) return;
		var vars = BleachcraftModVariables.get(player);
		if (vars != null) {
			vars.WeaponSheathed = true;
			vars.BattleMode = true;
			vars.syncPlayerVariables(player);
		}
		WeaponDrawStateManager.setSheathed(player.getUUID());
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}

	private static @Nullable HumanNpcEntity spirit(ServerPlayer player, Trial trial) {
		if (trial.spirit == null) return null;
		ServerLevel level = player.level().getServer().getLevel(trial.level);
		return level != null && level.getEntity(trial.spirit) instanceof HumanNpcEntity npc && npc.isAlive()
			? npc : null;
	}

	private static @Nullable ServerPlayer ownerOf(HumanNpcEntity npc) {
		UUID owner = npc.npcOwner();
		return owner != null && npc.level() instanceof ServerLevel level
			? level.getServer().getPlayerList().getPlayer(owner) : null;
	}

	private static void clearProps(MinecraftServer server, Trial trial) {
		for (UUID id : trial.props) discard(server, id, false);
		trial.props.clear();
		trial.realSword = null;
	}

	/** Removes an entity by UUID from whichever level holds it; story NPCs go through their placement. */
	private static void discard(MinecraftServer server, UUID id, boolean npc) {
		// Removed from OWNED before the search, so it is forgotten even if the entity is not found
		// in any level.
		OWNED.remove(id);
		// Falls through to a plain search when the placement does not own the id.
		if (npc && StoryNpcPlacement.remove(server, id)) return;
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(id);
			if (entity != null) {
				entity.discard();
				return;
			}
		}
	}

	/** Spawns a tagged prop owned by the player; null if it could not be placed. */
	private static @Nullable Entity prop(ServerLevel level, EntityType<?> type, CompoundTag data, Vec3 at, float yaw,
			ServerPlayer owner) {
		try {
			Entity entity = EntityType.loadEntityRecursive(type, data, level, EntitySpawnReason.EVENT, e -> {
				e.snapTo(at.x, at.y, at.z, yaw, 0.0F);
				return e;
			});
			if (entity == null) return null;
			entity.addTag(PROP_TAG);
			entity.getPersistentData().putString(OWNER_KEY, owner.getUUID().toString());
			// Added to OWNED before addFreshEntity, since the join hook runs during that call and
			// would cancel an unlisted prop.
			OWNED.add(entity.getUUID());
			if (level.addFreshEntity(entity)) return entity;
			// A refused add is rolled back out of OWNED.
			OWNED.remove(entity.getUUID());
			return null;
		} catch (RuntimeException failed) {
			BleachcraftMod.LOGGER.warn("Arc 6: cannot place a {}", type, failed);
			return null;
		}
	}

	private static @Nullable Entity interaction(ServerLevel level, Vec3 at, float width, float height,
			ServerPlayer owner) {
		CompoundTag box = new CompoundTag();
		box.putFloat("width", width);
		box.putFloat("height", height);
		box.putBoolean("response", true);
		return prop(level, EntityTypes.INTERACTION, box, at, 0.0F, owner);
	}

	private static @Nullable Entity blockDisplay(ServerLevel level, Vec3 at, String block, float sx, float sy, float sz,
			ServerPlayer owner) {
		CompoundTag data = new CompoundTag();
		CompoundTag state = new CompoundTag();
		state.putString("Name", block);
		data.put("block_state", state);
		// scaled and centred on the spot
		data.put("transformation", transformation(new float[]{0, 0, 0, 1},
			new float[]{-sx / 2, 0, -sz / 2}, new float[]{sx, sy, sz}));
		return prop(level, EntityTypes.BLOCK_DISPLAY, data, at, 0.0F, owner);
	}

	/** An iron sword display tilted 135° about Z, as if stuck in the ground. */
	private static @Nullable Entity swordDisplay(ServerLevel level, Vec3 at, float yaw, ServerPlayer owner) {
		CompoundTag data = new CompoundTag();
		CompoundTag item = new CompoundTag();
		item.putString("id", "minecraft:iron_sword");
		item.putInt("count", 1);
		data.put("item", item);
		// Half the angle, as the z-axis rotation quaternion (0, 0, sin θ/2, cos θ/2) requires.
		double half = Math.toRadians(135) / 2;
		data.put("transformation", transformation(
			new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)},
			new float[]{0, 0.55f, 0}, new float[]{1.3f, 1.3f, 1.3f}));
		return prop(level, EntityTypes.ITEM_DISPLAY, data, at, yaw, owner);
	}

	private static CompoundTag transformation(float[] left, float[] translation, float[] scale) {
		CompoundTag t = new CompoundTag();
		t.put("left_rotation", floats(left));
		t.put("right_rotation", floats(new float[]{0, 0, 0, 1}));
		t.put("translation", floats(translation));
		t.put("scale", floats(scale));
		return t;
	}

	private static ListTag floats(float[] values) {
		ListTag list = new ListTag();
		for (float v : values) list.add(FloatTag.valueOf(v));
		return list;
	}

	/* ══════════════ inspection ══════════════ */

	public static String phase(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		return trial == null ? "" : trial.kind + ":" + trial.phase;
	}

	public static @Nullable Entity realSword(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		if (trial != null && trial.realSword != null) return player.level().getEntity(trial.realSword);
		return null;
	}

	public static @Nullable HumanNpcEntity foe(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		if (trial == null) return null;
		UUID id = trial.kind == Kind.SHADOWS ? trial.shadow : trial.spirit;
		return id != null && player.level().getEntity(id) instanceof HumanNpcEntity npc ? npc : null;
	}

	public static @Nullable Entity sourceClick(ServerPlayer player) {
		List<UUID> ids = SOURCES.get(player.getUUID());
		if (ids == null) return null;
		for (UUID id : ids) {
			Entity entity = player.level().getEntity(id);
			if (entity instanceof Interaction) return entity;
		}
		return null;
	}

	public static @Nullable Entity wrongSword(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		if (trial == null) return null;
		for (UUID id : trial.props) {
			Entity entity = player.level().getEntity(id);
			if (entity instanceof Interaction && !id.equals(trial.realSword)) return entity;
		}
		return null;
	}

	public static int swordsLeft(ServerPlayer player) {
		Trial trial = LIVE.get(player.getUUID());
		// Two props per sword, a display and its click box.
		return trial == null ? 0 : trial.props.size() / 2;
	}

	public static void qaClick(ServerPlayer player, Entity target) {
		clicked(player, target);
	}
}
