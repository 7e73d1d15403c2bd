package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.mcreator.bleachcraft.world.inner.PlacedArena;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The inner-world half of a zanpakutō-spirit duel: the player and the spirit
 * meet inside the Inner World arena. The spirit starts under its hidden name;
 * after its opening dialogue the fight begins and runs until the spirit is
 * defeated. The kneel dialogue then reveals its name, and the stage's
 * {@link Outcome} decides what the win grants. A lost bout puts the player
 * back in front of the spirit and opens the loss dialogue, from which the
 * duel can be retried or quit.
 */
public final class SpiritDuel implements InnerWorldVisits.Visit {
	/** Dialogue opened after the player loses a bout. */
	public static final String LOSS_DIALOGUE = "inner_spirit_loss";
	/** Tag put on the spirit entity. */
	public static final String TAG = "bc_inner_spirit";
	/** Persistent-data key holding the owner's UUID (string). */
	public static final String OWNER_KEY = "bc_inner_spirit_owner";
	/** Ticks between defeat checks once the fight has begun. */
	static final int WATCH_TICKS = 10;
	/** Beat between the spirit's defeat and its kneel dialogue. */
	static final int KNEEL_TICKS = 40;
	/** How far in front of the spirit's spot the player is put back after a loss. */
	static final double FRONT_DISTANCE = 3.0;
	/** Placement attempts on arrival before the duel gives up. */
	static final int PLACE_TRIES = 5;

	/**
	 * What the duel ends with. Each stage supplies it.
	 */
	public interface Outcome {
		/** The spirit is beaten and the kneel dialogue has ended. */
		void won(ServerPlayer player);

		/**
		 * The duel is walked away from, abandoned, or interrupted before it was
		 * won. Does nothing by default.
		 */
		default void quit(ServerPlayer player) {
		}
	}

	/** One duel's content. */
	public record Spec(String key, String hiddenName, String revealedName,
			double healthShare, String openingDialogue, String kneelDialogue, Outcome outcome,
			String element) {
		/** Null-safe compact constructor — an unset element is no element. */
		public Spec {
			// After construction, element is never null.
			element = element == null ? "" : element;
		}

		/** A duel with no element set. */
		public Spec(String key, String hiddenName, String revealedName, double healthShare, String openingDialogue,
				String kneelDialogue, Outcome outcome) {
			this(key, hiddenName, revealedName, healthShare, openingDialogue, kneelDialogue, outcome, null);
		}
	}

	/**
	 * One duel per player UUID. A new start overwrites the entry. Every scheduled step checks that
	 * the entry still maps to this duel before it acts.
	 */
	private static final Map<UUID, SpiritDuel> DUELS = new ConcurrentHashMap<>();
	/**
	 * Read and written only inside the synchronized registerActions.
	 */
	private static boolean actionsRegistered;

	private final Spec spec;
	private final UUID owner;
	private @Nullable YumeEntity spirit;
	/** The duelist's look and gear, captured once per duel. */
	private final SpiritMirror.Cache<NpcLook> mirrorLook = new SpiritMirror.Cache<>();
	/**
	 * Both caches fill on the first placement only. Re-placements after a loss reuse that
	 * snapshot, so gear changed mid-duel does not show on the spirit.
	 */
	private final SpiritMirror.Cache<SpiritMirror.Gear> mirrorGear = new SpiritMirror.Cache<>();
	/**
	 * Set the moment the spirit is seen defeated. After that, lost, interrupted and begin no
	 * longer act.
	 */
	private boolean won;
	/** Generation fence: every scheduled step captures it and bails once it moves on. */
	private int generation;

	private SpiritDuel(Spec spec, UUID owner) {
		this.spec = spec;
		this.owner = owner;
	}

	/**
	 * Begins a duel on {@code player}: enter the Inner World and, on arrival,
	 * place the spirit and open the opening dialogue.
	 *
	 * @return false when the Inner World visit could not be entered
	 */
	public static boolean start(ServerPlayer player, String themeId, Spec spec) {
		// Registered before the visit opens, so retry and quit exist by the time the loss dialogue
		// can run them.
		registerActions();
		SpiritDuel duel = new SpiritDuel(spec, player.getUUID());
		if (!InnerWorldVisits.enter(player, themeId, duel)) {
			return false;
		}
		// Registered only after enter succeeds. A failed enter leaves any earlier duel of this
		// player in place.
		DUELS.put(player.getUUID(), duel);
		return true;
	}

	/** The active duel of {@code player}, or null. */
	public static @Nullable SpiritDuel of(ServerPlayer player) {
		return player == null ? null : DUELS.get(player.getUUID());
	}

	/** The placed spirit, or null. */
	public @Nullable YumeEntity spirit() {
		return spirit;
	}

	/** One-line state for the QA readout: stage key, spirit phase, and health. */
	public String describe() {
		YumeEntity s = spirit;
		// Reads like "key FIGHTING 35/60". Locale.ROOT keeps the number format the same on every
		// server locale.
		return spec.key() + " " + (s == null ? "none" : (s.isRemoved() ? "removed" : s.phase().name()))
				+ (s == null ? "" : String.format(Locale.ROOT, " %.0f/%.0f",
						s.getHealth(), s.getMaxHealth()));
	}

	// ── Visit SPI ──────────────────────────────────────────────────────────

	@Override
	public String key() {
		return spec.key();
	}

	/** Entry swirl colour: the spirit's reiatsu colour. */
	@Override
	public int entrySwirl() {
		// An unset or unknown element gets the generic reiatsu colour.
		return SpiritIdentity.of(spec.element()).reiatsuRgb();
	}

	@Override
	public void arrived(ServerPlayer player, PlacedArena arena) {
		arrive(player, arena, 1);
	}

	/**
	 * Places the spirit and opens the opening dialogue. If the spirit cannot be
	 * placed yet, retries a second later, up to {@link #PLACE_TRIES} attempts,
	 * then gives up.
	 */
	private void arrive(ServerPlayer player, PlacedArena arena, int attempt) {
		// A newer duel for the same player, or a win, makes a pending retry stand down.
		if (DUELS.get(owner) != this || won) {
			return;
		}
		placeSpirit(player, arena);
		YumeEntity s = spirit;
		if (s == null) {
			if (attempt < PLACE_TRIES) {
				// 20 ticks is one second. Attempts 1 to 4 reschedule, and the fifth failure gives
				// up.
				Meditation.later(player, 20, p -> arrive(p, arena, attempt + 1));
			} else {
				giveUp(player);
			}
			return;
		}
		s.pointAtOwner();
		// Captured without a bump. A loss or the end of the visit moves generation on, and then
		// the opening dialogue's end never starts the fight.
		final int gen = generation;
		// The fight starts when the opening dialogue ends.
		Dialogues.open(player, spec.openingDialogue(), s,
				Dialogues.Options.DEFAULT.leash(0D).var("spirit", spec.hiddenName())
						.host(new Dialogues.Host() {
							@Override
							public void ended(ServerPlayer p, String id, Dialogues.EndReason r) {
								// Generation-fenced: a duel torn down during the
								// dialogue must not start a fight.
								if (gen == generation) {
									begin(p);
								}
							}
						}));
	}

	/**
	 * The player lost a bout: the screen fades, the spirit is placed anew, the
	 * player is put back in front of it, and the loss dialogue opens.
	 */
	@Override
	public void lost(ServerPlayer player, PlacedArena arena) {
		if (won) {
			return;
		}
		generation++; // stops the running watch
		PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(12, 30, 24));
		// Fenced on the registration only, not on generation.
		Meditation.later(player, 14, p -> {
			if (DUELS.get(p.getUUID()) != this) {
				return;
			}
			placeSpirit(p, arena);
			// Put the player FRONT_DISTANCE from the spirit's spot, toward the
			// player side of the arena, facing the spirit.
			Vec3 home = InnerWorldVisits.spawn(arena, true);
			Vec3 toward = InnerWorldVisits.spawn(arena, false).subtract(home).multiply(1, 0, 1);
			// Example: spirit spot (0,64,0) and player spawn (6,70,8) flatten to toward (6,0,8),
			// length 10, scaled to (1.8,0,2.4). The player lands at (1.8,64,2.4). When both spots
			// share x and z (length² under 1.0E-4), the player goes 3 blocks along +Z instead.
			Vec3 front = home.add(toward.lengthSqr() < 1.0E-4D
					? new Vec3(0D, 0D, FRONT_DISTANCE)
					: toward.normalize().scale(FRONT_DISTANCE));
			InnerWorldVisits.respawn(p, front, InnerWorldVisits.yawToward(front, home));
			if (spirit != null) {
				spirit.pointAtOwner();
			}
			Dialogues.open(p, LOSS_DIALOGUE, null,
					Dialogues.Options.DEFAULT.leash(0D).var("spirit", spec.hiddenName())
							.host(new Dialogues.Host() {
								// A FINISHED end does nothing here. Retry and quit come from the
								// dialogue's own actions.
								@Override
								public void ended(ServerPlayer q, String id, Dialogues.EndReason r) {
									// A dialogue that did not finish normally
									// ends the duel: the stage quits and the
									// player leaves the arena.
									if (r != Dialogues.EndReason.FINISHED
											&& DUELS.get(q.getUUID()) == SpiritDuel.this) {
										spec.outcome().quit(q);
										InnerWorldVisits.leave(q);
										return;
									}
								}
							}));
		});
	}

	/** The visit was interrupted. */
	@Override
	public void interrupted(ServerPlayer player) {
		// After a win the quit outcome is skipped.
		if (!won) {
			spec.outcome().quit(player);
		}
	}

	/** The visit is over. */
	@Override
	public void ended(ServerPlayer player, boolean loggedOut) {
		// The two-argument remove clears the entry only while it still maps to this duel, so a
		// newer duel for the same player survives.
		DUELS.remove(owner, this);
		generation++; // any per-duel scheduled step stands down with the visit
		discardSpirit();
	}

	// ── The spirit body ────────────────────────────────────────────────────

	/** Spawns and dresses one spirit at the arena slot, facing the player's side. */
	private void placeSpirit(ServerPlayer player, PlacedArena arena) {
		// Discarding first keeps at most one spirit per duel in the world.
		discardSpirit();
		ServerLevel level = player.level();
		YumeEntity s = BleachEntities.YUME.get().create(level, EntitySpawnReason.TRIGGERED);
		if (s == null) {
			return;
		}
		Vec3 at = InnerWorldVisits.spawn(arena, true);
		Vec3 facing = InnerWorldVisits.spawn(arena, false);
		float yaw = InnerWorldVisits.yawToward(at, facing);
		s.snapTo(at.x, at.y, at.z, yaw, 0F);
		s.setYHeadRot(yaw);
		s.setYBodyRot(yaw);
		s.setCustomName(Component.literal(spec.hiddenName()));
		// Example: share 0.5 at 20 max health gives 10, raised to the floor of 20. Share 1.5 at 40
		// gives 60.
		double health = Math.max(20D, player.getMaxHealth() * spec.healthShare());
		// The base maximum is set before setHealth, which clamps to the current maximum.
		AttributeInstance attribute = s.getAttribute(Attributes.MAX_HEALTH);
		if (attribute != null) {
			attribute.setBaseValue(health);
		}
		s.setHealth((float) health);
		s.addTag(TAG);
		s.getPersistentData().putString(OWNER_KEY, player.getUUID().toString());
		s.bindOwner(player);
		s.spiritIdentity(spec.element(), SpiritIdentity.BOSS_BAR_KEY,
				SpiritLooks.shikaiSword(player, spec.element()));
		// The spirit wears the duelist's look and gear, captured once per duel.
		s.mirrorPlayer(mirrorLook.capture(() -> SpiritMirror.lookOf(player)),
				mirrorGear.capture(() -> SpiritMirror.Gear.of(player)));
		s.scaleDamageToOwner(true);
		// The field is set only when the level accepts the entity. Otherwise spirit stays null and
		// the caller retries or gives up.
		if (level.addFreshEntity(s)) {
			spirit = s;
		}
	}

	/**
	 * Like {@link #placeSpirit}, but only when no spirit is standing; the arena
	 * is looked up from the player's visit.
	 *
	 * @return whether a spirit is standing on return
	 */
	private boolean ensureSpirit(ServerPlayer player) {
		YumeEntity s = spirit;
		// A removed spirit counts as gone and is placed anew at full health.
		if (s != null && !s.isRemoved()) {
			return true;
		}
		PlacedArena arena = InnerWorldVisits.arena(player);
		if (arena == null) {
			return false;
		}
		placeSpirit(player, arena);
		return spirit != null;
	}

	/**
	 * The duel cannot go on because no spirit could be placed: the stage quits
	 * and the player is sent home.
	 */
	private void giveUp(ServerPlayer player) {
		if (DUELS.get(owner) != this) {
			return;
		}
		BleachcraftMod.LOGGER.warn("Spirit duel {}: no spirit could be placed for {}; sent home",
				spec.key(), player.getGameProfile().name());
		spec.outcome().quit(player);
		InnerWorldVisits.leave(player);
	}

	/** Removes the standing spirit, if any, along with its props. */
	private void discardSpirit() {
		YumeEntity s = spirit;
		// Cleared first, so the field is null even when the entity was already removed.
		spirit = null;
		if (s != null && !s.isRemoved()) {
			s.discardProps();
			s.discard();
		}
	}

	// ── The duel's shape ───────────────────────────────────────────────────

	/**
	 * Starts (or restarts, on retry/QA) the fight, re-placing the spirit if it
	 * is gone, and starts watching for its defeat.
	 */
	void begin(ServerPlayer player) {
		if (won || DUELS.get(owner) != this) {
			return;
		}
		if (!ensureSpirit(player)) {
			giveUp(player);
			return;
		}
		YumeEntity s = spirit;
		s.fight();
		// The bump fences off any earlier watch, so a retry never leaves two watches running.
		int gen = ++generation;
		watch(player.level().getServer(), gen);
	}

	/** Checks the spirit every {@link #WATCH_TICKS} ticks until it is defeated. */
	private void watch(MinecraftServer server, int gen) {
		KendoScheduler.runLater(server.overworld(), WATCH_TICKS, () -> {
			if (gen != generation || DUELS.get(owner) != this) {
				return;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(owner);
			// An offline owner ends this watch without rescheduling. Only a later begin restarts
			// it.
			if (player == null) {
				return;
			}
			YumeEntity s = spirit;
			if (s == null || s.isRemoved()) {
				if (!ensureSpirit(player)) {
					giveUp(player);
					return;
				}
				// The new spirit starts over at full health.
				s = spirit;
				s.fight(); // re-placed mid-fight
			}
			if (s.isDefeated()) {
				kneel(player, gen);
			} else {
				watch(server, gen);
			}
		});
	}

	/** The defeat beat: the spirit takes its revealed name, then its kneel dialogue opens. */
	private void kneel(ServerPlayer player, int gen) {
		// Set before the beat, so a loss during the 40 ticks is ignored.
		won = true;
		Meditation.later(player, KNEEL_TICKS, p -> {
			if (gen != generation || DUELS.get(owner) != this) {
				return;
			}
			YumeEntity s = spirit;
			if (s != null) {
				s.setCustomName(Component.literal(spec.revealedName()));
			}
			Dialogues.open(p, spec.kneelDialogue(), s,
					Dialogues.Options.DEFAULT.leash(0D).var("spirit", spec.revealedName())
							.host(new Dialogues.Host() {
								@Override
								public void ended(ServerPlayer q, String id, Dialogues.EndReason r) {
									// Any end reason counts, so the win is granted even when the
									// kneel dialogue is closed early.
									finishWin(q);
								}
							}));
		});
	}

	/** Runs the stage's win and sends the player home. */
	private void finishWin(ServerPlayer player) {
		// The outcome runs only while this duel is still registered.
		if (DUELS.get(owner) != this) {
			return;
		}
		BleachcraftMod.LOGGER.info("Spirit duel {} won by {}", spec.key(), player.getGameProfile().name());
		spec.outcome().won(player);
		InnerWorldVisits.leave(player);
	}

	// ── Dialogue actions ───────────────────────────────────────────────────

	/**
	 * The duel's dialogue actions, registered once:
	 * {@code inner_duel_retry} restarts the fight of the player's duel;
	 * {@code inner_duel_quit} quits the duel and sends the player home.
	 */
	public static synchronized void registerActions() {
		// Repeated starts register the actions only once.
		if (actionsRegistered) {
			return;
		}
		actionsRegistered = true;
		DialogueActions.register("inner_duel_retry", (player, args, context) -> {
			SpiritDuel duel = of(player);
			if (duel != null) {
				duel.begin(player);
			}
		});
		DialogueActions.register("inner_duel_quit", (player, args, context) -> {
			SpiritDuel duel = of(player);
			if (duel == null) {
				return;
			}
			duel.spec.outcome().quit(player);
			InnerWorldVisits.leave(player);
		});
	}

	// ── QA ─────────────────────────────────────────────────────────────────

	/**
	 * QA hook: starts the fight if needed and deals the spirit a player hit
	 * larger than its remaining health. Returns false when no spirit is
	 * standing.
	 */
	public static boolean qaDefeat(ServerPlayer player) {
		SpiritDuel duel = of(player);
		YumeEntity s = duel == null ? null : duel.spirit;
		if (s == null || s.isRemoved()) {
			return false;
		}
		if (s.phase() != YumeEntity.Phase.FIGHTING) {
			// Calling begin first starts a watch, which is what notices the defeat.
			duel.begin(player);
		}
		s.hurtServer(player.level(), player.damageSources().playerAttack(player),
				s.getHealth() + s.getAbsorptionAmount() + 100F);
		return true;
	}

}
