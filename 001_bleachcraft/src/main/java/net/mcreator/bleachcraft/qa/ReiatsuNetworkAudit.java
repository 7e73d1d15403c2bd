/*
 * Runs a two-client multiplayer audit on a dedicated server, but only when a system property
 * enables it, with all progress held in one static Run. On server start, prepare checks that the
 * session directory carries the expected marker file and that the server is offline, bound to
 * loopback and empty. It then builds a lit, mob-free platform. Each post-tick then advances a
 * phase string: await_players, drawn, sheathed, done. The phase moves on only when each client
 * writes a matching JSON acknowledgement under its own session folder. Every transition and the
 * final result rewrite server-audit.json, and any failure or the final pass halts the server.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuStyleIds;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-owned multiplayer convergence probe for the real presentation network. */
@EventBusSubscriber(modid = "bleachcraft")
public final class ReiatsuNetworkAudit {
    /**
     * Must equal the trimmed contents of the marker file in the session directory, or prepare
     * fails.
     */
    private static final String MARKER = "BleachCraft isolated Iris network audit v1";
    /**
     * These are the only names allowed on the server; the first is staged as index 0, the second
     * as index 1.
     */
    private static final List<String> PLAYERS = List.of("ReiatsuCyan", "ReiatsuMagenta");
    /**
     * Stays null unless the enabling property was set, so tick returns at once on ordinary
     * servers.
     */
    private static Run active;

    private ReiatsuNetworkAudit() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the JVM system property is the string "true".
        if (!Boolean.getBoolean("bleachcraft.reiatsuNetworkServer")) return;
        active = new Run(event.getServer());
        try {
            // A failure here goes to finish, which halts the server; if the session path was never
            // resolved, no report is written.
            active.prepare();
        } catch (Exception failure) {
            active.finish(failure);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The server identity check keeps a stale Run from driving a different server instance.
        if (active == null || active.server != event.getServer()) return;
        try {
            active.tick();
        } catch (Exception failure) {
            active.finish(failure);
        }
    }

    private static final class Run {
        private final MinecraftServer server;
        /**
         * Start time for the overall timeout checked in tick.
         */
        private final long started = System.nanoTime();
        private Path session;
        private String phase = "starting";
        private boolean finished;
        /**
         * Server tick count at the last transition; tick uses it to make each phase last at least
         * 100 ticks.
         */
        private long phaseTick;
        /**
         * Insertion-ordered facts gathered along the run; write copies them into every report, so
         * the JSON keeps this order.
         */
        private final Map<String, Object> evidence = new LinkedHashMap<>();

        private Run(MinecraftServer server) {
            this.server = server;
        }

        private void prepare() throws Exception {
            // toRealPath throws if the directory does not exist, and session then stays null.
            session = Path.of(System.getProperty("bleachcraft.reiatsuNetworkSession", "")).toRealPath();
            require(Files.readString(session.resolve(".bleachcraft-iris-network-audit")).trim().equals(MARKER), "Missing network ownership marker");
            // The game directory must be the session's server subfolder, so the audit only runs
            // inside the prepared tree.
            require(FMLLoader.getCurrent().getGameDir().toRealPath().equals(session.resolve("server").toRealPath()), "Wrong dedicated QA directory");
            require(server.isDedicatedServer() && !server.usesAuthentication(), "Fixture requires an offline dedicated server");
            require("127.0.0.1".equals(server.getLocalIp()), "Fixture requires an explicit IPv4 loopback bind");
            require(server.getPlayerList().getPlayerCount() == 0, "Fixture starts with no players");

            ServerLevel level = server.overworld();
            level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            // Chunks -1..0 on both axes cover block coordinates -16..15, which contain the 13×13
            // platform; forcing them keeps it loaded while players are absent.
            for (int cx = -1; cx <= 0; cx++) for (int cz = -1; cz <= 0; cz++) {
                level.getChunk(cx, cz);
                level.setChunkForced(cx, cz, true);
            }
            // Smooth stone floor at y=199 with seven air layers (y=200..206) above it; flag 2
            // sends the change to clients without neighbour updates.
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
                level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
                for (int y = 200; y <= 206; y++) level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
            // Night time and clear weather give a fixed backdrop for the client-side checks.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 18000");
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "weather clear");
            evidence.put("dedicatedServer", true);
            evidence.put("loopback", server.getLocalIp());
            evidence.put("playerNames", PLAYERS);
            evidence.put("networkContract", "Normal appearance, player-variable, equipment and weapon-slot synchronization; no custom QA payloads");
            transition("await_players");
        }

        private void tick() throws Exception {
            if (finished) return;
            // 600_000_000_000 ns is 600 seconds, so the run fails after ten minutes whatever phase
            // it is in.
            require(System.nanoTime() - started < 600_000_000_000L, "Network shader audit timed out");
            // A connection under any other name fails the whole run.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                require(PLAYERS.contains(player.getScoreboardName()), "Unexpected player in marked QA server");
            }
            if (phase.equals("await_players")) {
                if (server.getPlayerList().getPlayerCount() != 2) return;
                for (String name : PLAYERS) {
                    // Each player must have existed for 40 ticks and have written ready.json; any
                    // missing condition just waits for a later tick.
                    if (player(name).tickCount < 40) return;
                    Path readyFile = session.resolve(name).resolve("audit").resolve("ready.json");
                    if (!Files.isRegularFile(readyFile)) return;
                    JsonObject ready = JsonParser.parseString(Files.readString(readyFile)).getAsJsonObject();
                    // The UUID check ties the readiness file to the player actually connected
                    // under that name.
                    require(ready.get("uuid").getAsString().equals(player(name).getUUID().toString())
                            && ready.get("localName").getAsString().equals(name)
                            && ready.get("status").getAsString().equals("ready"), "Invalid client readiness identity");
                }
                // Staging happens only after both players pass, so both draw their bows in the
                // same tick.
                for (String name : PLAYERS) stagePlayer(player(name), name.equals(PLAYERS.getFirst()) ? 0 : 1);
                transition("drawn");
                return;
            }
            // In done, the run waits for both clients to leave and only then records a pass.
            if (phase.equals("done")) {
                if (server.getPlayerList().getPlayerCount() == 0) {
                    evidence.put("bothRealClientsDisconnected", true);
                    finish(null);
                }
                return;
            }
            // From drawn onward, losing either player fails the run instead of waiting.
            require(server.getPlayerList().getPlayerCount() == 2, "Client disconnected before completing both phases");
            // Both actors are held still every tick so their positions stay fixed while the
            // clients check the scene.
            for (String name : PLAYERS) {
                ServerPlayer p = player(name);
                p.setDeltaMovement(Vec3.ZERO);
                p.setNoGravity(true);
            }
            // Example: after a transition at tick 500, acknowledgements are not read before tick
            // 600, even if the files already exist.
            if (server.getTickCount() - phaseTick < 100 || !bothAcknowledged(phase)) return;
            evidence.put(phase + "AcknowledgedByBoth", true);
            if (phase.equals("drawn")) {
                for (String name : PLAYERS) {
                    ServerPlayer p = player(name);
                    // The persistent key is cleared first, as in stagePlayer, so the toggle starts
                    // from the same state each time.
                    p.getPersistentData().remove("bc_sheath_cd_until");
                    WeaponDrawService.toggleWeapon(p);
                    require(BleachcraftModVariables.get(p).WeaponSheathed, "Server failed to sheathe bow");
                    require(BleachInventoryStorage.loadOrCreate(p).getWeaponSlot().is(BleachItems.BOW_SPIRIT_DEFAULT.get()), "Sheathed inventory lost bow");
                    // The weapon slot and menu changes are pushed explicitly so both clients see
                    // the sheathed state.
                    BleachNetwork.sendWeaponSlotToTrackingAndSelf(p);
                    p.inventoryMenu.broadcastChanges();
                }
                transition("sheathed");
            } else transition("done");
        }

        /**
         * Puts one player into a known state: creative flight, empty inventory, Quincy variables,
         * a completed character slot 0, a per-index reiatsu profile and a drawn bow. The player is
         * then placed facing the other actor.
         */
        private void stagePlayer(ServerPlayer player, int index) {
            ServerLevel level = server.overworld();
            player.setGameMode(GameType.CREATIVE);
            player.setInvulnerable(true);
            player.setNoGravity(true);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            player.getInventory().clearContent();
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            player.getInventory().setSelectedSlot(0);
            WeaponDrawStateManager.setSheathed(player.getUUID());
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            variables.Race = "Quincy";
            variables.Rank = "Human";
            variables.CharacterName = player.getScoreboardName();
            variables.BattleMode = false;
            variables.WeaponSheathed = true;
            // Variables are synced before the snapshot so slot 0 captures the Quincy values set
            // above.
            variables.syncPlayerVariables(player);
            CharacterSlotsSavedData slotsData = CharacterSlotsSavedData.get(level);
            CharacterSlotsSavedData.PlayerSlots slots = slotsData.getOrCreate(player.getUUID());
            slots.setSlot(0, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots.setActiveSlot(0);
            slotsData.markChanged();
            CharacterFlowService.close(player);
            // Index 0 gets 0x22DDEE and index 1 gets 0xEE33BB, so the clients can tell the two
            // players apart.
            int color = index == 0 ? 0x22DDEE : 0xEE33BB;
            AppearanceVariables appearance = AppearanceVariables.get(player);
            appearance.setReiatsuVisualProfile(ReiatsuVisualProfile.defaults().toBuilder()
                    .primaryColor(new ReiatsuColor(color)).layers(3)
                    .style(1, ReiatsuStyleIds.STARRY).style(2, ReiatsuStyleIds.NEBULA).style(3, ReiatsuStyleIds.ENERGY)
                    .light(true, 2.0, 8.0).glowRadius(1.2).build());
            appearance.syncAppearance(player);
            // The bow is stored in the weapon slot and saved before the toggle, which then draws
            // from this saved state.
            BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
            inventory.setWeaponSlot(new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get()));
            inventory.setOffhandWeaponSlot(ItemStack.EMPTY);
            BleachInventoryStorage.save(player, inventory);
            player.getPersistentData().remove("bc_sheath_cd_until");
            WeaponDrawService.toggleWeapon(player);
            // The draw must flip WeaponSheathed to false; if not, the run fails here.
            require(!variables.WeaponSheathed, "Server failed to draw Quincy bow");
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
            player.inventoryMenu.broadcastChanges();
            // Actors stand three blocks apart on the platform surface. Yaw -90 faces +X and 90
            // faces -X, so they face each other with a slight downward pitch.
            require(player.teleportTo(level, index == 0 ? -1.5 : 1.5, 200.0, 0.0, Set.of(), index == 0 ? -90.0F : 90.0F, 8.0F, true), "QA actor teleport failed");
            // Records the values the clients are expected to observe for this player.
            evidence.put(player.getScoreboardName(), Map.of("uuid", player.getUUID().toString(), "entityId", player.getId(), "primaryColor", color, "layers", 3, "styles", List.of("starry", "nebula", "energy"), "bow", "bleachcraft:bow_spirit_default"));
        }

        /**
         * Throws instead of returning null, so callers never handle a missing player themselves.
         */
        private ServerPlayer player(String name) {
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            require(player != null, "Missing real player: " + name);
            return player;
        }

        /**
         * Returns false while either file is missing; a present file whose status is not passed or
         * whose name differs throws and ends the run.
         */
        private boolean bothAcknowledged(String expectedPhase) throws Exception {
            for (String name : PLAYERS) {
                Path file = session.resolve(name).resolve("audit").resolve(expectedPhase + ".json");
                if (!Files.isRegularFile(file)) return false;
                JsonObject acknowledgement = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                require(acknowledgement.get("status").getAsString().equals("passed"), "Client phase did not pass: " + name);
                require(acknowledgement.get("localName").getAsString().equals(name), "Client acknowledgement identity differs");
            }
            return true;
        }

        /**
         * Each transition rewrites the report with status running, so the file always shows the
         * current phase.
         */
        private void transition(String next) throws Exception {
            phase = next;
            phaseTick = server.getTickCount();
            write("running", null);
            BleachcraftMod.LOGGER.info("Reiatsu multiplayer shader audit phase {}", phase);
        }

        /**
         * The finished flag makes this run once even if later ticks or handlers call it again; the
         * server halts whether the run passed or failed.
         */
        private void finish(Throwable failure) {
            if (finished) return;
            finished = true;
            String status = failure == null ? "passed" : "failed";
            try {
                write(status, failure);
            } catch (Exception reportFailure) {
                BleachcraftMod.LOGGER.error("Cannot write network shader audit", reportFailure);
            }
            if (failure != null) BleachcraftMod.LOGGER.error("Network shader audit failed", failure);
            server.halt(false);
        }

        /**
         * Writes to a .writing file and then moves it over the target, so readers never see a
         * half-written report.
         */
        private void write(String status, Throwable failure) throws Exception {
            if (session == null) return;
            LinkedHashMap<String, Object> report = new LinkedHashMap<>(evidence);
            report.put("status", status);
            report.put("phase", phase);
            report.put("playerCount", server.getPlayerList().getPlayerCount());
            report.put("screenshotsRequireHumanReview", true);
            if (failure != null) report.put("failure", failure.toString());
            Path target = session.resolve("server-audit.json");
            Path temporary = session.resolve("server-audit.json.writing");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The IllegalStateException thrown here reaches the catch blocks in started and tick, which
     * call finish.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
