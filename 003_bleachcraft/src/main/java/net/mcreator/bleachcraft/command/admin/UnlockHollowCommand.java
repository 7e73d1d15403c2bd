/*
 * Registers the admin-only unlockhollow command. It moves players along the Hollow ladder by rank
 * or by evolution stage, makes them Arrancar with a chosen release, or skips them straight to a
 * torn mask, and it can force-finish the Beast, Menos and Adjuchas evolutions. A rank grant goes
 * through apply in this order: reset abilities, set the appearance form, have
 * HollowRankProgression accept the rank, write the tier's player variables, rebuild evolution
 * data, clean the hotbar, normalize stats, sync, then pay skipped mission rewards. A stage grant
 * goes through applyHollowEvolutionStage, which only raises values and pays no rewards. Both
 * routes share prepareEvolutionProgress through the HollowProgressStage interface, whose completed
 * chapter and form decide which evolution data is reset, marked passed or cleared.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ArrancarMaskCatalog;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.HollowRankProgression;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ability.AbilityStateResetService;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.LostSoulProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.RaceHungerService;
import net.mcreator.bleachcraft.story.arcs.SkipRewards;
import net.mcreator.bleachcraft.story.arrancar.ArrancarArc;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMaskTear;
import net.mcreator.bleachcraft.story.hollow.HollowMissionData;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * All members are static and the constructor is private, so the class is used only through
 * register and the two public evolution-path helpers.
 */
public final class UnlockHollowCommand extends BleachCommand {
	/**
	 * Comma-separated move ids written to ArrancarKendoUnlocked and ArrancarKidoUnlocked. Each
	 * advanced list is its base list plus three more ids, and it is chosen when the tier has
	 * segunda unlocked.
	 */
	private static final String ARRANCAR_BASE_KENDO = "power,speed,wild_cut,bite,el_rechazo,la_flebotomia";
	private static final String ARRANCAR_BASE_KIDO = "power,speed,cero,bala,sonido_burst,gran_rey_cero";
	private static final String ARRANCAR_ADVANCED_KENDO = "power,speed,wild_cut,bite,el_rechazo,la_flebotomia,la_estocada,dia_de_la_luna,desgarro_carmesi";
	private static final String ARRANCAR_ADVANCED_KIDO = "power,speed,cero,bala,sonido_burst,gran_rey_cero,cero_oscuras,cero_escalonado,hierro_endurecer";

	/**
	 * These are completion hints only, because parseRank accepts more spellings. Each entry
	 * normalizes to one of its cases, e.g. king-of-hueco-mundo becomes kingofhuecomundo.
	 */
	private static final List<String> RANK_SUGGESTIONS = List.of("demi-hollow", "hollow", "beast-hollow", "gillian",
			"menos-grande", "adjuchas", "vasto-lorde", "arrancar", "fraccion", "espada", "primero",
			"king-of-hueco-mundo");
	/**
	 * Serves both as the suggestion list and as the whitelist: makeArrancar rejects any normalized
	 * release that is not in it.
	 */
	private static final List<String> RELEASE_SUGGESTIONS = List.of("pantera", "los_lobos", "tiburon");
	/**
	 * Every entry resolves to a non-null stage through HollowEvolutionStage.resolve.
	 * evolutionPathIds relies on that when it calls isArrancarStage without a null check.
	 */
	private static final List<String> EVOLUTION_STAGE_SUGGESTIONS = List.of("demi", "fishbone", "spider", "beast",
			"mindless", "scorpion", "mosquito", "cyclops", "menos", "gillian", "adjuchas", "adjuchas_fishbone",
			"adjuchas_horned", "adjuchas_tentacles", "adjuchas_panther", "vasto", "vasto_water", "vasto_white",
			"arrancar", "fraccion", "espada", "primero", "king");

	/**
	 * Columns: rank name looked up in RankData, completed story chapter, Arrancar stage, Hierro
	 * cap percent, Resurreccion unlocked, segunda unlocked, forced form (empty leaves the
	 * appearance as it is), Beast entry, Menos entry. These fields are static, so HollowTier.of
	 * runs at class load, and an unknown rank name makes the class fail to initialize.
	 */
	private static final HollowTier TIER_DEMI        = HollowTier.of("Demi-Hollow",       1,  0, 0.0,  false, false, "fishbone",          false, false);
	private static final HollowTier TIER_BEAST       = HollowTier.of("Beast Hollow",      3,  0, 0.0,  false, false, "beast_mindless",    true,  false);
	private static final HollowTier TIER_MENOS       = HollowTier.of("Menos Grande",      4,  0, 0.0,  false, false, "",                  false, true);
	private static final HollowTier TIER_ADJUCHAS    = HollowTier.of("Adjuchas",          5,  0, 0.0,  false, false, "adjuchas_default",  false, false);
	private static final HollowTier TIER_VASTO       = HollowTier.of("Vasto Lorde",       6,  0, 0.0,  false, false, "vasto_water",       false, false);
	/**
	 * Only the tiers from here down have a nonzero Arrancar stage. applyTierVariables uses that to
	 * choose the Arrancar race, the mask and the move lists, and Espada and above also switch to
	 * the advanced lists.
	 */
	private static final HollowTier TIER_ARRANCAR    = HollowTier.of("Arrancar",          7,  3, 10.0, true,  false, "",                  false, false);
	private static final HollowTier TIER_FRACCION    = HollowTier.of("Fraccion",          7,  3, 10.0, true,  false, "",                  false, false);
	private static final HollowTier TIER_ESPADA      = HollowTier.of("Espada",            8,  3, 10.0, true,  true,  "",                  false, false);
	private static final HollowTier TIER_PRIMERO     = HollowTier.of("Primero",           9,  3, 10.0, true,  true,  "",                  false, false);
	private static final HollowTier TIER_REY         = HollowTier.of("King of Hueco Mundo", 10, 3, 10.0, true, true,  "",                  false, false);

	private UnlockHollowCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The permission check sits on the root, so every branch needs admin level; the bare
		// command grants Demi-Hollow to the caller. Brigadier picks a matching literal child over
		// an argument child, so words such as rank, tear or evolution reach their subcommands
		// rather than the trailing target selector.
		dispatcher.register(Commands.literal("unlockhollow").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.executes(ctx -> apply(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), TIER_DEMI))
				.then(Commands.literal("rank")
						.then(Commands.argument("rank", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(RANK_SUGGESTIONS, builder))
								.executes(ctx -> applyRankArgument(ctx, List.of(ctx.getSource().getPlayerOrException())))))
				.then(Commands.literal("arrancar")
						.executes(ctx -> makeArrancar(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), null))
						.then(Commands.argument("release", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(RELEASE_SUGGESTIONS, builder))
								.executes(ctx -> makeArrancar(ctx.getSource(),
										List.of(ctx.getSource().getPlayerOrException()),
										StringArgumentType.getString(ctx, "release")))
								.then(Commands.argument("target", EntityArgument.players())
										.executes(ctx -> makeArrancar(ctx.getSource(),
												EntityArgument.getPlayers(ctx, "target"),
												StringArgumentType.getString(ctx, "release"))))))
				.then(Commands.literal("tear")
						.then(Commands.argument("vasto", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(List.of("water", "white"), builder))
								.executes(ctx -> makeTear(ctx.getSource(),
										List.of(ctx.getSource().getPlayerOrException()),
										StringArgumentType.getString(ctx, "vasto")))
								.then(Commands.argument("target", EntityArgument.players())
										.executes(ctx -> makeTear(ctx.getSource(),
												EntityArgument.getPlayers(ctx, "target"),
												StringArgumentType.getString(ctx, "vasto"))))))
				.then(Commands.literal("setevolution")
						.then(Commands.argument("stage", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(EVOLUTION_STAGE_SUGGESTIONS, builder))
								.executes(ctx -> setHollowEvolution(ctx.getSource(),
										ctx.getSource().getPlayerOrException(),
										StringArgumentType.getString(ctx, "stage")))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> setHollowEvolution(ctx.getSource(),
												EntityArgument.getPlayer(ctx, "player"),
												StringArgumentType.getString(ctx, "stage"))))))
				.then(Commands.literal("evolution")
						.then(Commands.literal("complete")
								.executes(ctx -> completeEvolution(ctx.getSource(), ctx.getSource().getPlayerOrException()))
								.then(Commands.argument("player", EntityArgument.player())
										.executes(ctx -> completeEvolution(ctx.getSource(),
												EntityArgument.getPlayer(ctx, "player")))))
						.then(Commands.literal("beast")
								.then(Commands.literal("complete")
										.executes(ctx -> completeBeastEvolution(ctx.getSource(),
												ctx.getSource().getPlayerOrException()))
										.then(Commands.argument("player", EntityArgument.player())
												.executes(ctx -> completeBeastEvolution(ctx.getSource(),
														EntityArgument.getPlayer(ctx, "player"))))))
						.then(Commands.literal("menos")
								.then(Commands.literal("complete")
										.executes(ctx -> completeMenosEvolution(ctx.getSource(),
												ctx.getSource().getPlayerOrException()))
										.then(Commands.argument("player", EntityArgument.player())
												.executes(ctx -> completeMenosEvolution(ctx.getSource(),
														EntityArgument.getPlayer(ctx, "player"))))))
						.then(Commands.literal("adjuchas")
								.then(Commands.literal("complete")
										.executes(ctx -> completeAdjuchasEvolution(ctx.getSource(),
												ctx.getSource().getPlayerOrException()))
										.then(Commands.argument("player", EntityArgument.player())
												.executes(ctx -> completeAdjuchasEvolution(ctx.getSource(),
														EntityArgument.getPlayer(ctx, "player")))))))
				.then(Commands.argument("target", EntityArgument.players())
						.executes(ctx -> apply(ctx.getSource(), EntityArgument.getPlayers(ctx, "target"), TIER_DEMI))
						.then(Commands.argument("rank", StringArgumentType.word())
								.suggests((ctx, builder) -> SharedSuggestionProvider.suggest(RANK_SUGGESTIONS, builder))
								.executes(ctx -> applyRankArgument(ctx, EntityArgument.getPlayers(ctx, "target"))))));
	}

	/**
	 * Turns the rank word into a tier. An unrecognized word only reports the suggestion list and
	 * leaves every player unchanged.
	 */
	private static int applyRankArgument(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players) {
		String raw = StringArgumentType.getString(ctx, "rank");
		HollowTier tier = parseRank(raw);
		if (tier == null) {
			return error(ctx.getSource(), "Invalid hollow rank. Use one of: " + String.join(", ", RANK_SUGGESTIONS));
		}
		return apply(ctx.getSource(), players, tier);
	}

	/**
	 * Returns the number of players actually changed, not the number of targets.
	 */
	private static int apply(CommandSourceStack source, Collection<ServerPlayer> targets, HollowTier tier) {
		int changed = 0;

		// Players without mod variables are skipped before anything is changed for them.
		for (ServerPlayer player : targets) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars == null)
				continue;
			// The ability reset and the appearance change run before the rank check. A player
			// whose rank is refused keeps both changes but is left out of the count.
			AbilityStateResetService.resetAll(player, true);
			setAppearanceForm(player, tier.formType);
			// A false result skips the rest for this player: no variables, evolution data, stat
			// pass, rewards or message.
			if (!HollowRankProgression.applyUnlockedRank(player, tier.rankName))
				continue;

			// Variables are written first so that the evolution pass and the hotbar cleanup see
			// the new rank; normalize and sync then run once, after everything is written.
			applyTierVariables(player, vars, tier);
			prepareEvolutionProgress(player, tier);
			sanitizeHollowHotbar(player);

			BleachStatService.normalize(player);
			vars.syncPlayerVariables(player);

			// Pays the rewards for the mission line skipped up to this rank. The rank name is
			// first migrated on the hollow ladder, then turned into a mission stage.
			SkipRewards.pay(player,
					HollowMissions.skipLine(player, HollowMissionData.Stage.ofRank(RankData.migrateRank("hollow", tier.rankName))));
			player.sendSystemMessage(Component.literal("Unlocked Hollow tier: " + tier.displayName), true);
			changed++;
		}

		// Counts only players who passed both checks; three targets with one refused rank report 2
		// player(s).
		return success(source, "Unlocked Hollow progression (" + tier.displayName + ") for " + changed + " player(s).");
	}

	/**
	 * A null rawRelease means no release was given. A given release is normalized and checked
	 * before any player is touched, so an unknown name changes nothing.
	 */
	private static int makeArrancar(CommandSourceStack source, Collection<ServerPlayer> targets, String rawRelease) {
		String release = null;
		if (rawRelease != null) {
			// Trimmed, lower-cased, with hyphens turned into underscores: " Los-Lobos " becomes
			// los_lobos. "LosLobos" becomes loslobos and is rewritten on the next line.
			release = rawRelease.trim().toLowerCase(Locale.ROOT).replace('-', '_');
			if ("loslobos".equals(release))
				release = "los_lobos";
			if (!RELEASE_SUGGESTIONS.contains(release))
				return error(source, "Unknown release: " + rawRelease + ". Use one of: "
						+ String.join(", ", RELEASE_SUGGESTIONS));
		}
		// Pin the release BEFORE apply() grants the weapon, so the right sword is
		// equipped on the first grant.
		for (ServerPlayer player : targets) {
			// With no release, nothing is pinned. applyTierVariables then keeps an existing valid
			// release or falls back to pantera.
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars != null && release != null)
				vars.CurrentResurreccion = release;
		}
		int rewarded = apply(source, targets, TIER_ARRANCAR); // grants the Arrancar weapon
		// Tell every new Arrancar their release and backfill the Arrancar arc.
		for (ServerPlayer player : targets) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			// An ArrancarStage above zero marks players who are Arrancar after apply. Quote
			// characters in the stored release are stripped for the message.
			if (vars != null && vars.ArrancarStage > 0) {
				player.sendSystemMessage(Component.literal(
						"You are an Arrancar. Resurreccion: " + vars.CurrentResurreccion.replace("\"", "") + " (press J to release)."), false);
				ArrancarArc.backfill(player);
			}
		}
		// Returns apply's count of changed players.
		return rewarded;
	}

	/** Skip the mask: set the chosen Vasto variant, make the player an Arrancar and tear the mask. */
	static int makeTear(CommandSourceStack source, Collection<ServerPlayer> targets, String rawVasto) {
		// Only water and white are accepted, in any case, and the word becomes the Vasto variant
		// vasto_water or vasto_white.
		String vasto = rawVasto.trim().toLowerCase(Locale.ROOT);
		if (!"water".equals(vasto) && !"white".equals(vasto))
			return error(source, "Unknown Vasto Lorde: " + rawVasto + ". Use water or white.");
		for (ServerPlayer player : targets) {
			// The Vasto progress is written even when the player variables are missing; such a
			// player then skips the rest of the loop.
			VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
			if (progress != null) {
				progress.initialized = true;
				progress.variant = "vasto_" + vasto;
				progress.markDirty();
			}
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars == null) continue;
			// Level is raised to at least 35 and is never lowered.
			vars.Level = Math.max(vars.Level, 35.0);
			// Clear any previous Arrancar state and the related story flags.
			vars.Resurreccion = false;
			// The two-quote string is the cleared marker, which isBlank also treats as empty and
			// which the messages strip.
			vars.CurrentResurreccion = "\"\"";
			StoryState ss = StoryState.of(player);
			for (String f : List.of("hollow.mask.torn", "arrancar.look.given", "arrancar.resurreccion.awakened"))
				ss.setFlag(f, false);
			// A refused rank ends the whole command with an error at this player. Later targets
			// are not processed, and earlier ones keep their changes.
			if (!HollowRankProgression.applyUnlockedRank(player, "Arrancar"))
				return error(source, "Could not make " + player.getName().getString() + " an Arrancar.");
			// Pay out any unfinished Hollow line, then tear the mask.
			SkipRewards.pay(player, HollowMissions.skipLine(player, null));
			// This path does not call applyTierVariables. The tear handler runs only after the
			// rank is accepted and the unfinished line is paid.
			HollowMaskTear.onTorn(player);
			// The release shown is whatever the rank change and the tear left in
			// CurrentResurreccion, with quote characters removed.
			source.sendSuccess(() -> Component.literal("Mask torn for " + player.getName().getString()
					+ ": Vasto " + vasto + ", release "
					+ BleachcraftModVariables.get(player).CurrentResurreccion.replace("\"", "")
					+ ". The Arrancar arcs start in a moment."), true);
		}
		// Counts every target, including any skipped for missing variables.
		return targets.size();
	}

	/**
	 * An unknown word changes nothing. A refusal from applyHollowEvolutionStage can come after the
	 * appearance form was already set.
	 */
	private static int setHollowEvolution(CommandSourceStack source, ServerPlayer player, String rawStage) {
		HollowEvolutionStage stage = HollowEvolutionStage.resolve(rawStage);
		if (stage == null)
			return error(source, "Unknown Hollow evolution stage: " + rawStage);
		if (!applyHollowEvolutionStage(player, stage))
			return error(source, "Could not set Hollow evolution stage for " + player.getName().getString() + ".");
		return success(source, "Set " + player.getName().getString() + " to " + stage.displayName + ".");
	}

	/** The evolution paths a Hollow can be set to: every stage name short of the Arrancar ranks. */
	public static List<String> evolutionPathIds() {
		// Drops any id whose resolved stage rank RaceStateResolver counts as an Arrancar rank,
		// keeping the order of the suggestion list.
		return EVOLUTION_STAGE_SUGGESTIONS.stream()
				.filter(id -> !HollowEvolutionStage.resolve(id).isArrancarStage()).toList();
	}

	/** Sets a player onto an evolution path; its display name, or null for an unknown or refused path. */
	public static String setEvolutionPath(ServerPlayer player, String path) {
		// Accepts every alias that resolve does, e.g. horned_adjuchas gives Horned Adjuchas; a
		// null path resolves to null and returns null.
		HollowEvolutionStage stage = HollowEvolutionStage.resolve(path);
		return stage != null && applyHollowEvolutionStage(player, stage) ? stage.displayName : null;
	}

	/**
	 * Lighter than apply: it does no ability reset, no full tier rewrite and pays no skip rewards.
	 * The form is set before the rank is accepted, and the evolution data and hotbar are still
	 * prepared when the player variables are missing.
	 */
	private static boolean applyHollowEvolutionStage(ServerPlayer player, HollowEvolutionStage stage) {
		if (player == null || stage == null)
			return false;
		setAppearanceForm(player, stage.formType);
		if (!HollowRankProgression.applyUnlockedRank(player, stage.rankName))
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars != null) {
			applyStageModeVariables(player, vars, stage);
			BleachStatService.normalize(player);
			vars.syncPlayerVariables(player);
		}
		prepareEvolutionProgress(player, stage);
		sanitizeHollowHotbar(player);
		return true;
	}

	/**
	 * Tries Beast, then Menos, then Adjuchas, and reports the first that succeeds. A player
	 * eligible for more than one only finishes the earliest of them.
	 */
	private static int completeEvolution(CommandSourceStack source, ServerPlayer player) {
		if (completeBeastEvolution(source, player, false))
			return success(source, "Completed Beast Evolution for " + player.getName().getString()
					+ ". Open U to test reset/reroll or Menos trials.");
		if (completeMenosEvolution(source, player, false))
			return success(source, "Completed Menos Evolution for " + player.getName().getString()
					+ ". The Adjuchas path is open.");
		if (completeAdjuchasEvolution(source, player, false))
			return success(source, "Completed Adjuchas Evolution for " + player.getName().getString()
					+ ". Current-branch moves are unlocked; use U to finish the Vasto Threshold.");
		return error(source, "Could not complete evolution. Target must be a Beast Hollow, Gillian, or supported Adjuchas with evolution data.");
	}

	/**
	 * Turns the boolean helper's result into a success or an error message.
	 */
	private static int completeBeastEvolution(CommandSourceStack source, ServerPlayer player) {
		return completeBeastEvolution(source, player, true)
				? success(source, "Completed Beast Evolution for " + player.getName().getString()
						+ ". Open U to test reset/reroll or Menos trials.")
				: error(source, "Could not complete Beast Evolution. Target must be a Beast Hollow with evolution data.");
	}

	/**
	 * Returns whether debugCompleteBeastEvolution changed the Beast progress.
	 */
	private static boolean completeBeastEvolution(CommandSourceStack source, ServerPlayer player, boolean silent) {
		boolean changed = debugCompleteBeastEvolution(player);
		if (changed && !silent)
			return true;
		if (!changed)
			return false;
		return true;
	}

	/**
	 * Turns the boolean helper's result into a success or an error message.
	 */
	private static int completeMenosEvolution(CommandSourceStack source, ServerPlayer player) {
		return completeMenosEvolution(source, player, true)
				? success(source, "Completed Menos Evolution for " + player.getName().getString()
						+ ". The Adjuchas path is open.")
				: error(source, "Could not complete Menos Evolution. Target must be a Gillian with evolution data.");
	}

	/**
	 * Returns whether debugCompleteMenosEvolution changed the Menos progress.
	 */
	private static boolean completeMenosEvolution(CommandSourceStack source, ServerPlayer player, boolean silent) {
		boolean changed = debugCompleteMenosEvolution(player);
		if (changed && !silent)
			return true;
		if (!changed)
			return false;
		return true;
	}

	/**
	 * Turns the boolean helper's result into a success or an error message.
	 */
	private static int completeAdjuchasEvolution(CommandSourceStack source, ServerPlayer player) {
		return completeAdjuchasEvolution(source, player, true)
				? success(source, "Completed Adjuchas Evolution for " + player.getName().getString()
						+ ". Current-branch moves are unlocked; use U to finish the Vasto Threshold.")
				: error(source, "Could not complete Adjuchas Evolution. Target must be a supported Adjuchas with evolution data.");
	}

	/**
	 * Delegates to AdjuchasEvolutionService and returns whether it completed the evolution.
	 */
	private static boolean completeAdjuchasEvolution(CommandSourceStack source, ServerPlayer player, boolean silent) {
		boolean changed = AdjuchasEvolutionService.debugCompleteEvolution(player);
		if (changed && !silent)
			return true;
		if (!changed)
			return false;
		return true;
	}

	/**
	 * Initializes the Beast progress if needed, then refuses players for whom the service does not
	 * show the evolution. It then marks phase_1 to phase_4 done, raises points to at least 8 (11
	 * stays 11) and completes the capstone with readyForMenos false, before markDirty, the hotbar
	 * cleanup and the sync.
	 */
	private static boolean debugCompleteBeastEvolution(ServerPlayer player) {
		if (player == null)
			return false;
		BeastEvolutionService.initializeIfNeeded(player);
		BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
		if (beast == null || !BeastEvolutionService.isEvolutionVisible(player))
			return false;
		for (int phase = 1; phase <= 4; phase++)
			beast.completedPhases.add(phaseKey(phase));
		beast.earnedPoints = Math.max(beast.earnedPoints, 8);
		beast.capstoneComplete = true;
		beast.readyForMenos = false;
		beast.markDirty();
		BeastHollowFormService.sanitizeHotbar(player);
		BeastEvolutionService.sync(player);
		return true;
	}

	/**
	 * Mirrors the Beast path for Menos: it forces initialized, marks phase_1 to phase_3 done,
	 * raises points to at least 6, completes the capstone and sets readyForAdjuchas true.
	 */
	private static boolean debugCompleteMenosEvolution(ServerPlayer player) {
		if (player == null)
			return false;
		MenosEvolutionService.initializeIfNeeded(player);
		MenosEvolutionProgress menos = MenosEvolutionCapability.get(player);
		if (menos == null || !MenosEvolutionService.isEvolutionVisible(player))
			return false;
		menos.initialized = true;
		for (int phase = 1; phase <= 3; phase++)
			menos.completedPhases.add(phaseKey(phase));
		menos.earnedPoints = Math.max(menos.earnedPoints, 6);
		menos.capstoneComplete = true;
		menos.readyForAdjuchas = true;
		menos.markDirty();
		MenosEvolutionService.sanitizeHotbar(player);
		MenosEvolutionService.sync(player);
		return true;
	}

	private static void applyTierVariables(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			HollowTier tier) {
		// Tiers with an Arrancar stage (Arrancar through King) set the Arrancar race, and all
		// others set Hollow.
		RaceHungerService.setRace(player, tier.arrancarStage > 0 ? "Arrancar" : "Hollow");
		vars.Rank = tier.rankName;
		vars.Level = Math.max(vars.Level, tier.level);
		// Reikaku is raised to one less than the whole Level, is never below 0 and is never
		// lowered. Level 34.7 with Reikaku 20 gives max(20, 33) = 33.
		vars.Reikaku = Math.max(vars.Reikaku, Math.max(0, Math.floor(vars.Level) - 1));

		// These four fields are overwritten, not raised. Granting a lower tier therefore removes
		// the Arrancar stage, the Hierro cap, Resurreccion and the mode unlock.
		vars.ArrancarStage = tier.arrancarStage;
		vars.ArrancarHierroCapPct = tier.hierroCapPct;
		vars.Resurreccion = tier.resurreccionUnlocked;
		vars.ModeUnlocked = tier.segundaUnlocked;

		// Without Resurreccion the release is cleared. With it, a release that
		// RandomZanpakutoGrant rejects becomes pantera, and a valid one, such as one pinned by
		// makeArrancar, is kept.
		if (!tier.resurreccionUnlocked)
			vars.CurrentResurreccion = "\"\"";
		else if (!RandomZanpakutoGrant.isValidArrancarRelease(vars.CurrentResurreccion))
			vars.CurrentResurreccion = "pantera";

		// Every tier grant clears the Shikai, Schrift, Vizard and Vollstandig fields.
		vars.Shikai = false;
		vars.CurrentShikai = "\"\"";
		vars.Schrift = false;
		vars.CurrentSchrift = "\"\"";
		vars.VizardUnlocked = false;
		vars.VizardActive = false;
		vars.VizardTier = 0;
		vars.VizardActivations = 0;
		vars.VizardMastery = 0;
		vars.VizardVariant = -1;
		vars.Vollstandig = false;

		// Keeps or rolls a mask, chooses the base or advanced move lists by segunda, and fills
		// empty move slots with cero and wild_cut before the weapon grant.
		if (tier.arrancarStage > 0) {
			ensureArrancarMask(vars);
			vars.ArrancarKendoUnlocked = tier.segundaUnlocked ? ARRANCAR_ADVANCED_KENDO : ARRANCAR_BASE_KENDO;
			vars.ArrancarKidoUnlocked = tier.segundaUnlocked ? ARRANCAR_ADVANCED_KIDO : ARRANCAR_BASE_KIDO;
			if (isBlank(vars.Move1))
				vars.Move1 = "cero";
			if (isBlank(vars.Move2))
				vars.Move2 = "wild_cut";
			// Grant the Arrancar weapon on every admin rank grant.
			RandomZanpakutoGrant.ensureArrancarWeapon(player);
		} else {
			// Non-Arrancar tiers drop the mask and both move lists and reset the weapon grant
			// state.
			vars.ArrancarMask = 0;
			vars.ArrancarKendoUnlocked = "\"\"";
			vars.ArrancarKidoUnlocked = "\"\"";
			RandomZanpakutoGrant.resetWeaponGrantState(player);
		}
	}

	private static void applyStageModeVariables(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars,
			HollowEvolutionStage stage) {
		// Raises only. Level goes to the rank's minimum (0 off the hollow ladder) and Reikaku
		// follows the same formula as in applyTierVariables.
		vars.Level = Math.max(vars.Level, RankLevel.byRank(stage.rankName));
		vars.Reikaku = Math.max(vars.Reikaku, Math.max(0, Math.floor(vars.Level) - 1));
		// Arrancar stages set at least stage 1 and a Hierro cap of 10, and they always get the
		// base move lists, even for Espada and above. Other stages leave every Arrancar field as
		// it was.
		if (stage.isArrancarStage()) {
			vars.Resurreccion = true;
			vars.ArrancarStage = Math.max(vars.ArrancarStage, 1);
			vars.ArrancarHierroCapPct = Math.max(vars.ArrancarHierroCapPct, 10.0);
			if (!RandomZanpakutoGrant.isValidArrancarRelease(vars.CurrentResurreccion))
				vars.CurrentResurreccion = "pantera";
			ensureArrancarMask(vars);
			vars.ArrancarKendoUnlocked = ARRANCAR_BASE_KENDO;
			vars.ArrancarKidoUnlocked = ARRANCAR_BASE_KIDO;
			RandomZanpakutoGrant.ensureArrancarWeapon(player);
		}
	}

	private static void ensureArrancarMask(BleachcraftModVariables.PlayerVariables vars) {
		// The stored mask is a double rounded to the nearest int for the check, so 3.6 is checked
		// as 4. An id the catalog rejects is replaced by a random one.
		if (vars != null && !ArrancarMaskCatalog.isValidMaskId((int) Math.round(vars.ArrancarMask)))
			vars.ArrancarMask = ArrancarMaskCatalog.randomMaskId();
	}

	// Sets up or clears the Beast, Menos and Adjuchas evolution data to match the
	// chapter and form of the given stage.
	private static void prepareEvolutionProgress(ServerPlayer player, HollowProgressStage stage) {
		// Beast data is cleared below chapter 3, reset to the stage's form at the Beast entry
		// stage, and marked passed after it; e.g. TIER_MENOS (chapter 4, not a Beast entry) marks
		// it passed.
		if (stage.completedChapter() < 3) {
			clearBeastEvolution(player);
		} else if (stage.beastEntryStage()) {
			resetBeastEvolution(player, stage.formType());
			BeastHollowFormService.onBeastUnlocked(player);
		} else {
			// Past the Beast entry stage: Beast Evolution counts as passed.
			markBeastEvolutionPassed(player);
		}

		// Menos data is cleared below chapter 4, reset and unlocked at the Gillian entry stage,
		// and initialized and synced from chapter 5 on. The final branch covers a chapter-4 stage
		// that is not the Menos entry.
		if (stage.completedChapter() < 4) {
			clearMenosEvolution(player);
		} else if (stage.menosEntryStage()) {
			resetMenosEvolution(player);
			MenosEvolutionService.onMenosUnlocked(player);
		} else if (stage.completedChapter() >= 5) {
			MenosEvolutionService.initializeIfNeeded(player);
			MenosEvolutionService.sync(player);
		} else {
			clearMenosEvolution(player);
		}

		// Adjuchas data follows the form only from chapter 5 and only with one of the five
		// playable forms. It is cleared below chapter 5, and later stages without such a form,
		// such as Vasto or the Arrancar tiers, leave it as it is.
		if (stage.completedChapter() >= 5 && isPlayableAdjuchasStageForm(stage.formType())) {
			AdjuchasEvolutionService.initializeIfNeeded(player);
			AdjuchasEvolutionService.onExternalAdjuchasTypeReroll(player, stage.formType());
		} else if (stage.completedChapter() < 5) {
			clearAdjuchasEvolution(player);
		}

		// Reads the player's rank index after the rank change, and initializes Vasto progress only
		// when HollowForms reports index 4.
		if (HollowForms.rankIndex(player) == 4)
			VastoEvolutionService.initializeIfNeeded(player);
	}

	private static void setAppearanceForm(ServerPlayer player, String formType) {
		// Null, blank or unsupported forms leave the appearance untouched, so the Menos and
		// Arrancar entries with an empty form keep the current look.
		if (player == null || formType == null || formType.trim().isEmpty())
			return;
		AppearanceVariables appearance = AppearanceVariables.get(player);
		if (appearance == null)
			return;
		String normalized = HollowFormTypes.normalize(formType);
		// Only Beast and Adjuchas forms, fishbone, spider and the two Vasto forms are written, in
		// normalized form, and then synced.
		if (!HollowFormTypes.isBeast(normalized) && !HollowFormTypes.isAdjuchas(normalized)
				&& !"fishbone".equals(normalized) && !"spider".equals(normalized)
				&& !"vasto_water".equals(normalized) && !"vasto_white".equals(normalized))
			return;
		appearance.HollowFormType = normalized;
		appearance.syncAppearance(player);
	}

	private static void resetBeastEvolution(ServerPlayer player, String formType) {
		// A form that is not a Beast form falls back to beast_mindless. The appearance is set even
		// when the player has no Beast progress.
		String variant = HollowFormTypes.normalize(formType);
		if (!HollowFormTypes.isBeast(variant))
			variant = "beast_mindless";
		BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
		if (beast != null) {
			beast.resetToVariant(variant);
			BeastEvolutionService.sync(player);
		}
		setAppearanceForm(player, variant);
	}

	private static void clearBeastEvolution(ServerPlayer player) {
		BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
		if (beast == null)
			return;
		// Resetting to an empty variant is how Beast data is cleared; a player without progress is
		// ignored.
		beast.resetToVariant("");
		BeastEvolutionService.sync(player);
	}

	private static void markBeastEvolutionPassed(ServerPlayer player) {
		BeastEvolutionProgress beast = BeastEvolutionCapability.get(player);
		if (beast == null)
			return;
		// Progress without a variant is first reset to beast_mindless, so a passed evolution keeps
		// a form; readyForMenos is then set true, unlike the debug completion.
		if (beast.variant == null || beast.variant.trim().isEmpty())
			beast.resetToVariant("beast_mindless");
		beast.capstoneComplete = true;
		beast.readyForMenos = true;
		beast.markDirty();
		BeastEvolutionService.sync(player);
	}

	private static void resetMenosEvolution(ServerPlayer player) {
		MenosEvolutionProgress menos = MenosEvolutionCapability.get(player);
		if (menos == null)
			return;
		// Delegates to the progress object's own reset, unlike clearMenosEvolution, which zeroes
		// each field itself and marks the data uninitialized.
		menos.reset();
		MenosEvolutionService.sync(player);
	}

	private static void clearMenosEvolution(ServerPlayer player) {
		MenosEvolutionProgress menos = MenosEvolutionCapability.get(player);
		if (menos == null)
			return;
		menos.initialized = false;
		menos.earnedPoints = 0;
		menos.capstoneComplete = false;
		menos.readyForAdjuchas = false;
		menos.taskProgress.clear();
		menos.materials.clear();
		menos.completedPhases.clear();
		menos.purchasedNodes.clear();
		menos.startedTrials.clear();
		menos.markDirty();
		MenosEvolutionService.sync(player);
	}

	/**
	 * Clears the same kinds of fields as the Menos clear, plus the variant and readyForChapter6,
	 * then syncs.
	 */
	private static void clearAdjuchasEvolution(ServerPlayer player) {
		AdjuchasEvolutionProgress adjuchas = AdjuchasEvolutionCapability.get(player);
		if (adjuchas == null)
			return;
		adjuchas.initialized = false;
		adjuchas.variant = "";
		adjuchas.earnedPoints = 0;
		adjuchas.capstoneComplete = false;
		adjuchas.readyForChapter6 = false;
		adjuchas.taskProgress.clear();
		adjuchas.materials.clear();
		adjuchas.completedPhases.clear();
		adjuchas.purchasedNodes.clear();
		adjuchas.startedTrials.clear();
		adjuchas.markDirty();
		AdjuchasEvolutionService.sync(player);
	}

	/**
	 * Runs the hotbar cleanup of every tier from Lost Soul to Adjuchas, whatever the new rank is.
	 */
	private static void sanitizeHollowHotbar(ServerPlayer player) {
		LostSoulProgressionRewards.sanitizeHotbar(player);
		DemiHollowProgressionRewards.sanitizeHotbar(player);
		BeastHollowFormService.sanitizeHotbar(player);
		MenosEvolutionService.sanitizeHotbar(player);
		AdjuchasEvolutionService.sanitizeHotbar(player);
	}

	private static boolean isPlayableAdjuchasStageForm(String formType) {
		// Compares the normalized form with five fixed Adjuchas forms. Any other form
		// HollowFormTypes treats as Adjuchas does not count here.
		String normalized = HollowFormTypes.normalize(formType);
		return "adjuchas_default".equals(normalized)
				|| "adjuchas_fishbone".equals(normalized)
				|| "adjuchas_horned".equals(normalized)
				|| "adjuchas_tentacles".equals(normalized)
				|| "adjuchas_panther".equals(normalized);
	}

	private static HollowTier parseRank(String input) {
		// Keys are compared after normalizeKey, so Beast-Hollow, beast_hollow and "beast hollow"
		// all match beasthollow. Plain hollow maps to Beast Hollow and gillian to Menos Grande.
		String key = normalizeKey(input);
		return switch (key) {
			case "lost", "lostsoul", "demi", "demihollow" -> TIER_DEMI;
			case "hollow", "truehollow", "beast", "beasthollow" -> TIER_BEAST;
			case "menos", "menosgrande", "gillian"        -> TIER_MENOS;
			case "adjucha", "adjuchas"                    -> TIER_ADJUCHAS;
			case "vasto", "vastolorde"                    -> TIER_VASTO;
			case "arrancar"                               -> TIER_ARRANCAR;
			case "fraccion"                               -> TIER_FRACCION;
			case "espada"                                 -> TIER_ESPADA;
			case "primera", "primero"                     -> TIER_PRIMERO;
			case "rey", "king", "kingofhuecomundo"        -> TIER_REY;
			default                                       -> null;
		};
	}

	private static boolean isBlank(String value) {
		// Treats null, whitespace and the two-quote marker as blank, so cleared move slots get the
		// defaults.
		return value == null || value.trim().isEmpty() || "\"\"".equals(value.trim());
	}

	private static String normalizeKey(String input) {
		// Removes underscores, hyphens and spaces after lower-casing; null gives a key that
		// matches no rank case.
		return input == null ? "" : input.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
	}

	private static String phaseKey(int phase) {
		// Numbers below 1 are clamped, so 0 gives phase_1; the debug completions use phase_1 up to
		// phase_4.
		return "phase_" + Math.max(1, phase);
	}

	/**
	 * A fixed rank grant: the display name, canonical name, minimum level and index come from the
	 * RankData record, and the rest comes from the tier table.
	 */
	private static final class HollowTier implements HollowProgressStage {
		final String displayName;
		final String rankName;
		final int level;
		final int storyChapter;
		final int rankIndex;
		final int arrancarStage;
		final double hierroCapPct;
		final boolean resurreccionUnlocked;
		final boolean segundaUnlocked;
		final String formType;         // "fishbone" / "beast_mindless" / "adjuchas_default" / etc. ("" = no forced form)
		final boolean beastEntryStage; // true → reset Beast Evolution to this tier's form
		final boolean menosEntryStage; // true → Gillian tier — reset and unlock Menos Evolution

		static HollowTier of(String rankName, int storyChapter, int arrancarStage, double hierroCapPct,
				boolean resurreccionUnlocked, boolean segundaUnlocked,
				String formType, boolean beastEntryStage, boolean menosEntryStage) {
			// Throws for a rank unknown to RankData. The rank's minimum level becomes the tier
			// level, which apply uses as a floor.
			RankData.Rank rank = RankData.getByName(rankName);
			if (rank == null) {
				throw new IllegalArgumentException("Not a Hollow rank: " + rankName);
			}
			return new HollowTier(rank.displayName, rank.name, rank.minLevel, storyChapter, rank.index,
					arrancarStage, hierroCapPct, resurreccionUnlocked, segundaUnlocked,
					formType, beastEntryStage, menosEntryStage);
		}

		HollowTier(String displayName, String rankName, int level, int storyChapter, int rankIndex, int arrancarStage,
				double hierroCapPct, boolean resurreccionUnlocked, boolean segundaUnlocked,
				String formType, boolean beastEntryStage, boolean menosEntryStage) {
			this.displayName = displayName;
			this.rankName = rankName;
			this.level = level;
			this.storyChapter = storyChapter;
			this.rankIndex = rankIndex;
			this.arrancarStage = arrancarStage;
			this.hierroCapPct = hierroCapPct;
			this.resurreccionUnlocked = resurreccionUnlocked;
			this.segundaUnlocked = segundaUnlocked;
			this.formType = formType;
			this.beastEntryStage = beastEntryStage;
			this.menosEntryStage = menosEntryStage;
		}

		@Override public int completedChapter() { return storyChapter; }
		@Override public String formType() { return formType; }
		@Override public boolean beastEntryStage() { return beastEntryStage; }
		@Override public boolean menosEntryStage() { return menosEntryStage; }
	}

	/**
	 * An evolution-stage grant with its own display name and form, so several stages can share one
	 * rank, e.g. the five Adjuchas forms on the Adjuchas rank.
	 */
	private static final class HollowEvolutionStage implements HollowProgressStage {
		final String displayName;
		final String rankName;
		final int completedChapter;
		final String formType;
		final boolean beastEntryStage;
		final boolean menosEntryStage;

		HollowEvolutionStage(String displayName, String rankName, int completedChapter, String formType,
				boolean beastEntryStage, boolean menosEntryStage) {
			this.displayName = displayName;
			this.rankName = rankName;
			this.completedChapter = completedChapter;
			this.formType = formType;
			this.beastEntryStage = beastEntryStage;
			this.menosEntryStage = menosEntryStage;
		}

		boolean isArrancarStage() {
			return RaceStateResolver.isArrancarRank(rankName);
		}

		@Override public int completedChapter() { return completedChapter; }
		@Override public String formType() { return formType; }
		@Override public boolean beastEntryStage() { return beastEntryStage; }
		@Override public boolean menosEntryStage() { return menosEntryStage; }

		static HollowEvolutionStage resolve(String raw) {
			// Normalizes differently from parseRank: hyphens become underscores and nothing is
			// removed, so demi-hollow matches demi_hollow while demihollow matches nothing. Each
			// call builds a new stage, and unknown words give null.
			String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
			return switch (key) {
				case "lost", "lostsoul", "lost_soul", "demi", "demi_hollow", "fishbone" ->
					new HollowEvolutionStage("Demi-Hollow Fishbone", "Demi-Hollow", 1, "fishbone", false, false);
				case "spider", "demi_spider" ->
					new HollowEvolutionStage("Demi-Hollow Spider", "Demi-Hollow", 1, "spider", false, false);
				// bare "beast"/"mindless" alias "beast_mindless"
				case "beast", "beast_hollow", "mindless", "beast_mindless" ->
					new HollowEvolutionStage("Beast Hollow Mindless", "Beast Hollow", 3, "beast_mindless", true, false);
				case "scorpion", "beast_scorpion" ->
					new HollowEvolutionStage("Beast Hollow Scorpion", "Beast Hollow", 3, "beast_scorpion", true, false);
				case "mosquito", "beast_mosquito" ->
					new HollowEvolutionStage("Beast Hollow Mosquito", "Beast Hollow", 3, "beast_mosquito", true, false);
				case "cyclops", "beast_cyclops" ->
					new HollowEvolutionStage("Beast Hollow Cyclops", "Beast Hollow", 3, "beast_cyclops", true, false);
				// Gillian is the Menos entry stage
				case "menos", "gillian", "menos_grande" ->
					new HollowEvolutionStage("Gillian", "Menos Grande", 4, "", false, true);
				case "adjucha", "adjuchas" ->
					new HollowEvolutionStage("Adjuchas", "Adjuchas", 5, "adjuchas_default", false, false);
				case "adjuchas_fishbone" ->
					new HollowEvolutionStage("Adjuchas Fishbone", "Adjuchas", 5, "adjuchas_fishbone", false, false);
				case "horned", "adjuchas_horned", "horned_adjuchas" ->
					new HollowEvolutionStage("Horned Adjuchas", "Adjuchas", 5, "adjuchas_horned", false, false);
				case "tentacle", "tentacles", "adjuchas_tentacle", "adjuchas_tentacles", "tentacle_adjuchas", "tentacles_adjuchas" ->
					new HollowEvolutionStage("Tentacle Adjuchas", "Adjuchas", 5, "adjuchas_tentacles", false, false);
				case "panther", "adjuchas_panther", "panther_adjuchas", "adjucha_panther" ->
					new HollowEvolutionStage("Panther Adjuchas", "Adjuchas", 5, "adjuchas_panther", false, false);
				case "vasto", "vasto_lorde", "vasto_water" ->
					new HollowEvolutionStage("Vasto Lorde", "Vasto Lorde", 6, "vasto_water", false, false);
				case "vasto_white" ->
					new HollowEvolutionStage("Vasto Lorde White", "Vasto Lorde", 6, "vasto_white", false, false);
				case "arrancar" ->
					new HollowEvolutionStage("Arrancar", "Arrancar", 7, "", false, false);
				case "fraccion" ->
					new HollowEvolutionStage("Fraccion", "Fraccion", 7, "", false, false);
				case "espada" ->
					new HollowEvolutionStage("Espada", "Espada", 8, "", false, false);
				case "primero", "primera" ->
					new HollowEvolutionStage("Primero", "Primero", 9, "", false, false);
				case "king", "rey", "king_of_hueco_mundo" ->
					new HollowEvolutionStage("King of Hueco Mundo", "King of Hueco Mundo", 10, "", false, false);
				default -> null;
			};
		}
	}

	/**
	 * The four facts prepareEvolutionProgress needs, implemented by both tier grants and
	 * evolution-stage grants.
	 */
	private interface HollowProgressStage {
		int completedChapter();
		String formType();
		boolean beastEntryStage();
		boolean menosEntryStage();
	}

	/**
	 * Returns a rank's minimum level only when the rank is on the hollow ladder and 0 otherwise,
	 * so Level is not raised for ranks outside that ladder.
	 */
	private static final class RankLevel {
		static int byRank(String rank) {
			RankData.Rank known = RankData.getByName(rank);
			return known != null && RankData.getLadder("hollow").contains(known) ? known.minLevel : 0;
		}
	}
}
