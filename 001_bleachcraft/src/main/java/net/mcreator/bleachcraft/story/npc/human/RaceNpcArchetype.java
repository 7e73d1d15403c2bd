/*
 * Describes every NPC identity the generator can roll. Plain entries store their rank, race, kind,
 * faction, armed flag, scale and title directly. Kit-backed entries store only a kit id plus
 * shinigami defaults, and race(), rank(), title(), armed() and faction() resolve the kit through
 * ShinigamiKits on every call, using the stored fields only when no kit comes back. A non-empty
 * kitId is what separates the two groups: it makes kit() look the kit up and enemy() return true.
 * byId and of map lookup keys and shinigami ranks back to constants.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.Locale;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.npc.NpcKind;

import org.jspecify.annotations.Nullable;

/**
 * The identity classes a {@link RaceNpcGenerator} rolls from: three shinigami ranks, the two plus kinds, and the
 * hostile kit-backed roster whose data comes from {@code ShinigamiKits}.
 */
public enum RaceNpcArchetype {
    /**
     * Arguments to the plain constructor go in the order id, rank, race, kind, faction, armed,
     * scale, title, so title comes last even though the field is declared earlier; only the
     * lieutenant's title is non-empty.
     */
    SHINIGAMI_TRAINEE("shinigami_trainee", "Academy Student", "Shinigami", NpcKind.NEUTRAL, FactionIdentity.Faction.SHINIGAMI, true, 1.0, ""),
    SHINIGAMI_UNSEATED("shinigami_unseated", "Unseated Officer", "Shinigami", NpcKind.NEUTRAL, FactionIdentity.Faction.SHINIGAMI, true, 1.0, ""),
    SHINIGAMI_LIEUTENANT("shinigami_lieutenant", "Lieutenant", "Shinigami", NpcKind.NEUTRAL, FactionIdentity.Faction.SHINIGAMI, true, 1.0, "Lieutenant"),
    /**
     * A null faction makes faction() return FactionIdentity.NONE, and false marks the plus kinds
     * as unarmed; PLUS_CHILD below renders at 0.7 scale.
     */
    PLUS_SOUL("plus_soul", "", "Human", NpcKind.PASSIVE, null, false, 1.0, ""),
    PLUS_CHILD("plus_child", "", "Human", NpcKind.PASSIVE, null, false, 0.7, ""),
    // The hostile roster, backed by kit data in ShinigamiKits.
    ENEMY_ELEVENTH_BERSERKER("eleventh_berserker"),
    ENEMY_ELEVENTH_DUELIST("eleventh_duelist"),
    ENEMY_ONMITSUKIDO_ASSASSIN("onmitsukido_assassin"),
    ENEMY_KIDO_CORPS_ARTILLERY("kido_corps_artillery"),
    ENEMY_KIDO_CORPS_BINDER("kido_corps_binder"),
    ENEMY_FIFTH_TRAPPER("fifth_trapper"),
    ENEMY_SIXTH_SWORDSMAN("sixth_swordsman"),
    ENEMY_FOURTH_MEDIC("fourth_medic"),
    ENEMY_THIRTEENTH_SPELLBLADE("thirteenth_spellblade"),
    ENEMY_NINTH_ENFORCER("ninth_enforcer"),
    ENEMY_FIRST_LIEUTENANT("first_lieutenant"),
    NAMED_ICHIGO_SPAR("ichigo_spar"),
    NAMED_BYAKUYA_SPAR("byakuya_spar"),
    /**
     * The second argument only changes render scale; rank, race and title still come from the kit.
     */
    NAMED_HITSUGAYA_SPAR("hitsugaya_spar", 0.88),
    NAMED_ICHIGO_BOSS("ichigo_boss"),
    NAMED_BYAKUYA_BOSS("byakuya_boss"),
    NAMED_HITSUGAYA_BOSS("hitsugaya_boss", 0.88),
    NAMED_ICHIGO_BANKAI_BOSS("ichigo_bankai_boss"),
    NAMED_BYAKUYA_BANKAI_BOSS("byakuya_bankai_boss"),
    NAMED_HITSUGAYA_BANKAI_BOSS("hitsugaya_bankai_boss", 0.88),
    ENEMY_SOLDAT_ARCHER("soldat_archer"),
    ENEMY_SOLDAT_SWORDSMAN("soldat_swordsman"),
    ENEMY_ECHT_ARCHER("echt_archer"),
    ENEMY_SEELE_DUELIST("seele_duelist"),
    ENEMY_GINTO_ALCHEMIST("ginto_alchemist"),
    ENEMY_JAGDARMEE_HUNTER("jagdarmee_hunter"),
    ENEMY_JAGDARMEE_VANGUARD("jagdarmee_vanguard"),
    ENEMY_SHADOW_MARKSMAN("shadow_marksman"),
    ENEMY_KIRCHENLIED_CANTOR("kirchenlied_cantor"),
    ENEMY_JAGDARMEE_OFFICER("jagdarmee_officer"),
    ENEMY_ECHT_ELDER("echt_elder"),
    NAMED_URYU_BOSS("uryu_boss"),
    NAMED_BAMBIETTA_SPAR("bambietta_spar"),
    NAMED_BAMBIETTA_BOSS("bambietta_boss"),
    NAMED_BAMBIETTA_VOLLSTANDIG_BOSS("bambietta_vollstandig_boss"),
    NAMED_ASKIN_SPAR("askin_spar"),
    NAMED_ASKIN_BOSS("askin_boss"),
    NAMED_ASKIN_VOLLSTANDIG_BOSS("askin_vollstandig_boss"),
    NAMED_GREMMY_SPAR("gremmy_spar", 0.9),
    NAMED_GREMMY_BOSS("gremmy_boss", 0.9),
    NAMED_GREMMY_VOLLSTANDIG_BOSS("gremmy_vollstandig_boss", 0.9),
    NAMED_STARRK_SPAR("starrk_spar"),
    NAMED_HARRIBEL_SPAR("harribel_spar"),
    NAMED_GRIMMJOW_SPAR("grimmjow_spar"),
    NAMED_STARRK_BOSS("starrk_boss"),
    NAMED_HARRIBEL_BOSS("harribel_boss"),
    NAMED_GRIMMJOW_BOSS("grimmjow_boss"),
    NAMED_STARRK_RESURRECCION_BOSS("starrk_resurreccion_boss"),
    NAMED_HARRIBEL_RESURRECCION_BOSS("harribel_resurreccion_boss"),
    NAMED_GRIMMJOW_RESURRECCION_BOSS("grimmjow_resurreccion_boss"),
    NAMED_AIZEN_BOSS("aizen_boss");

    /** Loyalty given to the kit-backed hostile roster. */
    public static final int ENEMY_OWN_LOYALTY = -150;

    /**
     * byId lower-cases its query before comparing, so an id containing capitals could never be
     * found.
     */
    private final String id;
    /** Prefix for the display name; empty when untitled. */
    private final String title;
    private final String rank;
    private final String race;
    private final NpcKind kind;
    private final FactionIdentity.@Nullable Faction faction;
    private final boolean armed;
    private final double scale;
    /**
     * Empty for the plain kinds; emptiness alone decides whether kit() looks anything up and
     * whether enemy() is true.
     */
    private final String kitId;

    RaceNpcArchetype(String id, String rank, String race, NpcKind kind, FactionIdentity.@Nullable Faction faction,
                     boolean armed, double scale, String title) {
        this.id = id;
        this.rank = rank;
        this.race = race;
        this.kind = kind;
        this.faction = faction;
        this.armed = armed;
        this.scale = scale;
        this.title = title;
        // The empty kit id keeps plain archetypes out of every kit override.
        this.kitId = "";
    }

    /** A kit-backed archetype: rank/race/title are read from {@link ShinigamiKits}, id = kit id. */
    RaceNpcArchetype(String kitId) {
        // Kit-backed entries default to a render scale of 1.0.
        this(kitId, 1.0);
    }

    /** As {@link #RaceNpcArchetype(String)}, with a render scale. */
    RaceNpcArchetype(String kitId, double scale) {
        // These defaults matter only when the kit lookup returns null; a resolved kit overrides
        // race and rank through the accessors.
        this.id = kitId;
        this.rank = "";
        this.race = "Shinigami";
        this.kind = NpcKind.NEUTRAL;
        this.faction = FactionIdentity.Faction.SHINIGAMI;
        this.armed = true;
        this.scale = scale;
        this.title = "";
        this.kitId = kitId;
    }

    public String id() {
        return id;
    }

    public NpcKind kind() {
        return kind;
    }

    public String race() {
        // The kit is resolved again on each call; nothing is cached in the constant.
        var kit = kit();
        return kit != null ? kit.race() : race;
    }

    /** Quincy kits count as armed only when their weapon is a katana. */
    public boolean armed() {
        var kit = kit();
        // A quincy kit with a non-katana weapon reports false here even though the stored flag is
        // true; non-quincy kits keep the stored true.
        if (kit != null && kit.quincy() != null) return kit.quincy().weapon() == ShinigamiKit.Quincy.Weapon.KATANA;
        return armed;
    }

    /** Render scale. */
    public double scale() {
        return scale;
    }

    public String rank() {
        var kit = kit();
        return kit != null ? kit.rank() : rank;
    }

    public String title() {
        var kit = kit();
        return kit != null ? kit.title() : title;
    }

    /** The kit backing this archetype, or null for the plain shinigami/plus kinds. */
    public @org.jspecify.annotations.Nullable ShinigamiKit kit() {
        return kitId.isEmpty() ? null : ShinigamiKits.byId(kitId);
    }

    /** True for the kit-backed hostile roster. */
    public boolean enemy() {
        // This depends only on kitId, not on whether the kit resolves, so loyalty stays
        // ENEMY_OWN_LOYALTY even when the lookup yields null.
        return !kitId.isEmpty();
    }

    /** Quincy and arrancar kits override the static faction. */
    public FactionIdentity faction() {
        // The quincy check runs before the arrancar check; a kit that is neither falls through to
        // the stored SHINIGAMI faction.
        var kit = kitId.isEmpty() ? null : kit();
        if (kit != null && kit.isQuincy()) return FactionIdentity.of(FactionIdentity.Faction.QUINCY);
        if (kit != null && kit.isArrancar()) return FactionIdentity.of(FactionIdentity.Faction.HOLLOW);
        // Only the plus kinds have a null faction here, so only they get NONE.
        return faction == null ? FactionIdentity.NONE : FactionIdentity.of(faction);
    }

    /** The two plus kinds. */
    public boolean plus() {
        return this == PLUS_SOUL || this == PLUS_CHILD;
    }

    /** The three uniformed shinigami ranks. */
    public boolean shinigami() {
        return this == SHINIGAMI_TRAINEE || this == SHINIGAMI_UNSEATED || this == SHINIGAMI_LIEUTENANT;
    }

    public static @org.jspecify.annotations.Nullable RaceNpcArchetype byId(@Nullable String id) {
        // A blank string like "  " passes this check, trims to "", matches no id and still returns
        // null.
        if (id == null || id.isEmpty()) return null;
        // Input " Plus_Soul " becomes "plus_soul" and resolves to PLUS_SOUL.
        String key = id.trim().toLowerCase(Locale.ROOT);
        // This is a linear scan in declaration order; ids are distinct, so at most one constant
        // can match.
        for (RaceNpcArchetype archetype : values()) {
            if (archetype.id.equals(key)) return archetype;
        }
        return null;
    }

    public static RaceNpcArchetype of(RaceNpcs.ShinigamiRank rank) {
        // The switch expression has no default, so adding a ShinigamiRank without a case here
        // breaks compilation.
        return switch (rank) {
            case TRAINEE -> SHINIGAMI_TRAINEE;
            case UNSEATED -> SHINIGAMI_UNSEATED;
            case LIEUTENANT -> SHINIGAMI_LIEUTENANT;
        };
    }
}
