package net.mcreator.bleachcraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.reroll.RarityConfig;
import net.mcreator.bleachcraft.reroll.RarityProfile;
import net.mcreator.bleachcraft.reroll.RerollRarity;
import net.mcreator.bleachcraft.reroll.UniqueClanRegistry;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.minecraft.server.level.ServerPlayer;

/**
 * Race-specific clan pools + tier-weighted rerolls. Shinigami, Quincy and
 * Hollow each get their own pool and stat bonuses; any other non-human race
 * uses the Shinigami pool.
 *
 * Tier weights come from the server's rarity profile ({@link RarityConfig});
 * unique clans are gated by {@link UniqueClanRegistry} (one holder at a time).
 */
public final class ClanSystem {
    private ClanSystem() {
    }

    /**
     * defensePct is a percentage. The other fields are flat stat points, and zero fields are
     * skipped when applied.
     */
    private record Bonus(double defensePct, int rei, int zanjutsu, int kido, int speed) {
    }

    // ---- Clan pools ----
    private static final String[] SHARED_UNIQUE = {"Tommo"};

    private static final String[] SHI_MYTHICAL = {"Kubo"};
    private static final String[] SHI_LEGENDARY = {"Yamamoto", "Urahara"};
    private static final String[] SHI_EPIC = {"Shihouin", "Hyosube", "Ise"};
    private static final String[] SHI_RARE = {"Kyoraku", "Hirako", "Kurotsuchi", "Kuchiki", "Azashiro", "Fon"};
    private static final String[] SHI_UNCOMMON = {"Hitsugaya", "Ukitake", "Shiba", "Matsumoto", "Abarai"};
    private static final String[] SHI_COMMON = {"Hisagi", "Iba", "Kira", "Kuna", "Hinamori"};

    private static final String[] QUI_MYTHICAL = {"Bach"};
    private static final String[] QUI_LEGENDARY = {"Haschwalth", "Ishida"};
    private static final String[] QUI_EPIC = {"Kurosaki", "Valkyrie", "Barro"};
    private static final String[] QUI_RARE = {"Nodt", "Catnipp", "Le Vaar", "Deslock", "Masculine", "Basterbine"};
    private static final String[] QUI_UNCOMMON = {"Katagiri", "Najahkoop", "Guizbatt", "Kleich", "Domino"};
    private static final String[] QUI_COMMON = {"Opie", "Weizol", "Waccabrada", "McAllon", "Lamperd"};

    private static final String[] HOL_MYTHICAL = {"Ikomikidomoe"};
    private static final String[] HOL_LEGENDARY = {"Starrk", "Jaegerjaquez"};
    private static final String[] HOL_EPIC = {"Louisenbarn", "Cifer", "Odelschwanck"};
    private static final String[] HOL_RARE = {"Paramia", "Harribel", "Rureaux", "Granz", "Gilga", "Gingerbuck"};
    private static final String[] HOL_UNCOMMON = {"Apacci", "Mila Rose", "Chelute", "Antenor", "Aivirrne"};
    private static final String[] HOL_COMMON = {"Ebern", "Friegen", "Liones", "Rinker", "Calius"};

    private static final Map<String, Bonus> BONUSES = new HashMap<>();
    /**
     * Insertion order is kept, so getAllClanNames and name resolution see the shared unique first,
     * then Shinigami, Quincy and Hollow tiers.
     */
    private static final Map<String, RerollRarity> CLAN_RARITY = new LinkedHashMap<>();

    static {
        // Shared unique clan first.
        mapRarity(SHARED_UNIQUE, RerollRarity.UNIQUE);
        // Bonus keys must be spelled exactly as in the pool arrays, because lookups go through the
        // canonical pool name. COMMON clans have no entry and read as all zeros.
        BONUSES.put("Tommo", new Bonus(10, 30, 30, 0, 0));

        mapRarity(SHI_MYTHICAL, RerollRarity.MYTHICAL);
        BONUSES.put("Kubo", new Bonus(5, 15, 15, 0, 0));

        mapRarity(SHI_LEGENDARY, RerollRarity.LEGENDARY);
        BONUSES.put("Yamamoto", new Bonus(2, 0, 15, 0, 0));
        BONUSES.put("Urahara", new Bonus(0, 25, 0, 0, 0));

        mapRarity(SHI_EPIC, RerollRarity.EPIC);
        BONUSES.put("Hyosube", new Bonus(2, 15, 0, 0, 0));
        BONUSES.put("Ise", new Bonus(0, 5, 0, 25, 0));
        BONUSES.put("Shihouin", new Bonus(2, 0, 0, 0, 15));

        mapRarity(SHI_RARE, RerollRarity.RARE);
        BONUSES.put("Kyoraku", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Hirako", new Bonus(0, 0, 5, 0, 0));
        BONUSES.put("Kurotsuchi", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Kuchiki", new Bonus(0, 0, 5, 0, 0));
        BONUSES.put("Azashiro", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Fon", new Bonus(0, 0, 0, 0, 5));

        mapRarity(SHI_UNCOMMON, RerollRarity.UNCOMMON);
        BONUSES.put("Hitsugaya", new Bonus(0, 3, 0, 0, 0));
        BONUSES.put("Ukitake", new Bonus(0, 0, 0, 3, 0));
        BONUSES.put("Shiba", new Bonus(0, 0, 3, 0, 0));
        BONUSES.put("Matsumoto", new Bonus(0, 0, 0, 0, 3));
        BONUSES.put("Abarai", new Bonus(0, 0, 3, 0, 0));

        mapRarity(SHI_COMMON, RerollRarity.COMMON); // no bonus

        mapRarity(QUI_MYTHICAL, RerollRarity.MYTHICAL);
        BONUSES.put("Bach", new Bonus(5, 15, 15, 0, 0));

        mapRarity(QUI_LEGENDARY, RerollRarity.LEGENDARY);
        BONUSES.put("Haschwalth", new Bonus(2, 0, 15, 0, 0));
        BONUSES.put("Ishida", new Bonus(2, 15, 0, 0, 0));

        mapRarity(QUI_EPIC, RerollRarity.EPIC);
        BONUSES.put("Kurosaki", new Bonus(2, 15, 0, 0, 0));
        BONUSES.put("Valkyrie", new Bonus(2, 0, 5, 0, 10));
        BONUSES.put("Barro", new Bonus(0, 10, 0, 15, 0));

        mapRarity(QUI_RARE, RerollRarity.RARE);
        BONUSES.put("Nodt", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Catnipp", new Bonus(0, 0, 5, 0, 0));
        BONUSES.put("Le Vaar", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Deslock", new Bonus(0, 0, 5, 0, 0));
        BONUSES.put("Masculine", new Bonus(0, 0, 0, 0, 5));
        BONUSES.put("Basterbine", new Bonus(0, 5, 0, 0, 0));

        mapRarity(QUI_UNCOMMON, RerollRarity.UNCOMMON);
        BONUSES.put("Katagiri", new Bonus(0, 3, 0, 0, 0));
        BONUSES.put("Najahkoop", new Bonus(0, 0, 0, 3, 0));
        BONUSES.put("Guizbatt", new Bonus(0, 0, 3, 0, 0));
        BONUSES.put("Kleich", new Bonus(0, 0, 0, 0, 3));
        BONUSES.put("Domino", new Bonus(0, 3, 0, 0, 0));

        mapRarity(QUI_COMMON, RerollRarity.COMMON);

        mapRarity(HOL_MYTHICAL, RerollRarity.MYTHICAL);
        BONUSES.put("Ikomikidomoe", new Bonus(5, 15, 15, 0, 0));

        mapRarity(HOL_LEGENDARY, RerollRarity.LEGENDARY);
        BONUSES.put("Starrk", new Bonus(2, 0, 15, 0, 0));
        BONUSES.put("Jaegerjaquez", new Bonus(2, 0, 0, 0, 15));

        mapRarity(HOL_EPIC, RerollRarity.EPIC);
        BONUSES.put("Louisenbarn", new Bonus(2, 15, 0, 0, 0));
        BONUSES.put("Cifer", new Bonus(2, 0, 0, 15, 0));
        BONUSES.put("Odelschwanck", new Bonus(3, 5, 0, 0, 0));

        mapRarity(HOL_RARE, RerollRarity.RARE);
        BONUSES.put("Paramia", new Bonus(0, 0, 5, 0, 0));
        BONUSES.put("Harribel", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Rureaux", new Bonus(0, 0, 5, 0, 0));
        BONUSES.put("Granz", new Bonus(0, 5, 0, 0, 0));
        BONUSES.put("Gilga", new Bonus(0, 0, 0, 0, 5));
        BONUSES.put("Gingerbuck", new Bonus(0, 5, 0, 0, 0));

        mapRarity(HOL_UNCOMMON, RerollRarity.UNCOMMON);
        BONUSES.put("Apacci", new Bonus(0, 0, 0, 0, 3));
        BONUSES.put("Mila Rose", new Bonus(0, 0, 3, 0, 0));
        BONUSES.put("Chelute", new Bonus(0, 0, 0, 3, 0));
        BONUSES.put("Antenor", new Bonus(0, 0, 3, 0, 0));
        BONUSES.put("Aivirrne", new Bonus(0, 3, 0, 0, 0));

        mapRarity(HOL_COMMON, RerollRarity.COMMON);
    }

    private static void mapRarity(String[] names, RerollRarity r) {
        for (String n : names)
            CLAN_RARITY.put(n, r);
    }

    // ================= Lookups =================

    private static String normalize(String race) {
        // ROOT locale keeps lowercasing independent of the server locale. A null race becomes "",
        // which falls into the Shinigami pool.
        return race == null ? "" : race.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static Map<RerollRarity, String[]> tiersFor(String raceRaw) {
        String r = normalize(raceRaw);
        Map<RerollRarity, String[]> t = new EnumMap<>(RerollRarity.class);
        // Every race shares the same UNIQUE tier. EnumMap iterates in ordinal order, whatever
        // order the puts happen in.
        t.put(RerollRarity.UNIQUE, SHARED_UNIQUE);
        if ("quincy".equals(r)) {
            put(t, QUI_MYTHICAL, QUI_LEGENDARY, QUI_EPIC, QUI_RARE, QUI_UNCOMMON, QUI_COMMON);
        } else if ("hollow".equals(r) || r.contains("arrancar")) {
            put(t, HOL_MYTHICAL, HOL_LEGENDARY, HOL_EPIC, HOL_RARE, HOL_UNCOMMON, HOL_COMMON);
        } else {
            put(t, SHI_MYTHICAL, SHI_LEGENDARY, SHI_EPIC, SHI_RARE, SHI_UNCOMMON, SHI_COMMON);
        }
        return t;
    }

    private static void put(Map<RerollRarity, String[]> t, String[] m, String[] l, String[] e, String[] r, String[] u,
            String[] c) {
        t.put(RerollRarity.MYTHICAL, m);
        t.put(RerollRarity.LEGENDARY, l);
        t.put(RerollRarity.EPIC, e);
        t.put(RerollRarity.RARE, r);
        t.put(RerollRarity.UNCOMMON, u);
        t.put(RerollRarity.COMMON, c);
    }

    /**
     * A substring test on the normalized race: any race containing "human" skips clans, and a null
     * race rolls one.
     */
    public static boolean rollsClan(String raceRaw) {
        // Every race except a human one rolls a clan.
        return !normalize(raceRaw).contains("human");
    }

    public static boolean canRollClan(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        return vars != null && rollsClan(vars.Race);
    }

    public static boolean isCurrentClanLegendOrMyth(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        return vars != null && rarityOf(vars.Clan).ordinal() >= RerollRarity.LEGENDARY.ordinal();
    }

    // ================= Re-roll shortcut =================

    static final long CONFIRM_WINDOW_TICKS = 120L;
    /**
     * Stored in persistent NBT. The 120-tick window is 6 s at 20 ticks per second, matching the
     * "6s" in the message.
     */
    static final String NBT_CONFIRM_UNTIL = "bc_clan_rr_confirm_until";

    /**
     * Double-confirm guard for re-rolling a clan whose rarity asks for
     * confirmation. Returns true immediately when no confirmation is needed;
     * returns false (with a warning) on the first attempt and true on a re-use
     * within the window.
     */
    public static boolean ensureConfirmationOrReady(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = variables(player);
        if (vars == null)
            return false;
        RerollRarity r = rarityOf(vars.Clan);
        if (!r.confirmsReroll())
            return true;
        long now = player.level().getGameTime();
        long until = player.getPersistentData().getLongOr(NBT_CONFIRM_UNTIL, 0L);
        // A missing key reads as 0, which opens a window. A use on the exact tick `until` still
        // counts as inside the window.
        if (until < now) {
            player.getPersistentData().putLong(NBT_CONFIRM_UNTIL, now + CONFIRM_WINDOW_TICKS);
            String extra = (r == RerollRarity.UNIQUE) ? " It frees " + vars.Clan + " for others." : "";
            player.sendOverlayMessage(net.minecraft.network.chat.Component.literal("You have a " + r.display()
                    + " clan (" + vars.Clan + ")." + extra
                    + " Use again within 6s to reroll."));
            return false;
        }
        // Consumed on success, so the next reroll of a confirming rarity needs two uses again.
        player.getPersistentData().remove(NBT_CONFIRM_UNTIL);
        return true;
    }

    /**
     * Re-roll the player's clan with the standard overlay feedback: rolls the
     * rarity weights for the player's race and applies the result.
     */
    public static void rerollClan(ServerPlayer player) {
        rerollClan(player, true);
    }

    /** Silent overload for programmatic callers: no overlay message. */
    public static void rerollClanSilent(ServerPlayer player) {
        rerollClan(player, false);
    }

    /** All clan names across every pool. */
    public static java.util.Set<String> getAllClanNames() {
        // A read-only view of the live key set, in insertion order.
        return java.util.Collections.unmodifiableSet(CLAN_RARITY.keySet());
    }

    /** Clan names a given race can roll (Shinigami, Quincy, or Hollow pool). */
    public static java.util.List<String> getClanNamesForRace(String race) {
        return getClanPoolForRace(race);
    }

    // ----- Case-insensitive clan name resolution -----

    /**
     * Resolve user-typed/pass-through clan text to the canonical registered
     * name, or {@code null} if it isn't a known clan. Case-insensitive; trims
     * the input.
     */
    public static String getCanonicalClanName(String anyCase) {
        if (anyCase == null)
            return null;
        String trimmed = anyCase.trim();
        if (trimmed.isEmpty())
            return null;
        // Linear scan in LinkedHashMap insertion order. Names are assumed unique across pools,
        // since mapRarity would overwrite a duplicate's rarity.
        for (String k : CLAN_RARITY.keySet()) {
            if (k.equalsIgnoreCase(trimmed))
                return k;
        }
        return null;
    }

    /**
     * Like {@link #getCanonicalClanName} but falls back to the raw input when
     * the value isn't a known clan.
     */
    public static String getCanonicalClanNameOrInput(String anyCase) {
        String canonical = getCanonicalClanName(anyCase);
        return canonical == null ? anyCase : canonical;
    }

    /**
     * Set a player's clan by name (case-insensitive). Returns true iff the name
     * resolves to a known clan and the set was applied.
     */
    public static boolean setClanByName(ServerPlayer player, String anyCaseClan) {
        return setClanByName(player, anyCaseClan, true);
    }

    /** Silent overload for programmatic callers: no overlay message. */
    public static boolean setClanByNameSilent(ServerPlayer player, String anyCaseClan) {
        return setClanByName(player, anyCaseClan, false);
    }

    // ----- Read helpers -----

    /** Defense bonus % for a clan (0 if none). */
    public static double getClanDefenseBonusPct(String clanName) {
        Bonus b = bonusFor(clanName);
        return b == null ? 0.0 : b.defensePct;
    }

    /** A clan's rarity name, e.g. "LEGENDARY". */
    public static String getClanRarityName(String clanName) {
        return rarityOf(clanName).name();
    }

    /**
     * A clan's rarity enum; unknown clans count as COMMON.
     * {@link #getClanRarityName} remains for string consumers.
     */
    public static RerollRarity rarityOf(String clanName) {
        // Unknown, empty and null names all default to COMMON, so callers never get null.
        return CLAN_RARITY.getOrDefault(getCanonicalClanNameOrInput(clanName), RerollRarity.COMMON);
    }

    // ================= Weighted re-roll =================

    /** Full pool for a race (all tiers), best first. */
    public static java.util.List<String> getClanPoolForRace(String raceRaw) {
        java.util.List<String> all = new java.util.ArrayList<>();
        for (String[] tier : tiersFor(raceRaw).values())
            java.util.Collections.addAll(all, tier);
        // Best-first order regardless of map insertion order (UNIQUE first).
        all.sort((a, b) -> rarityOf(b).compareTo(rarityOf(a)));
        return java.util.Collections.unmodifiableList(all);
    }

    public static java.util.List<String> getClansInTier(String raceRaw, RerollRarity rarity) {
        String[] tier = tiersFor(raceRaw).get(rarity);
        // List.of copies the array into an immutable list. A tier missing from the map gives an
        // empty list.
        return tier == null ? java.util.List.of() : java.util.List.of(tier);
    }

    /** True if {@code anyCaseClan} is the shared cross-race unique. */
    public static boolean isShared(String anyCaseClan) {
        String c = getCanonicalClanNameOrInput(anyCaseClan);
        for (String s : SHARED_UNIQUE)
            if (s.equals(c))
                return true;
        return false;
    }

    /**
     * Pool key for a clan, defaulting a SHARED clan to its Shinigami flavor. Prefer
     * the two-arg overload for Quincy/Hollow owners so the shared clan follows them.
     */
    public static String getClanPoolIdForClan(String anyCaseClan) {
        return getClanPoolIdForClan(anyCaseClan, "shinigami");
    }

    /**
     * Pool key for a clan. A SHARED clan follows the roller's race
     * (<code>quincy</code>/<code>hollow</code>, otherwise <code>shinigami</code>).
     * Race-exclusive clans resolve to their own pool regardless of roller.
     */
    public static String getClanPoolIdForClan(String anyCaseClan, String rollerRace) {
        String c = getCanonicalClanNameOrInput(anyCaseClan);
        if (isShared(c)) {
            String r = normalize(rollerRace);
            if ("quincy".equals(r))
                return "quincy";
            return ("hollow".equals(r) || r.contains("arrancar")) ? "hollow" : "shinigami";
        }
        // Pools are rebuilt on every call. A name found in no pool, known or not, resolves to
        // "shinigami".
        if (getClanPoolForRace("quincy").contains(c))
            return "quincy";
        if (getClanPoolForRace("hollow").contains(c))
            return "hollow";
        return "shinigami";
    }

    /** A clan's FLAT zanjutsu bonus from the ledger (0 if none). */
    public static int getClanFlatZan(String anyCaseClan) {
        Bonus b = bonusFor(anyCaseClan);
        return b == null ? 0 : b.zanjutsu;
    }

    // ----- Flat clan-stat ledger readers -----

    /** A clan's FLAT reiatsu bonus from the ledger (0 if none). */
    public static int getClanFlatRei(String anyCaseClan) {
        Bonus b = bonusFor(anyCaseClan);
        return b == null ? 0 : b.rei;
    }

    /** A clan's FLAT kido bonus from the ledger (0 if none). */
    public static int getClanFlatKido(String anyCaseClan) {
        Bonus b = bonusFor(anyCaseClan);
        return b == null ? 0 : b.kido;
    }

    /** A clan's FLAT speed bonus from the ledger (0 if none). */
    public static int getClanFlatSpeed(String anyCaseClan) {
        Bonus b = bonusFor(anyCaseClan);
        return b == null ? 0 : b.speed;
    }

    /** Flat zanjutsu bonus for clans that carried a legacy bonus (0 otherwise). */
    public static int getLegacyClanFlatZan(String anyCaseClan) {
        return hadLegacyBonus(anyCaseClan) ? getClanFlatZan(anyCaseClan) : 0;
    }

    /** Flat kido bonus for clans that carried a legacy bonus (0 otherwise). */
    public static int getLegacyClanFlatKido(String anyCaseClan) {
        return hadLegacyBonus(anyCaseClan) ? getClanFlatKido(anyCaseClan) : 0;
    }

    /**
     * Applies an Uncommon clan's flat bonuses once more. Returns true if the
     * player's clan is Uncommon and the bonus was applied.
     */
    public static boolean grantRemakeBonus(BleachcraftModVariables.PlayerVariables vars) {
        if (vars != null && vars.Clan != null && rarityOf(vars.Clan) == RerollRarity.UNCOMMON) {
            // Adds on top of the bonus already granted at clan set, so each call stacks another
            // copy. Nothing is normalized or synced here.
            applyClanBonus(vars, vars.Clan, 1);
            return true;
        }
        return false;
    }

    /** Legacy bonuses belong to every rarity except Uncommon and Unique. */
    private static boolean hadLegacyBonus(String anyCaseClan) {
        RerollRarity r = rarityOf(anyCaseClan);
        return r != RerollRarity.UNCOMMON && r != RerollRarity.UNIQUE;
    }

    // ----- Tier picking (pure; rarity config drives the weights) -----

    /** Sum of the clan-tier weights over every rarity. */
    public static int totalTierWeight(net.mcreator.bleachcraft.reroll.RarityProfile p) {
        int t = 0;
        for (RerollRarity r : RerollRarity.values())
            t += Math.max(0, net.mcreator.bleachcraft.reroll.RarityConfig.clanTierWeight(p, r));
        return t;
    }

    /**
     * Map a roll in [0, totalTierWeight) to a tier. If {@code uniqueFree} is false
     * (the shared unique is taken) a UNIQUE hit is consumed to COMMON so its weight
     * is never stranded and the math still sums to the total.
     */
    public static RerollRarity tierFor(int roll, net.mcreator.bleachcraft.reroll.RarityProfile p, boolean uniqueFree) {
        int acc = 0;
        // Walks the constants from last to first, so the highest-ordinal tier takes the lowest
        // rolls. With hypothetical weights of 2 for the last constant and 8 for the one before it,
        // rolls 0–1 land on the last constant, rolls 2–9 on the one before, and so on down the
        // enum.
        for (int i = RerollRarity.values().length - 1; i >= 0; i--) {
            RerollRarity r = RerollRarity.values()[i];
            // Negative weights are clamped to 0 exactly as in totalTierWeight. The running sum
            // then ends at that total, and every roll below it maps to some tier.
            acc += Math.max(0, net.mcreator.bleachcraft.reroll.RarityConfig.clanTierWeight(p, r));
            if (roll < acc)
                return (r == RerollRarity.UNIQUE && !uniqueFree) ? RerollRarity.COMMON : r;
        }
        // Only reached when the roll is at or past the total, for example roll 0 when every weight
        // is 0.
        return RerollRarity.COMMON;
    }

    /** Pick a clan for {@code race} by tier with a roll in [0, totalTierWeight). */
    static String pickClanForRace(String race, net.mcreator.bleachcraft.reroll.RarityProfile p,
            UniqueClanRegistry reg, int roll) {
        boolean uniqueFree = false;
        for (String u : SHARED_UNIQUE)
            uniqueFree |= (reg == null || reg.isFree(u));
        RerollRarity tier = tierFor(roll, p, uniqueFree);
        List<String> pool = new ArrayList<>(getClansInTier(race, tier));
        if (tier == RerollRarity.UNIQUE && reg != null)
            pool.removeIf(c -> !reg.isFree(c));
        if (pool.isEmpty())
            pool = getClansInTier(race, RerollRarity.COMMON);
        return pickFrom(pool);
    }

    private static String pickFrom(List<String> pool) {
        // An empty pool gives "". Downstream that has no bonus, rarity COMMON, and is stored as
        // the clan.
        return pool.isEmpty() ? "" : pool.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(pool.size()));
    }

    // ================= Unified mutation path =================

    private static BleachcraftModVariables.PlayerVariables variables(ServerPlayer player) {
        return player == null ? null : BleachcraftModVariables.get(player);
    }

    /** Add ({@code sign}=+1) or remove ({@code sign}=-1) one clan's flat bonuses. */
    private static void applyClanBonus(BleachcraftModVariables.PlayerVariables v, String clanName, int sign) {
        Bonus b = bonusFor(clanName);
        if (b == null)
            return;
        if (b.rei != 0) {
            double delta = sign * (double) b.rei;
            v.MaxReiryoku = Math.max(0, v.MaxReiryoku + delta);
            // Reiatsu moves both max and current by the same delta. Current stays within [0, max],
            // so lowering max can cut current too.
            v.CurrentReiryoku = Math.max(0, Math.min(v.MaxReiryoku, v.CurrentReiryoku + delta));
        }
        if (b.zanjutsu != 0)
            v.Zanjutsu += sign * b.zanjutsu;
        if (b.kido != 0)
            v.Kido += sign * b.kido;
        // Clamped to [0, 100]. After a clamp, removal is not an exact inverse: 98 + 5 clamps to
        // 100, and removing 5 then leaves 95.
        if (b.speed != 0)
            v.Speed = BleachStatService.clamp(v.Speed + sign * b.speed, 0.0, 100.0);
        // Defense is only re-clamped here. defensePct is not added to it and is read separately
        // through getClanDefenseBonusPct.
        v.Defense = BleachStatService.clamp(v
                .Defense, 0.0, BleachStatService.MAX_DEFENSE_ALLOCATION);
    }

    /** One post-change point for every stat writer — delegates to the unified normalizer. */
    private static void reconcileAfterClanChange(ServerPlayer player) {
        BleachStatService.normalize(player);
    }

    /** A clan's bonus line, or null if it has no bonus / is unknown. */
    private static Bonus bonusFor(String clanName) {
        return BONUSES.get(getCanonicalClanNameOrInput(clanName));
    }

    /**
     * Internal application of a clan by name. Case-insensitive: the resolved
     * canonical name is what is stored and keyed. Returns true on a real set.
     */
    private static boolean setClanByName(ServerPlayer player, String anyCaseClan, boolean feedback) {
        if (player == null || player.level().isClientSide())
            return false;
        BleachcraftModVariables.PlayerVariables v = variables(player);
        if (v == null)
            return false;
        String newClan = getCanonicalClanName(anyCaseClan);
        if (newClan == null)
            return false; // unknown clan — refuse rather than store garbage
        String oldClan = v.Clan == null ? "" : v.Clan;
        if (!oldClan.equals(newClan)) {
            // Claim the unique FIRST (before releasing the old), so a contested
            // unique rejects without ever stripping the player's current clan.
            if (rarityOf(newClan) == RerollRarity.UNIQUE && !claimUnique(player, newClan)) {
                if (feedback)
                    player.sendOverlayMessage(
                            net.minecraft.network.chat.Component.literal(newClan + " is held by someone else."));
                return false;
            }
            // Remove the old clan's bonuses and release its unique.
            if (!oldClan.isEmpty()) {
                // Uses the stored old name, so bonuses are removed with the same canonical key
                // they were applied under.
                applyClanBonus(v, oldClan, -1);
                releaseUnique(player, oldClan);
            }
            // Apply the new clan's bonuses (+1) and store the canonical name.
            applyClanBonus(v, newClan, 1);
            v.Clan = newClan;
        }
        // Runs even when the clan is unchanged, so re-setting the same clan still normalizes,
        // syncs and reports.
        reconcileAfterClanChange(player);
        v.syncPlayerVariables(player);
        if (feedback)
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .literal("Clan set to: " + newClan + " (" + rarityOf(newClan).display() + ")"));
        return true;
    }

    /** True if a unique clan is already held by someone other than this active character. */
    public static boolean heldByOther(ServerPlayer player, String anyCaseClan) {
        UniqueClanRegistry reg = UniqueClanRegistry.get(player.level().getServer());
        UniqueClanRegistry.Holder h = reg == null ? null : reg.holderOf(anyCaseClan);
        // The match is on both player UUID and active character, so another character of the same
        // player counts as someone else.
        return h != null && !h.is(player.getUUID(), net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player));
    }

    /** Claim a unique globally for this active character; true if the claim succeeded. */
    private static boolean claimUnique(ServerPlayer player, String clan) {
        UniqueClanRegistry reg = UniqueClanRegistry.get(player.level().getServer());
        // With no registry the claim is treated as granted, so uniques are not gated at all.
        if (reg == null)
            return true;
        UUID ch = net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player);
        // The holder records UUID, active character, display name and game time at claim.
        return reg.claim(clan, UniqueClanRegistry.Holder.of(player.getUUID(), ch, player.getName().getString(),
                player.level().getGameTime()));
    }

    private static void releaseUnique(ServerPlayer player, String clan) {
        // Non-unique clans have nothing registered, so only UNIQUE names touch the registry.
        // releaseIfHeld only frees a hold owned by this player and character.
        if (rarityOf(clan) != RerollRarity.UNIQUE)
            return;
        UniqueClanRegistry reg = UniqueClanRegistry.get(player.level().getServer());
        if (reg != null)
            reg.releaseIfHeld(clan, player.getUUID(), net.mcreator.bleachcraft.souls.Souls.activeCharacterId(player));
    }

    /**
     * Re-roll the clan: remove the OLD clan's bonuses (and release its unique),
     * roll a new tier (a UNIQUE hit only counts while it's free — otherwise it
     * falls to COMMON), then claim the unique for this active character and
     * apply the NEW clan's bonuses.
     */
    private static void rerollClan(ServerPlayer player, boolean feedback) {
        if (player == null || player.level().isClientSide())
            return;
        BleachcraftModVariables.PlayerVariables v = variables(player);
        if (v == null || !rollsClan(v.Race))
            return;

        // 1) Strip the old clan's bonus + release its unique.
        String old = v.Clan == null ? "" : v.Clan;
        // The old clan is stripped and its unique released before rolling. A player's own unique
        // is therefore free again and can be rolled back.
        if (!old.isEmpty()) {
            applyClanBonus(v, old, -1);
            releaseUnique(player, old);
        }

        RarityProfile rp = RarityConfig.profile(player.level().getServer());
        UniqueClanRegistry reg = UniqueClanRegistry.get(player.level().getServer());
        // nextInt throws on a bound of 0, so an all-zero profile still rolls 0, and tierFor turns
        // that into COMMON.
        int roll = java.util.concurrent.ThreadLocalRandom.current().nextInt(Math.max(1, totalTierWeight(rp)));
        String newClan = pickClanForRace(v.Race, rp, reg, roll);
        if (rarityOf(newClan) == RerollRarity.UNIQUE && !claimUnique(player, newClan))
            newClan = pickFrom(getClansInTier(v.Race, RerollRarity.COMMON));
        applyClanBonus(v, newClan, 1);

        v.Clan = newClan;
        reconcileAfterClanChange(player);
        v.syncPlayerVariables(player);

        if (feedback)
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .literal("Your clan is now: " + newClan + " (" + rarityOf(newClan).display() + ")"));
    }

}
