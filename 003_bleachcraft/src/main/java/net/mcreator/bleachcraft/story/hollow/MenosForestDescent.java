package net.mcreator.bleachcraft.story.hollow;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.entity.HuecoSpawnPlacement;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.TutorialCuePayload;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Takes players who stand at a Menos Forest entrance in Hueco Mundo, and whom
 * the Forest wants, down to that entrance's landing behind a fade.
 *
 * The take-in only starts the fade and waits for the landing's chunks to load
 * ({@link #takeIn}); the player is delivered once they are ({@link #arrive}).
 * The landing is a suggestion: {@link #spot} looks for a dry floor in the
 * Forest that fits the player's body near it.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class MenosForestDescent {
	/**
	 * How often, in server ticks, the take-in is considered.
	 */
	static final int INTERVAL = 20;
	/**
	 * How close to the mouth (horizontally) counts as at the ride.
	 */
	static final double RANGE = 20.0;
	/**
	 * How far below the mouth the body may still stand.
	 */
	static final double BELOW = 6.0;
	/**
	 * How far above the mouth the body may still stand.
	 */
	static final double ABOVE = 24.0;
	/**
	 * The horizontal distance from a spent mouth past which it may take the body in again.
	 */
	static final double REARM = 48.0;
	/**
	 * Ticks of the fade out at the take-in.
	 */
	static final int FADE_OUT = 12;
	/**
	 * Longest the faded screen is held while waiting for the landing.
	 */
	static final int FADE_HOLD_MAX = 200;
	/**
	 * Ticks of the fade back in.
	 */
	static final int FADE_IN = 24;
	/**
	 * Ticks the screen is held after arrival before fading back in.
	 */
	static final int ARRIVAL_HOLD = 6;
	/**
	 * Steps along the ride, from the landing outward, at which a spot is looked for.
	 */
	static final int[] ALONG = {0, 8, 16, 24, 32};
	/**
	 * Steps sideways off the ride tried at each step along it.
	 */
	static final int[] ACROSS = {0, -10, 10};
	/**
	 * How far a floor's height may be from the landing's.
	 */
	static final int FLOOR_SPAN = 20;
	/**
	 * Cap on the landing body's half-width.
	 */
	static final double BODY_HALF_WIDTH = 3.0;

	private MenosForestDescent() {
	}

	/**
	 * Players between the start of the take-in and their arrival at the landing.
	 */
	private static final Set<UUID> FADING = ConcurrentHashMap.newKeySet();

	/** The mouth each player was last taken in at. */
	private static final Map<UUID, BlockPos> TAKEN = new ConcurrentHashMap<>();

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// The overworld clock paces this for every dimension, so all players are checked on the
		// same tick, once every INTERVAL ticks.
		if (server.overworld().getGameTime() % INTERVAL != 0) {
			return;
		}

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// One player's failure is logged and skipped so the rest of the list is still handled
			// this tick.
			try {
				tick(player);
			} catch (RuntimeException e) {
				BleachcraftMod.LOGGER.warn("Menos Forest descent for {} failed", player.getGameProfile().name(), e);
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Both sets are keyed by UUID and would otherwise keep a player who left mid-fade marked
		// as fading on the next login.
		FADING.remove(event.getEntity().getUUID());
		TAKEN.remove(event.getEntity().getUUID());
	}

	static void tick(ServerPlayer player) {
		UUID id = player.getUUID();
		// A player whose fade is running is left alone until the preload callback clears the mark,
		// so a second take-in cannot start.
		if (FADING.contains(id)) {
			return;
		}
		if (!(player.level() instanceof ServerLevel hueco) || !hueco.dimension().equals(BleachDimensions.HUECO_MUNDO)) {
			// Out of Hueco Mundo: forget the spent mouth.
			TAKEN.remove(id);
			return;
		}
		// Never take a body that is dead, spectating or in a fight.
		if (!player.isAlive() || player.isSpectator() || Tournament.inBout(player)
				|| AizenTrial.inFight(player)) {
			return;
		}
		// Already in the Forest: nothing to take it to.
		if (hueco.getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST)) {
			return;
		}
		MenosForestEntrances.Entrance entrance = MenosForestEntrances.nearest(hueco, player.getX(), player.getZ());
		if (entrance == null) {
			return;
		}
		BlockPos taken = TAKEN.get(id);
		if (taken != null) {
			// One take-in per mouth until the body has walked more than REARM away from it.
			if (taken.equals(entrance.mouth())
					&& !(horizontal(entrance.mouth(), player.getX(), player.getZ()) > REARM)) {
				return;
			}
			// A different nearest mouth, or one walked far enough from, clears the spent mark
			// before the range check.
			TAKEN.remove(id);
		}
		if (!atMouth(entrance, player.getX(), player.getY(), player.getZ())) {
			return;
		}
		if (!wanted(player)) {
			return;
		}
		takeIn(player, hueco, entrance);
	}

	/**
	 * Whether the Forest is among the player's open hollow prey targets.
	 */
	public static boolean wanted(ServerPlayer player) {
		return HollowPreySpawner.openTargets(player).contains("gillian_forest");
	}

	/**
	 * Whether the position is within RANGE of the mouth horizontally and
	 * between BELOW under and ABOVE over it.
	 */
	static boolean atMouth(MenosForestEntrances.Entrance entrance, double x, double y, double z) {
		BlockPos mouth = entrance.mouth();
		return horizontal(mouth, x, z) <= RANGE
				&& y >= mouth.getY() - BELOW
				&& y <= mouth.getY() + ABOVE;
	}

	/**
	 * Start the take-in: fade the screen out, then deliver the player once the
	 * landing's chunks are loaded, and fade back in.
	 */
	static void takeIn(ServerPlayer player, ServerLevel hueco, MenosForestEntrances.Entrance entrance) {
		UUID id = player.getUUID();
		// FADING and TAKEN are set before anything is sent, so the next tick sees the player as
		// taken even if the wait runs long.
		FADING.add(id);
		TAKEN.put(id, entrance.mouth());

		// The hold is FADE_HOLD_MAX because the wait for chunks is unknown; the arrival fade
		// below, with no fade out, ends it early.
		PacketDistributor.sendToPlayer(player, TutorialCuePayload.fade(FADE_OUT, FADE_HOLD_MAX, FADE_IN));

		SitePreload.afterLoaded(player, hueco, entrance.landing(), 14, landed -> {
			try {
				arrive(landed, hueco, entrance);
			} finally {
				FADING.remove(landed.getUUID());
				// Always give the screen back, even when the arrival failed.
				PacketDistributor.sendToPlayer(landed, TutorialCuePayload.fade(0, ARRIVAL_HOLD, FADE_IN));
			}
		});
	}

	/**
	 * Deliver the player to a clear spot near the landing, facing along the
	 * ride, or onto the landing itself when no spot is found.
	 */
	static void arrive(ServerPlayer player, ServerLevel hueco, MenosForestEntrances.Entrance entrance) {
		if (!player.isAlive() || player.level() != hueco) {
			// Died or left the level during the wait: nothing to deliver.
			return;
		}
		BlockPos site = entrance.landing();
		// Unit vector from mouth to landing, the ride's direction; e.g. mouth (0,_,0), landing
		// (30,_,40) gives span 50 and (0.6, 0.8).
		double dx = site.getX() - entrance.mouth().getX();
		double dz = site.getZ() - entrance.mouth().getZ();
		// The floor on span keeps a landing directly under its mouth from dividing by zero; the
		// direction is then (0, 0).
		double span = Math.max(1.0E-6, Math.hypot(dx, dz));
		dx /= span;
		dz /= span;

		Vec3 feet = spot(player, hueco, site, dx, dz);
		if (feet == null) {
			// Make sure the landing's chunk is there before standing on it.
			hueco.getChunk(site);
			feet = Vec3.atBottomCenterOf(site);
			BleachcraftMod.LOGGER.warn(
					"Menos Forest descent: no clear spot for {} by {}, the landing itself",
					player.getGameProfile().name(), site.toShortString());
		}
		// atan2 measures from +x while a yaw of 0 looks along +z, hence the 90 degree shift; (0.6,
		// 0.8) gives about -36.9.
		float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		player.teleportTo(hueco, feet.x, feet.y, feet.z, Set.of(), yaw, 0.0f, true);
		player.setDeltaMovement(Vec3.ZERO);
		// Zeroing motion and fall distance keeps the teleport from carrying speed or fall damage
		// into the landing.
		player.fallDistance = 0.0;
		BleachcraftMod.LOGGER.info("Menos Forest descent: {} taken in at {}",
				player.getGameProfile().name(), BlockPos.containing(feet).toShortString());
		// Recorded only after a delivered arrival; an early return above skips it.
		HollowPreySpawner.markForest(player);
	}

	/**
	 * A floor in the Forest near the landing that the player's body fits on
	 * dry, tried along the ride and sideways off it; {@code null} when none is found.
	 */
	static @Nullable Vec3 spot(ServerPlayer player, ServerLevel hueco, BlockPos site, double dx, double dz) {
		AABB hitbox = body(player);
		Vec3 feet = player.position();

		for (int along : ALONG) {
			for (int across : ACROSS) {
				// Probes step forward by along and sideways by across along the perpendicular
				// (-dz, dx), starting two blocks above the landing; e.g. along 8, across 10 on
				// (0.6, 0.8) is offset (-3.2, 6.2).
				BlockPos block = BlockPos.containing(
						site.getX() + 0.5 + dx * along - dz * across,
						site.getY() + 2,
						site.getZ() + 0.5 + dz * along + dx * across);
				// The body box is moved from the player's current feet to the probe so its shape
				// is kept and only its position changes.
				AABB at = hitbox.move(Vec3.atBottomCenterOf(block).subtract(feet));
				// Only a footprint whose chunks are loaded can be tested.
				if (!HuecoSpawnPlacement.footprintLoaded(hueco, at)) {
					continue;
				}

				// A dry, clear Forest floor within FLOOR_SPAN of the landing's height.
				BlockPos floor = HuecoSpawnPlacement.nearestFloor(hueco, block,
						p -> Math.abs(p.getY() - site.getY()) <= FLOOR_SPAN
								&& hueco.getBiome(p).is(HollowPrey.MENOS_FOREST)
								&& HuecoSpawnPlacement.dryBodyClear(hueco,
										hitbox.move(Vec3.atBottomCenterOf(p).subtract(feet))));
				if (floor != null) {
					return Vec3.atBottomCenterOf(floor);
				}
			}
		}
		return null;
	}

	/**
	 * The player's body for the landing: the hitbox, or, with a hollow form,
	 * a box standing on the feet sized to the form's extent, its half-width
	 * capped at BODY_HALF_WIDTH.
	 */
	public static AABB body(ServerPlayer player) {
		AABB hitbox = player.getBoundingBox();
		HollowForm game = HollowForms.resolve(player);
		if (game == null) {
			return hitbox;
		}
		HollowFormView.Extent extent = HollowFormView.extent(game);
		// The half-width never drops below the player's own hitbox and never exceeds
		// BODY_HALF_WIDTH, so a huge form still gets a testable box.
		double width = Math.clamp(extent.radius(), player.getBbWidth() * 0.5, BODY_HALF_WIDTH);
		// Height likewise never falls under the player's hitbox height.
		double height = Math.max(extent.height(), player.getBbHeight());
		Vec3 feet = player.position();
		return new AABB(feet.x - width, feet.y, feet.z - width,
				feet.x + width, feet.y + height, feet.z + width);
	}

	private static double horizontal(BlockPos pos, double x, double z) {
		// Measured to the block's centre, so a player standing on the mouth block reads as 0 away,
		// not about 0.7.
		return Math.hypot(pos.getX() + 0.5 - x, pos.getZ() + 0.5 - z);
	}
}
