/*
 * Keeps a hollow player's attribute modifiers in line with their form and rank. tick advances body
 * changes each tick and does a full apply on the first ticks and every tenth tick. On other ticks
 * it only refreshes the brace modifiers and the Menos sprint ban. apply works out health, speed,
 * scale, step height, knockback resistance and camera distance, and writes each through set under
 * its own fixed identifier, so repeated calls replace modifiers rather than stack them.
 */
package net.mcreator.bleachcraft.hollowform;

import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class HollowFormStats {
    private static final Identifier HEALTH =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_health");
    private static final Identifier SPEED =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_speed");
    private static final Identifier SCALE =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_scale");
    private static final Identifier STEP =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_step");
    private static final Identifier STEADY =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_knockback");
    private static final Identifier CAMERA =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_camera");
    private static final Identifier BRACE_STEADY =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_brace_knockback");
    private static final Identifier BRACE_ARMOR =
            Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_brace_armor");

    private HollowFormStats() {
    }

    public static void tick(ServerPlayer player) {
        HollowBodyChange.serverTick(player);
        // A full apply runs when tickCount is 0–2 or a multiple of 10; every other tick only
        // enforces.
        if (player.tickCount % 10 != 0 && player.tickCount > 2) {
            enforce(player);
            return;
        }
        apply(player);
    }

    /**
     * Every total starts at zero, so a player with no form, or at a rank without a case, has these
     * modifiers removed. Scale and camera still follow the form at any rank.
     */
    public static void apply(ServerPlayer player) {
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
                    // Menos: large health pool, slow, high step and full knockback resistance.
                    health += 200.0 + net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService.getMaxHealthBonus(player);
                    // Speed uses ADD_MULTIPLIED_TOTAL, so -0.72 leaves a Menos at 28% of its
                    // speed, and Adjuchas or Vasto percents divided by 100 act as multipliers.
                    speed -= 0.72;
                    step = 4.4;
                    steady = 1.0;
                }
                case 3 -> {
                    health += 130.0 + net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService.getMaxHealthBonus(player);
                    speed += net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService.getMoveSpeedBonusPct(player) / 100.0;
                }
                case 4 -> {
                    health += 200.0 + vastoMaxHealth(player);
                    speed += vastoMoveSpeedPct(player) / 100.0;
                }
                default -> {
                }
            }
            // A hitbox scale of 1.0 gives zero, which removes the scale modifier.
            scale = form.hitboxScale - 1.0F;
            camera = cameraExtra(form);
        }
        set(player, Attributes.MAX_HEALTH, HEALTH, health, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, SPEED, speed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.SCALE, SCALE, scale, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.STEP_HEIGHT, STEP, step, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.KNOCKBACK_RESISTANCE, STEADY, steady, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.CAMERA_DISTANCE, CAMERA, camera, AttributeModifier.Operation.ADD_VALUE);
        // Clamp current health to the new maximum.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        // Brace modifiers use separate identifiers, so their knockback resistance stacks with the
        // form's own value.
        enforce(player);
    }

    /** Extra camera distance for a form. */
    static double cameraExtra(HollowForm form) {
        return HollowFormView.of(form).distance();
    }

    private static void enforce(ServerPlayer player) {
        // Runs every tick, so the brace bonus (knockback resistance 1.0 and 8 armor) follows
        // HollowBrace without waiting for the ten-tick apply.
        boolean braced = HollowBrace.braced(player);
        set(player, Attributes.KNOCKBACK_RESISTANCE, BRACE_STEADY, braced ? 1.0 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR, BRACE_ARMOR, braced ? 8.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // A Menos cannot sprint.
        if (player.isSprinting() && HollowForms.rankIndex(player) == 2)
            player.setSprinting(false);
    }

    private static void set(ServerPlayer player, net.minecraft.core.Holder<Attribute> attribute, Identifier id,
                            double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        // A near-zero amount removes the modifier rather than storing a no-op.
        if (Math.abs(amount) < 1.0E-9) {
            if (instance.getModifier(id) != null) instance.removeModifier(id);
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        // Unchanged modifiers are left alone, so the frequent calls from tick and enforce do not
        // re-add them.
        if (existing != null && existing.amount() == amount && existing.operation() == operation) return;
        // Transient modifiers are kept only in memory and not saved with the player, so apply must
        // rebuild them.
        instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
    }

    /** Flat max-health bonus from Vasto evolutions. */
    static double vastoMaxHealth(ServerPlayer player) {
        return net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService
                .getMaxHealthAdd(player);
    }

    /** Move-speed percent from Vasto evolutions, capped at 35. */
    static double vastoMoveSpeedPct(ServerPlayer player) {
        return Math.min(35.0, net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService
                .getMoveSpeedPct(player));
    }

    /** Melee damage percent from Vasto evolutions, capped at 50. */
    static double vastoMeleeDamagePct(net.minecraft.world.entity.player.Player player) {
        return Math.min(50.0, net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService
                .getMeleeDamagePct(player));
    }
}
