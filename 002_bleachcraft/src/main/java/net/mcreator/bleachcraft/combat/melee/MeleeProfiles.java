/*
 * Builds a fixed catalog of melee combo profiles when the class loads, then answers lookups by
 * profile id and by animation clip name. Each private builder assembles steps through step() and
 * hit() and finishes with profile(), which copies every step without its movement slow. The static
 * block indexes the player profiles by id. It collects their attack clips and then their recovery
 * clips, and it fails if one clip name is defined two different ways. NPC-only profiles sit in a
 * separate catalog. Several builders read timing from other move tables or root-motion clips and
 * check it, or fall back to the local tables here.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;

/**
 * Canonical catalog of melee profiles, keyed by id, with the animations each one plays.
 */
public final class MeleeProfiles {
    /**
     * Profile ids used as BY_ID keys; katana() and greatsword() pass literal strings equal to
     * KATANA and GREATSWORD, so get(KATANA) and get(GREATSWORD) still resolve.
     */
    public static final String KATANA = "bleachcraft:katana_combo";
    public static final String GREATSWORD = "bleachcraft:greatsword_combo";
    public static final String DUAL_WIELD = "bleachcraft:dualwield_combo";
    public static final String UNARMED = "bleachcraft:unarmed";
    public static final String SAKANADE = "bleachcraft:sakanade_combo";
    public static final String PANTERA = "bleachcraft:pantera_claws";
    public static final String TIBURON = "bleachcraft:tiburon_res_weapon";
    public static final String STAFF = "bleachcraft:deathdealing_staff";
    public static final String LOS_LOBOS = "bleachcraft:los_lobos_colmillo_combo";
    public static final String SENBONZAKURA_PETALS = "bleachcraft:senbonzakura_petals";
    public static final String HOZUKI_SPEAR = "bleachcraft:hozukimaru_spear";
    public static final String HOZUKI_SPLIT = "bleachcraft:hozukimaru_split";
    public static final String HOZUKI_BANKAI = "bleachcraft:hozukimaru_bankai";

    /**
     * Passed to hozuki() as each variant's range; HOZUKIMARU is not a sword family, so playerRange
     * adds no bonus to these.
     */
    public static final double HOZUKI_SPEAR_REACH = 4.5;
    public static final double HOZUKI_SPLIT_REACH = 5.5;
    public static final double HOZUKI_BANKAI_REACH = 5.0;
    public static final String SHINSO_SHIKAI = "bleachcraft:shinso_shikai";
    public static final String SHINSO_BANKAI = "bleachcraft:shinso_bankai";
    public static final double SHINSO_REACH = 3.4;
    public static final double SHINSO_ARC = 45.0;
    /**
     * Multiplies every Shinso per-stroke multiplier in Bankai, e.g. the 1.25 finisher becomes 1.25
     * * 1.2 = 1.5 before it is split across that stroke's hits.
     */
    public static final double SHINSO_BANKAI_DAMAGE = 1.2;

    public static final float SENBONZAKURA_PETAL_DAMAGE = 5.5F;
    /**
     * Claw damage scaled by 1.64, giving 8.2.
     */
    public static final float PANTERA_CLAW_DAMAGE = 5.0F * 1.64F;
    public static final String TIGRE = "bleachcraft:tigre_estoque";
    public static final float TIGRE_BLADE_DAMAGE = 5.0F;
    /**
     * Hit multipliers for Tigre strokes, one row per clip position; within a row the last value
     * repeats for extra hits, so stroke 5's hits at 0.16 s and 0.34 s both get 1.0. tigre()
     * indexes this and TIGRE_FALLBACK by clip position, so TigreMoves.M1 must not have more than
     * five clips or class loading fails.
     */
    static final double[][] TIGRE_DAMAGE = {
            {0.6}, {0.6}, {0.8}, {0.6}, {1.0, 1.0}
    };
    // Fallback timing (length, chain, then hit seconds) used when a clip's
    // metadata is unavailable.
    private static final double[][] TIGRE_FALLBACK = {
            {0.45, 0.28, 0.11}, {0.45, 0.28, 0.14}, {0.48, 0.32, 0.16},
            {0.50, 0.30, 0.13}, {0.85, 0.70, 0.16, 0.34}
    };
    /**
     * Passed to profile() as Tigre's range and angle.
     */
    public static final double TIGRE_REACH = 2.4;
    public static final double TIGRE_ARC = 45.0;
    public static final String GIRALDA = "bleachcraft:giralda";
    public static final float GIRALDA_KICK_DAMAGE = 5.0F;
    /**
     * Per-kick fallback rows: length, chain, hit seconds, then absolute damage; giralda() divides
     * the damage by GIRALDA_KICK_DAMAGE, so row three's 4.0 becomes a 0.8 multiplier.
     */
    private static final double[][] GIRALDA_FALLBACK = {
            {0.42, 0.26, 0.11, 3.0}, {0.45, 0.28, 0.13, 3.0},
            {0.50, 0.32, 0.125, 4.0}, {0.52, 0.30, 0.12, 3.0},
            {0.80, 0.66, 0.19, 5.0}
    };
    public static final double GIRALDA_REACH = 3.5;
    public static final double GIRALDA_ARC = 45.0;
    public static final String MURCIELAGO = "bleachcraft:murcielago_lance";
    public static final float MURCIELAGO_LANCE_DAMAGE = 5.0F;
    public static final double MURCIELAGO_REACH = 3.2;
    /**
     * Passed to profile() in the angle slot that the other profiles fill with a full arc value.
     */
    public static final double MURCIELAGO_HALF_ARC = 35.0;

    /**
     * Base Senbonzakura petal and lance geometry; lanceReach and lanceRadius return these for
     * every profile that is not Kageyoshi.
     */
    public static final double SENBONZAKURA_ARC_REACH = 4.2;
    public static final double SENBONZAKURA_LANCE_REACH = 5.9;
    public static final double SENBONZAKURA_LANCE_RADIUS = 0.75;
    public static final int SENBONZAKURA_LANCE_STEP = 3;
    /**
     * Kageyoshi's larger values, chosen over the base ones by the kageyoshi() id check.
     */
    public static final String SENBONZAKURA_KAGEYOSHI = "bleachcraft:senbonzakura_kageyoshi";
    public static final float KAGEYOSHI_DAMAGE = 7.5F;
    public static final double KAGEYOSHI_ARC_REACH = 6.4;
    public static final double KAGEYOSHI_LANCE_REACH = 8.9;
    public static final double KAGEYOSHI_LANCE_RADIUS = 1.2;
    public static final String SENBONZAKURA_SHUKEI = "bleachcraft:senbonzakura_shukei";
    public static final double SHUKEI_REACH = 6.5;

    public static final double SWORD_REACH = 1.25;
    /**
     * Fraction of a sword profile's range added as extra player reach.
     */
    public static final double SWORD_REACH_BONUS = 0.25;

    /**
     * Player range budget for one profile: its range widened by the sword reach bonus.
     */
    public static double playerRange(MeleeProfile profile) {
        // Example: the katana profile has range 3.0, so it gets 3.0 * 1.25 = 3.75, and unarmed
        // stays at 3.0. The profile must not be null here because range() is read before the bonus
        // check.
        return profile.range() * (1.0 + swordReachBonus(profile));
    }

    /**
     * The extra playerRange fraction for sword-family profiles; zero for everything else.
     */
    public static double swordReachBonus(MeleeProfile profile) {
        if (profile == null) return 0.0;
        // Only these four families get the bonus; Sakanade counts as a sword.
        return switch (profile.family()) {
            case KATANA, GREATSWORD, DUAL_WIELD, SAKANADE -> SWORD_REACH_BONUS;
            default -> 0.0;
        };
    }
    /**
     * Id of the NPC-only brawl profile; it resolves through npcProfile(), not get().
     */
    public static final String GRIMMJOW_BRAWL = "bleachcraft:grimmjow_brawl";

    /**
     * Field initializers run in text order before the static block, so every builder runs here
     * during class initialization, and any mismatch they throw fails the class load. This order
     * also fixes the order of all() and the BY_ID and ANIMATIONS iteration. It decides which
     * profile profileOf returns for a shared clip.
     */
    private static final List<MeleeProfile> PROFILES = List.of(
            katana(), greatsword(), dualWield(), unarmed(), sakanade(), pantera(),
            tiburon(), staff(), losLobos(), senbonzakuraPetals(),
            senbonzakuraKageyoshi(), senbonzakuraShukei(), hozukiSpear(),
            hozukiSplit(), hozukiBankai(), shinso(SHINSO_SHIKAI), shinso(SHINSO_BANKAI),
            tigre(), giralda(), murcielago()
    );

    /**
     * Filled once in the static block and wrapped unmodifiable; ANIMATIONS holds both attack and
     * recovery clips, while ATTACK_ANIMATIONS holds only the attack ones.
     */
    private static final Map<String, MeleeProfile> BY_ID;
    private static final Map<String, MeleeProfile.Animation> ANIMATIONS;
    private static final Set<String> ATTACK_ANIMATIONS;

    /**
     * Profiles used only by NPCs. They stay out of PROFILES, BY_ID and ANIMATIONS; only their
     * animations not already listed in ANIMATIONS are tracked in NPC_ANIMATIONS.
     */
    private static final List<MeleeProfile> NPC_PROFILES;
    /**
     * NPC id index, and the NPC clip names that no player profile already defines.
     */
    private static final Map<String, MeleeProfile> NPC_BY_ID;
    private static final Set<String> NPC_ANIMATIONS;
    public static final int PETAL_HIT_DELAY = 3;

    // Builds the id and animation lookups; conflicting shared animations fail at load.
    static {
        // LinkedHashMap keeps insertion in PROFILES order; a repeated id would replace the earlier
        // profile silently.
        Map<String, MeleeProfile> profiles = new LinkedHashMap<>();
        Map<String, MeleeProfile.Animation> animations = new LinkedHashMap<>();
        for (MeleeProfile profile : PROFILES) {
            profiles.put(profile.id(), profile);
            for (MeleeProfile.Step step : profile.steps()) {
                for (MeleeProfile.Animation animation : step.alternatives()) {
                    // Shared clip names go through addAnimation, so two profiles may reuse a clip
                    // only with an equal definition.
                    addAnimation(animations, animation);
                }
            }
        }
        // The snapshot is taken before the recovery pass, so a clip used only as post-combo
        // recovery is never an attack animation.
        ATTACK_ANIMATIONS = Set.copyOf(animations.keySet());
        for (MeleeProfile profile : PROFILES) {
            if (profile.postComboRecovery() != null) {
                // Recovery clips get the same conflict check but only reach ANIMATIONS.
                addAnimation(animations, profile.postComboRecovery());
            }
        }
        BY_ID = Collections.unmodifiableMap(profiles);
        ANIMATIONS = Collections.unmodifiableMap(animations);

        // Assigned after ANIMATIONS so the containsKey test below can see every player clip.
        NPC_PROFILES = List.of(grimmjowBrawl());
        Map<String, MeleeProfile> npcProfiles = new LinkedHashMap<>();
        Set<String> npcAnimations = new LinkedHashSet<>();
        for (MeleeProfile profile : NPC_PROFILES) {
            npcProfiles.put(profile.id(), profile);
            for (MeleeProfile.Step step : profile.steps()) {
                for (MeleeProfile.Animation animation : step.alternatives()) {
                    // No conflict check applies here. The brawl's punch_1 and punch_2 already come
                    // from unarmed(), so only grimmjow_head_kick and grimmjow_leg_drop are
                    // recorded. For those two, animation() still returns null.
                    if (!ANIMATIONS.containsKey(animation.name())) {
                        npcAnimations.add(animation.name());
                    }
                }
            }
        }
        NPC_BY_ID = Collections.unmodifiableMap(npcProfiles);
        NPC_ANIMATIONS = Collections.unmodifiableSet(npcAnimations);
    }

    /**
     * Static holder only; no instances.
     */
    private MeleeProfiles() {}

    /** The NPC-only catalog, looked up by id. */
    public static MeleeProfile npcProfile(String id) { return NPC_BY_ID.get(id); }

    /**
     * Whether this clip belongs only to an NPC profile.
     */
    public static boolean isNpcAnimation(String name) {
        // Null gives false instead of a lookup.
        return name != null && NPC_ANIMATIONS.contains(name);
    }

    /**
     * Linear scan with player profiles first, so a shared clip such as punch_1 maps to the unarmed
     * profile, never the brawl; an unknown name or null gives null.
     */
    public static MeleeProfile profileOf(String name) {
        if (name == null) return null;
        for (MeleeProfile profile : PROFILES) {
            if (supportsAnimation(profile, name)) return profile;
        }
        for (MeleeProfile profile : NPC_PROFILES) {
            if (supportsAnimation(profile, name)) return profile;
        }
        return null;
    }

    /**
     * Returns the List.of list itself, which callers cannot modify.
     */
    public static List<MeleeProfile> all() { return PROFILES; }

    /**
     * Null for unknown ids, including the NPC brawl id.
     */
    public static MeleeProfile get(String id) { return BY_ID.get(id); }

    /**
     * Null for NPC-only clips and unknown names.
     */
    public static MeleeProfile.Animation animation(String name) { return ANIMATIONS.get(name); }

    /** Actual attack swings only; does NOT include post-combo recovery/pose. */
    public static boolean isAttackAnimation(String name) {
        // Null gives false; recovery-only and NPC-only clips also give false.
        return name != null && ATTACK_ANIMATIONS.contains(name);
    }

    /** May be an attack alternative or a distinct recovery metadata owner. */
    public static boolean isSupportedAnimation(String name) {
        // Covers attack and recovery clips of player profiles; NPC-only clips give false.
        return name != null && ANIMATIONS.containsKey(name);
    }

    /**
     * The unmodifiable map built in the static block.
     */
    public static Map<String, MeleeProfile.Animation> animations() { return ANIMATIONS; }

    public static boolean supportsAnimation(MeleeProfile profile, String name) {
        if (profile == null || name == null) return false;
        // Checks the recovery clip first, then every alternative of every step; null profile or
        // name gives false.
        if (profile.postComboRecovery() != null && profile.postComboRecovery().name().equals(name)) return true;
        return profile.steps().stream()
                .flatMap(step -> step.alternatives().stream())
                .anyMatch(animation -> animation.name().equals(name));
    }

    private static void addAnimation(
            Map<String, MeleeProfile.Animation> animations,
            MeleeProfile.Animation animation
    ) {
        // putIfAbsent keeps the first definition. An equal later definition is accepted, while a
        // differing one, such as the same name with another duration or speed, throws and aborts
        // class loading.
        MeleeProfile.Animation previous = animations.putIfAbsent(animation.name(), animation);
        if (previous != null && !previous.equals(animation)) {
            throw new IllegalStateException("Conflicting shared melee animation " + animation.name());
        }
    }

    private static MeleeProfile katana() {
        List<MeleeProfile.Step> steps = new ArrayList<>();
        // Builds one step per slash, in KatanaMelee.SLASHES order.
        for (KatanaMelee.Slash slash : KatanaMelee.SLASHES) {
            // Each slash must agree exactly with its root-motion clip.
            ZanpakutoRootMotion.Clip trajectory = ZanpakutoRootMotion.get(slash.clip());
            // Clip seconds times 20 must equal the slash's ticks, e.g. a 0.5 s clip must match 10
            // ticks. The hit tick must match exactly, and a missing clip also fails.
            if (trajectory == null
                    || Math.abs(trajectory.duration() * 20.0 - slash.durationTicks()) > 0.0001
                    || trajectory.hitTick() != slash.hitTick()) {
                throw new IllegalStateException("Melee profile/trajectory mismatch: " + slash.clip());
            }
            // Full-speed single hit at multiplier 1.0, no slow, no finisher knockback and no
            // advance (advance tick -1).
            steps.add(step(slash.clip(), slash.durationTicks(), 1.0, slash.chainTicks(), 0, 0.0, 0.0, -1, 0.0, false,
                    hit(slash.hitTick(), 1.0)));
        }
        // Positional arguments: interval 8, grace 10, slow, dynamic flag, range 3.0, angle 40,
        // steps, endlag 5, no recovery, no idle delay.
        return profile("bleachcraft:katana_combo", MeleeProfile.Family.KATANA, 8, 10, 0.0,
                false, 3.0, 40.0, steps, 5, null, false);
    }

    /**
     * Recovery gate tick: the hit tick plus a quarter (rounded up) of the ticks after it.
     */
    static int katanaRecoveryGate(ZanpakutoRootMotion.Clip trajectory) {
        int duration = (int) Math.round(trajectory.duration() * 20.0);
        int hit = trajectory.hitTick();
        // Adding 3 before dividing by 4 rounds up, e.g. a 12-tick clip hitting at tick 4 leaves 8
        // ticks and gives 4 + 11 / 4 = 6.
        return hit + ((duration - hit + 3) / 4);
    }

    private static MeleeProfile greatsword() {
        List<KatanaMelee.Slash> slashes = KatanaMelee.GREATSWORD.slashes();
        List<MeleeProfile.Step> steps = new ArrayList<>();
        for (int i = 0; i < slashes.size(); i++) {
            // Each slash is validated against its clip at the greatsword set's speed before use.
            KatanaMelee.Slash slash = checked(slashes.get(i));
            // Only the last slash gets finisher knockback 1.0.
            boolean finisher = i == slashes.size() - 1;
            steps.add(step(slash.clip(), slash.durationTicks(), 1.0, slash.chainTicks(),
                    0, 0.0, finisher ? 1.0 : 0.0, -1, 0.0, false, hit(slash.hitTick(), 1.0)));
        }
        // Slightly longer range (3.45) and grace 12 than katana.
        return profile("bleachcraft:greatsword_combo", MeleeProfile.Family.GREATSWORD,
                8, 12, 0.0, false, 3.45, 40.0, steps, 5, null, false);
    }

    /** Verifies a slash against its own clip at its set's playback speed, which divides both the clip length and the hit beat. */
    private static KatanaMelee.Slash checked(KatanaMelee.Slash slash) {
        ZanpakutoRootMotion.Clip trajectory = ZanpakutoRootMotion.get(slash.clip());
        // The slash's own set supplies the speed that scales the clip timing.
        double speed = KatanaMelee.setOf(slash).speed();
        // Exact match at normal speed; a scaled set gets a one-tick tolerance
        // for rounding.
        double tolerance = speed == 1.0 ? 0.0001 : 1.0;
        // Example at speed 1.25: a 20-tick clip expects 16 duration ticks and a hit at tick 10
        // expects tick 8, each within one tick. At speed 1.0 the hit tick must match exactly.
        if (trajectory == null
                || Math.abs(trajectory.duration() * 20.0 / speed - slash.durationTicks()) > tolerance
                || Math.abs(trajectory.hitTick() / speed - slash.hitTick()) > (speed == 1.0 ? 0.0 : 1.0)) {
            throw new IllegalStateException("Melee profile/trajectory mismatch: " + slash.clip());
        }
        return slash;
    }

    private static MeleeProfile dualWield() {
        // Each stroke lands two half-strength hits with a small 0.12 advance from tick 0. The
        // per-step slow (-0.45 over the full duration) and profile slow are discarded by
        // profile().
        return profile("bleachcraft:dualwield_combo", MeleeProfile.Family.DUAL_WIELD, 8, 10, -0.45,
                false, 3.0, 40.0, List.of(step("dualwield_melee_1", 13, 1.0, 13, 13, -0.45, 0.0,
                        0, 0.12, false, hit(4, 0.5), hit(6, 0.5)),
                step("dualwield_melee_2", 15, 1.0, 15, 15, -0.45, 0.0, 0, 0.12, false,
                        hit(4, 0.5), hit(9, 0.5)),
                step("dualwield_melee_3", 20, 1.0, 20, 20, -0.45, 0.0, 0, 0.12, false,
                        hit(6, 0.5), hit(14, 0.5))), 0, null, false);
    }

    private static MeleeProfile unarmed() {
        // Slow duration -1 and NaN slow are discarded by profile() together with the dynamic flag.
        // punch_4 runs 45 ticks but allows chaining after 10 and carries 0.9 finisher knockback.
        return profile("bleachcraft:unarmed", MeleeProfile.Family.UNARMED, 5, 10, -0.45,
                true, 3.0, 30.0, List.of(step("punch_1", 9, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(5, 1.0)),
                step("punch_2", 13, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(7, 1.0)),
                step("punch_3", 12, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(7, 1.0)),
                step("punch_4", 45, 1.0, 10, -1, Double.NaN, 0.9, 0, 0.1, false, hit(5, 1.0))), 0, null, false);
    }

    private static MeleeProfile grimmjowBrawl() {
        // Like unarmed but with a wider 35 angle and endlag 8. The kick and leg drop hit harder
        // (1.4 and 2.0), each with its own advance, and the leg drop carries knockback 1.0.
        return profile("bleachcraft:grimmjow_brawl", MeleeProfile.Family.UNARMED, 5, 10, -0.45,
                true, 3.0, 35.0, List.of(step("punch_1", 9, 1.0, 5, -1, Double.NaN, 0.0, 0, 0.1, false, hit(5, 1.0)),
                step("punch_2", 13, 1.0, 7, -1, Double.NaN, 0.0, 0, 0.1, false, hit(7, 1.0)),
                step("grimmjow_head_kick", 16, 1.0, 13, -1, Double.NaN, 0.0, 2, 0.25, false, hit(8, 1.4)),
                step("grimmjow_leg_drop", 22, 1.0, 22, -1, Double.NaN, 1.0, 3, 0.15, false, hit(13, 2.0))), 8, null, false);
    }

    private static MeleeProfile sakanade() {
        // All strokes play at speed 1.3 with the advance tick equal to the hit tick, e.g. tick 6
        // in the first stroke.
        return profile("bleachcraft:sakanade_combo", MeleeProfile.Family.SAKANADE, 2, 8, -0.24, false, 3.2, 42.0,
                List.of(step("sakanadae_melee_1", 9, 1.3, 9, 9, -0.24, 0.0, 6, 0.18,
                                false, hit(6, 1.0)),
                        step("sakanadae_melee_2", 8, 1.3, 8, 8, -0.24, 0.0, 5, 0.18,
                                false, hit(5, 1.0)),
                        step("sakanade_melee_3", 6, 1.3, 6, 6, -0.24, 0.0, 4, 0.18,
                                false, hit(4, 1.0)),
                        step("sakanade_melee_4", 11, 1.3, 11, 11, -0.24, 0.0, 7, 0.18,
                                false, hit(7, 1.0))), 0, null, false);
    }

    private static MeleeProfile pantera() {
        // The advance applies on every hit (advance tick -1). Multipliers rise 0.6, 0.84, 1.18,
        // while chain windows (11, 12, 24) can exceed the clip durations.
        return profile("bleachcraft:pantera_claws", MeleeProfile.Family.PANTERA, 6, 12, -0.52, true,
                3.25, 38.0, List.of(step("claws_melee_1", 11, 1.0, 11, 11, Double.NaN, 0.0, -1, 0.33, true, hit(4, 0.6)),
                step("claws_melee_2", 11, 1.0, 12, 11, Double.NaN, 0.0, -1, 0.33, true, hit(4, 0.84)),
                step("claws_melee_3", 15, 1.0, 24, 15, Double.NaN, 0.0, -1, 0.33, true, hit(6, 1.18))), 0, null, false);
    }

    private static MeleeProfile tiburon() {
        // Four equal 12-tick strokes with rising multipliers; the last doubles its chain window to
        // 24.
        return profile("bleachcraft:tiburon_res_weapon", MeleeProfile.Family.TIBURON, 6, 12, -0.45, false,
                3.25, 40.0, List.of(step("tiburon_melee_1", 12, 1.0, 12, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.55)),
                step("tiburon_melee_2", 12, 1.0, 12, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.57)),
                step("tiburon_melee_3", 12, 1.0, 12, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.62)),
                step("tiburon_melee_4", 12, 1.0, 24, 12, -0.45, 0.0, 0, 0.12, false, hit(5, 0.74))), 0, null, false);
    }

    /** Estoque strokes; clip metadata replaces the fallback timing when
     * present. */
    private static MeleeProfile tigre() {
        List<MeleeProfile.Step> steps = new ArrayList<>();
        List<String> clips = TigreMoves.M1;
        for (int i = 0; i < clips.size(); i++) {
            // Metadata, when present, overrides length, chain and hits one field at a time; a
            // non-finite chain or an empty hit list falls back per field.
            TigreMoves.Clip facts = TigreMoves.clip(clips.get(i));
            double[] fallback = TIGRE_FALLBACK[i];
            double length = facts != null ? facts.length() : fallback[0];
            double chain = facts != null && Double.isFinite(facts.chain()) ? facts.chain() : fallback[1];
            // Fallback hits are the row from index 2 onward, e.g. stroke 5 yields hits at 0.16 s
            // and 0.34 s.
            double[] hits = facts != null && facts.hits().length > 0
                    ? facts.hits() : Arrays.copyOfRange(fallback, 2, fallback.length);
            // At least one tick, and every hit tick is clamped so it never lands after the clip
            // ends.
            int duration = Math.max(1, TigreMoves.tick(length));
            double[] multipliers = TIGRE_DAMAGE[i];
            MeleeProfile.HitFrame[] frames = new MeleeProfile.HitFrame[hits.length];
            for (int k = 0; k < hits.length; k++) {
                frames[k] = hit(Math.min(duration, TigreMoves.tick(hits[k])),
                        multipliers[Math.min(k, multipliers.length - 1)]);
            }
            steps.add(step(clips.get(i), duration, 1.0, TigreMoves.tick(chain),
                    0, 0.0, 0.0, -1, 0.0, false, frames));
        }
        return profile(TIGRE, MeleeProfile.Family.TIGRE, 6, 12, 0.0, false,
                TIGRE_REACH, TIGRE_ARC, steps, 0, null, false);
    }

    /** Kick frames come from clip metadata; sideless hits are skipped, and the
     *  fallback supplies one hit when none remain. */
    private static MeleeProfile giralda() {
        List<MeleeProfile.Step> steps = new ArrayList<>();
        List<String> clips = GiraldaMoves.M1;
        for (int i = 0; i < clips.size(); i++) {
            // Same per-field override of length and chain as tigre(), from GiraldaMoves metadata.
            GiraldaMoves.Clip facts = GiraldaMoves.clip(clips.get(i));
            double[] fallback = GIRALDA_FALLBACK[i];
            double length = facts != null ? facts.length() : fallback[0];
            double chain = facts != null && Double.isFinite(facts.chain()) ? facts.chain() : fallback[1];
            int duration = Math.max(1, GiraldaMoves.tick(length));
            List<MeleeProfile.HitFrame> frames = new ArrayList<>();
            if (facts != null && facts.hits().length > 0) {
                for (int k = 0; k < facts.hits().length; k++) {
                    // Hits with no side character produce no frame.
                    if (GiraldaMelee.side(facts, k) == '\0') continue;

                    // Damage comes from the metadata's dmg entry at the same index, or from the
                    // row's fallback damage when that entry is missing.
                    double dmg = facts.dmg() != null && k < facts.dmg().length
                            ? facts.dmg()[k] : fallback[3];
                    // Absolute damage becomes a multiplier of GIRALDA_KICK_DAMAGE, e.g. 3.0 / 5.0
                    // = 0.6.
                    frames.add(hit(Math.min(duration, GiraldaMoves.tick(facts.hits()[k])), dmg / GIRALDA_KICK_DAMAGE));
                }
            }
            // When no frame survives, whether because metadata is absent, has no hits, or every
            // hit lacked a side, one fallback hit is used.
            if (frames.isEmpty()) frames.add(hit(Math.min(duration, GiraldaMoves.tick(fallback[2])),
                    fallback[3] / GIRALDA_KICK_DAMAGE));

            steps.add(step(clips.get(i), duration, 1.0, GiraldaMoves.tick(chain),
                    0, 0.0, 0.0, -1, 0.0, false, frames.toArray(MeleeProfile.HitFrame[]::new)));
        }
        return profile(GIRALDA, MeleeProfile.Family.GIRALDA, 6, 12, 0.0, false,
                GIRALDA_REACH, GIRALDA_ARC, steps, 0, null, false);
    }

    /** Four one-hit lance strokes. */
    private static MeleeProfile murcielago() {
        List<MeleeProfile.Step> steps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Move.m1 indexes 0 to 3; its clip facts are read directly, with no fallback.
            MurcielagoMoves.Move move = MurcielagoMoves.Move.m1(i);
            MurcielagoMoves.Clip facts = move.facts();
            int duration = Math.max(1, facts.ticks());
            // The "hit" beat is converted to ticks and clamped to the clip length.
            int hit = Math.min(duration, MurcielagoMoves.tick(facts.beat("hit", 0.15)));
            // Damage becomes a multiplier of MURCIELAGO_LANCE_DAMAGE; an entry of 6.0 would give
            // 1.2.
            float damage = MurcielagoMoves.M1_DAMAGE[i];
            // The chain window equals the duration, so the next stroke is only accepted once the
            // clip ends.
            steps.add(step(move.clip, duration, 1.0, duration, 0, 0.0, 0.0, -1, 0.0,
                    false, hit(hit, damage / MURCIELAGO_LANCE_DAMAGE)));
        }
        return profile(MURCIELAGO, MeleeProfile.Family.MURCIELAGO, 6, 12, 0.0, false,
                MURCIELAGO_REACH, MURCIELAGO_HALF_ARC, steps, 0, null, false);
    }

    private static MeleeProfile staff() {
        List<KatanaMelee.Slash> slashes = KatanaMelee.STAFF.slashes();
        double speed = KatanaMelee.STAFF.speed();
        // Indexed by slash position, so the set may hold at most three ordinary slashes before the
        // twirl.
        double[] damage = {0.55, 0.55, 0.6};
        List<MeleeProfile.Step> steps = new ArrayList<>();
        // Every slash except the last becomes an ordinary step played at the staff set's speed.
        for (int i = 0; i < slashes.size() - 1; i++) {
            KatanaMelee.Slash slash = checked(slashes.get(i));
            steps.add(step(slash.clip(), slash.durationTicks(), speed, slash.chainTicks(),
                    0, 0.0, 0.0, -1, 0.0, false, hit(slash.hitTick(), damage[i])));
        }

        // The last slash is the twirl: several passes ending in the
        // lethal-dosage finisher.
        KatanaMelee.Slash twirl = checked(slashes.getLast());
        // A two-hit twirl uses 0.35 then 0.6. Otherwise passes run 0.2, 0.2, 0.25, 0.3, and the
        // last value repeats for any further hits.
        double[] passes = twirl.hitTicks().size() == 2 ? new double[]{0.35, 0.6}
                : new double[]{0.2, 0.2, 0.25, 0.3};
        List<MeleeProfile.HitFrame> frames = new ArrayList<>();
        for (int i = 0; i < twirl.hitTicks().size(); i++) {
            frames.add(hit(twirl.hitTicks().get(i), passes[Math.min(i, passes.length - 1)]));
        }
        // Built with the Step constructor directly so the twirl can carry finisher knockback 1.2
        // and the lethal-dosage final effect, which step() always sets to NONE.
        steps.add(new MeleeProfile.Step(List.of(new MeleeProfile.Animation(
                twirl.clip(), twirl.durationTicks(), speed)), List.copyOf(frames),
                twirl.chainTicks(), 0, 0.0, true, 1.2,
                MeleeProfile.FinalEffect.STAFF_LETHAL_DOSAGE, -1, 0.0, false));
        return profile(STAFF, MeleeProfile.Family.STAFF, 4, 10, 0.0, false,
                3.2, 35.0, steps, 5, null, false);
    }

    private static MeleeProfile losLobos() {
        // Wide 55 angle; chain windows (14, 16, 24) run past clip lengths, and only the third
        // stroke has knockback (0.32).
        return profile(LOS_LOBOS, MeleeProfile.Family.LOS_LOBOS, 7, 10, -0.48, false, 3.0, 55.0,
                List.of(step("loslobos_melee_1", 13, 1.0, 14, 13, -0.48, 0.0, 0, 0.12, false, hit(5, 0.45)),
                step("loslobos_melee_2", 15, 1.0, 16, 15, -0.5, 0.0, 0, 0.12, false, hit(7, 0.48)),
                step("loslobos_melee_3", 20, 1.0, 24, 20, -0.54, 0.32, 0, 0.12, false, hit(11, 0.55))), 0, null, false);
    }

    private static MeleeProfile senbonzakuraPetals() {
        // Chain windows (7, 7, 8) are shorter than the clips so strokes can overlap. The last
        // stroke splits into two 0.75 hits with 0.45 knockback.
        return profile(SENBONZAKURA_PETALS, MeleeProfile.Family.SENBONZAKURA,
                4, 10, 0.0, false, SENBONZAKURA_ARC_REACH, 60.0, List.of(
                step("senbon_petal_m1_1", 9, 1.0, 7, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(7, 1.0)),
                step("senbon_petal_m1_2", 9, 1.0, 7, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(7, 1.0)),
                step("senbon_petal_m1_3", 10, 1.0, 8, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(8, 1.1)),
                step("senbon_petal_m1_4", 13, 1.0, 13, 0, 0.0, 0.45,
                        -1, 0.0, false, hit(9, 0.75), hit(11, 0.75))), 0, null, false);
    }

    private static MeleeProfile senbonzakuraKageyoshi() {
        // Same shape as the petal combo but with longer clips, a 75 angle, grace 12 and finisher
        // knockback 0.7.
        return profile(SENBONZAKURA_KAGEYOSHI, MeleeProfile.Family.SENBONZAKURA,
                4, 12, 0.0, false, KAGEYOSHI_ARC_REACH, 75.0, List.of(
                step("senbon_kageyoshi_m1_1", 12, 1.0, 10, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(8, 1.0)),
                step("senbon_kageyoshi_m1_2", 12, 1.0, 10, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(8, 1.0)),
                step("senbon_kageyoshi_m1_3", 13, 1.0, 11, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(12, 1.15)),
                step("senbon_kageyoshi_m1_4", 16, 1.0, 16, 0, 0.0, 0.7,
                        -1, 0.0, false, hit(9, 0.8), hit(11, 0.8))), 0, null, false);
    }

    private static MeleeProfile senbonzakuraShukei() {
        // Short, fast strokes; the finisher hits at 1.6 with knockback 0.8 and a 0.45 advance at
        // tick 2.
        return profile(SENBONZAKURA_SHUKEI, MeleeProfile.Family.SENBONZAKURA,
                4, 12, 0.0, false, SHUKEI_REACH, 60.0, List.of(
                step("senbon_shukei_m1_1", 7, 1.0, 7, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(3, 1.0)),
                step("senbon_shukei_m1_2", 7, 1.0, 7, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(2, 1.0)),
                step("senbon_shukei_m1_3", 8, 1.0, 8, 0, 0.0, 0.0,
                        -1, 0.0, false, hit(3, 1.15)),
                step("senbon_shukei_m1_4", 12, 1.0, 12, 0, 0.0, 0.8,
                        2, 0.45, false, hit(4, 1.6))), 0, null, false);
    }

    private static MeleeProfile hozukiSpear() {
        // One multiplier row per stroke; the fourth stroke hits hardest at 1.3.
        return hozuki(HOZUKI_SPEAR, KatanaMelee.HOZUKI_SPEAR, HOZUKI_SPEAR_REACH, 35.0,
                new double[][]{{1.0}, {0.9}, {1.0}, {1.3}}, 1.0);
    }

    private static MeleeProfile hozukiSplit() {
        // The split's last stroke has two hits, at 0.65 and 0.75.
        return hozuki(HOZUKI_SPLIT, KatanaMelee.HOZUKI_SPLIT, HOZUKI_SPLIT_REACH, 55.0,
                new double[][]{{0.95}, {0.95}, {1.1}, {0.65, 0.75}}, 1.0);
    }

    private static MeleeProfile hozukiBankai() {
        // Roughly doubled multipliers and finisher knockback 1.2.
        return hozuki(HOZUKI_BANKAI, KatanaMelee.HOZUKI_BANKAI, HOZUKI_BANKAI_REACH, 50.0,
                new double[][]{{1.6}, {1.6}, {1.75}, {2.1}}, 1.2);
    }

    private static MeleeProfile hozuki(
            String id,
            KatanaMelee.Set set,
            double reach,
            double angle,
            double[][] damage,
            double finisherKnockback
    ) {
        List<KatanaMelee.Slash> slashes = set.slashes();
        List<MeleeProfile.Step> steps = new ArrayList<>();
        for (int i = 0; i < slashes.size(); i++) {
            KatanaMelee.Slash slash = slashes.get(i);
            // Strokes past the end of the damage table reuse its last row.
            double[] multipliers = damage[Math.min(i, damage.length - 1)];

            // Each hit tick takes its own multiplier; the last one repeats for
            // any further hits.
            MeleeProfile.HitFrame[] frames = new MeleeProfile.HitFrame[slash.hitTicks().size()];
            for (int k = 0; k < frames.length; k++) {
                // Hit ticks come straight from the slash, with no root-motion check here, unlike
                // katana() and checked().
                frames[k] = hit(slash.hitTicks().get(k), multipliers[Math.min(k, multipliers.length - 1)]);
            }
            boolean finisher = i == slashes.size() - 1;
            steps.add(step(slash.clip(), slash.durationTicks(), 1.0, slash.chainTicks(),
                    0, 0.0, finisher ? finisherKnockback : 0.0, -1, 0.0, false, frames));
        }
        // Grace is 12 only for the Bankai id, otherwise 10.
        return profile(id, MeleeProfile.Family.HOZUKIMARU, 8, id.equals(HOZUKI_BANKAI) ? 12 : 10, 0.0, false,
                reach, angle, steps, 5, null, false);
    }

    public static MeleeProfile hozukimaru(boolean bankai, boolean split) {
        // Bankai wins over split, so (true, true) resolves to the Bankai profile.
        return get(bankai ? HOZUKI_BANKAI : split ? HOZUKI_SPLIT : HOZUKI_SPEAR);
    }

    public static boolean hozukimaru(MeleeProfile profile) {
        // True for all three Hozukimaru variants.
        return profile != null && profile.family() == MeleeProfile.Family.HOZUKIMARU;
    }

    private static MeleeProfile shinso(String id) {
        boolean bankai = SHINSO_BANKAI.equals(id);
        KatanaMelee.Set set = bankai ? KatanaMelee.SHINSO_BANKAI : KatanaMelee.SHINSO_SHIKAI;
        // Per-stroke multipliers, scaled up in Bankai and split evenly across
        // the stroke's hits.
        double[] damage = {1.0, 1.0, 1.1, 0.9, 1.25};

        // Extra ticks appended to every stroke's duration but not to its chain window, so the next
        // stroke can be queued before the stop ends.
        int stop = ShinsoMoves.tick(0.2);
        List<KatanaMelee.Slash> slashes = set.slashes();
        List<MeleeProfile.Step> steps = new ArrayList<>();
        for (int i = 0; i < slashes.size(); i++) {
            KatanaMelee.Slash slash = slashes.get(i);
            // Strokes past index 4 reuse 1.25. In Bankai every value is scaled by 1.2.
            double multiplier = damage[Math.min(i, damage.length - 1)] * (bankai ? SHINSO_BANKAI_DAMAGE : 1.0);
            MeleeProfile.HitFrame[] frames = new MeleeProfile.HitFrame[slash.hitTicks().size()];
            for (int k = 0; k < frames.length; k++) {
                // The stroke multiplier is divided evenly among its hits, e.g. a Bankai finisher
                // of 1.5 with two hits gives 0.75 each.
                frames[k] = hit(slash.hitTicks().get(k), multiplier / frames.length);
            }
            steps.add(step(slash.clip(), slash.durationTicks() + stop, 1.0, slash.chainTicks(),
                    0, 0.0, 0.0, -1, 0.0, false, frames));
        }
        return profile(id, MeleeProfile.Family.SHINSO, 8, 10, 0.0, false,
                SHINSO_REACH, SHINSO_ARC, steps, 5, null, false);
    }

    /**
     * Resolves through BY_ID, so it returns the built profile rather than building a new one.
     */
    public static MeleeProfile shinso(boolean bankai) { return get(bankai ? SHINSO_BANKAI : SHINSO_SHIKAI); }
    public static boolean shinso(MeleeProfile profile) {
        return profile != null && profile.family() == MeleeProfile.Family.SHINSO;
    }

    public static boolean shukei(MeleeProfile profile) {
        // Matched by id, since all three Senbonzakura profiles share one family.
        return profile != null && SENBONZAKURA_SHUKEI.equals(profile.id());
    }

    public static boolean kageyoshi(MeleeProfile profile) {
        return profile != null && SENBONZAKURA_KAGEYOSHI.equals(profile.id());
    }

    public static float petalDamage(MeleeProfile profile) {
        // Any other profile, including null, gets the base petal value.
        return kageyoshi(profile) ? KAGEYOSHI_DAMAGE : SENBONZAKURA_PETAL_DAMAGE;
    }

    public static double lanceReach(MeleeProfile profile) {
        return kageyoshi(profile) ? KAGEYOSHI_LANCE_REACH : SENBONZAKURA_LANCE_REACH;
    }

    public static double lanceRadius(MeleeProfile profile) {
        return kageyoshi(profile) ? KAGEYOSHI_LANCE_RADIUS : SENBONZAKURA_LANCE_RADIUS;
    }

    /** Index of the first stroke: Kageyoshi starts at 4, everything else at 0. */
    public static int firstStroke(MeleeProfile profile) {
        return kageyoshi(profile) ? 4 : 0;
    }

    /**
     * Positional parameters: attack interval, grace, slow, dynamic flag, range, angle, steps,
     * endlag, recovery clip and idle-recovery delay flag.
     */
    private static MeleeProfile profile(String id, MeleeProfile.Family family, int interval, int grace,
            double slow, boolean dynamic, double range, double angle, List<MeleeProfile.Step> steps,
            int endlag, MeleeProfile.Animation recovery, boolean idleRecoveryAddsDelay) {
        // Every step keeps its timing and hits but drops its movement slow;
        // the profile-level slow and dynamic flag are cleared as well.
        List<MeleeProfile.Step> mobileSteps = steps.stream()
                .map(step -> new MeleeProfile.Step(step.alternatives(), step.hitFrames(), step.cooldown(),
                        0, 0.0, step.bypassHurtCooldown(), step.finalKnockback(), step.finalEffect(),
                        step.advanceTick(), step.advance(), step.advanceOnEveryHit()))
                .toList();
        // Interval, grace, range, angle, endlag, recovery and the idle flag pass through
        // unchanged.
        return new MeleeProfile(id, family, interval, grace, 0.0, false, range, angle,
                mobileSteps, endlag, recovery, idleRecoveryAddsDelay);
    }

    private static MeleeProfile.Step step(String animation, int duration, double speed, int cooldown,
            int slowDuration, double slow, double knockback, int advanceTick, double advance,
            boolean advanceOnEveryHit, MeleeProfile.HitFrame... hits) {
        // Always one animation alternative, hurt-cooldown bypass on and no final effect; the
        // knockback argument becomes the step's final knockback.
        return new MeleeProfile.Step(List.of(new MeleeProfile.Animation(animation, duration, speed)),
                List.of(hits), cooldown, slowDuration, slow, true, knockback,
                MeleeProfile.FinalEffect.NONE, advanceTick, advance, advanceOnEveryHit);
    }

    private static MeleeProfile.HitFrame hit(int tick, double damage) {
        // The multiplier is narrowed to float for storage.
        return new MeleeProfile.HitFrame(tick, (float) damage);
    }
}
