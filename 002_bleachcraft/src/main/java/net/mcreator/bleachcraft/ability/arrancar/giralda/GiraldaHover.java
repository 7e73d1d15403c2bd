package net.mcreator.bleachcraft.ability.arrancar.giralda;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * While a player's Resurrección is ACTIVE, they hover: gravity eases down to
 * near zero so they drift instead of falling, and fall damage is zeroed.
 *
 * Fall damage is applied/removed as transient attribute modifiers so it
 * reverts as soon as the player stops hovering.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GiraldaHover {
    public static final Identifier NO_FALL_DAMAGE = Identifier.fromNamespaceAndPath("bleachcraft", "giralda_hover_no_fall_damage");
    public static final Identifier SAFE_FALL = Identifier.fromNamespaceAndPath("bleachcraft", "giralda_hover_safe_fall");
    /** Effectively infinite safe-fall so any fallDistance still counts as safe. */
    public static final double SAFE_FALL_BONUS = 1_000.0;

    /** Downward gravity per tick while hovering (vanilla ~0.08). Near-zero = drift. */
    public static final double GLIDE_GRAVITY = 0.02;
    /** Terminal fall speed while hovering, blocks/tick. Keeps hovering slow. */
    public static final double GLIDE_MAX_FALL = 0.35;

    private GiraldaHover() {}

    /** Is this player currently hovering? ACTIVE (not transforming) Giralda,
     *  not flying, elytra-gliding or spectating. */
    public static boolean hovers(Player player) {
        // A null player never hovers.
        if (player == null || player.isSpectator() || player.getAbilities().flying) return false;
        if (player.isFallFlying()) return false; // an elytra glide is its own flight
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars != null
                && vars.GiraldaActive
                && !vars.GiraldaTransforming
                && GiraldaUtils.hasGiralda(vars);
    }

    /**
     * Gravity for this player tick. Gravity is only ever reduced: a hovering
     * player who is not rising and not in water or lava glides down instead of
     * falling freely.
     */
    public static double glideGravity(LivingEntity entity, double gravity) {
        if (!(entity instanceof Player player)) return gravity;
        // Gravity in [0, 0.02] is already at or below the glide value. Negative gravity passes on,
        // but glide's min() returns it unchanged anyway.
        if (gravity <= GLIDE_GRAVITY && gravity >= 0.0) return gravity; // already slower than glide: leave it be
        double vy = player.getDeltaMovement().y;
        // While rising, full gravity applies, so hovering never lengthens a jump's climb.
        if (vy > 0.0) return gravity;
        if (player.isInWater() || player.isInLava()) return gravity;
        return hovers(player) ? glide(gravity, vy) : gravity;
    }

    /**
     * Holds the descent at the glide cap once reached; below it, eases in with
     * the reduced glide gravity.
     */
    static double glide(double gravity, double vy) {
        if (vy <= -GLIDE_MAX_FALL) {
            // At or beyond -0.35 blocks/tick, gravity becomes 0 (or stays lower if already
            // negative), so it adds no further downward speed.
            return Math.min(gravity, 0.0); // at the glide cap: hold exactly, not freefall
        }
        // For example, vanilla 0.08 becomes 0.02. From rest that reaches the 0.35 cap in about 18
        // ticks, ignoring drag.
        return Math.min(gravity, GLIDE_GRAVITY); // descending: ease in gently
    }

    /** Keeps the fall modifiers in step with the hover state every server tick. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A dead player counts as not hovering, so the modifiers come off.
        sync(player, hovers(player) && player.isAlive());
    }

    /** Restore normal fall damage the instant the player dies. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs on death itself rather than waiting for the next tick's check.
        sync(player, false);
    }

    /** Apply (hovering) or remove (not) the fall-damage + safe-fall modifiers. */
    public static void sync(ServerPlayer player, boolean on) {
        set(player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER), on, NO_FALL_DAMAGE, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player.getAttribute(Attributes.SAFE_FALL_DISTANCE), on, SAFE_FALL, SAFE_FALL_BONUS, AttributeModifier.Operation.ADD_VALUE);
        if (on) player.resetFallDistance(); // discard fall distance accumulated while hovering
    }

    /**
     * Apply or remove only on a change, so calling this every tick never stacks modifiers.
     * Transient modifiers are not saved with the player. sync passes -1.0 with
     * ADD_MULTIPLIED_TOTAL, which scales final fall damage by (1 - 1) = 0.
     */
    private static void set(AttributeInstance attribute, boolean on, Identifier id, double amount, AttributeModifier.Operation operation) {
        if (attribute == null) return;
        boolean has = attribute.hasModifier(id);
        if (on && !has) attribute.addTransientModifier(new AttributeModifier(id, amount, operation));
        else if (!on && has) attribute.removeModifier(id);
    }

    /** Is the no-fall-damage modifier currently on? */
    public static boolean applied(Player player) {
        AttributeInstance fall = player == null ? null : player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER);
        // A null player or missing attribute reads as not applied.
        return fall != null && fall.hasModifier(NO_FALL_DAMAGE);
    }
}
