package net.mcreator.bleachcraft.story.silbern;

import java.util.List;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.trainee.TraineeService;
import net.mcreator.bleachcraft.story.trainee.TraineeWorld;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/**
 * NPCs that live at fixed spots in Silbern once a quincy player has finished the trainee term. Each is placed for that
 * player when its chunk is loaded or starts being watched, unless it is already there.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernResidents {

    private SilbernResidents() {}

    record Resident(String npc, SilbernSpots.Spot spot, Predicate<StoryState> also) {}
    private static final Predicate<StoryState> ANY = s -> true;

    static final List<Resident> RESIDENTS = List.of(
        new Resident("quilge", SilbernSpots.QUILGE_HALL, ANY),
        new Resident("askin", SilbernSpots.ASKIN_DOOR, ANY),
        new Resident("bazz_b", SilbernSpots.BAZZ_B_COURT, ANY),
        new Resident("brandt", SilbernSpots.BRANDT_FORUM, ANY),
        new Resident("bambietta", SilbernSpots.BAMBIETTA_NORTH, ANY),
        new Resident("liltotto", SilbernSpots.LILTOTTO_NORTH, ANY),
        new Resident("candice", SilbernSpots.CANDICE_EAST, ANY),
        new Resident("mila", SilbernSpots.MILA_HOUSE, ANY),
        new Resident("tobias", SilbernSpots.TOBIAS_INN, ANY),
        new Resident("rhea", SilbernSpots.RHEA_GATE, s -> s.flag("quincy_trainee.rhea_saved")));

    static boolean afterTerm(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        // A skipped term does not count as finished, even with the done flag set.
        return TraineeService.quincy(player) && state.flag("quincy_trainee.done") && !state.flag("quincy_trainee.skipped");
    }

    /** Places every resident whose chunk is loaded, for a player in Silbern after the term. */
    public static void ensure(ServerPlayer player) {
        // Only loaded chunks are checked, so this call never loads a chunk.
        if (player == null || !(player.level() instanceof ServerLevel level)
            || !level.dimension().equals(BleachDimensions.SILBERN) || !afterTerm(player)) return;

        StoryState state = StoryState.of(player);
        for (Resident resident : RESIDENTS)
            if (SilbernSpots.loaded(level, resident.spot())) place(player, level, resident, state);
    }

    private static void place(ServerPlayer player, ServerLevel level, Resident resident, StoryState state) {
        // Each resident is placed once per player; a resident the player already has is left
        // alone.
        if (!resident.also().test(state) || TraineeWorld.has(player, resident.npc())) return;
        Vec3 at = SilbernSpots.feet(level, resident.spot());
        if (at == null) return; // no standing space at it yet: the next watch of the chunk tries again
        // A null result from placing means nothing was placed and nothing is logged.
        if (TraineeWorld.place(player, level, resident.npc(), at, resident.spot().yaw()) != null)
            BleachcraftMod.LOGGER.info("Silbern resident {} placed for {} at {}",
                resident.npc(), player.getGameProfile().name(), resident.spot());
    }

    /** When a player starts watching a chunk holding a resident's spot, places that resident on the next server task. */
    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        ServerLevel level = event.getLevel();
        if (!level.dimension().equals(BleachDimensions.SILBERN)) return;
        ChunkPos pos = event.getPos();
        for (Resident resident : RESIDENTS) {
            // Block x/z is shifted by 4 to give the chunk holding the spot.
            if (resident.spot().x() >> 4 != pos.x() || resident.spot().z() >> 4 != pos.z()) continue;
            ServerPlayer player = event.getPlayer();
            // Run later on the server thread; by then the player may have died or left, so both
            // are checked again.
            level.getServer().execute(() -> { if (player.isAlive() && player.level() == level && afterTerm(player)) place(player, level, resident, StoryState.of(player)); });
        }
    }

}
