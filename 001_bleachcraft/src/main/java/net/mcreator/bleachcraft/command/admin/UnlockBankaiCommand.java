/*
 * Registers the admin command /unlockbankai, which grants the second-tier transformation to the
 * source player or to every selected player. Each player's race is read through
 * UnlockShikaiCommand.combatRaceOf and chooses a branch that writes level, rank and stat floors,
 * tier flags and a fixed kendo and kido list into the player variables. After the branch, the same
 * fixed sequence runs for every race: sync, HP recompute, weapon check, Arc 6 gate unlock and
 * RaceProgression.reconcile. Helpers shared with the shikai command come from UnlockShikaiCommand.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.quincy.SchriftWeaponAssignment;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Gates;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /unlockbankai [player] — one step past {@link UnlockShikaiCommand}: unlocks
 * the race's second transformation. Raises level/rank and core stats to a
 * floor, sets the tier flag, seeds the default kendo and kido, syncs, makes sure
 * the player has a weapon and unlocks the Arc 6 gates.
 */
public final class UnlockBankaiCommand extends BleachCommand {
	// Default kendo/kido unlocks per race for the second tier.
	private static final String BANKAI_KENDO = "strike,thrust,tobikomi,suriage,harai,debana";
	/**
	 * Each list is a comma-separated id string assigned whole to the matching field, replacing
	 * whatever that field held before rather than merging with it.
	 */
	private static final String BANKAI_KIDO = "sho,byakurai,fushibi,shakkaho,sokatsui,haien,tenran,sai,hainawa,horin,sekienton,shitotsu_sansen,enkosen,rikujokoro";
	private static final String BANKAI_QUINCY_KENDO = "heilig_geschoss,blut_vene,licht_schild,licht_regen,schatten,pfeil_sturm,blut_vene_anhaben";
	private static final String BANKAI_QUINCY_KIDO = "heizen,gritz,wolke,sprenger,ransotengai,seele_schneider";
	private static final String BANKAI_ARRANCAR_KENDO = "wild_cut,bite,el_rechazo,la_flebotomia,la_estocada,dia_de_la_luna,desgarro_carmesi";
	private static final String BANKAI_ARRANCAR_KIDO = "cero,bala,sonido_burst,gran_rey_cero,cero_oscuras,cero_escalonado,hierro_endurecer";

	private UnlockBankaiCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("unlockbankai").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(context -> apply(context.getSource(), List.of(context.getSource().getPlayerOrException())))
				.then(Commands.argument("target", EntityArgument.players())
						.executes(context -> apply(context.getSource(), EntityArgument.getPlayers(context, "target")))));
	}

	/**
	 * Package-private so it can be called from inside this package. Players with no variables are
	 * skipped silently and are neither counted nor reported.
	 */
	static int apply(CommandSourceStack source, Collection<ServerPlayer> players) {
		int changed = 0;
		for (ServerPlayer player : players) {
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			if (variables == null) {
				continue;
			}
			String race = UnlockShikaiCommand.combatRaceOf(variables);
			// An empty race or "human" is refused with a failure message and no changes.
			if (race.isEmpty() || "human".equals(race)) {
				source.sendFailure(Component.literal(player.getName().getString() + " has no unlockable race set."));
				continue;
			}
			switch (race) {
				case "shinigami" -> applyShinigamiBankai(variables);
				case "vizard" -> applyVizardBankai(player, variables);
				case "quincy" -> applyQuincyVollstandig(player, variables);
				// Hollow and Arrancar share one branch; the race is passed along so rank floors go
				// to the right rank track.
				case "hollow", "arrancar" -> applyArrancarSecondRelease(variables, race);
				default -> {
					source.sendFailure(Component.literal("Unknown race for " + player.getName().getString() + ": " + race));
					// This continue applies to the enclosing for loop, so an unknown race skips
					// the sync, follow-up steps and count.
					continue;
				}
			}
			// The sync runs only after a race branch has written every field, and HP is recomputed
			// after that with the stats now in place.
			variables.syncPlayerVariables(player);
			ReiHealthHandler.applyHpFromRei(player, true);
			ensureBankaiWeapon(player, variables, race);
			Arc6Gates.adminUnlock(player, false);
			RaceProgression.reconcile(player);
			player.sendSystemMessage(Component.literal("Second transformation unlocked. Use the second-release input."), true);
			changed++;
		}
		return success(source, "Unlocked Bankai-tier for " + changed + " player(s).");
	}

	private static void applyShinigamiBankai(BleachcraftModVariables.PlayerVariables variables) {
		// Level floor 50 and core-stat floors 300, 14, 35 and 25 for Shinigami and, through 306,
		// Vizard.
		UnlockShikaiCommand.ensureMinimumLevel(variables, 50);
		UnlockShikaiCommand.ensureCoreStatsAtLeast(variables, 300, 14, 35, 25);
		// The Shikai flag is also set here, so the Bankai tier includes the first tier.
		variables.Shikai = true;
		variables.ModeUnlocked = true;
		variables.KendoUnlocked = BANKAI_KENDO;
		variables.KidoUnlocked = BANKAI_KIDO;
	}

	/**
	 * A Vizard gets the full Shinigami set and, in addition, VizardSystem tier 1 with -1 as the
	 * second argument.
	 */
	private static void applyVizardBankai(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		applyShinigamiBankai(variables);
		// Also sets the Vizard mask tier.
		VizardSystem.setTier(player, 1, -1);
	}

	private static void applyQuincyVollstandig(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables) {
		UnlockShikaiCommand.ensureMinimumLevel(variables, 45);
		UnlockShikaiCommand.ensureCoreStatsAtLeast(variables, 400, 16, 35, 35);
		variables.Schrift = true;
		// A Schrift letter is chosen from the player's UUID only when
		// needsCurrentSchriftAssignment reports one is needed; otherwise the current letter stays.
		if (SchriftAssignment.needsCurrentSchriftAssignment(variables)) {
			SchriftAssignment.applyAssignment(variables, SchriftAssignment.selectDeterministicLetter(player.getUUID()));
		}
		variables.ModeUnlocked = true;
		variables.QuincyKendoUnlocked = BANKAI_QUINCY_KENDO;
		variables.QuincyKidoUnlocked = BANKAI_QUINCY_KIDO;
	}

	private static void applyArrancarSecondRelease(BleachcraftModVariables.PlayerVariables variables, String race) {
		// Resurreccion access with the Arrancar stage raised to at least 1.
		String rankRace = "hollow".equals(race) ? "hollow" : "arrancar";
		UnlockShikaiCommand.ensureMinimumLevel(variables, 55);
		UnlockShikaiCommand.ensureMinimumRank(variables, rankRace, 7);
		UnlockShikaiCommand.ensureCoreStatsAtLeast(variables, 400, 16, 35, 35);
		variables.Resurreccion = true;
		variables.ModeUnlocked = true;
		// Math.max only raises the stage: 0.0 becomes 1.0, while 2.0 stays 2.0.
		variables.ArrancarStage = Math.max(variables.ArrancarStage, 1.0);
		variables.ArrancarKendoUnlocked = BANKAI_ARRANCAR_KENDO;
		variables.ArrancarKidoUnlocked = BANKAI_ARRANCAR_KIDO;
	}

	/**
	 * A Quincy first tries the weapon for the current Schrift and falls back to the generic slot
	 * fill when that returns false. Other races get a weapon only when the slot is empty, so any
	 * existing weapon is kept.
	 */
	private static void ensureBankaiWeapon(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, String race) {
		if ("quincy".equals(race)) {
			if (!SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player)) {
				UnlockShikaiCommand.ensureWeaponSlot(player, variables, race);
			}
			return;
		}
		if (BleachInventoryService.getWeaponSlot(player).isEmpty()) {
			UnlockShikaiCommand.ensureWeaponSlot(player, variables, race);
		}
	}
}
