/*
 * Boolean rules for how input behaves when Battle Mode is on or off. The Player overloads read the
 * flag through BattleModeBlockGuard and delegate to the boolean forms. With Battle Mode on, combat
 * input is accepted, hotbar and drop keys and world drops are blocked, and combat-weapon users
 * cannot make vanilla attacks.
 */
package net.mcreator.bleachcraft.combat.mode;

import net.minecraft.world.entity.player.Player;

/**
 * Centralized input and interaction policy for Battle Mode.
 */
public final class BattleInputPolicy {
    private BattleInputPolicy() {}

    public static boolean combatInput(boolean battleMode) {
        return battleMode;
    }

    public static boolean combatInput(Player player) {
        return combatInput(BattleModeBlockGuard.inBattleMode(player));
    }

    /**
     * Requests with start false are accepted in either mode, so an action can still be ended after
     * Battle Mode turns off.
     */
    public static boolean acceptsRequest(boolean battleMode, boolean start) {
        return !start || combatInput(battleMode);
    }

    public static boolean acceptsRequest(Player player, boolean start) {
        return acceptsRequest(BattleModeBlockGuard.inBattleMode(player), start);
    }

    public static boolean refusesVanillaAttack(boolean battleMode, boolean combatWeaponUser) {
        return battleMode && combatWeaponUser;
    }

    public static boolean vanillaFirstPerson(boolean battleMode) {
        return !battleMode;
    }

    public static boolean vanillaReadsKey(boolean battleMode, boolean hotbarOrDropKey) {
        return !battleMode || !hotbarOrDropKey;
    }

    public static boolean refusesWorldDrop(boolean battleMode) {
        return battleMode;
    }
}
