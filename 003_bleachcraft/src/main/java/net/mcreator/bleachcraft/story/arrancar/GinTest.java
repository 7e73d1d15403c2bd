/*
 * Runs a per-player test fight against Gin in Hueco Mundo. Once every CHECK_TICKS ticks, ensure
 * first marks a spot ahead of each player in the pledge stage. On a later check, once the player
 * is near enough, it places Gin there. A dialogue action then calls start, which swaps the placed
 * NPC for an ArrancarBosses boss and records a Bout in BOUTS under the player's UUID. The bout
 * ends through end: from the boss hooks, from guardBouts, or from qaWin. A logout or a missing
 * player drops the bout and dismisses the boss. BOUTS is the state every path checks, so start
 * refuses a second bout.
 */
package net.mcreator.bleachcraft.story.arrancar;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Gin's Resurrección test. The bout itself is run by {@link ArrancarBosses}:
 * the player only has to bring Gin to half health.
 *
 * A downed player ends the bout as a loss: Gin is placed back and the talk
 * picks up again, and {@code arrancar_resurreccion.gin_tries} counts the tries.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GinTest {
	private GinTest() {
	}

	/**
	 * ensure runs only when the overworld game time is a multiple of this, so once per 20 ticks;
	 * guardBouts is not throttled.
	 */
	static final int CHECK_TICKS = 20;

	/** How far ahead of the player Gin's spot is marked. */
	static final double AHEAD = 14.0;

	/** Within this distance of his spot Gin is placed. */
	static final double APPEAR_RANGE = 48.0;

	/**
	 * guardBouts ends the bout as a loss once the player is farther than this from the boss.
	 */
	static final double LEASH = 48.0;

	/**
	 * Holds Gin's position and facing from the moment the bout began, so end can stand him back
	 * exactly where he was.
	 */
	private record Bout(ArrancarBosses.Fight fight, Vec3 spot, float yaw) {
	}

	/**
	 * An entry exists only while a bout runs; end and onLogout remove it before anything else, so
	 * a second end call for the same bout returns at once.
	 */
	private static final Map<UUID, Bout> BOUTS = new ConcurrentHashMap<>();

	/**
	 * Set inside the synchronized register, so the dialogue actions and condition are registered
	 * only once however often register is called.
	 */
	private static boolean registered;

	static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		// Starts the bout two ticks later, and only when the speaker is a HumanNpcEntity, since
		// start needs that entity's position and facing.
		DialogueActions.register("arr_gin_duel", (player, args, context) -> {
			if (player != null && context.speaker() instanceof HumanNpcEntity npc) {
				ArrancarArc.later(player, 2, p -> start(p, npc));
			}
		});
		// Opened a moment later, after the dialogue action has run.
		DialogueActions.register("arr_pledge_open", (player, args, context) -> {
			if (player != null) {
				ArrancarArc.later(player, 2, EspadaPledge::show);
			}
		});
		// Sends Gin away ten ticks after the action runs.
		DialogueActions.register("arr_gin_leave", (player, args, context) -> {
			if (player != null && context.speaker() instanceof HumanNpcEntity npc) {
				ArrancarArc.later(player, 10, p -> leave(p, npc));
			}
		});
		// Lets dialogue branch on whether this player is in a bout right now.
		DialogueConditions.register("arr_gin_fighting",
				(player, args, context) -> player != null && BOUTS.containsKey(player.getUUID()));
	}

	/**
	 * Clearing the marker makes the next ensure pick a fresh spot from the player's current
	 * facing.
	 */
	static void onStarted(ServerPlayer player) {
		QuestMarkers.clear(StoryState.of(player), "arrancar.gin");
		ensure(player);
	}

	// --- presence --------------------------------------------------------

	/**
	 * Gets Gin onto the map: marked first at a spot ahead, then placed
	 * once the player is close enough to see him.
	 */
	static void ensure(ServerPlayer player) {
		// Only players in the pledge stage, without a bout, standing in Hueco Mundo get a marker
		// or a placed Gin.
		if (!ArrancarArc.active(player, "arrancar_resurreccion/pledge") || BOUTS.containsKey(player.getUUID())
				|| !(player.level() instanceof ServerLevel level)
				|| !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
			return;
		}
		StoryState state = StoryState.of(player);
		QuestMarkers.Marker marker = QuestMarkers.get(state, "arrancar.gin");
		if (marker == null) {
			// Takes the horizontal facing and falls back to +Z if it is nearly zero, so the
			// normalize call never divides by zero.
			Vec3 look = Vec3.directionFromRotation(0, player.getYRot()).multiply(1, 0, 1);
			look = look.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : look.normalize();
			// With look (0,0,1) and the player at x=100, z=200, the spot is x=100, z=214, with y
			// taken from ground.
			Vec3 at = ground(level, player.getX() + look.x * AHEAD, player.getZ() + look.z * AHEAD);
			// Coordinates are floored to block positions; returning here leaves placement to a
			// later check.
			QuestMarkers.set(state, "arrancar.gin", "bleachcraft:hueco_mundo",
					(int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
			QuestService.sync(player);
			QuestWaypoints.refresh(player);
			return;
		}
		// Adding 0.5 centres Gin on the marked block.
		Vec3 spot = new Vec3(marker.x() + 0.5, marker.y(), marker.z() + 0.5);
		if (player.position().distanceTo(spot) > APPEAR_RANGE || gin(player) != null) {
			return;
		}
		// atan2 gives the angle from the spot to the player; subtracting 90 turns it into
		// Minecraft yaw. A player due +Z of the spot gives 90 − 90 = 0, facing +Z.
		place(player, level, spot,
				(float) (Math.toDegrees(Math.atan2(player.getZ() - spot.z, player.getX() - spot.x)) - 90.0));
	}

	static @Nullable HumanNpcEntity place(ServerPlayer player, ServerLevel level, Vec3 spot, float yaw) {
		HumanNpcEntity npc = AcademyWorld.place(player, level, "arr_gin", spot, yaw);
		if (npc != null) {
			BleachcraftMod.LOGGER.info("Gin placed for {} at {}", player.getGameProfile().name(), spot);
		}
		return npc;
	}

	static @Nullable HumanNpcEntity gin(ServerPlayer player) {
		HumanNpcEntity npc = AcademyWorld.find(player, "arr_gin");
		// A dead NPC, or one whose sentOn() is true, counts as absent, so ensure may place a new
		// one.
		return npc != null && npc.isAlive() && !npc.sentOn() ? npc : null;
	}

	static Vec3 ground(ServerLevel level, double x, double z) {
		// Uses the highest motion-blocking block, not counting leaves, so Gin stands on the
		// surface rather than inside a tree.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
		return new Vec3(x, y, z);
	}

	// --- the watch -------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Bouts are guarded every tick; only presence checks are throttled.
		if (!BOUTS.isEmpty()) {
			guardBouts(server);
		}
		if (server.overworld().getGameTime() % CHECK_TICKS != 0) {
			return;
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.isAlive()) {
				ensure(player);
			}
		}
	}

	// --- the bout --------------------------------------------------------

	static void start(ServerPlayer player, HumanNpcEntity npc) {
		if (!(npc.level() instanceof ServerLevel level) || BOUTS.containsKey(player.getUUID())) {
			return;
		}
		// Position and facing are read before the NPC is removed, because they are needed later to
		// restore him.
		Vec3 spot = npc.position();
		float yaw = npc.getYRot();
		// Removes the talking Gin so only the boss stands in his place.
		AcademyWorld.remove(player, id -> "arr_gin".equals(id));
		UUID id = player.getUUID();
		ArrancarBosses.Fight fight = ArrancarBosses.spawn(level, spot, "gin", player, new ArrancarBosses.Hooks() {
			@Override
			public void onDefeated(ArrancarBosses.Fight fight) {
				// The player is looked up by UUID when the hook fires; a null result means they
				// are no longer online, and nothing happens.
				ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
				if (p != null) {
					end(p, true);
				}
			}

			@Override
			public boolean onTargetDowned(ArrancarBosses.Fight fight) {
				ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
				// Returns false when the player is gone or the bout already ended; otherwise it
				// schedules the loss and returns true.
				if (p == null || !BOUTS.containsKey(id)) {
					return false;
				}
				// The bout ends a tick later, not inside the downing blow.
				ArrancarArc.later(p, 1, pp -> end(pp, false));
				return true;
			}
		});
		if (fight == null) {
			// The boss could not be spawned: put Gin back.
			place(player, level, spot, yaw);
			return;
		}
		// Tries are counted only after the boss actually spawned.
		BOUTS.put(id, new Bout(fight, spot, yaw));
		StoryState.of(player).add("arrancar_resurreccion.gin_tries", 1);
		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.gin.start",
				"Bring Gin to half health.").withStyle(ChatFormatting.GOLD));
		BleachcraftMod.LOGGER.info("Gin's test started for {}", player.getGameProfile().name());
	}

	/** Ends the bout, heals the player and puts Gin back to talk. */
	static void end(ServerPlayer player, boolean passed) {
		// Removing first makes overlapping calls, such as a hook and guardBouts in the same tick,
		// end the bout only once.
		Bout bout = BOUTS.remove(player.getUUID());
		if (bout == null) {
			return;
		}
		bout.fight().dismiss();
		// The player is fully healed on a win and on a loss alike.
		player.setHealth(player.getMaxHealth());
		if (passed) {
			StoryState.of(player).setFlag("arrancar_resurreccion.gin_passed", true);
			QuestService.onInteract(player, "arrancar.gin_passed");
			BleachcraftMod.LOGGER.info("Gin's test won by {}", player.getGameProfile().name());
		}
		// Gin is put back only while the player is still in Hueco Mundo.
		if (!(player.level() instanceof ServerLevel level)
				|| !BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
			return;
		}
		HumanNpcEntity npc = place(player, level, bout.spot(), bout.yaw());
		// Dialogue resumes at "stopped" after a win and at "try_again" after a loss.
		String node = passed ? "stopped" : "try_again";
		if (npc != null) {
			// Reopen the talk after a short delay.
			ArrancarArc.later(player, 25,
					p -> Dialogues.open(p, "arrancar_gin", gin(p), Dialogues.Options.DEFAULT.startAt(node)));
		}
	}

	// --- leaving ---------------------------------------------------------

	/** Sends Gin off and clears his marker. */
	static void leave(ServerPlayer player, HumanNpcEntity npc) {
		if (npc.isAlive()) {
			StoryNpcPlacement.leave(npc);
		}
		// Removal waits two ticks, after StoryNpcPlacement.leave has started on the NPC.
		ArrancarArc.later(player, 2, p -> AcademyWorld.remove(p, id -> "arr_gin".equals(id)));
		QuestMarkers.clear(StoryState.of(player), "arrancar.gin");
	}

	// --- bout watch ------------------------------------------------------

	/** A logout drops the bout. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Bout bout = BOUTS.remove(player.getUUID());
			if (bout != null) {
				bout.fight().dismiss();
			}
		}
	}

	static void guardBouts(MinecraftServer server) {
		// Iterates over a copy of the keys, because entries are removed during the loop, both here
		// and in end.
		for (UUID id : List.copyOf(BOUTS.keySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			Bout bout = BOUTS.get(id);
			if (player == null || bout == null) {
				if (bout != null) {
					bout.fight().dismiss();
				}
				BOUTS.remove(id);
				continue;
			}
			Mob boss = bout.fight().boss();
			// A dead boss, a different level or a gap beyond LEASH each end the bout as a loss.
			if (!boss.isAlive() || player.level() != boss.level() || player.distanceTo(boss) > LEASH) {
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.gin.left",
						"The test is off. Talk to Gin to try again.").withStyle(ChatFormatting.GRAY));
				end(player, false);
			}
		}
	}

	// --- QA --------------------------------------------------------------

	public static boolean fighting(ServerPlayer player) {
		return player != null && BOUTS.containsKey(player.getUUID());
	}

	public static @Nullable Mob boss(ServerPlayer player) {
		Bout bout = player == null ? null : BOUTS.get(player.getUUID());
		return bout == null ? null : bout.fight().boss();
	}

	/** QA: finish the bout through its own hands, so the real ending runs. */
	public static boolean qaWin(ServerPlayer player) {
		// Without a running bout nothing happens and false is returned.
		if (!BOUTS.containsKey(player.getUUID())) {
			return false;
		}
		end(player, true);
		return true;
	}
}
