/*
 * Resets a server player's ability state in a fixed order. It clears persistent NBT flags, then
 * movement and damage state, then each power system's runtime state, then every listed
 * dispatcher's cooldowns and the mode stats, and last the player variables. Transformation flags
 * in the variables are reset only when clearPowerlineModes is true, and
 * prepareForPowerIdentityChange always passes true. The run ends by syncing the variables and
 * sending the weapon slot to trackers and the player.
 */
package net.mcreator.bleachcraft.ability;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarReleaseAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.LostSoulAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kido.ShinigamiKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiMovesServer;
import net.mcreator.bleachcraft.ability.quincy.QuincyKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeMovesServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraMovesServer;
import net.mcreator.bleachcraft.ability.visionary.VisionaryLimitlessServer;
import net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class AbilityStateResetService {
    /**
     * Written into the two stored-weapon NBT fields when power-line modes are cleared.
     */
    private static final String EMPTY_QUOTED = "\"\"";
    /**
     * These keys are removed outright, so after a reset they are absent rather than holding a zero
     * or false value.
     */
    private static final String[] PERSISTENT_KEYS_TO_CLEAR = {
            "bc_block_all_moves",
            "bc_sak_block_moves",
            "bc_pantera_block_moves",
            "bc_tiburon_block_moves",
            "bc_loslobos_block_moves",
            "bc_disable_kendo",
            "bc_flashstep_camera_lock",
            "bc_battlemode_sticky_until",
            "bc_battlemode_cd_until",
            "bc_random_zan_in_progress"
    };

    private AbilityStateResetService() {
    }

    /**
     * Clears temporary combat state, cooldowns and transformation modes before a power identity change.
     */
    public static void prepareForPowerIdentityChange(ServerPlayer player) {
        resetAll(player, true);
    }

    public static void resetAll(ServerPlayer player, boolean clearPowerlineModes) {
        if (player == null) return;

        CompoundTag persistent = player.getPersistentData();
        // CombatTicks is zeroed both here and in the variables below. ReiryokuRegenSystem treats
        // the player as in combat if either is positive, so both are needed to return to
        // out-of-combat regen.
        persistent.putInt("CombatTicks", 0);
        for (String key : PERSISTENT_KEYS_TO_CLEAR) persistent.remove(key);
        // This persistent flag is set false even when clearPowerlineModes is false, while
        // vars.VizardActive is reset only when the flag is true.
        persistent.putBoolean("bleachcraft_vizardActive", false);

        CombatControlService.clearAll(player);
        // Cancels item use and clears no-gravity, invulnerability, the post-hit immunity timer and
        // accumulated fall distance, so none of them carries into the new state.
        player.stopUsingItem();
        player.setNoGravity(false);
        player.setInvulnerable(false);
        player.invulnerableTime = 0;
        player.fallDistance = 0.0;

        // Runtime state is cleared before cooldowns and mode stats, and each call needs only the
        // player.
        NozarashiMovesServer.clearRuntimeState(player);
        NozarashiBankaiServer.clearRuntimeState(player);
        SakanadeMovesServer.clearRuntimeState(player);
        SakanadeBankaiServer.clearRuntimeState(player);
        SenbonzakuraMovesServer.clearRuntimeState(player);
        SenbonzakuraBankaiServer.clearRuntimeState(player);
        HyorinmaruBankaiServer.clearRuntimeState(player);
        ZangetsuBankaiServer.clearRuntimeState(player);
        VizardSystem.clearRuntimeState(player);
        VollstandigTransformationServer.clearRuntimeState(player);
        VisionaryLimitlessServer.clearRuntimeState(player);
        VisionaryReworkServer.clearRuntimeState(player);

        KendoAbilityDispatcher.clearAllCooldowns(player);
        ShinigamiKidoAbilityDispatcher.clearAllCooldowns(player);
        QuincyKidoAbilityDispatcher.clearAllCooldowns(player);
        ArrancarKendoAbilityDispatcher.clearAllCooldowns(player);
        ArrancarKidoAbilityDispatcher.clearAllCooldowns(player);
        ArrancarReleaseAbilityDispatcher.clearAllCooldowns(player);
        CeroAbilityDispatcher.clearAllCooldowns(player);
        LostSoulAbilityDispatcher.clearAllCooldowns(player);
        DemiHollowAbilityDispatcher.clearAllCooldowns(player);
        BeastHollowSignatureAbilityDispatcher.clearAllCooldowns(player);
        TransformationModeService.clearModeStats(player);

        // If the variables are missing, the warning is logged and the method stops, so no sync or
        // weapon-slot packet is sent. The NBT, physics and runtime resets above have already run.
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            BleachcraftMod.LOGGER.warn("AbilityStateResetService: missing PlayerVariables for {}; resetModes={}", player.getName().getString(), clearPowerlineModes);
            return;
        }

        vars.CombatTicks = 0;
        // The weapon is marked sheathed whatever clearPowerlineModes is.
        vars.WeaponSheathed = true;
        vars.GiftBallDeluxeActive = false;
        vars.VisionaryXChanneling = false;
        vars.VisionaryXEnhancedChanneling = false;

        if (clearPowerlineModes) {
            vars.VizardActive = false;
            vars.VisionaryLimitlessActive = false;
            vars.Vollstandig = false;
            vars.VollstandigTransformVisuals = false;
            vars.StoredVollstandigBowNBT = EMPTY_QUOTED;
            vars.QuincySpecialStoredWeaponNBT = EMPTY_QUOTED;
            vars.LosLobosActive = false;
            vars.LosLobosTransforming = false;
            vars.LosLobosTransformVisuals = false;
            vars.LosLobosSwordMode = false;
            vars.PanteraActive = false;
            vars.PanteraTransforming = false;
            vars.PanteraTransformVisuals = false;
            vars.TiburonActive = false;
            vars.TiburonTransforming = false;
            vars.TiburonTransformVisuals = false;
        }

        // Both client updates happen only after every field above has been set.
        vars.syncPlayerVariables(player);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
    }
}
