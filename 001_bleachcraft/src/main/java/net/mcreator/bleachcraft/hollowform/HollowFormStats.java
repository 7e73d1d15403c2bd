/*
 * Keeps a hollow's attribute modifiers in line with its form and rank. tick runs each player tick:
 * it advances the body change, and on every tenth tick and while tickCount is at most 2 it
 * recomputes health, speed, scale, step height, knockback resistance and camera distance, each
 * under its own fixed id. Every tick, enforce applies the brace's knockback resistance and armor
 * and stops rank-2 players sprinting. set adds, updates or removes one transient modifier, so a
 * zero amount clears it and a player with no form loses them all.
 */
package net.mcreator.bleachcraft.hollowform;

import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Applies a {@link HollowForm}'s attribute modifiers (health, speed, scale, step height, knockback
 * resistance, camera distance) and the brace modifiers to the player.
 */
public final class HollowFormStats {
    private static final Identifier HEALTH = id("hollow_form_health");
    private static final Identifier SPEED = id("hollow_form_speed");
    private static final Identifier SCALE = id("hollow_form_scale");
    private static final Identifier STEP = id("hollow_form_step");
    private static final Identifier STEADY = id("hollow_form_knockback");
    private static final Identifier CAMERA = id("hollow_form_camera");
    private static final Identifier BRACE_STEADY = id("hollow_form_brace_knockback");
    private static final Identifier BRACE_ARMOR = id("hollow_form_brace_armor");

    private HollowFormStats() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }

    public static void tick(ServerPlayer player) {
        HollowBodyChange.serverTick(player);
        // Ticks 0, 1, 2, 10 and 20 recompute; ticks 3 to 9 only enforce, so a new player entity
        // gets its modifiers at once.
        if (player.tickCount % 10 != 0 && player.tickCount > 2) {
            enforce(player);
            return;
        }
        HollowForm form = HollowForms.resolve(player);
        double health = 0;
        double speed = 0;
        double scale = 0;
        double step = 0;
        double steady = 0;
        double camera = 0;
        if (form != null) {
            int rank = HollowForms.rankIndex(player);
            switch (rank) {
                case 1 -> {
                    health += BeastEvolutionService.getMaxHealthBonus(player);
                    speed += BeastEvolutionService.getMoveSpeedMultiplier(player);
                }
                case 2 -> {
                    health += 200 + MenosEvolutionService.getMaxHealthBonus(player);
                    // Movement speed uses ADD_MULTIPLIED_TOTAL, so -0.72 leaves 28% of the speed;
                    // step height and knockback resistance are flat additions.
                    speed -= 0.72;
                    step = 4.4;
                    steady = 1.0;
                }
                case 3 -> {
                    health += 130 + AdjuchasEvolutionService.getMaxHealthBonus(player);
                    speed += AdjuchasEvolutionService.getMoveSpeedBonusPct(player) / 100.0;
                }
                case 4 -> {
                    health += 200 + vastoMaxHealth(player);
                    speed += vastoMoveSpeedPct(player) / 100.0;
                }
                default -> {
                }
            }
            // Adds hitboxScale minus 1 to the scale, so 2.5 adds 1.5 and a form scale of 1 leaves
            // no modifier.
            scale = form.hitboxScale - 1;
            camera = cameraExtra(form);
        }
        set(player, Attributes.MAX_HEALTH, HEALTH, health, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, SPEED, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.SCALE, SCALE, scale, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.STEP_HEIGHT, STEP, step, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.KNOCKBACK_RESISTANCE, STEADY, steady, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.CAMERA_DISTANCE, CAMERA, camera, AttributeModifier.Operation.ADD_VALUE);
        // Clamps health after the maximum shrinks, as when leaving a form that added 200.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        enforce(player);
    }

    /** Extra camera distance for the form, taken from its view settings. */
    static double cameraExtra(HollowForm form) {
        return HollowFormView.of(form).distance();
    }

    private static void enforce(ServerPlayer player) {
        // Runs every tick so the brace modifiers follow the brace without the 10-tick lag;
        // unbraced, both amounts are 0 and the modifiers are removed.
        boolean braced = HollowBrace.braced(player);
        set(player, Attributes.KNOCKBACK_RESISTANCE, BRACE_STEADY, braced ? 1.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR, BRACE_ARMOR, braced ? 8.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        if (player.isSprinting() && HollowForms.rankIndex(player) == 2) {
            player.setSprinting(false);
        }
    }

    private static void set(ServerPlayer player, Holder<Attribute> attribute, Identifier id, double amount,
                            AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Amounts within 1e-9 of zero remove the modifier; an identical existing modifier is left
        // alone, so repeated calls do not rewrite the attribute.
        if (Math.abs(amount) < 1.0E-9) {
            if (instance.getModifier(id) != null) {
                instance.removeModifier(id);
            }
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && existing.amount() == amount && existing.operation() == operation) {
            return;
        }
        // Transient modifiers are not saved with the player, so after a load they return at the
        // next recompute.
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    static double vastoMaxHealth(ServerPlayer player) {
        return VastoEvolutionService.getMaxHealthAdd(player);
    }

    /**
     * Vasto move speed is capped at 35 percent and melee damage at 50 percent, whatever the
     * service reports.
     */
    static double vastoMoveSpeedPct(ServerPlayer player) {
        return Math.min(35.0, VastoEvolutionService.getMoveSpeedPct(player));
    }

    static double vastoMeleeDamagePct(Player player) {
        return Math.min(50.0, VastoEvolutionService.getMeleeDamagePct(player));
    }
}
