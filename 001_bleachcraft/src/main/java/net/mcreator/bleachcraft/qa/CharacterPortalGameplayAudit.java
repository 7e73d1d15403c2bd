/*
 * Runs a server-side gameplay audit, switched on by a system property, that drives a synthetic
 * player through login, character creation, refused and accepted portal casts, and a round trip
 * between the overworld and Soul Society, writing a JSON report as it goes. The static event hooks
 * hand work to one active Run. Its start method sets up the player and capture listener, and each
 * server tick then advances a five-step state machine whose steps wait for a condition before
 * moving on. A failed check throws IllegalStateException through require, which the hooks pass to
 * finish; finish tears down the player, portals and channel, writes the final report and halts the
 * server. CaptureListener replaces network transport and keeps the latest character-flow snapshot,
 * which the steps read.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.mcreator.bleachcraft.portal.PortalType;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SoulSocietyArrivalService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Native, client-independent production-authority audit.
 *
 * <p>The audit uses a real server, world, entity, and {@code ServerPlayer}, but
 * captures packets before network encoding. It is intentionally strict: each
 * phase must become true before the next begins.</p>
 */
public final class CharacterPortalGameplayAudit {
    /**
     * Pretty-printed Gson shared by every report write; the report is a LinkedHashMap, so the JSON
     * keys keep their insertion order.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 20 ticks per second times 60 gives 1200 ticks, about one minute at the normal tick rate.
     */
    private static final int MAX_TICKS = 20 * 60;
    /**
     * 10 × 60 × 1,000,000,000 = 600,000,000,000 ns, ten minutes of wall time; the long literals
     * keep the product from overflowing int.
     */
    private static final long MAX_NANOS = 10L * 60L * 1_000_000_000L;
    /**
     * The current run; it stays set after finishing, and the tick hook skips it through its
     * finished flag.
     */
    private static Run active;

    private CharacterPortalGameplayAudit() {
    }

    /**
     * Boolean.getBoolean reads a JVM system property, so the audit runs only with
     * -Dbleachcraft.gameplayAudit=true. Any exception from start, including a failed require, goes
     * to finish, which records the error and halts the server.
     */
    public static void onServerStarted(ServerStartedEvent event) {
        if (!Boolean.getBoolean("bleachcraft.gameplayAudit")) return;
        active = new Run(event.getServer());
        try {
            active.start();
        } catch (Exception failure) {
            active.finish(failure);
        }
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        Run run = active;
        // Ignores ticks when no run exists, after it finished, or from a server instance other
        // than the one that started it.
        if (run == null || run.finished || run.server != event.getServer()) return;
        try {
            run.tick();
        } catch (Exception failure) {
            run.finish(failure);
        }
    }

    /**
     * Steps are advanced in declared order, each only from tick once its condition holds.
     */
    private enum Step { SPECTATOR_LOGIN, SELECTOR, ENTER_SOUL_SOCIETY, RETURN_COOLDOWN, ENTER_OVERWORLD }

    /**
     * Holds all mutable state for one audit; the report map holds the live checks list, so every
     * added check appears in the next write.
     */
    private static final class Run {
        private final MinecraftServer server;
        private final Path output;
        /**
         * Monotonic start time used both for the wall-clock bound and for elapsed_seconds.
         */
        private final long started = System.nanoTime();
        private final Map<String, Object> report = new LinkedHashMap<>();
        private final List<Map<String, Object>> checks = new ArrayList<>();
        /**
         * Each cast portal is remembered so finish can discard it even when the audit fails
         * midway.
         */
        private final List<DimensionalPortalEntity> createdPortals = new ArrayList<>();
        private ServerPlayer player;
        private CaptureListener listener;
        private DimensionalPortalEntity portal;
        private Step step = Step.SPECTATOR_LOGIN;
        private int ticks;
        /**
         * Game time of the latest successful cast; RETURN_COOLDOWN waits until this plus the
         * Senkaimon cooldown.
         */
        private long castAt;
        private boolean finished;

        private Run(MinecraftServer server) {
            this.server = server;
            // The default path is relative and resolves against the working directory.
            this.output = Path.of(System.getProperty(
                    "bleachcraft.gameplayAuditOutput", "build/gameplay-qa/report.json")).toAbsolutePath().normalize();
            report.put("schema", 2);
            report.put("started_utc", Instant.now().toString());
            report.put("status", "running");
            report.put("checks", checks);
            // Records in the report itself what the run does not cover.
            report.put("limits", List.of(
                    "A synthetic player replaces client transport; emitted packets are captured before encoding.",
                    "The audit drives the actual login tick handler once per native server tick.",
                    "Portal entry uses a real spawned entity and its native collision tick.",
                    "Position changes simulate walking into the gate; client keyboard input and rendering are not tested.",
                    "Character data is saved and codec-round-tripped; this run does not restart the server."));
        }

        private void start() throws IOException {
            // Fails if any player is already registered, because later checks assume the synthetic
            // player is alone.
            require(server.getPlayerList().getPlayersByUUID().isEmpty(),
                    "Gameplay audit requires an isolated server without connected players");
            ServerLevel level = server.overworld();
            // Loads the origin chunk so the heightmap query returns a real surface height.
            level.getChunk(BlockPos.ZERO);
            // One block above the highest motion-blocking, non-leaf block at column 0,0, so the
            // player starts on the surface.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) + 1;
            player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "BleachQa"),
                    ClientInformation.createDefault());
            // The listener is built before the login handler call below, so snapshots sent during
            // login reach it.
            listener = new CaptureListener(server, player);
            player.setPos(0.5D, y, 0.5D);
            player.setInvulnerable(true);
            // Without gravity the player stays where setPos puts it, so placement inside a gate is
            // not undone by falling.
            player.setNoGravity(true);
            // Exercise the production spectator safeguard before advancing to
            // Creative authoring mode.
            player.setGameMode(GameType.SPECTATOR);
            // Registers straight into the player map instead of a network login; this is the entry
            // the isolation checks in tick compare against.
            server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
            level.addNewPlayer(player);
            player.initInventoryMenu();
            // The login handler is called directly with a synthetic event because no real login
            // fires it.
            CharacterFlowService.onPlayerLoggedIn(new PlayerEvent.PlayerLoggedInEvent(player));
            // Writes the initial "running" report before any tick.
            write();
            BleachcraftMod.LOGGER.info("[Gameplay audit] Started isolated character and Senkaimon checks: {}", output);
        }

        private void tick() throws IOException {
            ticks++;
            // Either bound ends the run, 1200 ticks or ten minutes of wall time, whichever comes
            // first; the message names the current step.
            require(ticks <= MAX_TICKS && System.nanoTime() - started <= MAX_NANOS,
                    "Gameplay audit exceeded its bound at " + step);
            // allMatch passes only when every registered UUID is the QA player's.
            require(server.getPlayerList().getPlayersByUUID().keySet().stream()
                    .allMatch(player.getUUID()::equals), "A real player joined the isolated audit server");
            require(player.isAlive() && !player.isRemoved(), "QA player became unavailable at " + step);
            // Checked every tick, so passing through Dangai at any step fails the run.
            require(!player.level().dimension().equals(BleachDimensions.DANGAI),
                    "Direct Senkaimon travel unexpectedly entered Dangai");

            // The player tick handler is called by hand once per server tick, before the step
            // logic, so each step sees the flow after this tick's update.
            CharacterFlowService.onPlayerTick(new PlayerTickEvent.Post(player));
            switch (step) {
                case SPECTATOR_LOGIN -> {
                    // Checked on every tick of this step, so a snapshot at any point in the first
                    // 20 ticks fails.
                    require(listener.snapshot == null, "Spectator login opened a blocking character selector");
                    // Twenty ticks without a snapshot count as a pass; the switch to Creative then
                    // leads into SELECTOR, which waits for the selector snapshot.
                    if (ticks >= 20) {
                        passed("spectator_login_defers_selector", Map.of("waited_ticks", ticks));
                        player.setGameMode(GameType.CREATIVE);
                        advance(Step.SELECTOR);
                    }
                }
                case SELECTOR -> {
                    // Waits, possibly many ticks, until the flow sends a snapshot.
                    if (listener.snapshot == null) break;
                    require(listener.snapshot.stage() == CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR,
                            "Leaving spectator did not open the slot selector");
                    passed("leaving_spectator_opens_selector", Map.of("stage", listener.snapshot.stage().name()));
                    // Order matters: createCharacter sets the Shinigami race the casts need, and
                    // rejectInvalidCasts must find no owned portal before castPortal spawns one.
                    createCharacter();
                    rejectInvalidCasts();
                    castPortal();
                    advance(Step.ENTER_SOUL_SOCIETY);
                }
                case ENTER_SOUL_SOCIETY -> {
                    // Each tick either detects arrival or places the player at the gate again
                    // until the portal's own collision tick moves them.
                    if (player.level().dimension().equals(BleachDimensions.SOUL_SOCIETY)) {
                        passed("portal_collision_enters_soul_society_directly", positionEvidence());
                        verifySoulArrival();
                        // A recast right after arrival must fail, showing the cooldown from castAt
                        // still applies in the new dimension.
                        require(!PortalTravelService.tryCastDimensionalTravel(player),
                                "Senkaimon cooldown did not survive dimension travel");
                        passed("cooldown_survives_dimension_travel", Map.of("game_time", player.level().getGameTime()));
                        advance(Step.RETURN_COOLDOWN);
                    } else {
                        walkIntoPortal();
                    }
                }
                case RETURN_COOLDOWN -> {
                    // Example: with castAt 1000 and a cooldown of 200 ticks, the recast waits
                    // until game time 1200.
                    if (player.level().getGameTime() < castAt + PortalType.SENKAIMON.getCooldownTicks()) break;
                    // The player is now in Soul Society, so castPortal targets the overworld.
                    castPortal();
                    advance(Step.ENTER_OVERWORLD);
                }
                case ENTER_OVERWORLD -> {
                    if (player.level().dimension().equals(Level.OVERWORLD)) {
                        passed("return_portal_collision_enters_overworld_directly", positionEvidence());
                        passed("round_trip_bypasses_dangai", Map.of("checked_ticks", ticks));
                        // A null failure marks the report complete.
                        finish(null);
                    } else {
                        walkIntoPortal();
                    }
                }
            }
        }

        private void createCharacter() {
            // Both actions reuse the nonce from the latest snapshot with sequence numbers 1 then
            // 2; each stage check reads listener.snapshot right after handle, so the handler must
            // send the new snapshot during the call.
            long nonce = listener.snapshot.sessionNonce();
            CharacterFlowService.handle(player, new CharacterFlowActionPayload(nonce, 1,
                    CharacterFlowActionPayload.Action.CREATE, 0, "", 0L));
            require(listener.snapshot.stage() == CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE,
                    "CREATE failed: " + listener.snapshot.status());
            CharacterFlowService.handle(player, new CharacterFlowActionPayload(nonce, 2,
                    CharacterFlowActionPayload.Action.CHOOSE_TUTORIAL, 0, "no", 0L));
            // Declining the tutorial moves the flow straight to race selection.
            require(listener.snapshot.stage() == CharacterFlowSnapshotPayload.Stage.RACE,
                    "Declining the tutorial failed: " + listener.snapshot.status());

            // Reads the persisted slot data apart from the snapshot to confirm CREATE stored slot
            // 0 as active at the RACE stage.
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(player.level());
            CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(player.getUUID());
            require(slots.activeSlot() == 0 && slots.slot(0) != null
                            && slots.slot(0).creationStage() == CharacterSlotSnapshot.CreationStage.RACE,
                    "CREATE did not persist the active RACE slot");
            // Round-trips the slot through its tag form; the decoded slot must keep its stage and
            // still have an empty name.
            CharacterSlotSnapshot decoded = CharacterSlotSnapshot.fromTag(slots.slot(0).toTag());
            require(decoded.creationStage() == CharacterSlotSnapshot.CreationStage.RACE
                            && decoded.characterName().isEmpty(),
                    "Created slot did not survive serialization unnamed");
            // Forces the overworld data storage to save and waits for it; the run never restarts
            // to reload it.
            server.overworld().getDataStorage().saveAndJoin();
            passed("create_reaches_race_and_persists_slot", Map.of("active_slot", slots.activeSlot(),
                    "stage", listener.snapshot.stage().name(), "saved_data_joined", true));

            // Close the selector without ending the native player session.
            CharacterFlowService.close(player);
            // Sets the race directly instead of finishing race selection, so the later casts see a
            // Shinigami.
            BleachcraftModVariables.get(player).Race = "Shinigami";
        }

        /**
         * Each case changes one condition, expects the cast to be refused, then restores it so the
         * next case tests only its own condition.
         */
        private void rejectInvalidCasts() {
            player.setGameMode(GameType.SPECTATOR);
            require(!PortalTravelService.tryCastDimensionalTravel(player), "Spectator Senkaimon cast succeeded");
            player.setGameMode(GameType.CREATIVE);

            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            variables.CombatTicks = 20D;
            // Combat state is set in both the mod variable and the persistent data, and both are
            // cleared afterwards.
            player.getPersistentData().putInt("CombatTicks", 20);
            require(!PortalTravelService.tryCastDimensionalTravel(player), "Combat Senkaimon cast succeeded");
            variables.CombatTicks = 0D;
            player.getPersistentData().remove("CombatTicks");

            variables.Race = "Human";
            require(!PortalTravelService.tryCastDimensionalTravel(player),
                    "Unsupported-race Senkaimon cast succeeded");
            variables.Race = "Shinigami";
            // None of the three refusals may have left a caster-owned portal within 16 blocks.
            require(ownedPortals().isEmpty(), "Rejected casts still spawned a portal");
            passed("invalid_casts_rejected", Map.of("spectator", true, "combat", true,
                    "unsupported_race", true));
        }

        private void castPortal() {
            ResourceKey<Level> sourceDimension = player.level().dimension();
            // The destination follows from the source: Soul Society maps to the overworld, any
            // other dimension to Soul Society.
            ResourceKey<Level> targetDimension = sourceDimension.equals(BleachDimensions.SOUL_SOCIETY)
                    ? Level.OVERWORLD : BleachDimensions.SOUL_SOCIETY;
            require(PortalTravelService.tryCastDimensionalTravel(player), "Valid Shinigami Senkaimon cast failed");
            // A cast only spawns a gate; the dimension change must wait for collision.
            require(player.level().dimension().equals(sourceDimension),
                    "Casting teleported the player before gate entry");
            List<DimensionalPortalEntity> owned = ownedPortals();
            // Counted within 16 blocks in the current level; more than one means a duplicate or an
            // older gate nearby.
            require(owned.size() == 1, "Cast did not spawn exactly one owned portal");
            portal = owned.getFirst();
            createdPortals.add(portal);
            require(portal.getPortalType() == PortalType.SENKAIMON
                            && targetDimension.equals(portal.getTargetDimension()),
                    "Cast portal has the wrong type or destination");
            // Recorded only after the cast is verified; RETURN_COOLDOWN measures from here.
            castAt = player.level().getGameTime();
            // Check names are numbered by portal count: senkaimon_cast_1 outbound,
            // senkaimon_cast_2 return.
            passed("senkaimon_cast_" + createdPortals.size(), Map.of("target",
                    targetDimension.identifier().toString(), "startup_ticks", portal.getStartupTicks(),
                    "source", sourceDimension.identifier().toString(), "cast_keeps_source_dimension", true));
        }

        private List<DimensionalPortalEntity> ownedPortals() {
            // The search box is the player's bounding box grown by 16 blocks each way; static
            // Dangai portals are excluded.
            return player.level().getEntitiesOfClass(DimensionalPortalEntity.class, player.getBoundingBox().inflate(16D),
                    candidate -> player.getUUID().equals(candidate.getCasterUUID())
                            && !candidate.isStaticDangaiPortal());
        }

        private void walkIntoPortal() {
            // Runs every tick of an ENTER step, so a portal removed before the player crosses
            // fails the run.
            require(portal != null && !portal.isRemoved(), "Cast portal expired before entry");
            // While the gate is not enterable the player stays put and the step retries next tick;
            // once it is, the player is placed at its centre and the portal's own tick performs
            // the travel.
            if (portal.isEnterable()) {
                player.setPos(portal.getX(), portal.getY(), portal.getZ());
                require(portal.containsPlayer(player), "QA position is outside the real entry volume");
            }
        }

        private void verifySoulArrival() {
            ServerLevel level = player.level();
            BlockPos feet = player.blockPosition();
            // resolve yields an optional position; this passes only when one exists and equals the
            // player's block position.
            require(SoulSocietyArrivalService.resolve(level).filter(feet::equals).isPresent(),
                    "Portal arrival differs from the verified homeland arrival");
            BlockPos floor = feet.below();
            // The floor must be sturdy on top and dry, and the feet and head blocks must hold no
            // fluid and have no collision shape.
            require(level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                            && level.getFluidState(floor).isEmpty() && level.getFluidState(feet).isEmpty()
                            && level.getFluidState(feet.above()).isEmpty()
                            && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                            && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty(),
                    "Soul Society arrival lacks dry ground or headroom");
            passed("soul_society_arrival_is_safe_and_dry", positionEvidence());
        }

        private Map<String, Object> positionEvidence() {
            return Map.of("dimension", player.level().dimension().identifier().toString(),
                    "x", player.getX(), "y", player.getY(), "z", player.getZ());
        }

        /**
         * Only changes the field; the new step's logic runs on the next tick.
         */
        private void advance(Step next) {
            step = next;
        }

        private void passed(String name, Map<String, Object> evidence) {
            // Map.of rejects null values, so evidence maps must not hold nulls.
            checks.add(Map.of("name", name, "passed", true, "tick", ticks, "evidence", evidence));
            BleachcraftMod.LOGGER.info("[Gameplay audit] Passed {} at tick {}", name, ticks);
            report.put("last_step", step.name());
            report.put("ticks", ticks);
            // Each passed check rewrites the whole report, so the file always shows the last
            // completed check; a write failure becomes an IllegalStateException that the tick hook
            // turns into a failed finish.
            try {
                write();
            } catch (IOException failure) {
                throw new IllegalStateException("Could not persist completed audit checkpoint", failure);
            }
        }

        private void write() throws IOException {
            // The whole file is overwritten on every write.
            Files.createDirectories(output.getParent());
            Files.writeString(output, JSON.toJson(report), StandardCharsets.UTF_8);
        }

        private void finish(Exception failure) {
            // Runs at most once; the flag also stops the tick hook from ticking this run again.
            if (finished) return;
            finished = true;
            report.put("status", failure == null ? "complete" : "error");
            report.put("last_step", step.name());
            report.put("ticks", ticks);
            // Nanoseconds divided by 1e9 as a double, e.g. 2,500,000,000 ns gives 2.5.
            report.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000.0D);
            if (failure != null) {
                report.put("error", failure.toString());
                BleachcraftMod.LOGGER.error("[Gameplay audit] Failed at {}", step, failure);
            }

            // Remove the synthetic player, spawned portals and transport even after a failure.
            try {
                if (player != null) {
                    // Teardown reverses start: logout handler, player map entry, then removal from
                    // the level.
                    CharacterFlowService.onPlayerLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
                    player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                }
                for (DimensionalPortalEntity created : createdPortals) {
                    if (!created.isRemoved()) created.discard();
                }
            } catch (RuntimeException cleanupFailure) {
                report.put("cleanup_error", cleanupFailure.toString());
                report.put("status", "error");
            } finally {
                // In finally, so the channel is released even when cleanup throws.
                if (listener != null) listener.closeTransport();
            }
            try {
                write();
            } catch (IOException writeFailure) {
                BleachcraftMod.LOGGER.error("[Gameplay audit] Could not write report", writeFailure);
            }
            BleachcraftMod.LOGGER.info("[Gameplay audit] {}: {}", report.get("status"), output);
            // Halts the server after every run, passed or failed, without waiting for shutdown to
            // complete.
            server.halt(false);
        }
    }

    /**
     * Packet listener standing in for a client connection: it drops outgoing packets instead of
     * encoding them.
     */
    private static final class CaptureListener extends ServerGamePacketListenerImpl {
        private CharacterFlowSnapshotPayload snapshot;

        private CaptureListener(MinecraftServer server, ServerPlayer player) {
            super(server, captureConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        private static Connection captureConnection() {
            // Passing the connection to EmbeddedChannel installs it as a handler in an in-memory
            // Netty channel, so it has a channel but no socket.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(connection);
            return connection;
        }

        /**
         * Reports every payload identifier as supported.
         */
        public boolean hasChannel(Identifier payloadId) {
            return true;
        }

        private void closeTransport() {
            // Releases buffered messages and closes the in-memory channel.
            if (getConnection().channel() instanceof EmbeddedChannel channel) channel.finishAndReleaseAll();
        }

        @Override
        public void send(Packet<?> packet) {
            // Every packet is dropped; only the newest character-flow snapshot is kept, replacing
            // the previous one.
            if (packet instanceof ClientboundCustomPayloadPacket custom
                    && custom.payload() instanceof CharacterFlowSnapshotPayload value) snapshot = value;
        }

        /**
         * The callback is never invoked, since nothing is written to the channel.
         */
        public void send(Packet<?> packet, ChannelFutureListener callback) {
            send(packet);
        }
    }

    /**
     * Every audit check fails through this exception, which the hooks route to finish.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
