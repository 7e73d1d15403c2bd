/*
 * Returns a server player to a neutral ability state, either before their power identity changes
 * or whenever a full reset is wanted. resetAll works in three stages. First it clears raw
 * persistent-data keys and entity flags. Then it asks every blade, transformation and dispatcher
 * service to drop its runtime state and cooldowns. Last it rewrites the synced PlayerVariables and
 * pushes them, with the weapon slot, to clients. The resetModes flag decides whether active
 * transformation and release flags are also switched off.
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
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruBankaiServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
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
import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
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
	 * A pair of double-quote characters, written into the stored weapon NBT fields as their
	 * cleared value rather than a truly empty string.
	 */
	private static final String EMPTY_QUOTED = "\"\"";
	/**
	 * Persistent-data keys removed on every reset: move-block flags for each blade and release,
	 * the kendo disable flag, the flashstep camera lock and the battle-mode timers. Removing a key
	 * that is not present leaves the tag unchanged, so the list can be applied blindly.
	 */
	private static final String[] PERSISTENT_KEYS_TO_CLEAR = new String[] { "bc_block_all_moves", "bc_hozuki_block_moves",
			"bc_shinso_block_moves", "bc_sak_block_moves", "bc_pantera_block_moves", "bc_tiburon_block_moves",
			"bc_loslobos_block_moves", "bc_tigre_block_moves", "bc_giralda_block_moves", "bc_murcielago_block_moves",
			"bc_disable_kendo", "bc_flashstep_camera_lock", "bc_battlemode_sticky_until", "bc_battlemode_cd_until",
			"bc_random_zan_in_progress" };

	private AbilityStateResetService() {
	}

	/**
	 * A power identity change always clears transformation modes too, so it passes resetModes =
	 * true.
	 */
	public static void prepareForPowerIdentityChange(ServerPlayer player) {
		resetAll(player, true);
	}

	public static void resetAll(ServerPlayer player, boolean resetModes) {
		// A null player is ignored, so callers need no null check.
		if (player == null)
			return;
		CompoundTag persistent = player.getPersistentData();
		// CombatTicks lives both in persistent data and in PlayerVariables, and both copies are
		// zeroed so neither can keep the player in combat.
		persistent.putInt("CombatTicks", 0);
		for (String key : PERSISTENT_KEYS_TO_CLEAR) {
			persistent.remove(key);
		}
		// The vizard flag is written as false rather than removed, unlike the keys in the list
		// above.
		persistent.putBoolean("bleachcraft_vizardActive", false);
		CombatControlService.clearAll(player);
		// Undoes side effects a move may have left on the entity: item use, disabled gravity,
		// invulnerability and accumulated fall distance. Without this, an interrupted aerial move
		// could leave the player floating, immune, or taking fall damage on landing.
		player.stopUsingItem();
		player.setNoGravity(false);
		player.setInvulnerable(false);
		player.invulnerableTime = 0;
		player.fallDistance = 0;
		// Each blade and transformation server drops its own per-player runtime state before the
		// shared variables are rewritten below.
		NozarashiMovesServer.clearRuntimeState(player);
		NozarashiBankaiServer.clearRuntimeState(player);
		SakanadeMovesServer.clearRuntimeState(player);
		SakanadeBankaiServer.clearRuntimeState(player);
		SenbonzakuraMovesServer.clearRuntimeState(player);
		SenbonzakuraBankaiServer.clearRuntimeState(player);
		HyorinmaruBankaiServer.clearRuntimeState(player);
		ZangetsuBankaiServer.clearRuntimeState(player);
		HozukimaruBankaiServer.clearRuntimeState(player);
		ShinsoBankaiServer.clearRuntimeState(player);
		HozukimaruMovesServer.clearRuntimeState(player);
		ShinsoMovesServer.clearRuntimeState(player);
		VizardSystem.clearRuntimeState(player);
		VollstandigTransformationServer.clearRuntimeState(player);
		VisionaryLimitlessServer.clearRuntimeState(player);
		VisionaryReworkServer.clearRuntimeState(player);
		// Cooldowns of every ability dispatcher are cleared, so a new identity starts with all
		// moves ready.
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
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// If the variables are missing, the world-side reset above still stands, but nothing is
		// synced and the weapon slot is not resent.
		if (vars == null) {
			BleachcraftMod.LOGGER.warn("AbilityStateResetService: missing PlayerVariables for {}; resetModes={}",
					player.getName().getString(), resetModes);
			return;
		}
		vars.CombatTicks = 0;
		// These fields are reset whatever resetModes is: the weapon goes back to sheathed and any
		// channeling stops.
		vars.WeaponSheathed = true;
		vars.GiftBallDeluxeActive = false;
		vars.VisionaryXChanneling = false;
		vars.VisionaryXEnhancedChanneling = false;
		// With resetModes false, the active, transforming and visual flags of each release are
		// kept.
		if (resetModes) {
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
			vars.TigreActive = false;
			vars.TigreTransforming = false;
			vars.TigreTransformVisuals = false;
			vars.GiraldaActive = false;
			vars.GiraldaTransforming = false;
			vars.GiraldaTransformVisuals = false;
			vars.MurcielagoActive = false;
			vars.MurcielagoTransforming = false;
			vars.MurcielagoTransformVisuals = false;
		}
		// Syncing must come after every field write so clients receive the final values. The
		// weapon-slot packet then updates the player and everyone tracking them.
		vars.syncPlayerVariables(player);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
	}
}
