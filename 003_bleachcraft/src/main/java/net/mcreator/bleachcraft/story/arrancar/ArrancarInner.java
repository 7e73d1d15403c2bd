package net.mcreator.bleachcraft.story.arrancar;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.story.arcs.arc6.BurnTextPayload;
import net.mcreator.bleachcraft.story.arcs.inner.ArrancarInnerWorlds;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The Arrancar arc's inner Hollow encounters, one per stage objective.
 *
 * <ol>
 *   <li>meditating in Hueco Mundo with the mask torn enters the inner world of the current stage;</li>
 *   <li>the boss is placed dormant, the opening dialogue plays, and the fight begins when it ends;</li>
 *   <li>being downed is not terminal: the player respawns beside a fresh boss;</li>
 *   <li>defeating the boss makes it kneel, and the kneel dialogue completes the stage.</li>
 * </ol>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ArrancarInner {
	/** Length of the meditation that enters the inner world. */
	static final int SECONDS = 10;

	/**
	 * Tag string kept with the other arc constants; nothing in this class reads it.
	 */
	static final String TAG = "bc_arr_inner";
	/** Pause before the kneel dialogue opens. */
	static final int KNEEL_TICKS = 40;
	/** The objective behind each stage, indexed by stage − 1. */
	static final List<String> STAGE_QUESTS = List.of(
			"arrancar_numeros/inner_adjuchas",
			"arrancar_numeros/inner_vasto",
			"arrancar_resurreccion/inner_arrancar",
			"arrancar_resurreccion/release");

	/**
	 * Keyed by player UUID, at most one fight per player; a new enter replaces the entry.
	 * Concurrent because dialogue and scheduled callbacks reach it as well as the visit hooks.
	 */
	private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

	private ArrancarInner() {
	}

	private static boolean registered;

	/**
	 * Synchronized with the flag so a second call never registers the provider or the dialogue
	 * actions twice.
	 */
	static synchronized void register() {
		if (registered) return;
		registered = true;

		Meditation.addProvider(ArrancarInner::meditation);

		// The loss dialogue's two endings: try again, or leave.
		DialogueActions.register("arr_inner_retry", (player, args, context) -> {
			// Retry only acts for a player with a live fight, and begin itself ignores a missing
			// boss or a won fight.
			Fight fight = player == null ? null : FIGHTS.get(player.getUUID());
			if (fight != null) fight.begin(player);
		});
		DialogueActions.register("arr_inner_quit", (player, args, context) -> {
			// Quit leaves the inner world only when this arc owns the visit, so the action never
			// ejects a player from another arc's inner world.
			if (player == null || !FIGHTS.containsKey(player.getUUID())) return;
			InnerWorldVisits.leave(player);
		});
	}

	/** The stage currently open for this player, or 0. */
	static int stage(ServerPlayer player) {
		// The first open objective wins, so stages are checked in order; with two objectives open,
		// the lower stage is entered.
		for (int i = 0; i < STAGE_QUESTS.size(); i++) {
			if (ArrancarArc.objective(player, STAGE_QUESTS.get(i), "inner")) return i + 1;
		}
		return 0;
	}

	/**
	 * The meditation that enters the current stage's inner world, or null when the player is not
	 * an Arrancar with a torn mask standing in Hueco Mundo outside any inner world.
	 */
	static Meditation.@Nullable Spec meditation(ServerPlayer player) {
		if (player == null || !ArrancarArc.arrancar(player)) return null;
		if (!StoryState.of(player).flag("hollow.mask.torn")) return null;
		// Refused while already in any inner world, so meditating inside the fight never stacks a
		// second visit.
		if (InnerWorldVisits.visit(player) != null) return null;
		if (!BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())) return null;
		int stage = stage(player);
		if (stage <= 0) return null;
		return new Meditation.Spec("arrancar_inner_" + stage,
				Meditation.Variant.PLAIN, Meditation.Pose.SIT, SECONDS,
				"bleachcraft.arrancar.meditate",
				new Meditation.Listener() {
					@Override
					public void completed(ServerPlayer player, Meditation.Spec spec) {
						// The stage is read again on completion, since the objective may have
						// changed during the ten seconds of meditation.
						int now = stage(player);
						if (now > 0) enter(player, now);
					}
				});
	}

	// --- The fight -----------------------------------------------------------------------------

	/**
	 * Begin the encounter for the given stage. Returns whether the inner world was entered; when
	 * it was not, nothing was started.
	 */
	public static boolean enter(ServerPlayer player, int stage) {
		Fight fight = new Fight(player.getUUID(), stage);
		// The fight is stored only after the crossing succeeds, so a failed enter leaves no entry
		// in FIGHTS.
		if (!ArrancarInnerWorlds.enter(player, fight)) return false;
		FIGHTS.put(player.getUUID(), fight);
		BleachcraftMod.LOGGER.info("Inner Hollow stage {} for {}", stage, player.getGameProfile().name());
		return true;
	}

	/**
	 * One inner encounter, from the boss's reveal to leaving. Implements {@link
	 * InnerWorldVisits.Visit} so the crossing itself is handled by the shared inner-world visits.
	 */
	static final class Fight implements InnerWorldVisits.Visit {
		final UUID owner;
		final int stage;

		/** The current boss fight, if one is placed. */
		ArrancarBosses.@Nullable Fight boss;
		/** Where the boss was placed, for the respawn to put it back to. */
		@Nullable PlacedArena arena;
		/** Bumped on every new attempt, so a dialogue closing late never starts a stale one. */
		int generation;
		/** Set once the boss has knelt. */
		boolean won;

		Fight(UUID owner, int stage) {
			this.owner = owner;
			this.stage = stage;
		}

		@Override
		public String key() {
			return "arrancar_inner_" + stage;
		}

		/**
		 * Null once the boss has died or been dismissed, so dialogues are not anchored to a dead
		 * body.
		 */
		@Nullable LivingEntity body(ServerPlayer player) {
			return boss != null && boss.boss().isAlive() ? boss.boss() : null;
		}

		/**
		 * Place the boss dormant in the arena. Any previous body is discarded first, so a
		 * respawn never doubles the fight.
		 */
		void place(ServerPlayer player, PlacedArena arena) {
			// Discarding first also means a failed spawn below leaves boss null rather than
			// pointing at the old body.
			discard(player);
			this.arena = arena;
			Vec3 at = ArrancarInnerWorlds.bossSpawn(arena);
			// Stage is clamped to 1–4 before indexing, so a stage outside that range never throws;
			// stage 6 uses the fourth entry.
			ArrancarBosses.InnerStage which = ArrancarBosses.InnerStage.values()[
					Math.clamp(stage, 1, 4) - 1];
			boss = ArrancarBosses.spawnInnerHollow(player.level(), at, which, player, null,
					new ArrancarBosses.Hooks() {
						@Override
						public void onDefeated(ArrancarBosses.Fight fight) {
							// Defeat makes the boss kneel; the win follows the kneel dialogue.
							ServerPlayer p = online(player);
							// The fight != boss check drops callbacks from a body that a respawn
							// has already replaced.
							if (p == null || fight != boss) return;
							kneel(p);
						}

						@Override
						public boolean onTargetDowned(ArrancarBosses.Fight fight) {
							// Being downed is handled here rather than as a death, unless the
							// boss has already knelt.
							ServerPlayer p = online(player);
							// Returning false after the kneel lets a downing fall through to
							// normal handling instead of restarting the fight.
							if (p == null || fight != boss || won) return false;
							downed(p);
							return true;
						}
					});
			if (boss == null) {
				BleachcraftMod.LOGGER.warn("Inner Hollow stage {} could not be placed for {}",
						stage, player.getGameProfile().name());
				return;
			}
			// Dormant until the fight begins.
			boss.runner().target(null);
		}

		/**
		 * Looks the owner up again by UUID, because a delayed callback may hold a player object
		 * that has logged out or respawned.
		 */
		@Nullable ServerPlayer online(ServerPlayer player) {
			MinecraftServer server = player.level().getServer();
			return server == null ? null : server.getPlayerList().getPlayer(owner);
		}

		/** Dismiss the boss, if any. */
		void discard(ServerPlayer player) {
			if (boss != null) boss.dismiss();
			boss = null;
		}

		// --- Visit contract ---------------------------------------------------------------

		@Override
		public void arrived(ServerPlayer player, PlacedArena arena) {
			place(player, arena);
			// The generation is captured before the dialogue opens; any later begin, downing or
			// end bumps it, and the stale ending then does nothing.
			int gen = generation;
			// The fight begins when the opening dialogue ends, unless a newer attempt started.
			Dialogues.open(player, "arrancar_inner_" + stage, body(player),
					Dialogues.Options.DEFAULT.leash(0).host(new Dialogues.Host() {
						@Override
						public void ended(ServerPlayer p, String id, Dialogues.EndReason reason) {
							// Begins on any end reason, including a dialogue that was closed
							// early.
							if (gen == generation) begin(p);
						}
					}));
		}

		/** Wake the boss and set it on the player. */
		void begin(ServerPlayer player) {
			if (boss == null || won) return;
			// Bumped here as well, so an opening dialogue still pending cannot call begin a second
			// time.
			generation++;
			boss.resume();
			boss.runner().target(player);
			if (boss.boss() instanceof HumanNpcEntity npc) npc.duel(player);
		}

		/**
		 * Downed inside the inner world: the loss is counted, then the player respawns beside a
		 * fresh boss and the loss dialogue opens.
		 */
		void downed(ServerPlayer player) {
			// Without this bump, an opening dialogue closing during the fade would wake the boss
			// that is about to be replaced.
			generation++; // a pending opening dialogue must not begin this attempt
			StoryState.of(player).add("arrancar.inner.losses", 1);
			PacketDistributor.sendToPlayer(player,
					TutorialCuePayload.fade(12, 30, 24));
			// After the fade, respawn the player and reset the boss.
			Meditation.later(player, 14, p -> {
				// Skips if the fight was ended or replaced during the 14-tick fade, or if no arena
				// was ever placed.
				if (FIGHTS.get(p.getUUID()) != this || arena == null) return;
				InnerWorldVisits.respawn(p);
				place(p, arena);
				Dialogues.open(p, "arrancar_inner_loss", null,
						Dialogues.Options.DEFAULT.leash(0));
			});
		}

		/** A defeat before the boss has knelt is handled like being downed. */
		@Override
		public void lost(ServerPlayer player, PlacedArena arena) {
			// After the kneel the player is invulnerable and the stage is being won, so a loss
			// then is ignored.
			if (!won) downed(player);
		}

		@Override
		public void ended(ServerPlayer player, boolean loggedOut) {
			// Removes only if this fight is still the stored one, so a fight ending late never
			// drops its successor.
			FIGHTS.remove(owner, this);
			generation++;
			discard(player);
			// Clears the invulnerability that kneel sets, on every way out including logging out.
			player.setInvulnerable(false);
		}

		// --- The kneel and the win ----------------------------------------------------------

		/**
		 * The boss kneels: the player is healed and made invulnerable, and after a pause the
		 * kneel dialogue opens, whose ending wins the stage.
		 */
		void kneel(ServerPlayer player) {
			// Guards against a second defeat callback or the QA hook repeating the heal and the
			// dialogue.
			if (won) return;
			won = true;
			player.setHealth(player.getMaxHealth());
			player.setInvulnerable(true);
			Meditation.later(player, KNEEL_TICKS, p -> Dialogues.open(p,
					"arrancar_inner_" + stage + "_kneel", body(p),
					Dialogues.Options.DEFAULT.leash(0)
							.host(new Dialogues.Host() {
								@Override
								public void ended(ServerPlayer q, String id, Dialogues.EndReason reason) {
									// Wins on any end reason, so closing the kneel dialogue still
									// completes the stage.
									win(q);
								}
							})));
		}

		void win(ServerPlayer player) {
			// Only the active fight awards anything.
			if (FIGHTS.get(player.getUUID()) != this) return;
			BleachcraftMod.LOGGER.info("Inner Hollow stage {} won by {}", stage,
					player.getGameProfile().name());
			// Stages 1–3 complete at once; only stage 4 has the burn text and the level raise.
			if (stage < 4) {
				// Earlier stages complete their objective and leave the inner world.
				QuestService.onInteract(player, ArrancarFlags.innerKey(stage));
				InnerWorldVisits.leave(player);
				return;
			}
			// The final stage awakens the Resurreccion, with the soul burn text before leaving.
			StoryState.of(player).setFlag("arrancar.resurreccion.awakened", true);
			HollowMissions.raiseLevel(player, 45);
			PacketDistributor.sendToPlayer(player, new BurnTextPayload(BurnTextPayload.Variant.SOUL));
			// Leaves 20 ticks before the burn text ends, so the exit overlaps the end of the
			// animation.
			Meditation.later(player, BurnTextPayload.TOTAL_TICKS - 20, p -> {
				QuestService.onInteract(p, ArrancarFlags.innerKey(4));
				InnerWorldVisits.leave(p);
			});
		}
	}

	// --- QA + probe ----------------------------------------------------------------------------

	/** QA hook: make the boss kneel as if defeated. */
	public static boolean qaDefeat(ServerPlayer player) {
		Fight fight = player == null ? null : FIGHTS.get(player.getUUID());
		// Requires a placed boss, so it cannot award a stage before the arena exists.
		if (fight == null || fight.boss == null) return false;
		fight.kneel(player);
		return true;
	}

	public static @Nullable LivingEntity body(ServerPlayer player) {
		Fight fight = player == null ? null : FIGHTS.get(player.getUUID());
		return fight == null ? null : fight.body(player);
	}

	public static String describe(ServerPlayer player) {
		Fight fight = player == null ? null : FIGHTS.get(player.getUUID());
		LivingEntity e = fight == null ? null : fight.body(player);
		// An empty string means no fight; "none" means a fight with no living boss.
		return fight == null ? ""
				: "stage " + fight.stage + (e == null ? " none"
						: String.format(Locale.ROOT, " %.0f/%.0f%s",
								e.getHealth(), e.getMaxHealth(), fight.won ? " knelt" : ""));
	}
}
