/*
 * Turns a server-side hotbar slot press into a Menos evolution move, and when the move fires it
 * records the use and starts its timers. onClientUseHotbarSlot reads the slot's stored label and
 * normalizes it, then checks in a fixed order: that the evolution state allows the move, the
 * global buffer, the slot cooldown, and the cast gate. Only after all of these pass does it call
 * tryUse. A successful cast feeds the evolution service, the cast gate, a per-slot cooldown and
 * the global buffer. Logout, dimension change and respawn clear this domain's slot cooldowns and
 * the buffer.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Dispatch seam for Menos evolution hotbar moves.
 *
 * <p>Handles the Menos move IDs, evolution assignment rules, cast gate, and cooldown slots.</p>
 */
public final class MenosEvolutionAbilityDispatcher {
    /**
     * Names the domain for per-slot cooldown records and is part of the cast-gate key.
     * clearAllCooldownsByUUID clears slot timers under this name.
     */
    public static final String COOLDOWN_DOMAIN = "menos_evolution_hotbar";

    private MenosEvolutionAbilityDispatcher() {
    }

    /**
     * Returns false only when the press is not a Menos move: a null player, the client side, a
     * non-basic slot, or a label that isn't a Menos id. Every other path returns true, including
     * denials and a tryUse that does nothing.
     */
    public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
        if (player == null || player.level().isClientSide() || !BattleHotbarSlots.isBasicSlot(slot1to9)) {
            return false;
        }
        String abilityId = MenosEvolutionAbilitySupport.normalize(getMoveLabel(player, slot1to9));
        if (!MenosEvolutionAbility.isAbilityId(abilityId)) return false;
        // Rejection comes before the buffer and cooldown checks, so an unstable move always shows
        // its message. The true flag sends it to the action bar rather than chat.
        if (!MenosEvolutionAbility.canAssign(player, abilityId)) {
            player.sendSystemMessage(Component.literal(
                    MenosEvolutionAbility.displayName(abilityId) + " is not stable for your current Menos evolution state."), true);
            return true;
        }
        if (BattleHotbarGlobalBuffer.isBuffered(player)) return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) return true;

        String castKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, abilityId);
        if (!AbilityCastGateService.canStart(player, castKey)) return true;

        // Nothing is recorded or started when tryUse returns false, so a failed cast costs no
        // cooldown.
        boolean activated = MenosEvolutionAbility.tryUse(player, abilityId);
        if (activated) {
            MenosEvolutionService.recordAbilityUse(player, abilityId);
            AbilityCastGateService.recordSuccessfulCast(player, castKey);
            // Cooldown length is asked of the ability for this player and move, so it can differ
            // per caster rather than being a constant.
            BattleHotbarCooldownService.start(
                    player,
                    COOLDOWN_DOMAIN,
                    slot1to9,
                    MenosEvolutionAbility.cooldownTicks(player, abilityId)
            );
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    public static boolean isMenosEvolutionAbility(String abilityId) {
        return MenosEvolutionAbility.isAbilityId(abilityId);
    }

    public static boolean canAssign(ServerPlayer player, String abilityId) {
        return MenosEvolutionAbility.canAssign(player, abilityId);
    }

    public static void clearAllCooldowns(ServerPlayer player) {
        if (player == null) return;
        clearAllCooldownsByUUID(player.getUUID());
    }

    /**
     * Works from a UUID alone so callers without a live player entity can still clear state. The
     * global buffer is cleared along with this domain's slot timers.
     */
    public static void clearAllCooldownsByUUID(UUID playerId) {
        if (playerId == null) return;
        BattleHotbarCooldownService.clear(playerId, COOLDOWN_DOMAIN);
        BattleHotbarGlobalBuffer.clear(playerId);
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
     * Missing player variables give an empty label, which isAbilityId then decides on.
     */
    private static String getMoveLabel(ServerPlayer player, int slot1to9) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars == null ? "" : MenosEvolutionAbilitySupport.getMoveSlot(vars, slot1to9);
    }
}
