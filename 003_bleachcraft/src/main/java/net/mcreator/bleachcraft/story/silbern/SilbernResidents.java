/*
 * Places the Silbern NPC residents separately for each player, only for a Quincy whose trainee
 * term is done and was not skipped. Two paths lead to the same place step: ensure walks every
 * resident whose chunk column is loaded, and the chunk-watch handler picks residents whose spot
 * lies in the newly watched chunk. The handler defers placement to the server thread. place tests
 * each resident's extra story condition, skips NPCs that TraineeWorld.has already reports for the
 * player, snaps the spot to standable ground and logs each successful placement.
 */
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
 * The residents of Silbern, placed per player through {@link TraineeWorld} once the Quincy
 * trainee term is done: when their spot's chunk is watched, or via {@link #ensure}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernResidents {
    private SilbernResidents() {
    }

    /** One NPC keeping to one spot, shown only while {@code also} holds. */
    record Resident(String npc, SilbernSpots.Spot spot, Predicate<StoryState> also) {
    }

    /**
     * Condition for residents shown whatever the story state.
     */
    private static final Predicate<StoryState> ANY = s -> true;

    /** All residents. {@code rhea} appears only once she was saved. */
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
        new Resident("rhea", SilbernSpots.RHEA_GATE, s -> s.flag("quincy_trainee.rhea_saved")),
        new Resident("arc6_haschwalth", SilbernSpots.COURTYARD_HASCHWALTH, ANY));

    /** A Quincy whose trainee term is done and was not skipped. */
    static boolean afterTerm(ServerPlayer player) {
        StoryState state = StoryState.of(player);
        return TraineeService.quincy(player)
            && state.flag("quincy_trainee.done") && !state.flag("quincy_trainee.skipped");
    }

    /**
     * Place every resident whose spot is in a loaded chunk of {@code player}'s world.
     */
    public static void ensure(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)
            || !level.dimension().equals(BleachDimensions.SILBERN) || !afterTerm(player)) {
            return;
        }
        // Read once and reused for every resident's condition test in the loop.
        StoryState state = StoryState.of(player);
        for (Resident resident : RESIDENTS) {
            if (SilbernSpots.loaded(level, resident.spot())) {
                place(player, level, resident, state);
            }
        }
    }

    private static void place(ServerPlayer player, ServerLevel level, Resident resident,
                              StoryState state) {
        // The story condition is tested before the world lookup: rhea stays out until the rescue
        // flag is set, and an NPC already reported for this player is not placed a second time.
        if (!resident.also().test(state) || TraineeWorld.has(player, resident.npc())) {
            return;
        }
        Vec3 at = SilbernSpots.feet(level, resident.spot());
        // Null means no standable block was found between FLOOR_TOP + 1 and SEARCH_TOP. The
        // resident is skipped, so a later chunk watch or ensure call tries again.
        if (at == null) {
            return;
        }
        if (TraineeWorld.place(player, level, resident.npc(), at, resident.spot().yaw()) != null) {
            BleachcraftMod.LOGGER.info("Silbern resident {} placed for {} at {}",
                resident.npc(), player.getGameProfile().name(), resident.spot());
        }
    }

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        ServerLevel level = event.getLevel();
        if (!level.dimension().equals(BleachDimensions.SILBERN)) {
            return;
        }
        ChunkPos pos = event.getPos();
        for (Resident resident : RESIDENTS) {
            // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
            // negatives: x = -55 gives chunk -4, not -3.
            if (resident.spot().x() >> 4 != pos.x() || resident.spot().z() >> 4 != pos.z()) {
                continue;
            }
            ServerPlayer player = event.getPlayer();
            // The handler itself never checks afterTerm. The deferred task checks that the player
            // is alive, still in this level and past the term when it runs, since any of these can
            // change before then.
            level.getServer().execute(() -> {
                if (player.isAlive() && player.level() == level && afterTerm(player)) {
                    place(player, level, resident, StoryState.of(player));
                }
            });
        }
    }
}
