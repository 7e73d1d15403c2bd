/*
 * Immutable description of one NPC fighter: body stats, spacing band, chain and guard tuning, a
 * menu of moves, and optional named, boss, Quincy and Arrancar data. Kits are assembled through
 * the package-private kit() and move() factories. Builder.build turns each MoveBuilder into a Move
 * and snapshots them in insertion order. At run time a move's follow-ups come from Move.route as a
 * list of keys, and find resolves each key against the kit's own moves and then the shared
 * BUILTINS. kindOf sorts an ability name into a family by checking fixed sets and prefixes in a
 * set order, so that order decides any overlap.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One fighter's style, as data: body stats, spacing, chain and guard tuning,
 * and the menu of moves with their follow-ups. Kits are assembled through
 * {@link Builder}.
 */
public record ShinigamiKit(String id, String role, String summary, int division, String rank, List<RaceNpcGear.Outfit> outfit, double health, double speed, double knockbackResistance, double sight, double bandMin, double bandMax, int chainMin, int chainMax, int restMin, int restMax, float cutDamage, double guardChance, double parryChance, double counterChance, double flashInChance, double behindChance, int flashCooldown, int pressureHits, int gapMin, int gapMax, int reaction, double kidoCooldownScale, double lowHealthAt, int palette, List<ShinigamiKit.Move> moves, List<String> punish, List<String> guardBreak, ShinigamiKit.@Nullable Named named,
                          ShinigamiKit.@Nullable Escalation escalation, ShinigamiKit.@Nullable Adaptation adaptation,
                          boolean nonLethal, double kidoPower, List<String> afterChain,
                          ShinigamiKit.@Nullable Boss boss, ShinigamiKit.@Nullable Quincy quincy,
                          ShinigamiKit.@Nullable Arrancar arrancar) {

    /** Which family a move's ability belongs to. */
    public enum Kind { KENDO, KIDO, SPECIAL, ZANPAKUTO, BOSS, QUINCY, ARRANCAR }

    /** Strategy tags that refine what a move's {@link Move#use} means. */
    public enum Tag { CLOSER, BIND, AREA, COUNTER, BREAKER, RANGED }

    /** The situation a move is picked for. */
    public enum Use {
        /**
         * The use a MoveBuilder assigns when use() is never called.
         */
        ATTACK,
        OPENER,
        FOLLOW_UP,
        /**
         * ESCAPE and UNBIND moves come out of MoveBuilder.build armored even if armored() was
         * never called.
         */
        ESCAPE,
        GUARD_MELEE,
        GUARD_RANGED,
        LOW_HEALTH,
        SUPPORT,
        UNBIND
    }

    /** A named character: their name, title, look and weapon. */
    public record Named(String given, String surname, String title,
                        NpcLook look, Supplier<ItemStack> weapon) {
        /** The title, if any, followed by given name and surname. */
        public String displayName() { return (title.isEmpty() ? "" : title + " ") + given + " " + surname; }
    }

    /** How a fighter's stats climb during a bout. */
    public record Escalation(
            double perSecond,
            double perHitTaken,
            double perHitLanded,
            double tempo,
            double damage,
            double guard,
            double speed,
            List<Double> surges
    ) {
        /**
         * Copying the list keeps later edits to the caller's list out of the record; List.copyOf
         * also rejects null entries with a NullPointerException.
         */
        public Escalation {
            surges = List.copyOf(surges);
        }
    }

    /** Rate and strength of adapting to the opponent. */
    public record Adaptation(double rate, double strength) {}

    /** A boss bar key and the fight's turning points. */
    public record Boss(String barKey, List<Phase> phases) {
        /**
         * Copied for the same reason as surges; Builder.boss already passes an immutable List.of,
         * which also rules out null phases.
         */
        public Boss {
            phases = List.copyOf(phases);
        }
    }

    /** One turning point of a boss fight. */
    public record Phase(
            double below,
            String release,
            String line,
            double tempo,
            double damage,
            String opens,
            boolean heal
    ) {
        /** A phase with no opening and no heal. */
        public Phase(double below, String release, String line, double tempo, double damage) {
            // An empty opens string stands for no opening here, and heal defaults to false.
            this(below, release, line, tempo, damage, "", false);
        }
        /** A phase with an opening and no heal. */
        public Phase(double below, String release, String line, double tempo, double damage, String opens) {
            this(below, release, line, tempo, damage, opens, false);
        }
    }

    /** The releases a body can wear; "" is the sealed state. */
    public static final Set<String> RELEASES =
            Set.of("", "shikai", "bankai", "mask", "resurreccion", "letzt_stil", "vollstandig");

    /** A visible warning shape shown during a move's windup. */
    public record Tell(Shape shape, double a, double b, int windup) {
        public enum Shape {
            CIRCLE_SELF,
            RING_SELF,
            CIRCLE_TARGET,
            /** A square centred on the target's spot. */
            SQUARE_TARGET,
            LANE,
            CONE
        }
    }

    /** A menu entry: a registered ability and when the fighter may reach for it. */
    public record Move(
            String key,
            String ability,
            Use use,
            double min,
            double max,
            int weight,
            int chant,
            boolean armored,
            int cooldown, List<String> onHit, List<String> onMiss, List<String> then,
            Set<Tag> tags,
            double resolve,
            int phase,
            int until,
            @Nullable Tell tell,
            int spacing
    ) {

        /**
         * The compact constructor copies every list so a Move never shares mutable state with the
         * code that built it.
         */
        public Move {
            onHit = List.copyOf(onHit);
            onMiss = List.copyOf(onMiss);
            then = List.copyOf(then);
            // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not
            // already an EnumSet, so the empty case is handled separately. The non-empty case ends
            // in an immutable Set.copyOf.
            tags = tags.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(tags));
        }

        /** An untagged move with no phase window, tell or spacing. */
        public Move(String key, String ability, Use use, double min, double max, int weight, int chant, boolean armored,
                    int cooldown, List<String> onHit, List<String> onMiss, List<String> then) {
            // phase 0 with until Integer.MAX_VALUE makes inPhase true for every current phase from
            // 0 up; resolve and spacing are 0 and there is no tell.
            this(key, ability, use, min, max, weight, chant, armored, cooldown, onHit, onMiss, then, Set.of(), 0.0, 0, Integer.MAX_VALUE, null, 0);
        }

        /**
         * Recomputed from the ability name on each call rather than stored, so it always agrees
         * with kindOf's current rules.
         */
        public Kind kind() { return ShinigamiKit.kindOf(ability); }

        /**
         * Both ends are inclusive. With min 3 and max 20, a distance of 3.0 or 20.0 fits, while
         * 2.9 or 20.5 does not.
         */
        public boolean fits(double distance) { return distance >= min && distance <= max; }

        /** Whether the current phase lies within `phase`..`until`. */
        public boolean inPhase(int current) { return current >= phase && current <= until; }

        /** Whether this move names any follow-ups of its own. */
        public boolean routed() { return !onHit.isEmpty() || !onMiss.isEmpty() || !then.isEmpty(); }

        /**
         * The follow-ups for the outcome: onHit or onMiss, falling back to
         * `then` when that list is empty.
         */
        public List<String> route(boolean hit) {
            // Example: with onHit empty, onMiss ["a"] and then ["b"], route(true) gives ["b"] and
            // route(false) gives ["a"]. If all three lists are empty, the result is the empty then
            // list.
            List<String> spoken = hit ? onHit : onMiss;
            return spoken.isEmpty() ? then : spoken;
        }
    }

    /**
     * Defensive copies, as in Move. The moves list from Builder.build is already a copy, but
     * outfit, punish, guardBreak and afterChain arrive as whatever the builder holds.
     */
    public ShinigamiKit {
        outfit = List.copyOf(outfit);
        moves = List.copyOf(moves);
        punish = List.copyOf(punish);
        guardBreak = List.copyOf(guardBreak);
        afterChain = List.copyOf(afterChain);
    }

    /**
     * Only consulted in kindOf after the kendo, special, Zanpakutō-prefix and boss_ checks, so a
     * name here counts as QUINCY only if none of those matched first.
     */
    public static final Set<String> QUINCY_ARTS = Set.of(
            "heilig_geschoss", "licht_schild", "licht_regen", "schatten", "pfeil_sturm",
            "qual_kreis", "sankt_bogen", "sankt_zwinger",
            "heizen", "gritz", "wolke", "sprenger", "ransotengai", "seele_schneider", "geldschrank",
            "letzt_stil_arrow", "explode_kick", "explode_bombing_run", "explode_meltdown",
            "explode_pulverize", "explode_midnight", "gift_ball", "gift_ball_max", "quick_gift",
            "gift_bad", "gift_bad_beam", "gift_ring", "gift_ball_deluxe", "lethal_overdrive",
            "visionary_hand", "visionary_arsenal", "visionary_pillar", "visionary_cookie",
            "visionary_water", "visionary_space", "visionary_bombs");

    public static final Set<String> KENDO = Set.of(
            "strike", "thrust", "tobikomi", "harai", "debana", "suriage", "kaeshi",
            "empowered_waza");

    public static final Set<String> SPECIALS = Set.of(
            "chain", "shunpo_in", "shunpo_strike", "shunpo_behind", "senka", "shunpo_out",
            "utsusemi", "kaido", "fushibi_detonate", "reiatsu_burst",
            "hirenkyaku_in", "hirenkyaku_out", "hirenkyaku_behind", "hirenkyaku_dodge",
            "charged_shot", "point_blank", "arrow_fan", "shadow_gate");

    /**
     * Every entry is also in SPECIALS, so kindOf reports these abilities as SPECIAL. This set
     * singles out the movement subset without changing their kind.
     */
    public static final Set<String> FLASHES = Set.of("shunpo_in", "shunpo_strike", "shunpo_behind", "senka",
            "shunpo_out", "utsusemi", "hirenkyaku_in", "hirenkyaku_out", "hirenkyaku_behind", "hirenkyaku_dodge");

    /**
     * All three are also in SPECIALS and therefore classify as SPECIAL.
     */
    public static final Set<String> SHOTS = Set.of("charged_shot", "point_blank", "arrow_fan");

    /** Abilities starting with one of these belong to a Zanpakutō. */
    public static final List<String> ZANPAKUTO_PREFIXES =
            List.of("zangetsu_", "hyorinmaru_", "senbonzakura_");

    /** Checks kendo, specials, Zanpakutō, boss, Quincy and Arrancar in turn; anything else is Kidō. */
    public static Kind kindOf(String ability) {
        // The checks run in this order, so earlier ones win. "zangetsu_x" is absent from KENDO and
        // SPECIALS and matches a prefix, giving ZANPAKUTO. "boss_x" gives BOSS. A name that passes
        // every test, including NpcArrancarCaster.known, falls through to KIDO.
        if (KENDO.contains(ability)) return Kind.KENDO;
        if (SPECIALS.contains(ability)) return Kind.SPECIAL;
        for (String prefix : ZANPAKUTO_PREFIXES) if (ability.startsWith(prefix)) return Kind.ZANPAKUTO;
        if (ability.startsWith("boss_")) return Kind.BOSS;
        if (QUINCY_ARTS.contains(ability)) return Kind.QUINCY;
        // The Arrancar check delegates to NpcArrancarCaster instead of a local set and is the last
        // test before the default.
        if (NpcArrancarCaster.known(ability)) return Kind.ARRANCAR;
        return Kind.KIDO;
    }

    /** A Quincy's school, weapon and, for Sternritter, their Schrift letter. */
    public record Quincy(String school, Weapon weapon, String schrift) {
        public enum Weapon { BOW, LONGBOW, SPIDERWEB_BOW, CROSSBOW, SWORD, KATANA }

        /** A Quincy without a Schrift. */
        public Quincy(String school, Weapon weapon) { this(school, weapon, ""); }

        /**
         * The two-argument constructor stores an empty schrift, so only kits built through
         * Builder.sternritter report true here.
         */
        public boolean sternritter() { return !schrift.isEmpty(); }

        /** Every weapon except swords and katanas counts as a bow. */
        public boolean bow() { return weapon != Weapon.SWORD && weapon != Weapon.KATANA; }
    }

    public boolean isQuincy() { return quincy != null; }

    /** Whether this fighter is a bow-wielding Quincy. */
    public boolean bowChain() { return quincy != null && quincy.bow(); }

    /** An Arrancar's release ability and sealed fighting form. */
    public record Arrancar(String release, Sealed sealed) {
        public enum Sealed { BLADE, FISTS }
        public boolean fists() { return sealed == Sealed.FISTS; }
    }

    public boolean isArrancar() { return arrancar != null; }

    /**
     * Quincy is tested first, so a kit given both quincy and arrancar data reports "Quincy"; a kit
     * with neither is "Shinigami".
     */
    public String race() { return quincy != null ? "Quincy" : arrancar != null ? "Arrancar" : "Shinigami"; }

    public boolean isNamed() { return named != null; }

    /** The named character's title, or the role otherwise. */
    public String title() { return named != null ? named.title() : role; }

    /** Follow-up flashes every kit can route to by key. */
    public static final List<Move> BUILTINS = List.of(
            new Move("shunpo_out", "shunpo_out", Use.FOLLOW_UP, 0.0, 30.0, 1, 0, false, -1, List.of(), List.of(), List.of()),
            new Move("shunpo_in", "shunpo_in", Use.FOLLOW_UP, 3.0, 20.0, 1, 0, false, -1, List.of(), List.of(), List.of()),
            new Move("hirenkyaku_out", "hirenkyaku_out", Use.FOLLOW_UP, 0.0, 30.0, 1, 0, false, -1, List.of(), List.of(), List.of()),
            new Move("hirenkyaku_in", "hirenkyaku_in", Use.FOLLOW_UP, 3.0, 20.0, 1, 0, false, -1, List.of(), List.of(), List.of()));

    /** Looks up a move by key: the kit's own moves first, then the builtins. */
    public @Nullable Move find(String key) {
        // A kit's own moves are searched before BUILTINS, so a kit defining its own "shunpo_out"
        // replaces the shared one for that kit. An unknown key yields null, which callers must
        // handle.
        for (Move move : moves) {
            if (move.key().equals(key)) return move;
        }
        for (Move move : BUILTINS) {
            if (move.key().equals(key)) return move;
        }
        return null;
    }

    /**
     * Returns a new mutable list that keeps the kit's move order, which is the order moves were
     * first added in the builder. It is empty when no move has that use.
     */
    public List<Move> moves(Use use) {
        List<Move> out = new ArrayList<>();
        for (Move move : moves) {
            if (move.use() == use) out.add(move);
        }
        return out;
    }

    /**
     * Only the near edge of the band decides this: band(6, 12) makes a ranged kit, and the default
     * band of 0 to 3 does not.
     */
    public boolean ranged() { return bandMin >= 5.0; }

    /* ── Builders ─── */

    static Builder kit(String id, String role, int division, String rank) {
        // Package-private so kits are defined inside this package; all unset tuneables keep the
        // Builder defaults.
        return new Builder(id, role, division, rank);
    }

    /**
     * With one argument the move key equals the ability name, so find(ability) locates it; the
     * two-argument form lets one ability appear under several keys.
     */
    static MoveBuilder move(String ability) { return new MoveBuilder(ability, ability); }

    static MoveBuilder move(String key, String ability) { return new MoveBuilder(key, ability); }

    /**
     * Defaults give an ATTACK move usable from 0 to 3, weight 1, chant 0, cooldown -1, no tags and
     * no phase limits.
     */
    static final class MoveBuilder {
        private final String key, ability;
        private Use use = Use.ATTACK;
        private double min = 0, max = 3;
        private int weight = 1, chant = 0, cooldown = -1, spacing = 0;
        private boolean armored = false;
        private double resolve = 0;
        private int phase = 0, until = Integer.MAX_VALUE;
        private @Nullable Tell tell = null;
        private List<String> onHit = List.of(), onMiss = List.of(), then = List.of();
        private Set<Tag> tags = Set.of();

        private MoveBuilder(String key, String ability) { this.key = key; this.ability = ability; }

        MoveBuilder use(Use what) { this.use = what; return this; }
        MoveBuilder range(double near, double far) { this.min = near; this.max = far; return this; }
        MoveBuilder weight(int w) { this.weight = w; return this; }
        MoveBuilder chant(int ticks) { this.chant = ticks; return this; }
        MoveBuilder instant() { this.chant = -1; return this; }
        MoveBuilder armored() { this.armored = true; return this; }
        MoveBuilder cooldown(int ticks) { this.cooldown = ticks; return this; }
        MoveBuilder spacing(int ticks) { this.spacing = ticks; return this; }
        /**
         * Each routing setter replaces the previous list rather than appending, and List.of throws
         * on a null key.
         */
        MoveBuilder onHit(String... keys) { this.onHit = List.of(keys); return this; }
        MoveBuilder onMiss(String... keys) { this.onMiss = List.of(keys); return this; }
        MoveBuilder then(String... keys) { this.then = List.of(keys); return this; }
        /**
         * Set.of throws IllegalArgumentException if the same tag is passed twice.
         */
        MoveBuilder tags(Tag... list) { this.tags = Set.of(list); return this; }

        MoveBuilder resolve(double share) { this.resolve = share; return this; }
        /// First phase in which the move is available; `until` sets the last.
        MoveBuilder phase(int from) { this.phase = from; return this; }
        MoveBuilder until(int to) { this.until = to; return this; }
        MoveBuilder tell(Tell.Shape shape, double a, double b, int windup) {
            this.tell = new Tell(shape, a, b, windup);
            return this;
        }

        Move build() {
            // Escapes, unbinds and telegraphed moves are always armored.
            boolean safe = armored || use == Use.ESCAPE || use == Use.UNBIND || tell != null;
            // The computed safe flag goes in place of armored, so the same builder can yield an
            // armored Move without armored() ever being called.
            return new Move(key, ability, use, min, max, weight, chant, safe, cooldown, onHit, onMiss, then, tags, resolve, phase, until, tell, spacing);
        }
    }

    /** Fluent setup for a kit, with defaults for every tuneable. */
    static final class Builder {
        private final String id, role, rank;
        private final int division;
        private String summary = "";
        /**
         * Held by reference so quincy() and sternritter() can tell, by identity, whether the
         * outfit was left at its default.
         */
        private List<RaceNpcGear.Outfit> outfit = RaceNpcGear.SHIHAKUSHO;
        private double health = 80, speed = 0.29, knockback = 0.3, sight = 22;
        private double bandMin = 0, bandMax = 3;
        private int chainMin = 2, chainMax = 3, restMin = 18, restMax = 30;
        private float cut = 4.5f;
        private double guard = 0.4, parry = 0.5, counter = 0.3, flashIn = 0.4, behind = 0.1;
        private int flashCooldown = 70, pressure = 3, gapMin = 24, gapMax = 40, reaction = 6;
        private double kidoScale = 0.6, lowHealth = 0.4;
        private int palette = 10475775;
        /**
         * Keyed by move key. Adding a second move with an existing key replaces the first but
         * keeps the first one's position in the final order.
         */
        private final Map<String, Move> moves = new LinkedHashMap<>();
        private List<String> punish = List.of();
        private List<String> guardBreak = List.of();
        private @Nullable Named named;
        private @Nullable Escalation escalation;
        private @Nullable Adaptation adaptation;
        private boolean nonLethal = false;
        private double kidoPower = 1.0;
        private List<String> afterChain = List.of();
        private @Nullable Boss boss;
        private @Nullable Quincy quincy;
        private @Nullable Arrancar arrancar;

        private Builder(String id, String role, int division, String rank) {
            this.id = id; this.role = role; this.division = division; this.rank = rank;
        }

        Builder summary(String text) { this.summary = text; return this; }
        Builder outfit(List<RaceNpcGear.Outfit> table) { this.outfit = table; return this; }

        Builder body(double hp, double speed, double knockbackResistance, double sight) {
            this.health = hp; this.speed = speed; this.knockback = knockbackResistance; this.sight = sight;
            return this;
        }

        /**
         * bandMin also drives ranged(), so raising think to 5 or more turns the kit into a ranged
         * one.
         */
        Builder band(double think, double commit) { this.bandMin = think; this.bandMax = commit; return this; }

        /**
         * Sets the chain length range, the rest range between chains, and the cutDamage value in
         * one call.
         */
        Builder chain(int min, int max, int lullMin, int lullMax, float perStrike) {
            this.chainMin = min; this.chainMax = max; this.restMin = lullMin; this.restMax = lullMax;
            this.cut = perStrike; return this;
        }

        Builder guard(double blockChance, double parryChance, double counterChance) {
            this.guard = blockChance; this.parry = parryChance; this.counter = counterChance; return this;
        }

        Builder flash(double chance, double behindOdds, int cooldownTicks) {
            this.flashIn = chance; this.behind = behindOdds; this.flashCooldown = cooldownTicks; return this;
        }

        Builder pressure(int hits) { this.pressure = hits; return this; }

        Builder tempo(int gapMin, int gapMax, int reaction) {
            this.gapMin = gapMin; this.gapMax = gapMax; this.reaction = reaction; return this;
        }

        Builder kidoCooldowns(double scale) { this.kidoScale = scale; return this; }

        Builder lowHealth(double share) { this.lowHealth = share; return this; }
        Builder palette(int rgb) { this.palette = rgb; return this; }

        Builder moves(MoveBuilder... list) {
            // Each MoveBuilder is built at the moment of this call, so changes made to it
            // afterwards do not reach the kit. Calling moves() again adds to the map rather than
            // clearing it.
            for (MoveBuilder b : list) { Move m = b.build(); this.moves.put(m.key(), m); }
            return this;
        }

        /**
         * Like the other list setters, replaces any earlier list and rejects null keys.
         */
        Builder punish(String... keys) { this.punish = List.of(keys); return this; }
        Builder guardBreak(String... keys) { this.guardBreak = List.of(keys); return this; }

        /** Makes this a named character with their own look and weapon. */
        Builder named(String given, String surname, String title,
                      NpcLook look, Supplier<ItemStack> weapon) {
            this.named = new Named(given, surname, title, look, weapon);
            return this;
        }

        Builder escalation(Escalation e) { this.escalation = e; return this; }

        Builder adaptation(double rate, double strength) {
            this.adaptation = new Adaptation(rate, strength); return this;
        }

        Builder nonLethal() { this.nonLethal = true; return this; }

        Builder kidoPower(double share) { this.kidoPower = share; return this; }

        Builder afterChain(String... moveKeys) { this.afterChain = List.of(moveKeys); return this; }

        Builder boss(String barKey, Phase... phases) { this.boss = new Boss(barKey, List.of(phases)); return this; }

        /** Makes the fighter a Quincy; the default Shihakushō outfit becomes the Quincy one. */
        Builder quincy(String school, Quincy.Weapon weapon) {
            this.quincy = new Quincy(school, weapon);
            // Only the default table is swapped. An outfit set earlier through outfit() is kept,
            // and one set later through outfit() overrides the Quincy table.
            if (this.outfit == RaceNpcGear.SHIHAKUSHO) this.outfit = RaceNpcGear.QUINCY;
            return this;
        }

        /** A Quincy of the Sternritter school with the given Schrift letter. */
        Builder sternritter(String letter, Quincy.Weapon weapon) {
            // Overwrites any Quincy data set earlier by quincy(), with the same outfit rule.
            this.quincy = new Quincy("Sternritter", weapon, letter);
            if (this.outfit == RaceNpcGear.SHIHAKUSHO) this.outfit = RaceNpcGear.QUINCY;
            return this;
        }

        Builder arrancar(String releaseAbility, Arrancar.Sealed sealed) {
            // Leaves the outfit alone and does not clear quincy; if both are set, race() reports
            // Quincy.
            this.arrancar = new Arrancar(releaseAbility, sealed);
            return this;
        }

        ShinigamiKit build() {
            // The moves are snapshotted with List.copyOf in insertion order, so the builder can
            // keep changing without affecting kits already built from it.
            return new ShinigamiKit(id, role, summary, division, rank, outfit, health, speed, knockback, sight,
                    bandMin, bandMax, chainMin, chainMax, restMin, restMax, cut, guard, parry, counter,
                    flashIn, behind, flashCooldown, pressure, gapMin, gapMax, reaction, kidoScale, lowHealth,
                    palette, List.copyOf(moves.values()), punish, guardBreak, named, escalation, adaptation,
                    nonLethal, kidoPower, afterChain, boss, quincy, arrancar);
        }
    }

}
