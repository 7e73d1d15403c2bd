/*
 * Handles server-side presses of basic hotbar slots for four Demi-Hollow moves, two Fishbone and
 * two Spider. A slot's label is normalized and matched against the four ids. It then passes form
 * eligibility, the global buffer, that move's own cooldown domain and the cast gate. Only when the
 * move's tryUse succeeds does the press record the cast, report mission progress, start the
 * cooldown and open the global buffer. Each move maps to its own cooldown domain through
 * cooldownDomain. clearAllCooldownsByUUID clears those four domains plus the buffer.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DemiHollowAbilityDispatcher {
    /**
     * One cooldown domain per move, so a cooldown on one move is tracked apart from the other
     * three.
     */
    private static final String FISHBONE_ROAR_DOMAIN = "fishbone_roar_hotbar";
    private static final String FISHBONE_RENDING_BITE_DOMAIN = "fishbone_rending_bite_hotbar";
    private static final String SPIDER_WEB_SNARE_DOMAIN = "spider_web_snare_hotbar";
    private static final String SPIDER_VENOM_THREAD_DOMAIN = "spider_venom_thread_hotbar";

    private DemiHollowAbilityDispatcher() {}

    /**
     * False means the slot is not a Demi-Hollow move and another dispatcher may take it. True
     * means the press was consumed, whether it cast, was blocked or failed.
     */
    public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
        if (player == null || player.level().isClientSide() || !BattleHotbarSlots.isBasicSlot(slot1to9)) return false;
        String id = DemiHollowAbilitySupport.normalize(getMoveLabel(player, slot1to9));
        if (!isDemiHollowAbility(id)) return false;

        // Use-time eligibility reuses canAssign. A move left in a slot after the player changes
        // form or rank is refused here with a form-specific message instead of being cast.
        if (!canAssign(player, id)) {
            player.sendSystemMessage(Component.literal(ineligibleMessage(id)), true);
            return true;
        }
        String domain = cooldownDomain(id);
        if (BattleHotbarGlobalBuffer.isBuffered(player)) return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, domain, slot1to9)) return true;
        String castKey = AbilityCastKeys.hotbar(domain, id);
        if (!AbilityCastGateService.canStart(player, castKey)) return true;
        if (tryUse(player, id)) {
            AbilityCastGateService.recordSuccessfulCast(player, castKey);
            // The flag is true only for Rending Bite and Venom Thread, the two moves that
            // ineligibleMessage says unlock after A Hollow's Shape.
            HollowMissions.onDemiMove(player, "fishbone_rending_bite".equals(id) || "spider_venom_thread".equals(id));
            // The cooldown starts only after a successful use. For example, Web Snare locks its
            // slot for 480 ticks, which is 24 seconds at the standard 20 ticks per second.
            BattleHotbarCooldownService.start(player, domain, slot1to9, cooldownTicks(player, id));
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    /**
     * The input is normalized first, so a raw slot label such as "Spider Web Snare" also matches.
     */
    public static boolean isDemiHollowAbility(String id) {
        String normalized = DemiHollowAbilitySupport.normalize(id);
        return "fishbone_roar".equals(normalized)
                || "fishbone_rending_bite".equals(normalized)
                || "spider_web_snare".equals(normalized)
                || "spider_venom_thread".equals(normalized);
    }

    /**
     * Each move delegates to its ability class; unknown ids are never assignable.
     */
    public static boolean canAssign(ServerPlayer player, String id) {
        return switch (DemiHollowAbilitySupport.normalize(id)) {
            case "fishbone_roar" -> FishboneRoarAbility.isEligible(player);
            case "fishbone_rending_bite" -> FishboneRendingBiteAbility.isEligible(player);
            case "spider_web_snare" -> SpiderWebSnareAbility.isEligible(player);
            case "spider_venom_thread" -> SpiderVenomThreadAbility.isEligible(player);
            default -> false;
        };
    }

    public static void clearAllCooldowns(ServerPlayer player) {
        if (player != null) clearAllCooldownsByUUID(player.getUUID());
    }

    public static void clearAllCooldownsByUUID(UUID uuid) {
        if (uuid == null) return;
        BattleHotbarCooldownService.clear(uuid, FISHBONE_ROAR_DOMAIN);
        BattleHotbarCooldownService.clear(uuid, FISHBONE_RENDING_BITE_DOMAIN);
        BattleHotbarCooldownService.clear(uuid, SPIDER_WEB_SNARE_DOMAIN);
        BattleHotbarCooldownService.clear(uuid, SPIDER_VENOM_THREAD_DOMAIN);
        BattleHotbarGlobalBuffer.clear(uuid);
    }

    private static boolean tryUse(ServerPlayer player, String id) {
        return switch (DemiHollowAbilitySupport.normalize(id)) {
            case "fishbone_roar" -> FishboneRoarAbility.tryUse(player);
            case "fishbone_rending_bite" -> FishboneRendingBiteAbility.tryUse(player);
            case "spider_web_snare" -> SpiderWebSnareAbility.tryUse(player);
            case "spider_venom_thread" -> SpiderVenomThreadAbility.tryUse(player);
            default -> false;
        };
    }

    /**
     * Three moves use fixed tick counts, while Rending Bite asks its ability for a
     * player-dependent value. The default of 0 is reached only for ids outside the four, and
     * onClientUseHotbarSlot filters those out earlier.
     */
    private static int cooldownTicks(ServerPlayer player, String id) {
        return switch (DemiHollowAbilitySupport.normalize(id)) {
            case "fishbone_roar" -> 360;
            case "fishbone_rending_bite" -> FishboneRendingBiteAbility.cooldownTicks(player);
            case "spider_web_snare" -> 480;
            case "spider_venom_thread" -> 360;
            default -> 0;
        };
    }

    /**
     * The fallback domain is returned only for ids outside the four, and onClientUseHotbarSlot
     * never reaches it because it rejects those earlier.
     */
    private static String cooldownDomain(String id) {
        return switch (DemiHollowAbilitySupport.normalize(id)) {
            case "fishbone_roar" -> FISHBONE_ROAR_DOMAIN;
            case "fishbone_rending_bite" -> FISHBONE_RENDING_BITE_DOMAIN;
            case "spider_web_snare" -> SPIDER_WEB_SNARE_DOMAIN;
            case "spider_venom_thread" -> SPIDER_VENOM_THREAD_DOMAIN;
            default -> "demi_hollow_hotbar";
        };
    }

    /**
     * The messages mirror the eligibility split: base moves need the matching form, and evolution
     * moves also need A Hollow's Shape.
     */
    private static String ineligibleMessage(String id) {
        return switch (DemiHollowAbilitySupport.normalize(id)) {
            case "fishbone_roar" -> "Fishbone Roar is only available to Fishbone Demi-Hollows.";
            case "fishbone_rending_bite" -> "Rending Bite unlocks after A Hollow's Shape for Fishbone Demi-Hollows.";
            case "spider_web_snare" -> "Web Snare is only available to Spider Demi-Hollows.";
            case "spider_venom_thread" -> "Venom Thread unlocks after A Hollow's Shape for Spider Demi-Hollows.";
            default -> "This Demi-Hollow ability is not available.";
        };
    }

    /**
     * Only slots 1 to 5 map to stored moves; getMoveSlot returns "" for any other slot.
     */
    private static String getMoveLabel(ServerPlayer player, int slot1to9) {
        var vars = BleachcraftModVariables.get(player);
        return vars == null ? "" : DemiHollowAbilitySupport.getMoveSlot(vars, slot1to9);
    }
}
