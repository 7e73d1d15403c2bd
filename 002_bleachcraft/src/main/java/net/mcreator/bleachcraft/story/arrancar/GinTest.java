package net.mcreator.bleachcraft.story.arrancar;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.LosLobosResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.PanteraResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreResurreccionServer;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesSpots;
import net.mcreator.bleachcraft.story.lasnoches.LasNochesStage;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Gin's Test during the Resurreccion pledge: a fight against the "gin" profile from {@link ArrancarBosses}.
 *
 * <p>In the council room Gin waits at his table. Elsewhere in Hueco Mundo his spot is picked ahead of the
 * player, on the player's floor. {@link #ensure} checks the spot every second and moves it when it falls
 * out of reach.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GinTest {

	private GinTest() {
	}

	/**
	 * server ticks between the spot checks
	 */
	static final int CHECK_TICKS = 20;
	/**
	 * horizontal distance of the spot from the player
	 */
	static final double AHEAD = 14;
	/**
	 * Gin is only placed once the player is within this horizontal range of his spot
	 */
	static final double APPEAR_RANGE = 48;
	/**
	 * within this range a spot on another level than the player's counts as stale
	 */
	static final double LEASH = APPEAR_RANGE;
	/**
	 * a stored spot farther than this gets relocated
	 */
	static final double RELOCATE = 128;
	/**
	 * height difference that counts as a different level
	 */
	static final int FLOOR_GAP = 12;
	/**
	 * how far below the player floorY looks for a floor
	 */
	static final int FALL = 48;
	/**
	 * floorY's result when there's no floor under the player
	 */
	static final int NO_FLOOR = Integer.MIN_VALUE;
	static final double SIDE = 12;

	/**
	 * spot and yaw are where Gin stood when the test began. council records whether it began on
	 * the council floor.
	 */
	private record Bout(ArrancarBosses.Fight fight, Vec3 spot, float yaw, boolean council) {
	}

	/**
	 * fighter -> the bout
	 */
	private static final Map<UUID, Bout> BOUTS = new ConcurrentHashMap<>();

	private static boolean registered;

	/**
	 * Idempotent.
	 */
	static synchronized void register() {
		if (registered) return;
		registered = true;
		DialogueActions.register("arr_gin_duel", (p, a, ctx) -> {
			if (p != null && ctx.speaker() instanceof HumanNpcEntity g) ArrancarArc.later(p, 2, q -> start(q, g));
		});
		DialogueActions.register("arr_pledge_open", (p, a, ctx) -> {
			if (p != null) ArrancarArc.later(p, 2, EspadaPledge::show);
		});
		DialogueActions.register("arr_gin_leave", (p, a, ctx) -> {
			if (p != null && ctx.speaker() instanceof HumanNpcEntity g) ArrancarArc.later(p, 10, q -> leave(q, g));
		});
		DialogueConditions.register("arr_gin_fighting", (p, a, ctx) -> p != null && BOUTS.containsKey(p.getUUID()));
	}

	/**
	 * Drops any stored Gin marker so ensure() picks a fresh spot.
	 */
	static void onStarted(ServerPlayer player) {
		QuestMarkers.clear(StoryState.of(player), "arrancar.gin");
		ensure(player);
	}

	static void ensure(ServerPlayer player) {
		if (!ArrancarArc.active(player, "arrancar_resurreccion/pledge")) return;
		// During a bout the marker and NPC are left alone. Gin was removed for the fight and end()
		// places him again.
		if (BOUTS.containsKey(player.getUUID())) return;
		if (!(player.level() instanceof ServerLevel level)) return;
		if (!BleachDimensions.HUECO_MUNDO.equals(level.dimension())) return;

		StoryState state = StoryState.of(player);
		QuestMarkers.Marker spot = QuestMarkers.get(state, "arrancar.gin");
		// With no floor under the player nothing changes, not even in the council room.
		int standY = floorY(level, player);
		// no floor under the player: nothing to place Gin against
		if (standY == NO_FLOOR) return;
		HumanNpcEntity gin = gin(player);

		if (councilRoom(level)) {
			// Gin is waiting by the table: the waypoint becomes that spot and the NPC is put back there
			LasNochesSpots.Spot table = LasNochesSpots.GIN_AT_TABLE;
			// The marker moves to the table first. The NPC is placed on a later check once the
			// marker matches.
			if (spot == null || !atTable(spot)) {
				AcademyWorld.remove(player, t -> "arr_gin".equals(t));
				QuestMarkers.set(state, "arrancar.gin", "bleachcraft:hueco_mundo",
						table.x(), table.y(), table.z());
				QuestService.sync(player);
				QuestWaypoints.refresh(player);
				return;
			}
			if (gin == null && flat(player.position(), table.feet()) <= APPEAR_RANGE) {
				AcademyWorld.remove(player, t -> "arr_gin".equals(t));
				place(player, level, table.feet(), table.yaw());
				QuestWaypoints.refresh(player);
			}
			return;
		}
		if (spot != null && atTable(spot)) {
			// outside the council room a table marker is stale
			AcademyWorld.remove(player, t -> "arr_gin".equals(t));
			QuestMarkers.clear(state, "arrancar.gin");
			spot = null;
			gin = null;
		}

		if (spot != null) {
			final QuestMarkers.Marker s = spot;
			// the stored spot is re-checked every second; one out of reach is dropped
			if (stale(player, standY, s.x() + 0.5, s.y(), s.z() + 0.5) || (gin != null
					&& stale(player, standY, gin.getX(), gin.getY(), gin.getZ()))) {
				BleachcraftMod.LOGGER.info("Gin moved ahead of {} (his spot {} {} {} was out of reach)",
						player.getGameProfile().name(), s.x(), s.y(), s.z());
				AcademyWorld.remove(player, t -> "arr_gin".equals(t));
				QuestMarkers.clear(state, "arrancar.gin");
				spot = null;
				gin = null;
			}
		}

		if (spot == null) {
			// no marker -> pick a spot ahead of the player and put the marker there
			Vec3 ahead = spotAhead(level, player, standY);
			// The marker keeps whole block coordinates and placement adds 0.5 back to centre the
			// spot. Example: a spot at (103.5, 64, -20.5) is stored as (103, 64, -21) and placed
			// at (103.5, 64, -20.5).
			QuestMarkers.set(state, "arrancar.gin", "bleachcraft:hueco_mundo",
					(int) Math.floor(ahead.x), (int) Math.floor(ahead.y), (int) Math.floor(ahead.z));
			QuestService.sync(player); // sync + refresh so clients see the new waypoint
			QuestWaypoints.refresh(player);
			// The NPC is not placed in the same pass. The next check places him once the player is
			// within LEASH.
			return;
		}

		final QuestMarkers.Marker s = spot;
		Vec3 at = new Vec3(s.x() + 0.5, s.y(), s.z() + 0.5);
		// LEASH equals APPEAR_RANGE, so this is the appear check. A Gin already present is left as
		// he is.
		if (flat(player.position(), at) > LEASH || gin != null) return;
		AcademyWorld.remove(player, t -> "arr_gin".equals(t));
		// Faces the spot toward the player. Minecraft yaw 0 looks along +Z while atan2 measures
		// from +X, hence the minus 90. Example: a player 10 blocks due south (dx 0, dz +10) gives
		// atan2 90°, so yaw 0, facing south.
		float yaw = (float) (Math.toDegrees(Math.atan2(player.getZ() - at.z, player.getX() - at.x)) - 90);
		place(player, level, at, yaw);
		QuestWaypoints.refresh(player);
	}

	/**
	 * True when the Las Noches stage with Gin's council table is present in this level.
	 */
	public static boolean councilRoom(ServerLevel level) {
		return LasNochesStage.at(level, LasNochesSpots.GIN_AT_TABLE);
	}

	/**
	 * Whether the marker points at Gin's table spot.
	 */
	static boolean atTable(QuestMarkers.Marker s) {
		LasNochesSpots.Spot t = LasNochesSpots.GIN_AT_TABLE;
		// This is an exact block match against the table spot.
		return s.x() == t.x() && s.y() == t.y() && s.z() == t.z();
	}

	/**
	 * Whether a position lies on the council-room floor, between the table and just past the test line.
	 */
	static boolean onCouncilFloor(Vec3 at) {
		Vec3 line = LasNochesSpots.GIN_TEST.feet();
		// The box is within 4 blocks of the test line's height and under 48 from it on x. On z it
		// runs from 12 north of the table to 24 south of the line.
		return Math.abs(at.y - line.y) < 4
				&& Math.abs(at.x - line.x) < APPEAR_RANGE
				&& at.z > LasNochesSpots.GIN_AT_TABLE.z() - FLOOR_GAP
				&& at.z < line.z + 2 * FLOOR_GAP;
	}

	static double flat(Vec3 a, Vec3 b) {
		double dx = a.x - b.x;
		double dz = a.z - b.z;
		// Height is ignored.
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * A spot is stale when it's too far away, or near but on another level than the floor the player stands on.
	 */
	static boolean stale(ServerPlayer player, int standY, double x, double y, double z) {
		double range = flat(player.position(), new Vec3(x, y, z));
		// Beyond RELOCATE a spot is always stale. Within LEASH it is stale only when its height is
		// more than FLOOR_GAP from the player's floor. Between 48 and 128 it is kept. Example: a
		// spot 30 away and 20 below is dropped; the same spot 60 away stays.
		return range > RELOCATE || (range <= LEASH && Math.abs(y - standY) > FLOOR_GAP);
	}

	/**
	 * A standable spot ahead of the player, trying shorter distances and slight turns; falls back to two blocks
	 * ahead on the player's floor.
	 */
	static Vec3 spotAhead(ServerLevel level, ServerPlayer player, int standY) {
		// Pitch 0 gives a horizontal unit vector from the body yaw alone.
		Vec3 look = Vec3.directionFromRotation(0, player.getYRot()).multiply(1, 0, 1);
		look = look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
		// Up to 12 columns are tried: 14, 10, 6 and 3 blocks out, each straight ahead and then
		// turned ±0.6 radians (about 34°). The first standable column wins.
		for (double ahead : new double[]{AHEAD, 10, 6, 3}) {
			for (double turn : new double[]{0, 0.6, -0.6}) {
				Vec3 way = look.yRot((float) turn);
				Vec3 at = floorNear(level, player.getX() + way.x * ahead, player.getZ() + way.z * ahead, standY);
				if (at != null)
					return at;
			}
		}
		// This fallback position is not checked for standability.
		return new Vec3(player.getX() + look.x * 2, standY, player.getZ() + look.z * 2);
	}

	/**
	 * The nearest standable block in the column at (x, z), searching up and down from nearY by at most
	 * FLOOR_GAP; null when the chunk isn't loaded or nothing fits.
	 */
	static @Nullable Vec3 floorNear(ServerLevel level, double x, double z, int nearY) {
		int bx = (int) Math.floor(x);
		int bz = (int) Math.floor(z);
		// An unloaded column is skipped, so its blocks are never read.
		if (!level.hasChunkAt(new BlockPos(bx, nearY, bz)))
			return null;
		for (int d = 0; d <= FLOOR_GAP; d++) {
			// The search order is nearY, then +1, -1, +2, -2 up to ±12, checking up before down at
			// each step, so at most 25 blocks are tested.
			for (int y : d == 0 ? new int[]{nearY} : new int[]{nearY + d, nearY - d}) {
				BlockPos feet = new BlockPos(bx, y, bz);
				if (standable(level, feet))
					return new Vec3(bx + 0.5, y, bz + 0.5);
			}
		}
		return null;
	}

	/**
	 * solid block under the feet + two blocks that don't collide
	 */
	static boolean standable(ServerLevel level, BlockPos feet) {
		BlockPos below = feet.below();
		// The block below needs a sturdy top face, and neither it nor the feet block may hold
		// fluid.
		if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP))
			return false;
		if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty())
			return false;
		if (!level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty())
			return false;
		return level.getFluidState(feet).isEmpty()
				&& level.getFluidState(below).isEmpty();
	}

	/**
	 * Y of the nearest standable block at or below the player's feet, scanning FALL blocks down; NO_FLOOR if none.
	 */
	static int floorY(ServerLevel level, ServerPlayer player) {
		BlockPos feet = player.blockPosition();
		// The scan checks the feet block first, then up to 48 below, 49 blocks in all. A player
		// two blocks up in a jump gets the ground's Y.
		for (int d = 0; d <= FALL; d++) {
			if (standable(level, feet.below(d)))
				return feet.getY() - d;
		}
		return NO_FLOOR;
	}

	static @Nullable HumanNpcEntity place(ServerPlayer player, ServerLevel level, Vec3 spot, float yaw) {
		HumanNpcEntity gin = AcademyWorld.place(player, level, "arr_gin", spot, yaw);
		if (gin != null) {
			BleachcraftMod.LOGGER.info("Gin placed for {} at {}", player.getGameProfile().name(), spot);
		}
		return gin;
	}

	/**
	 * This player's Gin NPC; null when missing, dead or already sent on.
	 */
	static @Nullable HumanNpcEntity gin(ServerPlayer player) {
		HumanNpcEntity g = AcademyWorld.find(player, "arr_gin");
		// A Gin who was sent on counts as absent, so ensure() may place a new one.
		return g != null && g.isAlive() && !g.sentOn() ? g : null;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Bouts are guarded every tick, while spots are checked only once a second.
		if (!BOUTS.isEmpty())
			guardBouts(server);
		// once a second, make sure each player's Gin marker and NPC are in place
		if (server.overworld().getGameTime() % CHECK_TICKS != 0) return;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!player.isAlive()) continue;
			ensure(player);
		}
	}

	/**
	 * Starts Gin's test: the NPC is taken away and the boss spawns where he stood, or past the test line in the
	 * council room.
	 */
	static void start(ServerPlayer player, HumanNpcEntity gin) {
		if (!(gin.level() instanceof ServerLevel level)) return;
		// A second start while a bout runs is ignored.
		if (BOUTS.containsKey(player.getUUID())) return;

		Vec3 place = gin.position();
		float yaw = gin.getYRot();
		// only a spot on the council floor counts as the council-room test
		boolean council = councilRoom(level) && onCouncilFloor(place);
		// in the council room the boss spawns twelve blocks south of the test line
		Vec3 line = LasNochesSpots.GIN_TEST.feet();
		Vec3 arena = council
				? LasNochesStage.floor(level, line.x, line.z + 12.0, LasNochesSpots.GIN_TEST.y())
				: place;

		// Gin leaves his spot for the fight and comes back afterwards: removed here, re-placed in end()
		AcademyWorld.remove(player, t -> "arr_gin".equals(t));

		UUID fighter = player.getUUID();
		// The hooks look the player up by UUID each time, so a player who has logged out gets no
		// callback.
		ArrancarBosses.Fight fight = ArrancarBosses.spawn(level, arena, "gin", player, new ArrancarBosses.Hooks() {
			@Override
			public void onDefeated(ArrancarBosses.Fight f) {
				ServerPlayer p = level.getServer().getPlayerList().getPlayer(fighter);
				if (p != null)
					end(p, true);
			}

			/**
			 * The player going down ends the bout as failed, a tick later.
			 */
			@Override
			public boolean onTargetDowned(ArrancarBosses.Fight f) {
				ServerPlayer p = level.getServer().getPlayerList().getPlayer(fighter);
				// This only handles the downing while the bout is still registered. The end waits
				// one tick.
				if (p == null || !BOUTS.containsKey(fighter))
					return false;
				ArrancarArc.later(p, 1, q -> end(q, false));
				return true;
			}
		});
		if (fight == null) {
			// no boss, no test: Gin goes back where he stood
			place(player, level, place, yaw);
			return;
		}
		// The bout is stored before the teleport and awaitArena, so onTargetDowned already finds
		// it.
		BOUTS.put(fighter, new Bout(fight, place, yaw, council));
		if (council) {
			// the player starts twelve blocks north of the test line, the arena is the test line
			Vec3 spot = LasNochesStage.floor(level, line.x, line.z - 12.0, LasNochesSpots.GIN_TEST.y());
			// The start is 12 north of the test line and the boss 12 south, 24 blocks apart, which
			// keeps guardBouts from ending the bout at once. Motion and fall distance are cleared
			// so the teleport carries neither into the fight.
			player.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), 0, 0, false);
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0;
			fight.awaitArena(level, LasNochesSpots.GIN_TEST.pos());
		} else {
			// arena halfway between the player and Gin
			fight.awaitArena(level,
					BlockPos.containing((player.getX() + place.x) * 0.5, player.getY(), (player.getZ() + place.z) * 0.5));
		}
		StoryState state = StoryState.of(player);
		// Tries are counted only once the boss has spawned.
		state.add("arrancar_resurreccion.gin_tries", 1);

		player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.gin.start",
				"Bring Gin to half health.").withStyle(ChatFormatting.GOLD));

		// the test also releases the player's Resurreccion
		boolean resurreccion = releaseResurreccion(player);
		BleachcraftMod.LOGGER.info("Gin's test started for {} (Resurreccion {})",
				player.getGameProfile().name(), resurreccion ? "released" : "not released");
	}

	/**
	 * Releases the player's Resurreccion: fills the mode meter to 500 if it's lower and presses awaken for the
	 * first Resurreccion the player has. True when one is active or transforming afterwards.
	 */
	public static boolean releaseResurreccion(ServerPlayer player) {
		boolean lobos = LosLobosResurreccionServer.handlesPlayer(player);
		boolean pantera = PanteraResurreccionServer.handlesPlayer(player);
		boolean tiburon = TiburonResurreccionServer.handlesPlayer(player);
		boolean tigre = TigreResurreccionServer.handlesPlayer(player);
		boolean giralda = GiraldaResurreccionServer.handlesPlayer(player);
		boolean murcielago = MurcielagoResurreccionServer.handlesPlayer(player);
		// A player no Resurreccion handles is left untouched, meter included.
		if (!lobos && !pantera && !tiburon && !tigre && !giralda && !murcielago)
			return false;
		if (released(player))
			return true;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return false;
		// The meter is only raised, never lowered, and is synced only when it changes.
		if (vars.ModeMeter < 500) {
			vars.ModeMeter = 500;
			vars.syncPlayerVariables(player);
		}
		// Only the first matching Resurreccion in this order is awakened.
		if (lobos)
			LosLobosResurreccionServer.onAwakenPressed(player);
		else if (pantera)
			PanteraResurreccionServer.onAwakenPressed(player);
		else if (tiburon)
			TiburonResurreccionServer.onAwakenPressed(player);
		else if (tigre)
			TigreResurreccionServer.onAwakenPressed(player);
		else if (giralda)
			GiraldaResurreccionServer.onAwakenPressed(player);
		else
			MurcielagoResurreccionServer.onAwakenPressed(player);
		// This checks again because pressing awaken need not start a mode.
		return released(player);
	}

	/** True once the player has any Resurreccion mode active or transforming. */
	private static boolean released(ServerPlayer player) {
		return LosLobosResurreccionServer.isActive(player) || LosLobosResurreccionServer.isTransforming(player)
				|| PanteraResurreccionServer.isActive(player) || PanteraResurreccionServer.isTransforming(player)
				|| TiburonResurreccionServer.isActive(player) || TiburonResurreccionServer.isTransforming(player)
				|| TigreResurreccionServer.isActive(player) || TigreResurreccionServer.isTransforming(player)
				|| GiraldaResurreccionServer.isActive(player) || GiraldaResurreccionServer.isTransforming(player)
				|| MurcielagoResurreccionServer.isActive(player) || MurcielagoResurreccionServer.isTransforming(player);
	}

	/**
	 * Ends the bout, refills the player, records a win, and in Hueco Mundo puts Gin back with the matching dialogue.
	 */
	static void end(ServerPlayer player, boolean passed) {
		// Removing first makes end() run once per bout. A second call, for example from onDefeated
		// and guardBouts in the same tick, finds no bout and returns.
		Bout bout = BOUTS.remove(player.getUUID());
		if (bout == null)
			return;
		bout.fight().dismiss();
		// top the player up after the fight
		Tournament.refill(player);

		if (passed) {
			// only a win sets the flag and advances the quest
			StoryState state = StoryState.of(player);
			state.setFlag("arrancar_resurreccion.gin_passed", true);
			QuestService.onInteract(player, "arrancar.gin_passed");
			BleachcraftMod.LOGGER.info("Gin's test won by {}", player.getGameProfile().name());
		}

		// Outside Hueco Mundo Gin is not placed again here.
		if (!(player.level() instanceof ServerLevel level) || !BleachDimensions.HUECO_MUNDO.equals(level.dimension()))
			return;
		// Gin comes back where the test started
		Vec3 spot = bout.spot();
		float yaw = bout.yaw();
		// The council placement also needs the stage still present now.
		if (bout.council() && councilRoom(level)) {
			// in the council room he appears a step beside the player, facing them
			Vec3 c = player.position();
			// He stands 2.5 blocks east and 1.5 south of the player, on the stage floor near the
			// player's height.
			spot = LasNochesStage.floor(level, c.x + 2.5, c.z + 1.5, (int) Math.floor(c.y));
			yaw = (float) (Math.toDegrees(Math.atan2(c.z - spot.z, c.x - spot.x)) - 90);
		}
		HumanNpcEntity gin = place(player, level, spot, yaw);
		// passed -> "stopped"; failed -> "try_again"
		String start = passed ? "stopped" : "try_again";
		// The dialogue opens 25 ticks later and looks Gin up again then, so it gets null if he is
		// gone by that time.
		if (gin != null)
			ArrancarArc.later(player, 25,
					q -> Dialogues.open(q, "arrancar_gin", gin(q), Dialogues.Options.DEFAULT.startAt(start)));
	}

	/**
	 * Gin leaves the scene; his NPC and marker are removed.
	 */
	static void leave(ServerPlayer player, HumanNpcEntity gin) {
		// The NPC is removed two ticks after leave starts.
		if (gin.isAlive())
			StoryNpcPlacement.leave(gin);
		ArrancarArc.later(player, 2, q -> AcademyWorld.remove(q, t -> "arr_gin".equals(t)));
		QuestMarkers.clear(StoryState.of(player), "arrancar.gin");
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// On logout the boss is dismissed without end(), so there is no refill, no win and no
		// re-placed Gin. The try stays counted.
		Bout gone = BOUTS.remove(player.getUUID());
		if (gone != null)
			gone.fight().dismiss();
	}

	/**
	 * Ends bouts whose player is gone, whose boss died, or whose player left the boss's level or range.
	 */
	static void guardBouts(MinecraftServer server) {
		// end() removes entries inside this loop, so it walks over a fixed copy of the keys.
		for (UUID uuid : List.copyOf(BOUTS.keySet())) {
			ServerPlayer player = server.getPlayerList().getPlayer(uuid);
			Bout bout = BOUTS.get(uuid);
			if (player == null || bout == null) {
				// player gone: drop the bout
				if (bout != null)
					bout.fight().dismiss();
				BOUTS.remove(uuid);
				continue;
			}
			Mob boss = bout.fight().boss();
			// This uses full 3D distance, unlike the horizontal checks used for placement.
			if (!boss.isAlive() || player.level() != boss.level() || player.distanceTo(boss) > APPEAR_RANGE) {
				player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.arrancar.gin.left",
						"The test is off. Talk to Gin to try again.").withStyle(ChatFormatting.GRAY));
				end(player, false);
			}
		}
	}

	/** Whether the player is in Gin's test. */
	public static boolean fighting(ServerPlayer player) {
		return player != null && BOUTS.containsKey(player.getUUID());
	}

	/** The boss of this player's bout; null when there's no bout. */
	public static @Nullable Mob boss(ServerPlayer player) {
		Bout bout = player == null ? null : BOUTS.get(player.getUUID());
		return bout == null ? null : bout.fight().boss();
	}

	/** Ends the player's bout as won; false when there's none. */
	public static boolean qaWin(ServerPlayer player) {
		if (!BOUTS.containsKey(player.getUUID())) return false;
		end(player, true);
		return true;
	}
}
