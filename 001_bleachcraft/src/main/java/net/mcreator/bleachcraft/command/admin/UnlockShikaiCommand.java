/*
 * For each target player, this admin command resolves a combat race and raises level, rank and
 * core stats to that race's floors. It then sets the first-transformation flag and replaces the
 * unlocked technique lists. The per-race helpers only change PlayerVariables. After them, apply
 * syncs the variables, recomputes health from rei, grants a weapon bound to the player, notifies
 * the story arc and runs progression reconciliation. A player with no variables, an empty or human
 * race, or an unrecognised race is reported or skipped. Such players are not counted in the
 * success total.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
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
import net.mcreator.bleachcraft.story.arcs.hear.HearArc;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Admin shortcut that grants the first transformation path for the
 * target player's effective race-line, raising level, rank and stats
 * to the required minimums.
 */
public final class UnlockShikaiCommand extends BleachCommand {

	/**
	 * Comma-separated technique ids. The helpers assign these lists outright, so any list the
	 * player already had is replaced rather than merged.
	 */
	private static final String SHIKAI_KENDO =
			"strike,thrust,tobikomi";
	private static final String SHIKAI_KIDO =
			"sho,byakurai,fushibi,shakkaho,sai,hainawa";
	private static final String SHIKAI_QUINCY_KENDO =
			"heilig_geschoss,blut_vene,licht_schild,licht_regen";
	private static final String SHIKAI_QUINCY_KIDO =
			"heizen,gritz,wolke,sprenger";
	private static final String SHIKAI_ARRANCAR_KENDO =
			"wild_cut,bite,el_rechazo,la_flebotomia";
	private static final String SHIKAI_ARRANCAR_KIDO =
			"cero,bala,sonido_burst,gran_rey_cero";

	/**
	 * Custom string keys that bindOwner writes onto every weapon this command grants.
	 */
	private static final String OWNER_UUID = "bc_owner_uuid";
	private static final String OWNER_NAME = "bc_owner_name";

	private UnlockShikaiCommand() {
	}

	/**
	 * The bare form targets the executing player, so it fails from a source with no player. The
	 * target argument accepts a selector that can match several players.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("unlockshikai")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(ctx -> apply(ctx.getSource(),
						List.of(ctx.getSource().getPlayerOrException())))
				.then(Commands.argument("target", EntityArgument.players())
						.executes(ctx -> apply(ctx.getSource(),
								EntityArgument.getPlayers(ctx, "target")))));
	}

	/**
	 * changed counts only players that reach the end of the loop body. For example, three targets
	 * where one is human are reported as 2.
	 */
	static int apply(CommandSourceStack source, Collection<ServerPlayer> targets) {
		int changed = 0;
		for (ServerPlayer player : targets) {
			PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars == null) continue;
			String race = combatRaceOf(vars);
			// No field is changed before this check, so a skipped player keeps their state
			// untouched.
			if (race.isEmpty() || "human".equals(race)) {
				source.sendFailure(Component.literal(
						player.getName().getString()
								+ " has no unlockable race set."));
				continue;
			}
			switch (race) {
				case "shinigami" -> applyShinigamiShikai(vars);
				case "vizard" -> applyVizardShikai(player, vars);
				case "quincy" -> applyQuincySchrift(player, vars);
				// Hollow and arrancar share one path, but the race is passed on so the rank lookup
				// uses the matching table.
				case "arrancar", "hollow" ->
						applyArrancarResurreccion(vars, race);
				default -> {
					source.sendFailure(Component.literal(
							"Unknown race for " + player.getName().getString()
									+ ": " + race));
					// Inside this switch arm, continue moves to the next player, which skips
					// syncing and counting.
					continue;
				}
			}
			// The sync comes after all stat and flag changes, and health is recomputed from the
			// raised reiryoku that follows it.
			vars.syncPlayerVariables(player);
			ReiHealthHandler.applyHpFromRei(player, true);
			ensureWeaponSlot(player, vars, race);
			HearArc.onUnlockCommand(player);
			RaceProgression.reconcile(player);
			player.sendSystemMessage(Component.literal(
					"First transformation unlocked. Press J to release."), true);
			changed++;
		}
		return success(source, "Unlocked Shikai-tier for " + changed
				+ " player(s).");
	}

	/**
	 * Shinigami floors are level 30, max reiryoku 150, defense 6, zanjutsu 20 and kido 10, with
	 * the last two in legacy units.
	 */
	private static void applyShinigamiShikai(PlayerVariables vars) {
		ensureMinimumLevel(vars, 30);
		ensureCoreStatsAtLeast(vars, 150.0, 6.0, 20.0, 10.0);
		vars.Shikai = true;
		vars.KendoUnlocked = SHIKAI_KENDO;
		vars.KidoUnlocked = SHIKAI_KIDO;
	}

	/**
	 * Vizards receive the full shinigami unlock first, and the lesser vizard step is added on top
	 * of it.
	 */
	private static void applyVizardShikai(ServerPlayer player, PlayerVariables vars) {
		applyShinigamiShikai(vars);
		VizardSystem.unlockLesserVizard(player);
	}

	private static void applyQuincySchrift(ServerPlayer player, PlayerVariables vars) {
		ensureMinimumLevel(vars, 30);
		ensureCoreStatsAtLeast(vars, 250.0, 10.0, 25.0, 25.0);
		vars.Schrift = true;
		// A letter is assigned only when one is needed, and it is chosen from the player's UUID,
		// so reruns for the same player pick the same letter.
		if (SchriftAssignment.needsCurrentSchriftAssignment(vars)) {
			SchriftAssignment.applyAssignment(vars,
					SchriftAssignment.selectDeterministicLetter(player.getUUID()));
		}
		vars.QuincyKendoUnlocked = SHIKAI_QUINCY_KENDO;
		vars.QuincyKidoUnlocked = SHIKAI_QUINCY_KIDO;
	}

	private static void applyArrancarResurreccion(PlayerVariables vars, String race) {
		// Any race other than "hollow" uses the arrancar rank table.
		String rankRace = "hollow".equals(race) ? "hollow" : "arrancar";
		ensureMinimumLevel(vars, 40);
		ensureMinimumRank(vars, rankRace, 6);
		ensureCoreStatsAtLeast(vars, 250.0, 10.0, 25.0, 25.0);
		vars.Resurreccion = true;
		// The stage is raised to at least 1 and is never lowered.
		vars.ArrancarStage = Math.max(vars.ArrancarStage, 1.0);
		vars.ArrancarKendoUnlocked = SHIKAI_ARRANCAR_KENDO;
		vars.ArrancarKidoUnlocked = SHIKAI_ARRANCAR_KIDO;
	}

	/**
	 * Level is never lowered. Reikaku is floored at floor(Level) − 1: level 29.5 becomes 30 and
	 * gives reikaku of at least 29, while level 45.7 stays and gives at least 44.
	 */
	static void ensureMinimumLevel(PlayerVariables vars, int minLevel) {
		if (vars.Level < minLevel) {
			vars.Level = minLevel;
		}
		vars.Reikaku = Math.max(vars.Reikaku, Math.floor(vars.Level) - 1.0);
	}

	/**
	 * This returns early once the current rank index reaches minRankIndex. Otherwise the rank is
	 * replaced by the name looked up for that index's level threshold, and it stays unchanged when
	 * the threshold is not positive.
	 */
	static void ensureMinimumRank(PlayerVariables vars, String race, int minRankIndex) {
		if (RankData.getRankIndex(race, vars.Rank) >= minRankIndex) return;
		int threshold = RankData.getLevelThreshold(race, minRankIndex);
		if (threshold > 0) {
			vars.Rank = RankData.getRankName(race, threshold);
		}
	}

	/**
	 * Each stat is only raised, except current reiryoku, which is always refilled to max. The
	 * zanjutsu and kido arguments are in legacy units and are scaled by the cap's factor before
	 * comparison. Derived skill stats are resynced afterwards.
	 */
	static void ensureCoreStatsAtLeast(PlayerVariables vars,
			double maxReiryoku, double defense, double zanjutsu, double kido) {
		vars.MaxReiryoku = Math.max(vars.MaxReiryoku, maxReiryoku);
		vars.CurrentReiryoku = vars.MaxReiryoku;
		vars.Defense = Math.max(vars.Defense, defense);
		vars.Zanjutsu = Math.max(vars.Zanjutsu,
				zanjutsu * StatCaps.Capped.ZANJUTSU.legacyToStored());
		vars.Kido = Math.max(vars.Kido,
				kido * StatCaps.Capped.KIDO.legacyToStored());
		BleachStatService.syncDerivedSkillStats(vars);
	}

	/**
	 * A Quincy first tries the schrift-specific weapon and falls back to a default spirit bow only
	 * when that call returns false. Every other race gets a new custom zanpakuto with an element.
	 */
	static void ensureWeaponSlot(ServerPlayer player, PlayerVariables vars, String race) {
		if ("quincy".equals(race)) {
			if (SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player)) {
				return;
			}
			ItemStack bow = new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
			bindOwner(player, bow);
			RandomZanpakutoGrant.grantWeaponToSlot(player, bow);
			return;
		}
		ItemStack weapon = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		String element = elementForWeapon(vars, race);
		CustomZanpakutoData.initializeNew(weapon, element);
		CustomZanpakutoData.setElementId(weapon, element);
		bindOwner(player, weapon);
		RandomZanpakutoGrant.grantWeaponToSlot(player, weapon);
	}

	/**
	 * A normalized race containing "vizard" wins before the resolver runs, so " Vizard " or
	 * "\"vizard\"" gives vizard whatever the rank or stage.
	 */
	static String combatRaceOf(PlayerVariables vars) {
		if (vars == null) return "";
		String raw = normalize(vars.Race);
		if (raw.contains("vizard")) return "vizard";
		return RaceStateResolver.resolveEffectiveRace(
				vars.Race, vars.Rank, vars.ArrancarStage);
	}

	/**
	 * Shinigami and vizard read CurrentShikai, and the others read CurrentResurreccion. When that
	 * field is blank, a default is used and written back to the variables.
	 */
	private static String elementForWeapon(PlayerVariables vars, String race) {
		boolean shinigami = "shinigami".equals(race) || "vizard".equals(race);
		String element = normalize(shinigami ? vars.CurrentShikai : vars.CurrentResurreccion);
		if (!element.isEmpty()) return element;
		element = shinigami ? "zangetsu" : "pantera";
		if (shinigami) {
			vars.CurrentShikai = element;
		} else {
			vars.CurrentResurreccion = element;
		}
		return element;
	}

	private static void bindOwner(ServerPlayer player, ItemStack weapon) {
		CustomZanpakutoData.putCustomString(weapon, OWNER_UUID, player.getUUID().toString());
		CustomZanpakutoData.putCustomString(weapon, OWNER_NAME, player.getName().getString());
	}

	/**
	 * Null becomes "". Otherwise the value is trimmed, lowercased, stripped of one pair of
	 * surrounding quotes, and hyphens and spaces become underscores, so "\" Lesser-Vizard\"" gives
	 * "lesser_vizard".
	 */
	private static String normalize(String value) {
		if (value == null) return "";
		String out = value.trim().toLowerCase(Locale.ROOT);
		if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
			out = out.substring(1, out.length() - 1).trim().toLowerCase(Locale.ROOT);
		}
		return out.replace('-', '_').replace(' ', '_');
	}
}
