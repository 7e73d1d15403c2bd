package net.mcreator.bleachcraft.story.npc.human;

import java.util.Locale;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.npc.NpcKind;

import org.jspecify.annotations.Nullable;

/**
 * The kinds of human NPC: ranked Shinigami, plus souls, and kit-based enemies,
 * named spars and bosses.
 */
public enum RaceNpcArchetype {

    // Ranked Shinigami.
    SHINIGAMI_TRAINEE    ("shinigami_trainee", "Academy Student", "Shinigami", NpcKind.NEUTRAL, FactionIdentity.Faction.SHINIGAMI, true, 1.0, ""),
    SHINIGAMI_UNSEATED   ("shinigami_unseated", "Unseated Officer", "Shinigami", NpcKind.NEUTRAL, FactionIdentity.Faction.SHINIGAMI, true, 1.0, ""),
    SHINIGAMI_LIEUTENANT ("shinigami_lieutenant", "Lieutenant", "Shinigami", NpcKind.NEUTRAL, FactionIdentity.Faction.SHINIGAMI, true, 1.0, "Lieutenant"),

    // Plus souls, without a faction; the child is smaller.
    PLUS_SOUL            ("plus_soul", "", "Human", NpcKind.PASSIVE, null, false, 1.0, ""),
    /**
     * The child's body scale is 0.7.
     */
    PLUS_CHILD           ("plus_child", "", "Human", NpcKind.PASSIVE, null, false, 0.7, ""),

    // Shinigami enemies.
    ENEMY_ELEVENTH_BERSERKER    ("eleventh_berserker"),
    ENEMY_ELEVENTH_DUELIST      ("eleventh_duelist"),
    ENEMY_ONMITSUKIDO_ASSASSIN  ("onmitsukido_assassin"),
    ENEMY_KIDO_CORPS_ARTILLERY  ("kido_corps_artillery"),
    ENEMY_KIDO_CORPS_BINDER     ("kido_corps_binder"),
    ENEMY_FIFTH_TRAPPER         ("fifth_trapper"),
    ENEMY_SIXTH_SWORDSMAN       ("sixth_swordsman"),
    ENEMY_FOURTH_MEDIC          ("fourth_medic"),
    ENEMY_THIRTEENTH_SPELLBLADE ("thirteenth_spellblade"),
    ENEMY_NINTH_ENFORCER        ("ninth_enforcer"),
    ENEMY_FIRST_LIEUTENANT      ("first_lieutenant"),
    // Named Shinigami spars.
    NAMED_ICHIGO_SPAR           ("ichigo_spar"),
    NAMED_BYAKUYA_SPAR          ("byakuya_spar"),
    NAMED_HITSUGAYA_SPAR        ("hitsugaya_spar", 0.88),
    // Named Shinigami bosses.
    NAMED_ICHIGO_BOSS            ("ichigo_boss"),
    NAMED_BYAKUYA_BOSS           ("byakuya_boss"),
    NAMED_HITSUGAYA_BOSS         ("hitsugaya_boss", 0.88),

    // Named Shinigami Bankai bosses.
    NAMED_ICHIGO_BANKAI_BOSS    ("ichigo_bankai_boss"),
    NAMED_BYAKUYA_BANKAI_BOSS   ("byakuya_bankai_boss"),
    NAMED_HITSUGAYA_BANKAI_BOSS ("hitsugaya_bankai_boss", 0.88),

    // Quincy enemies.
    ENEMY_SOLDAT_ARCHER     ("soldat_archer"),
    ENEMY_SOLDAT_SWORDSMAN  ("soldat_swordsman"),
    ENEMY_ECHT_ARCHER       ("echt_archer"),
    ENEMY_SEELE_DUELIST     ("seele_duelist"),
    ENEMY_GINTO_ALCHEMIST   ("ginto_alchemist"),
    ENEMY_JAGDARMEE_HUNTER  ("jagdarmee_hunter"),
    ENEMY_JAGDARMEE_VANGUARD("jagdarmee_vanguard"),
    ENEMY_SHADOW_MARKSMAN   ("shadow_marksman"),
    ENEMY_KIRCHENLIED_CANTOR("kirchenlied_cantor"),
    ENEMY_JAGDARMEE_OFFICER ("jagdarmee_officer"),
    ENEMY_ECHT_ELDER        ("echt_elder"),

    // Named Quincy spars and bosses.
    NAMED_URYU_BOSS       ("uryu_boss"),
    NAMED_BAMBIETTA_SPAR   ("bambietta_spar"),
    NAMED_BAMBIETTA_BOSS   ("bambietta_boss"),
    NAMED_BAMBIETTA_VOLLSTANDIG_BOSS ("bambietta_vollstandig_boss"),
    NAMED_ASKIN_SPAR       ("askin_spar"),
    NAMED_ASKIN_BOSS       ("askin_boss"),
    NAMED_ASKIN_VOLLSTANDIG_BOSS ("askin_vollstandig_boss"),
    NAMED_GREMMY_SPAR      ("gremmy_spar", 0.90),
    NAMED_GREMMY_BOSS      ("gremmy_boss", 0.90),
    NAMED_GREMMY_VOLLSTANDIG_BOSS("gremmy_vollstandig_boss", 0.90),
    // Named Espada spars and bosses.
    NAMED_STARRK_SPAR      ("starrk_spar"),
    NAMED_HARRIBEL_SPAR    ("harribel_spar"),
    NAMED_GRIMMJOW_SPAR    ("grimmjow_spar"),
    NAMED_STARRK_BOSS      ("starrk_boss"),
    NAMED_HARRIBEL_BOSS    ("harribel_boss"),
    NAMED_GRIMMJOW_BOSS    ("grimmjow_boss"),
    // Resurreccion bosses.
    NAMED_STARRK_RESURRECCION_BOSS    ("starrk_resurreccion_boss"),
    NAMED_HARRIBEL_RESURRECCION_BOSS  ("harribel_resurreccion_boss"),
    NAMED_GRIMMJOW_RESURRECCION_BOSS  ("grimmjow_resurreccion_boss"),
    NAMED_AIZEN_BOSS       ("aizen_boss"),
    NAMED_GIN_BOSS         ("gin_boss"),

    // The world boss: the only kind with a non-1.0 move scale.
    WORLD_BOSS_BYAKUYA ("byakuya_world_boss", 5.0, 5.0);

    /** Faction loyalty for enemy kinds. */
    public static final int ENEMY_OWN_LOYALTY = -150;

    /**
     * byId returns the first constant whose id matches, so ids must be unique across all
     * constants.
     */
    private final String id;
    private final String rank;
    private final String race;
    private final String title;
    private final NpcKind kind;
    /**
     * Null only for the plus souls.
     */
    private final FactionIdentity.@Nullable Faction faction;
    private final boolean armed;

    /** Body scale. */
    private final double scale;

    /** Movement speed multiplier (1.0 = normal). */
    private final double moveScale;

    /** The kit id this kind wears; empty for kinds without a kit. */
    private final String kitId;

    /**
     * Built this way a kind has an empty kitId, so kit() is null and enemy() is false.
     */
    RaceNpcArchetype(String id, String rank, String race, NpcKind kind,
                     FactionIdentity.@Nullable Faction faction, boolean armed, double scale, String title) {
        this.id = id;
        this.rank = rank;
        this.race = race;
        this.kind = kind;
        this.faction = faction;
        this.armed = armed;
        this.scale = scale;
        this.moveScale = 1.0;
        this.title = title;
        this.kitId = "";
    }

    /** A kit-based kind; the kit id doubles as the archetype id. */
    RaceNpcArchetype(String kitId) {
        // This chains to the three-argument constructor with body scale 1.0 and move scale 1.0.
        this(kitId, 1.0);
    }

    /** A kit-based kind with its own body scale. */
    RaceNpcArchetype(String kitId, double scale) {
        this(kitId, scale, 1.0);
    }

    /** A kit-based kind with its own body and movement scale. */
    RaceNpcArchetype(String kitId, double scale, double moveScale) {
        // Kit kinds default to Shinigami, NEUTRAL and armed. race(), rank(), title(), armed() and
        // faction() defer to the kit, but kind(), scale() and moveScale() never do.
        this.id = kitId;
        this.rank = "";
        this.race = "Shinigami";
        this.kind = NpcKind.NEUTRAL;
        this.faction = FactionIdentity.Faction.SHINIGAMI;
        this.armed = true;
        this.scale = scale;
        this.moveScale = moveScale;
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
        var kit = kit();
        return kit != null ? kit.race() : race;
    }

    public boolean armed() {
        var kit = kit();
        // A Quincy kit overrides the stored armed flag, which is always true for kit kinds. Only
        // the KATANA weapon counts as armed.
        if (kit != null && kit.quincy() != null) {
            // Quincy kits count as armed only when they fight with a katana.
            return kit.quincy().weapon() == ShinigamiKit.Quincy.Weapon.KATANA;
        }
        return armed;
    }

    public double scale() {
        return scale;
    }

    public double moveScale() {
        return moveScale;
    }

    public String rank() {
        var kit = kit();
        return kit != null ? kit.rank() : rank;
    }

    /** The kind's title ("Lieutenant"), the kit's when it has one, "" if none. */
    public String title() {
        var kit = kit();
        return kit != null ? kit.title() : title;
    }

    /** The kit this kind wears, or null for kinds without a kit. */
    public @Nullable ShinigamiKit kit() {
        // The kit is looked up by id on every call. Accessors fall back to the stored fields only
        // when kitId is empty.
        return kitId.isEmpty() ? null : ShinigamiKits.byId(kitId);
    }

    /** Kinds with a kit are enemies. */
    public boolean enemy() {
        // Every kind built with a kit id is an enemy, including named spars and the world boss.
        return !kitId.isEmpty();
    }

    /**
     * Quincy and Arrancar kits map to their factions; every other kind uses its
     * static {@link #faction}, or NONE when it has none.
     */
    public FactionIdentity faction() {
        var kit = kitId.isEmpty() ? null : kit();
        // Quincy is checked before Arrancar. Any other kit falls back to the stored faction, which
        // is always SHINIGAMI for kit kinds.
        if (kit != null && kit.isQuincy()) return FactionIdentity.of(FactionIdentity.Faction.QUINCY);
        if (kit != null && kit.isArrancar()) return FactionIdentity.of(FactionIdentity.Faction.HOLLOW);
        // Only the plus souls have a null faction, so they map to NONE.
        return faction == null ? FactionIdentity.NONE : FactionIdentity.of(faction);
    }

    /** Whether this is a plus soul. */
    public boolean plus() {
        return this == PLUS_SOUL || this == PLUS_CHILD;
    }

    /** Whether this is one of the three ranked Shinigami kinds. */
    public boolean shinigami() {
        return this == SHINIGAMI_TRAINEE
                || this == SHINIGAMI_UNSEATED
                || this == SHINIGAMI_LIEUTENANT;
    }

    public static @Nullable RaceNpcArchetype byId(@Nullable String id) {
        if (id == null || id.isEmpty()) return null;
        // Ids match after trimming and lower-casing with Locale.ROOT, so " Plus_Soul " finds
        // PLUS_SOUL in any default locale. Null, empty or unknown ids return null.
        var key = id.trim().toLowerCase(java.util.Locale.ROOT);
        for (var archetype : values()) {
            if (archetype.id.equals(key)) return archetype;
        }
        return null;
    }

    /** The archetype for a Shinigami rank. */
    public static RaceNpcArchetype of(RaceNpcs.ShinigamiRank rank) {
        // This switch has no default, so a new rank fails to compile until it is mapped here.
        return switch (rank) {
            case TRAINEE -> SHINIGAMI_TRAINEE;
            case UNSEATED -> SHINIGAMI_UNSEATED;
            case LIEUTENANT -> SHINIGAMI_LIEUTENANT;
        };
    }

}
