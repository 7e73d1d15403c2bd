/*
 * Keeps one rideable Bawa Bawa per player character on the server. It binds a nearby unowned mount
 * to the active character, stores it as a trimmed saved-entity tag, and summons it back by
 * rebuilding an entity from that tag. It despawns the mount on toggle, character switch, logout,
 * death, dimension change, unload or shutdown. Persistent bonds live in BawaMountSavedData, keyed
 * by player and character. Per-server runtime maps (sessions, pending air arrivals, live entities)
 * sit in a weak map keyed by server. An entity counts as the real mount only while current matches
 * it against the bond's phase, generation, UUID and dimension, and the join, load and tick paths
 * remove any copy that fails this check.
 */
package net.mcreator.bleachcraft.entity.bawa.mount;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaPose;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "bleachcraft")
public final class BawaMountService {

    /**
     * 500 ticks is 25 seconds at the standard 20 ticks per second.
     */
    public static final int RECOVERY_TICKS = 500;
    /**
     * Length of the slow-falling effect given during an air arrival, and the elapsed-tick limit
     * after which onTick clears it; 20 ticks is one second.
     */
    private static final int ASSIST_TICKS = 20;
    /**
     * Weak keys let a stopped server's runtime state be collected, and onStop also removes it
     * explicitly. The inner maps are plain HashMaps, so they are only touched from server-thread
     * handlers.
     */
    private static final Map<MinecraftServer, RuntimeState> RUNTIME = new WeakHashMap<>();

    private BawaMountService() {}

    /**
     * STORED means no entity exists, ARRIVING means an air summon is flying toward a falling
     * player, ACTIVE means the entity is in the world, and RECOVERING is the post-death phase that
     * onMountDeath and store leave untouched.
     */
    public enum Phase { STORED, ARRIVING, ACTIVE, RECOVERING }
    /**
     * Passed to store to record why the mount was put away; store itself does not branch on it.
     */
    public enum Reason { TOGGLE, CHARACTER, LOGOUT, DEATH, DIMENSION, UNLOAD, SHUTDOWN, INVALID, ARRIVAL_FAILED }
    /**
     * State pushed to the client. The client must echo sessionNonce and revision back in toggle
     * requests; owned is false and phase is STORED whenever the active character has no bond.
     */
    public record MountView(UUID characterId, long sessionNonce, long revision, Phase phase, int remainingRecoveryTicks, boolean owned) {}
    public record Result(boolean success, String message) {}

    /**
     * Yields an owner key only when the player's active slot is occupied and its creation stage is
     * COMPLETE, so a character still being created can never own or summon a mount.
     */
    public static Optional<BawaMountSavedData.OwnerKey> activeOwner(ServerPlayer player) {
        if (player == null) return Optional.empty();
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(player.level()).get(player.getUUID());
        if (slots == null || slots.activeCharacterId() == null) return Optional.empty();
        CharacterSlotSnapshot slot = slots.slot(slots.activeSlot());
        return slot != null && slot.occupied() && slot.creationStage() == CharacterSlotSnapshot.CreationStage.COMPLETE
                ? Optional.of(new BawaMountSavedData.OwnerKey(player.getUUID(), slots.activeCharacterId())) : Optional.empty();
    }

    /**
     * On the server the mount's character id must equal the player's active character. For a
     * non-server player only the player UUID is compared, and a character id merely has to be
     * present.
     */
    public static boolean isOwner(BawaBawaEntity mount, Player player) {
        if (mount == null || player == null || !player.getUUID().equals(mount.mountOwnerPlayerId())) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            return activeOwner(serverPlayer).map(owner -> owner.characterId().equals(mount.mountOwnerCharacterId())).orElse(false);
        }
        return mount.mountOwnerCharacterId() != null;
    }

    /**
     * Missing player variables count as eligible. An effective race of "hollow" blocks riding
     * unless the normalized rank is "lost soul".
     */
    public static boolean isHumanoidEligible(Player player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        if (variables == null) return true;
        String effective = RaceStateResolver.resolveEffectiveRace(variables.Race, variables.Rank, variables.ArrancarStage);
        // Hollows cannot ride, except lost souls
        return !"hollow".equals(effective)
                || "lost soul".equals(RaceStateResolver.normalizeRank(variables.Rank));
    }

    /**
     * Calls session first, which may replace a stale session and suspend its mounts, so the nonce
     * in the view is always the one currently accepted. Any recovery progress is applied and saved
     * before the phase and remaining ticks are read.
     */
    public static MountView snapshot(ServerPlayer player) {
        Session session = session(player);
        BawaMountSavedData.OwnerKey owner = activeOwner(player).orElse(null);
        BawaMountSavedData.Bond bond = owner == null ? null : data(player).get(owner);
        if (bond != null && bond.recover(now(player))) data(player).changed();
        return new MountView(owner == null ? null : owner.characterId(), session.nonce, bond == null ? 0 : bond.revision,
                bond == null ? Phase.STORED : bond.phase, bond == null ? 0 : bond.recoveryRemaining(now(player)), bond != null);
    }

    /**
     * Ignores calls made off the server thread. Otherwise it validates, in order, the nonce and
     * sequence, the weapon sheathe state, the active character and the bond revision. It then
     * recovers, stores, or summons depending on phase. Every path ends in sync, so a rejected
     * client still receives the current nonce and revision.
     */
    public static void requestToggle(ServerPlayer player, long nonce, int sequence, UUID characterId, long revision) {
        if (player == null || !player.level().getServer().isSameThread()) return;
        Session session = session(player);
        // A rejected sequence leaves lastSequence unchanged, so only the next expected number can
        // succeed.
        if (!acceptSequence(session, nonce, sequence)) { sync(player); return; }
        if (WeaponSheatheTransitionService.isActive(player)) { sync(player); return; }
        BawaMountSavedData.OwnerKey owner = activeOwner(player).orElse(null);
        BawaMountSavedData.Bond bond = owner == null ? null : data(player).get(owner);
        // The revision check rejects requests built from an outdated view, e.g. a toggle sent
        // before a summon bumped the revision from 3 to 4.
        if (owner == null || !owner.characterId().equals(characterId) || bond == null || revision != bond.revision) {
            sync(player);
            return;
        }
        if (bond.recover(now(player))) data(player).changed();
        // The remaining ticks are rounded up to whole seconds: 21 ticks gives (21+19)/20 = 2s, and
        // 20 ticks gives 1s.
        if (bond.phase == Phase.RECOVERING) status(player, "Bawa Bawa is recovering: " + ((bond.recoveryRemaining(now(player)) + 19) / 20) + "s.");
        else if (bond.phase == Phase.ACTIVE || bond.phase == Phase.ARRIVING) store(player.level().getServer(), bond, Reason.TOGGLE);
        else if (!player.isAlive() || player.isSpectator() || player.isSleeping() || player.isPassenger() || player.hasDisconnected())
            status(player, "Bawa Bawa cannot be summoned right now.");
        else if (now(player) >= session.nextSummon) { session.nextSummon = now(player) + 1; summon(player, bond); }
        else status(player, "Bawa Bawa is finishing the previous request.");
        sync(player);
    }

    /**
     * The nonce must match, and the sequence must be exactly one above the last accepted one.
     * Since lastSequence starts at 0, the first valid value is 1. Example: last 4 accepts 5 but
     * rejects 5 again or 7. Once MAX_VALUE is reached everything is rejected instead of
     * overflowing, until a new session brings a new nonce.
     */
    private static boolean acceptSequence(Session session, long nonce, int sequence) {
        if (nonce != session.nonce || sequence <= 0 || session.lastSequence == Integer.MAX_VALUE || sequence != session.lastSequence + 1) return false;
        session.lastSequence = sequence;
        return true;
    }

    /**
     * Searches a box inflated by 32 blocks, then keeps mounts within a squared distance of 1024
     * (32 squared), which makes the search spherical. Candidates are unowned mounts or the
     * character's own bonded mount. When a bond already exists, the result succeeds only if the
     * nearest candidate is that same mount.
     */
    public static Result tameNearest(ServerPlayer player) {
        BawaMountSavedData.OwnerKey owner = activeOwner(player).orElse(null);
        if (owner == null) return new Result(false, "Finish creating and select a character first.");
        if (!player.isAlive() || player.isSpectator()) return new Result(false, "This character cannot tame Bawa Bawa right now.");
        BawaMountSavedData.Bond existing = data(player).get(owner);
        BawaBawaEntity nearest = CombatGeometry.livingEntities(player.level(), player.getBoundingBox().inflate(32.0),
                        target -> target instanceof BawaBawaEntity && target.isAlive()).stream()
                .map(BawaBawaEntity.class::cast)
                .filter(mount -> mount.mountOwnerPlayerId() == null || existing != null && existing.mountId.equals(mount.mountId()))
                .filter(mount -> CombatGeometry.distanceToSqr(mount, player.position()) <= 1024.0)
                .min(Comparator.comparingDouble(mount -> CombatGeometry.distanceToSqr(mount, player.position()))).orElse(null);
        if (nearest == null) return new Result(false, "No Bawa Bawa is within 32 blocks of you.");
        if (existing != null) return new Result(existing.mountId.equals(nearest.mountId()),
                existing.mountId.equals(nearest.mountId()) ? "This Bawa Bawa already belongs to your character." : "This character already owns a Bawa Bawa.");
        if (nearest.mountOwnerPlayerId() != null) return new Result(false, "That Bawa Bawa already has an owner.");
        // The new bond takes the wild entity's UUID as its permanent mountId and captures its
        // current state. It starts ACTIVE because the entity already stands in the world.
        BawaMountSavedData.Bond bond = new BawaMountSavedData.Bond(owner, nearest.getUUID(), capture(nearest));
        bond.phase = Phase.ACTIVE; bond.activeEntity = nearest.getUUID(); bond.activeDimension = player.level().dimension().identifier().toString();
        nearest.bindMount(owner.playerId(), owner.characterId(), bond.mountId, bond.generation);
        data(player).put(bond); runtime(player).live.put(bond.mountId, nearest); sync(player);
        return new Result(true, "Bawa Bawa is bonded to this character. Press U to store or summon it.");
    }

    /**
     * Rebuilds the mount from a copy of the stored tag, so loading cannot alter the saved
     * snapshot. The entity gets the bond's mountId as its UUID, and its health is clamped to at
     * least 1 and at most max health. Example: stored 0 becomes 1, and stored 50 with max 40
     * becomes 40. Any runtime exception discards the entity and leaves the bond stored.
     */
    private static void summon(ServerPlayer player, BawaMountSavedData.Bond bond) {
        BawaBawaEntity mount = BleachEntities.BAWA_BAWA.get().create(player.level(), EntitySpawnReason.TRIGGERED);
        if (mount == null) { status(player, "Bawa Bawa could not be summoned."); return; }
        try {
            mount.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    player.registryAccess(), bond.snapshot.copy()));
            mount.setUUID(bond.mountId); mount.clearMountRuntime();
            mount.setHealth(Math.max(1.0F, Math.min(mount.getMaxHealth(), bond.snapshot.getFloatOr("Health", mount.getMaxHealth()))));
            float yaw = player.getYRot(); mount.setYRot(yaw); mount.yRotO = yaw; mount.setYBodyRot(yaw); mount.yBodyRotO = yaw; mount.setYHeadRot(yaw); mount.yHeadRotO = yaw;
            // A rescue summon is used when the player has no block directly under their feet and
            // is not in water or lava. The mount then flies in along an air path instead of
            // appearing on the ground.
            boolean rescue = !hasGroundSupport(player) && !player.isInWater() && !player.isInLava();
            BawaAirArrival.Path approach = rescue ? airPlacement(player, mount) : null;
            Vec3 placement = rescue
                    ? approach == null ? null : approach.startFeet().subtract(flightSeatOffset(player, mount, 0.0, approach.orientationAt(0.0)))
                    : groundPlacement(player, mount);
            if (placement == null) { status(player, "Bawa Bawa needs a clear space nearby."); return; }
            if (rescue) {
                yaw = approach.orientationAt(0.0).yaw();
                mount.setYRot(yaw); mount.yRotO = yaw;
                mount.setYBodyRot(yaw); mount.yBodyRotO = yaw;
                mount.setYHeadRot(yaw); mount.yHeadRotO = yaw;
            }
            mount.setPos(placement.x, placement.y, placement.z);
            // The old generation and revision are kept so that a failed addFreshEntity can restore
            // the bond exactly.
            long oldGeneration = bond.generation, oldRevision = bond.revision;
            // Bumping generation makes current reject any older copy of this mount that might
            // still load from disk.
            bond.generation++; bond.revision++; bond.phase = rescue ? Phase.ARRIVING : Phase.ACTIVE; bond.activeEntity = mount.getUUID();
            bond.activeDimension = player.level().dimension().identifier().toString();
            mount.bindMount(bond.owner.playerId(), bond.owner.characterId(), bond.mountId, bond.generation);
            if (rescue) {
                // The first target is the path position one tick ahead, raised to the seat
                // attachment point.
                Vec3 nextSeat = approach.feetAt(1.0).add(player.getVehicleAttachmentPoint(mount));
                mount.beginArrival(player, nextSeat, true);
                mount.updateArrivalTarget(nextSeat, approach.orientationAt(1.0));
            } else mount.playSpawnAnimation();
            // On a refused spawn the bond goes back to STORED with no entity or dimension, and the
            // runtime entry is removed only if it points at this entity.
            if (!player.level().addFreshEntity(mount)) {
                bond.generation = oldGeneration; bond.revision = oldRevision; bond.phase = Phase.STORED; bond.activeEntity = null; bond.activeDimension = "";
                runtime(player).live.remove(bond.mountId, mount); status(player, "Bawa Bawa could not enter this location."); return;
            }
            runtime(player).live.put(bond.mountId, mount);
            if (rescue) runtime(player).pending.put(player.getUUID(), new Arrival(player, bond, mount, now(player), approach));
            data(player).changed();
        } catch (RuntimeException failure) {
            if (!mount.isRemoved()) mount.discard();
            if (bond.phase == Phase.ACTIVE || bond.phase == Phase.ARRIVING) bond.store();
            data(player).changed(); BleachcraftMod.LOGGER.warn("Could not summon Bawa Bawa for {}", player.getUUID(), failure);
            status(player, "Bawa Bawa remains stored.");
        }
    }

    /**
     * Checks candidate spots at 16, 24 and 32 blocks, each time trying one sideways direction, the
     * opposite side, ahead, and behind. At each spot it tries vertical offsets nearest first,
     * alternating up and down, to ±8 without ±5 or ±7. That is 3×4×13 = 156 columns in total. Each
     * collision box top of the block just below is a candidate point. The first point with a clear
     * mount, a clear seat and full support is returned, otherwise null.
     */
    private static Vec3 groundPlacement(ServerPlayer player, BawaBawaEntity mount) {
        Vec3 forward = new Vec3(-Math.sin(Math.toRadians(player.getYRot())), 0.0, Math.cos(Math.toRadians(player.getYRot())));
        Vec3 side = new Vec3(forward.z, 0.0, -forward.x);
        // The offset from the mount's root to the rider's feet is computed once and added to every
        // candidate so the seat position is also checked.
        Vec3 seatOffset = mount.ownerRidingFeet(player, 0.0F).subtract(mount.position());
        for (double distance : new double[]{16.0, 24.0, 32.0})
            for (Vec3 direction : List.of(side, side.scale(-1.0), forward, forward.scale(-1.0))) {
                Vec3 horizontal = player.position().add(direction.scale(distance));
                for (int offset : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6, 8, -8}) {
                    // The 0.01 subtraction selects the block whose top surface lies at that height
                    // rather than the block above it.
                    BlockPos floor = BlockPos.containing(horizontal.x, player.getY() + offset - 0.01, horizontal.z);
                    if (!player.level().hasChunkAt(floor)) continue;
                    BlockState state = player.level().getBlockState(floor);
                    if (hazard(state)) continue;
                    for (AABB shape : state.getCollisionShape(player.level(), floor).toAabbs()) {
                        Vec3 point = new Vec3(horizontal.x, floor.getY() + shape.maxY, horizontal.z);
                        if (BawaFlightCollision.clearAt(player.level(), mount, player, point, point.add(seatOffset)) && supported(player.level(), mount, point)) return point;
                    }
                }
            }
        return null;
    }

    /**
     * Tries the path on side 1, then side -1. A side is accepted only if all 31 samples, ticks 0
     * to 30, leave both the mount root and the rider's feet clear. Tick/20 converts ticks to
     * animation seconds.
     */
    private static BawaAirArrival.Path airPlacement(ServerPlayer player, BawaBawaEntity mount) {
        for (int side : new int[]{1, -1}) {
            BawaAirArrival.Path path = BawaAirArrival.make(player.position(), player.getYRot(), side);
            boolean clear = true;
            for (int tick = 0; tick <= 30; tick++) {
                Vec3 feet = path.feetAt(tick);
                Vec3 root = feet.subtract(flightSeatOffset(player, mount, tick / 20.0, path.orientationAt(tick)));
                if (!BawaFlightCollision.clearAt(player.level(), mount, player, root, feet)) { clear = false; break; }
            }
            if (clear) return path;
        }
        return null;
    }

    /**
     * The difference between the "fly" animation's riding anchor at that time and pose and the
     * player's attachment point on the mount. Subtracting it from desired rider feet gives the
     * mount root.
     */
    private static Vec3 flightSeatOffset(ServerPlayer player, BawaBawaEntity mount, double seconds, BawaPose.Orientation pose) {
        return BawaPose.INSTANCE.ridingAnchor("fly", seconds, Vec3.ZERO, pose).position()
                .subtract(player.getVehicleAttachmentPoint(mount));
    }

    /**
     * onGround alone is not trusted. A slab 0.08 deep just under the feet, narrowed by 0.01 on
     * each horizontal side so adjacent walls do not count, must contain a block collision.
     */
    private static boolean hasGroundSupport(ServerPlayer player) {
        if (!player.onGround()) return false;
        AABB feet = player.getBoundingBox().inflate(-0.01, 0.0, -0.01);
        AABB support = new AABB(feet.minX, feet.minY - 0.08, feet.minZ, feet.maxX, feet.minY, feet.maxZ);
        return player.level().getBlockCollisions(player, support).iterator().hasNext();
    }

    /**
     * Samples a 3×3 grid at ±45% of the mount width, which stays inside its 50% half-width. Width
     * 2.0 gives offsets of ±0.9. Each sample's tiny probe, from 0.03 below to 0.001 above the
     * point, must touch the collision shape of the block beneath, and that block must not be a
     * hazard. Otherwise the spot is rejected.
     */
    private static boolean supported(ServerLevel level, BawaBawaEntity mount, Vec3 point) {
        double half = mount.getBbWidth() * 0.45;
        for (double x : new double[]{-half, 0.0, half})
            for (double z : new double[]{-half, 0.0, half}) {
                BlockPos below = BlockPos.containing(point.x + x, point.y - 0.02, point.z + z);
                BlockState block = level.getBlockState(below);
                AABB probe = new AABB(point.x + x - 0.01, point.y - 0.03, point.z + z - 0.01,
                        point.x + x + 0.01, point.y + 0.001, point.z + z + 0.01);
                if (hazard(block) || block.getCollisionShape(level, below).toAabbs().stream().noneMatch(shape -> shape.move(below).intersects(probe))) return false;
            }
        return true;
    }

    /**
     * Any fluid, plus powder snow, magma, both fires, cactus and both campfires, rules out a
     * landing block.
     */
    private static boolean hazard(BlockState state) {
        return !state.getFluidState().isEmpty() || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CACTUS) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE);
    }

    /**
     * Runs per mount tick on the server. A dead mount is handed to death handling, and a stale
     * copy is emptied and discarded. An owner who is absent, in another level, no longer the
     * owner, or dead causes a store. An ineligible owner who is riding also causes a store.
     * Otherwise the entity is registered as live, and once every 20 ticks its captured state
     * replaces the snapshot, marking data dirty only when the tag changed.
     */
    public static void tickMount(BawaBawaEntity mount) {
        if (!(mount.level() instanceof ServerLevel level) || mount.mountId() == null || mount.isRemoved()) return;
        BawaMountSavedData.Bond bond = matchingBond(mount);
        if (!mount.isAlive()) { if (bond != null) onMountDeath(mount); return; }
        if (bond == null || !current(bond, mount)) { mount.ejectPassengers(); mount.discard(); return; }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(bond.owner.playerId());
        if (owner == null || owner.level() != level || !isOwner(mount, owner) || !owner.isAlive()) {
            store(level.getServer(), bond, Reason.INVALID); return;
        }
        if (!isHumanoidEligible(owner) && mount.hasPassenger(owner)) { store(level.getServer(), bond, Reason.INVALID); sync(owner); return; }
        runtime(level.getServer()).live.put(bond.mountId, mount);
        if (mount.tickCount % 20 == 0) {
            CompoundTag saved = capture(mount);
            if (!saved.equals(bond.snapshot)) { bond.snapshot = saved; BawaMountSavedData.get(level).changed(); }
        }
    }

    /**
     * Only a current, non-recovering bond is handled. The final state is captured, then bond.die
     * receives overworld time to match now. Any arrival and the live entry are dropped, and riders
     * are ejected.
     */
    public static void onMountDeath(BawaBawaEntity mount) {
        if (!(mount.level() instanceof ServerLevel level) || mount.isAlive()) return;
        BawaMountSavedData.Bond bond = matchingBond(mount);
        if (bond == null || bond.phase == Phase.RECOVERING || !current(bond, mount)) return;
        bond.snapshot = capture(mount); bond.die(level.getServer().overworld().getGameTime()); BawaMountSavedData.get(level).changed();
        removeArrival(runtime(level.getServer()), bond.owner.playerId());
        runtime(level.getServer()).live.remove(bond.mountId, mount); mount.ejectPassengers();
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(bond.owner.playerId());
        if (player != null) sync(player);
    }

    /**
     * Stores every active or arriving bond owned by this player across all characters. The session
     * is then dropped so the next session call issues a new nonce and resets the sequence.
     */
    public static void suspend(ServerPlayer player, Reason reason) {
        if (player == null) return;
        MinecraftServer server = player.level().getServer();
        removeArrival(runtime(server), player.getUUID());
        for (BawaMountSavedData.Bond bond : BawaMountSavedData.get(player.level()).bonds())
            if (bond.owner.playerId().equals(player.getUUID()) && (bond.phase == Phase.ACTIVE || bond.phase == Phase.ARRIVING)) store(server, bond, reason);
        runtime(server).sessions.remove(player.getUUID());
    }

    public static void characterChanged(ServerPlayer player) { suspend(player, Reason.CHARACTER); sync(player); }

    /**
     * The mount is stored first, discarding any live entity while the bond can still be found, and
     * only then is the bond removed.
     */
    public static void deleteCharacter(ServerPlayer player, UUID characterId) {
        if (player == null || characterId == null) return;
        BawaMountSavedData.OwnerKey owner = new BawaMountSavedData.OwnerKey(player.getUUID(), characterId);
        BawaMountSavedData.Bond bond = data(player).get(owner);
        if (bond != null) {
            store(player.level().getServer(), bond, Reason.CHARACTER);
            data(player).remove(owner);
        }
    }

    /**
     * Drops a pending arrival only if it belongs to this bond. Finds the entity through the live
     * map, falling back to a UUID search across dimensions. Capture and lookup both rely on
     * current, which needs the ACTIVE or ARRIVING phase, so they must run before bond.store
     * changes the phase. The entity is discarded last.
     */
    private static void store(MinecraftServer server, BawaMountSavedData.Bond bond, Reason reason) {
        RuntimeState runtime = runtime(server);
        Arrival pending = runtime.pending.get(bond.owner.playerId());
        if (pending != null && pending.bond == bond) removeArrival(runtime, bond.owner.playerId());
        BawaBawaEntity mount = runtime.live.remove(bond.mountId);
        if (mount == null && bond.activeEntity != null) {
            Entity found = server.overworld().getEntityInAnyDimension(bond.activeEntity);
            if (found instanceof BawaBawaEntity candidate && current(bond, candidate)) mount = candidate;
        }
        if (mount != null && mount.isAlive() && current(bond, mount)) bond.snapshot = capture(mount);
        // A RECOVERING bond keeps its phase so the recovery countdown is not cut short.
        if (bond.phase != Phase.RECOVERING) bond.store();
        BawaMountSavedData.get(server.overworld()).changed();
        if (mount != null && !mount.isRemoved()) {
            mount.ejectPassengers();
            mount.clearMountRuntime();
            mount.discard();
        }
    }

    /**
     * Saves the entity, then strips passengers, position, motion, rotation, fall distance, anger
     * and hurt/death timers, so a summoned copy starts calm and at its new placement. The current
     * max health is recorded under BawaStoredMaxHealth.
     */
    private static CompoundTag capture(BawaBawaEntity mount) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, mount.registryAccess());
        mount.saveWithoutId(output);
        CompoundTag saved = output.buildResult();
        for (String key : List.of("Passengers", "Pos", "Motion", "Rotation", "FallDistance", "fall_distance",
                "BawaAggressor", "BawaAngerTicks", "BawaAngerUntil", "HurtTime", "DeathTime")) saved.remove(key);
        saved.putFloat("BawaStoredMaxHealth", mount.getMaxHealth());
        return saved;
    }

    /**
     * An entity loaded from disk survives only if it is current for its bond and no other
     * unremoved entity is already registered for the same mountId.
     */
    public static void reconcileLoaded(BawaBawaEntity mount) {
        if (!(mount.level() instanceof ServerLevel level) || mount.mountId() == null) return;
        BawaMountSavedData.Bond bond = matchingBond(mount);
        BawaBawaEntity existing = runtime(level.getServer()).live.get(mount.mountId());
        if (bond == null || !current(bond, mount) || existing != null && existing != mount && !existing.isRemoved()) {
            mount.discard(); return;
        }
        runtime(level.getServer()).live.put(bond.mountId, mount);
    }

    /**
     * Uses the same test as reconcileLoaded but cancels the join instead of discarding, so
     * duplicates and stale copies never enter the level.
     */
    @SubscribeEvent public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel) || !(event.getEntity() instanceof BawaBawaEntity mount) || mount.mountId() == null) return;
        BawaMountSavedData.Bond bond = matchingBond(mount);
        BawaBawaEntity existing = runtime(((ServerLevel) event.getLevel()).getServer()).live.get(mount.mountId());
        if (bond == null || !current(bond, mount) || existing != null && existing != mount && !existing.isRemoved()) event.setCanceled(true);
        else runtime(((ServerLevel) event.getLevel()).getServer()).live.put(bond.mountId, mount);
    }

    /**
     * The two-argument remove clears the live entry only if it maps to this entity. A current
     * mount leaving alive, for example through chunk unload, has its snapshot saved and its bond
     * stored, so a later reload fails current and is rejected.
     */
    @SubscribeEvent public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof BawaBawaEntity mount) || mount.mountId() == null) return;
        RuntimeState runtime = runtime(level.getServer());
        runtime.live.remove(mount.mountId(), mount);
        BawaMountSavedData.Bond bond = matchingBond(mount);
        if (bond != null && current(bond, mount)) {
            if (mount.isAlive()) { bond.snapshot = capture(mount); bond.store(); BawaMountSavedData.get(level).changed(); }
            else onMountDeath(mount);
        }
    }

    /**
     * Advances each pending air arrival once per server tick, iterating over a copy because store
     * and removeArrival modify the pending map during the loop.
     */
    @SubscribeEvent public static void onTick(ServerTickEvent.Post event) {
        RuntimeState runtime = RUNTIME.get(event.getServer());
        if (runtime == null) return;
        if (runtime.pending.isEmpty()) return;
        for (Arrival arrival : List.copyOf(runtime.pending.values())) {
            ServerPlayer player = arrival.player; BawaMountSavedData.Bond bond = arrival.bond;
            long elapsed = now(player) - arrival.started;
            // Disconnects, level or eligibility changes, a dead mount, or a bond that moved on all
            // end the arrival with a store.
            if (!arrival.valid()) { store(event.getServer(), bond, Reason.ARRIVAL_FAILED); if (!player.hasDisconnected()) sync(player); continue; }
            boolean supported = hasGroundSupport(player) || player.isInWater() || player.isInLava();
            // Slow falling is cleared once ASSIST_TICKS have passed or the player has landed or
            // entered fluid.
            if (elapsed >= ASSIST_TICKS || supported) arrival.clearAssistance();
            // Riding this mount completes the arrival and bumps revision. Riding anything else
            // abandons it.
            if (player.isPassenger()) {
                if (player.getVehicle() == arrival.mount) {
                    arrival.mount.finishArrival(); bond.phase = Phase.ACTIVE; bond.revision++;
                    data(player).changed(); removeArrival(runtime, player.getUUID()); sync(player);
                } else store(event.getServer(), bond, Reason.ARRIVAL_FAILED);
                continue;
            }
            boolean falling = arrival.fall.update(player.position(), now(player), supported);
            // Once the player starts falling, the mount switches from the scripted path to
            // intercepting, and it stays in that mode.
            if (!arrival.waiting && falling) arrival.intercepting = true;
            // The target one tick ahead is the fixed hover point while waiting, a predicted
            // intercept of the falling player while intercepting, or else the scripted path
            // position.
            Vec3 nextFeet = arrival.waiting ? arrival.hoverFeet
                    : arrival.intercepting ? arrival.path.interceptAt(elapsed + 1, player.position(), falling ? arrival.fall.velocity() : Vec3.ZERO)
                    : arrival.path.feetAt(elapsed + 1);
            arrival.mount.updateArrivalTarget(nextFeet.add(player.getVehicleAttachmentPoint(arrival.mount)),
                    arrival.path.orientationAt(elapsed + 1), arrival.intercepting && !arrival.waiting);
            Vec3 riderFeet = arrival.mount.ownerRidingFeet(player, 0.0F);
            // After at least 30 ticks, the mount starts hovering once its seat is within 0.75
            // blocks of the target (0.5625 is 0.75 squared). This switch does not happen while
            // still chasing a falling player.
            if (!arrival.waiting && (!arrival.intercepting || !falling) && elapsed >= 30L
                    && riderFeet.distanceToSqr(nextFeet) <= 0.5625) {
                arrival.waiting = true; arrival.hoverFeet = nextFeet;
                status(player, "Bawa Bawa is hovering below. Fall near its seat to ride.");
            }
            // A mount that has not reached hover after 100 ticks (5 seconds) is stored.
            if (!arrival.waiting && elapsed > 100L) {
                store(event.getServer(), bond, Reason.ARRIVAL_FAILED);
                status(player, "Bawa Bawa could not reach a clear hover position and remains stored.");
                sync(player);
                continue;
            }
            // Mounting needs all of the following. The player must be airborne and in catch range
            // given this and last tick's positions. The seat must be clear, and the passenger
            // sweep from player to seat must complete its full fraction of 1.0. The mount must
            // accept the owner, and riding must start.
            if (!supported && BawaAirArrival.canCatch(arrival.previousFeet, player.position(), arrival.previousSeatFeet,
                    riderFeet, falling)
                    && BawaFlightCollision.clearAt(player.level(), arrival.mount, player, arrival.mount.position(), riderFeet)
                    && BawaFlightCollision.resolvePassenger(player.level(), arrival.mount, player,
                    fraction -> player.position().lerp(riderFeet, fraction)).fraction() == 1.0D
                    && arrival.mount.canAcceptOwnerRider(player)
                    && player.startRiding(arrival.mount, true, true)) {
                // Fall distance is reset so the caught player takes no damage from the fall
                // already accumulated.
                player.fallDistance = 0.0;
                arrival.mount.finishArrival(); arrival.mount.setMountFlying(true); bond.phase = Phase.ACTIVE; bond.revision++;
                data(player).changed(); removeArrival(runtime, player.getUUID()); sync(player);
            }
            // These positions feed next tick's canCatch, which compares movement between
            // consecutive ticks.
            arrival.previousFeet = player.position();
            arrival.previousSeatFeet = riderFeet;
        }
    }

    /**
     * A missing session, a different player object (as after respawn) or a changed active
     * character suspends the old session's mounts. The sync that follows creates the new session.
     * Otherwise, every 20 ticks, state is resent if a previous sync failed or a recovery countdown
     * is running.
     */
    @SubscribeEvent public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RuntimeState runtime = runtime(player);
        UUID character = activeOwner(player).map(BawaMountSavedData.OwnerKey::characterId).orElse(null);
        Session session = runtime.sessions.get(player.getUUID());
        if (session == null || session.player != player || !Objects.equals(session.characterId, character)) {
            if (session != null) suspend(player, Reason.CHARACTER);
            sync(player);
        } else if (player.tickCount % 20 == 0) {
            BawaMountSavedData.Bond bond = activeOwner(player).map(data(player)::get).orElse(null);
            if (session.needsSync || bond != null && bond.phase == Phase.RECOVERING) sync(player);
        }
    }

    /**
     * Logging out stores the mounts, so none stay in the world without their owner.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) suspend(player, Reason.LOGOUT); }
    /**
     * The original, pre-respawn player object is used, since its session and UUID are the ones
     * holding state.
     */
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer player) suspend(player, Reason.DEATH); }
    /**
     * The mount is not carried across dimensions; it is stored and the client refreshed.
     */
    @SubscribeEvent public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) { suspend(player, Reason.DIMENSION); sync(player); }
    }

    /**
     * Stores every active or arriving bond so snapshots are saved before shutdown, then drops this
     * server's runtime state.
     */
    @SubscribeEvent public static void onStop(ServerStoppingEvent event) {
        for (BawaMountSavedData.Bond bond : BawaMountSavedData.get(event.getServer().overworld()).bonds())
            if (bond.phase == Phase.ACTIVE || bond.phase == Phase.ARRIVING) {
                store(event.getServer(), bond, Reason.SHUTDOWN);
            }
        RUNTIME.remove(event.getServer());
    }

    /**
     * Requires the entity's owner ids to be set, the character to still exist in the owner's
     * slots, and the bond for that owner to have this entity's mountId.
     */
    private static BawaMountSavedData.Bond matchingBond(BawaBawaEntity mount) {
        if (!(mount.level() instanceof ServerLevel level) || mount.mountOwnerPlayerId() == null || mount.mountOwnerCharacterId() == null) return null;
        BawaMountSavedData.OwnerKey owner = new BawaMountSavedData.OwnerKey(mount.mountOwnerPlayerId(), mount.mountOwnerCharacterId());
        CharacterSlotsSavedData.PlayerSlots slots = CharacterSlotsSavedData.get(level).get(owner.playerId());
        if (slots == null || !slots.containsCharacter(owner.characterId())) return null;
        BawaMountSavedData.Bond bond = BawaMountSavedData.get(level).get(owner);
        return bond != null && bond.mountId.equals(mount.mountId()) ? bond : null;
    }

    /**
     * True only for an active or arriving bond whose generation, entity UUID and dimension all
     * equal this entity's. Any older or misplaced copy fails.
     */
    private static boolean current(BawaMountSavedData.Bond bond, BawaBawaEntity mount) {
        return (bond.phase == Phase.ACTIVE || bond.phase == Phase.ARRIVING)
                && bond.generation == mount.mountGeneration()
                && mount.getUUID().equals(bond.activeEntity)
                && mount.level().dimension().identifier().toString().equals(bond.activeDimension);
    }

    /**
     * Recreates the session when none exists, when the player object differs, or when the active
     * character changed, first suspending the old session's mounts. Suspend removes the old entry
     * before the new one is put.
     */
    private static Session session(ServerPlayer player) {
        RuntimeState runtime = runtime(player);
        UUID character = activeOwner(player).map(BawaMountSavedData.OwnerKey::characterId).orElse(null);
        Session session = runtime.sessions.get(player.getUUID());
        if (session == null || session.player != player || !Objects.equals(session.characterId, character)) {
            if (session != null) suspend(player, Reason.CHARACTER);
            session = new Session(player, character);
            runtime.sessions.put(player.getUUID(), session);
        }
        return session;
    }

    private static BawaMountSavedData data(ServerPlayer player) { return BawaMountSavedData.get(player.level()); }
    /**
     * Overworld game time is used so timestamps stay comparable when players are in other
     * dimensions.
     */
    private static long now(ServerPlayer player) { return player.level().getServer().overworld().getGameTime(); }
    private static RuntimeState runtime(ServerPlayer player) { return runtime(player.level().getServer()); }
    private static RuntimeState runtime(MinecraftServer server) { return RUNTIME.computeIfAbsent(server, ignored -> new RuntimeState()); }
    /**
     * The true flag shows the message on the action bar instead of in chat.
     */
    private static void status(ServerPlayer player, String message) { player.sendSystemMessage(Component.literal(message), true); }

    /**
     * Removing an arrival also drops the slow-falling assistance it granted, if that effect is
     * still recognizably its own.
     */
    private static void removeArrival(RuntimeState runtime, UUID playerId) {
        Arrival arrival = runtime.pending.remove(playerId);
        if (arrival != null) arrival.clearAssistance();
    }

    /**
     * On a failed send, needsSync stays true, so onPlayerTick retries within 20 ticks.
     */
    private static void sync(ServerPlayer player) {
        if (player.hasDisconnected()) return;
        try {
            BawaMountNetwork.sendState(player, snapshot(player));
            session(player).needsSync = false;
        } catch (RuntimeException failure) {
            session(player).needsSync = true;
            BleachcraftMod.LOGGER.warn("Could not synchronize Bawa Bawa state for {}", player.getUUID(), failure);
        }
    }

    /**
     * sessions and pending are keyed by player UUID, with at most one arrival per player. live is
     * keyed by the bond's mountId.
     */
    private static final class RuntimeState {
        final Map<UUID, Session> sessions = new HashMap<>();
        final Map<UUID, Arrival> pending = new HashMap<>();
        final Map<UUID, BawaBawaEntity> live = new HashMap<>();
    }

    private static final class Session {
        /**
         * lastSequence and nextSummon start at 0, so the first accepted sequence is 1 and
         * summoning is immediately allowed. needsSync starts true.
         */
        final ServerPlayer player; final UUID characterId; final long nonce; int lastSequence; long nextSummon; boolean needsSync = true;
        /**
         * The nonce is a random non-zero long, redrawn until it is non-zero.
         */
        Session(ServerPlayer player, UUID characterId) { this.player = player; this.characterId = characterId; long chosen; do chosen = ThreadLocalRandom.current().nextLong(); while (chosen == 0L); nonce = chosen; }
    }

    private static final class Arrival {
        /**
         * Generation and eligibility are captured at summon time so valid can detect a re-summon
         * or a race change during flight.
         */
        final ServerPlayer player; final ServerLevel level; final BawaMountSavedData.Bond bond; final BawaBawaEntity mount; final long generation; final long started; final MobEffectInstance assistance; final boolean humanoidAtSummon; final BawaAirArrival.Path path; final BawaAirArrival.FallTracker fall; Vec3 previousFeet; Vec3 previousSeatFeet; Vec3 hoverFeet; boolean waiting; boolean intercepting;
        Arrival(ServerPlayer player, BawaMountSavedData.Bond bond, BawaBawaEntity mount, long started, BawaAirArrival.Path path) {
            this.player = player; level = player.level(); this.bond = bond; this.mount = mount; generation = bond.generation; this.started = started; this.path = path;
            this.humanoidAtSummon = BawaMountService.isHumanoidEligible(player);
            previousFeet = player.position(); previousSeatFeet = mount.ownerRidingFeet(player, 0.0F); hoverFeet = path.hoverFeet();
            fall = new BawaAirArrival.FallTracker(previousFeet, player.getKnownMovement(), started);
            // Only an eligible player who is already falling and has no slow falling receives the
            // effect, and the exact instance is remembered.
            if (humanoidAtSummon && (player.getKnownMovement().y < -0.08 || player.fallDistance > 0.5) && !player.hasEffect(MobEffects.SLOW_FALLING)) {
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, ASSIST_TICKS, 0, false, false, false));
                assistance = player.getEffect(MobEffects.SLOW_FALLING);
            } else assistance = null;
        }
        /**
         * Removes slow falling only if it is still the remembered instance at amplifier 0 with its
         * duration within one tick of the expected remainder. Example: started at 100 and now 105
         * gives a remainder of 15, so a duration of 14 to 16 matches. An effect from any other
         * source is left alone.
         */
        void clearAssistance() {
            MobEffectInstance current = player.getEffect(MobEffects.SLOW_FALLING);
            long remaining = Math.max(0L, ASSIST_TICKS - (now(player) - started));
            if (assistance != null && current == assistance && current.getAmplifier() == 0 && Math.abs(current.getDuration() - remaining) <= 1L)
                player.removeEffect(MobEffects.SLOW_FALLING);
        }
        /**
         * The arrival stays valid while the same player object is online in the starting level
         * with unchanged eligibility, and the mount is alive, still owned by them, and the bond is
         * ARRIVING at the captured generation.
         */
        boolean valid() {
            return !player.hasDisconnected() && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                    && player.level() == level && BawaMountService.isHumanoidEligible(player) == humanoidAtSummon && !mount.isRemoved() && mount.isAlive()
                    && bond.phase == Phase.ARRIVING && bond.generation == generation && BawaMountService.isOwner(mount, player);
        }
    }
}
