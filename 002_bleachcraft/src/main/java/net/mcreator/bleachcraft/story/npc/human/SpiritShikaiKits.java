package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;

import org.jspecify.annotations.Nullable;

/// The technique kits of the arena spirits: one list of moves per bankai, each with its range, weight,
/// cooldown and, for telegraphed moves, the [ShinigamiKit.Tell] drawn before it goes off.
public final class SpiritShikaiKits {
    private SpiritShikaiKits() {}

    /// What casts a kit entry — a zanpakuto move or a kendo combo.
    public enum Source { ZANPAKUTO, KENDO }

    /// Hozukimaru's two stances.
    public static final String SPEAR = "spear";
    /**
     * Stance names compared by Ability.inForm and returned by formAfter.
     */
    public static final String SPLIT = "split";

    /// One technique a spirit can use. [tell] non-null means it is telegraphed before it goes off; [form]
    /// non-null limits it to that stance; [counter] marks a counter to a parried blow.
    public record Ability(String key, String id, Source source, double min, double max,
                          int weight, int cooldown, ShinigamiKit.@Nullable Tell tell, int gather,
                          @Nullable String form, boolean counter) {
        /**
         * Shorthand for the common case: no stance limit and not a counter.
         */
        public Ability(String key, String id, Source source, double min, double max,
                       int weight, int cooldown, ShinigamiKit.@Nullable Tell tell, int gather) {
            this(key, id, source, min, max, weight, cooldown, tell, gather, null, false);
        }

        public boolean told() {
            return tell != null;
        }

        public boolean inForm(@Nullable String now) {
            // A null or empty current stance counts as no stance at all, so every move passes;
            // kits other than Hozukimaru start at "".
            return form == null || now == null || now.isEmpty() || form.equals(now);
        }

        /// Windup in ticks: the telegraph's windup, or the gather for untelegraphed moves.
        public int windup() {
            // Telegraphed entries pass a gather of 0, since their windup comes from the tell.
            return tell != null ? tell.windup() : gather;
        }

        /// Whether `horizontal` lies within this move's range.
        public boolean fits(double horizontal) {
            // Both ends are inclusive; a foe at exactly min or max distance fits.
            return horizontal >= min && horizontal <= max;
        }
    }

    public static final int GATHER = 8;
    public static final int GATHER_CLOSE = 6;

    /// A zanpakuto move.
    private static Ability zan(String key, String id, double min, double max, int weight, int cooldown,
                               ShinigamiKit.@Nullable Tell tell, int gather) {
        return new Ability(key, id, Source.ZANPAKUTO, min, max, weight, cooldown, tell, gather);
    }

    /// A kendo combo, with the kendo caster's own cooldown.
    private static Ability kendo(String key, String id, double min, double max, int weight, int gather) {
        // Kendo entries never carry a tell, so their windup is always the gather.
        return new Ability(key, id, Source.KENDO, min, max, weight,
                net.mcreator.bleachcraft.ability.kendo.KendoCaster.cooldownTicks(id), null, gather);
    }

    /// A Hozukimaru move usable only in the given stance.
    private static Ability hozuki(String form, String move, double min, double max, int weight,
                                  ShinigamiKit.@Nullable Tell tell, int gather) {
        String id = "hozukimaru_" + move;
        return new Ability(move, id, Source.ZANPAKUTO, min, max, weight,
                net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer.cooldownTicks(id), tell, gather,
                form, false);
    }

    /// A Hozukimaru counter, usable in the split stance.
    private static Ability hozukiCounter(String move, double max) {
        String id = "hozukimaru_" + move;
        // A counter has range 0 up to `max`, weight 1, no telegraph, a gather of 6 and is tied to
        // the split stance.
        return new Ability(move, id, Source.ZANPAKUTO, 0, max, 1,
                net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer.cooldownTicks(id), null, 6,
                SPLIT, true);
    }

    private static List<Ability> hozukimaru() {
        return List.of(
                hozuki(SPEAR, "lunge", 3.5, 10.5, 3,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 1.4, 13.1, 12), 0),
                hozuki(SPEAR, "hundred_thrusts", 0.5, 3.8, 3,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 4.8, 6.7, 12), 0),
                hozuki(SPEAR, "sakero", 0.5, 3.8, 2, null, 6),
                hozuki(SPEAR, "ground_rip", 1.5, 6.0, 2,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 1.85, 6.8, 12), 0),
                hozuki(SPEAR, "vault_crash", 4.5, 10.0, 2,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 5.3, 0, 14), 0),

                hozuki(SPLIT, "tassel_leap", 3.0, 8.5, 3,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 2.4, 9.0, 12), 0),
                hozuki(SPLIT, "chain_bind", 2.0, 6.5, 3,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 1.4, 7.8, 12), 0),
                hozuki(SPLIT, "windmill", 0.5, 4.5, 2,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF, 6.5, 0, 12), 0),
                hozuki(SPLIT, "rejoin", 0.5, 3.2, 2, null, 6),
                hozukiCounter("chain_catch", 5.0));
    }

    /// The stance a move leaves behind: sakero splits the spear, rejoin restores it; anything else keeps `form`.
    public static String formAfter(Ability a, String form) {
        // A null ability leaves the stance unchanged.
        if (a == null) return form;
        if (a.id().equals("hozukimaru_sakero")) return SPLIT;
        if (a.id().equals("hozukimaru_rejoin")) return SPEAR;
        return form;
    }

    /// The starting stance: spear for Hozukimaru, "" for every other kit.
    public static String startForm(SpiritIdentity.@Nullable BankaiKit kit) {
        // Any other kit, including a null one, gets "", which inForm treats as having no stance.
        return kit == SpiritIdentity.BankaiKit.HOZUKIMARU ? SPEAR : "";
    }

    /// A Shinso move, with the NPC cooldown from the Shinso move server.
    private static Ability shinsoMove(String move, double min, double max, int weight,
                                      ShinigamiKit.@Nullable Tell tell, int gather) {
        String id = "shinso_" + move;
        // Shinso entries use the NPC-specific cooldown rather than a generic cooldownTicks.
        return zan(move, id, min, max, weight, ShinsoMovesServer.npcCooldownTicks(id), tell, gather);
    }

    private static List<Ability> shinso() {
        return List.of(
                shinsoMove("ikorose", 6.0, 18.0, 3,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 0.9, 21.0, 12), 0),
                shinsoMove("sweep", 2.0, 13.0, 3, new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CONE, 16.5, 135.0, 12), 0),
                shinsoMove("urozuki", 0.5, 6.0, 2, null, 6),
                shinsoMove("serpent", 3.0, 12.0, 2,
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CONE, 12.7, 61.0, 12), 0),
                shinsoMove("shove", 2.0, 15.0, 2, new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 1.6, 18.0, 10), 0));
    }

    private static List<Ability> zangetsu() {
        return List.of(
                zan("getsuga", "zangetsu_c", 6.0, 24.0, 3,
                        net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer.cooldownTicks("zangetsu_c", false),
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 6.5, 34.0, 12), 0),
                zan("dash_cut", "zangetsu_z", 2.0, 9.0, 3,
                        net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer.cooldownTicks("zangetsu_z", false),
                        null, 6));
    }

    private static List<Ability> hyorinmaru() {
        return List.of(
                zan("dragon", "hyorinmaru_c", 6.0, 26.0, 3,
                        net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer.cooldownTicks("hyorinmaru_c"),
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CIRCLE_TARGET, 4.0, 0.0, 14), 0),
                zan("wave", "hyorinmaru_x", 3.0, 22.0, 3,
                        net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer.cooldownTicks("hyorinmaru_x"),
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CONE, 26.0, 36.0, 14), 0),
                zan("ryusenka", "hyorinmaru_z", 2.0, 8.5, 2,
                        net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer.cooldownTicks("hyorinmaru_z"),
                        null, 6),
                zan("crescent", "hyorinmaru_r", 4.0, 24.0, 2,
                        net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer.cooldownTicks("hyorinmaru_r"),
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.LANE, 6.0, 29.0, 12), 0));
    }

    private static List<Ability> senbonzakura() {
        return List.of(
                zan("thorns", "senbonzakura_x", 4.0, 24.0, 3,
                        net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc.cooldownTicks("senbonzakura_x"),
                        null, 8),
                zan("vortex", "senbonzakura_z", 0.0, 9.0, 2,
                        net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc.cooldownTicks("senbonzakura_z"),
                        new ShinigamiKit.Tell(ShinigamiKit.Tell.Shape.CIRCLE_SELF, 14.0, 0, 22), 0)
        );
    }

    /// Kit for a spirit without a bankai: kendo combos.
    private static List<Ability> kendoFallback() {
        // No telegraphs here: each windup is the gather, 8 ticks for tobikomi and 6 for the other
        // two.
        return List.of(
                kendo("tobikomi", "tobikomi", 3.5, 9.0, 3, 8),
                kendo("thrust", "thrust", 2.0, 6.0, 2, 6),
                kendo("strike", "strike", 0.0, 5.0, 2, 6));
    }

    /// Afterimage colour per bankai.
    public static int palette(SpiritIdentity.@Nullable BankaiKit bankai) {
        // Null and NONE share the same colour.
        if (bankai == null) return 0xB0A0FF;                        // no identity: a cool lavender
        return switch (bankai) {
            case SENBONZAKURA -> 0xF3A8C6;                          // cherry-blossom pink
            case HYORINMARU -> 0xBFE8FF;                            // frost ice-blue
            case ZANGETSU -> 0xD8D8E2;                              // pale steel
            case HOZUKIMARU -> 0xFF5A48;                            // furnace orange
            case SHINSO -> 0xE8F2FF;                                // a white blade-shine
            case NONE -> 0xB0A0FF;
        };
    }

    /// The kit for a bankai; no bankai gets the kendo fallback.
    public static List<Ability> kitFor(SpiritIdentity.@Nullable BankaiKit bankai) {
        // Null and NONE both get the kendo kit, so every spirit has some kit.
        if (bankai == null) return kendoFallback();
        return switch (bankai) {
            case SENBONZAKURA -> senbonzakura();
            case HYORINMARU -> hyorinmaru();
            case ZANGETSU -> zangetsu();
            case HOZUKIMARU -> hozukimaru();
            case SHINSO -> shinso();
            case NONE -> kendoFallback();
        };
    }
}
