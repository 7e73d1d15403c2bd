package net.mcreator.bleachcraft;

import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.quest.OrderRules;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Server rules an operator can tune: souls gained and lost, the level cap,
 * cooldowns, reiryoku regeneration, PvP, Hollow spawns, modes, stat scaling
 * and order boards.
 *
 * These live in {@code bleachcraft-server.toml}.
 */
public final class BleachServerConfig {

	public static final ModConfigSpec SPEC;

	// --- Souls ------------------------------------------------------------

	/** -1 in one of the sources below means "inherit gainMultiplier", so a
	 *  config that only knows that one number keeps its meaning. */
	public static final double INHERIT = -1;

	public static final ModConfigSpec.DoubleValue SOULS_GAIN;
	public static final ModConfigSpec.DoubleValue SOULS_KILLS;
	public static final ModConfigSpec.DoubleValue SOULS_QUESTS;
	public static final ModConfigSpec.DoubleValue SOULS_ITEMS;
	public static final ModConfigSpec.BooleanValue SOULS_LOST_ON_DEATH;
	public static final ModConfigSpec.IntValue SOULS_LOSS_PERCENT;

	// --- Players ----------------------------------------------------------

	public static final ModConfigSpec.IntValue LEVEL_CAP;
	public static final ModConfigSpec.DoubleValue COOLDOWN_MULTIPLIER;
	public static final ModConfigSpec.DoubleValue REIRYOKU_REGEN;
	public static final ModConfigSpec.DoubleValue PVP_DAMAGE;
	public static final ModConfigSpec.IntValue RESPAWN_PROTECTION;
	/** Permission level needed to skip a quest on yourself. */
	public static final ModConfigSpec.IntValue SKIP_QUEST_PERMISSION;

	// --- Hollow spawns ----------------------------------------------------

	public static final ModConfigSpec.BooleanValue HOLLOWS_SOUL_SOCIETY;
	public static final ModConfigSpec.BooleanValue HOLLOWS_SILBERN;
	public static final ModConfigSpec.BooleanValue HOLLOWS_HUECO_MUNDO;
	// Hueco Mundo's ambient field.
	public static final ModConfigSpec.IntValue HUECO_INTERVAL;
	public static final ModConfigSpec.DoubleValue HUECO_CHANCE;
	public static final ModConfigSpec.IntValue HUECO_NEARBY_CAP;
	public static final ModConfigSpec.IntValue HUECO_WIDE_PER_PLAYER;
	public static final ModConfigSpec.IntValue HUECO_WIDE_MAX;
	// Once nothing is near a player, one more Hollow comes after a random
	// break of this many seconds, 20 to 34 blocks off. 0 max turns the break off.
	public static final ModConfigSpec.IntValue HUECO_BREAK_MIN;
	public static final ModConfigSpec.IntValue HUECO_BREAK_MAX;

	// The Overworld's and Soul Society's ambient Hollows: caps of 2/3 and one
	// roll per 20 seconds by default.
	public static final ModConfigSpec.IntValue WORLD_INTERVAL;
	public static final ModConfigSpec.DoubleValue WORLD_CHANCE;
	public static final ModConfigSpec.IntValue WORLD_NEARBY_CAP;
	public static final ModConfigSpec.IntValue WORLD_WIDE_PER_PLAYER;
	public static final ModConfigSpec.IntValue WORLD_WIDE_MAX;

	// --- Modes ------------------------------------------------------------

	public static final ModConfigSpec.DoubleValue MODE_DRAIN;

	// --- Stat scaling -----------------------------------------------------

	public static final ModConfigSpec.DoubleValue ZANJUTSU_SCALING;
	public static final ModConfigSpec.DoubleValue KIDO_SCALING;

	// --- Orders -----------------------------------------------------------
	// One cadence per faction's order board: first delay, interval and jitter
	// in seconds, then the most open orders at once.
	private static final ModConfigSpec.IntValue[] DENREISHINKI_ORDERS = new ModConfigSpec.IntValue[4];
	private static final ModConfigSpec.IntValue[] DATEN_ORDERS = new ModConfigSpec.IntValue[4];
	private static final ModConfigSpec.IntValue[] DECREE_ORDERS = new ModConfigSpec.IntValue[4];
	private static final ModConfigSpec.DoubleValue[] ORDER_EMERGENCY = new ModConfigSpec.DoubleValue[3];

	/**
	 * The first four slots of out are filled in the order firstDelay, interval, jitter, maxOpen,
	 * and orderCadence reads them by those positions. Changing the order swaps their meanings.
	 */
	private static void orderBoard(ModConfigSpec.Builder b, String name, String what,
								   ModConfigSpec.IntValue[] out, int emergency) {
		b.push(name);
		b.comment(what + ".");
		out[0] = b.comment("Seconds after a character can receive orders until the first arrives.")
				.defineInRange("firstDelaySeconds", 45, 0, 86_400);
		out[1] = b.comment("Seconds between arrivals (the cooldown; a lower number is a higher rate).")
				.defineInRange("intervalSeconds", 240, 5, 86_400);
		out[2] = b.comment("Each wait varies by up to this many seconds either way (never more than the interval).")
				.defineInRange("jitterSeconds", 60, 0, 86_400);
		out[3] = b.comment("Most routine or urgent orders open (offered plus accepted) at once; 0 stops new arrivals.")
				.defineInRange("maxOpen", 3, 0, 20);
		// The slot index is supplied by the caller, and orderCadence must read the same index back
		// for the same faction.
		ORDER_EMERGENCY[emergency] = b.comment("Chance that an arrival is an emergency, when one is open to the level.")
				.defineInRange("emergencyChance", 0.08, 0.0, 1.0);
		b.pop();
	}

	static {
		var b = new ModConfigSpec.Builder();

		b.push("souls");
		SOULS_GAIN = b
				.comment("The old single multiplier (before 2026-10-21). Each of the three below that is left at -1",
						"uses this value, so a file written before the split keeps its meaning. 1 = normal, 0 = none.")
				.defineInRange("gainMultiplier", 1.0, 0.0, 100.0);
		SOULS_KILLS = b
				.comment("Multiplier on souls from kills (Hollows, monsters, players; kill shares too). " +
						"-1 = gainMultiplier.")
				.defineInRange("killsMultiplier", INHERIT, INHERIT, 100.0);
		SOULS_QUESTS = b
				.comment("Multiplier on souls from quest and order rewards. -1 = gainMultiplier.")
				.defineInRange("questsMultiplier", INHERIT, INHERIT, 100.0);
		SOULS_ITEMS = b
				.comment("Multiplier on souls from crushing Soul items (bought, looted or given as rewards). " +
						"-1 = gainMultiplier.",
						"Dropped souls you pick back up, the tutorial's Yume reward and admin commands " +
						"are never scaled.")
				.defineInRange("itemsMultiplier", INHERIT, INHERIT, 100.0);
		SOULS_LOST_ON_DEATH = b
				.comment("On death, carried souls drop as a remnant to recover. false: players keep them.")
				.define("lostOnDeath", true);
		SOULS_LOSS_PERCENT = b
				.comment("How much of the carried souls drops on death, in percent (the rest stays carried).")
				.defineInRange("lossPercentOnDeath", 100, 0, 100);
		b.pop();

		b.push("players");
		LEVEL_CAP = b
				.comment("Highest level players can buy at a Soulweaver. 0 = no cap.")
				.defineInRange("levelCap", 0, 0, 1_000_000);
		COOLDOWN_MULTIPLIER = b
				.comment("Multiplier on ability cooldowns started from the battle hotbar. 1 = normal, 0 = none.")
				.defineInRange("abilityCooldownMultiplier", 1.0, 0.0, 10.0);
		REIRYOKU_REGEN = b
				.comment("Multiplier on players' natural Reiryoku regeneration. 1 = normal, 0 = none.")
				.defineInRange("reiryokuRegenMultiplier", 1.0, 0.0, 10.0);
		PVP_DAMAGE = b
				.comment("Multiplier on damage players deal to other players (melee, abilities, projectiles).",
						"Turning PvP off is the vanilla pvp game rule (/gamerule pvp false).")
				.defineInRange("pvpDamageMultiplier", 1.0, 0.0, 10.0);
		RESPAWN_PROTECTION = b
				.comment("Seconds a player takes no damage after respawning; attacking ends it early. 0 = off.")
				.defineInRange("respawnProtectionSeconds", 0, 0, 120);
		b.pop();

		b.push("progression");
		SKIP_QUEST_PERMISSION = b
				.comment("Permission level needed for /skip quest on yourself (0 = every player, 2 = ops,",
						"the default). Skipping another player's quest always needs level 2.")
				.defineInRange("skipQuestPermission", 2, 0, 4);
		b.pop();

		b.push("hollowSpawns");
		b.comment("Natural Hollow spawns per dimension (story, quest and command spawns are not affected).");
		HOLLOWS_SOUL_SOCIETY = b.define("soulSociety", true);
		HOLLOWS_SILBERN = b.define("silbern", true);
		HOLLOWS_HUECO_MUNDO = b.define("huecoMundo", true);
		b.comment("Hueco Mundo's ambient Hollows near each player (raised 2026-10-20; " +
						"before: " + 200 + " / " + "0.18" + " / " + 3 + " / " + 4 + " / " + 14 + ").");
		HUECO_INTERVAL = b
				.comment("Ticks between spawn rolls.")
				.defineInRange("huecoIntervalTicks", 160, 20, 12_000);
		HUECO_CHANCE = b
				.comment("Chance per player per roll.")
				.defineInRange("huecoChance", 0.32, 0.0, 1.0);
		HUECO_NEARBY_CAP = b
				.comment("No roll while this many Hollows are within 96 blocks.")
				.defineInRange("huecoNearbyCap", 5, 0, 64);
		HUECO_WIDE_PER_PLAYER = b
				.comment("Hollows allowed within 256 blocks, per player there.")
				.defineInRange("huecoWidePerPlayer", 6, 0, 64);
		HUECO_WIDE_MAX = b
				.comment("And never more than this within 256 blocks.")
				.defineInRange("huecoWideMax", 20, 0, 256);
		HUECO_BREAK_MIN = b
				.comment("Once nothing is within 20 blocks of a player, one Hollow comes 20 to 34 blocks off " +
						"after a",
						"break of between huecoBreakMinSeconds and huecoBreakMaxSeconds " +
						"(new 2026-10-21). Max 0 turns it off.")
				.defineInRange("huecoBreakMinSeconds", 4, 0, 600);
		// This has no comment of its own; the text on huecoBreakMinSeconds covers both keys.
		HUECO_BREAK_MAX = b.defineInRange("huecoBreakMaxSeconds", 12, 0, 600);
		b.comment("The Overworld's and Soul Society's ambient Hollows (new 2026-10-20; " +
				"never inside the Seireitei).");
		WORLD_INTERVAL = b
				.comment("Ticks between spawn rolls.")
				.defineInRange("worldIntervalTicks", 400, 20, 12_000);
		WORLD_CHANCE = b
				.comment("Chance per player per roll; 0 turns it off.")
				.defineInRange("worldChance", 0.3, 0.0, 1.0);
		WORLD_NEARBY_CAP = b
				.comment("No roll while this many Hollows are within 96 blocks.")
				.defineInRange("worldNearbyCap", 2, 0, 64);
		WORLD_WIDE_PER_PLAYER = b
				.comment("Hollows allowed within 256 blocks, per player there.")
				.defineInRange("worldWidePerPlayer", 3, 0, 64);
		WORLD_WIDE_MAX = b
				.comment("And never more than this within 256 blocks.")
				.defineInRange("worldWideMax", 10, 0, 256);
		b.pop();

		b.push("modes");
		MODE_DRAIN = b
				.comment("Multiplier on how fast the Mode meter drains while a mode (Bankai, Vollstandig,",
						"Resurreccion and the like) is out. 1 = 1 point a second, 0 = no drain.")
				.defineInRange("drainMultiplier", 1.0, 0.0, 10.0);
		b.pop();

		b.push("statScaling");
		ZANJUTSU_SCALING = b
				.comment("Multiplier on the damage players gain from Zanjutsu (sword moves). 1 = normal.")
				.defineInRange("zanjutsuDamage", 1.0, 0.0, 10.0);
		KIDO_SCALING = b
				.comment("Multiplier on how much players' Kido stat scales Kido damage. 1 = normal.")
				.defineInRange("kidoDamage", 1.0, 0.0, 10.0);
		b.pop();

		b.push("orders");
		b.comment("How often order-board tasks arrive; the defaults are the game's behaviour before these keys.");
		orderBoard(b, "denreishinki", "Shinigami Denreishinki orders", DENREISHINKI_ORDERS, 0);
		orderBoard(b, "daten", "Quincy Daten directives", DATEN_ORDERS, 1);
		orderBoard(b, "decrees", "Arrancar Las Noches decrees (the ones the story arcs post by hand are not " +
				"on this timer)", DECREE_ORDERS, 2);
		b.pop();

		// Every define must run before build, so the static fields are only assigned inside this
		// block.
		SPEC = b.build();
	}

	private BleachServerConfig() {
	}

	public static void register(ModContainer container) {
		container.registerConfig(ModConfig.Type.SERVER, SPEC, "bleachcraft-server.toml");
	}

	// Reads fall back to the spec's default while the config is not loaded.

	private static double get(ModConfigSpec.DoubleValue v) {
		// The spec can be read before the server config loads, for example in early code paths. In
		// that case the declared default is returned instead of calling get on an unloaded value.
		return SPEC.isLoaded() ? v.get() : v.getDefault();
	}

	private static boolean get(ModConfigSpec.BooleanValue v) {
		return SPEC.isLoaded() ? v.get() : v.getDefault();
	}

	private static int get(ModConfigSpec.IntValue v) {
		return SPEC.isLoaded() ? v.get() : v.getDefault();
	}

	// --- Souls ------------------------------------------------------------

	/** Whether carried souls drop when the carrier dies. */
	public static boolean soulsLostOnDeath() {
		return get(SOULS_LOST_ON_DEATH);
	}

	/** How many of the carried souls to drop on death. */
	public static long soulsLostOnDeath(long carried) {
		return lostShare(carried, get(SOULS_LOSS_PERCENT));
	}

	/** The death drop's arithmetic, pure: the percentage comes from config
	 *  and must survive a bad value. 100 or more takes everything (and so
	 *  never takes more than is carried), 0 or less takes nothing, anything in
	 *  between takes the rounded-up share. */
	static long lostShare(long carried, int percent) {
		if (carried <= 0) return 0;
		if (percent >= 100) return carried;
		if (percent <= 0) return 0;
		// The ceil rounds any nonzero share up, so 1 percent of 50 souls drops 1 rather than 0.5
		// rounding to 0; 33 percent of 10 is 3.3, which becomes 4. The min guards against the
		// double product landing a hair above carried for very large counts.
		return Math.min(carried, (long) Math.ceil(carried * (percent / 100.0)));
	}

	// --- Players ----------------------------------------------------------

	/** 0 in the file means no cap, mirroring the "0 = none" the other knobs
	 *  already use. */
	public static int levelCap() {
		int cap = get(LEVEL_CAP);
		return cap <= 0 ? Integer.MAX_VALUE : cap;
	}

	public static int scaleCooldownTicks(int ticks) {
		double m = get(COOLDOWN_MULTIPLIER);
		// A multiplier of exactly 1 skips the double round-trip, so large tick counts come back
		// bit-for-bit. Negative input always yields 0 here, unlike scale, which passes negatives
		// through.
		return ticks <= 0 || m == 1.0 ? Math.max(0, ticks)
				: (int) Math.max(0, Math.round(ticks * m));
	}

	public static double reiryokuRegenMultiplier() {
		return get(REIRYOKU_REGEN);
	}

	public static double pvpDamageMultiplier() {
		return get(PVP_DAMAGE);
	}

	/** Ticks a player takes no damage after a respawn, 0 when off. */
	public static int respawnProtectionTicks() {
		// Seconds become ticks at 20 per second; the range of 0..120 keeps this at 2400 or less.
		return get(RESPAWN_PROTECTION) * 20;
	}

	/** The permission check for /skip quest on yourself, by configured level
	 *  (2 and any other value: gamemasters). */
	public static PermissionCheck skipQuestPermission() {
		return switch (get(SKIP_QUEST_PERMISSION)) {
			case 0 -> Commands.LEVEL_ALL;
			case 1 -> Commands.LEVEL_MODERATORS;
			case 3 -> Commands.LEVEL_ADMINS;
			case 4 -> Commands.LEVEL_OWNERS;
			// Any value outside 0, 1, 3 and 4 lands here, so the spec's 0..4 range is the only
			// thing distinguishing 2 from a bad value.
			default -> Commands.LEVEL_GAMEMASTERS;
		};
	}

	// --- Modes ------------------------------------------------------------

	public static double modeDrain() {
		return get(MODE_DRAIN);
	}

	// --- Orders -----------------------------------------------------------

	public static double zanjutsuScaling() {
		return get(ZANJUTSU_SCALING);
	}

	/** The cadence for a board, or {@link OrderRules.Cadence#DEFAULT} for a
	 *  faction that has no board. */
	public static OrderRules.Cadence orderCadence(FactionIdentity.Faction faction) {
		ModConfigSpec.IntValue[] t = switch (faction) {
			case SHINIGAMI -> DENREISHINKI_ORDERS;
			case QUINCY -> DATEN_ORDERS;
			case HOLLOW -> DECREE_ORDERS;
			default -> null;
		};
		if (t == null) return OrderRules.Cadence.DEFAULT;
		ModConfigSpec.DoubleValue[] emergencies = ORDER_EMERGENCY;
		// The index must match the emergency slot each board was given in orderBoard (0 for
		// denreishinki, 1 for daten, 2 for decrees). Reordering either mapping on its own pairs a
		// board with another faction's chance.
		double emergency = get(emergencies[switch (faction) {
			case QUINCY -> 1;
			case HOLLOW -> 2;
			default -> 0;
		}]);
		// Seconds become ticks at 20 per second, widened to long first. For example, the default
		// 240-second interval becomes 4800 ticks.
		return new OrderRules.Cadence(get(t[0]) * 20L, get(t[1]) * 20L, get(t[2]) * 20L,
				get(t[3]), emergency);
	}

	// --- Stat scaling -----------------------------------------------------

	public static double kidoScaling() {
		return get(KIDO_SCALING);
	}

	// --- Ambient Hollows --------------------------------------------------

	/** The shape of one dimension's ambient field. */
	public record AmbientHollows(int interval, double chance, int nearbyCap, int widePerPlayer, int wideMax) {
	}

	/** Hueco Mundo's field when {@code hueco}, else the rest of the world's
	 *  (Overworld and Soul Society). */
	public static AmbientHollows ambientHollows(boolean hueco) {
		return hueco
				? new AmbientHollows(get(HUECO_INTERVAL), get(HUECO_CHANCE), get(HUECO_NEARBY_CAP),
						get(HUECO_WIDE_PER_PLAYER), get(HUECO_WIDE_MAX))
				: new AmbientHollows(get(WORLD_INTERVAL), get(WORLD_CHANCE), get(WORLD_NEARBY_CAP),
						get(WORLD_WIDE_PER_PLAYER), get(WORLD_WIDE_MAX));
	}

	/** The quiet-break window in ticks, ordered so a min above the max, a
	 *  typo, still reads as a range. */
	public static int[] huecoQuietBreakTicks() {
		int min = get(HUECO_BREAK_MIN);
		int max = get(HUECO_BREAK_MAX);
		// The lower bound is the smaller of the two values, but the upper bound is always the max
		// key. With min 12 and max 4 the window is 80..80 ticks, and with max 0 both ends are 0,
		// which is what switches the break off.
		return new int[] {Math.min(min, max) * 20, max * 20};
	}

	// --- Spawn control ----------------------------------------------------

	/** Whether natural Hollow spawns are on in this dimension; dimensions
	 *  without their own key always allow them. */
	public static boolean hollowSpawnsEnabled(ResourceKey<net.minecraft.world.level.Level> dimension) {
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) return get(HOLLOWS_SOUL_SOCIETY);
		if (BleachDimensions.SILBERN.equals(dimension)) return get(HOLLOWS_SILBERN);
		if (BleachDimensions.HUECO_MUNDO.equals(dimension)) return get(HOLLOWS_HUECO_MUNDO);
		return true;
	}

	/** @return whether this entity is one of the Hollow entity classes */
	public static boolean isHollowMob(Entity entity) {
		return entity instanceof AbstractStaticHollowEntity
				|| entity instanceof ProceduralHollowEntity.CustomEntity
				|| entity instanceof SpiderHollowEntity
				|| entity instanceof AcidwireEntity
				|| entity instanceof FishboneDEntity;
	}

	/** Cancels unwanted natural Hollow spawns during finalize-spawn. */
	public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
		EntitySpawnReason reason = event.getSpawnType();
		// Only natural and chunk-generation spawns are filtered here; spawner, command and
		// structure spawns always pass.
		if (reason != EntitySpawnReason.NATURAL && reason != EntitySpawnReason.CHUNK_GENERATION)
			return;
		if (isHollowMob(event.getEntity())
				&& (!hollowSpawnsEnabled(event.getLevel().getLevel().dimension())
						|| hollowFreeZone(event.getLevel().getLevel().dimension(), event.getX(), event.getZ())))
			event.setSpawnCancelled(true);
	}

	// Radii around the origin inside which natural Hollow spawns are cancelled.
	public static final double SEIREITEI_NO_HOLLOWS_RADIUS = 1268;
	public static final double SILBERN_NO_HOLLOWS_RADIUS = 1577;

	/** Whether the point lies inside the hollow-free circle around the origin
	 *  of Silbern or Soul Society. */
	public static boolean hollowFreeZone(ResourceKey<Level> dimension, double x, double z) {
		// This compares squared distances to avoid a square root. A point exactly on the radius
		// counts as outside the zone.
		double d2 = x * x + z * z;
		if (BleachDimensions.SILBERN.equals(dimension)) return d2 < SILBERN_NO_HOLLOWS_RADIUS * SILBERN_NO_HOLLOWS_RADIUS;
		if (BleachDimensions.SOUL_SOCIETY.equals(dimension)) return d2 < SEIREITEI_NO_HOLLOWS_RADIUS * SEIREITEI_NO_HOLLOWS_RADIUS;
		return false;
	}

	// --- Scaled souls reward sink ---------------------------------------------
	/** Where a soul gain comes from; each source has its own multiplier. */
	public enum SoulsSource {KILLS, QUESTS, ITEMS}

	/** The effective multiplier for a source: its own knob, or the single
	 *  gainMultiplier when left at {@link #INHERIT}. A -1 typed by hand
	 *  inherits too. */
	public static double soulsMultiplier(SoulsSource source) {
		ModConfigSpec.DoubleValue own = switch (source) {
			case KILLS -> SOULS_KILLS;
			case QUESTS -> SOULS_QUESTS;
			case ITEMS -> SOULS_ITEMS;
		};
		return resolveMultiplier(get(own), get(SOULS_GAIN));
	}

	/** A configured multiplier, resolved: a negative or non-finite value
	 *  inherits the legacy multiplier, and a non-finite legacy value falls
	 *  back to 1 rather than silently zeroing souls. The result is never
	 *  negative. */
	static double resolveMultiplier(double own, double legacy) {
		// The sign test runs before the finite check, so negative infinity also inherits. NaN
		// compares false with 0 and is caught only by the isFinite half.
		double m = own < 0 || !Double.isFinite(own) ? legacy : own;
		if (!Double.isFinite(m)) m = 1;
		// Reached only with a finite value; a negative legacy, which the spec's range keeps out,
		// would still end up at 0 here.
		return Math.max(0, m);
	}

	public static long scaleSouls(SoulsSource source, long souls) {
		return scale(souls, soulsMultiplier(source));
	}

	/** Shared arithmetic for the grant paths: 0 and negative passes through so
	 *  "no grant" stays no grant, and m=1 is identity without a rounding
	 *  round-trip. The scaled result is floored at 0. */
	static long scale(long souls, double m) {
		// Negative amounts come back unchanged rather than being floored at 0, so a caller passing
		// a debit gets that debit back unscaled.
		if (souls <= 0 || m == 1) return souls;
		// Math.round on a double gives a long and saturates at Long.MAX_VALUE, so a huge grant
		// times 100 caps there instead of wrapping. For example, 7 souls at 0.5 gives 3.5, which
		// rounds to 4.
		return Math.max(0, Math.round(souls * m));
	}

	// Per-source shortcuts for the call sites.
	public static long scaleKillSouls(long souls) {
		return scaleSouls(SoulsSource.KILLS, souls);
	}

	public static long scaleQuestSouls(long souls) {
		return scaleSouls(SoulsSource.QUESTS, souls);
	}

	public static long scaleItemSouls(long souls) {
		return scaleSouls(SoulsSource.ITEMS, souls);
	}

	/** @deprecated Scales by the quest multiplier; use the method for the
	 *  gain's own source instead. */
	@Deprecated
	public static long scaleSoulsGain(long souls) {
		return scaleQuestSouls(souls);
	}
}
