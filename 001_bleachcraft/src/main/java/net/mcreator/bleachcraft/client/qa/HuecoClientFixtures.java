/*
 * On each server tick while `bleachcraft.huecoClientFixtures` is set, the server is checked to be
 * integrated, in the exact configured world, with exactly one player. When that player stands
 * within 0.2 blocks of the configured camera in Hueco Mundo, they are made a creative, flying
 * Arrancar and moved 7 blocks ahead at ground height. A Garganta is then opened through
 * `GargantaTravelService`, the resulting portal is fetched through its private lookup, and the
 * player is teleported back to the camera. Afterwards the fixture counts ticks, takes snapshots at
 * ticks 1, 5, 20, 60 and 120, and at tick 120 checks that the opening is still enterable. All
 * results go into the static `report` map, which is rewritten to the configured file; any
 * exception marks the fixture done and failed.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.portal.GargantaTravelGeometry;
import net.mcreator.bleachcraft.portal.GargantaTravelService;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Isolated-world fixture for the Garganta scenery capture. It opens a real
/// Garganta through `GargantaTravelService` once the single integrated player
/// stands at the configured camera in Hueco Mundo, then reports on the opening
/// over the following ticks. It only runs in the configured, expected world.
@EventBusSubscriber(modid = "bleachcraft")
public final class HuecoClientFixtures {
    /**
     * Set once the fixture has passed or failed, after which it never acts again.
     */
    private static boolean done;
    /**
     * Null until staging succeeds; once set, each tick observes the opening instead of staging it.
     */
    private static DimensionalPortalEntity opening;
    private static int openingTicks;
    private static final List<Map<String, Object>> snapshots = new ArrayList<>();
    /**
     * Kept so snapshots can check that the player still uses the same variables object the opening
     * was cast with.
     */
    private static Object openingCharacter;
    private static final Map<String, Object> report = new LinkedHashMap<>();

    private HuecoClientFixtures() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (done || !Boolean.getBoolean("bleachcraft.huecoClientFixtures")) {
            return;
        }
        MinecraftServer server = event.getServer();
        try {
            if (server.isDedicatedServer()) {
                throw new IllegalStateException("Garganta scenery refuses dedicated servers");
            }
            String world = System.getProperty("bleachcraft.huecoClientFixtureWorld", "");
            if (world.isBlank()) {
                throw new IllegalStateException("Missing exact isolated fixture world path");
            }
            Path expected = Path.of(world).toAbsolutePath().normalize();
            Path actual = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            if (!actual.equals(expected)) {
                throw new IllegalStateException("Refusing Garganta fixture in unexpected world: " + actual);
            }
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            // No player has joined yet, so the fixture waits.
            if (players.isEmpty()) {
                return;
            }
            if (players.size() != 1) {
                throw new IllegalStateException("Garganta fixture requires exactly one integrated player");
            }
            ServerPlayer player = players.getFirst();
            if (opening != null) {
                openingTicks++;
                if (openingTicks == 1 || openingTicks == 5 || openingTicks == 20
                        || openingTicks == 60 || openingTicks == 120) {
                    snapshots.add(snapshot(player));
                    report.put("opening_snapshots", snapshots);
                    write();
                }
                // Only tick 120 goes on to the final check; earlier ticks just snapshot or wait.
                if (openingTicks != 120) {
                    return;
                }
                if (opening.isRemoved() || !opening.isEnterable()) {
                    throw new IllegalStateException("Real Garganta did not remain open for the scenery capture");
                }
                report.put("status", "passed");
                report.put("observed_open_ticks", openingTicks);
                report.put("portal_ticks", opening.tickCount);
                report.put("portal_registered_after_settle",
                        player.level().getEntity(opening.getUUID()) == opening);
                report.put("player_spectator", player.isSpectator());
                write();
                done = true;
                return;
            }
            double x = number("X", 0);
            // With no properties set, the camera is at (0, 94, 0).
            double y = number("Y", 94);
            double z = number("Z", 0);
            if (!player.level().dimension().equals(BleachDimensions.HUECO_MUNDO)
                    || player.position().distanceToSqr(x, y, z) > 0.04) {
                return;
            }
            float yaw = (float) number("Yaw", 0);
            float pitch = (float) number("Pitch", 12);
            Vec3 camera = new Vec3(x, y, z);
            double angle = Math.toRadians(yaw);
            // The forward direction is a horizontal unit vector from the yaw: yaw 0 gives (0, 0,
            // 1) and yaw 90 gives (-1, 0, 0). The caster stands 7 blocks along it at `GroundY`,
            // which defaults to 2 below the camera. A camera at (0, 94, 0) with yaw 0 puts the
            // caster at (0, 92, 7).
            Vec3 forward = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            Vec3 caster = new Vec3(x, number("GroundY", y - 2), z).add(forward.scale(7));
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // The race, rank and stage are written and synced before `tryOpen` runs.
            var vars = BleachcraftModVariables.get(player);
            vars.Race = "Arrancar";
            vars.Rank = "Arrancar";
            vars.ArrancarStage = 1.0;
            vars.CombatTicks = 0.0;
            openingCharacter = vars;
            vars.syncPlayerVariables(player);
            player.setHealth(player.getMaxHealth());
            player.setPos(caster);
            player.setYRot(yaw);
            // The caster faces level along the yaw while opening; the configured pitch is only
            // restored with the camera.
            player.setXRot(0);
            // The `finally` block returns the player to the camera even when opening fails. If
            // that teleport fails, its exception replaces the original one.
            try {
                if (!GargantaTravelService.tryOpen(player)) {
                    throw new IllegalStateException("Production Garganta opening was rejected");
                }
                // `activePortal` is private, so it is called by reflection with the server and the
                // caster's UUID.
                Method lookup = GargantaTravelService.class.getDeclaredMethod(
                        "activePortal", MinecraftServer.class, UUID.class);
                if (!lookup.trySetAccessible()) {
                    throw new IllegalStateException("Cannot inspect the QA opening");
                }
                opening = (DimensionalPortalEntity) lookup.invoke(null, server, player.getUUID());
                // The opening must exist, be a Garganta, and name this player as its caster.
                if (opening == null || opening.getPortalType() != PortalType.GARGANTA
                        || !player.getUUID().equals(opening.getCasterUUID())) {
                    throw new IllegalStateException("Production service did not retain its caster-owned opening");
                }
            } finally {
                if (!player.teleportTo(player.level(), camera.x, camera.y, camera.z,
                        Set.of(), yaw, pitch, true)) {
                    throw new IllegalStateException("Unable to restore the fixture camera");
                }
                player.setDeltaMovement(Vec3.ZERO);
            }
            report.put("status", "staged");
            report.put("world", actual.toString());
            report.put("camera", List.of(x, y, z, yaw, pitch));
            report.put("portal", List.of(opening.getX(), opening.getY(), opening.getZ()));
            report.put("portal_uuid", opening.getUUID().toString());
            report.put("portal_registered_same_tick",
                    player.level().getEntity(opening.getUUID()) == opening);
            report.put("factory", "GargantaTravelService.tryOpen");
            report.put("limitation",
                    "Scenery validates the real opening model/animation; traversal is covered by the separate server audit.");
            write();
            BleachcraftMod.LOGGER.info("Hueco Garganta scenery fixture staged at {}", opening.position());
        } catch (Exception error) {
            done = true;
            report.put("status", "failed");
            report.put("failure", error.toString());
            try {
                write();
            } catch (Exception secondary) {
                error.addSuppressed(secondary);
            }
            BleachcraftMod.LOGGER.error("Hueco Garganta scenery fixture failed", error);
        }
    }

    private static double number(String suffix, double fallback) {
        // `parseDouble` accepts "NaN" and "Infinity", which the check below rejects. Unparsable
        // text throws, and the tick's catch records it as a failure.
        double value = Double.parseDouble(System.getProperty(
                "bleachcraft.huecoClientFixture" + suffix, Double.toString(fallback)));
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Nonfinite fixture coordinate");
        }
        return value;
    }

    private static Map<String, Object> snapshot(ServerPlayer player) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        var vars = BleachcraftModVariables.get(player);
        EntityDimensions body = GargantaTravelGeometry.dimensions(player);
        result.put("fixture_ticks", openingTicks);
        result.put("portal_ticks", opening.tickCount);
        result.put("portal_removed", opening.isRemoved());
        result.put("removal_reason", String.valueOf(opening.getRemovalReason()));
        result.put("enterable", opening.isEnterable());
        result.put("service_owns_opening", GargantaTravelService.ownsOpening(opening));
        result.put("portal_position", opening.position().toString());
        result.put("player_position", player.position().toString());
        result.put("portal_type", opening.getPortalType().toString());
        result.put("portal_alpha", opening.getRenderAlpha(0));
        // `>> 4` turns block coordinates into chunk coordinates. `getChunkNow` returns a chunk
        // only if it is already fully loaded, without loading it.
        result.put("source_chunk_full", player.level().getChunkSource().getChunkNow(
                opening.blockPosition().getX() >> 4, opening.blockPosition().getZ() >> 4) != null);
        result.put("source_entity_ticking", player.level().isPositionEntityTicking(opening.blockPosition()));
        result.put("registered_uuid", player.level().getEntityInAnyDimension(opening.getUUID()) == opening);
        result.put("player_dimension", player.level().dimension().identifier().toString());
        result.put("player_spectator", player.isSpectator());
        result.put("player_alive", player.isAlive());
        result.put("race", vars.Race);
        result.put("rank", vars.Rank);
        result.put("combat", vars.CombatTicks);
        // Compares object identity with the variables captured when the opening was staged.
        result.put("same_character", vars == openingCharacter);
        result.put("body", List.of(body.width(), body.height()));
        result.put("slot",
                CharacterSlotsSavedData.get(player.level()).getOrCreate(player.getUUID()).activeSlot());
        return result;
    }

    private static void write() throws Exception {
        String configured = System.getProperty("bleachcraft.huecoClientFixtureOutput", "");
        // Without this property every write throws. In the failure path that error is attached to
        // the original exception as a suppressed one.
        if (configured.isBlank()) {
            throw new IllegalStateException("Missing explicit fixture report path");
        }
        Path output = Path.of(configured).toAbsolutePath().normalize();
        Files.createDirectories(output.getParent());
        Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
    }
}
