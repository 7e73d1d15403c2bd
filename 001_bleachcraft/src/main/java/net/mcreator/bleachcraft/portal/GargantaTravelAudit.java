/*
 * Runs a scripted, server-side check of Garganta travel, but only when a JVM system property
 * enables it. On server start it creates one Run, and each post-tick event moves that Run through
 * a numbered phase machine. Setup builds a flat air cave in the Overworld and adds a synthetic
 * AuditPlayer. That player is wired to a CaptureListener, which records outgoing chat and payload
 * packets instead of sending them, and a Hollow character is created for it through the real
 * character-flow handlers. Each later phase casts an opening, waits while GargantaTravelService
 * reports the player pending, and then checks dimension, position, anchor, cooldown and native
 * teleport counters before casting the next trip. Any failed check ends the run in finish, which
 * restores world state, writes a JSON report and halts the server.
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
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.customization.HumanoidCustomizationService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.mcreator.bleachcraft.world.SafeArrivalResolver;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Isolated native-path audit of Garganta travel, run when the bleachcraft.gargantaAudit system property is set.
 *
 * <p>The synthetic player uses the real teleport API with a captured network transport. It omits network
 * chunk tracking, so assertions load the chunks they inspect and the source neighborhood is force-loaded.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GargantaTravelAudit {
    /**
     * The single run in progress, or null when the property was not set or finish has already run.
     * While it is null, tick ignores every event.
     */
    private static Run active;
    private GargantaTravelAudit() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a system property and is true only when its value is "true",
        // ignoring case; any other value or an absent property leaves the audit off.
        if (Boolean.getBoolean("bleachcraft.gargantaAudit")) active = new Run(event.getServer());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Run run = active;
        // The identity check stops a run created for one server instance from being driven by tick
        // events of another.
        if (run == null || run.server != event.getServer()) return;
        try {
            run.tick();
        } catch (Throwable t) {
            run.finish(t);
        }
    }

    /**
     * Holds all audit state across ticks. phase picks the next step, and ticks counts every tick
     * the run has seen, including ticks spent waiting on a pending search.
     */
    private static final class Run {
        final MinecraftServer server;
        /**
         * A LinkedHashMap keeps insertion order, so the JSON report lists keys in the order they
         * were recorded.
         */
        final Map<String, Object> report = new LinkedHashMap<>();
        final List<Map<String, Object>> checks = new ArrayList<>();
        final long started = System.nanoTime();
        AuditPlayer player;
        CaptureListener listener;
        /**
         * departure is the anchor expected after an inbound trip and is set by cast. prior is an
         * anchor written before trips that must leave it unchanged.
         */
        GargantaReturnAnchor departure;
        GargantaReturnAnchor prior;
        /**
         * Holds the Hueco Mundo arrival column saved in phase 4, before a distant column is put in
         * its place. It is remembered again in phases 5 and 10, so ordinary inbound trips use the
         * original column.
         */
        java.util.Optional<BlockPos> cached = java.util.Optional.empty();
        int phase;
        int ticks;
        int castTick;
        /**
         * Set by the first cast and never cleared, so from phase 2 on every tick first checks the
         * pending guard.
         */
        boolean waiting;
        /**
         * Non-zero only while the Overworld border is shrunk between phases 13 and 14. finish uses
         * that value to restore the border if a failure happens inside that window.
         */
        double originalBorderSize;
        /**
         * Count of successful native teleports taken before a trip that must fail, so the later
         * check can prove no teleport happened.
         */
        int successesBeforeFailure;
        GargantaReturnAnchor unsafeAnchor;
        DimensionalPortalEntity lastPortal;
        /**
         * Chunks newly forced by cast. Only calls where setChunkForced reported a change are
         * recorded, so finish unforces just those.
         */
        final List<SourceChunk> forcedSourceChunks = new ArrayList<>();

        Run(MinecraftServer server) {
            this.server = server;
            // The report holds the same list object as checks, so later pass calls show up in the
            // output without re-putting the key.
            report.put("checks", checks);
            report.put("limitations", List.of(
                    "Synthetic player uses native teleport with captured network transport.",
                    "Initial cave fixture is built synchronously outside the measured Garganta calls.",
                    "Synthetic player omits network chunk tracking: post-travel assertions reload at most four halo chunks. The native teleport boundary separately asserts that its footprint was already FULL.",
                    "Source neighborhoods are held in this isolated fixture to model a real player's chunk tracking; otherwise its live portal correctly cancels when its source chunk unloads.",
                    "Hollow creation drives server character/customization payload handlers and slot codec restoration; client clicks, avatar rendering and a server-process restart are not simulated.",
                    "Client input, portal animation, network latency and an elapsed 120-second timeout are not simulated."));
        }

        void tick() {
            ticks++;
            // 420_000_000_000 nanoseconds is 420 seconds, measured from construction of the Run.
            // Exceeding it throws, and finish records that as the failure.
            require(System.nanoTime() - started < 420_000_000_000L, "Audit exceeded seven-minute bound");
            // Phase 0 only prepares the fixture and returns, so the first cast happens on the next
            // tick.
            if (phase == 0) {
                setup();
                phase++;
                return;
            }
            // While the last cast's search is pending the tick does nothing. The switch body that
            // checks a cast's result runs on the first tick where isPending is false. For example,
            // phase 1 casts and phase 2 runs only once that search has completed or been
            // cancelled.
            if (waiting && GargantaTravelService.isPending(server, player.getUUID())) return;

            switch (phase) {
                case 1 -> {
                    // With refusal on, AuditPlayer.teleportTo runs its safety check and then
                    // returns false, so this first inbound trip reaches the native boundary
                    // without moving the player.
                    player.refuseTeleport = true;
                    // A known anchor in the End is written before the refused trip, so case 2 can
                    // prove a refusal leaves it unchanged.
                    prior = new GargantaReturnAnchor(Level.END, new Vec3(5.5, 64.0, 5.5), 15.0F, 0.0F);
                    prior.write(player);
                    ServerLevel huecoMundo = server.getLevel(BleachDimensions.HUECO_MUNDO);
                    // Records whether chunk 0,0 of Hueco Mundo was already loaded before any trip,
                    // showing whether the first search had to wait for fresh chunks.
                    report.put("inbound_origin_initially_loaded", huecoMundo.getChunkSource().getChunkNow(0, 0) != null);
                    cast("fresh_request");
                    // A second request while the first opening is live must be refused.
                    require(!GargantaTravelService.tryOpen(player), "Duplicate accepted");
                    phase++;
                }
                case 2 -> {
                    // A refusedCalls value of 1 shows the refused trip actually passed through
                    // teleportTo, while the player stayed in the Overworld.
                    require(player.refusedCalls == 1 && player.level() == server.overworld(), "Refusal did not reach native boundary");
                    require(GargantaReturnAnchor.read(player).orElseThrow().equals(prior), "Refusal changed anchor");
                    require(PortalTravelService.getCooldownRemaining(player) == 0, "Refusal charged cooldown");
                    pass("fresh_chunks_wait_without_blocking_and_refusal_preserves_state",
                            Map.of("waiting_ticks", ticks - castTick));
                    player.refuseTeleport = false;
                    cast("inbound");
                    phase++;
                }
                case 3 -> {
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO), "Did not enter Hueco Mundo");
                    require(GargantaReturnAnchor.read(player).orElseThrow().equals(departure), "Wrong departure anchor");
                    report.put("inbound_diagnostics", arrivalDiagnostics());
                    loadAssertionFootprint();
                    require(SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position()), "Unsafe Hueco Mundo arrival");
                    // Right after arrival, the remaining cooldown must still exceed 295. The
                    // failure text names a fifteen-second cooldown.
                    require(PortalTravelService.getCooldownRemaining(player) > 295, "Missing fifteen-second cooldown");
                    require(!GargantaTravelService.tryOpen(player), "Cooldown did not reject request");
                    // The anchor must also be committed into slot 0's saved CharacterRuntimeState,
                    // not only into live player data. If no anchor is found there, orElseThrow
                    // throws and fails the run.
                    var committedSlot = slots().slot(0);
                    CompoundTag saved = committedSlot.toTag().getCompoundOrEmpty("CharacterRuntimeState");
                    require(GargantaReturnAnchor.read(saved).orElseThrow().equals(departure), "Slot missed anchor commit");
                    pass("native_inbound_safe_arrival_cooldown_and_slot_commit",
                            Map.of("feet", player.position().toString()));
                    // Removing the stored cooldown key lets the next cast through without waiting
                    // out the real cooldown.
                    clearCooldown();
                    cast("underground_return");
                    phase++;
                }
                case 4 -> {
                    require(player.level() == server.overworld(), "Did not return to Overworld");
                    // A squared distance below 1e-12 means a deviation under 1e-6 blocks, so the
                    // fractional departure position must come back essentially unchanged.
                    require(player.position().distanceToSqr(departure.position()) < 1.0e-12, "Fractional underground anchor changed");
                    require(Math.abs(player.getYRot() - departure.yaw()) < 0.001 && Math.abs(player.getXRot() - departure.pitch()) < 0.001
                            , "Return orientation changed");
                    // A successful return is expected to consume the anchor.
                    require(GargantaReturnAnchor.read(player).isEmpty(), "Return did not clear anchor");
                    pass("native_exact_underground_return", Map.of("feet", player.position().toString()));
                    clearCooldown();
                    // The arrival column is switched to one at 280000, 280000, far from any loaded
                    // chunk, so the next inbound search is still pending after a tick. That leaves
                    // a window to cancel it; cached keeps the original column.
                    HuecoMundoArrivalData data = HuecoMundoArrivalData.get(server.getLevel(BleachDimensions.HUECO_MUNDO));
                    cached = data.column();
                    data.remember(java.util.Optional.of(new BlockPos(280_000, 0, 280_000)));
                    // The return just cleared the anchor, so prior is written again so the
                    // cancellation checks can compare against it.
                    prior.write(player);
                    cast("slot_cancel");
                    // One service tick is driven directly so the search has started before the
                    // slot change; the require confirms it has not finished yet.
                    GargantaTravelService.onServerTick(new ServerTickEvent.Post(() -> true, server));
                    require(GargantaTravelService.isPending(server, player.getUUID()), "Fresh cancellation fixture already completed");
                    // Switching the active character slot while the search is pending is the
                    // cancel trigger that case 5 checks.
                    slots().setActiveSlot(1);
                    phase++;
                }
                case 5 -> {
                    // successfulCalls was reset after setup, so 2 counts the inbound trip and the
                    // underground return. The refused call is not counted, and a cancelled trip
                    // must add nothing.
                    require(player.level() == server.overworld() && player.successfulCalls == 2, "Slot cancellation moved player");
                    require(PortalTravelService.getCooldownRemaining(player) == 0
                            && GargantaReturnAnchor.read(player).orElseThrow().equals(prior), "Slot cancellation changed state");
                    slots().setActiveSlot(0);
                    pass("slot_change_cancels_waiting_generation", Map.of());
                    cast("logout_cancel");
                    // The distant column is still remembered, so this search is also pending when
                    // the logout event is fired directly.
                    GargantaTravelService.onServerTick(new ServerTickEvent.Post(() -> true, server));
                    GargantaTravelService.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
                    // Logout must release the pending guard immediately, not on a later tick.
                    require(!GargantaTravelService.isPending(server, player.getUUID()), "Logout leaked pending guard");
                    require(player.successfulCalls == 2 && PortalTravelService.getCooldownRemaining(player) == 0,
                            "Logout cancellation moved player or charged cooldown");
                    pass("logout_releases_pending_search", Map.of());
                    // The original column is put back so the next inbound trip arrives normally.
                    HuecoMundoArrivalData.get(server.getLevel(BleachDimensions.HUECO_MUNDO)).remember(cached);
                    cast("post_cancel_inbound");
                    phase++;
                }
                case 6 -> {
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO), "Could not travel after cancellation");
                    clearCooldown();
                    // With no anchor, the return has to take the safe Overworld fallback path.
                    GargantaReturnAnchor.clear(player);
                    cast("fallback");
                    phase++;
                }
                case 7 -> {
                    loadAssertionFootprint();
                    require(player.level() == server.overworld()
                            && SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position()), "Missing-anchor fallback was unsafe");
                    require(GargantaReturnAnchor.read(player).isEmpty(), "Fallback retained anchor");
                    // visited holds the dimension of every successful native teleport, so this
                    // proves no trip so far landed in Dangai.
                    require(player.visited.stream().noneMatch(BleachDimensions.DANGAI::equals), "Visited Dangai");
                    pass("safe_overworld_fallback_and_all_trips_bypass_dangai",
                            Map.of("native_successes", player.successfulCalls));
                    clearCooldown();
                    // Turns the character into a Menos Grande Hollow. Setting the position
                    // afterwards puts it back on the cave floor in the Overworld, where the
                    // fallback just landed it.
                    var vars = BleachcraftModVariables.get(player);
                    vars.Race = "Hollow";
                    vars.Rank = "Menos Grande";
                    vars.ArrancarStage = 0.0;
                    player.setPos(8.25, -32.0, 8.75);
                    EntityDimensions body = GargantaTravelGeometry.dimensions(player);
                    // The cave's air runs from y -32 to -9, 24 blocks tall, so an 18.8-block body
                    // standing at -32 reaches -13.2 and fits under the stone ceiling.
                    require(body.width() == 6.0F && body.height() == 18.8F, "Current Menos envelope missing");
                    cast("menos_inbound");
                    phase++;
                }
                case 8 -> {
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO), "Menos could not enter Hueco Mundo");
                    EntityDimensions body = GargantaTravelGeometry.dimensions(player);
                    loadAssertionFootprint();
                    // The overload that takes the body dimensions checks the full 6 by 18.8
                    // envelope, not the default player box.
                    require(SafeArrivalResolver.isSafeLoaded(
                            player.level(), player, player.position(), body), "Menos arrival clips full body");
                    pass("menos_full_render_envelope_arrival", Map.of("width", body.width(), "height", body.height()));
                    clearCooldown();
                    cast("menos_underground_return");
                    phase++;
                }
                case 9 -> {
                    // departure was re-recorded by the menos_inbound cast, so this compares
                    // against the Menos departure from the cave.
                    require(player.level() == server.overworld()
                            && player.position().distanceToSqr(departure.position()) < 1.0e-12,
                            "Menos exact underground return failed");
                    pass("menos_exact_underground_return", Map.of("feet", player.position().toString()));
                    clearCooldown();
                    prior.write(player);
                    // A second distant column keeps the next search pending long enough to change
                    // the body mid-search.
                    HuecoMundoArrivalData.get(server.getLevel(BleachDimensions.HUECO_MUNDO))
                            .remember(java.util.Optional.of(new BlockPos(281_000, 0, 281_000)));
                    successesBeforeFailure = player.successfulCalls;
                    cast("body_change_cancel");
                    GargantaTravelService.onServerTick(new ServerTickEvent.Post(() -> true, server));
                    require(GargantaTravelService.isPending(server, player.getUUID()), "Body cancellation fixture already completed");
                    // Changing race and rank to Arrancar while the Menos search is pending should
                    // invalidate the envelope it was computed for; case 10 checks the trip was
                    // cancelled.
                    var vars = BleachcraftModVariables.get(player);
                    vars.Race = "Arrancar";
                    vars.Rank = "Arrancar";
                    vars.ArrancarStage = 1.0;
                    phase++;
                }
                case 10 -> {
                    // No new native teleport, the same anchor and no cooldown together show the
                    // cancellation changed nothing.
                    require(player.level() == server.overworld()
                            && player.successfulCalls == successesBeforeFailure
                            && GargantaReturnAnchor.read(player).orElseThrow().equals(prior)
                            && PortalTravelService.getCooldownRemaining(player) == 0, "Body change failed to cancel safely");
                    pass("body_change_invalidates_pending_envelope", Map.of());
                    HuecoMundoArrivalData.get(server.getLevel(BleachDimensions.HUECO_MUNDO)).remember(cached);
                    cast("arrancar_inbound");
                    phase++;
                }
                case 11 -> {
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO), "Arrancar travel was rejected");
                    pass("arrancar_direct_inbound", Map.of());
                    clearCooldown();
                    // The anchor sits at y -31.125, 0.875 blocks above the cave floor the player
                    // stands on at -32, and the check expects it not to be reused exactly.
                    unsafeAnchor = new GargantaReturnAnchor(Level.OVERWORLD, new Vec3(8.25, -31.125, 8.75), 57.0F, -13.0F);
                    unsafeAnchor.write(player);
                    cast("unsafe_exact_nearby_return");
                    phase++;
                }
                case 12 -> {
                    // The arrival must differ from the anchor point yet stay close to it, which
                    // the next check bounds.
                    require(player.level() == server.overworld() && !player.position().equals(unsafeAnchor.position()), "Unsupported exact anchor was reused");
                    loadAssertionFootprint();
                    // The fallback must be safe, within 16 blocks vertically, and under 64 blocks
                    // away overall, since 64 * 64 = 4096 is compared against the squared distance.
                    require(SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position())
                            && Math.abs(player.getY() - unsafeAnchor.position().y) <= 16.0
                            && player.position().distanceToSqr(unsafeAnchor.position()) < 64.0 * 64.0, "Nearby return exceeded search bounds");
                    pass("unsafe_exact_anchor_uses_bounded_safe_underground_neighbor",
                            Map.of("feet", player.position().toString()));
                    clearCooldown();
                    cast("failed_search_inbound");
                    phase++;
                }
                case 13 -> {
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO), "Failure fixture missed Hueco Mundo");
                    clearCooldown();
                    prior = GargantaReturnAnchor.read(player).orElseThrow();
                    // The current border size is saved before shrinking the Overworld border to
                    // 0.1 blocks, which leaves the return searches nowhere valid to place the
                    // player.
                    originalBorderSize = server.overworld().getWorldBorder().getSize();
                    server.overworld().getWorldBorder().setSize(0.1);
                    successesBeforeFailure = player.successfulCalls;
                    cast("all_return_searches_fail");
                    phase++;
                }
                case 14 -> {
                    // The player must stay in Hueco Mundo with no new teleport, no cooldown and
                    // the same anchor after every search fails.
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO)
                            && player.successfulCalls == successesBeforeFailure
                            && PortalTravelService.getCooldownRemaining(player) == 0
                            && GargantaReturnAnchor.read(player).orElseThrow().equals(prior),
                            "Failed searches altered travel state");
                    server.overworld().getWorldBorder().setSize(originalBorderSize);
                    // Zeroing the saved size stops finish from restoring the border a second time.
                    originalBorderSize = 0.0;
                    pass("all_failed_returns_retain_anchor_and_charge_no_cooldown", Map.of());
                    // The next return reaches the native boundary and is refused there.
                    player.refuseTeleport = true;
                    cast("refused_return");
                    phase++;
                }
                case 15 -> {
                    // refusedCalls of 2 counts the phase 1 refusal and this one.
                    require(player.level().dimension().equals(BleachDimensions.HUECO_MUNDO)
                            && player.refusedCalls == 2
                            && PortalTravelService.getCooldownRemaining(player) == 0
                            && GargantaReturnAnchor.read(player).orElseThrow().equals(prior),
                            "Refused return consumed its anchor");
                    pass("native_refused_return_retains_anchor", Map.of());
                    player.refuseTeleport = false;
                    cast("final_return");
                    phase++;
                }
                case 16 -> {
                    require(player.level() == server.overworld() && GargantaReturnAnchor.read(player).isEmpty(),
                            "Could not return after rejected journeys");
                    require(player.visited.stream().noneMatch(BleachDimensions.DANGAI::equals), "Visited Dangai");
                    pass("successful_traversal_consumes_opening", Map.of("native_successes", player.successfulCalls));
                    // After a successful traversal the service must report no active opening for
                    // the caster.
                    require(GargantaTravelService.activePortal(server, player.getUUID()) == null, "Consumed opening remained active");
                    // Passing null marks the report as passed and goes through the same cleanup
                    // and halt as a failure.
                    finish(null);
                }
                default -> throw new IllegalStateException("Unknown phase " + phase);
            }
        }

        void setup() {
            // The audit adds its own player straight into the player list, so it requires a server
            // with no connected players.
            require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Isolated audit needs no connected players");
            ServerLevel level = server.overworld();
            // Loads the chunk holding the cave's spawn point before its blocks are edited.
            level.getChunk(new BlockPos(8, -32, 8));
            // Fills x and z from -8 to 24 with stone at y -33 and -8 and air between, giving a 33
            // by 33 slab of air 24 blocks tall around the spawn point. Only the vertical bounds
            // decide stone or air, so the sides stay open.
            for (BlockPos pos : BlockPos.betweenClosed(-8, -33, -8, 24, -8, 24)) {
                level.setBlock(pos, pos.getY() == -33 || pos.getY() == -8
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            player = new AuditPlayer(server, level);
            listener = new CaptureListener(server, player);
            // Feet at y -32 rest on the stone layer at -33. The fractional x, z and the odd angles
            // make any rounding in the exact return visible.
            player.setPos(8.25, -32.0, 8.75);
            player.setYRot(137.5F);
            player.setXRot(-31.25F);
            // Invulnerability, no gravity and creative mode keep the synthetic player from taking
            // damage or falling while it waits between ticks.
            player.setInvulnerable(true);
            player.setNoGravity(true);
            player.setGameMode(GameType.CREATIVE);
            // Registering by UUID and adding to the level lets services that look players up by
            // UUID or level find this player.
            server.getPlayerList().getPlayersByUUID().put(player.getUUID(), player);
            level.addNewPlayer(player);
            player.initInventoryMenu();
            var vars = BleachcraftModVariables.get(player);
            vars.Race = "Human";
            // A Human must be refused before any Hollow character exists.
            require(!GargantaTravelService.tryOpen(player), "Human accepted");
            createHollowCharacter();
            vars = BleachcraftModVariables.get(player);
            // Combat ticks above zero must block travel; they are reset right after the check.
            vars.CombatTicks = 20.0;
            require(!GargantaTravelService.tryOpen(player), "Combat accepted");
            vars.CombatTicks = 0.0;
            player.setGameMode(GameType.SPECTATOR);
            require(!GargantaTravelService.tryOpen(player), "Spectator accepted");
            player.setGameMode(GameType.CREATIVE);
            // Slot 1 gets a complete copy of the current character, so phase 4 has a real slot to
            // switch to as its cancel trigger.
            slots().setSlot(1, CharacterSlotSnapshot.capture(player,
                    CharacterSlotSnapshot.CreationStage.COMPLETE));
            pass("race_combat_and_spectator_guards", Map.of());
        }

        void createHollowCharacter() {
            // The nonce returned here is repeated in every later action payload, while the second
            // argument rises 1, 2, 3, 4 across the actions.
            long nonce = CharacterFlowService.open(player, true,
                    CharacterFlowSnapshotPayload.ReturnDestination.NONE);
            requireStage(CharacterFlowSnapshotPayload.Stage.SLOT_SELECTOR);
            // requireStage reads the last snapshot captured by the listener, so each handler call
            // is checked through the packet the server would have sent.
            CharacterFlowService.handle(player, new CharacterFlowActionPayload(
                    nonce, 1, CharacterFlowActionPayload.Action.CREATE, 0, "", 0L));
            requireStage(CharacterFlowSnapshotPayload.Stage.RACE);
            CharacterFlowService.handle(player, new CharacterFlowActionPayload(
                    nonce, 2, CharacterFlowActionPayload.Action.SELECT_RACE, 0, "Hollow", 0L));
            requireStage(CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION);

            var vars = BleachcraftModVariables.get(player);
            require("Hollow".equals(vars.Race) && "Lost Soul".equals(vars.Rank) && vars.ArrancarStage == 0.0,
                    "Hollow selection did not initialize the ordinary Lost Soul identity");
            EntityDimensions body = GargantaTravelGeometry.dimensions(player);
            // 0.6 by 1.8 is the standard player box; the tolerance absorbs float rounding.
            require(Math.abs(body.width() - 0.6F) < 0.0001F && Math.abs(body.height() - 1.8F) < 0.0001F,
                    "New Hollow inherited a monster-sized travel envelope");
            BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(player);
            require(inventory.getWeaponSlot().isEmpty() && inventory.getOffhandWeaponSlot().isEmpty()
                    && inventory.getGearSlots().isEmpty() && inventory.getOutfitEquipped().isEmpty(),
                    "Hollow starter loadout inherited another race's equipment");
            // A new Hollow must keep 45 creation rerolls, checked again after the slot restore.
            require(BleachInventoryService.getVirtualItemCount(player,
                    "item:character_customization_reroll") == 45,
                    "Hollow selection lost its creation rerolls");

            // The customization payload is the one the character flow sent to the listener on
            // entering the CUSTOMIZATION stage.
            OpenHumanoidCustomizationPayload customization = listener.customization;
            require(customization != null && customization.firstJoin()
                    && customization.returnDestination()
                    == OpenHumanoidCustomizationPayload.ReturnDestination.CHARACTER_FLOW,
                    "Hollow selection did not open ordinary humanoid customization");
            // Gender value 1 is applied through the real handler, using the session nonce taken
            // from the captured payload; the check below expects "Female".
            HumanoidCustomizationService.handle(player, HumanoidCustomizationActionPayload.value(
                    customization.sessionNonce(), 1,
                    HumanoidCustomizationActionPayload.Action.SET_GENDER, 1));
            require("Female".equals(AppearanceVariables.get(player).Gender), "Hollow humanoid customization did not apply");

            // Finishing with an empty name must be refused, leaving the flow in CUSTOMIZATION with
            // the name-rule status text.
            CharacterFlowService.handle(player, new CharacterFlowActionPayload(
                    nonce, 3, CharacterFlowActionPayload.Action.FINISH_CREATION, 0, "", 0L));
            requireStage(CharacterFlowSnapshotPayload.Stage.CUSTOMIZATION);
            require("NAME MUST BE 3-10 LETTERS.".equals(listener.snapshot.status()),
                    "An unnamed finish was not refused with the rules' error: " + listener.snapshot.status());

            // The name is given as "HollowQA", and the checks below expect it stored as
            // "Hollowqa".
            CharacterFlowService.handle(player, new CharacterFlowActionPayload(
                    nonce, 4, CharacterFlowActionPayload.Action.FINISH_CREATION, 0, "HollowQA", 0L));
            requireStage(CharacterFlowSnapshotPayload.Stage.COMPLETE);
            var committed = slots().slot(0);
            require(slots().activeSlot() == 0 && committed.creationStage() == CharacterSlotSnapshot.CreationStage.COMPLETE,
                    "Hollow creation was not persisted as a complete active slot");
            require("Hollowqa".equals(committed.characterName())
                    && "Hollowqa".equals(BleachcraftModVariables.get(player).CharacterName),
                    "The finished name was not stored in display case: " + committed.characterName());

            // Round-trips the committed slot through its tag so that decoding, not the live
            // object, supplies the restored state.
            CharacterSlotSnapshot decoded = CharacterSlotSnapshot.fromTag(committed.toTag());
            CharacterSlotSnapshot.LoadedCharacter restored = decoded.decode(player);
            require("Hollow".equals(restored.playerVariables().Race)
                    && "Lost Soul".equals(restored.playerVariables().Rank)
                    && "Female".equals(restored.appearanceVariables().Gender),
                    "Hollow identity/appearance failed saved-slot decoding");
            vars.Race = "Human"; // change live state so the restore below must come from the saved slot
            // Gender is changed too, so the restored value must also come from the saved slot.
            AppearanceVariables.get(player).Gender = "Male";
            restored.apply(player);
            require("Hollow".equals(BleachcraftModVariables.get(player).Race)
                    && "Lost Soul".equals(BleachcraftModVariables.get(player).Rank)
                    && "Female".equals(AppearanceVariables.get(player).Gender)
                    && BleachInventoryService.getVirtualItemCount(player,
                    "item:character_customization_reroll") == 45,
                    "Saved Hollow slot did not restore identity, appearance and rerolls");
            // Slot 0 is replaced by the decoded copy, so later phases use the slot rebuilt from
            // its tag.
            slots().setSlot(0, decoded);
            // Marks the slot data changed, then saveAndJoin writes the saved data and waits for it
            // to finish.
            CharacterSlotsSavedData.get(player.level()).markChanged();
            server.overworld().getDataStorage().saveAndJoin();

            // Teleports made during character creation are reported as setup_teleports, and both
            // counters are reset so later checks count only Garganta trips.
            int setupTeleports = player.successfulCalls;
            player.successfulCalls = 0;
            player.visited.clear();
            pass("real_hollow_creation_customization_and_slot_restore",
                    Map.of("name", "Hollowqa", "race", "Hollow", "rank", "Lost Soul",
                            "body_width", body.width(), "body_height", body.height(),
                            "rerolls", 45, "restored_gender", "Female",
                            "setup_teleports", setupTeleports,
                            "saved_data_joined", true));
        }

        /**
         * Fails with the last status text, or "no snapshot" when the listener captured none.
         */
        void requireStage(CharacterFlowSnapshotPayload.Stage expected) {
            require(listener.snapshot != null && listener.snapshot.stage() == expected,
                    "Character flow did not reach " + expected + ": "
                            + (listener.snapshot == null ? "no snapshot" : listener.snapshot.status()));
        }

        /**
         * Casts, enters and leaves the trip pending; the next phase checks the outcome once the
         * pending guard clears.
         */
        void cast(String name) {
            ServerLevel source = player.level();
            Vec3 point = player.position();
            // Shifting right by 4 turns a block coordinate into a chunk coordinate, and the
            // arithmetic shift floors negatives: x 8 gives 0, x -1 gives -1.
            int sourceX = player.blockPosition().getX() >> 4;
            int sourceZ = player.blockPosition().getZ() >> 4;
            // Forces the 3 by 3 chunks around the source, standing in for a real player's chunk
            // tracking so the live portal's source chunk stays loaded.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int cx = sourceX + dx;
                    int cz = sourceZ + dz;
                    if (source.setChunkForced(cx, cz, true)) forcedSourceChunks.add(new SourceChunk(source, cx, cz));
                }
            }
            // Times the opening call alone in milliseconds, recorded below under the trip's name.
            long start = System.nanoTime();
            require(PortalTravelService.tryCastDimensionalTravel(player), "Opening rejected: " + name);
            double openingMillis = (System.nanoTime() - start) / 1.0e6;
            // Opening must leave the caster exactly where it was, with no cooldown charged.
            require(player.level() == source && player.position().equals(point), "Opening moved player: " + name);
            require(PortalTravelService.getCooldownRemaining(player) == 0, "Opening charged cooldown");
            require(!GargantaTravelService.tryOpen(player), "Duplicate opening accepted");

            DimensionalPortalEntity portal = GargantaTravelService.activePortal(server, player.getUUID());
            lastPortal = portal;
            require(portal != null && portal.getCasterUUID().equals(player.getUUID()), "Missing caster-owned opening");
            portal.tickCount = portal.getStartupTicks(); // skip the startup delay
            // A second AuditPlayer with its own random UUID stands on the portal and must be
            // refused. It is never added to the level.
            AuditPlayer intruder = new AuditPlayer(server, source);
            intruder.setPos(portal.position());
            require(!PortalTravelService.tryEnterPortal(portal, intruder), "Other player entered caster's opening");
            // The caster is moved onto the portal before entry, so departure records the portal's
            // position, not the cave spot.
            player.setPos(portal.position());
            // departure is recorded only when casting from outside Hueco Mundo, so return casts
            // keep the departure of the preceding inbound trip for comparison.
            if (!source.dimension().equals(BleachDimensions.HUECO_MUNDO)) {
                departure = new GargantaReturnAnchor(source.dimension(), player.position(), player.getYRot(), player.getXRot());
            }
            start = System.nanoTime();
            // Entry must be accepted but not teleport at once; the move happens later after the
            // search completes.
            require(PortalTravelService.tryEnterPortal(portal, player), "Entry rejected: " + name);
            double entryMillis = (System.nanoTime() - start) / 1.0e6;
            require(player.level() == source, "Entry synchronously teleported: " + name);
            require(!PortalTravelService.tryEnterPortal(portal, player), "Duplicate entry accepted");
            require(GargantaTravelService.isPending(server, player.getUUID()), "Accepted entry missing pending guard");
            report.put(name + "_open_millis", openingMillis);
            report.put(name + "_entry_millis", entryMillis);
            // castTick marks the start of the wait measured by the waiting_ticks evidence.
            castTick = ticks;
            waiting = true;
        }

        CharacterSlotsSavedData.PlayerSlots slots() {
            // Looks the slots up through the player's current level, creating the player's entry
            // on first use.
            return CharacterSlotsSavedData.get(player.level()).getOrCreate(player.getUUID());
        }

        void clearCooldown() {
            // Clears the cooldown by removing the key the cooldown is stored under in the player's
            // persistent data.
            player.getPersistentData().remove("bc_senkaimon_cd_until");
        }

        void pass(String id, Map<String, Object> evidence) {
            // Only passed checks are recorded; a failed check throws and is reported by finish.
            checks.add(Map.of("check", id, "passed", true, "evidence", evidence));
        }

        /**
         * Reports whether the arrival is safe for the default box and for the current body
         * envelope, plus the block underfoot and which neighbouring chunks are not loaded.
         */
        Map<String, Object> arrivalDiagnostics() {
            EntityDimensions body = GargantaTravelGeometry.dimensions(player);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("feet", player.position().toString());
            result.put("actual_safe", SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position()));
            result.put("form_safe", SafeArrivalResolver.isSafeLoaded(player.level(), player, player.position(), body));
            result.put("body", List.of(body.width(), body.height()));
            result.put("support", player.level().getBlockState(BlockPos.containing(player.position()).below()).toString());
            List<String> missing = new ArrayList<>();
            // Neighbour offsets are listed as "x,z" relative to the player's chunk, for each of
            // the 3 by 3 chunks not currently loaded.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                if (player.level().getChunkSource().getChunkNow(
                        (player.blockPosition().getX() >> 4) + x, (player.blockPosition().getZ() >> 4) + z) == null) {
                    missing.add(x + "," + z);
                }
            }
            result.put("missing_neighbor_chunks", missing);
            return result;
        }

        /**
         * Loads every chunk under the body box widened by one block, so the safety checks can read
         * blocks the synthetic player never tracked.
         */
        void loadAssertionFootprint() {
            AABB body = GargantaTravelGeometry.dimensions(player).makeBoundingBox(player.position());
            // Shift binds looser than subtraction, so this is (floor(minX) - 1) >> 4. A 6-wide
            // body at x 8.25 spans 5.25 to 11.25, giving 4 >> 4 = 0 and 12 >> 4 = 0, one chunk
            // column.
            for (int x = Mth.floor(body.minX) - 1 >> 4; x <= Mth.floor(body.maxX) + 1 >> 4; x++) {
                for (int z = Mth.floor(body.minZ) - 1 >> 4; z <= Mth.floor(body.maxZ) + 1 >> 4; z++) {
                    player.level().getChunk(x, z);
                }
            }
        }

        void finish(Throwable failure) {
            // Clearing active first makes later tick events do nothing, even if writing the report
            // throws.
            active = null;
            // Restores the world border if the run failed while it was shrunk.
            if (originalBorderSize > 0.0) server.overworld().getWorldBorder().setSize(originalBorderSize);
            report.put("passed", failure == null);
            report.put("failure", failure == null ? "" : failure.toString());
            report.put("ticks", ticks);
            report.put("elapsed_seconds", (System.nanoTime() - started) / 1.0e9);
            if (listener != null) report.put("travel_messages", listener.messages);
            // Failure diagnostics are gathered only when a player exists, and portal details only
            // if an opening was ever cast.
            if (failure != null && player != null) {
                var diagnostics = new LinkedHashMap<String, Object>();
                diagnostics.put("dimension", player.level().dimension().identifier().toString());
                diagnostics.put("feet", player.position().toString());
                diagnostics.put("alive", player.isAlive());
                diagnostics.put("removed", player.isRemoved());
                diagnostics.put("race", BleachcraftModVariables.get(player).Race);
                diagnostics.put("successful_native_calls", player.successfulCalls);
                if (lastPortal != null) {
                    diagnostics.put("portal_removed", lastPortal.isRemoved());
                    diagnostics.put("portal_chunk_loaded", player.level().getChunkSource()
                            .getChunkNow(lastPortal.blockPosition().getX() >> 4, lastPortal.blockPosition().getZ() >> 4) != null);
                    diagnostics.put("portal_position", lastPortal.position().toString());
                    diagnostics.put("portal_reason", String.valueOf(lastPortal.getRemovalReason()));
                }
                report.put("failure_diagnostics", diagnostics);
            }
            if (player != null) {
                // Firing logout releases any pending search before the player is removed from the
                // player list and the level.
                GargantaTravelService.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
                player.level().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            }
            if (listener != null) listener.closeTransport();
            // Unforces only the chunks this run forced itself.
            for (SourceChunk held : forcedSourceChunks) held.level().setChunkForced(held.x(), held.z(), false);
            report.put("fixture_source_chunks", forcedSourceChunks.size());
            try {
                // The output path comes from a second system property and defaults to
                // garganta-audit.json, resolved against the working directory.
                Path path = Path.of(System.getProperty("bleachcraft.gargantaAuditOutput", "garganta-audit.json"));
                Files.createDirectories(path.toAbsolutePath().getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception writeFailure) {
                throw new IllegalStateException(writeFailure);
            } finally {
                // Halting in finally stops the server even when the report cannot be written.
                server.halt(false);
            }
        }
    }

    /**
     * A level and chunk coordinates, enough to unforce the chunk later.
     */
    private record SourceChunk(ServerLevel level, int x, int z) {}
    /**
     * Every failed check throws, so one false condition ends the run through the catch in tick.
     */
    private static void require(boolean condition, String text) { if (!condition) throw new IllegalStateException(text); }

    /**
     * A game packet listener whose send methods record packets instead of writing them, so
     * handlers run their real send calls against it.
     */
    private static final class CaptureListener extends ServerGamePacketListenerImpl {
        final List<String> messages = new ArrayList<>();
        CharacterFlowSnapshotPayload snapshot;
        net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload customization;
        CaptureListener(MinecraftServer server, ServerPlayer player) {
            super(server, connection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }
        /**
         * Wraps the connection in a Netty EmbeddedChannel, so it has a working channel and
         * pipeline without a socket.
         */
        private static Connection connection() {
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(new ChannelHandler[]{connection});
            return connection;
        }
        /**
         * Reports every payload channel as supported, so the mod's custom payloads are sent to
         * this listener.
         */
        public boolean hasChannel(Identifier id) { return true; }
        @Override public void send(Packet<?> packet) { capture(packet); }
        public void send(Packet<?> packet, ChannelFutureListener callback) { capture(packet); }
        /**
         * Keeps chat text in order, and only the latest snapshot and customization payload, each
         * new one overwriting the last.
         */
        private void capture(Packet<?> packet) {
            if (packet instanceof ClientboundSystemChatPacket chat) messages.add(chat.content().getString());
            if (packet instanceof ClientboundCustomPayloadPacket custom) {
                if (custom.payload() instanceof CharacterFlowSnapshotPayload value) snapshot = value;
                if (custom.payload() instanceof net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload value) customization = value;
            }
        }
        void closeTransport() {
            // finishAndReleaseAll closes the embedded channel and releases any messages still
            // queued in it.
            if (getConnection().channel() instanceof EmbeddedChannel channel) channel.finishAndReleaseAll();
        }
    }

    /**
     * A ServerPlayer that counts and can refuse native teleports, recording each dimension it
     * reaches.
     */
    private static final class AuditPlayer extends ServerPlayer {
        boolean refuseTeleport;
        int refusedCalls;
        int successfulCalls;
        final List<ResourceKey<Level>> visited = new ArrayList<>();

        AuditPlayer(MinecraftServer server, ServerLevel level) {
            // Each instance gets a random UUID, so the intruder in cast never shares an identity
            // with the caster.
            super(server, level, new GameProfile(UUID.randomUUID(), "GargantaQa"), ClientInformation.createDefault());
        }

        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean resetCamera) {
            // Every native teleport first requires the target to be safe and loaded for the
            // current body envelope. This check runs even for calls that are then refused.
            require(SafeArrivalResolver.isSafeLoaded(level, this, new Vec3(x, y, z), GargantaTravelGeometry.dimensions(this)),
                    "Native Garganta boundary did not retain a FULL, safe body footprint");
            if (refuseTeleport) {
                refusedCalls++;
                return false;
            }
            // Only calls the game reports as successful increase successfulCalls and add to
            // visited.
            boolean success = super.teleportTo(level, x, y, z, relatives, yaw, pitch, resetCamera);
            if (success) {
                successfulCalls++;
                visited.add(level.dimension());
            }
            return success;
        }
    }
}
