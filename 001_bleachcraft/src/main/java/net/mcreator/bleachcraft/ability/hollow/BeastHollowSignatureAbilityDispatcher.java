/*
 * Routes a server-side press of a basic hotbar slot to a Beast Hollow signature move when that
 * slot holds one. The slot's move label is read from the player variables and normalized. It then
 * passes, in a fixed order, checks for implementation, Beast form eligibility, global buffer,
 * per-slot cooldown and cast gate. Only a successful tryUse records the evolution use and the
 * cast, starts the slot cooldown as shortened by evolution, and opens the global buffer. All of
 * these cooldowns share one domain, so clearing that domain together with the buffer resets the
 * player.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BeastHollowSignatureAbilityDispatcher {
    /**
     * Shared key for the per-slot cooldowns and for building the cast key. Clearing uses the same
     * key, so it must not diverge from start and denyIfOnCooldown.
     */
    public static final String COOLDOWN_DOMAIN = "beast_hollow_signature_hotbar";

    private BeastHollowSignatureAbilityDispatcher() {}

    /**
     * Returning false means the press is not this dispatcher's: null player, client side, a
     * non-basic slot, or a label that is not a Beast signature id. Returning true means the press
     * is consumed, even when a gate blocks it or tryUse fails, so nothing else handles the slot.
     */
    public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
        if (player == null || player.level().isClientSide() || !BattleHotbarSlots.isBasicSlot(slot1to9)) return false;
        String id = BeastHollowAbilitySupport.normalize(getMoveLabel(player, slot1to9));
        if (!BeastHollowSignatureAbility.isAbilityId(id)) return false;

        if (!BeastHollowSignatureAbility.isImplementedAbilityId(id)) {
            player.sendSystemMessage(Component.literal(BeastHollowSignatureAbility.displayName(id) + " is waiting on the Beast evolution ability port."), true);
            return true;
        }
        if (!BeastHollowSignatureAbility.isEligible(player, id)) {
            player.sendSystemMessage(Component.literal("That Beast Hollow move belongs to a different Beast form."), true);
            return true;
        }
        // A buffered or cooling-down press is swallowed without a message, unlike the form and
        // implementation checks above.
        if (BattleHotbarGlobalBuffer.isBuffered(player)) return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) return true;
        String castKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
        if (!AbilityCastGateService.canStart(player, castKey)) return true;
        if (BeastHollowSignatureAbility.tryUse(player, id)) {
            BeastEvolutionService.recordAbilityUse(player, id);
            AbilityCastGateService.recordSuccessfulCast(player, castKey);
            // The ability's base cooldown goes through BeastEvolutionService before it starts.
            // Evolution progress can therefore shorten it, and the change lands only on the slot
            // that was used.
            BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, BeastEvolutionService.reduceSignatureCooldown(player, BeastHollowSignatureAbility.cooldownTicks(id)));
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    public static boolean isBeastHollowAbility(String id) {
        return BeastHollowSignatureAbility.isAbilityId(id);
    }

    public static boolean canAssign(ServerPlayer player, String id) {
        return BeastHollowSignatureAbility.canAssign(player, id);
    }

    public static void clearAllCooldowns(ServerPlayer player) {
        if (player != null) clearAllCooldownsByUUID(player.getUUID());
    }

    public static void clearAllCooldownsByUUID(UUID uuid) {
        if (uuid == null) return;
        BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
        BattleHotbarGlobalBuffer.clear(uuid);
    }

    /**
     * Missing player variables yield an empty label, which is then normalized and checked like any
     * other label.
     */
    private static String getMoveLabel(ServerPlayer player, int slot1to9) {
        var vars = BleachcraftModVariables.get(player);
        return vars == null ? "" : BeastHollowAbilitySupport.getMoveSlot(vars, slot1to9);
    }
}
