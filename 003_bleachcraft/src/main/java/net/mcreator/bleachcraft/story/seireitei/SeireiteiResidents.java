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

/**
 * Seireitei residents, placed per player through AcademyWorld for Gotei members in Soul Society:
 * when a chunk near a Division or the academy is watched, or via ensure.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SeireiteiResidents {
    private SeireiteiResidents() {
    }

    /** One NPC keeping to one spot in the Seireitei. */
    record Resident(String npc, SeireiteiSpots.Spot spot) {
    }

    /**
     * Whether the player belongs to the Gotei: a shinigami who finished or graduated the academy,
     * or who never started it and has reached Level 5.
     */
    static boolean gotei(ServerPlayer player) {
        if (!AcademyService.shinigami(player)) {
            return false;
        }
        StoryState state = StoryState.of(player);
        // Done or graduated wins over the Level check, so a graduate below Level 5 still counts.
        if (state.flag("academy.done") || state.flag("academy.graduated")) {
            return true;
        }
        // A player who started the academy but has neither finished nor graduated is kept out
        // whatever their Level.
        return !state.flag("academy.started") && BleachcraftModVariables.get(player).Level >= 5;
    }

    /** The residents shown to one player. */
    static List<Resident> residents(ServerPlayer player) {
        // Rebuilt on each call from the player's flags and counters, so story changes show up at
        // the next placement.
        List<Resident> out = new ArrayList<>();
        if (!gotei(player)) {
            return out;
        }
        StoryState state = StoryState.of(player);
        boolean toshiro = AcademyWorld.has(player, "toshiro");
        // Every captain at their Division; the 10th is skipped when the player already has Toshiro.
        for (int squad = 1; squad <= 13; squad++) {
            // Skipping squad 10 stops a second Toshiro from being placed; AcademyWorld.has would
            // return early for him in place anyway.
            if (squad != 10 || !toshiro) {
                out.add(new Resident(Arc6Captains.id(squad), SeireiteiSpots.division(squad)));
            }
        }
        // Renji beside the 6th Division's centre...
        out.add(new Resident("renji", SeireiteiSpots.division(6).beside(2)));
        // ...and Isane beside the 4th's.
        out.add(new Resident("isane", SeireiteiSpots.ISANE));
        // Classmates and academy staff only after a graduation that was not skipped.
        if (state.flag("academy.graduated") && !state.flag("academy.skipped")) {
            // A counter outside 1 to 13, such as an unset or unchosen Division, places no
            // classmate, since division() would quietly fall back to the 1st.
            int tomoe = state.counter("academy.tomoe.division");
            int daichi = state.counter("academy.daichi.division");
            if (tomoe >= 1 && tomoe <= 13) {
                // Beside the centre of the Division she joined.
                out.add(new Resident("tomoe", SeireiteiSpots.division(tomoe).beside(-2)));
            }
            if (daichi >= 1 && daichi <= 13) {
                // A little further aside at the Division he joined.
                out.add(new Resident("daichi", SeireiteiSpots.division(daichi).beside(-4)));
            }
            // The academy staff at their campus spots.
            out.add(new Resident("onabara", academy("onabara")));
            out.add(new Resident("academy_gatekeeper", academy("academy_gatekeeper")));
            if (state.flag("academy.sena_saved")) {
                out.add(new Resident("sena", academy("sena")));
            }
        }
        return out;
    }

    /** An NPC's campus spot, turned into world coordinates around the academy yard. */
    static SeireiteiSpots.Spot academy(String npc) {
        SeireiteiSpots.Spot yard = SeireiteiSpots.ACADEMY;
        AcademyRules.Spot spot = AcademyRules.spot(npc);
        // Adding 0.5 starts from the yard block's centre; flooring turns the result back into a
        // block, so -3.2 becomes -4, not -3.
        double[] xz = AcademyRules.toWorld(yard.x() + 0.5, yard.z() + 0.5, yard.yaw(), spot.lx(), spot.lz());
        return new SeireiteiSpots.Spot(
            (int) Math.floor(xz[0]), (int) Math.floor(xz[1]), yard.yaw() + spot.yaw());
    }

    /**
     * Place every resident of {@code player} whose spot is in a loaded chunk.
     */
    public static void ensure(ServerPlayer player) {
        // Only Soul Society counts; any other dimension places nothing.
        if (player == null || !(player.level() instanceof ServerLevel level)
            || !level.dimension().equals(BleachDimensions.SOUL_SOCIETY)) {
            return;
        }
        for (Resident resident : residents(player)) {
            if (SeireiteiSpots.loaded(level, resident.spot())) {
                place(player, level, resident);
            }
        }
    }

    private static void place(ServerPlayer player, ServerLevel level, Resident resident) {
        // AcademyWorld.has stops a second copy of an NPC the player already has, so ensure and
        // chunk watches can repeat freely.
        if (AcademyWorld.has(player, resident.npc())) {
            return;
        }
        Vec3 at = SeireiteiSpots.feet(level, resident.spot());
        // Null means the column has no standable ground in the search band; the resident is left
        // out until the next try.
        if (at == null) {
            return;
        }
        // Only a non-null result is logged, so a refused placement leaves no log line.
        if (AcademyWorld.place(player, level, resident.npc(), at, resident.spot().yaw()) != null) {
            BleachcraftMod.LOGGER.info("Seireitei resident {} placed for {} at {}",
                resident.npc(), player.getGameProfile().name(), resident.spot());
        }
    }

    @SubscribeEvent
    public static void onChunkWatch(ChunkWatchEvent.Watch event) {
        ServerLevel level = event.getLevel();
        if (!level.dimension().equals(BleachDimensions.SOUL_SOCIETY)) {
            return;
        }
        ChunkPos pos = event.getPos();
        ServerPlayer player = event.getPlayer();
        // A cheap bound check first, so most watched chunks skip building the resident list.
        if (!anySpotIn(pos)) {
            return;
        }
        // Deferred to the server thread, re-checking that the player is still alive and here.
        level.getServer().execute(() -> {
            if (!player.isAlive() || player.level() != level) {
                return;
            }
            for (Resident resident : residents(player)) {
                // Only residents whose spot lies in exactly this chunk are placed; the three-chunk
                // test above only filters.
                if (resident.spot().x() >> 4 == pos.x()
                    && resident.spot().z() >> 4 == pos.z()) {
                    place(player, level, resident);
                }
            }
        });
    }

    /** Whether the chunk lies within three chunks of a Division centre or the academy. */
    private static boolean anySpotIn(ChunkPos pos) {
        for (int squad = 1; squad <= 13; squad++) {
            if (near(SeireiteiSpots.division(squad), pos)) {
                return true;
            }
        }
        return near(SeireiteiSpots.ACADEMY, pos);
    }

    private static boolean near(SeireiteiSpots.Spot spot, ChunkPos pos) {
        // Three chunks is up to about 48 to 63 blocks in each axis, depending on where the spot
        // sits in its chunk.
        return Math.abs((spot.x() >> 4) - pos.x()) <= 3
            && Math.abs((spot.z() >> 4) - pos.z()) <= 3;
    }
}
