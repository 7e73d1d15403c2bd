/*
 * Runs a scripted air-arrival scenario for a tamed Bawa on a dedicated server, but only when a
 * system property enables it, and writes the results as JSON. The server-start handler builds the
 * fixture: a player with a packet-discarding connection, a Bawa to tame and a wild Bawa. Each
 * tick, the pre phase re-stages the owner's position and motion, and the post phase advances a
 * string-keyed stage machine that summons, watches the approach and hover, catches a falling owner
 * and cancels arrivals through the real toggle requests. All shared state lives in one static Run.
 * A thrown failure or the last stage calls finish, which clears that state, writes the report,
 * removes fixtures and unforces chunks.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaAirArrival;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaFlightCollision;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Opt-in dedicated-server audit that drives a tamed Bawa through air arrivals, hover, catches and
 * cancellation using the real mount service, then writes a JSON report.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class BawaAirArrivalGameplayAudit {
    /**
     * The single in-progress run. It is null when the audit is disabled or has finished, and then
     * both tick handlers do nothing.
     */
    private static Run active;

    private BawaAirArrivalGameplayAudit() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the property is set to "true", ignoring case, so an
        // absent or other value leaves the audit off.
        if (!Boolean.getBoolean("bleachcraft.bawaAirArrivalAudit")) return;
        // Assigned before start so that a failure inside start still reaches finish, which writes
        // the failed report and resets active to null.
        active = new Run(event.getServer());
        try {
            active.start();
        } catch (Throwable failure) {
            active.finish(failure);
        }
    }

    /**
     * Runs before the world ticks, so the owner's staged position is in place when the mount and
     * service logic run in the same tick.
     */
    @SubscribeEvent
    public static void pre(ServerTickEvent.Pre event) {
        Run run = active;
        // Only events from the server that created the run drive it.
        if (run != null && run.server == event.getServer()) {
            try {
                run.preparePlayer();
            } catch (Throwable failure) {
                run.finish(failure);
            }
        }
    }

    /**
     * LOWEST priority makes this run after other subscribers to the same post-tick event, so
     * checks see the tick's final entity and service state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(ServerTickEvent.Post event) {
        Run run = active;
        if (run != null && run.server == event.getServer()) {
            try {
                run.tick();
            } catch (Throwable failure) {
                run.finish(failure);
            }
        }
    }

    /**
     * Holds every fixture and all progress of one audit. It is created at server start and
     * discarded by finish.
     */
    private static final class Run {
        final MinecraftServer server;
        final ServerLevel level;
        /**
         * Summon column high above the ground. Its block x and z of 112 fall in chunk 7 (112 >>
         * 4), the centre of the forced 2..12 chunk square.
         */
        final Vec3 origin = new Vec3(112.0D, 280.0D, 112.0D);
        /**
         * Only chunks whose forced flag this run actually changed, because setChunkForced returned
         * true. Finish unforces just these.
         */
        final List<ChunkPos> forced = new ArrayList<>();
        /**
         * Every entity finish must remove: the owner, both Bawas and any re-summoned mount entity.
         */
        final List<Entity> entities = new ArrayList<>();
        final List<String> checks = new ArrayList<>();
        final List<Map<String, Object>> trace = new ArrayList<>();
        /**
         * Wall-clock start, used for the 180-second overall timeout in tick.
         */
        final long wallStart = System.nanoTime();
        ServerPlayer owner;
        BawaBawaEntity mount;
        BawaBawaEntity wild;
        UUID character;
        UUID mountId;
        /**
         * Staged position and velocity that preparePlayer re-applies to the owner every tick while
         * it is not riding. Stages steer the owner only by changing these.
         */
        Vec3 ownerPoint = origin;
        Vec3 ownerMotion = Vec3.ZERO;
        /**
         * Expected seat feet while hovering: 12 blocks below the owner at summon time. firstFeet
         * is the seat position right after the summon.
         */
        Vec3 hoverFeet;
        Vec3 firstFeet;
        /**
         * Name of the current state-machine stage. Any name not handled in tick throws.
         */
        String stage = "ready";
        /**
         * Number of corridor preflights that found a blocked sample, for the report.
         */
        int preflightWaits;
        Map<String, Object> lastPreflightBlocker = Map.of();
        /**
         * Game time at which the current stage was entered. Elapsed time in tick is measured from
         * it.
         */
        long stageStarted;
        /**
         * Toggle session nonce last seen from the service and the request sequence within that
         * session. See toggle.
         */
        long nonce;
        int sequence;
        /**
         * Count of successful summons. The final stage requires exactly 4.
         */
        int arrivals;
        /**
         * When true, the owner's onGround flag is set even though nothing supports it, to test
         * that the flag alone does not select a ground arrival.
         */
        boolean virtualGround;
        /**
         * Running maxima recorded in the report: hover seat drift and the largest seat
         * displacement during the first approach.
         */
        double maximumHoverError;
        double approachTravel;

        Run(MinecraftServer server) {
            this.server = server;
            // All fixtures live in the overworld.
            this.level = server.overworld();
        }

        void start() {
            // The scenario injects its own player, so it refuses to run with real players
            // connected.
            require(server.isDedicatedServer(), "Air arrival audit requires a dedicated server");
            require(server.getPlayerList().getPlayersByUUID().isEmpty(), "Audit requires no connected players");

            // Force-load the chunks around the arrival corridors.
            server.getPlayerList().setViewDistance(8);
            // Loads and forces an 11 by 11 square of chunks, 121 in all, covering blocks 32 to 207
            // on x and z around the summon column.
            for (int x = 2; x <= 12; x++) for (int z = 2; z <= 12; z++) {
                level.getChunk(x, z);
                if (level.setChunkForced(x, z, true)) forced.add(new ChunkPos(x, z));
            }

            // Copies the default client settings but with view distance 8, matching the server
            // view distance set above.
            ClientInformation defaults = ClientInformation.createDefault();
            ClientInformation clientInfo = new ClientInformation(defaults.language(), 8,
                    defaults.chatVisibility(), defaults.chatColors(), defaults.modelCustomisation(),
                    defaults.mainHand(), defaults.textFilteringEnabled(), defaults.allowsListing(),
                    defaults.particleStatus());
            // The player is constructed directly rather than through a login, and its connection
            // is replaced with AuditConnection so outgoing packets are dropped.
            owner = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "BawaAirOwner"), clientInfo);
            owner.connection = new AuditConnection(server, owner);
            owner.setGameMode(GameType.SURVIVAL);
            // With gravity off, the owner's height is set only by preparePlayer's staged point and
            // motion.
            owner.setNoGravity(true);
            owner.setInvulnerable(false);
            owner.setPos(origin);
            // 200 health leaves a wide margin, because tick fails the audit as soon as the owner
            // dies.
            owner.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0D);
            owner.setHealth(200.0F);
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(owner);
            vars.Race = "Human";
            vars.Rank = "Human";
            vars.CharacterName = "BawaAirOwner";

            // Registers the player by hand in the player map and the level, then marks the client
            // loaded, in place of the normal join sequence.
            server.getPlayerList().getPlayersByUUID().put(owner.getUUID(), owner);
            level.addNewPlayer(owner);
            owner.connection.markClientLoaded();
            entities.add(owner);

            // Captures the owner as a completed character in slot 0 and makes it active, so the
            // mount service has a character to bond the mount to. The id is kept for
            // deleteCharacter in finish.
            CharacterSlotsSavedData.PlayerSlots list = CharacterSlotsSavedData.get(level).getOrCreate(owner.getUUID());
            list.setSlot(0, CharacterSlotSnapshot.capture(owner, CharacterSlotSnapshot.CreationStage.COMPLETE));
            list.setActiveSlot(0);
            CharacterSlotsSavedData.get(level).markChanged();
            character = list.characterId(0);

            // The mount to be tamed starts beside the owner; the wild Bawa below must never
            // enter mount flight.
            mount = create(origin.add(15.0D, 0.0D, 0.0D));
            // The distinctive health of 47 is compared exactly after every store, summon, wait and
            // catch, to show none of them heals or damages the mount.
            mount.setHealth(47.0F);
            // The wild Bawa is never tamed and keeps gravity. Every tick asserts it never starts
            // mount flight or an arrival.
            wild = create(origin.add(-20.0D, -60.0D, 20.0D));
            wild.setNoGravity(false);

            // Starts the clock for the "ready" stage.
            stageStarted = level.getGameTime();
        }

        /**
         * Spawns a Bawa with AI and gravity off, facing yaw 0 with its body rotation zeroed.
         * Factory or insertion failure aborts the audit.
         */
        BawaBawaEntity create(Vec3 point) {
            BawaBawaEntity entity = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
            require(entity != null, "Bawa factory failed");
            entity.setNoAi(true);
            entity.setNoGravity(true);
            entity.snapTo(point.x, point.y, point.z, 0.0F, 0.0F);
            entity.yBodyRotO = 0.0F;
            entity.yBodyRot = 0.0F;
            require(level.addFreshEntity(entity), "Bawa insertion failed");
            entities.add(entity);
            return entity;
        }

        /** Ticks the owner and restores its staged position and motion while it is not riding. */
        void preparePlayer() {
            if (owner == null) return;
            // Read before doTick: while riding, the vehicle-driven position is kept; otherwise the
            // staged point wins. Either way absSnapTo then overrides whatever doTick moved.
            Vec3 accepted = owner.isPassenger() ? owner.position() : ownerPoint;
            owner.doTick();
            owner.absSnapTo(accepted.x, accepted.y, accepted.z, 0.0F, 0.0F);
            if (!owner.isPassenger()) {
                owner.setNoGravity(true);
                owner.setOnGround(virtualGround);
                owner.setDeltaMovement(ownerMotion);
                owner.setKnownMovement(ownerMotion);
                // A descending owner is given 8 blocks of fall distance, so the later check that a
                // catch resets it to 0 actually tests something.
                owner.fallDistance = ownerMotion.y < 0.0D ? 8.0D : 0.0D;
            }
            // Acknowledge chunk batches so the arrival corridors are actually sent to the owner.
            owner.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
            owner.connection.chunkSender.sendNextChunks(owner);
            owner.connection.chunkSender.onChunkBatchReceivedByClient(64.0F);
        }

        void tick() {
            // 180,000,000,000 ns is 180 seconds of wall time for the whole audit.
            require(System.nanoTime() - wallStart < 180_000_000_000L, "Air arrival audit timed out");
            require(owner.isAlive(), "Owner died during audit");
            require(!wild.isMountFlying() && !wild.isArriving(), "An unowned Bawa started flying automatically");
            long elapsed = level.getGameTime() - stageStarted;
            // Each stage must finish within 300 game ticks, about 15 seconds at 20 ticks per
            // second, or the audit fails with a state dump.
            require(elapsed < 300, "Stage stalled: " + state());

            // Each case either waits on its elapsed tick count or calls enter, which resets
            // elapsed to zero for the next stage.
            switch (stage) {
                case "ready" -> {
                    // Waits until the mount has ticked twice, its current seat is clear of
                    // collisions, and both arrival corridors pass the preflight.
                    if (mount.tickCount >= 2 && BawaFlightCollision.clearAt(level, mount, owner,
                            mount.position(), mount.ownerRidingFeet(owner, 0.0F)) && arrivalCorridorsReady(origin)) {
                        checks.add("both_distant_arrival_corridors_loaded_ticking_and_sent_before_scenario");
                        // Tames through the real service and then toggles once. With the mount
                        // already present, the toggle stores it, so the phase must be STORED and
                        // the entity removed.
                        require(BawaMountService.tameNearest(owner).success(), "Native taming failed");
                        mount.setNoAi(false);
                        mountId = mount.mountId();
                        toggle();
                        require(view().phase() == BawaMountService.Phase.STORED && mount.isRemoved(), "Initial store failed");
                        checks.add("native_character_taming_and_storage_preserve_47_health");
                        // Slow Falling at amplifier 1, lasting 900 ticks with no particles or
                        // icon. The hover stage later checks that the arrival left this exact
                        // amplifier in place.
                        owner.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 900, 1, false, false, false));
                        virtualGround = true;
                        enter("stored");
                    }
                }
                // Two ticks after storing, the mount is summoned again as an air arrival.
                case "stored" -> { if (elapsed >= 2) summon(); }
                case "approach" -> {
                    assertWaiting();
                    Vec3 feet = mount.ownerRidingFeet(owner, 0.0F);
                    // Tracks the farthest the seat has moved from its summon position. It must
                    // exceed 20 blocks before hover counts, proving a real swoop.
                    approachTravel = Math.max(approachTravel, feet.distanceTo(firstFeet));
                    // For the first 25 ticks of the approach, being a passenger is an immediate
                    // failure.
                    require(elapsed >= 25 || !owner.isPassenger(), "Approach boarded before waiting for a fall");
                    // Hover counts as reached only after 45 ticks, with the seat within 0.6 blocks
                    // of hoverFeet and mount speed under 0.2 blocks per tick.
                    if (elapsed >= 45 && feet.distanceTo(hoverFeet) < 0.60D && mount.getDeltaMovement().length() < 0.20D) {
                        require(approachTravel > 20.0D, "No substantial side/below swoop occurred");
                        checks.add("nonfalling_airborne_U_starts_side_below_swoop");
                        checks.add("native_swoop_reaches_fixed_hover_seat_without_forced_boarding");
                        trace.add(state());
                        enter("hover");
                    }
                }
                case "hover" -> {
                    assertWaiting();
                    double error = mount.ownerRidingFeet(owner, 0.0F).distanceTo(hoverFeet);
                    maximumHoverError = Math.max(maximumHoverError, error);
                    require(error < 0.80D, "Waiting mount drifted from its fixed arrival point: " + state());
                    // At tick 20, the owner is moved 20 blocks along both x and z. The 0.8-block
                    // drift check above then shows the waiting mount stays put.
                    if (elapsed == 20) ownerPoint = origin.add(20.0D, 0.0D, 20.0D);
                    // 140 ticks of hover exceeds both the 20-tick and 120-tick marks named in the
                    // check.
                    if (elapsed >= 140) {
                        require(owner.hasEffect(MobEffects.SLOW_FALLING)
                                && owner.getEffect(MobEffects.SLOW_FALLING).getAmplifier() == 1,
                                "Existing Slow Falling was replaced or removed");
                        checks.add("hover_persists_beyond_20_and_120_ticks");
                        checks.add("waiting_mount_does_not_chase_owner");
                        checks.add("preexisting_slow_falling_preserved");
                        trace.add(state());
                        virtualGround = false;
                        // Put the owner on the seat while stationary, then while moving upward;
                        // neither may board before the falling catch.
                        ownerPoint = mount.ownerRidingFeet(owner, 0.0F);
                        ownerMotion = Vec3.ZERO;
                        enter("stationary_contact");
                    }
                }
                case "stationary_contact" -> {
                    assertWaiting();
                    // Four ticks at the seat without boarding passes, and the owner is then given
                    // 0.6 upward motion at the same spot.
                    if (elapsed >= 4L) {
                        checks.add("stationary_owner_at_seat_is_not_automatically_boarded");
                        ownerPoint = mount.ownerRidingFeet(owner, 0.0F);
                        ownerMotion = new Vec3(0.0D, 0.6D, 0.0D);
                        enter("upward_contact");
                    }
                }
                case "upward_contact" -> {
                    assertWaiting();
                    if (elapsed >= 4L) {
                        checks.add("upward_owner_at_seat_is_not_automatically_boarded");
                        // Return to the original summon column so the catch comes from a straight fall.
                        ownerPoint = origin;
                        ownerMotion = Vec3.ZERO;
                        enter("straight_fall");
                    }
                }
                case "straight_fall" -> {
                    if (!owner.isPassenger()) {
                        assertWaiting();
                        // The hover seat is 12 blocks below origin, so a fall passing 18 blocks
                        // below without a catch fails.
                        require(ownerPoint.y > origin.y - 18.0D, "Straight fall missed the seat beneath the original summon column: " + state());
                        // Advance a gravity-like fall for the next tick's prepass.
                        ownerMotion = new Vec3(0.0D, (ownerMotion.y - 0.08D) * 0.98D, 0.0D);
                        ownerPoint = ownerPoint.add(ownerMotion);
                        return;
                    }
                    // The catch must happen with the owner still within 0.01 blocks of the summon
                    // column on x and z.
                    require(Math.abs(owner.getX() - origin.x) < 0.01D
                            && Math.abs(owner.getZ() - origin.z) < 0.01D,
                            "Catch required lateral steering away from the summon column");
                    require(view().phase() == BawaMountService.Phase.ACTIVE
                            && mount.isMountFlying() && !mount.isArriving(), "Straight catch did not enable rider flight");
                    require(mount.getHealth() == 47.0F && owner.fallDistance == 0.0D,
                            "Straight catch lost health or retained fall damage");
                    checks.add("unsteered_gravity_like_fall_from_original_summon_column_is_caught");
                    trace.add(state());
                    // Toggling while riding must dismiss the rider and store the mount
                    // immediately.
                    toggle();
                    require(view().phase() == BawaMountService.Phase.STORED && !owner.isPassenger() && mount.isRemoved(),
                            "Straight-catch dismissal failed");
                    ownerPoint = origin;
                    ownerMotion = Vec3.ZERO;
                    enter("sweep_stored");
                }
                // Summon after two ticks. summon enters "approach", and enter then replaces it
                // with "sweep_hover" in the same tick; before two ticks, return skips that enter.
                case "sweep_stored" -> { if (elapsed >= 2) summon(); else return; enter("sweep_hover"); }
                case "sweep_hover" -> {
                    assertWaiting();
                    // After 80 ticks, the seat must sit within 0.8 blocks of 12 below origin.
                    if (elapsed >= 80L) {
                        require(mount.ownerRidingFeet(owner, 0.0F).distanceTo(origin.add(0.0D, -12.0D, 0.0D)) < 0.80D,
                                "Animated seat did not align with the original summon column");
                        // Hold the owner motionless above the seat, then move it below in one
                        // descending step so the seat is crossed within the summon column.
                        ownerPoint = origin.add(0.0D, -8.0D, 0.0D);
                        ownerMotion = Vec3.ZERO;
                        enter("cross_above");
                    }
                }
                case "cross_above" -> {
                    assertWaiting();
                    if (elapsed >= 2L) {
                        // From 4 blocks above the seat to 4 below in one tick, with -2 motion. The
                        // only catch opportunity is crossing the seat between samples.
                        ownerPoint = origin.add(0.0D, -16.0D, 0.0D);
                        ownerMotion = new Vec3(0.0D, -2.0D, 0.0D);
                        enter("cross_below");
                    }
                }
                case "cross_below" -> {
                    // Evaluated on the tick after the crossing, when the owner must already be
                    // riding this mount.
                    require(owner.getVehicle() == mount && view().phase() == BawaMountService.Phase.ACTIVE,
                            "Descending swept seat crossing failed to catch owner: " + state());
                    require(mount.isMountFlying() && !mount.isArriving() && owner.fallDistance == 0.0D, "Catch did not transfer into controlled flight");
                    require(mount.getHealth() == 47.0F && BawaMountService.isOwner(mount, owner), "Catch lost health/ownership");
                    checks.add("descending_swept_seat_crossing_boards_once");
                    checks.add("catch_clears_fall_damage_and_retains_flight_health_ownership");
                    trace.add(state());
                    toggle();
                    require(view().phase() == BawaMountService.Phase.STORED && !owner.isPassenger() && mount.isRemoved(), "Riding U did not dismiss immediately");
                    checks.add("U_dismiss_after_catch_preserves_health");
                    ownerPoint = origin;
                    ownerMotion = Vec3.ZERO;
                    // Removing Slow Falling lets the next stage prove the arrival does not add one
                    // of its own.
                    owner.removeEffect(MobEffects.SLOW_FALLING);
                    enter("cancel_stored");
                }
                case "cancel_stored" -> { if (elapsed >= 2) summon(); else return; enter("cancel_approach"); }
                case "cancel_approach" -> {
                    assertWaiting();
                    require(!owner.hasEffect(MobEffects.SLOW_FALLING), "Arrival added an unsolicited Slow Falling effect");
                    // Eight ticks into the approach, a toggle must cancel the swoop: mount stored,
                    // owner not boarded.
                    if (elapsed >= 8L) {
                        toggle();
                        require(view().phase() == BawaMountService.Phase.STORED && mount.isRemoved() && !owner.isPassenger(), "U did not cancel swoop");
                        checks.add("U_cancels_approach_without_boarding_or_new_slow_falling");
                        enter("hover_cancel_stored");
                    }
                }
                case "hover_cancel_stored" -> { if (elapsed >= 2) summon(); else return; enter("cancel_hover"); }
                case "cancel_hover" -> {
                    assertWaiting();
                    // After 90 ticks, the second arrival must be hovering before its toggle
                    // cancels it.
                    if (elapsed >= 90L) {
                        require(mount.ownerRidingFeet(owner, 0.0F).distanceTo(hoverFeet) < 0.80D, "Second arrival never reached hover");
                        toggle();
                        require(view().phase() == BawaMountService.Phase.STORED && mount.isRemoved() && !owner.isPassenger(), "U did not cancel waiting hover");
                        checks.add("U_cancels_waiting_hover_without_duplicate");
                        checks.add("wild_Bawa_never_enters_mount_flight");
                        // Summons happen in stored, sweep_stored, cancel_stored and
                        // hover_cancel_stored, giving exactly 4.
                        require(arrivals == 4, "Unexpected summon count");
                        finish(null);
                    }
                }
                default -> throw new IllegalStateException("Unknown audit stage: " + stage);
            }
        }

        /**
         * Starts an air arrival from a stored mount. It requires ready corridors from the owner's
         * current position and an owner that is airborne, not moving vertically and not riding.
         */
        void summon() {
            require(arrivalCorridorsReady(owner.position()), "Previously ready distant corridor is unavailable: " + lastPreflightBlocker);
            require(owner.getKnownMovement().y == 0.0D && !owner.isPassenger(), "Nonfalling airborne fixture is invalid");
            owner.setOnGround(virtualGround);
            toggle();
            require(view().phase() == BawaMountService.Phase.ARRIVING, "Airborne nonfalling U did not start arrival: " + view());
            // Only the first summon runs with virtualGround true, since hover clears it and
            // nothing sets it again.
            if (virtualGround) checks.add("virtual_ground_flag_without_physical_support_uses_air_arrival");
            // Storing removed the previous entity, so the mount is looked up again through the
            // saved bond.
            mount = currentMount();
            require(mount.getHealth() == 47.0F, "Dismiss/summon healed the mount");
            firstFeet = mount.ownerRidingFeet(owner, 0.0F);
            Vec3 offset = firstFeet.subtract(owner.position());
            // The arrival's first seat must be at least 60 blocks off on x, 21 to 27 on z, and at
            // least 28 below the owner.
            require(Math.abs(offset.x) >= 60.0D && Math.abs(offset.z) >= 21.0D
                    && Math.abs(offset.z) <= 27.0D && offset.y <= -28.0D,
                    "Arrival did not originate many blocks to the side and below: " + offset);
            hoverFeet = owner.position().add(0.0D, -12.0D, 0.0D);
            require(mount.isMountFlying() && mount.animationClip().equals("fly"), "Air arrival did not activate fly loop");
            arrivals++;
            trace.add(state());
            enter("approach");
        }

        /**
         * Asserts the arrival is still waiting: mount alive, flying and arriving, service phase
         * ARRIVING, nobody boarded, and health and ownership intact.
         */
        void assertWaiting() {
            require(mount.isAlive() && !mount.isRemoved() && mount.isArriving() && mount.isMountFlying(), "Arrival stopped waiting: " + state());
            require(view().phase() == BawaMountService.Phase.ARRIVING && !owner.isPassenger() && !mount.isVehicle(), "Arrival boarded or expired: " + state());
            require(mount.getHealth() == 47.0F && BawaMountService.isOwner(mount, owner), "Waiting lost health/ownership");
        }

        /**
         * Resets the stage clock, so elapsed restarts at 0 on the next tick.
         */
        void enter(String next) {
            stage = next;
            stageStarted = level.getGameTime();
        }

        BawaMountService.MountView view() {
            return BawaMountService.snapshot(owner);
        }

        /**
         * Sends a toggle stamped with the current session. When the service reports a new nonce,
         * sequence restarts, so its first request carries 1, and then 2, 3 and so on within that
         * session.
         */
        void toggle() {
            BawaMountService.MountView view = view();
            if (nonce != view.sessionNonce()) {
                nonce = view.sessionNonce();
                sequence = 0;
            }
            BawaMountService.requestToggle(owner, nonce, ++sequence, view.characterId(), view.revision());
        }

        /**
         * Resolves the bond of the owner's active character and requires that it still names the
         * mount id from taming. Any new entity instance is added for cleanup.
         */
        BawaBawaEntity currentMount() {
            BawaMountSavedData.Bond bond = BawaMountSavedData.get(level).get(BawaMountService.activeOwner(owner).orElseThrow());
            require(bond.mountId().equals(mountId), "Ownership changed mount identity");
            Entity entity = level.getEntityInAnyDimension(bond.mountId());
            require(entity instanceof BawaBawaEntity, "Active registry entity is absent");
            if (!entities.contains(entity)) entities.add(entity);
            return (BawaBawaEntity) entity;
        }

        /**
         * LinkedHashMap keeps the keys in insertion order in the JSON. Vectors are stored as
         * strings.
         */
        Map<String, Object> state() {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("stage", stage);
            row.put("game_time", level.getGameTime());
            row.put("elapsed", level.getGameTime() - stageStarted);
            if (owner != null) {
                row.put("owner", owner.position().toString());
                row.put("owner_movement", owner.getKnownMovement().toString());
                row.put("passenger", owner.isPassenger());
            }
            if (mount != null) {
                row.put("root", mount.position().toString());
                row.put("seat_feet", mount.ownerRidingFeet(owner, 0.0F).toString());
                row.put("flying", mount.isMountFlying());
                row.put("arriving", mount.isArriving());
                row.put("removed", mount.isRemoved());
                row.put("motion", mount.getDeltaMovement().toString());
                row.put("clip", mount.animationClip());
            }
            return row;
        }

        /**
         * Preflights both arrival sides (1 and -1) by sampling path ticks 0 through 30. At each
         * sample, the mount root is the seat feet minus the fly-clip riding anchor at tick/20
         * seconds, relative to the owner's attachment point. The first colliding sample records
         * diagnostics and returns false.
         */
        boolean arrivalCorridorsReady(Vec3 summonFeet) {
            for (int side : new int[] {1, -1}) {
                BawaAirArrival.Path path = BawaAirArrival.make(summonFeet, owner.getYRot(), side);
                for (int tick = 0; tick <= 30; tick++) {
                    Vec3 feet = path.feetAt(tick);
                    Vec3 offset = BawaPose.INSTANCE.ridingAnchor("fly", tick / 20.0D, Vec3.ZERO,
                            path.orientationAt(tick)).position().subtract(owner.getVehicleAttachmentPoint(mount));
                    Vec3 root = feet.subtract(offset);
                    if (!BawaFlightCollision.clearAt(level, mount, owner, root, feet)) {
                        preflightWaits++;
                        AABB envelope = mount.getBoundingBox().move(root.subtract(mount.position()))
                                .minmax(owner.getBoundingBox().move(feet.subtract(owner.position())));
                        List<String> unavailable = new ArrayList<>();
                        // Block coordinates are floored, then shifted by 4 to get chunk
                        // coordinates: 100.5 gives 100 >> 4 = 6, and -1.5 gives -2 >> 4 = -1.
                        for (int x = (int) Math.floor(envelope.minX) >> 4; x <= (int) Math.floor(envelope.maxX) >> 4; x++) {
                            for (int z = (int) Math.floor(envelope.minZ) >> 4; z <= (int) Math.floor(envelope.maxZ) >> 4; z++) {
                                boolean full = level.getChunkSource().getChunkNow(x, z) != null;
                                // Entity ticking is tested at the chunk's minimum x and z corner,
                                // at the envelope's lowest y.
                                boolean ticking = level.isPositionEntityTicking(new BlockPos(x << 4,
                                        (int) Math.floor(envelope.minY), z << 4));
                                boolean entitiesLoaded = level.areEntitiesLoaded(ChunkPos.pack(x, z));
                                boolean sent = level.getChunkSource().chunkMap.isChunkTracked(owner, x, z);
                                if (!full || !ticking || !entitiesLoaded || !sent) {
                                    unavailable.add(x + "," + z + ":full=" + full + ",ticking=" + ticking
                                            + ",entities=" + entitiesLoaded + ",sent=" + sent);
                                }
                            }
                        }
                        lastPreflightBlocker = Map.of("game_time", level.getGameTime(), "side", side, "path_tick", tick,
                                "root", root.toString(), "seat_feet", feet.toString(),
                                "unavailable_chunks", unavailable,
                                "native_tracking_view", owner.getChunkTrackingView().toString());
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Clears active first, so later tick events ignore this run. The report, including
         * last_state, is built before any cleanup.
         */
        void finish(Throwable failure) {
            active = null;
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("status", failure == null ? "passed" : "failed");
            report.put("checks", checks);
            report.put("trace", trace);
            report.put("last_state", state());
            report.put("maximum_hover_seat_error_blocks", maximumHoverError);
            report.put("maximum_approach_displacement_blocks", approachTravel);
            report.put("fixture", "Native server player, actual requestToggle/entity ticks and chunk sender acknowledgements; packet sink and explicitly staged owner movement");
            report.put("preflight_waits", preflightWaits);
            report.put("last_preflight_blocker", lastPreflightBlocker);
            report.put("uncovered", List.of("User owns visual testing", "Real client transport and player movement packets",
                    "Terrain obstruction and unavailable chunks remain covered by flight collision tests"));
            if (failure != null) {
                report.put("failure", failure.toString());
                failure.printStackTrace();
            }
            try {
                // The character is deleted through the service before its entities are removed.
                if (owner != null) BawaMountService.deleteCharacter(owner, character);
                for (Entity entity : entities) {
                    if (entity instanceof ServerPlayer player) {
                        // The two-argument remove drops the map entry only while it still maps to
                        // this player.
                        server.getPlayerList().getPlayersByUUID().remove(player.getUUID(), player);
                        level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                    } else if (!entity.isRemoved()) entity.discard();
                }
                forced.forEach(chunk -> level.setChunkForced(chunk.x(), chunk.z(), false));
                // The output path comes from a property with a default relative to the working
                // directory. Making it absolute ensures getParent is not null for a bare file
                // name.
                Path output = Path.of(System.getProperty("bleachcraft.bawaAirArrivalAuditOutput",
                        "bawa-air-arrival-server-audit.json")).toAbsolutePath();
                Files.createDirectories(output.getParent());
                Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            } catch (Exception cleanup) {
                cleanup.printStackTrace();
            }
            // When the stop property is true, the server is halted after the report.
            if (Boolean.getBoolean("bleachcraft.bawaAirArrivalAuditStop")) server.halt(false);
        }
    }

    /**
     * Game listener for the injected player. It sends nothing, reports no custom payload channels,
     * and its connection ignores handshake listener setup.
     */
    private static final class AuditConnection extends ServerGamePacketListenerImpl {
        AuditConnection(MinecraftServer server, ServerPlayer player) {
            super(server, new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(PacketListener listener) {}
            }, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {}

        public void send(Packet<?> packet, ChannelFutureListener listener) {}

        public boolean hasChannel(Identifier payloadId) {
            return false;
        }
    }

    /**
     * Converts a failed expectation into an IllegalStateException carrying the message. The tick
     * handlers pass it to finish as the failure.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
