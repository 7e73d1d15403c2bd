/*
 * Lists the playable hollow bodies as enum constants, each carrying its GeckoLib model and
 * animation names, texture, clip names, sizing values and a melee combo of Step records. Each
 * constant is built through the step helper and the constructor, which copies every argument into
 * a public final field. Callers derive asset paths with modelResourcePath and
 * animationResourcePath, get a combo step's length from comboTicks, and map a stored ordinal back
 * to a constant with byOrdinal.
 */
package net.mcreator.bleachcraft.hollowform;

import java.util.List;

/**
 * One Hollow body: the model and texture to render, the GeckoLib animation asset that drives its
 * motion, and a combat profile that matches its size and move set.
 */
public enum HollowForm {
    /** Fishbone hollow. */
    FISHBONE("fishbone", "Fishbone Hollow", "hollow_fishbone_remake", "textures/hollows/hollow_fishbone_d_remake.png", "hollow_fishbone_remake", "animation.hollow_fishbone_remake.",
            "idle", "stride_walk", null, 0.38F, 0.0F, 1.4F, 3.0F, 35, 1.0F,
            List.of(step("melee_claw_left", 14, 0.42857143F, 1.0F, 0.35F), step("melee_claw_right", 14, 0.42857143F, 1.0F, 0.35F), step("melee_overhead_slam", 22, 0.5F, 1.5F, 0.9F)), "roar"),
    /** Spider hollow. */
    SPIDER("spider", "Spider Hollow", "hollow_spider_authored", "textures/hollows/hollow_spider_authored.png", "hollow_spider_authored", "animation.hollow_spider.",
            "combat_idle", "walk", "run", 0.5F, 0.0F, 1.2F, 3.0F, 35, 1.0F,
            List.of(step("stab_left", 12, 0.4F, 1.0F, 0.3F), step("stab_right", 12, 0.4F, 1.0F, 0.3F), step("stab_both", 18, 0.5F, 1.4F, 0.6F)), "roar"),
    /** Mindless hollow. */
    BEAST_MINDLESS("beast_mindless", "Mindless Hollow", "hollow_demi_mindless", "textures/hollows/hollow_demi_mindless.png", "hollow_demi_mindless", "",
            "idle", "walk", null, 0.42F, 0.0F, 0.9F, 3.25F, 40, 1.0F,
            List.of(step("attack1", 14, 0.5F, 1.0F, 0.4F), step("attack2", 16, 0.5F, 1.15F, 0.55F)), null),
    /** Scorpion hollow. */
    BEAST_SCORPION("beast_scorpion", "Scorpion Hollow", "hollow_scorpion", "textures/hollows/hollow_scorpion.png", "hollow_scorpion", "",
            "idle", "walk", null, 0.6F, 0.0F, 1.2F, 3.15F, 40, 1.0F,
            List.of(step("melee_1", 12, 0.5F, 1.0F, 0.35F), step("melee_1_mirrored", 12, 0.5F, 1.0F, 0.35F), step("melee_2", 16, 0.5F, 1.15F, 0.5F)), null),
    /** Mosquito hollow. */
    BEAST_MOSQUITO("beast_mosquito", "Mosquito Hollow", "hollow_mosquito", "textures/hollows/hollow_mosquito.png", "hollow_mosquito", "",
            "idle", "walk", null, 1.0F, 0.34F, 0.7F, 3.0F, 35, 1.0F,
            List.of(step("melee", 11, 0.5F, 0.9F, 0.25F), step("melee", 11, 0.5F, 0.9F, 0.25F)), null),
    /** Cyclops hollow. */
    BEAST_CYCLOPS("beast_cyclops", "Cyclops Hollow", "hollow_cyclops", "textures/hollows/hollow_cyclops.png", "hollow_cyclops", "",
            "idle", "walk", null, 0.42F, 0.0F, 1.0F, 3.35F, 40, 1.0F,
            List.of(step("attack1", 16, 0.45F, 1.0F, 0.45F), step("left_smash", 16, 0.45F, 1.0F, 0.45F), step("attack2", 16, 0.5F, 1.15F, 0.6F)), null),
    /** Menos Grande. */
    MENOS("menos", "Menos Grande", "hollow_gillian", "textures/hollows/hollow_gillian.png", "hollow_gillian", "",
            "idle", "walk", null, 4.5F, 0.0F, 3.5F, 10.0F, 80, 10.0F,
            List.of(step("stomp_1", 40, 0.25F, 1.0F, 1.35F), step("stomp_2", 40, 0.25F, 1.0F, 1.45F)), null),
    /** The humanoid adjuchas. */
    ADJUCHAS_DEFAULT("adjuchas_default", "Masked Adjuchas", "hollow_adjucha_remake", "textures/hollows/hollow_adjucha_remake.png", "hollow_adjucha_remake", "animation.hollow_adjucha_remake.",
            "idle", "walk", null, 1.0F, 0.0F, 1.0F, 3.4F, 40, 1.0F,
            List.of(step("melee_claw_left", 12, 0.42F, 1.0F, 0.4F), step("melee_claw_right", 12, 0.42F, 1.0F, 0.4F), step("overhead_heavy_slam", 20, 0.55F, 1.5F, 1.0F)), "roar"),
    /**
     * Empty clip prefix, so clips are looked up by bare name; unlike most forms it also has a run
     * clip, and its roar clip is "attack_roar".
     */
    ADJUCHAS_FISHBONE("adjuchas_fishbone", "Fishbone Adjuchas", "hollow_adjuchas_fishbone", "textures/hollows/hollow_adjuchas_fishbone.png", "hollow_adjuchas_fishbone", "",
            "idle", "walk", "run", 0.9F, 0.0F, 1.0F, 3.3F, 40, 1.0F,
            List.of(step("attack_1", 12, 0.45F, 1.0F, 0.4F), step("attack_2", 15, 0.5F, 1.2F, 0.55F)), "attack_roar"),
    /**
     * Uses "shout" as its roar clip; the closing stomp is the slowest step of this combo at 22
     * ticks.
     */
    ADJUCHAS_HORNED("adjuchas_horned", "Horned Adjuchas", "hollow_adjucha_horned", "textures/hollows/hollow_adjucha_horned.png", "hollow_adjucha_horned", "",
            "idle", "walk", null, 0.8F, 0.0F, 1.4F, 3.75F, 40, 1.0F,
            List.of(step("right_punch", 14, 0.45F, 1.0F, 0.45F), step("left_punch", 14, 0.45F, 1.0F, 0.45F), step("stomp", 22, 0.5F, 1.4F, 0.9F)), "shout"),
    /**
     * Its 56-degree cone is wider than every form's except MENOS, it has no roar clip, and its
     * two-step combo makes comboTicks wrap every two steps.
     */
    ADJUCHAS_TENTACLES("adjuchas_tentacles", "Tentacle Adjuchas", "hollow_adjucha_tentacles", "textures/hollows/hollow_adjucha_tentacles.png", "hollow_adjucha_tentacles", "",
            "idle", "walk", null, 0.75F, 0.0F, 1.6F, 3.85F, 56, 1.0F,
            List.of(step("right_sweep", 14, 0.45F, 1.0F, 0.45F), step("left_sweep", 14, 0.45F, 1.0F, 0.45F)), null),
    /** Panther adjuchas. */
    ADJUCHAS_PANTHER("adjuchas_panther", "Panther Adjuchas", "hollow_grimmjow", "textures/hollows/hollow_adjucha_grimmjow.png", "hollow_grimmjow", "",
            "waiting", "walking", "walking2", 0.9F, 0.0F, 0.75F, 2.4F, 40, 1.0F,
            List.of(step("melee", 12, 0.45F, 1.0F, 0.4F), step("att2", 14, 0.45F, 1.1F, 0.5F), step("lunge", 45, 0.7022222F, 1.4F, 0.8F)), "roar"),
    /** Water Vasto Lorde. */
    VASTO_WATER("vasto_water", "Water Vasto Lorde", "vasto_water_lorde", "textures/hollows/vasto_water_lorde.png", "vasto_water_lorde", "animation.vastolorde_water.",
            "idle", "walk", "run", 1.0F, 0.0F, 0.6F, 2.6F, 40, 1.0F,
            List.of(step("melee_1", 12, 0.41666666F, 0.75F, 0.4F), step("melee_2", 12, 0.41666666F, 0.75F, 0.4F), step("melee_3", 12, 0.41666666F, 0.75F, 0.4F), step("melee_4", 12, 0.41666666F, 0.9F, 0.7F)), null),
    /** White Vasto Lorde. */
    VASTO_WHITE("vasto_white", "White Vasto Lorde", "vastolorde_white", "textures/hollows/vastolorde_white.png", "vastolorde_white", "",
            "wv_idle", "wv_walk", "wv_run", 1.0F, 0.0F, 0.6F, 3.25F, 38, 1.0F,
            List.of(step("wv_melee_1", 11, 0.36363637F, 1.0F, 0.35F), step("wv_melee_2", 11, 0.36363637F, 1.0F, 0.4F), step("wv_melee_3", 15, 0.4F, 1.5F, 0.9F)), null);

    /**
     * Lowercase key; every constant's value is distinct.
     */
    public final String formType;
    public final String displayName;
    /**
     * Bare asset name; modelResourcePath adds the folder and the .geo.json suffix.
     */
    public final String model;
    /**
     * Unlike model and animation, this already includes the textures/hollows/ folder and the .png
     * extension.
     */
    public final String texture;
    /**
     * Bare asset name; animationResourcePath adds the folder and the .animation.json suffix.
     */
    public final String animation;
    /** Prefix of the clip keys in the animation file; empty when the clips are unprefixed. */
    public final String clipPrefix;
    /** The idle/walk/run clip names as they appear in the animation file. */
    public final String idleClip;
    public final String walkClip;
    /**
     * Null for forms that declare no run clip, so readers must handle its absence.
     */
    public final String runClip;
    /** Render scale applied to the form's model. */
    public final float renderScale;
    /** How far the body is raised so it does not sink into the ground. */
    public final float hover;
    /** Shadow size, roughly matched to the body. */
    public final float shadowRadius;
    /** Swing reach in blocks. */
    public final float reach;
    /** Strike cone in degrees. */
    public final int cone;
    /**
     * 1.0 for every form except MENOS, which uses 10.0.
     */
    public final float hitboxScale;
    /**
     * Built with List.of, so it cannot be modified; every constant supplies at least one step,
     * which comboTicks needs.
     */
    public final List<Step> combo;
    /**
     * Null when the form has no roar animation.
     */
    public final String roarClip;

    /** One move in a combo: its animation, how long it plays, when it lands, and what it does. */
    public record Step(String clip, int ticks, float hit, float damage, float knockback) {
        /**
         * Converts the hit fraction into the tick where the step lands, never earlier than tick 1.
         */
        public int hitTick() {
            // FISHBONE's claw gives 14 × 0.42857143 ≈ 6.0, so tick 6; MENOS's stomp gives 40 ×
            // 0.25 = 10.
            return Math.max(1, Math.round(ticks * hit));
        }
    }

    private static Step step(String clip, int ticks, float hit, float damage, float knockback) {
        return new Step(clip, ticks, hit, damage, knockback);
    }

    /**
     * Arguments are positional and many share a type, so swapping two floats in a constant changes
     * that form without any error.
     */
    HollowForm(String formType, String displayName, String model, String texture, String animation, String clipPrefix, String idleClip, String walkClip, String runClip, float renderScale, float hover, float shadowRadius, float reach, int cone, float hitboxScale, List<Step> combo, String roarClip) {
        this.formType = formType;
        this.displayName = displayName;
        this.model = model;
        this.texture = texture;
        this.animation = animation;
        this.clipPrefix = clipPrefix;
        this.idleClip = idleClip;
        this.walkClip = walkClip;
        this.runClip = runClip;
        this.renderScale = renderScale;
        this.hover = hover;
        this.shadowRadius = shadowRadius;
        this.reach = reach;
        this.cone = cone;
        this.hitboxScale = hitboxScale;
        this.combo = combo;
        this.roarClip = roarClip;
    }

    public String modelResourcePath() {
        // For FISHBONE this yields
        // "/assets/bleachcraft/geckolib/models/hollow_fishbone_remake.geo.json".
        return "/assets/bleachcraft/geckolib/models/" + model + ".geo.json";
    }

    public String animationResourcePath() {
        // For VASTO_WATER this yields
        // "/assets/bleachcraft/geckolib/animations/vasto_water_lorde.animation.json".
        return "/assets/bleachcraft/geckolib/animations/" + animation + ".animation.json";
    }

    /** Length of one combo step's animation in ticks; the step index wraps around the combo. */
    public int comboTicks(int step) {
        // floorMod keeps the index in range for any int: on FISHBONE's three-step combo, step 4
        // maps to index 1 (14 ticks) and step -1 to index 2 (22 ticks). An empty combo would make
        // the modulus zero and throw ArithmeticException.
        return combo.get(Math.floorMod(step, combo.size())).ticks();
    }

    /**
     * Ordinals follow declaration order, so inserting or reordering constants changes which form a
     * stored ordinal decodes to.
     */
    public static HollowForm byOrdinal(int ordinal) {
        HollowForm[] values = values();
        // Returns null for an out-of-range ordinal instead of throwing.
        return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
    }
}
