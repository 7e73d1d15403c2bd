package net.mcreator.bleachcraft.story.seireitei;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyService;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Captains;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/// Who stands where in the Seireitei now.
/// Every captain keeps their division; Renji and Isane keep their post; the graduated
/// academy class keeps its place on the yard.
@EventBusSubscriber(modid = "bleachcraft")
public final class SeireiteiResidents {
	private SeireiteiResidents() {
	}

	record Resident(String npc, SeireiteiSpots.Spot spot) {
	}

	/// Whose Seireitei this is. Shinigami only — a Soul Society civilian has no barracks to keep.
	static boolean gotei(ServerPlayer player) {
		if (!AcademyService.shinigami(player))
			return false;
		StoryState state = StoryState.of(player);
		// && binds tighter than ||: a finished or graduated academy suffices, and a player who
		// never started it needs Level 5 or more. A started but unfinished academy never
		// qualifies.
		return state.flag("academy.done") || state.flag("academy.graduated") || !state.flag("academy.started")
				&& BleachcraftModVariables.get(player).Level >= 5;
	}

	/// The residents for [player]. The tenth division's captain is left out while the
	/// player already has Toshiro placed.
	static List<Resident> residents(ServerPlayer player) {
		List<Resident> out = new ArrayList<>();
		if (!gotei(player))
			return out;
		StoryState state = StoryState.of(player);
		boolean toshiro = AcademyWorld.has(player, "toshiro");
		for (int squad = 1; squad <= 13; squad++) {
			// Skipping captain 10 keeps a second Toshiro from being placed beside the one the
			// player already has.
			if (squad == 10 && toshiro)
				continue;
			out.add(new Resident(Arc6Captains.id(squad), SeireiteiSpots.division(squad)));
		}
		out.add(new Resident("renji", SeireiteiSpots.home("renji")));
		out.add(new Resident("isane", SeireiteiSpots.home("isane")));
		// Onabara and Sena appear only after a real graduation; a skipped academy gets captains,
		// Renji and Isane alone.
		if (!state.flag("academy.graduated") || state.flag("academy.skipped"))
			return out;
		out.add(new Resident("onabara", academy("onabara")));
		if (state.flag("academy.sena_saved"))
			out.add(new Resident("sena", academy("sena")));
		return out;
	}

	/// The classroom seat [npcId] sits in, re-rooted on the training yard.
	static SeireiteiSpots.Spot academy(String npcId) {
		SeireiteiSpots.Spot yard = SeireiteiSpots.ACADEMY;
		AcademyRules.Spot spot = AcademyRules.spot(npcId);
		// +0.5 centres the yard's block before the seat's local offset is applied; yaw adds the
		// yard's facing to the seat's.
		double[] xz = AcademyRules.toWorld(yard.x() + 0.5, yard.z() + 0.5, yard.yaw(), spot.lx(), spot.lz());
		// floor, not a cast, so negative coordinates round down to the block that holds them (-0.3
		// gives -1, not 0).
		return new SeireiteiSpots.Spot((int) Math.floor(xz[0]), (int) Math.floor(xz[1]), yard.yaw() + spot.yaw());
	}

	/// Puts every resident whose spot is loaded next to [player], skipping those already placed.
	public static void ensure(ServerPlayer player) {
		if (!(player != null && player.level() instanceof ServerLevel level
				&& level.dimension().equals(BleachDimensions.SOUL_SOCIETY)))
			return;
		// Runs before placement on every call, so a gatekeeper left from academy days is gone once
		// the player counts as Gotei.
		if (gotei(player))
			// The academy gatekeeper has no place in a Gotei member's Seireitei.
			AcademyWorld.remove(player, "academy_gatekeeper"::equals);
		for (Resident resident : residents(player))
			if (SeireiteiSpots.loaded(level, resident.spot()))
				place(player, level, resident);
	}

	private static void place(ServerPlayer player, ServerLevel level, Resident resident) {
		// AcademyWorld.has keeps repeated calls from ensure and onChunkWatch from placing the same
		// NPC twice.
		if (AcademyWorld.has(player, resident.npc()))
			return;
		var at = SeireiteiSpots.feet(level, resident.spot());
		// No standing place found: nothing is placed now, and the next ensure or chunk watch tries
		// again.
		if (at == null)
			return;
		if (AcademyWorld.place(player, level, resident.npc(), at, resident.spot().yaw()) != null)
			BleachcraftMod.LOGGER.info("Seireitei resident {} placed for {} at {}", resident.npc(),
					player.getGameProfile().name(), resident.spot());
	}

	/// Places the residents of a chunk as the player starts watching it, so they stand there
	/// when the player walks up on foot.
	@SubscribeEvent
	public static void onChunkWatch(ChunkWatchEvent.Watch event) {
		ServerLevel level = event.getLevel();
		if (!level.dimension().equals(BleachDimensions.SOUL_SOCIETY))
			return;
		ChunkPos pos = event.getPos();
		ServerPlayer player = event.getPlayer();
		// Cheap filter first, so most chunk watches schedule nothing.
		if (!anySpotIn(pos))
			return;
		// Deferred to a later server task; by then the player may have died or changed level,
		// hence the recheck.
		level.getServer().execute(() -> {
			if (!player.isAlive() || player.level() != level)
				return;
			for (Resident resident : residents(player))
				if (resident.spot().x() >> 4 == pos.x() && resident.spot().z() >> 4 == pos.z())
					place(player, level, resident);
		});
	}

	private static boolean anySpotIn(ChunkPos pos) {
		for (int squad = 1; squad <= 13; squad++)
			if (near(SeireiteiSpots.division(squad), pos))
				return true;
		// Homes sit two blocks from their division square and academy seats are laid out around
		// the yard, so a 3-chunk margin around these marks is taken to reach them.
		return near(SeireiteiSpots.ACADEMY, pos) || near(SeireiteiSpots.GATEKEEPER, pos);
	}

	private static boolean near(SeireiteiSpots.Spot spot, ChunkPos pos) {
		// Within 3 chunks on each axis, a 7×7-chunk square around the spot.
		return Math.abs((spot.x() >> 4) - pos.x()) <= 3 && Math.abs((spot.z() >> 4) - pos.z()) <= 3;
	}
}
