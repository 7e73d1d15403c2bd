package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kido.spells.KidoHitEvent;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Trials;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcRegistry;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.arena.BattleArenaSites;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The seat tournament's arena bouts: a one-on-one against a {@link HumanNpcEntity}
 * opponent, fenced with {@link HoloWalls}. A loss restarts the bout instead of
 * killing the player; a win advances the bracket.
 *
 * <p>Shinigami fight at {@link BattleArenaSites#SHINIGAMI}, quincy at
 * {@link BattleArenaSites#SILBERN}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Tournament {
	public static final int BARRIER_RADIUS = 34;
	public static final int BARRIER_HEIGHT = 24;
	static final int SHINIGAMI_TINT = 0x8FD8FF;
	static final int QUINCY_TINT = 0x6FA8FF;

	/** Distance of each start point from the arena centre, along z. */
	static final double START_OFFSET = 23.5D;
	/** 3 seconds before the opponent starts to fight. */
	public static final int COUNTDOWN_TICKS = 60;

	// Opponent health as a share of the player's max health, one per round.
	private static final float[] HEALTH_SHARE_UNUSED_GUARD = null;
	/**
	 * Indexed by round, 0 to 3; both users clamp the round into that range.
	 */
	static final float[] HEALTH_SHARE = {0.80F, 1.0F, 1.25F, 1.5F};
	static final float MIN_HEALTH = 110.0F;

	/**
	 * Scale on the opponent's hits, one per round.
	 */
	static final float[] HIT_SCALE = {1.0F, 1.15F, 1.30F, 1.50F};
	/**
	 * The factor on a hit of the kind the opponent is weak to.
	 */
	static final float WEAKNESS_MULTIPLIER = 1.75F;

	/**
	 * The factor on the opponent's base movement speed for the SLOW weakness.
	 */
	static final float SLOW_SPEED = 0.6F;

	/** Ticks between a win and the next bracket. */
	static final int BRACKET_DELAY = 30;
	/** Ticks between a loss and the restart. */
	static final int RETRY_DELAY = 40;
	static final String BOUT_TAG = "bc_seat_bout";
	static final String QUINCY_FIGHTER = "quincy_hunter";

	/**
	 * One running bout, keyed by its player.
	 */
	record Bout(UUID player, UUID npc, int round, boolean quincy, BattleArenaSites.Site site, Vec3 playerStart, Vec3 npcStart, TournamentBracket.Weakness weakness, long startedAt) {
	}

	/**
	 * Each player has at most one bout; startBout refuses a second.
	 */
	private static final Map<UUID, Bout> BY_PLAYER = new ConcurrentHashMap<>();

	/**
	 * Whether anyone other than {@code except} holds this arena. Silbern also
	 * counts as busy while another player holds Arc 6's shadow trial there.
	 */
	public static boolean arenaBusy(BattleArenaSites.Site site, UUID except) {
		for (Bout other : BY_PLAYER.values())
			if (other.site() == site && !other.player().equals(except))
				return true;
		return site == BattleArenaSites.SILBERN && Arc6Trials.shadowsHeldByOther(except);
	}

	private static final Map<UUID, UUID> PLAYER_BY_NPC = new ConcurrentHashMap<>();
	/**
	 * Per opponent: the tick of the last hit and its amount as float bits.
	 */
	private static final Map<UUID, long[]> LAST_HIT = new ConcurrentHashMap<>();
	/**
	 * Per opponent: the tick a kido cast last marked it.
	 */
	private static final Map<UUID, Long> KIDO_MARK = new ConcurrentHashMap<>();
	/** Players whose bout is mid-restart. Their swings and any blow are both ignored. */
	private static final Map<UUID, Long> RESTARTING = new ConcurrentHashMap<>();
	/** Players held until their bell. Their opponent is not let at them during it. */
	private static final Map<UUID, Long> COUNTDOWN = new ConcurrentHashMap<>();

	private Tournament() {
	}

	/**
	 * The player's bracket, rolling and storing its seed on first use.
	 */
	public static TournamentBracket bracket(ServerPlayer player, boolean quincy) {
		StoryState state = StoryState.of(player);
		int seed = state.counter(SeatFlags.bracket(quincy));
		if (seed == 0) {
			// |1 rather than a re-roll: zero is how "not yet rolled" is stored.
			seed = player.getRandom().nextInt() | 1;
			state.set(SeatFlags.bracket(quincy), seed);
		}
		return TournamentBracket.roll(seed, quincy, SeatArc.firstName(player), SeatArc.cameos(player, quincy));
	}

	/** Sends the bracket screen and marks its winners as seen. */
	public static void openBracket(ServerPlayer player, boolean quincy, BracketPayload.State state) {
		StoryState story = StoryState.of(player);
		// Four rounds, so 4 means the bracket is finished.
		int round = Math.clamp(story.counter(SeatFlags.round(quincy)), 0, 4);
		TournamentBracket bracket = bracket(player, quincy);

		List<Integer> winners = bracket.revealed(round);
		// How many winners the player has already been shown. After sending, it is set to the full
		// count, so the next opening shows only newer winners.
		int seen = Math.clamp(story.counter(SeatFlags.seen(quincy)), 0, winners.size());

		PacketDistributor.sendToPlayer(player, new BracketPayload(state, quincy, SeatArc.division(player), bracket.entrants(), winners, seen, round));
		story.set(SeatFlags.seen(quincy), winners.size());
	}

	static void onBracketAction(ServerPlayer player, BracketActionPayload.Action action) {
		if (player == null)
			return;
		// Nothing to do while a bout is already running.
		if (BY_PLAYER.containsKey(player.getUUID()))
			return;
		// Null means the player belongs to neither race that takes part.
		Boolean quincy = SeatArc.race(player);
		if (quincy == null)
			return;
		StoryState state = StoryState.of(player);
		int round = state.counter(SeatFlags.round(quincy));
		switch (action) {
			case ACCEPT, CONTINUE -> {
				// Round 4 means all four bouts are done; CLOSE then hands on to the arc's ending.
				if (round >= 4)
					return;
				SeatArc.tryStart(player);
				startBout(player, quincy);
			}
			case CLOSE -> {
				if (round >= 4)
					SeatArc.afterFinal(player, quincy);
			}
			default -> {
			}
		}
	}

	/**
	 * The player's current opponent entity, or null if there is no bout or it is
	 * not loaded.
	 */
	@Nullable
	public static Entity opponentOf(ServerPlayer player) {
		Bout bout = BY_PLAYER.get(player.getUUID());
		if (bout == null)
			return null;
		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		return level == null ? null : level.getEntity(bout.npc());
	}

	/**
	 * Whether another player's bout already holds this race's arena.
	 */
	public static boolean arenaBusy(ServerPlayer player, boolean quincy) {
		// Unlike the Site overload, this does not count Arc 6's shadow trial at Silbern.
		BattleArenaSites.Site site = quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
		for (Bout other : BY_PLAYER.values())
			if (other.site() == site && !other.player().equals(player.getUUID()))
				return true;
		return false;
	}

	/** Whether the chunks at the centre and at both start points are loaded. */
	private static boolean arenaLoaded(ServerLevel level, BattleArenaSites.Site site) {
		// The shift turns block coordinates into chunk coordinates. The start points are floored
		// before the shift so negative values land in the right chunk: a centre z of 100 gives
		// 76.5, then 76, then chunk 4.
		int cx = site.centreX() >> 4;
		return level.getChunkSource().getChunkNow(cx, site.centreZ() >> 4) != null
				&& level.getChunkSource().getChunkNow(cx, (int) Math.floor(site.centreZ() - START_OFFSET) >> 4) != null
				&& level.getChunkSource().getChunkNow(cx, (int) Math.floor(site.centreZ() + START_OFFSET) >> 4) != null;
	}

	public static boolean startBout(ServerPlayer player, boolean quincy) {
		if (player == null)
			return false;
		// A second opponent would orphan the first.
		if (BY_PLAYER.containsKey(player.getUUID()))
			return false;
		int round = StoryState.of(player).counter(SeatFlags.round(quincy));
		if (round < 0 || round >= 4)
			return false;

		QuestConditions.State quest = QuestService.state(player, SeatFlags.roundQuest(quincy, round));
		if (quest != QuestConditions.State.ACTIVE) {
			// Say why instead of doing nothing: name the level when that is what is missing.
			QuestDefinition definition = QuestRegistry.get(SeatFlags.roundQuest(quincy, round));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			int gate = definition == null ? 0 : StoryArcs.levelGate(definition);
			if (gate > 0 && vars != null && vars.Level < gate)
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.not_ready_level", "Your next bout needs level %s.", gate).withStyle(ChatFormatting.GOLD), true);
			else
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.not_ready", "Your next bout is not ready yet.").withStyle(ChatFormatting.GOLD), true);
			return false;
		}

		BattleArenaSites.Site site = quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
		// One bout per arena at a time.
		if (arenaBusy(site, player.getUUID())) {
			player.sendSystemMessage((quincy
					? Component.translatableWithFallback("bleachcraft.seat.arena_busy.quincy", "Another bout is under way. Speak to the Arena Registrar again when it is over.")
					: Component.translatableWithFallback("bleachcraft.seat.arena_busy", "Another bout is under way. Speak to the officer again when it is over."))
					.withStyle(ChatFormatting.GOLD), true);
			return false;
		}
		MinecraftServer server = player.level().getServer();
		ServerLevel level = server.getLevel(site.dimension());
		if (level == null)
			return false;

		// Load the arena first, then try again once it is there.
		if (!arenaLoaded(level, site)) {
			// Returns true because the bout is deferred until the arena chunks load, then started
			// again.
			SitePreload.afterLoaded(player, level, new BlockPos(site.centreX(), 0, site.centreZ()), 0, p -> startBout(p, quincy));
			return true;
		}

		// Clears tagged opponents left from an earlier bout for this player before a new one is
		// spawned.
		clearStray(level, player.getUUID());

		Vec3 playerStart = ground(level, site.centreX() + 0.5D, site.centreZ() - START_OFFSET);
		Vec3 npcStart = ground(level, site.centreX() + 0.5D, site.centreZ() + START_OFFSET);

		TournamentBracket bracket = bracket(player, quincy);
		TournamentBracket.Entrant entrant = bracket.opponentEntrant(round);
		TournamentBracket.Archetype archetype = TournamentBracket.Archetype.of(quincy, round);
		// Seeded per entrant, so the same opponent looks the same each time.
		long seed = TournamentBracket.entrantSeed(StoryState.of(player).counter(SeatFlags.bracket(quincy)), bracket.opponent(round));

		HumanNpcEntity npc = spawnOpponent(level, quincy, npcStart, seed);
		if (npc == null) {
			BleachcraftMod.LOGGER.warn("Tournament: no opponent could be placed for {} at {}", player.getGameProfile().name(), BlockPos.containing(npcStart));
			return false;
		}
		npc.setCustomName(Component.literal(entrant.name()));
		npc.setCustomNameVisible(true);
		npc.addTag(BOUT_TAG);
		// The owner is written to persistent data, so clearStray can still tell whose opponent
		// this was once the maps are empty.
		npc.getPersistentData().putString(BOUT_TAG, player.getUUID().toString());
		npc.setHome(new Vec3(site.centreX() + 0.5D, npcStart.y, site.centreZ() + 0.5D));
		tune(npc, player, round, archetype.weakness());

		// The player starts south of the centre facing yaw 0, toward the opponent, who faces 180
		// back at them.
		player.teleportTo(level, playerStart.x, playerStart.y, playerStart.z, Set.of(), 0.0F, 0.0F, false);
		player.setYRot(0.0F);
		refill(player);

		// The bout is registered only after the opponent exists, so a failed spawn leaves no entry
		// behind.
		Bout bout = new Bout(player.getUUID(), npc.getUUID(), round, quincy, site, playerStart, npcStart, archetype.weakness(), level.getGameTime());
		BY_PLAYER.put(player.getUUID(), bout);
		// Kept in step with BY_PLAYER; end removes both entries.
		PLAYER_BY_NPC.put(npc.getUUID(), player.getUUID());
		RESTARTING.remove(player.getUUID());

		beginCountdown(player, bout, npc, level);

		BleachcraftMod.LOGGER.info("Tournament bout {} for {}: {} ({}, {})", round + 1, player.getGameProfile().name(), entrant.name(), archetype, archetype.label());
		return true;
	}

	/**
	 * Shinigami opponents come from {@link RaceNpcs}; quincy opponents are the
	 * quincy hunter.
	 */
	@Nullable
	static HumanNpcEntity spawnOpponent(ServerLevel level, boolean quincy, Vec3 at, long seed) {
		if (!quincy)
			return RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.LIEUTENANT, at, 180.0F, seed);
		HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.EVENT);
		if (npc == null)
			return null;
		npc.setup(QUINCY_FIGHTER);
		npc.snapTo(at.x, at.y, at.z, 180.0F, 0.0F);
		npc.setYHeadRot(180.0F);
		npc.setYBodyRot(180.0F);
		return level.addFreshEntity(npc) ? npc : null;
	}

	static void tune(HumanNpcEntity npc, ServerPlayer player, int round, TournamentBracket.Weakness weakness) {
		// Opponent health is never below MIN_HEALTH. At 100 max health in round 0, 80 becomes 110;
		// at 200 max health in round 3, it is 300.
		float health = Math.max(MIN_HEALTH, player.getMaxHealth() * HEALTH_SHARE[Math.clamp(round, 0, 3)]);
		AttributeInstance max = npc.getAttribute(Attributes.MAX_HEALTH);
		if (max != null)
			max.setBaseValue(health);
		// Set after the new maximum, so the opponent starts at full health.
		npc.setHealth(npc.getMaxHealth());
		if (weakness == TournamentBracket.Weakness.SLOW) {
			AttributeInstance speed = npc.getAttribute(Attributes.MOVEMENT_SPEED);
			if (speed != null)
				// Scaled from the current base rather than set outright.
				speed.setBaseValue(speed.getBaseValue() * SLOW_SPEED);
		}
	}

	/** Restores the player's health and tops reiryoku up to its maximum. */
	public static void refill(ServerPlayer player) {
		player.setHealth(player.getMaxHealth());
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return;
		double max = GearStatBonusService.getEffectiveMaxReiryoku(player, vars);
		// Reiryoku is only raised, never lowered, and an infinite or NaN maximum is ignored.
		if (Double.isFinite(max) && max > vars.CurrentReiryoku) {
			vars.CurrentReiryoku = max;
			vars.syncPlayerVariables(player);
		}
	}

	static void beginCountdown(ServerPlayer player, Bout bout, HumanNpcEntity npc, ServerLevel level) {
		long now = level.getGameTime();
		COUNTDOWN.put(player.getUUID(), now + COUNTDOWN_TICKS);
		npc.setNoAi(true);
		npc.setDeltaMovement(Vec3.ZERO);
		CasterControl.root(player, COUNTDOWN_TICKS,
				"seat_countdown");
		CombatControlService.lockAbilities(player,
				COUNTDOWN_TICKS);
		sendBout(player, bout, TournamentBoutPayload.Phase.COUNT, now);
	}

	static void release(ServerPlayer player, HumanNpcEntity npc) {
		// A null from remove means the countdown was already released or ended, so the opponent's
		// AI and target are left as they are.
		if (COUNTDOWN.remove(player.getUUID()) == null)
			return;
		npc.setNoAi(false);
		npc.duel(player);
		CasterControl.release(player);
	}

	static boolean counting(UUID player, long now) {
		Long until = COUNTDOWN.get(player);
		// True only strictly before the deadline.
		return until != null && now < until;
	}

	/**
	 * The surface at x, z, or a safe spot nearby if a player would not fit there.
	 */
	static Vec3 ground(ServerLevel level, double x, double z) {
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
		Vec3 at = new Vec3(x, y, z);
		if (standable(level, at))
			return at;
		// Search rings up to four blocks out, within three blocks of the surface height.
		for (int r = 1; r <= 4; r++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++) {
					// Keeps only the outer ring of each square, so no column is tried twice. Ring
					// 2 has 16 columns.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r)
						continue;
					BlockPos column = BlockPos.containing(x + dx, y, z + dz);
					var safe = DismountHelper.findSafeDismountLocation(EntityTypes.PLAYER, level, column, true);
					// A spot is taken only within three blocks of the surface height; otherwise
					// the search moves on.
					if (safe != null && Math.abs(safe.y - y) <= 3.0D)
						return safe;
				}
		// If nothing fits, the surface point is used anyway.
		return at;
	}

	static boolean standable(ServerLevel level, Vec3 at) {
		return level.noCollision(EntityTypes.PLAYER.getDimensions().makeBoundingBox(at));
	}

	/**
	 * Removes tagged opponents that no running bout owns and that belong to this
	 * player or to nobody.
	 */
	static void clearStray(ServerLevel level, UUID player) {
		for (Entity entity : level.getEntities(EntityTypeTest.forClass(HumanNpcEntity.class),
				(Predicate<HumanNpcEntity>) e -> e.entityTags().contains(BOUT_TAG) && !PLAYER_BY_NPC.containsKey(e.getUUID()))) {
			// An empty owner string means the entity carries no owner.
			String owner = entity.getPersistentData().getStringOr(BOUT_TAG, "");
			// Opponents owned by another player are left alone.
			if (owner.isEmpty() || owner.equals(player.toString()))
				entity.discard();
		}
	}

	static void sendBout(ServerPlayer player, Bout bout, TournamentBoutPayload.Phase phase, long now) {
		String title = TournamentBracket.roundName(bout.round()) + (phase == TournamentBoutPayload.Phase.RETRY ? " - again" : "");
		PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(phase, bout.round(), title, bout.site().centreX(), bout.site().centreZ(),
				(int) Math.floor(Math.min(bout.playerStart().y, bout.npcStart().y)), BARRIER_RADIUS, BARRIER_HEIGHT, bout.quincy() ? QUINCY_TINT : SHINIGAMI_TINT, now));
	}

	// ------------------------------------------------------------------
	// Win and lose
	// ------------------------------------------------------------------

	static void win(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
		// The bout is ended first, so damage events that follow are no longer counted against it.
		end(player, bout, npc);

		ServerLevel level = player.level();
		level.playSound(null, npc.getX(), npc.getY(), npc.getZ(), BleachSounds.COMBAT_PARRY.get(), SoundSource.NEUTRAL, 0.8F, 0.7F);

		StoryState state = StoryState.of(player);
		// Clamped so the stored round never goes past 4.
		int round = Math.clamp(state.counter(SeatFlags.round(bout.quincy())), 0, 3);
		state.set(SeatFlags.round(bout.quincy()), round + 1);
		player.setHealth(player.getMaxHealth());
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.won", "%s won.", TournamentBracket.roundName(round)).withStyle(ChatFormatting.GREEN), true);

		// advance the quest first, brief pause, then the next board
		QuestService.onInteract(player, SeatFlags.boutKey(bout.quincy(), round));
		SeatArc.later(player, BRACKET_DELAY, p -> {
			SeatArc.tryStart(p);
			p.setHealth(p.getMaxHealth());
			// Winning the fourth round leads to the final board instead of the next bout.
			BracketPayload.State next = round + 1 >= 4 ? BracketPayload.State.FINAL : BracketPayload.State.AFTER_WIN;
			openBracket(p, bout.quincy(), next);
		});
	}

	/**
	 * A loss restarts the bout after a short pause instead of ending it.
	 */
	static void lose(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
		// The lethal-damage path and the death path can both report the same loss; only the first
		// one schedules a restart.
		if (RESTARTING.containsKey(player.getUUID()))
			return;

		ServerLevel level = player.level();
		long now = level.getGameTime();
		// While this entry exists, both damage handlers cancel every blow to the player and to the
		// opponent.
		RESTARTING.put(player.getUUID(), now);
		// Dropping the countdown keeps the tick handler from releasing the opponent during the
		// restart pause.
		COUNTDOWN.remove(player.getUUID());
		StoryState.of(player).add(SeatFlags.retries(bout.quincy()), 1);

		if (npc != null)
			npc.duel(null);
		// Keeps the player alive through the pause even when the loss came from a cancelled death.
		player.setHealth(Math.max(1.0F, player.getHealth()));

		sendBout(player, bout, TournamentBoutPayload.Phase.RETRY, now);
		SeatArc.later(player, RETRY_DELAY, p -> restart(p, bout));
	}

	static void restart(ServerPlayer player, Bout bout) {
		RESTARTING.remove(player.getUUID());
		// Compared by identity. A restart queued for a bout that has since ended, or been replaced
		// by a new one, does nothing. RESTARTING is still cleared above.
		if (BY_PLAYER.get(player.getUUID()) != bout)
			return;
		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		Entity npcEntity = level == null ? null : level.getEntity(bout.npc());
		if (level == null || !(npcEntity instanceof HumanNpcEntity npc) || !npc.isAlive()) {
			// The opponent is gone, so there is nothing to restart against.
			callOff(player);
			return;
		}

		player.teleportTo(level, bout.playerStart().x, bout.playerStart().y, bout.playerStart().z, Set.of(), 0.0F, 0.0F, false);
		refill(player);
		player.clearFire();

		npc.snapTo(bout.npcStart().x, bout.npcStart().y, bout.npcStart().z, 180.0F, 0.0F);
		npc.setYHeadRot(180.0F);
		npc.setYBodyRot(180.0F);
		npc.setDeltaMovement(Vec3.ZERO);
		npc.setHealth(npc.getMaxHealth());

		beginCountdown(player, bout, npc, level);
	}

	static void end(@Nullable ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
		BY_PLAYER.remove(bout.player());
		PLAYER_BY_NPC.remove(bout.npc());
		LAST_HIT.remove(bout.npc());
		KIDO_MARK.remove(bout.npc());
		RESTARTING.remove(bout.player());
		// The abilities and root are released only if the countdown was still running; otherwise
		// they were already lifted.
		boolean counting = COUNTDOWN.remove(bout.player()) != null;

		// Released only when the countdown was still holding an online player.
		if (counting && player != null) {
			CasterControl.release(player);
			CombatControlService.clearAbilityLock(player);
		}

		if (npc != null) {
			npc.setNoAi(false);
			npc.duel(null);
			StoryNpcPlacement.leave(npc);
		}
		if (player != null)
			PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(TournamentBoutPayload.Phase.END, bout.round(), "", bout.site().centreX(),
					bout.site().centreZ(), 0, 0, 0, 0, player.level().getGameTime()));
	}

	/**
	 * Ends the player's bout because they left the arena or their opponent is
	 * gone, and tells them whom to speak to for another.
	 */
	public static void callOff(@Nullable ServerPlayer player) {
		if (player == null)
			return;
		Bout bout = BY_PLAYER.get(player.getUUID());
		if (bout == null)
			return;

		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		Entity npc = level == null ? null : level.getEntity(bout.npc());
		// "left" when the player is not in the arena's dimension; otherwise the opponent is taken
		// as gone.
		boolean left = level == null || player.level() != level;
		end(player, bout, npc instanceof HumanNpcEntity human ? human : null);

		String key = "bleachcraft.seat.called_off." + (left ? "left" : "gone") + (bout.quincy() ? ".quincy" : "");
		String who = bout.quincy() ? "the Arena Registrar" : "the arena officer";
		player.sendSystemMessage(Component.translatableWithFallback(key,
				(left ? "Bout called off: you left the arena." : "Bout called off: your opponent is gone.") + " Speak to " + who + " to fight again.")
				.withStyle(ChatFormatting.GOLD));
	}

	// ------------------------------------------------------------------
	// Queries
	// ------------------------------------------------------------------

	@Nullable
	public static HumanNpcEntity opponent(ServerPlayer player) {
		Bout bout = player == null ? null : BY_PLAYER.get(player.getUUID());
		if (bout == null)
			return null;
		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		return level != null && level.getEntity(bout.npc()) instanceof HumanNpcEntity npc ? npc : null;
	}

	public static String describe(ServerPlayer player) {
		Bout bout = player == null ? null : BY_PLAYER.get(player.getUUID());
		if (bout == null)
			return "none";
		HumanNpcEntity npc = opponent(player);
		return TournamentBracket.roundName(bout.round()) + " vs " + (npc == null ? "?" : npc.getName().getString() + " " + Math.round(npc.getHealth()) + "/" + Math.round(npc.getMaxHealth()))
		+ " weak " + bout.weakness()
		+ (RESTARTING.containsKey(player.getUUID()) ? " restarting" : "");
	}

	public static boolean inBout(ServerPlayer player) {
		return player != null && BY_PLAYER.containsKey(player.getUUID());
	}

	// ------------------------------------------------------------------
	// Damage accounting
	// ------------------------------------------------------------------

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Skips the lookups entirely while no bout is running.
		if (BY_PLAYER.isEmpty())
			return;
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide())
			return;

		UUID owner = PLAYER_BY_NPC.get(victim.getUUID());
		if (owner != null && victim instanceof HumanNpcEntity npc) {
			onOpponentHurt(event, npc, owner);
			return;
		}
		if (victim instanceof ServerPlayer player) {
			Bout bout = BY_PLAYER.get(player.getUUID());
			if (bout != null)
				onPlayerHurt(event, player, bout);
		}
	}

	static void onOpponentHurt(LivingIncomingDamageEvent event, HumanNpcEntity npc, UUID owner) {
		Bout bout = BY_PLAYER.get(owner);
		Entity attacker = event.getSource().getEntity();
		// Only the bout's own player can hurt the opponent, and never during a restart or
		// countdown.
		if (bout == null || !(attacker instanceof ServerPlayer player) || !player.getUUID().equals(owner) || RESTARTING.containsKey(owner)
				|| counting(owner, npc.level().getGameTime())) {
			// Only the bout's own player may hurt the opponent, and only while the fight is on.
			event.setCanceled(true);
			return;
		}

		long now = npc.level().getGameTime();
		Long kido = KIDO_MARK.remove(npc.getUUID());
		// A kido event marks the opponent before its damage lands. Accepting a mark from this tick
		// or the one before lets that hit count as KIDO. The mark is consumed either way, so it
		// can never apply to a later hit.
		boolean kidoHit = kido != null && now - kido <= 1L;

		float amount = event.getAmount() * multiplier(bout.weakness(), kind(event, player, kidoHit));
		// Records the tick and the already-scaled amount, stored as float bits in a long, so
		// onKido can add the weakness bonus if its event arrives after the damage in the same
		// tick.
		LAST_HIT.put(npc.getUUID(), new long[] {now, Float.floatToIntBits(amount)});

		// A blow that would leave 0.5 health or less is cancelled, so the opponent never dies and
		// the bout is won instead.
		if (npc.getHealth() - amount <= 0.5F) {
			// Cancelled so the opponent never dies, then the bout is won.
			event.setCanceled(true);
			win(player, bout, npc);
			return;
		}
		event.setAmount(amount);
	}

	static void onPlayerHurt(LivingIncomingDamageEvent event, ServerPlayer player, Bout bout) {
		if (RESTARTING.containsKey(player.getUUID()) || counting(player.getUUID(), player.level().getGameTime())) {
			event.setCanceled(true);
			return;
		}
		// Damage from any other player is cancelled; the player's own damage passes.
		if (event.getSource().getEntity() instanceof ServerPlayer other && other != player) {
			// No other player may interfere with the bout.
			event.setCanceled(true);
			return;
		}
		float amount = event.getAmount();
		// Damage with no source entity, or from anything other than the opponent, passes unscaled.
		if (event.getSource().getEntity() != null && event.getSource().getEntity().getUUID().equals(bout.npc())) {
			// Only the opponent's own hits are scaled, by the player's max health over 100 (never
			// below 1) and the round's HIT_SCALE. At 200 max health in round 2, that is 2 × 1.30 =
			// 2.6, so 10 damage becomes 26.
			amount *= Math.max(1.0F, player.getMaxHealth() / 100.0F) * HIT_SCALE[Math.clamp(bout.round(), 0, HIT_SCALE.length - 1)];
			event.setAmount(amount);
		}

		// The lethal check uses the scaled amount, so scaling can turn a survivable hit into a
		// loss.
		if (player.getHealth() - amount <= 0.5F) {
			// The lethal blow is cancelled and turned into a loss.
			event.setCanceled(true);
			ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
			Entity npc = level == null ? null : level.getEntity(bout.npc());
			lose(player, bout, npc instanceof HumanNpcEntity human ? human : null);
		}
	}

	/**
	 * A player in a bout does not die: the death is cancelled and counted as a loss.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDeath(LivingDeathEvent event) {
		// HIGH priority, so the death is cancelled before lower-priority listeners see it.
		if (BY_PLAYER.isEmpty() || !(event.getEntity() instanceof ServerPlayer player))
			return;
		Bout bout = BY_PLAYER.get(player.getUUID());
		if (bout == null)
			return;
		event.setCanceled(true);
		// Health is set to 1 because a cancelled death would otherwise leave the player at zero.
		player.setHealth(1.0F);

		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		Entity npc = level == null ? null : level.getEntity(bout.npc());
		lose(player, bout, npc instanceof HumanNpcEntity human ? human : null);
	}

	/**
	 * Against a kido-weak opponent, a kido hit in the same tick as recorded damage
	 * adds the weakness bonus on top; otherwise it marks the next hit as kido.
	 */
	@SubscribeEvent
	public static void onKido(KidoHitEvent event) {
		if (BY_PLAYER.isEmpty() || !(event.target() instanceof HumanNpcEntity npc))
			return;
		UUID owner = PLAYER_BY_NPC.get(npc.getUUID());
		if (owner == null || !owner.equals(event.caster().getUUID()))
			return;
		Bout bout = BY_PLAYER.get(owner);
		if (bout == null || bout.weakness() != TournamentBracket.Weakness.KIDO)
			return;

		long now = npc.level().getGameTime();
		long[] last = LAST_HIT.get(npc.getUUID());
		if (last != null && last[0] == now) {
			// The hit itself was already dealt; add only the weakness bonus.
			float bonus = Float.intBitsToFloat((int) last[1]) * (WEAKNESS_MULTIPLIER - 1.0F);
			// Removed so a second kido event in the same tick cannot add the bonus twice.
			LAST_HIT.remove(npc.getUUID());
			if (npc.getHealth() - bonus <= 0.5F && event.caster() instanceof ServerPlayer player)
				win(player, bout, npc);
			else
				npc.setHealth(npc.getHealth() - bonus);
		}
		else
			KIDO_MARK.put(npc.getUUID(), now);
	}

	// ------------------------------------------------------------------
	// Damage kinds
	// ------------------------------------------------------------------

	/**
	 * What was used, as far as the accounting cares.
	 */
	enum Kind {
		KIDO, ZANJUTSU, HAKUDA, ARROW, ABILITY
	}

	static Kind kind(LivingIncomingDamageEvent event, ServerPlayer player, boolean kidoHit) {
		if (kidoHit)
			return Kind.KIDO;
		Entity direct = event.getSource().getDirectEntity();
		// A projectile counts as an arrow only when this player owns it.
		if (direct instanceof Projectile projectile && projectile.getOwner() == player)
			return Kind.ARROW;
		// Direct hits from the player count as melee, split by whether they are unarmed.
		if (direct == player)
			return unarmed(player) ? Kind.HAKUDA : Kind.ZANJUTSU;
		// Anything else counts as an ability.
		return Kind.ABILITY;
	}

	static float multiplier(TournamentBracket.Weakness weakness, Kind kind) {
		// SLOW is handled by movement speed, not damage.
		boolean weak = switch (weakness) {
		case KIDO -> kind == Kind.KIDO;
		case ZANJUTSU -> kind == Kind.ZANJUTSU;
		case HAKUDA -> kind == Kind.HAKUDA;
		case MELEE -> kind == Kind.ZANJUTSU || kind == Kind.HAKUDA;
		case ARROWS -> kind == Kind.ARROW;
		case GINTO -> kind == Kind.ABILITY || kind == Kind.KIDO;
		case SLOW -> false;
		};
		return weak ? WEAKNESS_MULTIPLIER : 1.0F;
	}

	/**
	 * Whether the player is fighting unarmed, by the resolved melee profile or,
	 * failing that, an empty main hand.
	 */
	static boolean unarmed(ServerPlayer player) {
		MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(player);
		if (selection != null)
			return selection.profile().family() == MeleeProfile.Family.UNARMED;
		return MeleeWeaponResolver.emptyHanded(player.getMainHandItem());
	}

	// ------------------------------------------------------------------
	// Tick and fence
	// ------------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (BY_PLAYER.isEmpty())
			return;
		MinecraftServer server = event.getServer();

		// A snapshot, because callOff and end remove bouts from the map during this loop.
		for (Bout bout : List.copyOf(BY_PLAYER.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(bout.player());
			ServerLevel level = server.getLevel(bout.site().dimension());
			Entity npc = level == null ? null : level.getEntity(bout.npc());
			// A missing player, an unloaded arena, a player in another dimension, or a dead or
			// missing opponent each ends the bout. It ends silently if the player is offline.
			if (player == null || level == null || player.level() != level || !(npc instanceof HumanNpcEntity human) || !human.isAlive()) {
				if (player != null)
					callOff(player);
				else
					end(null, bout, npc instanceof HumanNpcEntity h ? h : null);
				continue;
			}

			guard(level, player, bout);
			guard(level, human, bout);

			Long fightAt = COUNTDOWN.get(bout.player());
			// The countdown ends on the tick the game time reaches the stored deadline, matching
			// counting(), which is false from that tick on.
			if (fightAt != null && level.getGameTime() >= fightAt)
				release(player, human);
		}
	}

	static void guard(ServerLevel level, Entity fighter, Bout bout) {
		double cx = bout.site().centreX() + 0.5D;
		double cz = bout.site().centreZ() + 0.5D;
		// The wall tops out two blocks below the barrier, measured from the lower start point.
		// With a lower start at y 64, top is 86 and the cap passed on is 85.5.
		double top = Math.min(bout.playerStart().y, bout.npcStart().y) + BARRIER_HEIGHT - 2.0D;
		// A square of BARRIER_RADIUS on each side of the block centre; the same box holds both
		// fighters.
		HoloWalls.hold(level, fighter, cx - BARRIER_RADIUS, cz - BARRIER_RADIUS, cx + BARRIER_RADIUS, cz + BARRIER_RADIUS, top - 0.5D);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			callOff(player);
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Leaving the arena's dimension calls the bout off.
		if (event.getEntity() instanceof ServerPlayer player && inBout(player) && !BY_PLAYER.get(player.getUUID()).site().dimension().equals(event.getTo()))
			callOff(player);
	}
}
