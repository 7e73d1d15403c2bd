/*
 * Runs an opt-in, end-to-end server audit of asynchronous Shadows travel, started only when the
 * `bleachcraft.shadowsAsyncAudit` system property is true. A single `Run` held in `active` is
 * advanced once per server tick. It first waits for the biome-locate audit, then builds a test
 * cave and a synthetic player, and steps through phases that each check the outcome of the
 * previous cast before issuing the next one. Every check either records a pass or throws. `finish`
 * then writes the JSON report, removes the player and halts the server.
 */
package net.mcreator.bleachcraft.portal;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.command.tools.BiomeLocateCommandAudit;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.mcreator.bleachcraft.world.SilbernArrivalData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class ShadowsAsyncTravelAudit {
    /**
     * The current audit, or null when none is running. `finish` resets it, so ticks after
     * completion do nothing.
     */
    private static Run active;
    private ShadowsAsyncTravelAudit() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        if (Boolean.getBoolean("bleachcraft.shadowsAsyncAudit"))
            active = new Run(event.getServer());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Run run = active;
        // Skips ticks from any server other than the one the run was created for.
        if (run == null || run.server != event.getServer()) return;
        // Any failure, including a failed `require`, ends the run with that error recorded instead
        // of propagating into the tick loop.
        try { run.tick(); } catch (Throwable error) { run.finish(error); }
    }

    private static final class Run {
        final MinecraftServer server;
        /**
         * JSON report, kept in insertion order. `checks` is put in by reference, so passes added
         * later still show up in it.
         */
        final Map<String, Object> report = new LinkedHashMap<>();
        final List<Map<String, Object>> checks = new ArrayList<>();
        final long started = System.nanoTime();
        AuditPlayer player;
        CaptureListener listener;
        /**
         * `departure` is the exact cave spot the player should return to. `prior` is a decoy End
         * anchor used to prove that refused or cancelled trips leave the stored anchor untouched.
         */
        ShadowsReturnAnchor departure, prior;
        Optional<BlockPos> cached = Optional.empty();
        /**
         * `phase` selects the step, `ticks` counts audit ticks, and `castTick` is the tick of the
         * latest cast, used to measure waiting time.
         */
        int phase, ticks, castTick;
        boolean waiting;

        Run(MinecraftServer server) {
            this.server = server;
            report.put("checks", checks);
            report.put("limitations", List.of(
                "Synthetic player uses native teleport with captured network transport.",
                "Initial cave fixture is built synchronously outside the measured Shadows calls.",
                "Client input, network latency, Distant Horizons and an elapsed 120-second timeout are not simulated."
            ));
        }

        void tick() {
            ticks++;
            // Hard wall-clock limit of 7 × 60 × 1,000,000,000 = 420,000,000,000 ns. The `L`
            // suffixes keep the product in `long`, because it would overflow `int`.
            require(System.nanoTime() - started < 7L * 60L * 1_000_000_000L, "Audit exceeded seven-minute bound");
            if (phase == 0) {
                // Phase 0 yields each tick until the biome-locate audit reports it is done. Its
                // result must pass before the Shadows fixture is built.
                if (!BiomeLocateCommandAudit.tick(server)) return;
                report.put("biome_command", BiomeLocateCommandAudit.result());
                require(Boolean.TRUE.equals(BiomeLocateCommandAudit.result().get("passed")), "Biome command audit failed");
                setup();
                phase++;
                return;
            }
            // Once a cast is issued, later phases run only after the service no longer reports the
            // player as pending. Each phase therefore inspects a finished request.
            if (waiting && ShadowsTravelService.isPending(server, player.getUUID())) return;
            switch (phase) {
                case 1 -> {
                    // Native teleports are refused, so the first trip exercises the refusal path
                    // at the final teleport step.
                    player.refuseTeleport = true;
                    prior = new ShadowsReturnAnchor(Level.END, new Vec3(5.5, 64, 5.5), 15, 0);
                    prior.write(player);
                    ServerLevel winter = server.getLevel(BleachDimensions.SILBERN);
                    // Records whether Silbern's origin chunk was already loaded before the first
                    // trip, as evidence that the wait covered chunk generation.
                    report.put("inbound_origin_initially_loaded", winter.getChunkSource().getChunkNow(0, 0) != null);
                    cast("fresh_request");
                    // A second request while the first is pending must be rejected.
                    require(!ShadowsTravelService.tryTravel(player), "Duplicate accepted");
                    phase++;
                }
                case 2 -> {
                    // Exactly one refused teleport and no movement show that the request got as
                    // far as the native teleport call before failing.
                    require(player.refusedCalls == 1 && player.level() == server.overworld(), "Refusal did not reach native boundary");
                    require(ShadowsReturnAnchor.read(player).orElseThrow().equals(prior), "Refusal changed anchor");
                    require(PortalTravelService.getCooldownRemaining(player) == 0, "Refusal charged cooldown");
                    // Evidence is the number of ticks between the cast and this check.
                    pass("fresh_chunks_wait_without_blocking_and_refusal_preserves_state", Map.of("waiting_ticks", ticks - castTick));
                    player.refuseTeleport = false;
                    cast("inbound");
                    phase++;
                }
                case 3 -> {
                    require(player.level().dimension().equals(BleachDimensions.SILBERN), "Did not enter Silbern");
                    // The successful inbound trip must replace the decoy End anchor with the cave
                    // departure point.
                    require(ShadowsReturnAnchor.read(player).orElseThrow().equals(departure), "Wrong departure anchor");
                    require(SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position()), "Unsafe Silbern arrival");
                    require(PortalTravelService.getCooldownRemaining(player) > 295, "Missing fifteen-second cooldown");
                    require(!ShadowsTravelService.tryTravel(player), "Cooldown did not reject request");
                    // Slot 0's saved runtime state must already hold the new anchor, so the anchor
                    // is committed to the character slot and not only to live data.
                    CompoundTag snapshot = slots().slot(0).toTag().getCompoundOrEmpty("CharacterRuntimeState");
                    require(ShadowsReturnAnchor.read(snapshot).orElseThrow().equals(departure), "Slot missed anchor commit");
                    pass("native_inbound_safe_arrival_cooldown_and_slot_commit", Map.of("feet", player.position().toString()));
                    clearCooldown();
                    cast("underground_return");
                    phase++;
                }
                case 4 -> {
                    require(player.level() == server.overworld(), "Did not return to Overworld");
                    // A squared distance below 1e-12 means the return matches the fractional cave
                    // position to within 1e-6 blocks.
                    require(player.position().distanceToSqr(departure.position()) < 1.0e-12, "Fractional underground anchor changed");
                    require(Math.abs(player.getYRot() - departure.yaw()) < 1.0e-3 && Math.abs(player.getXRot() - departure.pitch()) < 1.0e-3, "Return orientation changed");
                    require(ShadowsReturnAnchor.read(player).isEmpty(), "Return did not clear anchor");
                    pass("native_exact_underground_return", Map.of("feet", player.position().toString()));
                    clearCooldown();
                    SilbernArrivalData data = SilbernArrivalData.get(server.getLevel(BleachDimensions.SILBERN));
                    // Saves the remembered Silbern arrival column so it can be restored after the
                    // cancellation tests.
                    cached = data.column();
                    // Points arrival at a distant column, presumably unloaded, so the next request
                    // is meant to stay pending long enough to be cancelled. The pending check
                    // right after the manual tick confirms this.
                    data.remember(Optional.of(new BlockPos(280000, 0, 280000)));
                    prior.write(player);
                    cast("slot_cancel");
                    // Drives the service's tick handler once by hand, so the request has started
                    // work before the slot switch.
                    ShadowsTravelService.onServerTick(new ServerTickEvent.Post(() -> true, server));
                    require(ShadowsTravelService.isPending(server, player.getUUID()), "Fresh cancellation fixture already completed");
                    slots().setActiveSlot(1);
                    phase++;
                }
                case 5 -> {
                    // The count of 2 covers only the inbound and underground-return teleports. A
                    // third success would mean the cancelled request moved the player.
                    require(player.level() == server.overworld() && player.successfulCalls == 2, "Slot cancellation moved player");
                    require(PortalTravelService.getCooldownRemaining(player) == 0 && ShadowsReturnAnchor.read(player).orElseThrow().equals(prior), "Slot cancellation changed state");
                    // Restores slot 0 so the remaining trips use the original character.
                    slots().setActiveSlot(0);
                    pass("slot_change_cancels_waiting_generation", Map.of());
                    cast("logout_cancel");
                    ShadowsTravelService.onServerTick(new ServerTickEvent.Post(() -> true, server));
                    // Logout is simulated directly. It must clear the pending guard immediately,
                    // with no tick in between.
                    ShadowsTravelService.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
                    require(!ShadowsTravelService.isPending(server, player.getUUID()), "Logout leaked pending guard");
                    require(player.successfulCalls == 2 && PortalTravelService.getCooldownRemaining(player) == 0, "Logout cancellation moved player or charged cooldown");
                    pass("logout_releases_pending_search", Map.of());
                    // Puts back the saved arrival column so the next trip does not repeat the slow
                    // distant search.
                    SilbernArrivalData.get(server.getLevel(BleachDimensions.SILBERN)).remember(cached);
                    cast("post_cancel_inbound");
                    phase++;
                }
                case 6 -> {
                    require(player.level().dimension().equals(BleachDimensions.SILBERN), "Could not travel after cancellation");
                    clearCooldown();
                    // Removing the anchor forces the return trip to use the Overworld fallback
                    // instead of an exact return.
                    ShadowsReturnAnchor.clear(player);
                    cast("fallback");
                    phase++;
                }
                case 7 -> {
                    require(player.level() == server.overworld() && SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position()), "Missing-anchor fallback was unsafe");
                    require(ShadowsReturnAnchor.read(player).isEmpty(), "Fallback retained anchor");
                    // `visited` logs the destination of every successful native teleport,
                    // including the fallback trip.
                    require(player.visited.stream().noneMatch(BleachDimensions.DANGAI::equals), "Visited Dangai");
                    pass("safe_overworld_fallback_and_all_trips_bypass_dangai", Map.of("native_successes", player.successfulCalls));
                    finish(null);
                }
                default -> throw new IllegalStateException("Unknown phase " + phase);
            }
        }

        void setup() {
            // Requires that no real players are connected. The synthetic player is inserted
            // straight into the player map, and other players would interfere.
            require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Isolated audit needs no connected players");
            ServerLevel level = server.overworld();
            // Loads the chunk before the cave is carved.
            level.getChunk(new BlockPos(8, -32, 8));
            // Carves a 7×7 pocket at x and z 5..11: stone floor at y = -33, stone ceiling at y =
            // -28 and air from -32 to -29. Flag 2 sends the block changes to clients without
            // neighbour updates.
            for (BlockPos pos : BlockPos.betweenClosed(5, -33, 5, 11, -28, 11))
                level.setBlock(pos, pos.getY() == -33 || pos.getY() == -28 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            player = new AuditPlayer(server, level);
            listener = new CaptureListener(server, player);
            // The feet stand on the floor's top face at y = -32. The fractional x and z and the
            // odd yaw and pitch let the return check detect any rounding.
            player.setPos(8.25, -32, 8.75);
            player.setYRot(137.5f);
            player.setXRot(-31.25f);
            player.setInvulnerable(true);
            player.setNoGravity(true);
            player.setGameMode(GameType.CREATIVE);
            // Registers the player in the server's UUID map and in the level without a login, so
            // lookups by UUID find it.
            server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
            level.addNewPlayer(player);
            player.initInventoryMenu();
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            vars.Race = "Human";
            // Guard checks that run synchronously before any pending work: a Human, a Quincy still
            // in combat and a spectator must each be rejected.
            require(!ShadowsTravelService.tryTravel(player), "Human accepted");
            vars.Race = "Quincy";
            vars.CombatTicks = 20;
            require(!ShadowsTravelService.tryTravel(player), "Combat accepted");
            vars.CombatTicks = 0;
            player.setGameMode(GameType.SPECTATOR);
            require(!ShadowsTravelService.tryTravel(player), "Spectator accepted");
            player.setGameMode(GameType.CREATIVE);
            // Two identical complete slots, so switching the active slot changes the character
            // without changing inventory or position.
            slots().setSlot(0, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots().setSlot(1, CharacterSlotSnapshot.capture(player, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots().setActiveSlot(0);
            departure = new ShadowsReturnAnchor(Level.OVERWORLD, player.position(), player.getYRot(), player.getXRot());
            pass("race_combat_and_spectator_guards", Map.of());
        }

        void cast(String name) {
            ServerLevel source = player.level();
            Vec3 point = player.position();
            long start = System.nanoTime();
            // Times only the synchronous acceptance call. The teleport itself must happen on a
            // later tick.
            require(PortalTravelService.tryCastDimensionalTravel(player), "Request rejected: " + name);
            double millis = (System.nanoTime() - start) / 1_000_000.0;
            // Acceptance must leave the player in the same level at the same point. Any movement
            // here means the travel was not deferred.
            require(player.level() == source && player.position().equals(point), "Cast synchronously teleported: " + name);
            require(ShadowsTravelService.isPending(server, player.getUUID()), "Accepted request missing pending guard");
            report.put(name + "_accept_millis", millis);
            castTick = ticks;
            // Lets `tick` skip phases until the service stops reporting this request as pending.
            waiting = true;
        }

        CharacterSlotsSavedData.PlayerSlots slots() {
            return CharacterSlotsSavedData.get(player.level()).getOrCreate(player.getUUID());
        }

        void clearCooldown() {
            // Clears the cooldown by removing its persistent-data entry directly, so the next cast
            // is not rejected by the cooldown check.
            player.getPersistentData().remove("bc_senkaimon_cd_until");
        }

        void pass(String id, Map<String, Object> evidence) {
            checks.add(Map.of("check", id, "passed", true, "evidence", evidence));
        }

        void finish(Throwable failure) {
            // Cleared first, so no further ticks reach this run even if cleanup throws.
            active = null;
            report.put("passed", failure == null);
            report.put("failure", failure == null ? "" : failure.toString());
            report.put("ticks", ticks);
            report.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000.0);
            if (player != null) {
                // Releases any pending travel guard before the player is removed from the player
                // map and the level.
                ShadowsTravelService.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
                player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            }
            if (listener != null) listener.closeTransport();
            try {
                Path out = Path.of(System.getProperty("bleachcraft.shadowsAsyncAuditOutput", "shadows-async-audit.json"));
                // Using the absolute path gives a bare file name a parent directory, so
                // `createDirectories` does not receive null.
                Files.createDirectories(out.toAbsolutePath().getParent());
                Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception writeFailure) {
                throw new IllegalStateException(writeFailure);
            } finally {
                // Halts the server even when writing the report fails.
                server.halt(false);
            }
        }
    }

    private static void require(boolean condition, String text) { if (!condition) throw new IllegalStateException(text); }

    // Counts native teleport outcomes and can refuse teleports on demand.
    private static final class AuditPlayer extends ServerPlayer {
        boolean refuseTeleport;
        int refusedCalls, successfulCalls;
        final List<ResourceKey<Level>> visited = new ArrayList<>();

        AuditPlayer(MinecraftServer server, ServerLevel level) {
            super(server, level, new GameProfile(UUID.randomUUID(), "ShadowsAsyncQa"), ClientInformation.createDefault());
        }

        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z,
                                  Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
            if (refuseTeleport) {
                refusedCalls++;
                return false;
            }
            boolean success = super.teleportTo(level, x, y, z, relatives, yaw, pitch, resetCamera);
            if (success) {
                successfulCalls++;
                // Records the destination dimension of each successful teleport, in order.
                visited.add(level.dimension());
            }
            return success;
        }
    }

    // Game listener on an embedded channel that discards every outbound packet.
    private static final class CaptureListener extends ServerGamePacketListenerImpl {
        CaptureListener(MinecraftServer server, ServerPlayer player) {
            super(server, connection(), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        private static Connection connection() {
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // Wrapping the connection in an embedded Netty channel gives it a live in-memory
            // channel without any socket.
            new EmbeddedChannel(new ChannelHandler[]{connection});
            return connection;
        }

        /**
         * Reports every payload channel as supported.
         */
        public boolean hasChannel(Identifier id) { return true; }

        @Override
        public void send(Packet<?> packet) {}

        public void send(Packet<?> packet, ChannelFutureListener callback) {}

        void closeTransport() {
            // Releases any messages still buffered in the embedded channel and closes it.
            if (getConnection().channel() instanceof EmbeddedChannel channel)
                channel.finishAndReleaseAll();
        }
    }
}
