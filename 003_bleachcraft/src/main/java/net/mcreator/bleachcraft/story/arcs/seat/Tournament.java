package net.mcreator.bleachcraft.story.arcs.seat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kido.spells.KidoHitEvent;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.arcs.StoryArcs;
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
import net.mcreator.bleachcraft.world.inner.InnerWorldPayloads;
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
 * The Seat tournament: each round is a duel in the faction's arena against
 * an opponent drawn from the player's bracket (see {@link TournamentBracket}).
 *
 * Hits that match the opponent's weakness ({@link #multiplier}) deal extra
 * damage; a kidō hit is recognised through {@link KidoHitEvent}.
 *
 * On a loss the bout resets instead of ending: both fighters go back to their
 * marks at full health and the duel starts again, counting one retry. Leaving
 * the arena or losing the opponent calls the bout off.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Tournament {
	/** Arena half-span; the barrier stands this far out. */
	public static final int BARRIER_RADIUS = 34;
	public static final int BARRIER_HEIGHT = 24;

	// Tints handed to the client for the barrier.
	static final int SHINIGAMI_TINT = 0x8FD8FF;
	static final int QUINCY_TINT = 0x6FA8FF;

	/** Fighters stand this far either side of centre. */
	static final double START_OFFSET = 10.5;

	// --- difficulty ----------------------------------------------------

	/** Opponent health as a share of the player's max per round. */
	static final float[] HEALTH_SHARE = {0.80f, 1.00f, 1.25f, 1.50f};
	/** Lowest opponent health. */
	static final float MIN_HEALTH = 110f;
	/** Scale per round for damage the opponent deals to the player. */
	static final float[] HIT_SCALE = {1.00f, 1.15f, 1.30f, 1.50f};
	/** Damage multiplier when a hit matches the opponent's weakness. */
	static final float WEAKNESS_MULTIPLIER = 1.75f;
	/** Movement speed factor for SLOW opponents, applied once at spawn. */
	static final float SLOW_SPEED = 0.6f;

	/** Delay after a win before the bracket opens again. */
	static final int BRACKET_DELAY = 30;
	/** Delay after a loss before the bout restarts. */
	static final int RETRY_DELAY = 40;

	// --- bout state ----------------------------------------------------

	static final String BOUT_TAG = "bc_seat_bout";
	static final String QUINCY_FIGHTER = "quincy_hunter";

	record Bout(UUID player, UUID npc, int round, boolean quincy, BattleArenaSites.Site site,
			Vec3 playerStart, Vec3 npcStart, TournamentBracket.Weakness weakness, long startedAt) {
	}

	private static final Map<UUID, Bout> BY_PLAYER = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> PLAYER_BY_NPC = new ConcurrentHashMap<>();
	/** Opponent UUID -> [gameTime, damage bits] of the last scaled hit, so a
	 *  kidō landing on the same tick can add its bonus. */
	private static final Map<UUID, long[]> LAST_HIT = new ConcurrentHashMap<>();
	/** Opponent UUID -> game time of a kidō hit awaiting its damage. */
	private static final Map<UUID, Long> KIDO_MARK = new ConcurrentHashMap<>();
	/** Player UUID -> game time the bout reset started. */
	private static final Map<UUID, Long> RESTARTING = new ConcurrentHashMap<>();

	private Tournament() {
	}

	// --- the bracket ----------------------------------------------------

	/** The bracket rolled for this player and race line (the seed is
	 *  persisted, so it can be re-read at any point in the arc). */
	public static TournamentBracket bracket(ServerPlayer player, boolean quincy) {
		StoryState state = StoryState.of(player);
		int seed = state.counter(SeatFlags.bracket(quincy));
		if (seed == 0) {
			// The "| 1" forces an odd, never-zero seed, so zero can keep meaning "not yet rolled"
			// in the story counter.
			seed = player.getRandom().nextInt() | 1;
			state.set(SeatFlags.bracket(quincy), seed);
		}
		return TournamentBracket.roll(seed, quincy, SeatArc.firstName(player), SeatArc.cameos(player, quincy));
	}

	/** Send the bracket for the current round, revealing any results not yet shown. */
	public static void openBracket(ServerPlayer player, boolean quincy, BracketPayload.State state) {
		StoryState story = StoryState.of(player);
		// The round is clamped to 0–4, where 4 means the whole bracket is won.
		int round = Math.clamp(story.counter(SeatFlags.round(quincy)), 0, 4);
		TournamentBracket bracket = bracket(player, quincy);
		java.util.List<Integer> revealed = bracket.revealed(round);
		int seen = Math.clamp(story.counter(SeatFlags.seen(quincy)), 0, revealed.size());
		PacketDistributor.sendToPlayer(player,
				new BracketPayload(state, quincy, SeatArc.division(player), bracket.entrants(), revealed, seen, round));
		// Results sent in this packet count as seen, so the next open reveals only newer ones.
		story.set(SeatFlags.seen(quincy), revealed.size());
	}

	/** The bracket screen's answer: step into the arena, or dismiss. */
	static void onBracketAction(ServerPlayer player, BracketActionPayload.Action action) {
		// A player already in a bout ignores bracket actions, so a second start cannot overwrite
		// the live one.
		if (player == null || BY_PLAYER.containsKey(player.getUUID())) {
			return; // no player, or already in a bout
		}
		Boolean quincy = SeatArc.race(player);
		if (quincy == null) {
			return;
		}
		int round = StoryState.of(player).counter(SeatFlags.round(quincy));
		switch (action) {
			case ACCEPT, CONTINUE -> {
				if (round >= 4) {
					return; // every round is won
				}
				SeatArc.tryStart(player);
				startBout(player, quincy);
			}
			case CLOSE -> {
				if (round >= 4) {
					SeatArc.afterFinal(player, quincy);
				}
			}
		}
	}

	/** The player's current opponent, if their bout is live. */
	public static @Nullable Entity opponentOf(ServerPlayer player) {
		Bout bout = BY_PLAYER.get(player.getUUID());
		if (bout == null) {
			return null;
		}
		var level = player.level().getServer().getLevel(bout.site().dimension());
		return level == null ? null : level.getEntity(bout.npc());
	}

	/** Whether another player has a bout at this faction's arena right now. */
	public static boolean arenaBusy(ServerPlayer player, boolean quincy) {
		BattleArenaSites.Site site = quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
		for (Bout other : BY_PLAYER.values()) {
			// The player's own bout does not count as busy.
			if (other.site() == site && !other.player().equals(player.getUUID())) {
				return true;
			}
		}
		return false;
	}

	private static boolean arenaLoaded(ServerLevel level, BattleArenaSites.Site site) {
		// The three chunks checked hold the centre and both start marks, all in the centre's chunk
		// column along X.
		int cx = site.centreX() >> 4;
		return level.getChunkSource().getChunkNow(cx, site.centreZ() >> 4) != null
				&& level.getChunkSource().getChunkNow(cx, (int) Math.floor(site.centreZ() - START_OFFSET) >> 4) != null
				&& level.getChunkSource().getChunkNow(cx, (int) Math.floor(site.centreZ() + START_OFFSET) >> 4) != null;
	}

	/** Begin the next bout: place both fighters and start the duel. */
	public static boolean startBout(ServerPlayer player, boolean quincy) {
		if (player == null || BY_PLAYER.containsKey(player.getUUID())) {
			return false;
		}
		StoryState state = StoryState.of(player);
		int round = state.counter(SeatFlags.round(quincy));
		if (round < 0 || round >= 4) {
			return false;
		}
		// The round's quest must be active before the bout can start.
		QuestConditions.State ready = QuestService.state(player, SeatFlags.roundQuest(quincy, round));
		if (ready != QuestConditions.State.ACTIVE) {
			QuestDefinition definition = QuestRegistry.get(SeatFlags.roundQuest(quincy, round));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			int gate = definition == null ? 0 : StoryArcs.levelGate(definition);
			if (gate > 0 && vars != null && vars.Level < gate) {
				player.sendSystemMessage(Component.translatableWithFallback(
						"bleachcraft.seat.not_ready_level", "Your next bout needs level %s.", gate)
						.withStyle(ChatFormatting.GOLD), true);
			} else {
				player.sendSystemMessage(Component.translatableWithFallback(
						"bleachcraft.seat.not_ready", "Your next bout is not ready yet.")
						.withStyle(ChatFormatting.GOLD), true);
			}
			return false;
		}
		BattleArenaSites.Site site = quincy ? BattleArenaSites.SILBERN : BattleArenaSites.SHINIGAMI;
		// Only one bout at a time per arena.
		for (Bout other : BY_PLAYER.values()) {
			if (other.site() == site && !other.player().equals(player.getUUID())) {
				player.sendSystemMessage((quincy
						? Component.translatableWithFallback("bleachcraft.seat.arena_busy.quincy",
								"Another bout is under way. Speak to the Arena Registrar again when it is over.")
						: Component.translatableWithFallback("bleachcraft.seat.arena_busy",
								"Another bout is under way. Speak to the officer again when it is over."))
						.withStyle(ChatFormatting.GOLD), true);
				return false;
			}
		}
		MinecraftServer server = player.level().getServer();
		ServerLevel level = server.getLevel(site.dimension());
		if (level == null) {
			return false;
		}
		if (!arenaLoaded(level, site)) {
			// Wait for the arena chunks to load, then try again.
			SitePreload.afterLoaded(player, level, new BlockPos(site.centreX(), 0, site.centreZ()), 0,
					p -> startBout(p, quincy));
			// Returns true because the start is deferred, not refused; the callback tries again
			// once loaded.
			return true;
		}
		// Remove leftover opponents from earlier bouts.
		clearStray(level, player.getUUID());
		Vec3 playerStart = ground(level, site.centreX() + 0.5, site.centreZ() - START_OFFSET + 0.5);
		Vec3 npcStart = ground(level, site.centreX() + 0.5, site.centreZ() + START_OFFSET + 0.5);

		// The opponent's seed derives from the bracket seed and its entrant.
		TournamentBracket bracket = bracket(player, quincy);
		TournamentBracket.Entrant entrant = bracket.opponentEntrant(round);
		TournamentBracket.Archetype archetype = TournamentBracket.Archetype.of(quincy, round);
		long seed = TournamentBracket.entrantSeed(state.counter(SeatFlags.bracket(quincy)),
				bracket.opponent(round));

		HumanNpcEntity npc = spawnOpponent(level, quincy, npcStart, seed);
		if (npc == null) {
			BleachcraftMod.LOGGER.warn("Tournament: no opponent could be placed for {} at {}",
					player.getGameProfile().name(), BlockPos.containing(npcStart));
			return false;
		}
		npc.setCustomName(Component.literal(entrant.name()));
		npc.setCustomNameVisible(true);
		npc.addTag(BOUT_TAG);
		// The owner UUID is stored on the entity so clearStray can tell whose leftover it is after
		// a restart.
		npc.getPersistentData().putString(BOUT_TAG, player.getUUID().toString());
		npc.setHome(new Vec3(site.centreX() + 0.5, npcStart.y, site.centreZ() + 0.5));
		tune(npc, player, round, archetype.weakness());

		// Move the player to their mark unless already standing on it.
		if (player.level() != level || player.position().distanceTo(playerStart) > 1.0) {
			player.teleportTo(level, playerStart.x, playerStart.y, playerStart.z, Set.of(), 0f, 0f, false);
		}
		player.setYRot(0f);
		player.setHealth(player.getMaxHealth());

		Bout bout = new Bout(player.getUUID(), npc.getUUID(), round, quincy, site, playerStart, npcStart,
				archetype.weakness(), level.getGameTime());
		BY_PLAYER.put(player.getUUID(), bout);
		PLAYER_BY_NPC.put(npc.getUUID(), player.getUUID());
		// A stale reset flag would make every hit in the new bout get cancelled.
		RESTARTING.remove(player.getUUID());

		npc.duel(player);
		sendBout(player, bout, TournamentBoutPayload.Phase.START, level.getGameTime());
		BleachcraftMod.LOGGER.info("Tournament bout {} for {}: {} ({}, {})", round + 1,
				player.getGameProfile().name(), entrant.name(), archetype, archetype.label());
		return true;
	}

	static @Nullable HumanNpcEntity spawnOpponent(ServerLevel level, boolean quincy, Vec3 at, long seed) {
		if (!quincy) {
			return RaceNpcs.spawnShinigami(level, RaceNpcs.ShinigamiRank.LIEUTENANT, at, 180f, seed);
		}
		HumanNpcEntity npc = HumanNpcRegistry.STORY_HUMAN.get().create(level, EntitySpawnReason.EVENT);
		if (npc == null) {
			return null;
		}
		npc.setup(QUINCY_FIGHTER);
		npc.snapTo(at.x, at.y, at.z, 180f, 0f);
		npc.setYHeadRot(180f);
		npc.setYBodyRot(180f);
		return level.addFreshEntity(npc) ? npc : null;
	}

	/** Scale the opponent's health to the round and slow SLOW opponents. */
	static void tune(HumanNpcEntity npc, ServerPlayer player, int round, TournamentBracket.Weakness weakness) {
		// Opponent health is the round's share of the player's max health, at least 110: 200 max
		// health in round 1 (index 1) gives 200.
		float health = Math.max(MIN_HEALTH, player.getMaxHealth() * HEALTH_SHARE[Math.clamp(round, 0, 3)]);
		AttributeInstance max = npc.getAttribute(Attributes.MAX_HEALTH);
		if (max != null) {
			max.setBaseValue(health);
		}
		// Sets current health after raising the max, so the opponent starts full.
		npc.setHealth(npc.getMaxHealth());
		if (weakness == TournamentBracket.Weakness.SLOW) {
			AttributeInstance speed = npc.getAttribute(Attributes.MOVEMENT_SPEED);
			if (speed != null) {
				// Multiplies the base value, so calling tune twice on one opponent would slow it
				// twice; startBout calls it once per spawn.
				speed.setBaseValue(speed.getBaseValue() * SLOW_SPEED);
			}
		}
	}

	/**
	 * Ground level at the column; if a player would collide there, rings of radius 1 to 4 are
	 * searched for a safe spot within 3 blocks of height, else the first point is kept.
	 */
	static Vec3 ground(ServerLevel level, double x, double z) {
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
		Vec3 at = new Vec3(x, y, z);
		if (standable(level, at)) {
			return at;
		}
		for (int r = 1; r <= 4; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					// Only the outer edge of each ring is tested; inner cells were tested at
					// smaller radii.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
						continue;
					}
					BlockPos column = BlockPos.containing(x + dx, y, z + dz);
					Vec3 safe = DismountHelper.findSafeDismountLocation(EntityTypes.PLAYER, level, column, true);
					if (safe != null && Math.abs(safe.y - y) <= 3) {
						return safe;
					}
				}
			}
		}
		return at;
	}

	static boolean standable(ServerLevel level, Vec3 at) {
		return level.noCollision(EntityTypes.PLAYER.getDimensions().makeBoundingBox(at));
	}

	static void clearStray(ServerLevel level, UUID player) {
		for (Entity entity : level.getEntities(EntityTypeTest.forClass(HumanNpcEntity.class),
				(HumanNpcEntity e) -> e.entityTags().contains(BOUT_TAG)
						&& !PLAYER_BY_NPC.containsKey(e.getUUID()))) {
			String owner = entity.getPersistentData().getStringOr(BOUT_TAG, "");
			if (owner.isEmpty() || owner.equals(player.toString())) {
				entity.discard();
			}
		}
	}

	static void sendBout(ServerPlayer player, Bout bout, TournamentBoutPayload.Phase phase, long now) {
		String title = TournamentBracket.roundName(bout.round()) + (phase == TournamentBoutPayload.Phase.RETRY ? " - again" : "");
		PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(phase, bout.round(), title,
				bout.site().centreX(), bout.site().centreZ(),
				(int) Math.floor(Math.min(bout.playerStart().y, bout.npcStart().y)), BARRIER_RADIUS, BARRIER_HEIGHT,
				bout.quincy() ? QUINCY_TINT : SHINIGAMI_TINT, now));
	}

	/** The opponent is beaten: advance the round and reopen the bracket. */
	static void win(ServerPlayer player, Bout bout, HumanNpcEntity npc) {
		// end runs first so the bout is gone before delayed tasks or bracket actions check
		// BY_PLAYER.
		end(player, bout, npc);
		ServerLevel level = player.level();
		level.playSound(null, npc.getX(), npc.getY(), npc.getZ(), BleachSounds.COMBAT_PARRY.get(),
				SoundSource.NEUTRAL, 0.8f, 0.7f);
		StoryState state = StoryState.of(player);
		// Clamped so a win can never push the round past 4.
		int round = Math.clamp(state.counter(SeatFlags.round(bout.quincy())), 0, 3);
		state.set(SeatFlags.round(bout.quincy()), round + 1);
		player.setHealth(player.getMaxHealth());
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.seat.won", "%s won.", TournamentBracket.roundName(round))
				.withStyle(ChatFormatting.GREEN), true);
		QuestService.onInteract(player, SeatFlags.boutKey(bout.quincy(), round));
		SeatArc.later(player, BRACKET_DELAY, p -> {
			SeatArc.tryStart(p);
			p.setHealth(p.getMaxHealth());
			// After the last round the final bracket is shown.
			openBracket(p, bout.quincy(), round + 1 >= 4 ? BracketPayload.State.FINAL : BracketPayload.State.AFTER_WIN);
		});
	}

	/** A loss resets the bout and counts one retry. */
	static void lose(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
		// The RESTARTING entry also makes both damage handlers cancel every hit until restart
		// runs.
		if (RESTARTING.containsKey(player.getUUID())) {
			return; // simultaneous lethal hits count the retry only once
		}
		ServerLevel level = player.level();
		long now = level.getGameTime();
		RESTARTING.put(player.getUUID(), now);
		StoryState.of(player).add(SeatFlags.retries(bout.quincy()), 1);
		if (npc != null) {
			npc.duel(null); // the opponent stands down during the reset
		}
		// Health is kept at 1 or more, since the cancelled lethal hit may have left it lower or
		// death was cancelled at 0.
		player.setHealth(Math.max(1f, player.getHealth()));
		sendBout(player, bout, TournamentBoutPayload.Phase.RETRY, now);
		SeatArc.later(player, RETRY_DELAY, p -> restart(p, bout));
	}

	/** Reset both fighters to their marks at full health and start again. */
	static void restart(ServerPlayer player, Bout bout) {
		// Cleared before the checks so a player whose bout was called off is not stuck rejecting
		// damage.
		RESTARTING.remove(player.getUUID());
		// Identity check: a bout that ended and was restarted is a new record, so a stale delayed
		// task does nothing.
		if (BY_PLAYER.get(player.getUUID()) != bout) {
			return; // the bout ended meanwhile
		}
		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		if (level == null || !(level.getEntity(bout.npc()) instanceof HumanNpcEntity npc) || !npc.isAlive()) {
			callOff(player); // the opponent is gone: the bout ends
			return;
		}
		player.teleportTo(level, bout.playerStart().x, bout.playerStart().y, bout.playerStart().z,
				Set.of(), 0f, 0f, false);
		player.setHealth(player.getMaxHealth());
		player.clearFire();
		npc.snapTo(bout.npcStart().x, bout.npcStart().y, bout.npcStart().z, 180f, 0f);
		npc.setDeltaMovement(Vec3.ZERO);
		npc.setHealth(npc.getMaxHealth());
		npc.duel(player);
		sendBout(player, bout, TournamentBoutPayload.Phase.START, level.getGameTime());
	}

	/** The bout ends: its state is dropped, the opponent leaves and the
	 *  client is told to take the barrier down. */
	static void end(ServerPlayer player, Bout bout, @Nullable HumanNpcEntity npc) {
		BY_PLAYER.remove(bout.player());
		PLAYER_BY_NPC.remove(bout.npc());
		LAST_HIT.remove(bout.npc());
		KIDO_MARK.remove(bout.npc());
		RESTARTING.remove(bout.player());
		if (npc != null) {
			npc.duel(null);
			StoryNpcPlacement.leave(npc);
		}
		if (player != null) {
			PacketDistributor.sendToPlayer(player, new TournamentBoutPayload(TournamentBoutPayload.Phase.END,
					bout.round(), "", bout.site().centreX(), bout.site().centreZ(), 0, 0, 0, 0,
					player.level().getGameTime()));
		}
	}

	/** Call a live bout off because the player left the arena or the
	 *  opponent is gone, and tell the player how to fight again. */
	public static void callOff(ServerPlayer player) {
		if (player == null) {
			return;
		}
		Bout bout = BY_PLAYER.get(player.getUUID());
		if (bout == null) {
			return;
		}
		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		Entity npc = level == null ? null : level.getEntity(bout.npc());
		boolean left = level == null || player.level() != level;
		end(player, bout, npc instanceof HumanNpcEntity human ? human : null);
		String key = "bleachcraft.seat.called_off." + (left ? "left" : "gone")
				+ (bout.quincy() ? ".quincy" : "");
		String who = bout.quincy() ? "the Arena Registrar" : "the arena officer";
		player.sendSystemMessage(Component.translatableWithFallback(key,
				(left ? "Bout called off: you left the arena." : "Bout called off: your opponent is gone.")
				+ " Speak to " + who + " to fight again.").withStyle(ChatFormatting.GOLD));
	}

	// --- queries ---------------------------------------------------------

	/** The opponent this player is currently fighting, or {@code null}
	 *  when they are not in a bout or their opponent is gone. */
	public static @Nullable HumanNpcEntity opponent(ServerPlayer player) {
		Bout bout = player == null ? null : BY_PLAYER.get(player.getUUID());
		if (bout == null) {
			return null;
		}
		ServerLevel level = player.level().getServer().getLevel(bout.site().dimension());
		return level == null || !(level.getEntity(bout.npc()) instanceof HumanNpcEntity npc) ? null : npc;
	}

	/** One-line description of the player's bout. */
	public static String describe(ServerPlayer player) {
		Bout bout = player == null ? null : BY_PLAYER.get(player.getUUID());
		if (bout == null) {
			return "none";
		}
		HumanNpcEntity npc = opponent(player);
		return TournamentBracket.roundName(bout.round()) + " vs "
				+ (npc == null ? "?" : npc.getName().getString() + " " + Math.round(npc.getHealth()) + "/" + Math.round(npc.getMaxHealth()))
				+ " weak " + bout.weakness()
				+ (RESTARTING.containsKey(player.getUUID()) ? " restarting" : "");
	}

	public static boolean inBout(ServerPlayer player) {
		return player != null && BY_PLAYER.containsKey(player.getUUID());
	}

	// --- event seam ------------------------------------------------------

	/** Routes damage to bout opponents and to players in a bout. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Cheap exit: with no bouts nothing here applies.
		if (BY_PLAYER.isEmpty()) {
			return;
		}
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide()) {
			return;
		}
		UUID owner = PLAYER_BY_NPC.get(victim.getUUID());
		if (owner != null && victim instanceof HumanNpcEntity npc) {
			onOpponentHurt(event, npc, owner);
			return;
		}
		if (victim instanceof ServerPlayer player) {
			Bout bout = BY_PLAYER.get(player.getUUID());
			if (bout != null) {
				onPlayerHurt(event, player, bout);
			}
		}
	}

	static void onOpponentHurt(LivingIncomingDamageEvent event, HumanNpcEntity npc, UUID owner) {
		Bout bout = BY_PLAYER.get(owner);
		Entity attacker = event.getSource().getEntity();
		// Hits from anyone but the bout's player, and all hits during a reset, are cancelled.
		if (bout == null || !(attacker instanceof ServerPlayer player) || !player.getUUID().equals(owner)
				|| RESTARTING.containsKey(owner)) {
			// Only the bout's own player can hurt the opponent, and not during a reset.
			event.setCanceled(true);
			return;
		}
		long now = npc.level().getGameTime();
		Long kido = KIDO_MARK.remove(npc.getUUID());
		// A kidō mark counts only on its own tick or the next one; older marks are dropped by the
		// remove above either way.
		boolean kidoHit = kido != null && now - kido <= 1L;
		float amount = event.getAmount() * multiplier(bout.weakness(), kind(event, player, kidoHit));
		// The scaled amount is stored as raw float bits in a long[] so onKido can add the missing
		// bonus if the kidō event arrives on the same tick.
		LAST_HIT.put(npc.getUUID(), new long[] {now, Float.floatToIntBits(amount)});
		// Lethal damage is cancelled and turned into a win, so the opponent never dies and no
		// death drops or despawn logic run; 0.5 leaves a margin for float rounding.
		if (npc.getHealth() - amount <= 0.5f) {
			event.setCanceled(true);
			win(player, bout, npc);
			return;
		}
		event.setAmount(amount);
	}

	static void onPlayerHurt(LivingIncomingDamageEvent event, ServerPlayer player, Bout bout) {
		if (RESTARTING.containsKey(player.getUUID())) {
			event.setCanceled(true); // nothing lands mid-reset
			return;
		}
		if (event.getSource().getEntity() instanceof ServerPlayer attacker
				&& attacker != player) { // other players cannot interfere
			event.setCanceled(true);
			return;
		}
		float amount = event.getAmount();
		// Only the opponent's own hits are scaled; environment damage passes through unscaled.
		if (event.getSource().getEntity() != null
				&& event.getSource().getEntity().getUUID().equals(bout.npc())) {
			// Damage scales with the player's max health past 100 and with the round: 200 max
			// health in round 3 gives 2 * 1.50 = 3x.
			amount *= Math.max(1f, player.getMaxHealth() / 100f)
					* HIT_SCALE[Math.clamp(bout.round(), 0, 3)];
			event.setAmount(amount);
		}
		// A lethal hit is cancelled and becomes a loss, so the player is never killed in a bout.
		if (player.getHealth() - amount <= 0.5f) {
			event.setCanceled(true);
			var level = player.level().getServer().getLevel(bout.site().dimension());
			Entity npc = level == null ? null : level.getEntity(bout.npc());
			lose(player, bout, npc instanceof HumanNpcEntity human ? human : null);
		}
	}

	/** A player dying during a bout loses the round instead. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onDeath(LivingDeathEvent event) {
		if (BY_PLAYER.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Bout bout = BY_PLAYER.get(player.getUUID());
		if (bout == null) {
			return;
		}
		// Cancelling death here, at HIGH priority, keeps the player alive; health is set to 1 so
		// they are not left at 0.
		event.setCanceled(true);
		player.setHealth(1f);
		var level = player.level().getServer().getLevel(bout.site().dimension());
		Entity npc = level == null ? null : level.getEntity(bout.npc());
		lose(player, bout, npc instanceof HumanNpcEntity human ? human : null);
	}

	/** Kidō hits on a KIDO-weak opponent get the weakness bonus. */
	@SubscribeEvent
	public static void onKido(KidoHitEvent event) {
		if (BY_PLAYER.isEmpty() || !(event.target() instanceof HumanNpcEntity npc)) {
			return;
		}
		UUID owner = PLAYER_BY_NPC.get(npc.getUUID());
		// Only the bout's own player earns the bonus.
		if (owner == null || !owner.equals(event.caster().getUUID())) {
			return;
		}
		Bout bout = BY_PLAYER.get(owner);
		if (bout == null || bout.weakness() != TournamentBracket.Weakness.KIDO) {
			return;
		}
		long now = npc.level().getGameTime();
		long[] last = LAST_HIT.get(npc.getUUID());
		if (last != null && last[0] == now) {
			// The damage already landed this tick: add the missing bonus.
			float bonus = Float.intBitsToFloat((int) last[1]) * (WEAKNESS_MULTIPLIER - 1f);
			// Clearing the record keeps a second kidō on the same tick from adding the bonus
			// twice.
			LAST_HIT.remove(npc.getUUID());
			if (npc.getHealth() - bonus <= 0.5f && event.caster() instanceof ServerPlayer player) {
				win(player, bout, npc);
			} else {
				npc.setHealth(npc.getHealth() - bonus);
			}
			return;
		}
		// The kidō came first; damage from the player within the next tick
		// counts as a kidō hit.
		KIDO_MARK.put(npc.getUUID(), now);
	}

	/** Kinds of hits a weakness can match. */
	enum Kind { KIDO, ZANJUTSU, HAKUDA, ARROW, ABILITY }

	static Kind kind(LivingIncomingDamageEvent event, ServerPlayer player, boolean kidoHit) {
		if (kidoHit) {
			return Kind.KIDO;
		}
		Entity direct = event.getSource().getDirectEntity();
		// Any projectile the player owns counts as an arrow hit.
		if (direct instanceof Projectile projectile && projectile.getOwner() == player) {
			return Kind.ARROW;
		}
		if (direct == player) {
			return unarmed(player) ? Kind.HAKUDA : Kind.ZANJUTSU;
		}
		// Anything else from the player, including indirect damage, counts as an ability hit.
		return Kind.ABILITY;
	}

	static float multiplier(TournamentBracket.Weakness weakness, Kind kind) {
		boolean weak = switch (weakness) {
			case KIDO -> kind == Kind.KIDO;
			case ZANJUTSU -> kind == Kind.ZANJUTSU;
			case HAKUDA -> kind == Kind.HAKUDA;
			case MELEE -> kind == Kind.ZANJUTSU || kind == Kind.HAKUDA;
			case ARROWS -> kind == Kind.ARROW;
			// GINTO is matched by abilities and by kidō.
			case GINTO -> kind == Kind.ABILITY || kind == Kind.KIDO;
			case SLOW -> false;
		};
		return weak ? WEAKNESS_MULTIPLIER : 1f;
	}

	static boolean unarmed(ServerPlayer player) {
		var selection = MeleeWeaponResolver.resolve(player);
		if (selection != null) {
			return selection.profile().family() == MeleeProfile.Family.UNARMED;
		}
		return MeleeWeaponResolver.emptyHanded(player.getMainHandItem());
	}

	// --- safety nets -----------------------------------------------------

	/** Keep both fighters inside the arena, and end bouts whose player
	 *  or opponent is gone. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (BY_PLAYER.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		// Iterates a copy because callOff and end remove entries from BY_PLAYER.
		for (Bout bout : List.copyOf(BY_PLAYER.values())) {
			ServerPlayer player = server.getPlayerList().getPlayer(bout.player());
			ServerLevel level = server.getLevel(bout.site().dimension());
			Entity npc = level == null ? null : level.getEntity(bout.npc());
			if (player == null || level == null || player.level() != level || !(npc instanceof HumanNpcEntity human)
					|| !human.isAlive()) {
				if (player != null) {
					callOff(player);
				} else {
					// With the player offline there is nobody to message, so the bout is only
					// cleared.
					end(null, bout, npc instanceof HumanNpcEntity h ? h : null);
				}
				continue;
			}
			guard(level, player, bout);
			guard(level, human, bout);
		}
	}

	static void guard(ServerLevel level, Entity fighter, Bout bout) {
		// limit is 33.4; a fighter pushed back is placed at up to 33.0 from centre, inside the
		// limit so it is not caught again next tick.
		double limit = BARRIER_RADIUS - 0.6;
		double cx = bout.site().centreX() + 0.5;
		double cz = bout.site().centreZ() + 0.5;
		double dx = fighter.getX() - cx;
		double dz = fighter.getZ() - cz;
		// The ceiling is 2 blocks below the barrier top, measured from the lower start mark.
		double top = Math.min(bout.playerStart().y, bout.npcStart().y) + BARRIER_HEIGHT - 2.0;
		boolean out = Math.abs(dx) > limit || Math.abs(dz) > limit;
		boolean high = fighter.getY() > top;
		if (!out && !high) {
			return;
		}
		double x = cx + Math.clamp(dx, -limit + 0.4, limit - 0.4);
		double z = cz + Math.clamp(dz, -limit + 0.4, limit - 0.4);
		double y = Math.min(fighter.getY(), top - 0.5);
		Vec3 wall = new Vec3(cx + Math.clamp(dx, -BARRIER_RADIUS, BARRIER_RADIUS), fighter.getY() + 1.0,
				cz + Math.clamp(dz, -BARRIER_RADIUS, BARRIER_RADIUS));
		if (fighter instanceof ServerPlayer player) {
			player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot(), false);
		} else {
			fighter.teleportTo(x, y, z);
		}
		fighter.setDeltaMovement(Vec3.ZERO);
		// Marks the entity so the zeroed motion is sent to clients.
		fighter.hurtMarked = true;
		// Show a strike at the barrier every fourth tick while a fighter is pushed back.
		if (level.getGameTime() % 4 == 0) {
			InnerWorldPayloads.sendStrike(level, wall, 1f);
		}
	}

	/** Logging out or changing to another dimension calls the bout off. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			callOff(player);
		}
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !inBout(player)) {
			return;
		}
		// A move within the arena's own dimension keeps the bout; callOff would also fire on the
		// next tick check.
		if (!BY_PLAYER.get(player.getUUID()).site().dimension().equals(event.getTo())) {
			callOff(player);
		}
	}
}
