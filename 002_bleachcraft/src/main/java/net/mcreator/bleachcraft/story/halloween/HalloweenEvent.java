package net.mcreator.bleachcraft.story.halloween;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.HalloweenRewardsPayload;
import net.mcreator.bleachcraft.network.LootCratePayload;
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaGuard;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.mcreator.bleachcraft.world.inner.InnerWorldTheme;
import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Halloween night event: a nightly overworld portal near a random player, the party's trip into the
 * Moonlit Necropolis, Giselle's fight, and the loot ring with its crates and exit portal.
 *
 * Giselle's fight itself sits behind {@link GiselleBossApi}. When no fight is registered the portal is
 * sealed to everyone but QA.
 */
public final class HalloweenEvent {

	static final String KEY = "bleachcraft.halloween.";
	/** Minimum time a landed party waits before the fight can begin. */
	static final int LANDING_TICKS = 60;
	/** How long the arena stays armed with nobody in it before it resets. */
	static final int EMPTY_TICKS = 600;
	/** How long the loot ring and its crates stand before the whole thing is torn down. */
	static final int LOOT_TICKS = 6000;
	/** How long a finished fight may linger without a defeat before the arena resets. */
	static final int OVER_GRACE_TICKS = 40;

	static final double ANNOUNCE_RADIUS = 160.0;
	static final double PARTY_RADIUS = 32.0;
	static final int MAX_PLAYERS = 6;

	/** Arena-local coordinates of the entry dais and the boss spawn. */
	static final double[] ENTRY_LAB = { 0.0, 1.0, 150.0 };
	static final double[] BOSS_LAB = { 0.0, 1.0, -20.0 };
	/** Everything forward of this z has left the hall, which is what "they see Giselle" means here. */
	static final double COURTYARD_Z = 96.0;

	static final int SPAWN_TRIES = 8;

	/** Arena-local positions of the two Moonlit Necropolis rewards chests. */
	static final int[][] CHEST_SPOTS = { { 80, 1, -118 }, { -45, 1, -213 } };
	/** Facing of the crate placed at each chest spot. */
	static final Direction[] CHEST_FACING = { Direction.WEST, Direction.SOUTH };

	enum Phase {
		/** No party. */
		IDLE,
		/** A party is inside and has not been released into the courtyard yet. */
		LANDING,
		/** Giselle is in the courtyard. Everyone in the arena is in the fight. */
		FIGHT,
		/** Loot ring is up. The arena resets when its time runs out. */
		LOOT
	}

	/** What one participant earned from the defeat. */
	public record Reward(long souls, String outfit) {}

	private static final Random RNG = new Random();

	private static @Nullable HalloweenPortalEntity portal;

	/**
	 * MIN_VALUE never equals a real night index, so the first night always counts as new.
	 */
	private static long lastNight = Long.MIN_VALUE;
	private static long plannedNight = Long.MIN_VALUE;
	/** The time of day a portal is allowed to open at; re-rolled once per night. */
	private static long plannedTime;

	private static Phase phase = Phase.IDLE;
	/** Tick at which the current phase's timer runs out. */
	private static long phaseUntil;
	private static GiselleBossApi.@Nullable Fight fight;
	private static int emptyTicks;
	private static int overTicks;

	/** Who earned what, so the exit can show everything earned this run. */
	private static final Map<UUID, Reward> REWARDS = new LinkedHashMap<>();
	private static final Set<UUID> PARTICIPANTS = new LinkedHashSet<>();
	/** The currently-placed crates. Everything per-crate keys by the entity's level-unique id. */
	private static final List<QuincyLootCrateEntity> CRATES = new ArrayList<>();
	/** Which players have opened which crate. */
	private static final Map<Integer, Set<UUID>> OPENED = new HashMap<>();
	/** Crate souls are granted after the opening animation, not on click. */
	private static final List<PendingSouls> PENDING_SOULS = new ArrayList<>();
	/** The exit portal at the loot ring. */
	private static @Nullable HalloweenPortalEntity exitPortal;

	private static final Set<UUID> DIED_INSIDE = new HashSet<>();
	/** Players owed a return to the ground they opened the portal on, after a countdown of ticks. */
	private static final Map<UUID, Integer> PENDING_BACK = new HashMap<>();
	/** Ticks between opening a crate and receiving its souls. */
	static final int SOULS_DELAY = 78;

	private HalloweenEvent() {}

	public static void register(IEventBus bus) {
		bus.addListener(HalloweenEvent::onServerTick);
		// LOW priority so higher-priority listeners can cancel the death first.
		bus.addListener(EventPriority.LOW, HalloweenEvent::onDeath);
		bus.addListener(HalloweenEvent::onRespawn);
		bus.addListener(HalloweenEvent::onLogin);
		bus.addListener(HalloweenEvent::onStopping);
	}

// ========================================================================================
// Geometry
// ========================================================================================

	/** The one arena, looked up by its theme. */
	static @Nullable PlacedArena arena() {
		// Looked up fresh on each call; null while the theme is not in the catalog.
		InnerWorldTheme theme = InnerWorldThemeCatalog.byId("moonlit_necropolis");
		return theme == null ? null : new PlacedArena(theme.id(), theme.islandCenterX(), theme.islandCenterZ());
	}

	static @Nullable ServerLevel arenaLevel(MinecraftServer server) {
		return server.getLevel(BleachDimensions.INNER_WORLD);
	}

	/** Inside the arena, by coordinates alone: the Necropolis owns part of the inner dimension. */
	public static boolean inArena(ServerPlayer player) {
		if (!InnerWorldArenaLocator.isInnerWorld(player.level())) {
			return false;
		}
		PlacedArena at = InnerWorldArenaLocator.at(player.level(), player.getX(), player.getZ());
		return at != null && "moonlit_necropolis".equals(at.themeId());
	}

	/** Every living, non-spectating player inside the arena. */
	static List<ServerPlayer> inside(MinecraftServer server) {
		ServerLevel level = arenaLevel(server);
		if (level == null) {
			return List.of();
		}
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : level.players()) {
			// Dead and spectating players never count toward the cap or the empty timer.
			if (p.isAlive() && !p.isSpectator() && inArena(p)) {
				out.add(p);
			}
		}
		return out;
	}

	/** The entry dais, or the boss spawn, in world coordinates. */
	static Vec3 spawnPoint(PlacedArena arena, boolean boss) {
		return arena.labToWorld(boss ? BOSS_LAB : ENTRY_LAB);
	}

	/**
	 * The floor under a spawn point: the nearest spot within four blocks up or down with a sturdy block
	 * below and room for a player, or the point itself if there is none.
	 */
	private static Vec3 footing(ServerLevel level, Vec3 at) {
		BlockPos base = BlockPos.containing(at);
		for (int i = 0; i <= 8; i++) {
			// Probes offsets 0, -1, +1, -2, +2, -3, +3, -4, +4 in that order, so the nearest floor
			// wins and a floor below wins a tie with one above.
			BlockPos feet = base.above(i % 2 == 0 ? i / 2 : -(i + 1) / 2);
			BlockPos below = feet.below();
			if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
					&& level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
					&& level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()) {
				return new Vec3(at.x, feet.getY(), at.z);
			}
		}
		return at;
	}

	static BlockPos chestPos(PlacedArena arena, int i) {
		int[] lab = CHEST_SPOTS[i];
		// x and z are offsets from the arena centre, y is 72 plus the local offset. Centre (1000,
		// 2000) turns spot 0 into (1080, 73, 1882).
		return new BlockPos(arena.centerX() + lab[0], 72 + lab[1], arena.centerZ() + lab[2]);
	}

// ========================================================================================
// Portal spawns
// ========================================================================================

	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		long tick = server.getTickCount();
		// Portal checks run once a second at 20 ticks; the session and pending returns run every
		// tick.
		if (tick % 20 == 0) {
			tickPortal(server);
		}
		tickSession(server, tick);
		tickPending(server, tick);
	}

	private static void tickPortal(MinecraftServer server) {
		ServerLevel overworld = server.overworld();
		// A removed portal, or one that moved out of the overworld, no longer counts.
		if (portal != null && (portal.isRemoved() || portal.level() != overworld)) {
			portal = null;
		}

		long clock = overworld.getOverworldClockTime();
		boolean night = HalloweenSpawnRules.isNight(clock);
		boolean open = HalloweenWindow.openToday();
		if (portal != null) {
			// Closing starts once; a portal already closing is left alone.
			if (!portal.isClosing() && closes(open, night, portal.isPinned())) {
				portal.close();
			}
			// While any entry portal exists, even one closing, no new one is planned.
			return;
		}
		if (!open || !night) {
			return;
		}
		long index = HalloweenSpawnRules.nightIndex(clock);
		// A night gets one portal; only a successful placement sets lastNight.
		if (index == lastNight) {
			return; // a portal already opened this night
		}
		if (plannedNight != index) {
			plannedNight = index;
			// Opening time between 13000 and 15999, rolled once per night index.
			plannedTime = 13000L + RNG.nextInt(3000);
		}
		if (HalloweenSpawnRules.timeOfDay(clock) < plannedTime) {
			return;
		}

		List<ServerPlayer> players = overworld.players().stream()
				.filter(p -> !p.isSpectator() && p.isAlive()).toList();
		if (players.isEmpty()) {
			return;
		}
		LevelTerrain terrain = new LevelTerrain(overworld);
		for (int i = 0; i < SPAWN_TRIES; i++) {
			ServerPlayer near = players.get(RNG.nextInt(players.size()));
			int[] off = HalloweenSpawnRules.offset(RNG);
			int x = near.getBlockX() + off[0];
			int z = near.getBlockZ() + off[1];
			// Never force a chunk for this.
			if (!terrain.loaded(x, z) || !HalloweenSpawnRules.fits(terrain, x, z)) {
				continue;
			}
			Vec3 at = new Vec3(x + 0.5, terrain.ground(x, z) + 1, z + 0.5);
			portal = spawnPortal(overworld, at, facing(at, near.position()), false);
			if (portal != null) {
				lastNight = index; // a failed placement gets another shot later the same night
				announce(overworld, at);
				BleachcraftMod.LOGGER.info("Halloween portal opened at {} {} {} (night {})",
						x, (int) at.y, z, index);
				return;
			}
		}
	}

	/** The portal faces the player it appeared beside. */
	static float facing(Vec3 from, Vec3 to) {
		// atan2 gives the direction from `from` to `to` in radians; converted to degrees and
		// shifted by 90 to match Minecraft yaw. A target straight along +z gives 90 - 90 = 0,
		// which faces +z.
		return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * (180.0 / Math.PI)) - 90.0F;
	}

	static @Nullable HalloweenPortalEntity spawnPortal(ServerLevel level, Vec3 at, float yaw, boolean exit) {
		HalloweenPortalEntity p = new HalloweenPortalEntity(BleachEntities.HALLOWEEN_PORTAL.get(), level);
		p.setPos(at.x, at.y, at.z);
		p.setYRot(yaw);
		p.setYHeadRot(yaw);
		p.setExit(exit);
		p.open();
		// Null when the level refuses the entity; callers treat that as no portal.
		return level.addFreshEntity(p) ? p : null;
	}

	private static void announce(ServerLevel level, Vec3 at) {
		Component line = Component.translatableWithFallback(KEY + "portal_opened",
				"A Halloween portal has opened nearby.").withStyle(ChatFormatting.GOLD);
		for (ServerPlayer p : level.players()) {
			if (p.position().distanceToSqr(at) <= ANNOUNCE_RADIUS * ANNOUNCE_RADIUS) {
				p.sendSystemMessage(line);
			}
		}
	}

// ========================================================================================
// Session lifecycle
// ========================================================================================

	private static void tickSession(MinecraftServer server, long tick) {
		tickSouls(server, tick);
		if (phase == Phase.IDLE) {
			return;
		}
		List<ServerPlayer> in = inside(server);
		// "Nobody inside" is handled the same way in every phase and always converges to a cleared arena.
		emptyTicks = in.isEmpty() ? emptyTicks + 1 : 0;
		switch (phase) {
			case LANDING -> {
				if (emptyTicks >= EMPTY_TICKS) {
					reset(server);
					return;
				}
				// The fight starts once the landing time is up and everyone is in the courtyard.
				if (tick >= phaseUntil && allInCourtyard(in)) {
					startFight(server);
				}
			}
			case FIGHT -> {
				if (emptyTicks >= EMPTY_TICKS) {
					// Dismiss first, because reset only drops the reference.
					if (fight != null) {
						fight.dismiss();
					}
					reset(server);
					return;
				}
				// A fight that reports over without a defeat callback resets after 41 consecutive
				// ticks; any tick where it is not over restarts the count.
				if (fight != null && fight.isOver()) {
					overTicks++;
					if (overTicks > OVER_GRACE_TICKS) {
						reset(server);
					}
				} else {
					overTicks = 0;
				}
			}
			case LOOT -> {
				// When loot time runs out, everyone still inside is sent back before the arena
				// clears; an empty timeout simply clears it.
				if (tick >= phaseUntil) {
					for (ServerPlayer p : in) {
						HalloweenReturn.sendBack(p);
					}
					reset(server);
				} else if (emptyTicks >= EMPTY_TICKS) {
					reset(server);
				}
			}
			default -> {
			}
		}
	}

	/** Everyone has left the hall. The spec's "they see Giselle" as coordinates. */
	static boolean allInCourtyard(List<ServerPlayer> in) {
		if (in.isEmpty()) {
			return false;
		}
		PlacedArena arena = arena();
		if (arena == null) {
			// With no arena to measure against, the landing is not held back.
			return true;
		}
		for (ServerPlayer p : in) {
			// Arena-local z. With the centre at z 2000, a player at z 2100 is at 100 and still in
			// the hall; at z 2095 (95) they are in the courtyard.
			if (!inCourtyard(p.getZ() - arena.centerZ())) {
				return false;
			}
		}
		return true;
	}

	/** Under this arena-local z, a player has left the hall. */
	static boolean inCourtyard(double labZ) {
		return labZ < COURTYARD_Z;
	}

	private static void startFight(MinecraftServer server) {
		ServerLevel level = arenaLevel(server);
		PlacedArena arena = arena();
		Vec3 boss = arena == null ? null : spawnPoint(arena, true);
		if (level != null && boss != null) {
			boss = footing(level, boss);
		}
		// The phase becomes FIGHT even when no fight starts below; with fight null, only the empty
		// timeout in tickSession leaves this phase.
		phase = Phase.FIGHT;
		overTicks = 0;
		if (level == null || boss == null) {
			return;
		}
		if (!GiselleBossApi.registered()) {
			tell(inside(server), Component.translatableWithFallback(KEY + "no_fight",
					"No Giselle fight is registered yet."));
			return;
		}
		try {
			// The supplier re-reads who is inside on every call, so joiners and leavers are seen
			// by the fight.
			fight = GiselleBossApi.start(level, boss, () -> inside(server), HalloweenEvent::onDefeated);
		} catch (RuntimeException e) {
			BleachcraftMod.LOGGER.error("Giselle's fight failed to start", e);
			fight = null;
		}
	}

	private static void onDefeated(List<ServerPlayer> participants) {
		// A defeat during LANDING is also accepted; in IDLE or LOOT it is dropped.
		if (phase != Phase.FIGHT && phase != Phase.LANDING) {
			return; // ignored outside a running session
		}
		if (participants.isEmpty()) {
			return;
		}
		defeat(participants.getFirst().level().getServer(), participants);
	}

	/**
	 * Giselle is down. Rolls once per participant, opens the loot ring, and places the exit. The
	 * participant list is frozen here on purpose: a late joiner gets nothing and a leaver keeps what
	 * they already earned.
	 */
	static void defeat(MinecraftServer server, List<ServerPlayer> participants) {
		ServerLevel level = arenaLevel(server);
		PlacedArena arena = arena();
		// LOOT is set before anything is granted, so a repeated defeat callback is ignored by the
		// phase check in onDefeated.
		phase = Phase.LOOT;
		phaseUntil = server.getTickCount() + LOOT_TICKS;
		// The set drops duplicates in the list while keeping its order, so nobody rolls twice.
		for (ServerPlayer p : new LinkedHashSet<>(participants)) {
			PARTICIPANTS.add(p.getUUID());
			long souls = HalloweenRolls.souls(RNG, 40000L, 50000L);
			Souls.add(p, souls);
			String outfit = HalloweenRolls.outfit(RNG, 0.03, female(p), id -> owns(p, id));
			// An outfit whose grant fails is dropped, so the reward shows only what arrived.
			if (outfit != null && !grant(p, outfit)) {
				outfit = null;
			}
			List<String> gear = new ArrayList<>();
			if (outfit != null) {
				gear.add(outfit);
			}
			for (String piece : HalloweenRolls.uniform(RNG, 0.05, id -> owns(p, id))) {
				if (grant(p, piece)) {
					gear.add(piece);
				}
			}
			// Gear ids are comma-joined; the string is empty when nothing was granted.
			Reward reward = new Reward(souls, String.join(",", gear));
			REWARDS.put(p.getUUID(), reward);
			sendRewards(p, reward, false);
		}
		// Souls and gear are granted even without a level or arena; only the crates and exit need
		// them.
		if (level == null || arena == null) {
			return;
		}
		placeCrates(level, arena);
		// The exit stands at the entry dais so the party can get back out.
		if (exitPortal == null || exitPortal.isRemoved()) {
			Vec3 at = spawnPoint(arena, false);
			if (at != null) {
				exitPortal = spawnPortal(level, at, 0.0F, true);
				if (exitPortal != null) {
					exitPortal.setPinned(true);
				}
			}
		}
	}

	/**
	 * The portal was used. An exit shows a rewarded participant their rewards during the loot phase and
	 * otherwise sends the player back; an entry portal takes the party in.
	 */
	static void use(ServerPlayer player, HalloweenPortalEntity used) {
		if (used.isExit()) {
			Reward reward = REWARDS.get(player.getUUID());
			if (phase == Phase.LOOT && reward != null) {
				sendRewards(player, reward, false);
			} else {
				HalloweenReturn.sendBack(player);
			}
			return;
		}
		travel(player, used.position(), false);
	}

	/**
	 * The overworld portal was used by one player standing at {@code from}: pull the party in range and
	 * send them all to the entry dais together.
	 *
	 * Giselle-gated. While the boss is not registered the portal is sealed to everyone; {@code qa} is the
	 * only way past that.
	 */
	static boolean travel(ServerPlayer leader, Vec3 from, boolean qa) {
		MinecraftServer server = leader.level().getServer();
		if (!qa && !GiselleBossApi.registered()) {
			tell(List.of(leader), Component.translatableWithFallback(KEY + "sealed",
					"The portal is sealed for now."));
			return false;
		}
		// Only LOOT turns a party away; during LANDING or FIGHT a new party joins the running
		// session.
		if (phase == Phase.LOOT) {
			// The previous party may still be in it.
			tell(List.of(leader), Component.translatableWithFallback(KEY + "resetting",
					"The arena is resetting. Try again in a few minutes."));
			return false;
		}
		ServerLevel level = arenaLevel(server);
		PlacedArena arena = arena();
		Vec3 spawn = arena == null ? null : spawnPoint(arena, false);
		if (level == null || spawn == null) {
			tell(List.of(leader), Component.translatableWithFallback(KEY + "unavailable",
					"The arena is not available."));
			return false;
		}

		List<ServerPlayer> group = new ArrayList<>(
				Allies.teammatesInRange(leader, from, PARTY_RADIUS, true));
		// The leader always comes along, whatever the party search happened to miss.
		if (!group.contains(leader)) {
			group.addFirst(leader);
		}
		// Someone already in the inner dimension is not pulled across.
		group.removeIf(member -> InnerWorldArenaLocator.isInnerWorld(member.level()));
		if (group.isEmpty()) {
			// Everyone, the leader included, is already in the inner dimension.
			return false;
		}
		// Example: 4 inside and a party of 3 makes 7, over the cap, and the message offers 2
		// places.
		int already = inside(server).size();
		if (!partyFits(already, group.size())) {
			tell(group, already >= MAX_PLAYERS
					? Component.translatableWithFallback(KEY + "full",
							"The Necropolis is full (%s players).", MAX_PLAYERS)
					: Component.translatableWithFallback(KEY + "party_too_big",
							"Only %s more can enter the Necropolis now.", MAX_PLAYERS - already));
			return false;
		}

		// Only the first party starts a session, which clears leftovers; later parties join it as
		// it is.
		if (phase == Phase.IDLE) {
			beginSession(server, level, arena);
		}
		// Loads the spawn chunk so footing reads real blocks, not an unloaded view.
		level.getChunk(BlockPos.containing(spawn));
		spawn = footing(level, spawn);
		int i = 0;
		for (ServerPlayer p : group) {
			// Saved before the teleport, so the return point is the ground the player stood on.
			HalloweenReturn.save(p);
			// A small row, not a pile: nobody is placed inside another player.
			double side = ((i % 5) - 2) * 1.2;
			i++;
			// Must precede the teleport for the arena guard to let the crossing through.
			InnerWorldArenaGuard.allowCrossing(p);
			// Yaw 180 faces toward lower z, where the courtyard lies.
			p.teleportTo(level, spawn.x + side, spawn.y, spawn.z, Set.of(), 180.0F, 0.0F, true);
			p.setDeltaMovement(Vec3.ZERO);
			// Clears fall distance so the drop onto the dais does no damage.
			p.fallDistance = 0.0;
		}
		return true;
	}

	/** The portal closes with the window, and closes outside a night unless pinned. */
	static boolean closes(boolean windowOpen, boolean night, boolean pinned) {
		// && binds tighter than ||, so this reads !windowOpen || (!night && !pinned): a pin keeps
		// a portal through the day but never past the window closing.
		return !windowOpen || !night && !pinned;
	}

	/** The 6-player cap counts those already inside plus the incoming party. */
	static boolean partyFits(int inside, int party) {
		// An empty party never fits.
		return party > 0 && inside + party <= MAX_PLAYERS;
	}

	/**
	 * Defensive exit for anyone stranded in the arena. The intended way back is the exit portal or
	 * death; this exists so the dimension can never be a one-way trip.
	 */
	public static void requestLeave(ServerPlayer player) {
		if (!inArena(player)) {
			return;
		}
		// Leaving is refused only in LANDING and FIGHT; IDLE and LOOT let the player out.
		if (phase == Phase.LANDING || phase == Phase.FIGHT) {
			tell(List.of(player), Component.translatableWithFallback(KEY + "leave_after",
					"You can leave once Giselle is defeated."));
			return;
		}
		HalloweenReturn.sendBack(player);
	}

// ========================================================================================
// Arena reset
// ========================================================================================

	private static void beginSession(MinecraftServer server, ServerLevel level, PlacedArena arena) {
		// Clear whatever an aborted run left behind before the party arrives.
		clearArena(level, arena);
		phase = Phase.LANDING;
		phaseUntil = server.getTickCount() + LANDING_TICKS;
		emptyTicks = 0;
		overTicks = 0;
	}

	/** Clears the arena and returns to idle. Built geometry is never touched. */
	static void reset(MinecraftServer server) {
		ServerLevel level = arenaLevel(server);
		PlacedArena arena = arena();
		if (level != null && arena != null) {
			clearArena(level, arena);
		}
		phase = Phase.IDLE;
		// The fight is only forgotten here, not dismissed; callers that need it gone dismiss it
		// first.
		fight = null;
		emptyTicks = 0;
		overTicks = 0;
	}

	/** Removes chests at the crate spots, the crates, pending souls, rewards and the exit portal. */
	private static void clearArena(ServerLevel level, PlacedArena arena) {
		for (int i = 0; i < CHEST_SPOTS.length; i++) {
			BlockPos pos = chestPos(arena, i);
			// Loads the chunk so the chest check sees the real block; flag 3 updates neighbours
			// and notifies clients.
			level.getChunk(pos);
			if (level.getBlockState(pos).is(Blocks.CHEST)) {
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
			}
		}
		for (QuincyLootCrateEntity crate : CRATES) {
			crate.discard();
		}
		CRATES.clear();
		OPENED.clear();
		// Pending crate souls are paid straight to the player before the crates go; nothing is
		// dropped at a crate that is about to vanish.
		flushSouls(level.getServer());
		REWARDS.clear();
		PARTICIPANTS.clear();
		if (exitPortal != null && !exitPortal.isRemoved()) {
			exitPortal.close();
		}
		exitPortal = null;
	}

// ========================================================================================
// Loot ring
// ========================================================================================

	/** A crate reward waiting for the client's open animation to finish. */
	private record PendingSouls(UUID player, QuincyLootCrateEntity crate, long souls, @Nullable String outfit, long at) {}

	/** One crate at each chest spot the roll picks. */
	private static void placeCrates(ServerLevel level, PlacedArena arena) {
		boolean[] spots = HalloweenRolls.chestSpots(CHEST_SPOTS.length, RNG, 0.1);
		for (int i = 0; i < spots.length; i++) {
			if (!spots[i]) {
				continue;
			}
			BlockPos pos = chestPos(arena, i);
			level.getChunk(pos);
			QuincyLootCrateEntity crate = new QuincyLootCrateEntity(BleachEntities.QUINCY_LOOT_CRATE.get(), level);
			float yaw = CHEST_FACING[i].toYRot();
			// Centred on the block, facing the spot's direction.
			crate.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
			crate.setYHeadRot(yaw);
			crate.rise();
			if (level.addFreshEntity(crate)) {
				CRATES.add(crate);
			}
		}
	}

	/**
	 * One opening per crate per player. Re-clicking the same crate does not roll again, so the chance is
	 * per choice, not per keystroke.
	 */
	static void openCrate(ServerPlayer player, QuincyLootCrateEntity crate) {
		// Identity check: a crate from an earlier ring is no longer in CRATES.
		if (phase != Phase.LOOT || !CRATES.contains(crate)) {
			return; // only the loot ring's crates open
		}
		if (!PARTICIPANTS.contains(player.getUUID())) {
			// Admission is frozen when Giselle falls; opening belongs to that party only.
			tell(List.of(player), Component.translatableWithFallback(KEY + "chest_fighters",
					"Only Giselle's fighters can open these crates."));
			return;
		}
		// A Set rejects a repeat, so the second click by the same player on the same crate takes
		// the replay branch.
		if (!OPENED.computeIfAbsent(crate.getId(), k -> new HashSet<>()).add(player.getUUID())) {
			// A repeated click may replay the visible animation, but cannot roll again.
			PacketDistributor.sendToPlayer(player, new LootCratePayload(crate.getId(), -1L, ""));
			tell(List.of(player), Component.translatableWithFallback(KEY + "chest_opened",
					"You already opened this crate."));
			return;
		}
		long souls = HalloweenRolls.souls(RNG, 5_000L, 10_000L);
		String outfit = HalloweenRolls.outfit(RNG, 0.01, female(player),
				id -> owns(player, id));
		if (outfit != null && !grant(player, outfit)) {
			outfit = null;
		}
		PacketDistributor.sendToPlayer(player, new LootCratePayload(crate.getId(), souls, outfit == null ? "" : outfit));
		// Souls fall due 78 ticks after the click, once the client's open animation has played.
		long at = player.level().getServer().getTickCount() + (long) SOULS_DELAY;
		PENDING_SOULS.add(new PendingSouls(player.getUUID(), crate, souls, outfit, at));
	}

	private static void tickSouls(MinecraftServer server, long tick) {
		if (PENDING_SOULS.isEmpty()) {
			return;
		}
		// An entry that falls due while its player is offline is removed unpaid.
		PENDING_SOULS.removeIf(p -> {
			if (p.at() > tick) {
				return false;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(p.player());
			if (player != null) {
				// Souls drop at the crate only while it still stands in the player's level;
				// otherwise they are added directly.
				giveSouls(player, p, !p.crate().isRemoved() && p.crate().level() == player.level());
			}
			return true;
		});
	}

	private static void flushSouls(@Nullable MinecraftServer server) {
		if (server != null) {
			for (PendingSouls p : PENDING_SOULS) {
				ServerPlayer player = server.getPlayerList().getPlayer(p.player());
				if (player != null) {
					giveSouls(player, p, false);
				}
			}
		}
		PENDING_SOULS.clear();
	}

	private static void giveSouls(ServerPlayer player, PendingSouls p, boolean drop) {
		// When dropKill yields null, the souls are added directly, so a reward is never lost to a
		// failed drop.
		if (!drop || Souls.dropKill(p.crate(), player, p.souls()) == null) {
			Souls.add(player, p.souls());
		}
		// Root-locale grouping: 7500 prints as "7,500".
		String amount = String.format(Locale.ROOT, "%,d", p.souls());
		Component line = p.outfit() == null
				? Component.translatableWithFallback(KEY + "chest_souls", "Loot crate: %s souls", amount)
				: Component.translatableWithFallback(KEY + "chest_souls_outfit", "Loot crate: %s souls and %s",
						amount, outfitName(p.outfit()));
		player.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD));
	}

// ========================================================================================
// Rewards
// ========================================================================================

	static void sendRewards(ServerPlayer player, Reward reward, boolean preview) {
		PacketDistributor.sendToPlayer(player, new HalloweenRewardsPayload(reward.souls(), reward.outfit(), preview));
	}

	static boolean female(ServerPlayer player) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// No appearance data counts as not female.
		return appearance != null && "female".equalsIgnoreCase(appearance.Gender);
	}

	/** Owning a gear id means holding it or having it equipped. */
	static boolean owns(ServerPlayer player, String outfit) {
		if (BleachInventoryService.getVirtualItemCount(player, "gear:" + outfit) > 0) {
			return true;
		}
		BleachInventoryData data = BleachInventoryService.getData(player);
		String worn = data.getOutfitEquipped();
		// Both sides are canonical ids, so an alias of the same wearable still counts as owned.
		if (worn != null && outfit.equals(BleachWearableCatalog.canonicalId(worn))) {
			return true;
		}
		return data.getGearSlots().values().stream()
				.anyMatch(id -> id != null && outfit.equals(BleachWearableCatalog.canonicalId(id)));
	}

	/**
	 * Granted through the silent path, then verified by comparing the count before and after.
	 */
	static boolean grant(ServerPlayer player, String outfit) {
		String key = "gear:" + outfit;
		int before = BleachInventoryService.getVirtualItemCount(player, key);
		BleachInventoryService.addVirtualItemCountSilent(player, key, 1);
		// The count must rise, since the silent add reports nothing itself.
		boolean ok = BleachInventoryService.getVirtualItemCount(player, key) > before;
		if (!ok) {
			BleachcraftMod.LOGGER.warn("Halloween outfit {} did not reach {}'s wardrobe", outfit,
					player.getGameProfile().name());
		}
		return ok;
	}

	static String outfitName(String outfit) {
		BleachWearableCatalog.Wearable w = BleachWearableCatalog.get(outfit);
		return w == null ? outfit : w.displayName();
	}

	private static void tell(List<ServerPlayer> players, Component line) {
		for (ServerPlayer p : players) {
			p.sendSystemMessage(line);
		}
	}

// ========================================================================================
// Death and logout
// ========================================================================================

	private static void onDeath(LivingDeathEvent event) {
		// LOW priority lets earlier listeners cancel the death; a cancelled death is not counted.
		if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player && inArena(player)) {
			DIED_INSIDE.add(player.getUUID());
		}
	}

	/** Dying inside the arena sends the player out too: death is an exit, not a respawn at the dais. */
	private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// Only players with a saved return point get sent back, two ticks after the respawn.
		if (DIED_INSIDE.remove(player.getUUID()) && HalloweenReturn.has(player)) {
			PENDING_BACK.put(player.getUUID(), 2);
		}
	}

	/** A player who logs in inside an idle arena is sent back shortly after. */
	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		// An arena with a live session keeps its logged-in player; an idle one sends them out
		// after 20 ticks.
		if (inArena(player) && phase == Phase.IDLE) {
			PENDING_BACK.put(player.getUUID(), 20);
		}
	}

	private static void tickPending(MinecraftServer server, long tick) {
		if (PENDING_BACK.isEmpty()) {
			return;
		}
		PENDING_BACK.entrySet().removeIf(e -> {
			// Counts down one per tick; a value of 2 sends the player on the third tick.
			if (e.getValue() > 0) {
				e.setValue(e.getValue() - 1);
				return false;
			}
			ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
			// Sent only if still in the arena or still holding a return point.
			if (p != null && (inArena(p) || HalloweenReturn.has(p))) {
				HalloweenReturn.sendBack(p);
			}
			return true;
		});
	}

// ========================================================================================
// Shutdown and QA
// ========================================================================================

	private static void onStopping(ServerStoppingEvent event) {
		if (fight != null) {
			try {
				fight.dismiss();
			} catch (RuntimeException e) {
				// A failing dismiss must not abort the shutdown.
				BleachcraftMod.LOGGER.warn("Giselle's fight did not dismiss cleanly", e);
			}
		}
		// Static fields outlive the server, so all state is reset for the next server started in
		// the same process.
		portal = null;
		exitPortal = null;
		fight = null;
		phase = Phase.IDLE;
		lastNight = Long.MIN_VALUE;
		plannedNight = Long.MIN_VALUE;
		// Pending souls are paid before the lists are cleared.
		flushSouls(event.getServer());
		REWARDS.clear();
		PARTICIPANTS.clear();
		// Crates are only forgotten here, not discarded.
		CRATES.clear();
		OPENED.clear();
		DIED_INSIDE.clear();
		PENDING_BACK.clear();
	}

	static boolean qaPortalHere(ServerPlayer player) {
		ServerLevel level = player.level();
		if (level != level.getServer().overworld()) {
			return false;
		}
		// Pitch 0 keeps the point level; the portal stands four blocks ahead.
		Vec3 look = Vec3.directionFromRotation(0.0F, player.getYRot());
		Vec3 at = player.position().add(look.scale(4.0));
		// Only one entry portal is tracked, so the old one closes first.
		if (portal != null && !portal.isRemoved()) {
			portal.close();
		}
		HalloweenPortalEntity p = spawnPortal(level, at, facing(at, player.position()), false);
		if (p == null) {
			return false;
		}
		// Pinned, so it survives daytime until the window closes.
		p.setPinned(true);
		portal = p;
		return true;
	}

	static boolean qaClosePortal() {
		if (portal != null && !portal.isRemoved()) {
			portal.close();
			return true;
		}
		return false;
	}

	static boolean qaEnter(ServerPlayer player) {
		return travel(player, player.position(), true);
	}

	static void qaLeave(ServerPlayer player) {
		HalloweenReturn.sendBack(player);
	}

	/**
	 * Skips the fight, not the loot: it still rolls once for everyone inside and then opens the loot
	 * ring. Works without a registered fight.
	 */
	static boolean qaDefeat(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		if (!inArena(player)) {
			return false;
		}
		ServerLevel level = arenaLevel(server);
		PlacedArena arena = arena();
		if (level == null || arena == null) {
			return false;
		}
		// A finished run is cleared first, so the forced defeat starts a fresh session.
		if (phase == Phase.LOOT) {
			reset(server);
		}
		if (phase == Phase.IDLE) {
			beginSession(server, level, arena);
		}
		if (fight != null) {
			fight.dismiss();
		}
		fight = null;
		// Everyone inside at this moment becomes a participant.
		defeat(server, inside(server));
		return true;
	}

	/** Shows the rewards screen with a sample roll, without registering participation or granting anything. */
	static void qaPreview(ServerPlayer player) {
		long souls = HalloweenRolls.souls(RNG, 40000L, 50000L);
		// Nothing counts as owned, so the sample may show any outfit.
		String outfit = HalloweenRolls.pick(RNG, female(player), id -> false);
		List<String> gear = new ArrayList<>(HalloweenRolls.UNIFORM);
		if (outfit != null) {
			gear.addFirst(outfit);
		}
		sendRewards(player, new Reward(souls, String.join(",", gear)), true);
	}

	static String status(MinecraftServer server) {
		return "window " + HalloweenWindow.force().name().toLowerCase(Locale.ROOT) + " ("
				+ (HalloweenWindow.openToday() ? "open" : "closed") + ", "
				+ HalloweenWindow.text(HalloweenWindow.start()) + " to "
				+ HalloweenWindow.text(HalloweenWindow.end()) + ")"
				+ ", portal " + (portal != null && !portal.isRemoved() ? "open" : "none")
				+ ", arena " + phase.name().toLowerCase(Locale.ROOT)
				+ ", fight " + (GiselleBossApi.registered() ? "registered" : "not registered")
				+ ", " + inside(server).size() + " inside";
	}

// ========================================================================================
// Terrain
// ========================================================================================

	/** The level view the placement rule runs against. */
	private record LevelTerrain(ServerLevel level) implements HalloweenSpawnRules.Terrain {

		boolean loaded(int cx, int cz) {
			int h = 4;
			// Four corners of a 9 by 9 square around the spot; isLoaded looks at the chunk, so the
			// y of 64 does not matter.
			return level.isLoaded(new BlockPos(cx - h, 64, cz - h))
					&& level.isLoaded(new BlockPos(cx + h, 64, cz + h))
					&& level.isLoaded(new BlockPos(cx - h, 64, cz + h))
					&& level.isLoaded(new BlockPos(cx + h, 64, cz - h));
		}

		@Override
		public int ground(int x, int z) {
			// The heightmap gives the y above the top block; -1 makes this the top block itself,
			// and spawning adds 1 to stand on it.
			return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		}

		@Override
		public boolean firm(int x, int y, int z) {
			BlockPos pos = new BlockPos(x, y, z);
			BlockState state = level.getBlockState(pos);
			// Leaves and fluids never count as firm ground, even when their top face is sturdy.
			return state.getFluidState().isEmpty() && !(state.getBlock() instanceof LeavesBlock)
					&& state.isFaceSturdy(level, pos, Direction.UP);
		}

		@Override
		public boolean clear(int x, int y, int z) {
			BlockState state = level.getBlockState(new BlockPos(x, y, z));
			// Room means no fluid and either air or a block that can be replaced.
			return state.getFluidState().isEmpty() && (state.isAir() || state.canBeReplaced());
		}
	}
}
