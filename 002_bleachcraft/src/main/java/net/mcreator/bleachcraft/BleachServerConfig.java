package net.mcreator.bleachcraft;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.mcreator.bleachcraft.story.halloween.HalloweenWindow;
import net.mcreator.bleachcraft.story.quest.OrderRules;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.HoloWalls;
import net.mcreator.bleachcraft.worldgen.hueco.lasnoches.LasNochesCityLayout;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class BleachServerConfig {
	// A per-source souls multiplier at this value uses gainMultiplier instead.
	public static final double INHERIT = -1.0;

	public static final ModConfigSpec SPEC;

	// Multipliers are out of 1: 1 = normal, 0 = none. gainMultiplier is the old single knob from
	// before 2026-10-21, when it was split by source; each per-source key defaults to inheriting
	// it, so a config written against the old spec keeps its meaning.
	public static final ModConfigSpec.DoubleValue SOULS_GAIN;
	public static final ModConfigSpec.DoubleValue SOULS_KILLS;
	public static final ModConfigSpec.DoubleValue SOULS_QUESTS;
	public static final ModConfigSpec.DoubleValue SOULS_ITEMS;
	public static final ModConfigSpec.BooleanValue SOULS_LOST_ON_DEATH;
	// How much of the carried souls drops on death, in percent; 100 = all of it.
	public static final ModConfigSpec.IntValue SOULS_LOSS_PERCENT;
	public static final ModConfigSpec.IntValue LEVEL_CAP;
	public static final ModConfigSpec.DoubleValue COOLDOWN_MULTIPLIER;
	public static final ModConfigSpec.DoubleValue REIRYOKU_REGEN;
	public static final ModConfigSpec.DoubleValue PVP_DAMAGE;
	public static final ModConfigSpec.IntValue RESPAWN_PROTECTION;
	public static final ModConfigSpec.BooleanValue HUNGER;
	public static final ModConfigSpec.IntValue SKIP_QUEST_PERMISSION;
	public static final ModConfigSpec.BooleanValue HOLLOWS_SOUL_SOCIETY;
	public static final ModConfigSpec.BooleanValue HOLLOWS_SILBERN;
	public static final ModConfigSpec.BooleanValue HOLLOWS_HUECO_MUNDO;
	// Hueco Mundo's ambient Hollow roll near each player.
	public static final ModConfigSpec.IntValue HUECO_INTERVAL;
	public static final ModConfigSpec.DoubleValue HUECO_CHANCE;
	public static final ModConfigSpec.IntValue HUECO_NEARBY_CAP;
	public static final ModConfigSpec.IntValue HUECO_WIDE_PER_PLAYER;
	public static final ModConfigSpec.IntValue HUECO_WIDE_MAX;
	// Hueco Mundo's quiet break: once nothing is near a player, one Hollow comes from range after a
	// random break. A max of 0 turns it off.
	public static final ModConfigSpec.IntValue HUECO_BREAK_MIN;
	public static final ModConfigSpec.IntValue HUECO_BREAK_MAX;
	// The Overworld's and Soul Society's ambient roll, one spec for both. A chance of 0 turns it off.
	public static final ModConfigSpec.IntValue WORLD_INTERVAL;
	public static final ModConfigSpec.DoubleValue WORLD_CHANCE;
	public static final ModConfigSpec.IntValue WORLD_NEARBY_CAP;
	public static final ModConfigSpec.IntValue WORLD_WIDE_PER_PLAYER;
	public static final ModConfigSpec.IntValue WORLD_WIDE_MAX;
	public static final ModConfigSpec.DoubleValue MODE_DRAIN;
	public static final ModConfigSpec.DoubleValue ZANJUTSU_SCALING;
	public static final ModConfigSpec.DoubleValue KIDO_SCALING;
	// Order-board cadence, per faction: first delay, interval, jitter and the open cap, in that
	// order; the emergency chance is kept per faction, by the faction's index.
	private static final ModConfigSpec.IntValue[] DENREISHINKI_ORDERS =
			new ModConfigSpec.IntValue[4];
	private static final ModConfigSpec.IntValue[] DATEN_ORDERS = new ModConfigSpec.IntValue[4];
	private static final ModConfigSpec.IntValue[] DECREE_ORDERS = new ModConfigSpec.IntValue[4];
	/**
	 * One slot per orderBoard call, indexed 0 to 2.
	 */
	private static final ModConfigSpec.DoubleValue[] ORDER_EMERGENCY =
			new ModConfigSpec.DoubleValue[3];
	// The Halloween event window, by the server's own date.
	public static final ModConfigSpec.ConfigValue<String> HALLOWEEN_START;
	public static final ModConfigSpec.ConfigValue<String> HALLOWEEN_END;
	// The time zone the merchants restock by. Blank = the server's own zone; any valid time zone
	// id works, e.g. "UTC" or "Europe/Amsterdam".
	public static final ModConfigSpec.ConfigValue<String> MERCHANT_REFILL_ZONE;
	// The tutorial on one shared island, a pilot. Off by default; true = each lost soul is
	// instanced to themselves on that island.
	public static final ModConfigSpec.BooleanValue TUTORIAL_SHARED_ISLAND;

	// The world boss: a giant Byakuya called to every race's order giver, fought in his own arena.
	// 0 interval = only by /worldboss start.
	public static final ModConfigSpec.IntValue WORLD_BOSS_INTERVAL;
	public static final ModConfigSpec.IntValue WORLD_BOSS_MIN_PLAYERS;
	public static final ModConfigSpec.IntValue WORLD_BOSS_COUNTDOWN;
	public static final ModConfigSpec.IntValue WORLD_BOSS_FIGHT;
	// Runtime override of the shared tutorial island; null = no override, the config value decides.
	private static volatile Boolean tutorialSharedIslandOverride;

	// The shared inner-world themes, with the same null-means-config override.
	public static final ModConfigSpec.BooleanValue INNER_WORLD_SHARED;
	private static volatile Boolean innerWorldSharedOverride;

	// The Halloween window keys accept only a day, MM-DD: "10-31" passes, "halloween" is refused.
	private static final Predicate<Object> HALLOWEEN_DAY = raw -> raw instanceof String value
			&& value.trim().matches("(--)?\\d{1,2}-\\d{1,2}")
			&& HalloweenWindow.parse(value, null) != null;

	// Radius around the origin of Soul Society in which no Hollow spawns.
	public static final double SEIREITEI_NO_HOLLOWS_RADIUS = 1268.0;
	// Radius around the origin of Silbern in which no Hollow spawns.
	public static final double SILBERN_NO_HOLLOWS_RADIUS = 1577.0;

	static {
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();

		b.push("souls");
		SOULS_GAIN = b.comment(
				"The old single multiplier (before 2026-10-21). Each of the three below that is left at -1",
				"uses this value, so a file written before the split keeps its meaning. 1 = normal, 0 = none.")
				.defineInRange("gainMultiplier", 1.0, 0.0, 100.0);
		// The range starts at -1 so the inherit marker is legal in the file. gainMultiplier itself
		// starts at 0 because there is nothing left for it to inherit from.
		SOULS_KILLS = b.comment("Multiplier on souls from kills (Hollows, monsters, players; kill shares too). -1 = gainMultiplier.")
				.defineInRange("killsMultiplier", -1.0, -1.0, 100.0);
		SOULS_QUESTS = b.comment(
				"Multiplier on souls from quest and order rewards. -1 = gainMultiplier.")
				.defineInRange("questsMultiplier", -1.0, -1.0, 100.0);
		SOULS_ITEMS = b.comment(
				"Multiplier on souls from crushing Soul items (bought, looted or given as rewards). -1 = gainMultiplier.",
				"Dropped souls you pick back up, the tutorial's Yume reward and admin commands are never scaled.")
				.defineInRange("itemsMultiplier", -1.0, -1.0, 100.0);
		SOULS_LOST_ON_DEATH = b.comment(
				"On death, carried souls drop as a remnant to recover. false: players keep them.")
				.define("lostOnDeath", true);
		SOULS_LOSS_PERCENT = b.comment(
				"How much of the carried souls drops on death, in percent (the rest stays carried).")
				.defineInRange("lossPercentOnDeath", 100, 0, 100);
		b.pop();

		b.push("players");
		LEVEL_CAP = b.comment("Highest level players can buy at a Soulweaver. 0 = no cap.")
				.defineInRange("levelCap", 0, 0, 1_000_000);
		COOLDOWN_MULTIPLIER = b.comment(
				"Multiplier on ability cooldowns started from the battle hotbar. 1 = normal, 0 = none.")
				.defineInRange("abilityCooldownMultiplier", 1.0, 0.0, 10.0);
		REIRYOKU_REGEN = b.comment(
				"Multiplier on players' natural Reiryoku regeneration. 1 = normal, 0 = none.")
				.defineInRange("reiryokuRegenMultiplier", 1.0, 0.0, 10.0);
		PVP_DAMAGE = b.comment(
				"Multiplier on damage players deal to other players (melee, abilities, projectiles).",
				"Turning PvP off is the vanilla pvp game rule (/gamerule pvp false).")
				.defineInRange("pvpDamageMultiplier", 1.0, 0.0, 10.0);
		RESPAWN_PROTECTION = b.comment(
				"Seconds a player takes no damage after respawning; attacking ends it early. 0 = off.")
				.defineInRange("respawnProtectionSeconds", 0, 0, 120);
		HUNGER = b.comment(
				"Vanilla hunger for every player. false (the default, 2026-10-22): the food bar stays full and never drains,",
				"no one has to eat, and health regenerates as with a full bar (vanilla slow regen, the naturalRegeneration",
				"game rule). true: vanilla hunger, except Shinigami, Quincy and Hollows, who never hunger.")
				.define("hunger", false);
		b.pop();

		b.push("progression");
		SKIP_QUEST_PERMISSION = b.comment(
				"Permission level needed for /skip quest on yourself (0 = every player, 2 = ops,",
				"the default). Skipping another player's quest always needs level 2.")
				.defineInRange("skipQuestPermission", 2, 0, 4);
		b.pop();

		b.push("hollowSpawns");
		b.comment("Natural Hollow spawns per dimension (story, quest and command spawns are not affected).");
		HOLLOWS_SOUL_SOCIETY = b.define("soulSociety", true);
		HOLLOWS_SILBERN = b.define("silbern", true);
		HOLLOWS_HUECO_MUNDO = b.define("huecoMundo", true);
		b.comment("Hueco Mundo's ambient Hollows near each player (raised 2026-10-20; before: 200 / 0.18 / 3 / 4 / 14).");
		HUECO_INTERVAL = b.comment("Ticks between spawn rolls.").defineInRange("huecoIntervalTicks", 160, 20, 12000);
		HUECO_CHANCE = b.comment("Chance per player per roll.").defineInRange("huecoChance", 0.32, 0.0, 1.0);
		HUECO_NEARBY_CAP = b.comment("No roll while this many Hollows are within 96 blocks.")
				.defineInRange("huecoNearbyCap", 5, 0, 64);
		HUECO_WIDE_PER_PLAYER = b.comment("Hollows allowed within 256 blocks, per player there.")
				.defineInRange("huecoWidePerPlayer", 6, 0, 64);
		HUECO_WIDE_MAX = b.comment("And never more than this within 256 blocks.")
				.defineInRange("huecoWideMax", 20, 0, 256);
		HUECO_BREAK_MIN = b.comment(
				"Once nothing is within 20 blocks of a player, one Hollow comes 20 to 34 blocks off after a",
				"break of between huecoBreakMinSeconds and huecoBreakMaxSeconds (new 2026-10-21). Max 0 turns it off.")
				.defineInRange("huecoBreakMinSeconds", 4, 0, 600);
		HUECO_BREAK_MAX = b.defineInRange("huecoBreakMaxSeconds", 12, 0, 600);
		b.comment("The Overworld's and Soul Society's ambient Hollows (new 2026-10-20; never inside the Seireitei).");
		WORLD_INTERVAL = b.comment("Ticks between spawn rolls.").defineInRange("worldIntervalTicks", 400, 20, 12000);
		WORLD_CHANCE = b.comment("Chance per player per roll; 0 turns it off.")
				.defineInRange("worldChance", 0.30, 0.0, 1.0);
		WORLD_NEARBY_CAP = b.comment("No roll while this many Hollows are within 96 blocks.")
				.defineInRange("worldNearbyCap", 2, 0, 64);
		WORLD_WIDE_PER_PLAYER = b.comment("Hollows allowed within 256 blocks, per player there.")
				.defineInRange("worldWidePerPlayer", 3, 0, 64);
		WORLD_WIDE_MAX = b.comment("And never more than this within 256 blocks.")
				.defineInRange("worldWideMax", 10, 0, 256);
		b.pop();

		b.push("modes");
		MODE_DRAIN = b.comment(
				"Multiplier on how fast the Mode meter drains while a mode (Bankai, Vollstandig,",
				"Resurreccion and the like) is out. 1 = 1 point a second, 0 = no drain.")
				.defineInRange("drainMultiplier", 1.0, 0.0, 10.0);
		b.pop();

		b.push("statScaling");
		ZANJUTSU_SCALING = b.comment(
				"Multiplier on the damage players gain from Zanjutsu (sword moves). 1 = normal.")
				.defineInRange("zanjutsuDamage", 1.0, 0.0, 10.0);
		KIDO_SCALING = b.comment(
				"Multiplier on how much players' Kido stat scales Kido damage. 1 = normal.")
				.defineInRange("kidoDamage", 1.0, 0.0, 10.0);
		b.pop();

		b.push("orders");
		b.comment("How often order-board tasks arrive; the defaults are the game's behaviour before these keys.");
		orderBoard(b, "denreishinki", "Shinigami Denreishinki orders", DENREISHINKI_ORDERS, 0);
		orderBoard(b, "daten", "Quincy Daten directives", DATEN_ORDERS, 1);
		orderBoard(b, "decrees", "Arrancar Las Noches decrees (the ones the story arcs post by hand are not on this timer)",
				DECREE_ORDERS, 2);
		b.pop();

		b.push("halloween_event");
		b.comment("The Halloween event (the nightly portal to Giselle's arena): its window by the server's real date.");
		HALLOWEEN_START = b.comment("First day, MM-DD.").define("start", "10-24", HALLOWEEN_DAY);
		HALLOWEEN_END = b.comment("Last day, MM-DD (before the start wraps over the new year).").define("end", "11-07",
				HALLOWEEN_DAY);
		b.pop();

		b.push("merchants");
		MERCHANT_REFILL_ZONE = b.comment(
				"Merchant stock refills at 00:00 in this time zone: empty for the server's own zone, or an id such as \"UTC\" or \"Europe/Amsterdam\".")
				.define("merchantRefillZone", "", raw -> raw instanceof String text && validZone(text));
		b.pop();

		b.push("tutorial");
		TUTORIAL_SHARED_ISLAND = b.comment(
				"Pilot (2026-10-30, off by default). false: every lost soul does the tutorial on a copy of",
				"Tutorial Island of their own (one copy's chunks loaded per player). true: everyone does it on one shared",
				"island, each instanced to themselves: they see only themselves and their own tutorial enemies, and",
				"nothing of one player's tutorial can touch, hit, push or be heard by another's. Far less memory and",
				"disk for many players at once. See docs/systems/instancing/SHARED_AREA_INSTANCING_PLAN.md.")
				.define("sharedIsland", false);
		b.pop();

		b.push("innerWorld");
		INNER_WORLD_SHARED = b.comment(
				"On by default (2026-11-02, the user). false: every inner-world visit (Spirit duel, Tenshintai, Arc 6",
				"trials, Arrancar inner worlds) runs on a copy of its theme's island of its own. true: everyone visiting a",
				"theme shares its first island, each instanced to themselves, as tutorial.sharedIsland does. The Halloween",
				"Moonlit Necropolis is never instanced (its party fights together).")
				.define("sharedThemes", true);
		b.pop();

		b.push("world_boss");
		b.comment("The world boss (docs/story/WORLD_BOSS.md): a giant Byakuya called to every race's order giver, fought in his own arena.");
		WORLD_BOSS_INTERVAL = b.comment(
				"Minutes between world boss calls (the next is rolled up to a quarter either way); 0 = only by /worldboss start.")
				.defineInRange("intervalMinutes", 180, 0, 100_000);
		WORLD_BOSS_MIN_PLAYERS = b.comment("Players online needed for a call on the timer.")
				.defineInRange("minPlayers", 1, 1, 1000);
		WORLD_BOSS_COUNTDOWN = b.comment("Seconds from the call until the arena opens and the fight starts.")
				.defineInRange("countdownSeconds", 15 * 60, 10, 7200);
		WORLD_BOSS_FIGHT = b.comment("Seconds the fight lasts before he leaves, unbeaten.")
				.defineInRange("fightSeconds", 20 * 60, 60, 7200);
		b.pop();

		// Every define must come before build, and each push needs its pop, or later keys land
		// under the wrong section.
		SPEC = b.build();
	}

	// One faction's order group: the four cadence keys (see OrderRules.Cadence) into out, and the
	// emergency chance, out of 1, into ORDER_EMERGENCY at the given index.
	private static void orderBoard(ModConfigSpec.Builder b, String name, String what,
			ModConfigSpec.IntValue[] out, int emergency) {
		// Keys land under orders.<name>, so renaming a board moves its keys in existing files.
		b.push(name);
		b.comment(what + ".");
		out[0] = b.comment("Seconds after a character can receive orders until the first arrives.")
				.defineInRange("firstDelaySeconds", 45, 0, 86400);
		out[1] = b.comment("Seconds between arrivals (the cooldown; a lower number is a higher rate).")
				.defineInRange("intervalSeconds", 240, 5, 86400);
		out[2] = b.comment("Each wait varies by up to this many seconds either way (never more than the interval).")
				.defineInRange("jitterSeconds", 60, 0, 86400);
		out[3] = b.comment("Most routine or urgent orders open (offered plus accepted) at once; 0 stops new arrivals.")
				.defineInRange("maxOpen", 3, 0, 20);
		ORDER_EMERGENCY[emergency] = b
				.comment("Chance that an arrival is an emergency, when one is open to the level.")
				.defineInRange("emergencyChance", 0.08, 0.0, 1.0);
		b.pop();
	}

	private BleachServerConfig() {
	}

	public static void register(ModContainer container) {
		// This is a SERVER config, so it loads with a world. The get overloads fall back to
		// defaults until then.
		container.registerConfig(ModConfig.Type.SERVER, SPEC, "bleachcraft-server.toml");
		// On a config change, refresh every online player's hunger on the server thread.
		container.getEventBus().addListener(ModConfigEvent.Reloading.class, event -> {
			// Reloading also fires for this mod's other configs; only a change to this spec
			// refreshes hunger.
			if (event.getConfig().getSpec() != SPEC) {
				return;
			}
			MinecraftServer live = ServerLifecycleHooks.getCurrentServer();
			// No server is running when a reload happens outside a world. The reload can arrive
			// off the server thread, so the player list is touched only inside execute.
			if (live != null) {
				live.execute(() -> live.getPlayerList().getPlayers().forEach(RaceHungerService::refresh));
			}
		});
	}

	private static double get(ModConfigSpec.DoubleValue value) {
		// Before the spec is loaded, read the key's default.
		return SPEC.isLoaded() ? value.get() : value.getDefault();
	}

	private static boolean get(ModConfigSpec.BooleanValue value) {
		// The same pre-load fallback as the double overload.
		return SPEC.isLoaded() ? value.get() : value.getDefault();
	}

	private static int get(ModConfigSpec.IntValue value) {
		return SPEC.isLoaded() ? value.get() : value.getDefault();
	}

	/** Minutes between world boss calls; 0 = the timer never rolls, only a slash command does. */
	public static int worldBossIntervalMinutes() {
		return get(WORLD_BOSS_INTERVAL);
	}

	/** Players online the timer needs before it calls him. */
	public static int worldBossMinPlayers() {
		return get(WORLD_BOSS_MIN_PLAYERS);
	}

	/** Seconds from the call until the arena opens and the fight starts. */
	public static int worldBossCountdownSeconds() {
		return get(WORLD_BOSS_COUNTDOWN);
	}

	/** Seconds the fight lasts before he leaves, unbeaten. */
	public static int worldBossFightSeconds() {
		return get(WORLD_BOSS_FIGHT);
	}

	/** The zone the merchants restock by; the server's own when the key is blank. */
	public static ZoneId merchantRefillZone() {
		String raw = SPEC.isLoaded() ? MERCHANT_REFILL_ZONE.get() : MERCHANT_REFILL_ZONE.getDefault();
		// Any value validZone refuses falls back to the server's zone too, so ZoneId.of here only
		// sees an id that already parsed. Trimming here matches the trim in validZone, so " UTC "
		// works.
		return !validZone(raw) || raw.isBlank() ? ZoneId.systemDefault() : ZoneId.of(raw.trim());
	}

	// Blank or a real zone id; also the key's validator, so a typo reverts to the default.
	private static boolean validZone(String raw) {
		// Blank must pass, or the key's own default "" would fail its validator.
		if (raw == null || raw.isBlank()) {
			return true;
		}
		try {
			ZoneId.of(raw.trim());
			return true;
		} catch (DateTimeException bad) {
			return false;
		}
	}

	public static String halloweenStart() {
		return SPEC.isLoaded() ? HALLOWEEN_START.get() : HALLOWEEN_START.getDefault();
	}

	public static String halloweenEnd() {
		return SPEC.isLoaded() ? HALLOWEEN_END.get() : HALLOWEEN_END.getDefault();
	}

	/** One dimension's ambient Hollow spawn settings. */
	public record AmbientHollows(int interval, double chance, int nearbyCap, int widePerPlayer, int wideMax) {
	}

	/** @param hueco Hueco Mundo's settings, or (false) the Overworld's and Soul Society's. */
	public static AmbientHollows ambientHollows(boolean hueco) {
		// True selects Hueco Mundo's keys. False selects the keys shared by the Overworld and Soul
		// Society.
		return hueco
				? new AmbientHollows(get(HUECO_INTERVAL), get(HUECO_CHANCE), get(HUECO_NEARBY_CAP),
						get(HUECO_WIDE_PER_PLAYER), get(HUECO_WIDE_MAX))
				: new AmbientHollows(get(WORLD_INTERVAL), get(WORLD_CHANCE), get(WORLD_NEARBY_CAP),
						get(WORLD_WIDE_PER_PLAYER), get(WORLD_WIDE_MAX));
	}

	/**
	 * The quiet break's range for Hueco Mundo ({min, max} in ticks); the min never exceeds the max,
	 * so a max of 0 makes both 0.
	 */
	public static int[] huecoQuietBreakTicks() {
		int min = get(HUECO_BREAK_MIN);
		int max = get(HUECO_BREAK_MAX);
		// At 20 ticks a second, min 4 and max 12 give {80, 240}. Min 10 with max 3 gives {60, 60},
		// and max 0 gives {0, 0}.
		return new int[] {Math.min(min, max) * 20, max * 20};
	}

	/**
	 * Whether a Hollow spawn point is inside a protected zone: a disc around the origin in Silbern
	 * and in Soul Society, the Las Noches layout in Hueco Mundo, nowhere else.
	 */
	public static boolean hollowFreeZone(ResourceKey<Level> dimension, double x, double z) {
		double d2 = x * x + z * z;
		if (BleachDimensions.SILBERN.equals(dimension)) {
			// Squared distances spare the square root.
			// A point exactly on the circle is outside the zone.
			return d2 < SILBERN_NO_HOLLOWS_RADIUS * SILBERN_NO_HOLLOWS_RADIUS;
		}
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) {
			return LasNochesCityLayout.hollowFree(x, z);
		}
		// Every other dimension, the Overworld included, has no protected zone.
		return BleachDimensions.SOUL_SOCIETY.equals(dimension) && d2 < SEIREITEI_NO_HOLLOWS_RADIUS * SEIREITEI_NO_HOLLOWS_RADIUS;
	}

	// In Hueco Mundo the Las Noches check takes the height into account too.
	public static boolean hollowFreeZone(ResourceKey<Level> dimension, double x, double y, double z) {
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) {
			return LasNochesCityLayout.hollowFree(x, y, z);
		}
		// Outside Hueco Mundo the height is ignored and the flat disc test applies.
		return hollowFreeZone(dimension, x, z);
	}

	/** Where a soul gain comes from: each source has its own multiplier. */
	public enum SoulsSource {
		KILLS, QUESTS, ITEMS
	}

	/**
	 * The multiplier to apply to a source's gain: its own key, or the old gainMultiplier where the
	 * own key is negative (the default -1) or not finite.
	 */
	public static double soulsMultiplier(SoulsSource source) {
		ModConfigSpec.DoubleValue own = switch (source) {
		case KILLS -> SOULS_KILLS;
		case QUESTS -> SOULS_QUESTS;
		case ITEMS -> SOULS_ITEMS;
		};
		return resolveMultiplier(get(own), get(SOULS_GAIN));
	}

	/** Inheritance and validation, kept free of config reads: never negative, 1 if not finite. */
	static double resolveMultiplier(double own, double legacy) {
		// A negative own key, not just -1, inherits: the range lets -1 to 0 through and every
		// negative is treated alike. Own -1 with legacy 2.0 gives 2.0, own 0.5 gives 0.5, and own
		// NaN with legacy NaN gives 1.0.
		double m = own < 0 || !Double.isFinite(own) ? legacy : own;
		return Double.isFinite(m) ? Math.max(0.0, m) : 1.0;
	}

	/** A source's souls after its multiplier. */
	public static long scaleSouls(SoulsSource source, long souls) {
		return scale(souls, soulsMultiplier(source));
	}

	/** Pure rounding, kept apart from the config read. */
	static long scale(long souls, double m) {
		if (souls <= 0 || m == 1.0) {
			return souls;
		}
		// Non-positive souls come back unchanged, and m = 1 returns early so a large long never
		// goes through double. The product is rounded half up, so 7 souls at 0.5 gives 3.5, which
		// becomes 4.
		return Math.max(0, Math.round(souls * m));
	}

	// Per-source entry points, so a caller names what it pays instead of which key that maps to.
	public static long scaleKillSouls(long souls) {
		return scaleSouls(SoulsSource.KILLS, souls);
	}

	public static long scaleQuestSouls(long souls) {
		return scaleSouls(SoulsSource.QUESTS, souls);
	}

	/** The crusher's key; dropped-soul pickup and the Yume reward never route through here. */
	public static long scaleItemSouls(long souls) {
		return scaleSouls(SoulsSource.ITEMS, souls);
	}

	/** The old single-key name: quest and order rewards keep their source's key. */
	@Deprecated
	public static long scaleSoulsGain(long souls) {
		// The old single knob kept quest semantics, so older callers now scale by the quests key.
		return scaleQuestSouls(souls);
	}

	public static boolean soulsLostOnDeath() {
		return get(SOULS_LOST_ON_DEATH);
	}

	/**
	 * The part of the carried souls a death drops, by the configured percentage: rounded up, never
	 * more than is carried; zero carried is zero lost.
	 */
	public static long soulsLostOnDeath(long carried) {
		return lostShare(carried, get(SOULS_LOSS_PERCENT));
	}

	// Kept out of the config-reading overload so the arithmetic reads as a pure function; both the
	// 1-soul floor (for any percent above 0) and the can't-lose-more-than-you-carry cap live here.
	static long lostShare(long carried, int percent) {
		if (carried <= 0) {
			return 0;
		}
		// Returning carried directly at 100% or more avoids the double round trip for large
		// balances.
		if (percent >= 100) {
			return carried;
		}
		// Rounding up is what gives the 1-soul floor: 3 carried at 50% is 1.5, so 2 drop, and 1
		// carried at 1% is 0.01, so 1 drops. The min keeps the ceiling from going past what is
		// carried.
		return percent <= 0 ? 0 : Math.min(carried, (long) Math.ceil(carried * (percent / 100.0)));
	}

	/** 0 (and nonsense negatives, which the range already rejects at the file) means no cap. */
	public static int levelCap() {
		int cap = get(LEVEL_CAP);
		// Mapping 0 to Integer.MAX_VALUE lets callers compare levels against the cap without a
		// special case.
		return cap <= 0 ? Integer.MAX_VALUE : cap;
	}

	/** A cooldown after the multiplier, rounded; non-positive ticks give 0. */
	public static int scaleCooldownTicks(int ticks) {
		double m = get(COOLDOWN_MULTIPLIER);
		if (ticks <= 0 || m == 1.0) {
			// Negative ticks clamp to 0. At 0.25, 100 ticks gives 25; at 0.5, 3 ticks gives 1.5,
			// which becomes 2.
			return Math.max(0, ticks);
		}
		return (int) Math.max(0L, Math.round(ticks * m));
	}

	public static double reiryokuRegenMultiplier() {
		return get(REIRYOKU_REGEN);
	}

	public static double pvpDamageMultiplier() {
		return get(PVP_DAMAGE);
	}

	/** Whether the tutorial runs on one shared island instead of a copy per player. */
	public static boolean tutorialSharedIsland() {
		// The volatile field is read once, so the null test and the returned value see the same
		// override even if another thread changes it between them.
		Boolean o = tutorialSharedIslandOverride;
		return o != null ? o : get(TUTORIAL_SHARED_ISLAND);
	}

	/** Force the shared or solo tutorial at runtime, no restart. null = back to config. */
	public static void overrideTutorialSharedIsland(Boolean value) {
		// Volatile, so a value set by a command is seen by every thread that reads it afterwards.
		tutorialSharedIslandOverride = value;
	}

	/** Whether each inner-world theme shares one island, as the tutorial can. */
	public static boolean innerWorldShared() {
		// One read of the volatile field, for the same reason as the tutorial override.
		Boolean o = innerWorldSharedOverride;
		return o != null ? o : get(INNER_WORLD_SHARED);
	}

	/** Force the shared or solo inner-world themes at runtime, no restart. null = back to config. */
	public static void overrideInnerWorldShared(Boolean value) {
		innerWorldSharedOverride = value;
	}

	public static boolean hungerEnabled() {
		return get(HUNGER);
	}

	public static int respawnProtectionTicks() {
		// The range caps this at 120 s, which is 2400 ticks.
		return get(RESPAWN_PROTECTION) * 20;
	}

	/** The config's permission level as the vanilla permission check. */
	public static PermissionCheck skipQuestPermission() {
		// The key's range is 0 to 4, so the default branch is only reached for 2.
		return switch (get(SKIP_QUEST_PERMISSION)) {
		case 0 -> Commands.LEVEL_ALL;
		case 1 -> Commands.LEVEL_MODERATORS;
		case 3 -> Commands.LEVEL_ADMINS;
		case 4 -> Commands.LEVEL_OWNERS;
		default -> Commands.LEVEL_GAMEMASTERS; // 2, and anything else: ops
		};
	}

	/** Multiplier on how fast the mode meter drains while a mode is out; 0 = no drain. */
	public static double modeDrain() {
		return get(MODE_DRAIN);
	}

	public static double zanjutsuScaling() {
		return get(ZANJUTSU_SCALING);
	}

	/** The board's rate for a faction, or the default for a faction without a board. */
	public static OrderRules.Cadence orderCadence(FactionIdentity.Faction faction) {
		// Factions other than these three get OrderRules.Cadence.DEFAULT and read no order keys.
		var board = switch (faction) {
		case SHINIGAMI -> DENREISHINKI_ORDERS;
		case QUINCY -> DATEN_ORDERS;
		case HOLLOW -> DECREE_ORDERS;
		default -> null;
		};
		if (board == null) {
			return OrderRules.Cadence.DEFAULT;
		}
		// These indices must match the ones passed to orderBoard in the static block: Shinigami 0,
		// Quincy 1, Hollow 2. The default branch is reached only for Shinigami, since every
		// faction without a board has already returned.
		double emergency = get(ORDER_EMERGENCY[switch (faction) {
		case QUINCY -> 1;
		case HOLLOW -> 2;
		default -> 0; // SHINIGAMI
		}]);
		// Seconds become ticks at 20 a second. The defaults give 45 s = 900, 240 s = 4800 and 60 s
		// = 1200 ticks. maxOpen stays a plain count.
		return new OrderRules.Cadence(get(board[0]) * 20L, get(board[1]) * 20L, get(board[2]) * 20L, get(board[3]),
				emergency);
	}

	public static double kidoScaling() {
		return get(KIDO_SCALING);
	}

	public static boolean hollowSpawnsEnabled(ResourceKey<Level> dimension) {
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) {
			return get(HOLLOWS_SOUL_SOCIETY);
		}
		if (BleachDimensions.SILBERN.equals(dimension)) {
			return get(HOLLOWS_SILBERN);
		}
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) {
			return get(HOLLOWS_HUECO_MUNDO);
		}
		// Dimensions without a key of their own keep natural Hollow spawns on.
		return true;
	}

	/**
	 * A Hollow type not listed here is never cancelled by onFinalizeSpawn.
	 */
	public static boolean isHollowMob(Entity entity) {
		return entity instanceof AbstractStaticHollowEntity
				|| entity instanceof ProceduralHollowEntity.CustomEntity
				|| entity instanceof SpiderHollowEntity
				|| entity instanceof AcidwireEntity
				|| entity instanceof FishboneDEntity;
	}

	// Cancels natural and chunk-generation Hollow spawns where the dimension's spawns are off, in a
	// protected zone, or inside an arena.
	public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
		var reason = event.getSpawnType();
		// Spawners, commands, story and quest spawns use other reasons and pass through untouched.
		if (!(reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)
				|| !isHollowMob(event.getEntity())) {
			return;
		}
		// The dimension toggle is tested first, before the zone and arena lookups.
		if (!hollowSpawnsEnabled(event.getLevel().getLevel().dimension())
				|| hollowFreeZone(event.getLevel().getLevel().dimension(), event.getX(), event.getY(), event.getZ())
				|| HoloWalls.inArena(event.getLevel().getLevel(), event.getX(), event.getZ(), 4.0)) {
			event.setSpawnCancelled(true);
		}
	}
}
