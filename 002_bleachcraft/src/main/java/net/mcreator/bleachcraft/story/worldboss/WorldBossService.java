package net.mcreator.bleachcraft.story.worldboss;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.BossMoveEvents;
import net.mcreator.bleachcraft.party.Ownership;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.story.quest.OrderRules;
import net.mcreator.bleachcraft.story.quest.OrderSites;
import net.mcreator.bleachcraft.story.quest.SiteGround;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.story.quest.WorldBossOrders;
import net.mcreator.bleachcraft.world.arena.worldboss.WorldBossArena;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The world boss event: a call picks a site, raises the arena and announces a countdown in chat and on the
 * orders board. When it opens, players at the wall join the raid against the boss until it falls or the time
 * runs out.
 *
 * Calls are triggered two ways: {@code /worldboss start} (random site, or here or a chosen one) and a configurable idle timer that fires
 * only when enough people are online.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WorldBossService {
	/** The boss this event runs. */
	static final String BOSS = "byakuya";

	/** Random sites to try before giving up on a call. */
	static final int SITE_TRIES = 12;

	/** Within this many blocks of the wall a player is pulled into the raid when the fight opens. */
	static final double PULL_REACH = 48;
	/** Within this many blocks of the wall a keybind press walks a player in. */
	static final double ENTER_REACH = 12;
	/** Within this many blocks inside the wall a keybind press walks a player out. */
	static final double LEAVE_REACH = 22;
	/** Within this many blocks of the wall a raider outside is put back at the entrance rather than dropped. */
	static final double PUT_BACK_REACH = 32;
	/** Status updates and chat lines reach players within this many blocks of the wall. */
	static final double STATUS_REACH = 256;

	/** With no raider alive inside this long, a hurt boss resets. */
	static final int WIPE_TICKS = 900;
	/** This many ticks before the end, the boss swings harder. */
	static final int ENRAGE_TICKS = 2400;
	/** The arena is held this long after the event ends before it is released. */
	static final int END_HOLD_TICKS = 100;
	/** The wait before the timer tries again after a skipped or refused call. */
	static final int RETRY_TICKS = 6000;

	/** Souls paid to each credited fighter whose kill is not settled through an accepted order. */
	static final long REWARD_SOULS = 30000;

	/** The boss's step height, movement speed multiplier and follow range. */
	static final double BOSS_STEP = 5.0;

	static final double BOSS_SPEED = 1.5;

	static final double BOSS_FOLLOW = 128;

	/**
	 * One boss event from site pick to release. It is held in current from begin until restored,
	 * refused or stop clears it.
	 */
	static final class Event {
		final MinecraftServer server;
		/** The event's identity, also the arena's key. */
		final String key;
		final ServerLevel level;
		/**
		 * Not final: raise moves the site onto open ground before the arena goes up.
		 */
		int x, z;
		final boolean randomSite;
		final int tries;
		final @Nullable CommandSourceStack source;

		Stage stage = Stage.PICKING;
		int floorY;
		Vec3 dome = Vec3.ZERO;
		WorldBossWall.@Nullable Zone zone;
		@Nullable WorldBossRaid raid;

		/**
		 * All of these are level game times in ticks, read through now().
		 */
		long stateAt, openAt, fightEndsAt, releaseAt;
		int outcome = COUNTDOWN;
		boolean built, released, enraged;
		@Nullable HumanNpcEntity boss;
		/** The boss's health fraction carried across a reset. */
		float healthShare = 1;
		/** The modifier-free order scale, so the enrage re-derives the hit without compounding. */
		float baseHit = 1;
		/** The game time since which no raider has been alive inside; -1 while one is. */
		long noLiveSince = -1;
		/** The earliest game time another boss spawn is attempted after a failed one. */
		long spawnRetryAt;

		Event(MinecraftServer server, ServerLevel level, int x, int z, boolean randomSite, int tries,
				@Nullable CommandSourceStack source) {
			this.server = server;
			this.level = level;
			this.x = x;
			this.z = z;
			this.randomSite = randomSite;
			this.tries = tries;
			this.source = source;
			// Game time plus tries gives every retry of a random call its own arena key. Callbacks
			// from a refused site then cannot match the next one.
			key = "worldboss_" + BOSS + "_" + level.getGameTime() + "_" + tries;
		}

		long now() {
			return level.getGameTime();
		}

		boolean live() {
			return stage == Stage.ANNOUNCED || stage == Stage.OPEN;
		}
	}

	enum Stage {
		PICKING, ANNOUNCED, OPEN, ENDING
	}

	/** Event outcomes: none yet, the boss killed, the time ran out, stopped or vanished. */
	static final int COUNTDOWN = 0;
	static final int KILLED = 1;
	static final int TIME = 2;
	static final int VANISHED = 3;

	/**
	 * Each reader copies this into a local once, so its checks all apply to one event even if
	 * current is cleared or replaced in between.
	 */
	private static volatile @Nullable Event current;

	/** The game time the next timer call may fire, or -1 when not scheduled. */
	private static long nextCallAt = -1;
	/** Set while the event spawns the boss, so the arena's spawn guard lets it in. */
	private static boolean spawningBoss;

	static {
		// Boss moves reach the raid only while the caster is this event's current boss; moves from
		// any other NPC are ignored.
		BossMoveEvents.listen((caster, event) -> {
			Event e = current;
			if (e != null && e.boss == caster && e.raid != null)
				e.raid.moveEvent(event);
		});
	}

	private WorldBossService() {
	}

	// ---- public state ----------------------------------------------------

	/** Whether a player is standing in the live arena: inside its wall zone, or in the raid while it runs. */
	public static boolean inArena(@Nullable Player player) {
		if (player == null)
			return false;
		// The wall zone can be read on either side, but raid membership exists only on the server,
		// so the client stops here.
		WorldBossWall.Zone zone = WorldBossWall.zone(player.level());
		if (zone != null && zone.inside(player))
			return true;
		if (player.level().isClientSide())
			return false;
		Event e = current;
		return e != null && e.live() && e.raid != null && e.raid.in(player.getUUID());
	}

	/** The live event's key, or {@code null} when there is no event up. */
	public static @Nullable String liveKey() {
		Event e = current;
		return e != null && e.live() ? e.key : null;
	}

	// ---- starting --------------------------------------------------------

	/** Calls a boss, or refuses with the reason. A {@code null} site means a random one. */
	static @Nullable String start(MinecraftServer server, WorldBossSites.@Nullable Site site,
			@Nullable CommandSourceStack source) {
		// Only one event at a time, counting one still picking its site.
		if (current != null)
			return "A world boss is already up.";
		boolean random = site == null;
		if (random)
			site = WorldBossSites.random(server, server.overworld().getRandom());
		if (site == null)
			return "No site fits (the Seireitei, Silbern and Hueco Mundo were tried).";
		begin(server, site, random, 0, source);
		return null;
	}

	private static void begin(MinecraftServer server, WorldBossSites.Site site, boolean random, int tries,
			@Nullable CommandSourceStack source) {
		Event e = new Event(server, site.level(), site.x(), site.z(), random, tries, source);
		// Set before the chunks warm, so a second call during loading is refused as already up.
		current = e;
		List<CompletableFuture<?>> warm = new ArrayList<>();
		// Chunk coordinates; the 7x7 chunks around the site are warmed. For example x=100 is chunk
		// 6, so chunks 3 to 9 load.
		int cx = e.x >> 4;
		int cz = e.z >> 4;
		for (int dx = -3; dx <= 3; dx++) {
			for (int dz = -3; dz <= 3; dz++) {
				warm.add(SitePreload.warmChunk(e.level, cx + dx, cz + dz));
			}
		}
		// whenComplete fires on failure too, so raise runs either way. It is moved back onto the
		// server thread before touching the world.
		CompletableFuture.allOf(warm.toArray(CompletableFuture[]::new))
				.whenComplete((done, failure) -> server.execute(() -> raise(e)));
	}

	/** Raises the arena on open ground near the site. */
	private static void raise(Event e) {
		// Dropped if the event was stopped or replaced while the chunks loaded.
		if (current != e)
			return;
		// With no open ground within 48 blocks, the original spot is kept.
		int[] open = SiteGround.openSite(e.level, e.x, e.z, 48);
		if (open != null) {
			e.x = open[0];
			e.z = open[1];
		}
		BlockPos centre = new BlockPos(e.x, SiteGround.top(e.level, e.x, e.z), e.z);
		// The three callbacks may fire later. A refusal returned at once goes through refused just
		// the same.
		String refusal = WorldBossArena.raise(e.level, centre, e.key,
				floorY -> announced(e, floorY), floorY -> e.built = true, reason -> refused(e, reason));
		if (refusal != null)
			refused(e, refusal);
	}

	private static void refused(Event e, String reason) {
		if (current != e)
			return;
		BleachcraftMod.LOGGER.info("World boss site {} {} {} refused: {}", e.level.dimension().identifier(),
				e.x, e.z, reason);
		// Cleared first, so the retry's begin can take the slot.
		current = null;
		// Only random calls try another site, up to SITE_TRIES attempts counting this one (tries
		// runs 0 to 11). A chosen site fails on the first refusal.
		if (e.randomSite && e.tries + 1 < SITE_TRIES) {
			WorldBossSites.Site next = WorldBossSites.random(e.server, e.level.getRandom());
			if (next != null) {
				begin(e.server, next, true, e.tries + 1, e.source);
				return;
			}
		}
		if (e.source != null)
			e.source.sendFailure(Component.literal("World boss not called: " + reason));
		// Set for random calls from the command too, not only timer ones.
		if (e.randomSite)
			nextCallAt = e.server.getTickCount() + RETRY_TICKS; // try again in a while
	}

	/** The arena's floor is laid: announce the event and start the countdown. */
	private static void announced(Event e, int floorY) {
		if (current != e)
			return;
		long now = e.now();
		Vec3 dome = WorldBossArena.domeCentre(e.key);
		e.floorY = floorY;
		// With no dome centre from the arena, the middle of the site block is used.
		e.dome = dome != null ? dome : new Vec3(e.x + 0.5, floorY, e.z + 0.5);
		e.zone = new WorldBossWall.Zone(e.level.dimension(), e.dome.x, e.dome.y, e.dome.z,
				64.0);
		e.raid = new WorldBossRaid(e.server, e.level, e.zone);
		e.stage = Stage.ANNOUNCED;
		e.stateAt = now;
		// At least one second; seconds become ticks at 20 per second, so 300 s opens 6000 ticks
		// later.
		e.openAt = now + Math.max(1, BleachServerConfig.worldBossCountdownSeconds()) * 20L;

		// The zone is published here and withdrawn in end, restored and on server start or stop.
		WorldBossWall.setServer(e.zone);
		sendAll(e);
		int posted = WorldBossOrders.post(e.server, e.key, BOSS, e.level, e.x, e.z);

		// Rounded up at 1200 ticks a minute, so a 90 s countdown (1800 ticks) is announced as 2
		// minutes.
		int minutes = (int) Math.ceil((e.openAt - now) / 1200.0);
		e.server.getPlayerList().broadcastSystemMessage(
				Component.translatable("worldboss.bleachcraft.chat.announced", bossName(), place(e.level),
						e.x, e.z, minutes), false);
		BleachcraftMod.LOGGER.info("World boss {} announced at {} {} {} (floor {}), {} orders, opens in {} s", e.key,
				e.level.dimension().identifier(), e.x, e.z, floorY, posted, (e.openAt - now) / 20L);
		if (e.source != null)
			e.source.sendSuccess(() -> Component.literal("World boss announced at " + e.level.dimension().identifier()
					+ " " + e.x + " " + e.floorY + " " + e.z + "."), true);
	}

	private static void open(Event e) {
		long now = e.now();
		e.stage = Stage.OPEN;
		e.stateAt = now;
		// The fight lasts at least 60 s whatever the config says.
		e.fightEndsAt = now + Math.max(60, BleachServerConfig.worldBossFightSeconds()) * 20L;
		WorldBossRaid raid = e.raid;
		WorldBossWall.Zone zone = e.zone;
		if (raid == null || zone == null) {
			end(e, VANISHED);
			return;
		}
		// Everyone standing near the wall goes in with the opening.
		for (ServerPlayer player : List.copyOf(e.level.players())) {
			if (!player.isAlive() || player.isSpectator())
				continue;
			if (zone.fromWall(player.getX(), player.getY(), player.getZ()) <= PULL_REACH) {
				raid.join(player);
				toEntrance(e, player);
			}
		}
		spawnBoss(e);
		sendAll(e);
		e.server.getPlayerList().broadcastSystemMessage(
				Component.translatable("worldboss.bleachcraft.chat.opened", bossName(), raid.inPlayers().size()),
				false);
	}

	private static void spawnBoss(Event e) {
		WorldBossRaid raid = e.raid;
		if (raid == null)
			return;
		Vec3 at = new Vec3(e.dome.x, e.floorY, e.dome.z);
		Vec3 gate = WorldBossArena.entrance(e.key);
		// Faces the boss toward the entrance, in the game's yaw convention (atan2 of -dx, dz).
		// With no entrance it faces yaw 0.
		float yaw = gate == null ? 0
				: (float) Math.toDegrees(Math.atan2(-(gate.x - at.x), gate.z - at.z));
		// Lets onJoin's arena spawn guard pass this spawn. The finally clears it even if the spawn
		// throws.
		spawningBoss = true;
		HumanNpcEntity npc;
		try {
			npc = RaceNpcs.spawnEnemy(e.level, ShinigamiKits.BYAKUYA_WORLD_BOSS, at, yaw,
					e.level.getRandom().nextLong());
		} finally {
			spawningBoss = false;
		}
		if (npc == null) {
			BleachcraftMod.LOGGER.warn("World boss {}: the boss could not stand at {}", e.key, at);
			// A failed spawn is tried again by tickOpen no sooner than 40 ticks later.
			e.spawnRetryAt = e.now() + 40;
			return;
		}
		// Bound to the raid.
		npc.raid(raid);
		raid.boss(npc);
		// Climbs, moves faster and follows further than an ordinary NPC.
		base(npc, Attributes.STEP_HEIGHT, BOSS_STEP);
		AttributeInstance speed = npc.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null)
			speed.setBaseValue(speed.getBaseValue() * BOSS_SPEED);
		base(npc, Attributes.FOLLOW_RANGE, BOSS_FOLLOW);
		// Hits scaled against the average max health of the raiders inside.
		float playerMax = 0;
		List<ServerPlayer> in = raid.inPlayers();
		for (ServerPlayer player : in)
			playerMax += player.getMaxHealth();
		// With nobody inside, 20 is used. Two raiders at 20 and 40 max health average 30.
		playerMax = in.isEmpty() ? 20 : playerMax / in.size();
		// Kept unmodified so the enrage re-derives the hit from it instead of scaling an already
		// scaled value.
		e.baseHit = OrderRules.fighterHitScale(playerMax, "impossible");
		// The same 1024 is passed to WorldBossRaid.credited in reward; keep the two in step.
		npc.scaleForOrder(1024.0F,
				WorldBossScaling.hitScale(e.baseHit, e.enraged));
		// A carried share restores the health; at least 1, so the boss never spawns dead. A share
		// of 0.4 on 1000 max gives 400.
		npc.setHealth(Math.max(1, npc.getMaxHealth() * e.healthShare));
		e.boss = npc;
	}

	private static void base(HumanNpcEntity npc, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = npc.getAttribute(attribute);
		if (instance != null)
			instance.setBaseValue(value);
	}

	// ---- the fight -------------------------------------------------------

	private static void tickOpen(Event e, long now) {
		WorldBossRaid raid = e.raid;
		WorldBossWall.Zone zone = e.zone;
		if (raid == null || zone == null)
			return;
		HumanNpcEntity boss = e.boss;
		// Death is checked before the clock, so a kill on the last tick counts as KILLED, not
		// TIME.
		if (boss != null && boss.isDeadOrDying()) {
			end(e, KILLED);
			return;
		}
		if (now >= e.fightEndsAt) {
			end(e, TIME);
			return;
		}
		if (boss != null && boss.isRemoved()) { // removed without dying: carry the health
			// Clamped to 0.05..1 so a carried boss comes back with some health, and a max of 0 or
			// less falls back to full. For example, 30/1000 is carried as 0.05.
			e.healthShare = boss.getMaxHealth() <= 0 ? 1
					: Math.clamp(boss.getHealth() / boss.getMaxHealth(), 0.05F, 1F);
			boss = null;
			e.boss = null;
			raid.boss(null);
		}
		// A raider counts only alive, in this level and inside the zone; being in the raid
		// elsewhere does not hold off the wipe.
		boolean live = false;
		for (ServerPlayer player : raid.inPlayers()) {
			if (player.isAlive() && player.level() == e.level && zone.inside(player)) {
				live = true;
				break;
			}
		}
		if (live) {
			e.noLiveSince = -1;
		} else {
			if (e.noLiveSince < 0)
				e.noLiveSince = now;
			// An unhurt boss never resets. With no boss standing, a carried share below 1 counts
			// as hurt.
			boolean hurt = boss == null ? e.healthShare < 1 : boss.getHealth() < boss.getMaxHealth();
			// WIPE_TICKS of 900 is 45 s with nobody inside.
			if (hurt && now - e.noLiveSince >= WIPE_TICKS) {
				if (boss != null)
					boss.raidLeave();
				boss = null;
				e.boss = null;
				raid.boss(null);
				e.healthShare = 1;
				// Restarting the clock keeps the reset from repeating every tick while the arena
				// stays empty.
				e.noLiveSince = now;
				tellNear(e, Component.translatable("worldboss.bleachcraft.chat.wipe", bossName()));
			}
		}
		if (boss == null && now >= e.spawnRetryAt) {
			// Only re-raise the boss while a raider is inside or the dome's chunk is loaded.
			boolean watched = live || e.level.hasChunkAt(BlockPos.containing(e.dome));
			if (watched)
				spawnBoss(e);
		}
		// Fires once. Reads e.boss so a boss spawned above this tick is caught. A fight shorter
		// than ENRAGE_TICKS (2400, 2 min) enrages on its first tick.
		if (!e.enraged && now >= e.fightEndsAt - ENRAGE_TICKS) {
			e.enraged = true;
			if (e.boss != null)
				e.boss.raidHitScale(WorldBossScaling.hitScale(e.baseHit, true));
			tellNear(e, Component.translatable("worldboss.bleachcraft.chat.enrage", bossName()));
		}
	}

	// ---- safety ----------------------------------------------------------

	private static void safety(Event e, long now) {
		WorldBossRaid raid = e.raid;
		WorldBossWall.Zone zone = e.zone;
		if (raid == null || zone == null)
			return;
		// Raiders who logged off or changed dimension leave the raid.
		for (WorldBossRaid.Fighter f : raid.fighters()) {
			if (!f.in)
				continue;
			ServerPlayer player = e.server.getPlayerList().getPlayer(f.id);
			if (player == null || player.level() != e.level)
				raid.leave(f.id);
		}
		for (ServerPlayer player : List.copyOf(e.level.players())) {
			boolean in = raid.in(player.getUUID());
			boolean inside = zone.inside(player);
			if (in) {
				if (!player.isAlive())
					continue;
				if (inside) {
					WorldBossRaid.Fighter f = raid.fighter(player.getUUID());
					if (f != null)
						f.insideTicks += 5;
				} else if (zone.fromWall(player.getX(), player.getY(), player.getZ()) <= PUT_BACK_REACH) {
					// Stepped out near the wall: back to the entrance.
					toEntrance(e, player);
				} else {
					raid.leave(player.getUUID());
				}
			} else if (inside && player.isAlive() && !WorldBossWall.exempt(player)) {
				// Barred (the arena is up but not open) or never admitted: the wall walks them out.
				toExit(e, player);
				// During the countdown the arena reads as sealed; while open, as not in the raid.
				player.sendSystemMessage(Component.translatable(e.stage == Stage.ANNOUNCED
						? "worldboss.bleachcraft.chat.sealed" : "worldboss.bleachcraft.chat.not_in"), true);
			}
		}
		HumanNpcEntity boss = e.boss;
		// A boss that strays out of the zone is put back at the dome centre on the floor.
		if (boss != null && boss.isAlive() && !zone.inside(boss))
			boss.teleportTo(e.dome.x, e.floorY, e.dome.z);
	}

	// ---- the ending ------------------------------------------------------

	/** Ends the event; the arena is released {@link #END_HOLD_TICKS} later. */
	private static void end(Event e, int outcome) {
		// Repeat calls do nothing, so ending twice never pays or announces twice.
		if (e.stage == Stage.ENDING)
			return;
		long now = e.now();
		boolean wasPicking = e.stage == Stage.PICKING;
		e.stage = Stage.ENDING;
		e.stateAt = now;
		e.outcome = outcome;
		e.releaseAt = now + END_HOLD_TICKS;
		// The wall zone goes when the event ends, not when the arena is released.
		WorldBossWall.setServer(null);
		WorldBossRaid raid = e.raid;
		// Paid before the orders are withdrawn, so WorldBossOrders.credit can still find an
		// accepted order.
		if (outcome == KILLED && raid != null)
			reward(e, raid);
		WorldBossOrders.withdrawAll(e.server, e.key);
		// A boss still standing leaves the raid.
		if (e.boss != null && e.boss.isAlive())
			e.boss.raidLeave();
		e.boss = null;
		if (raid != null)
			raid.boss(null);
		if (wasPicking) {
			// Never announced: nothing to tell, release at once.
			e.releaseAt = now;
			return;
		}
		String line = outcome == KILLED ? "worldboss.bleachcraft.chat.victory"
				: outcome == TIME ? "worldboss.bleachcraft.chat.time" : "worldboss.bleachcraft.chat.stopped";
		e.server.getPlayerList().broadcastSystemMessage(Component.translatable(line, bossName()), false);
		sendAll(e);
		BleachcraftMod.LOGGER.info("World boss {} ended: outcome {}", e.key, outcome);
	}

	private static void reward(Event e, WorldBossRaid raid) {
		for (WorldBossRaid.Fighter f : raid.fighters()) {
			ServerPlayer player = e.server.getPlayerList().getPlayer(f.id);
			if (player == null)
				continue;
			// Offline fighters get nothing. Fighters below the credit bar get a message instead of
			// a reward.
			if (!WorldBossRaid.credited(f, 1024.0F)) {
				player.sendSystemMessage(Component.translatable("worldboss.bleachcraft.chat.no_credit",
						bossName()));
				continue;
			}
			// A player holding the order is paid through it.
			if (WorldBossOrders.accepted(player, e.key) && WorldBossOrders.credit(player, e.key))
				continue;
			Souls.add(player, REWARD_SOULS);
			player.sendSystemMessage(Component.translatable("worldboss.bleachcraft.chat.reward",
					bossName(), REWARD_SOULS));
		}
	}

	private static void tickEnding(Event e, long now) {
		// Runs once, after the END_HOLD_TICKS hold.
		if (e.released || now < e.releaseAt)
			return;
		e.released = true;
		// Everyone inside or on the wall is walked to the exit.
		WorldBossWall.Zone zone = e.zone;
		if (zone != null) {
			for (ServerPlayer player : List.copyOf(e.level.players())) {
				// A distance below 1 also catches players standing on the wall itself.
				if (zone.inside(player)
						|| zone.fromWall(player.getX(), player.getY(), player.getZ()) < 1)
					toExit(e, player);
			}
		}
		// If release does not take the callback, restore now. Otherwise the callback brings
		// restored back onto the server thread.
		if (!WorldBossArena.release(e.key, () -> e.server.execute(() -> restored(e))))
			restored(e);
	}

	private static void restored(Event e) {
		// Guards against a restore callback arriving after a stop or a newer event.
		if (current != e)
			return;
		current = null;
		WorldBossWall.setServer(null);
		for (ServerPlayer player : List.copyOf(e.server.getPlayerList().getPlayers()))
			PacketDistributor.sendToPlayer(player, WorldBossPayload.EMPTY);
		// The timer's next call is always scheduled from the end of an event.
		scheduleNext(e.server);
	}

	// ---- walking people --------------------------------------------------

	/** Into the dome, spread around the entrance, facing the centre. */
	private static void toEntrance(Event e, ServerPlayer player) {
		Vec3 at = WorldBossArena.entrance(e.key);
		if (at == null)
			at = new Vec3(e.dome.x, e.floorY, e.dome.z);
		double dx = e.dome.x - at.x;
		double dz = e.dome.z - at.z;
		// The floor of 1e-6 avoids dividing by zero when the entrance falls back to the dome
		// centre; then every offset is 0.
		double d = Math.max(1e-6, Math.sqrt(dx * dx + dz * dz));
		// Up to 4 blocks from the entrance toward the centre and up to 3 blocks to either side, so
		// raiders don't stack.
		double along = player.getRandom().nextDouble() * 4.0;
		double side = (player.getRandom().nextDouble() - 0.5) * 6.0;
		double x = at.x + dx / d * along - dz / d * side;
		double z = at.z + dz / d * along + dx / d * side;
		float yaw = (float) Math.toDegrees(Math.atan2(-(e.dome.x - x), e.dome.z - z));
		teleport(player, e.level, new Vec3(x, at.y, z), yaw);
	}

	/** Out of the dome: the arena's exit, or just past the wall in line with the player. */
	private static void toExit(Event e, ServerPlayer player) {
		Vec3 at = WorldBossArena.exit(e.key);
		if (at == null) {
			double dx = player.getX() - e.dome.x;
			double dz = player.getZ() - e.dome.z;
			double d = Math.max(1e-6, Math.sqrt(dx * dx + dz * dz));
			// 70 blocks out along the line from the centre through the player. A player exactly at
			// the centre has no direction and lands on the centre column.
			int x = (int) Math.floor(e.dome.x + dx / d * 70.0);
			int z = (int) Math.floor(e.dome.z + dz / d * 70.0);
			at = new Vec3(x + 0.5, SiteGround.top(e.level, x, z), z + 0.5);
		}
		float yaw = (float) Math.toDegrees(Math.atan2(-(e.dome.x - at.x), e.dome.z - at.z));
		teleport(player, e.level, at, yaw);
	}

	private static void teleport(ServerPlayer player, ServerLevel level, Vec3 at, float yaw) {
		// An empty relative set makes every coordinate absolute; pitch is levelled to 0.
		player.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, 0, false);
		// Fall distance is cleared so a fall before the teleport does no damage after it.
		player.resetFallDistance();
	}

	// ---- status ------------------------------------------------------------

	private static WorldBossPayload payload(Event e, @Nullable ServerPlayer player) {
		if (e.stage == Stage.PICKING || e.zone == null)
			return WorldBossPayload.EMPTY;
		long now = e.now();
		WorldBossRaid raid = e.raid;
		// ENDING maps to 3; PICKING returns the empty payload above and never gets here.
		int state = switch (e.stage) {
			case ANNOUNCED -> 1;
			case OPEN -> 2;
			default -> 3;
		};
		boolean open = e.stage == Stage.OPEN && raid != null;
		HumanNpcEntity boss = e.boss;
		// The countdown and time left are in ticks and 0 outside their stage; the boss id is -1
		// with no living boss.
		return new WorldBossPayload(state, BOSS, e.level.dimension().identifier().toString(),
				e.dome.x, e.floorY, e.dome.z, 64.0F, e.stateAt,
				e.stage == Stage.ANNOUNCED ? (int) Math.max(0, e.openAt - now) : 0,
				e.stage == Stage.OPEN ? (int) Math.max(0, e.fightEndsAt - now) : 0,
				raid == null ? 0 : raid.inPlayers().size(),
				boss == null || !boss.isAlive() ? -1 : boss.getId(),
				open ? raid.bar(now) : 0,
				open ? raid.barFill() : 0,
				open ? raid.openTicks(now) : 0,
				open ? raid.cause(now) : 0,
				e.outcome,
				player != null && raid != null && raid.in(player.getUUID()));
	}

	/** Sends the status to every player online. */
	private static void sendAll(Event e) {
		for (ServerPlayer player : List.copyOf(e.server.getPlayerList().getPlayers()))
			PacketDistributor.sendToPlayer(player, payload(e, player));
	}

	/** Sends the status to the people who need it: those near the wall, and raiders from anywhere. */
	private static void sendNear(Event e) {
		WorldBossWall.Zone zone = e.zone;
		if (zone == null)
			return;
		for (ServerPlayer player : List.copyOf(e.server.getPlayerList().getPlayers())) {
			// Distance only counts in the event's level; raiders get updates from any dimension.
			boolean near = player.level() == e.level
					&& zone.fromWall(player.getX(), player.getY(), player.getZ()) <= STATUS_REACH;
			if (near || (e.raid != null && e.raid.in(player.getUUID())))
				PacketDistributor.sendToPlayer(player, payload(e, player));
		}
	}

	private static void tellNear(Event e, Component line) {
		WorldBossWall.Zone zone = e.zone;
		if (zone == null)
			return;
		for (ServerPlayer player : List.copyOf(e.level.players())) {
			if (zone.fromWall(player.getX(), player.getY(), player.getZ()) <= STATUS_REACH)
				player.sendSystemMessage(line);
		}
	}

	private static Component bossName() {
		return Component.translatable("worldboss.bleachcraft." + BOSS);
	}

	private static Component place(ServerLevel level) {
		String path = level.dimension().identifier().getPath();
		return switch (path) {
			// Only these four dimensions have a translated name; any other shows its raw
			// identifier.
			case "overworld", "soul_society", "hueco_mundo", "silbern" ->
				Component.translatable("dimension.bleachcraft." + path);
			default -> Component.literal(level.dimension().identifier().toString());
		};
	}

	// ---- keybinds --------------------------------------------------------

	/** The keybind: walk into the dome from the wall, or walk out from standing inside it. */
	static void enterKey(ServerPlayer player) {
		Event e = current;
		if (e == null || e.zone == null || e.raid == null)
			return;
		if (player.level() != e.level || !player.isAlive() || player.isSpectator())
			return;
		WorldBossWall.Zone zone = e.zone;
		// Measured from mid-body, so a player's height doesn't decide which side of the wall they
		// are on.
		double fromWall = zone.fromWall(player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ());
		boolean inside = zone.inside(player);
		// Outside and close enough: join if open, otherwise only show the time left. Either way
		// nothing else is tried.
		if (!inside && fromWall <= ENTER_REACH) {
			if (e.stage == Stage.OPEN) {
				e.raid.join(player);
				toEntrance(e, player);
				sendNear(e);
			} else if (e.stage == Stage.ANNOUNCED) {
				// Shown as minutes and seconds, so 125 s reads 2:05.
				int seconds = (int) Math.max(0, (e.openAt - e.now()) / 20);
				player.sendSystemMessage(Component.translatable("worldboss.bleachcraft.chat.opens_in",
						String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)), true);
			}
			return;
		}
		// Inside gives a negative distance; only raiders within LEAVE_REACH of the wall may leave,
		// and a press deeper in does nothing.
		if (inside && fromWall >= -LEAVE_REACH && e.stage == Stage.OPEN) {
			e.raid.leave(player.getUUID());
			toExit(e, player);
			player.sendSystemMessage(Component.translatable("worldboss.bleachcraft.chat.left"), true);
			sendNear(e);
		}
	}

	// ---- lifecycle events --------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		Event e = current;
		if (e == null) {
			// With no event, the timer is checked every 100 ticks (5 s).
			if (server.getTickCount() % 100 == 0)
				timer(server);
			return;
		}
		long now = e.now();
		switch (e.stage) {
			case ANNOUNCED -> {
				if (!WorldBossArena.active(e.key)) {
					end(e, VANISHED); // the arena is gone
					break;
				}
				// Opening needs both the end of the countdown and a built arena; a skipped
				// countdown still waits for the build.
				if (now >= e.openAt && (e.built || WorldBossArena.built(e.key))) {
					e.built = true;
					open(e);
				}
			}
			case OPEN -> tickOpen(e, now);
			case ENDING -> tickEnding(e, now);
			default -> {
			}
		}
		// An event that ended, or was replaced or cleared this tick, gets no safety or status
		// pass.
		if (current == e && e.live()) {
			// Game-time modulo: safety every 5 ticks, status every 10. safety relies on the 5 for
			// insideTicks.
			if (now % 5 == 0)
				safety(e, now);
			if (now % 10 == 0)
				sendNear(e);
		}
	}

	/** The idle timer: once the interval passes with enough players online, call a boss and wait again. */
	private static void timer(MinecraftServer server) {
		int interval;
		int minPlayers;
		try {
			interval = BleachServerConfig.worldBossIntervalMinutes();
			minPlayers = BleachServerConfig.worldBossMinPlayers();
		} catch (RuntimeException notLoaded) {
			return; // before the config loads
		}
		if (interval <= 0) {
			nextCallAt = -1;
			return;
		}
		// The first pass with an interval set only schedules a call; it does not fire one.
		if (nextCallAt < 0) {
			scheduleNext(server);
			return;
		}
		if (server.getTickCount() < nextCallAt)
			return;
		// At least one player is needed even if the config says 0.
		if (server.getPlayerList().getPlayerCount() < Math.max(1, minPlayers)) {
			nextCallAt = server.getTickCount() + RETRY_TICKS;
			return;
		}
		String refusal = start(server, null, null);
		if (refusal != null) {
			BleachcraftMod.LOGGER.info("World boss call skipped: {}", refusal);
			nextCallAt = server.getTickCount() + RETRY_TICKS;
		} else {
			// While an event runs no call is timed; restored schedules the next.
			nextCallAt = -1; // the event's ending reschedules
		}
	}

	/** The next call at 0.75 to 1.25 times the interval from now. */
	private static void scheduleNext(MinecraftServer server) {
		int interval;
		try {
			interval = BleachServerConfig.worldBossIntervalMinutes();
		} catch (RuntimeException notLoaded) {
			interval = 0;
		}
		if (interval <= 0) {
			nextCallAt = -1;
			return;
		}
		RandomSource random = server.overworld().getRandom();
		// Minutes become ticks at 1200 each, times 0.75 to 1.25; a 60 minute interval lands
		// between 54000 and 90000 ticks.
		nextCallAt = server.getTickCount() + (long) (interval * 1200L * (0.75 + random.nextDouble() * 0.5));
	}

	/** Only raiders in an open fight can hurt the boss; their blows go through the raid. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onBossIncomingDamage(LivingIncomingDamageEvent event) {
		Event e = current;
		if (e == null || e.boss == null || event.getEntity() != e.boss || e.raid == null)
			return;
		DamageSource source = event.getSource();
		// Damage that bypasses invulnerability always lands.
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return;
		// The attacker is resolved through Ownership, so a raider's projectile or summon counts as
		// the raider.
		Entity by = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
		Entity principal = Ownership.principal(by);
		if (principal instanceof ServerPlayer player && e.raid.in(player.getUUID())
				&& e.stage == Stage.OPEN) {
			// The raid decides how much of the blow reaches the boss.
			event.setAmount(e.raid.blow(player, event.getAmount(), OrderSites.offense(player), e.now()));
			return;
		}
		// Anything else is cancelled, including raiders' blows during the countdown.
		event.setCanceled(true);
	}

	/** Clears the boss's hurt frames after each hit, so every raider's blow lands. */
	@SubscribeEvent
	public static void onBossDamaged(LivingDamageEvent.Post event) {
		Event e = current;
		if (e != null && e.boss != null && event.getEntity() == e.boss)
			e.boss.invulnerableTime = 0;
	}

	/**
	 * Drops a world boss loaded from disk, and keeps mobs that belong to no one from spawning inside a live
	 * arena.
	 */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide())
			return;
		Entity entity = event.getEntity();
		// A boss saved by a previous run never comes back; the event spawns its own.
		if (event.loadedFromDisk() && entity instanceof HumanNpcEntity npc
				&& npc.archetype() == RaceNpcArchetype.WORLD_BOSS_BYAKUYA) {
			event.setCanceled(true);
			return;
		}
		Event e = current;
		if (e == null || spawningBoss || !e.live() || e.zone == null || event.getLevel() != e.level)
			return;
		// Only mobs that are their own principal are blocked; owned summons may enter.
		if (!(entity instanceof Mob) || Ownership.principal(entity) != entity)
			return;
		// The boss itself gets through only because spawningBoss is set during its spawn.
		if (e.zone.inside(entity))
			event.setCanceled(true);
	}

	/** Brings a joining player's orders and status up to date. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		Event e = current;
		// Sweep out orders of events that are no longer live before the live event's offer lands.
		WorldBossOrders.sweep(player, e != null && e.live() ? e.key : null);
		if (e == null) {
			PacketDistributor.sendToPlayer(player, WorldBossPayload.EMPTY);
			return;
		}
		PacketDistributor.sendToPlayer(player, payload(e, player));
		if (e.live())
			WorldBossOrders.offerTo(player, e.key, BOSS, e.level, e.x, e.z);
	}

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// Static state outlives a world in the same JVM, so it is reset on every start.
		current = null; // clear any event left from a previous world
		WorldBossWall.setServer(null);
		scheduleNext(event.getServer());
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		Event e = current;
		if (e != null && e.boss != null && e.boss.isAlive())
			e.boss.raidLeave();
		current = null;
		nextCallAt = -1;
		WorldBossWall.setServer(null);
	}

	// ---- commands --------------------------------------------------------

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("worldboss")
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("start")
						.executes(WorldBossService::startRandom)
						.then(Commands.literal("random").executes(WorldBossService::startRandom))
						.then(Commands.literal("here").executes(WorldBossService::startHere))
						.then(Commands.literal(BOSS)
								.executes(WorldBossService::startRandom)
								.then(Commands.literal("random").executes(WorldBossService::startRandom))
								.then(Commands.literal("here").executes(WorldBossService::startHere))
								.then(Commands.argument("dimension", DimensionArgument.dimension())
										.then(Commands.argument("x", IntegerArgumentType.integer())
												.then(Commands.argument("z", IntegerArgumentType.integer())
														.executes(WorldBossService::startAt))))))
				.then(Commands.literal("status").executes(WorldBossService::status))
				.then(Commands.literal("skip").executes(WorldBossService::skip))
				.then(Commands.literal("stop").executes(WorldBossService::stop))
				.then(Commands.literal("enter").executes(WorldBossService::enter)));
	}

	private static int startRandom(CommandContext<CommandSourceStack> ctx) {
		return started(ctx,
				start(ctx.getSource().getServer(), null, ctx.getSource()));
	}

	private static int startHere(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		Vec3 at = source.getPosition();
		return started(ctx, start(source.getServer(),
				new WorldBossSites.Site(source.getLevel(), (int) Math.floor(at.x), (int) Math.floor(at.z)),
				source));
	}

	private static int startAt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerLevel level = DimensionArgument.getDimension(ctx, "dimension");
		return started(ctx, start(ctx.getSource().getServer(),
				new WorldBossSites.Site(level, IntegerArgumentType.getInteger(ctx, "x"),
						IntegerArgumentType.getInteger(ctx, "z")),
				ctx.getSource()));
	}

	private static int started(CommandContext<CommandSourceStack> ctx, @Nullable String refusal) {
		if (refusal != null) {
			ctx.getSource().sendFailure(Component.literal(refusal));
			return 0;
		}
		Event e = current;
		// With no event left, the reply names no place.
		String where = e == null ? ""
				: " at " + e.level.dimension().identifier() + " " + e.x + " " + e.z;
		ctx.getSource().sendSuccess(() -> Component.literal("Raising the world boss arena" + where + "."),
				true);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) {
		Event e = current;
		if (e == null) {
			long left = nextCallAt < 0 ? -1
					: (nextCallAt - ctx.getSource().getServer().getTickCount()) / 20;
			ctx.getSource().sendSuccess(
					() -> Component.literal("No world boss. Next call: "
							+ (left < 0 ? "none timed" : left + " s")),
					false);
			return 0;
		}
		long now = e.now();
		StringBuilder line = new StringBuilder("World boss ").append(e.key).append(": ").append(e.stage)
				.append(" at ").append(e.level.dimension().identifier()).append(' ')
				.append(e.x).append(' ').append(e.floorY).append(' ').append(e.z);
		if (e.stage == Stage.ANNOUNCED) {
			line.append(", opens in ").append(Math.max(0, e.openAt - now) / 20).append(" s")
					.append(e.built || WorldBossArena.built(e.key) ? " (built)" : " (building)");
		}
		if (e.stage == Stage.OPEN) {
			line.append(", ").append(Math.max(0, e.fightEndsAt - now) / 20).append(" s left");
		}
		if (e.raid != null)
			line.append(", ").append(e.raid.inPlayers().size()).append(" inside");
		if (e.boss != null) {
			line.append(", boss ").append(String.format(Locale.ROOT, "%.0f/%.0f", e.boss.getHealth(),
					e.boss.getMaxHealth()));
			if (e.raid != null && e.raid.open(now))
				line.append(" (open)");
		}
		ctx.getSource().sendSuccess(() -> Component.literal(line.toString()), false);
		return 1;
	}

	/** Ends the countdown now: the arena opens once built. */
	private static int skip(CommandContext<CommandSourceStack> ctx) {
		Event e = current;
		if (e == null || e.stage != Stage.ANNOUNCED) {
			ctx.getSource().sendFailure(Component.literal("No countdown to skip."));
			return 0;
		}
		// Opening still waits for the build in onServerTick.
		e.openAt = e.now();
		sendAll(e);
		ctx.getSource().sendSuccess(
				() -> Component.literal("Countdown skipped: the arena opens once built."), true);
		return 1;
	}

	private static int stop(CommandContext<CommandSourceStack> ctx) {
		Event e = current;
		if (e == null || e.stage == Stage.ENDING) {
			ctx.getSource().sendFailure(Component.literal("No world boss to stop."));
			return 0;
		}
		// A picking event has announced nothing, so it is dropped and its arena released directly.
		// Its pending callbacks fail their current != e checks.
		if (e.stage == Stage.PICKING) {
			current = null;
			WorldBossArena.release(e.key, null);
		} else {
			end(e, VANISHED);
		}
		ctx.getSource().sendSuccess(() -> Component.literal("World boss stopped."), true);
		return 1;
	}

	/** Walks the calling player into an open fight. */
	private static int enter(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		Event e = current;
		if (e == null || e.stage != Stage.OPEN || e.raid == null) {
			ctx.getSource().sendFailure(Component.literal("No fight is open."));
			return 0;
		}
		// Unlike the keybind, the command has no distance limit and brings a player over from
		// another dimension.
		if (player.level() != e.level) {
			Vec3 at = WorldBossArena.entrance(e.key);
			if (at != null)
				teleport(player, e.level, at, 0);
		}
		e.raid.join(player);
		toEntrance(e, player);
		sendNear(e);
		return 1;
	}

	// ---- QA hooks --------------------------------------------------------

	/** A one-line state for QA. */
	public static String qaStatus() {
		Event e = current;
		if (e == null)
			return "none";
		long now = e.now();
		HumanNpcEntity boss = e.boss;
		return e.stage.name().toLowerCase(Locale.ROOT)
				+ " inside=" + (e.raid == null ? 0 : e.raid.inPlayers().size())
				+ " boss=" + (boss == null ? -1 : boss.getId())
				+ " hp=" + (boss == null ? 0 : Math.round(boss.getHealth()))
				+ " scale=" + (boss == null ? 0 : String.format(Locale.ROOT, "%.2f", boss.getScale()))
				+ " open=" + (e.raid != null && e.raid.open(now))
				+ " built=" + (e.built || WorldBossArena.built(e.key));
	}

	/** The live boss, for QA. */
	public static @Nullable HumanNpcEntity qaBoss() {
		Event e = current;
		return e == null ? null : e.boss;
	}

	public static boolean qaIn(UUID id) {
		Event e = current;
		return e != null && e.raid != null && e.raid.in(id);
	}

	public static WorldBossWall.@Nullable Zone qaZone() {
		Event e = current;
		return e == null ? null : e.zone;
	}
}
