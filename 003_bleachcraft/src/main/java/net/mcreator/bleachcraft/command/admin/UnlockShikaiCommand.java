/*
 * Lets an admin grant players the first release tier of their combat race through /unlockshikai,
 * without them playing through the story. apply resolves each target's race and runs one
 * race-specific branch that raises level, rank and core stats and writes the unlocked ability
 * lists. It then syncs the variables, refreshes health, grants an owner-bound weapon, advances the
 * story, pays out skipped Arrancar rewards and reconciles progression, in that order. Most helpers
 * lift values to a floor rather than set them outright. The ability-list strings and current
 * Reiryoku are the exceptions and are overwritten. The package-private helpers can be reused by
 * sibling commands.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.progression.RaceProgression;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.quincy.SchriftWeaponAssignment;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.mcreator.bleachcraft.story.arcs.SkipQuest;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.story.arrancar.ArrancarFlags;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class UnlockShikaiCommand extends BleachCommand {
	/**
	 * Comma-separated ability ids. They are assigned verbatim, so they replace whatever list the
	 * player had rather than merging with it.
	 */
	private static final String SHIKAI_KENDO = "strike,thrust,tobikomi";
	private static final String SHIKAI_KIDO = "sho,byakurai,fushibi,shakkaho,sai,hainawa";

	private static final String SHIKAI_QUINCY_KENDO = "heilig_geschoss,blut_vene,licht_schild,licht_regen";
	private static final String SHIKAI_QUINCY_KIDO = "heizen,gritz,wolke,sprenger";

	// Resurreccion (Arrancar/Hollow release — same tier as Shikai for others)
	private static final String SHIKAI_ARRANCAR_KENDO = "wild_cut,bite,el_rechazo,la_flebotomia";
	/**
	 * These Arrancar lists are used for both the hollow and the arrancar race.
	 */
	private static final String SHIKAI_ARRANCAR_KIDO = "cero,bala,sonido_burst,gran_rey_cero";

	/**
	 * Custom-data keys that bindOwner writes onto every granted weapon to record who received it.
	 */
	private static final String OWNER_UUID = "bc_owner_uuid";
	private static final String OWNER_NAME = "bc_owner_name";

	private UnlockShikaiCommand() {
	}

	/**
	 * Only admins can run this command. With no argument it targets the executor, which fails when
	 * the source is not a player. With a target it accepts a player selector that can match
	 * several players.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("unlockshikai")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(ctx -> apply(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException())))
				.then(Commands.argument("target", EntityArgument.players())
						.executes(ctx -> apply(ctx.getSource(), EntityArgument.getPlayers(ctx, "target")))));
	}

	/**
	 * changed counts only players who passed every check. Players with null variables, an empty or
	 * human race, or an unrecognised race are skipped and not counted, but the loop carries on
	 * with the rest.
	 */
	static int apply(CommandSourceStack source, Collection<ServerPlayer> players) {
		int changed = 0;
		for (ServerPlayer player : players) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars == null) {
				continue;
			}

			String race = combatRaceOf(vars);
			if (race.isEmpty() || "human".equals(race)) {
				source.sendFailure(Component.literal(player.getName().getString() + " has no unlockable race set."));
				continue;
			}

			// hollow and arrancar share one branch, and the race string is passed along so the
			// rank table for that race is used.
			switch (race) {
				case "shinigami" -> applyShinigamiShikai(vars);
				case "quincy" -> applyQuincySchrift(player, vars);
				case "hollow" -> applyArrancarResurreccion(vars, race);
				case "arrancar" -> applyArrancarResurreccion(vars, race);
				case "vizard" -> applyVizardShikai(player, vars);
				// This continue applies to the enclosing for loop, so an unknown race skips
				// syncing, the health refresh, the weapon grant and the story steps.
				default -> {
					source.sendFailure(Component.literal("Unknown race for " + player.getName().getString() + ": " + race));
					continue;
				}
			}

			// Syncing, refreshing health and granting the weapon all happen after the race branch
			// has raised the stats, so each step sees the new values.
			vars.syncPlayerVariables(player);
			// Refresh player HP to match Rei.
			ReiHealthHandler.applyHpFromRei(player, true);
			ensureWeaponSlot(player, vars, race);

			// Advance the story and pay out the skipped Arrancar steps.
			HearArc.onUnlockCommand(player);
			// Keeps only those skip-quest steps that ArrancarFlags.ORDER contains, in the order
			// SkipQuest gives, and pays them out up to the release step. This runs for every race,
			// not only Arrancar.
			List<String> arrancarOrder = SkipQuest.order(player).stream()
					.filter(ArrancarFlags.ORDER::contains)
					.toList();
			SkipRewards.payThrough(player, arrancarOrder, "arrancar_resurreccion/release");
			RaceProgression.reconcile(player);

			// The true argument shows the message in the action bar overlay rather than in chat.
			player.sendSystemMessage(Component.literal("First transformation unlocked. Press J to release."), true);
			changed++;
		}

		return success(source, "Unlocked Shikai-tier for " + changed + " player(s).");
	}

	/**
	 * Shinigami floor: level 30, 150 max Reiryoku, 6 Defense, and legacy values of 20 Zanjutsu and
	 * 10 Kido. Vizards reuse this branch, then get the lesser Vizard unlock on top.
	 */
	private static void applyShinigamiShikai(BleachcraftModVariables.PlayerVariables vars) {
		ensureMinimumLevel(vars, 30);
		ensureCoreStatsAtLeast(vars, 150.0D, 6.0D, 20.0D, 10.0D);
		vars.Shikai = true;
		vars.KendoUnlocked = SHIKAI_KENDO;
		vars.KidoUnlocked = SHIKAI_KIDO;
	}

	private static void applyVizardShikai(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		applyShinigamiShikai(vars);
		VizardSystem.unlockLesserVizard(player);
	}

	/**
	 * Quincy needs higher floors than Shinigami. A Schrift letter is derived from the player's
	 * UUID only when SchriftAssignment reports that one is needed, so an existing letter is left
	 * in place.
	 */
	private static void applyQuincySchrift(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
		ensureMinimumLevel(vars, 30);
		ensureCoreStatsAtLeast(vars, 250.0D, 10.0D, 25.0D, 25.0D);
		vars.Schrift = true;
		if (SchriftAssignment.needsCurrentSchriftAssignment(vars)) {
			SchriftAssignment.applyAssignment(vars, SchriftAssignment.selectDeterministicLetter(player.getUUID()));
		}
		vars.QuincyKendoUnlocked = SHIKAI_QUINCY_KENDO;
		vars.QuincyKidoUnlocked = SHIKAI_QUINCY_KIDO;
	}

	private static void applyArrancarResurreccion(BleachcraftModVariables.PlayerVariables vars, String race) {
		// Called only with "hollow" or "arrancar", so this keeps the hollow rank table for hollows
		// and uses the arrancar table otherwise.
		String rankRace = "hollow".equals(race) ? "hollow" : "arrancar";
		ensureMinimumLevel(vars, 40);
		ensureMinimumRank(vars, rankRace, 6);
		ensureCoreStatsAtLeast(vars, 250.0D, 10.0D, 25.0D, 25.0D);
		vars.Resurreccion = true;
		// Lifts ArrancarStage to at least 1 and never lowers a higher stage.
		vars.ArrancarStage = Math.max(vars.ArrancarStage, 1.0D);
		vars.ArrancarKendoUnlocked = SHIKAI_ARRANCAR_KENDO;
		vars.ArrancarKidoUnlocked = SHIKAI_ARRANCAR_KIDO;
	}

	/**
	 * Level only ever rises. Reikaku is then lifted to floor(Level) - 1; for example, Level 30
	 * gives at least 29, and Level 45.7 gives at least 44.
	 */
	static void ensureMinimumLevel(BleachcraftModVariables.PlayerVariables vars, int minLevel) {
		if (vars.Level < minLevel) {
			vars.Level = minLevel;
		}
		vars.Reikaku = Math.max(vars.Reikaku, Math.floor(vars.Level) - 1.0D);
	}

	/**
	 * Returns early when the current rank index already meets the minimum. Otherwise it looks up
	 * the level threshold for that rank index and writes the rank name found at that level. A
	 * threshold of 0 or less leaves Rank unchanged, and Level itself is not touched here.
	 */
	static void ensureMinimumRank(BleachcraftModVariables.PlayerVariables vars, String race, int minRankIndex) {
		if (RankData.getRankIndex(race, vars.Rank) >= minRankIndex) {
			return;
		}
		int threshold = RankData.getLevelThreshold(race, minRankIndex);
		if (threshold > 0) {
			vars.Rank = RankData.getRankName(race, threshold);
		}
	}

	/**
	 * Raises max Reiryoku, Defense, Zanjutsu and Kido to at least the given values and refills
	 * current Reiryoku. Zanjutsu/Kido minimums are legacy values, scaled into the stored domain
	 * before being compared. Re-derives the dependent skill stats afterwards.
	 */
	static void ensureCoreStatsAtLeast(BleachcraftModVariables.PlayerVariables vars,
			double maxReiryoku, double defense, double zanjutsu, double kido) {
		vars.MaxReiryoku = Math.max(vars.MaxReiryoku, maxReiryoku);
		vars.CurrentReiryoku = vars.MaxReiryoku;
		vars.Defense = Math.max(vars.Defense, defense);
		vars.Zanjutsu = Math.max(vars.Zanjutsu,
				zanjutsu * StatCaps.Capped.ZANJUTSU.legacyToStored());
		vars.Kido = Math.max(vars.Kido,
				kido * StatCaps.Capped.KIDO.legacyToStored());
		// Runs last so that the derived skill stats are computed from the newly raised base values
		// rather than the old ones.
		BleachStatService.syncDerivedSkillStats(vars);
	}

	/**
	 * Grants the race's weapon: Quincy get their Schrift weapon or a default spirit bow,
	 * everyone else gets a custom zanpakuto bound to their element.
	 */
	static void ensureWeaponSlot(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars, String race) {
		// When the Schrift weapon assignment succeeds, nothing else is granted. Only the fallback
		// bow is tagged with owner data here, and it gets no element.
		if ("quincy".equals(race)) {
			if (SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player)) {
				return;
			}
			ItemStack grantedBow = new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
			bindOwner(player, grantedBow);
			RandomZanpakutoGrant.grantWeaponToSlot(player, grantedBow);
			return;
		}

		ItemStack granted = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		// May write a default element back into the player variables before the sword is
		// initialised with it.
		String elementId = elementForWeapon(vars, race);
		CustomZanpakutoData.initializeNew(granted, elementId);
		CustomZanpakutoData.setElementId(granted, elementId);
		bindOwner(player, granted);
		RandomZanpakutoGrant.grantWeaponToSlot(player, granted);
	}

	/**
	 * The Vizard check runs on the normalised raw race before the resolver. Any race string
	 * containing "vizard", such as "Vizard", maps to vizard. Everything else is whatever the
	 * resolver returns, which is why apply has a default branch.
	 */
	static String combatRaceOf(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) {
			return "";
		}
		String raw = normalize(vars.Race);
		if (raw.contains("vizard")) {
			return "vizard";
		}
		return RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
	}

	/**
	 * Shinigami and Vizards read CurrentShikai, and every other race reads CurrentResurreccion. An
	 * empty value is replaced with a default that is also stored. For example, a hollow with a
	 * blank CurrentResurreccion gets "pantera", both saved and returned.
	 */
	private static String elementForWeapon(BleachcraftModVariables.PlayerVariables vars, String race) {
		boolean shinigamiLike = "shinigami".equals(race) || "vizard".equals(race);
		String element = normalize(shinigamiLike ? vars.CurrentShikai : vars.CurrentResurreccion);
		if (!element.isEmpty()) {
			return element;
		}
		element = shinigamiLike ? "zangetsu" : "pantera";
		if (shinigamiLike) {
			vars.CurrentShikai = element;
		} else {
			vars.CurrentResurreccion = element;
		}
		return element;
	}

	private static void bindOwner(ServerPlayer player, ItemStack stack) {
		CustomZanpakutoData.putCustomString(stack, OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(stack, OWNER_NAME, player.getName().getString());
	}

	/**
	 * Null becomes an empty string. Otherwise the value is trimmed and lowercased, one pair of
	 * surrounding double quotes is removed, and hyphens and spaces become underscores. For
	 * example, ` "Soul-King" ` becomes soul_king. A lone quote character is too short to be
	 * stripped and is kept.
	 */
	private static String normalize(String value) {
		if (value == null) {
			return "";
		}
		String out = value.trim().toLowerCase(Locale.ROOT);
		if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
			out = out.substring(1, out.length() - 1).trim().toLowerCase(Locale.ROOT);
		}
		return out.replace('-', '_').replace(' ', '_');
	}
}
