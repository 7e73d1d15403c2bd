/*
 * Runs server-side katana swings from a held attack input. handleInput builds a per-player State
 * and asks its KatanaAttackTimeline to begin a swing. The post-tick handler then pushes the player
 * forward and lands hits at the moments the timeline reports, and start broadcasts a
 * KatanaCombatStatePayload to the player and everyone tracking them. STATES holds in-flight swings
 * and NEXT_ATTACK the earliest tick a new swing may begin; both are plain HashMaps keyed by UUID
 * and are pruned by the lifecycle handlers. Vanilla attacks are cancelled while a swing or its
 * cooldown is active.
 */
package net.mcreator.bleachcraft.combat.katana;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.combat.mode.BattleInputPolicy;
import net.mcreator.bleachcraft.combat.mode.BattleModeBlockGuard;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.KatanaCombatStatePayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KatanaCombatService {
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Long> NEXT_ATTACK = new HashMap<>();
    /**
     * Shared by all players; it is incremented for every payload that start or cancel sends.
     */
    private static long sequence;

    private KatanaCombatService() {
    }

    /**
     * Releasing the input, having no active weapon, or failing canAttack all cancel the swing and
     * notify viewers. A stored state whose slot, draw status or weapon no longer matches is
     * discarded, and a fresh one is built if the cooldown allows.
     */
    public static void handleInput(ServerPlayer player, boolean held) {
        if (player == null)
            return;
        if (!held) {
            cancel(player, true);
            return;
        }

        ItemStack weaponSnapshot = KatanaWeaponPolicy.activeWeapon(player);
        if (weaponSnapshot.isEmpty() || !canAttack(player)) {
            cancel(player, true);
            return;
        }

        State state = STATES.get(player.getUUID());
        if (state != null && !matches(player, state, weaponSnapshot)) {
            cancel(player, true);
            state = null;
        }
        if (state == null) {
            // A new swing waits until the previous swing's cooldown has passed.
            if (now(player) < NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
                return;
            }
            // Records the selected slot and whether the main hand was empty; matches later
            // requires both to stay unchanged for the swing to continue.
            state = new State(weaponSnapshot, player.getInventory().getSelectedSlot(), player.getMainHandItem().isEmpty());
            STATES.put(player.getUUID(), state);
        }
        // The timeline decides whether this request begins a swing now. When it declines, the
        // state stays in STATES, and onPlayerTick may start it later through beginQueued.
        if (!state.timeline.request(now(player)))
            return;
        start(player, state);
    }

    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Cancels for any of three reasons: the Battle Mode policy refuses vanilla attacks, a
        // katana swing is in flight, or the swing cooldown has not expired.
        if (BattleInputPolicy.refusesVanillaAttack(BattleModeBlockGuard.inBattleMode(player),
            KatanaWeaponPolicy.isKatanaUser(player))
            || STATES.containsKey(player.getUUID())
            || now(player) < NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE))
            event.setCanceled(true);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        State state = STATES.get(player.getUUID());
        if (state == null) {
            // Drop the cooldown entry once it has expired.
            if (now(player) >= NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE))
                NEXT_ATTACK.remove(player.getUUID());
            return;
        }

        ItemStack current = KatanaWeaponPolicy.activeWeapon(player);
        if (current.isEmpty() || !matches(player, state, current) || !canAttack(player)) {
            cancel(player, true);
            return;
        }

        long now = now(player);
        // While the swing is active, each tick applies the timeline's forward step and lands at
        // most the hit it reports. Once inactive, a queued request can start the next swing in
        // place.
        if (state.timeline.active(now)) {
            advance(player, state.forward, state.timeline.takeAdvance(now));
            if (state.timeline.takeHit(now)) {
                hit(player, current, state.drawn);
                // The weapon snapshot is refreshed only after this hit resolves.
                state.weapon = current.copy();
            }
        } else if (state.timeline.beginQueued(now)) {
            start(player, state);
        }
        // Drop the state once 40 ticks have passed since the swing started.
        if (now - state.timeline.start() > 40L)
            STATES.remove(player.getUUID());
    }

    /**
     * Every condition must hold: neither phone nor Daten item equipped, the MELEE action allowed,
     * movement not locked, and no item in use.
     */
    private static boolean canAttack(ServerPlayer player) {
        return !DenreishinkiService.isEquipped(player)
            && !DatenService.isEquipped(player)
            && CombatControlService.canAct(player, CombatAction.MELEE)
            && !CombatControlService.isMovementLocked(player)
            && !player.isUsingItem();
    }

    /**
     * Compares item and components. Because hit refreshes the stored copy after each landed hit,
     * changes that hit makes to the stack do not read as a weapon swap on the next tick.
     */
    private static boolean matches(ServerPlayer player, State state, ItemStack current) {
        return state.slot == player.getInventory().getSelectedSlot()
            && state.drawn == player.getMainHandItem().isEmpty()
            && ItemStack.isSameItemSameComponents(state.weapon, current);
    }

    /**
     * The cooldown ends 10 ticks after the swing's start tick. Forward is the flat yaw direction:
     * yaw 0 gives (0, 0, 1) and yaw 90 degrees gives (-1, 0, 0). Pitch rises 0.04 per attack
     * index, so attack 2 plays at 1.08.
     */
    private static void start(ServerPlayer player, State state) {
        NEXT_ATTACK.put(player.getUUID(), state.timeline.start() + 10L);
        double yaw = Math.toRadians(player.getYRot());
        state.forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        state.action = new KatanaCombatStatePayload(player.getUUID(), "katana_" + state.timeline.attack(),
            state.timeline.start(), 10, ++sequence);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.action);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            BleachSounds.SWOOSH.get(), SoundSource.PLAYERS, 0.6F, 1.0F + state.timeline.attack() * 0.04F);
    }

    private static void advance(ServerPlayer player, Vec3 forward, double distance) {
        // No push is applied for a zero or negative distance, while riding, or while movement is
        // locked.
        if (distance <= 0.0 || player.isPassenger() || CombatControlService.isMovementLocked(player))
            return;
        Vec3 movement = forward.scale(distance);
        double sweepScale = 1.0;
        if (!clearStep(player, movement)) {
            // Binary-search the largest fraction of the step that stays clear.
            double low = 0.0;
            double high = 1.0;
            // Twelve halvings narrow the clear fraction to within 1/4096 of the full step.
            for (int step = 0; step < 12; step++) {
                double middle = (low + high) * 0.5;
                if (clearStep(player, movement.scale(middle)))
                    low = middle;
                else
                    high = middle;
            }
            sweepScale = low;
        }
        // Skips moves that would be under 1E-5 blocks.
        if (sweepScale * distance < 1E-5)
            return;
        // Every component is relative, so only the position shifts; rotation and velocity are left
        // as they are.
        player.connection.teleport(new PositionMoveRotation(movement.scale(sweepScale), Vec3.ZERO, 0.0F, 0.0F), Relative.ALL);
    }

    private static boolean clearStep(ServerPlayer player, Vec3 movement) {
        // Shrinking by 1E-5 keeps surfaces the box merely touches from counting as collisions.
        AABB path = player.getBoundingBox().expandTowards(movement).deflate(1E-5);
        return player.level().getWorldBorder().isWithinBounds(path) && player.level().noCollision(player, path);
    }

    /**
     * Casts from the eye along the look direction up to the interaction range and keeps the
     * hostile target whose clip point is nearest. Squared distances are compared, since only the
     * ordering matters.
     */
    private static void hit(ServerPlayer player, ItemStack weapon, boolean drawnThisCycle) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)));
        LivingEntity target = null;
        double nearest = Double.MAX_VALUE;
        // One broad entity query covers the whole reach; each candidate is then clip-tested
        // and the nearest visible hit wins.
        for (LivingEntity candidate : CombatGeometry.livingEntities(level, player,
            player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
            entity -> TargetAssistService.isHostileTarget(player, entity))) {
            Optional<Vec3> clip = CombatGeometry.clip(candidate, eye, end, 0.2);
            if (clip.isEmpty() || !CombatGeometry.visible(level, player, eye, clip.get()))
                continue;
            double distance = eye.distanceToSqr(clip.get());
            if (distance < nearest) {
                nearest = distance;
                target = candidate;
            }
        }
        if (target == null)
            return;

        float base = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // When the swing began with an empty main hand, the player's attribute carries none of the
        // weapon's modifiers. A detached copy therefore gets the weapon's main-hand ATTACK_DAMAGE
        // modifiers added before the base is read.
        if (drawnThisCycle) {
            AttributeInstance attack = new AttributeInstance(Attributes.ATTACK_DAMAGE, ignored -> {});
            attack.replaceFrom(player.getAttribute(Attributes.ATTACK_DAMAGE));
            weapon.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                if (attribute.equals(Attributes.ATTACK_DAMAGE))
                    attack.addOrUpdateTransientModifier(modifier);
            });
            base = (float) attack.getValue();
        }
        DamageSource source = weapon.getDamageSource(player);
        base += weapon.getItem().getAttackDamageBonus(target, base, source);
        float damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, base);
        // Stops when damage is non-positive or not finite, or when hurtServer rejects the hit.
        // Enchantment post-effects, item wear, food exhaustion and last-hurt tracking apply only
        // to hits that landed.
        if (damage <= 0.0F || !Float.isFinite(damage) || !target.hurtServer(level, source, damage))
            return;
        EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);
        if (weapon.hurtEnemy(target, player))
            weapon.postHurtEnemy(target, player);
        player.setLastHurtMob(target);
        player.causeFoodExhaustion(0.1F);
        if (drawnThisCycle)
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }

    /**
     * A player who starts watching an attacker mid-swing receives the current action payload, as
     * long as the timeline still retains it.
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer attacker) {
            State state = STATES.get(attacker.getUUID());
            if (state != null && state.action != null && state.timeline.retained(now(attacker)))
                PacketDistributor.sendToPlayer(viewer, state.action);
        }
    }

    private static long now(ServerPlayer player) {
        return player.level().getGameTime();
    }

    /**
     * Skips the cancel payload for a leaving player but drops their cooldown entry as well.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player, false);
            NEXT_ATTACK.remove(player.getUUID());
        }
    }

    /**
     * Only the swing is cancelled; the cooldown in NEXT_ATTACK carries over to the new dimension.
     */
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            cancel(player, true);
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player, true);
            NEXT_ATTACK.remove(player.getUUID());
        }
    }

    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            cancel(player, true);
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
        NEXT_ATTACK.clear();
    }

    /**
     * The cancel payload carries an empty action name and zero duration. When no state existed,
     * nothing is sent.
     */
    private static void cancel(ServerPlayer player, boolean notify) {
        State state = STATES.remove(player.getUUID());
        if (state != null && notify)
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new KatanaCombatStatePayload(player.getUUID(),
                "", now(player), 0, ++sequence));
    }

    /**
     * Holds one player's swing. The weapon copy is refreshed after each landed hit, forward is set
     * when each swing starts, and action is the last payload sent so late trackers can be brought
     * up to date.
     */
    private static final class State {
        final KatanaAttackTimeline timeline = new KatanaAttackTimeline();
        final int slot;
        final boolean drawn;
        ItemStack weapon;
        Vec3 forward = Vec3.ZERO;
        KatanaCombatStatePayload action;
        State(ItemStack weapon, int slot, boolean drawn) {
            this.weapon = weapon.copy();
            this.slot = slot;
            this.drawn = drawn;
        }
    }
}
