/*
 * Routes Arrancar hotbar presses and the special Cero key to either a Hollow Art cast or the basic
 * Cero, on the server only. Each cast passes the same chain of gates: combat control, the global
 * hotbar buffer, the per-slot cooldown in the "arrancar_hotbar" domain, and the ability cast gate.
 * After a successful cast it records the guard time, starts the slot cooldown and restarts the
 * global buffer. The event handlers wipe that shared cooldown and buffer state, plus the Hollow
 * Arts runtime state, on logout, dimension change and respawn.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsBeats;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsServer;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ArrancarKidoAbilityDispatcher {
    private static final String COOLDOWN_DOMAIN = "arrancar_hotbar";
    private static final String BASIC_CERO_ID = "cero";

    private ArrancarKidoAbilityDispatcher() {
    }

    /**
     * Returns false when this dispatcher does not own the press: client side, not a basic slot, or
     * a move that HollowArtsBeats does not list as active. From there on it returns true even when
     * the cast is refused. The basic "cero" is the one move a non-Arrancar may fire, and an
     * Arrancar may fire it without unlocking it.
     */
    public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
        if (player == null || player.level() == null || player.level().isClientSide()) return false;
        if (!BattleHotbarSlots.isBasicSlot(slot1to9)) return false;

        String moveId = normalize(getMoveLabel(player, slot1to9));
        if (!HollowArtsBeats.isActive(moveId)) return false;

        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (!CeroSkills.isArrancar(variables)) {
            if (BASIC_CERO_ID.equals(moveId)) return castBasicCero(player, slot1to9, false);
            sendActionBar(player, "The Hollow Arts need an Arrancar.");
            return true;
        }
        if (!BASIC_CERO_ID.equals(moveId) && !unlocked(variables, moveId)) {
            sendActionBar(player, "This Hollow Art is not unlocked.");
            return true;
        }
        return castHollowArt(player, slot1to9, moveId, false);
    }

    /**
     * Slot 6 is used only as the cooldown key for the special Cero, so it cools down apart from
     * the basic slots. getMoveLabel maps nothing to 6.
     */
    public static boolean onClientUseSpecialCero(ServerPlayer player) {
        if (player == null) return false;
        if (CeroSkills.isArrancar(BleachcraftModVariables.get(player))) return castHollowArt(player, 6, BASIC_CERO_ID, true);
        return castBasicCero(player, 6, true);
    }

    /**
     * The UUID overload clears only the cooldown domain and the buffer. The Hollow Arts runtime
     * state needs the live player, so it is cleared here.
     */
    public static void clearAllCooldowns(ServerPlayer player) {
        if (player == null) return;
        clearAllCooldownsByUUID(player.getUUID());
        HollowArtsServer.clearRuntimeState(player);
    }

    public static void clearAllCooldownsByUUID(UUID uuid) {
        if (uuid == null) return;
        BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
        BattleHotbarGlobalBuffer.clear(uuid);
    }

    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearAllCooldowns(player);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearAllCooldowns(player);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearAllCooldowns(player);
    }

    /**
     * The combat action follows the move: "sonido_burst" counts as movement, tree ceros as CERO,
     * and every other move as KIDO. A continuing "cero_escalonado" (its chain is still open) skips
     * the global buffer and the cast gate, so it can follow straight on, but it still obeys the
     * slot cooldown. The cooldown starts only when the cast reports more than 0 ticks.
     */
    private static boolean castHollowArt(ServerPlayer player, int slot1to9, String moveId, boolean specialSlot) {
        if (player == null || player.level() == null || player.level().isClientSide()) return false;

        CombatAction action = "sonido_burst".equals(moveId)
                ? CombatAction.MOVEMENT_ABILITY
                : HollowArtsBeats.isTreeCero(moveId) ? CombatAction.CERO : CombatAction.KIDO;
        if (!CombatControlService.canAct(player, action)) {
            sendActionBar(player, "Cannot use that Hollow Art right now.");
            return true;
        }
        boolean continuing = "cero_escalonado".equals(moveId)
                && HollowArtsServer.chainOpen(player);
        if (!continuing && BattleHotbarGlobalBuffer.isBuffered(player)) return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) return true;
        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, moveId);
        if (!continuing && !AbilityCastGateService.canStart(player, abilityKey)) return true;

        HollowArtsServer.CastResult result = HollowArtsServer.tryCast(player, slot1to9, moveId, specialSlot);
        if (!result.cast()) return true;

        AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());
        if (result.cooldownTicks() > 0) {
            BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks());
        }
        BattleHotbarGlobalBuffer.start(player);
        return true;
    }

    /**
     * The unlock list is one comma-separated string, with quotes stripped and each entry trimmed
     * and lowercased. For example, "\"Cero_Oscuras, sonido_burst\"" matches the moveId
     * "sonido_burst". An empty or null list unlocks nothing.
     */
    private static boolean unlocked(BleachcraftModVariables.PlayerVariables variables, String moveId) {
        if (variables == null || variables.ArrancarKidoUnlocked == null) return false;
        for (String id : variables.ArrancarKidoUnlocked.replace("\"", "").split(",")) {
            if (id.trim().toLowerCase(Locale.ROOT).equals(moveId)) return true;
        }
        return false;
    }

    /**
     * Unlike Hollow Arts, the basic Cero always starts a cooldown. The special key uses the fixed
     * special cooldown, and a hotbar slot uses the player-dependent hotbar cooldown.
     */
    private static boolean castBasicCero(ServerPlayer player, int slot1to9, boolean specialSlot) {
        if (player == null || player.level() == null || player.level().isClientSide()) return false;
        if (!CombatControlService.canAct(player, CombatAction.CERO)) {
            sendActionBar(player, "Cannot fire Cero right now.");
            return true;
        }
        if (BattleHotbarGlobalBuffer.isBuffered(player)) return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) return true;
        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, BASIC_CERO_ID);
        if (!AbilityCastGateService.canStart(player, abilityKey)) return true;

        boolean cast = specialSlot ? ArrancarCero.tryUseSpecialSlot(player) : ArrancarCero.tryUseHotbar(player);
        if (!cast) return true;

        AbilityCastGateService.recordSuccessfulCast(player, abilityKey, ArrancarCero.getGuardTicks());
        BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9,
                specialSlot ? ArrancarCero.getSpecialCooldownTicks() : ArrancarCero.getHotbarCooldownTicks(player));
        BattleHotbarGlobalBuffer.start(player);
        return true;
    }

    /**
     * Only slots 1 to 5 map to stored moves. Any other slot, or missing variables, yields "",
     * which isActive then has to reject.
     */
    private static String getMoveLabel(ServerPlayer player, int slot1to9) {
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) return "";
        return switch (slot1to9) {
            case 1 -> safe(variables.Move1);
            case 2 -> safe(variables.Move2);
            case 3 -> safe(variables.Move3);
            case 4 -> safe(variables.Move4);
            case 5 -> safe(variables.Move5);
            default -> "";
        };
    }

    private static void sendActionBar(ServerPlayer player, String message) {
        if (message != null && !message.isEmpty()) player.sendSystemMessage(Component.literal(message), true);
    }

    /**
     * Stored labels may carry JSON-style quotes and mixed case, so they are cleaned before
     * comparing with lowercase ids.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
