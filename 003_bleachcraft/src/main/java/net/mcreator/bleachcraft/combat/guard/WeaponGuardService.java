/*
 * Tracks which living entities are guarding, in a weak map from entity to guard state, and turns
 * incoming damage against a guarding entity into either a parry or a reduced block. Players start
 * and stop through held input, and both the tick and the damage handler re-check their weapon,
 * slot and drawn state, ending guard as soon as any of these changes. Non-players must implement
 * ScriptedGuardUser and are told of starts, hits and stops through its callbacks. A guard must be
 * started with startGuard before the parry or damage checks see it, and stopGuard is what removes
 * the slow modifier and ends the client animation.
 */
package net.mcreator.bleachcraft.combat.guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.combat.CombatEffekseerVfx;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.entity.hollow.combat.TacticalCombatant;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.WeaponGuardStatePayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-authoritative weapon guard shared by players and scripted guard users. */
public final class WeaponGuardService {
    private static final Identifier SLOW = Identifier.fromNamespaceAndPath("bleachcraft", "weapon_guard_slow");
    /**
     * The presence of a key is what isGuarding tests; the value carries the parry timing, the
     * animation timers and the snapshot of the weapon the guard began with.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * Marks a player's guard key as down so that repeated held packets try to start guard only
     * once per press; a release removes the mark.
     */
    private static final Map<ServerPlayer, Boolean> INPUT_HELD = new WeakHashMap<>();

    private WeaponGuardService() {}

    /**
     * Only items in the bleachcraft namespace qualify. A custom zanpakuto is decided by the type
     * stored for its tier, katana or greatsword, and never by the name rules below; any other item
     * is matched by its path prefix or suffix.
     */
    public static boolean isGuardWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!"bleachcraft".equals(id.getNamespace())) return false;
        String path = id.getPath();
        if ("zanpakuto_custom".equals(path)) {
            String type = CustomZanpakutoData.getType(stack, CustomZanpakutoData.getTier(stack));
            return "katana".equals(type) || "greatsword".equals(type);
        }
        return path.startsWith("zanpakuto_") || path.startsWith("shikai_") || path.startsWith("bankai_")
                || path.startsWith("asauchi") || path.endsWith("asauchi") || "spiritsword_bambietta".equals(path);
    }

    /**
     * Disqualifiers are checked first; after them, any hollow form lets the player guard without a
     * weapon, otherwise the resolved melee weapon must pass isGuardWeapon.
     */
    public static boolean canGuard(ServerPlayer player) {
        if (player == null || DenreishinkiService.isEquipped(player) || DatenService.isEquipped(player)
                || !player.isAlive() || player.isSpectator() || player.isPassenger() || player.isUsingItem()
                || !CombatControlService.canAct(player, CombatAction.GUARD)
                || CombatControlService.isMovementLocked(player)) return false;
        if (hollowGuard(player)) return true;
        MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(player);
        return selection != null && isGuardWeapon(selection.weapon());
    }

    /** Whether a resolved melee selection holds a weapon that guards. */
    public static boolean guardsWith(MeleeWeaponResolver.Selection selection) {
        return selection != null && isGuardWeapon(selection.weapon());
    }

    /**
     * Any resolved hollow form except MENOS can guard.
     */
    public static boolean hollowGuard(Player player) {
        HollowForm form = HollowForms.resolve(player);
        return form != null && form != HollowForm.MENOS;
    }

    public static void handleInput(ServerPlayer player, boolean held) {
        if (player == null) return;
        if (!held) {
            INPUT_HELD.remove(player);
            stopGuard(player);
            return;
        }
        // A non-null previous value means this press was already seen. If canGuard fails on that
        // first packet, further held packets do not retry until the key is released.
        if (INPUT_HELD.put(player, true) != null || isGuarding(player)) return;
        if (!canGuard(player)) return;
        startGuard(player);
    }

    /**
     * Returns true only when a new guard state is stored; an entity that is already guarding, on
     * the client, or dead is refused.
     */
    public static boolean startGuard(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide() || !entity.isAlive() || isGuarding(entity)) return false;
        if (entity instanceof ServerPlayer player) {
            if (!canGuard(player)) return false;
        } else if (!(entity instanceof ScriptedGuardUser scripted) || !scripted.guardsAllowed()
                || !CombatControlService.canAct(entity, CombatAction.GUARD)
                || CombatControlService.isMovementLocked(entity)) {
            return false;
        }
        // The start game tick is what the parry window is measured from.
        State state = new State(entity.level().getGameTime());
        if (entity instanceof ServerPlayer player) {
            if (hollowGuard(player)) state.hollow = true;
            else {
                MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(player);
                if (selection == null) return false;
                // The weapon is copied so stillAllowed later compares against the stack as it was
                // at guard start.
                state.weapon = selection.weapon().copy();
                state.drawn = selection.drawn();
                state.slot = player.getInventory().getSelectedSlot();
            }
            // Sends a released melee input for the player before the guard begins.
            MeleeCombatService.handleInput(player, false);
        }
        STATES.put(entity, state);
        if (entity instanceof ServerPlayer player) {
            player.setSprinting(false);
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            // ADD_MULTIPLIED_TOTAL with -0.5 halves final speed, so 0.1 becomes 0.05; the fixed id
            // means a repeat start replaces the modifier instead of stacking it.
            if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(SLOW, -GuardRules.MOVEMENT_MULTIPLIER, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            publish(player, "katana_block_idle", 60, true);
        } else ((ScriptedGuardUser) entity).onGuardStarted();
        return true;
    }

    public static boolean isGuarding(LivingEntity entity) {
        return entity != null && !entity.level().isClientSide() && entity.isAlive() && STATES.containsKey(entity);
    }

    public static boolean isParryWindow(LivingEntity entity) {
        State state = STATES.get(entity);
        // For example, a guard started at tick 200 parries hits landing on ticks 200 to 204 unless
        // a parry already consumed the window.
        return isGuarding(entity) && state != null && GuardRules.parryWindow(state.started, entity.level().getGameTime(), state.parryConsumed);
    }

    public static void consumeParryWindow(LivingEntity entity) {
        State state = STATES.get(entity);
        if (state != null) state.parryConsumed = true;
    }

    public static void stopGuard(LivingEntity entity) {
        if (entity == null) return;
        // The clear payload and onGuardStopped fire only when a state was really removed, so a
        // second stop sends nothing.
        State ended = STATES.remove(entity);
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SLOW);
        if (entity instanceof ServerPlayer) {
            if (ended != null) WeaponGuardStatePayload.clear(entity);
        } else if (ended != null && entity instanceof ScriptedGuardUser scripted) {
            scripted.onGuardStopped();
        }
    }

    /**
     * Returns true when the guard handled the hit, by parry or block; hits that are already
     * cancelled or deal no damage are ignored.
     */
    public static boolean onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F) return false;
        LivingEntity defender = event.getEntity();
        State state = STATES.get(defender);
        if (!isGuarding(defender) || state == null) return false;
        // Guard is re-validated at hit time as well, because the weapon or control state may have
        // changed since the last tick.
        if (!stillAllowed(defender, state)) {
            stopGuard(defender);
            return false;
        }
        DamageSource source = event.getSource();
        // Hits that cannot be guarded, or that invincibility frames will block anyway, pass
        // through unchanged and the guard stays up.
        if (!guardable(defender, source) || InvincibilityFrameService.shouldBlockDamage(defender, source)) return false;
        if (isParryWindow(defender)) {
            // Consuming the window makes a second hit in the same five ticks a normal block rather
            // than a second parry.
            state.parryConsumed = true;
            event.setAmount(0.0F);
            event.setCanceled(true);
            ParryService.markSuccessfulGuardParry(defender);
            ParryService.stunParriedAttacker(defender, source);
            // Pitch varies between 0.88 and 1.16.
            defender.level().playSound(null, defender.getX(), defender.getY(), defender.getZ(), BleachSounds.COMBAT_PARRY.get(), SoundSource.PLAYERS, 0.95F, 0.88F + defender.getRandom().nextFloat() * 0.28F);
            hitAnimation(defender, state, true);
            CombatEffekseerVfx.emitParrySparks(defender, source, false);
        } else {
            if (source.getEntity() instanceof TacticalCombatant attacker) attacker.onAttackDefended(false);
            // The block keeps 30 percent, so a 10 damage hit lands as 3.
            event.setAmount(GuardRules.blockedDamage(event.getAmount()));
            hitAnimation(defender, state, false);
        }
        return true;
    }

    /**
     * Hits that bypass invulnerability or shields, the two named meteor damage types, sourceless
     * hits and self-inflicted hits are never guardable.
     */
    private static boolean guardable(LivingEntity defender, DamageSource source) {
        if (source == null || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        String type = source.getMsgId();
        if (type.contains("limitless_imagination_meteor") || type.equals("bleachcraft_visionary_meteor")) return false;
        // The direct entity, such as a projectile, is preferred over its owner so direction is
        // judged from what actually arrives.
        Entity incoming = source.getDirectEntity() == null ? source.getEntity() : source.getDirectEntity();
        if (incoming == null || incoming == defender || source.getEntity() == defender) return false;
        // An explicit source position wins over the incoming entity's position when deciding the
        // direction of the hit.
        Vec3 from = source.getSourcePosition() != null ? source.getSourcePosition() : incoming.position();
        return GuardRules.frontal(defender.getLookAngle(), from.subtract(defender.position()));
    }

    private static void hitAnimation(LivingEntity entity, State state, boolean parry) {
        if (entity instanceof ServerPlayer player) {
            // A parry reaction lasts 5 ticks and a block reaction lasts 3.
            int ticks = parry ? 5 : 3;
            // A live parry reaction cannot be replaced by a block hit;
            // the server still reduces the damage, but the client keeps the parry pose.
            if (!parry && state.parryReactionUntil > entity.level().getGameTime()) return;
            if (parry) state.parryReactionUntil = entity.level().getGameTime() + ticks;
            // tick watches reactionUntil to switch back to the idle clip once the reaction ends.
            state.reactionUntil = entity.level().getGameTime() + ticks;
            publish(player, parry ? "katana_parry" : "katana_block_hit", ticks, false);
        } else if (entity instanceof ScriptedGuardUser scripted) scripted.onGuardHit(parry);
    }

    /**
     * A hollow-started guard only needs the hollow form to remain. A weapon guard fails if the
     * drawn state, the selected slot, or the item and its components differ from the snapshot.
     */
    private static boolean stillAllowed(LivingEntity entity, State state) {
        if (entity instanceof ServerPlayer player) {
            if (!canGuard(player)) return false;
            if (state.hollow) return hollowGuard(player);
            MeleeWeaponResolver.Selection selection = MeleeWeaponResolver.resolve(player);
            return selection != null && selection.drawn() == state.drawn
                    && state.slot == player.getInventory().getSelectedSlot()
                    && ItemStack.isSameItemSameComponents(state.weapon, selection.weapon());
        }
        return entity instanceof ScriptedGuardUser scripted && scripted.guardsAllowed()
                && CombatControlService.canAct(entity, CombatAction.GUARD)
                && !CombatControlService.isMovementLocked(entity);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) tick(player);
    }

    /**
     * Runs after each player tick; a guard that no longer meets its start conditions ends here,
     * and sprinting is suppressed for every tick the guard lasts.
     */
    public static void tick(ServerPlayer player) {
        State state = STATES.get(player);
        if (state == null) return;
        if (!stillAllowed(player, state)) {
            stopGuard(player);
            return;
        }
        player.setSprinting(false);
        // Zero means no reaction is pending; once the game time reaches the stored end tick, the
        // looping idle clip is sent again.
        if (state.reactionUntil > 0L && player.level().getGameTime() >= state.reactionUntil) {
            state.reactionUntil = 0L;
            publish(player, "katana_block_idle", 60, true);
        }
    }

    private static void publish(ServerPlayer player, String clip, int ticks, boolean loop) {
        WeaponGuardStatePayload.broadcast(player, clip, ticks, loop, true);
    }

    /**
     * A player who starts seeing another player receives that player's current guard animation
     * state at once.
     */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer target) {
            WeaponGuardStatePayload.sendCurrent(watcher, target);
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { resetRuntimeState(event.getEntity()); }

    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) { resetRuntimeState(event.getEntity()); }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) { resetRuntimeState(event.getEntity()); }

    /**
     * Used on logout, dimension change and respawn so a player never keeps a guard state or a held
     * key mark across these events.
     */
    public static void resetRuntimeState(LivingEntity entity) {
        stopGuard(entity);
        INPUT_HELD.remove(entity);
    }

    /**
     * Clears both maps outright without calling stopGuard, so no modifiers are removed and no
     * clients or scripted users are notified.
     */
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
        INPUT_HELD.clear();
    }

    /**
     * Mutable per-guard record; weapon, drawn and slot are filled only for a player weapon guard,
     * and hollow is set only for a player guarding in a hollow form.
     */
    private static final class State {
        final long started;
        boolean hollow;
        boolean parryConsumed;
        long reactionUntil;
        /**
         * Game tick until which a parry pose is showing; block hits landing before then do not
         * replace it.
         */
        long parryReactionUntil;
        ItemStack weapon = ItemStack.EMPTY;
        boolean drawn;
        int slot;

        State(long started) { this.started = started; }
    }
}
