package net.mcreator.bleachcraft.world.inner;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.world.instance.InstanceRules;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Holographic containment walls for duel arenas.
 *
 * <p>Fighters are held inside their wall by clipping their movement and position; Hollow
 * mobs are kept out of held arenas. Walls are kept per fighter UUID on the server and
 * synced to the local player on the client.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HoloWalls {

    public static final double NO_CEILING = Double.POSITIVE_INFINITY;

    /** How far the wall sits inside the arena bounds on each side. */
    private static final double INSET = 0.05;
    private static final double RESCUE = 2.0;
    private static final int SERVER_LIVE = 3;
    private static final int CLIENT_LIVE = 12;
    private static final int RESEND = 5;
    private static final double RELOCATION = 48.0;

    public record Wall(ResourceKey<Level> level, double minX, double minZ, double maxX, double maxZ,
                       double maxFeetY, long until) {
    }

    // Server side, tick thread.
    private static final Map<UUID, Wall> SERVER = new ConcurrentHashMap<>();
    /**
     * Every live held arena, keyed by level, bounds and instance. Hollow mobs are kept out of
     * all of them, and {@link #inArena} checks against all of them.
     */
    private static final Map<String, Arena> ARENAS = new ConcurrentHashMap<>();

    record Arena(ResourceKey<Level> level, double minX, double minZ, double maxX, double maxZ,
                 long until, @Nullable UUID instance) {
    }
    private static final Map<UUID, Wall> SENT = new ConcurrentHashMap<>();

    // Client side, client thread.
    private static volatile @Nullable Wall clientWall;

    /** How far above the current floor {@link #standY} will look for a way out. */
    private static final int CLIMB = 24;

    private HoloWalls() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips the overworld lookup on ticks with nothing to expire.
        if (SERVER.isEmpty() && SENT.isEmpty() && ARENAS.isEmpty()) return;
        expireServerState(event.getServer().overworld().getGameTime());
    }

    /**
     * Drop expired walls and arenas; otherwise {@link #isIdle} would never report idle.
     */
    static void expireServerState(long now) {
        SERVER.forEach((id, wall) -> {
            // Two-argument remove drops the entry only if it is still this same wall, so a wall
            // refreshed by hold in the meantime survives, and its SENT entry with it.
            if (wall.until() < now && SERVER.remove(id, wall)) {
                SENT.remove(id);
            }
        });
        // Keeps SENT keys a subset of SERVER keys, so the next hold for that player always sends a
        // fresh payload.
        SENT.keySet().removeIf(id -> !SERVER.containsKey(id));
        ARENAS.forEach((key, arena) -> {
            if (arena.until() < now) ARENAS.remove(key, arena);
        });
    }

    @SubscribeEvent
    public static void onServerStarting(ServerAboutToStartEvent event) {
        resetServerState();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        resetServerState();
    }

    static void resetServerState() {
        SERVER.clear();
        SENT.clear();
        ARENAS.clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) resetClientState();
    }

    static void resetClientState() {
        clientWall = null;
    }

    /**
     * Hold the fighter inside the given box for the next few ticks: pull it back if it strayed
     * too far, sync the wall to players and show a strike where it pushes against a face.
     */
    public static void hold(ServerLevel level, Entity fighter, double minX, double minZ,
                            double maxX, double maxZ, double maxFeetY) {
        long now = level.getGameTime();
        // The wall is INSET (0.05) inside the arena on each side; bounds 0..10 give a wall from
        // 0.05 to 9.95. The arena entry keeps the raw bounds.
        Wall wall = new Wall(level.dimension(), minX + INSET, minZ + INSET, maxX - INSET,
                maxZ - INSET, maxFeetY, now + SERVER_LIVE);
        // Keyed by region and instance, not by fighter, so fighters sharing an arena share one entry.
        UUID instance = Instances.instanceOf(fighter);
        ARENAS.put(level.dimension().identifier() + "|" + minX + "|" + minZ + "|" + maxX + "|"
                + maxZ + (instance == null ? "" : "|" + instance),
                new Arena(level.dimension(), minX, minZ, maxX, maxZ, now + SERVER_LIVE, instance));

        double x = fighter.getX();
        double y = fighter.getY();
        double z = fighter.getZ();
        // Only more than RESCUE (2) blocks past a side or above the ceiling triggers a teleport;
        // with NO_CEILING the height test never fires. Nothing is checked below.
        if (x < minX - RESCUE || x > maxX + RESCUE || z < minZ - RESCUE || z > maxZ + RESCUE
                || y > maxFeetY + RESCUE) {
            // Too far out: bring the fighter back inside, onto clear ground below the ceiling.
            double nx = Mth.clamp(x, minX + 0.6, maxX - 0.6);
            double nz = Mth.clamp(z, minZ + 0.6, maxZ - 0.6);
            // The search starts no higher than 0.5 below the ceiling.
            double ny = standY(level, fighter, nx, Math.min(y, maxFeetY - 0.5), nz, maxFeetY);
            if (fighter instanceof ServerPlayer player) {
                player.teleportTo(level, nx, ny, nz, Set.of(), player.getYRot(),
                        player.getXRot(), false);
            } else {
                fighter.teleportTo(nx, ny, nz);
            }
            // Zero motion plus hurtMarked makes the server push the stopped velocity to the
            // client.
            fighter.setDeltaMovement(Vec3.ZERO);
            fighter.hurtMarked = true;
            x = nx;
            z = nz;
        }
        // Refreshed on every call; it lasts SERVER_LIVE (3) ticks, so hold must be called at least
        // that often to keep the fighter held.
        SERVER.put(fighter.getUUID(), wall);

        if (fighter instanceof ServerPlayer player) {
            Wall prev = SENT.get(player.getUUID());
            // Resending every RESEND (5) ticks keeps the client wall, which lasts CLIENT_LIVE (12)
            // ticks, from lapsing while hold keeps being called.
            if (prev == null || !sameBox(prev, wall) || now % RESEND == 0) {
                SENT.put(player.getUUID(), wall);
                PacketDistributor.sendToPlayer(player,
                        new Payload(minX + INSET, minZ + INSET, maxX - INSET, maxZ - INSET, maxFeetY));
            }
        }

        if (fighter.horizontalCollision && now % 4 == 0) {
            AABB b = fighter.getBoundingBox();
            // Gaps from each box face to the raw arena bounds; a gap turns negative once the box
            // is past that face.
            double dW = b.minX - minX;
            double dE = maxX - b.maxX;
            double dN = b.minZ - minZ;
            double dS = maxZ - b.maxZ;
            double least = Math.min(Math.min(dW, dE), Math.min(dN, dS));
            if (least < 0.35) {
                double fx = Mth.clamp(x, minX, maxX);
                double fz = Mth.clamp(z, minZ, maxZ);
                // On ties the face is chosen west, then east, then north, then south.
                if (least == dW) fx = minX;
                else if (least == dE) fx = maxX;
                else if (least == dN) fz = minZ;
                else fz = maxZ;
                InnerWorldPayloads.sendStrike(level, new Vec3(fx, y + 1.0, fz), 1.0F);
            }
        }
    }

    /**
     * The lowest collision-free feet height at or above {@code y} at this (x,z), climbing at
     * most {@link #CLIMB} blocks and staying below {@code maxFeetY}. Falls back to the surface
     * height, capped below the ceiling.
     */
    static double standY(ServerLevel level, Entity fighter, double x, double y, double z, double maxFeetY) {
        EntityDimensions size = fighter.getDimensions(fighter.getPose());
        for (int up = 0; up <= CLIMB; up++) {
            // First the exact height, then whole blocks above it; y 64.3 tries 64.3, 65, 66 and so
            // on.
            double ny = up == 0 ? y : Math.floor(y) + up;
            if (ny > maxFeetY - 0.5) break;
            if (level.noCollision(fighter, size.makeBoundingBox(new Vec3(x, ny, z)))) return ny;
        }
        double top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
        // With NO_CEILING the surface height is used as is; otherwise it is kept 0.5 below the
        // ceiling.
        return maxFeetY == NO_CEILING ? top : Math.min(top, maxFeetY - 0.5);
    }

    private static boolean sameBox(Wall a, Wall b) {
        // The expiry tick is left out, so a refreshed but unchanged wall counts as the same box.
        return a.level.equals(b.level) && a.minX == b.minX && a.minZ == b.minZ
                && a.maxX == b.maxX && a.maxZ == b.maxZ && a.maxFeetY == b.maxFeetY;
    }

    public static boolean isIdle() {
        return SERVER.isEmpty() && ARENAS.isEmpty() && clientWall == null;
    }

    /**
     * Clip movement to the entity's wall. Entities without a wall are kept out of held arenas
     * instead (see {@link #keepOut}). Returns null when nothing changes.
     */
    public static @Nullable Vec3 clamp(Entity entity, Vec3 movement) {
        Wall w = wallFor(entity);
        if (w == null) return keepOut(entity, movement);
        AABB b = entity.getBoundingBox();
        // An entity already past a face may still move back in, but never further out.
        double mx = Mth.clamp(movement.x, Math.min(0.0, w.minX() - b.minX), Math.max(0.0, w.maxX() - b.maxX));
        double mz = Mth.clamp(movement.z, Math.min(0.0, w.minZ() - b.minZ), Math.max(0.0, w.maxZ() - b.maxZ));
        // Only upward movement is capped, at the ceiling less the feet height; falling is never
        // limited, and NO_CEILING never caps.
        double my = Math.min(movement.y, Math.max(0.0, w.maxFeetY() - b.minY));
        if (mx == movement.x && my == movement.y && mz == movement.z) return null;
        return new Vec3(mx, my, mz);
    }

    /**
     * Position correction: pulls a position back inside the entity's wall. Positions farther
     * than {@link #RELOCATION} outside the wall are left alone. Returns null when nothing changes.
     */
    public static @Nullable Vec3 clampPosition(Entity entity, double x, double y, double z) {
        if (entity.level() == null) return null;
        Wall w = wallFor(entity);
        // A position more than RELOCATION (48) blocks outside the wall is left alone rather than
        // pulled back.
        if (w == null
                || x < w.minX() - RELOCATION || x > w.maxX() + RELOCATION
                || z < w.minZ() - RELOCATION || z > w.maxZ() + RELOCATION) return null;
        double half = entity.getBbWidth() * 0.5;
        double nx = axis(x, w.minX() + half, w.maxX() - half);
        double nz = axis(z, w.minZ() + half, w.maxZ() - half);
        // Vertically only the ceiling is enforced.
        double ny = w.maxFeetY() == NO_CEILING ? y : Math.min(y, w.maxFeetY());
        return nx == x && ny == y && nz == z ? null : new Vec3(nx, ny, nz);
    }

    /** Midpoint when the box is narrower than the entity; otherwise a plain clamp. */
    private static double axis(double v, double lo, double hi) {
        // Example: a wall 0.5 wide and an entity 0.6 wide give lo greater than hi, so the entity
        // is centred.
        return lo > hi ? (lo + hi) * 0.5 : Mth.clamp(v, lo, hi);
    }

    /** {@link #clamp}, reversed: stop Hollow mobs from moving into held arenas they can reach. */
    private static @Nullable Vec3 keepOut(Entity entity, Vec3 movement) {
        // Only the server keeps mobs out; the client gets null here.
        if (ARENAS.isEmpty() || entity.level().isClientSide()
                || !BleachServerConfig.isHollowMob(entity)) return null;
        long now = entity.level().getGameTime();
        AABB b = entity.getBoundingBox();
        double mx = movement.x;
        double mz = movement.z;
        boolean changed = false;
        Iterator<Arena> it = ARENAS.values().iterator();
        while (it.hasNext()) {
            Arena a = it.next();
            if (a.until() < now) {
                // Expired arenas are pruned here as well as on the server tick.
                it.remove();
                continue;
            }
            // An entity already overlapping the arena is skipped, so a mob caught inside can
            // always walk out.
            if (!a.level().equals(entity.level().dimension()) || overlaps(b, a)) continue;
            // An arena tied to an instance blocks only mobs whose instance may interact with it.
            if (a.instance() != null
                    && !InstanceRules.interact(a.instance(), Instances.instanceOf(entity))) continue;
            // Axis by axis: a diagonal step can thread a corner and end up inside.
            if (overlaps(b.move(mx, 0.0, 0.0), a)) {
                // Example: box maxX 4.8 and arena minX 5.0 cut an eastward step to 0.2, stopping
                // flush against the face.
                mx = mx > 0 ? Math.max(0.0, a.minX() - b.maxX) : Math.min(0.0, a.maxX() - b.minX);
                changed = true;
            }
            // Z is tested from the position after the clipped x step, not the original one.
            AABB bx = b.move(mx, 0.0, 0.0);
            if (overlaps(bx.move(0.0, 0.0, mz), a)) {
                mz = mz > 0 ? Math.max(0.0, a.minZ() - bx.maxZ) : Math.min(0.0, a.maxZ() - bx.minZ);
                changed = true;
            }
        }
        return changed ? new Vec3(mx, movement.y, mz) : null;
    }

    private static boolean overlaps(AABB b, Arena a) {
        // Strict comparisons: a box touching a face does not overlap, so a mob stopped flush at
        // the face is not treated as inside.
        return b.maxX > a.minX() && b.minX < a.maxX()
                && b.maxZ > a.minZ() && b.minZ < a.maxZ();
    }

    /**
     * Is the point within {@code margin} of a live held arena in this level?
     */
    public static boolean inArena(ServerLevel level, double x, double z, double margin) {
        if (ARENAS.isEmpty()) return false;
        long now = level.getGameTime();
        for (Arena a : ARENAS.values()) {
            // Expired arenas are skipped but not removed here.
            if (a.until() >= now && a.level().equals(level.dimension())
                    && x > a.minX() - margin && x < a.maxX() + margin
                    && z > a.minZ() - margin && z < a.maxZ() + margin) return true;
        }
        return false;
    }

    private static @Nullable Wall wallFor(Entity entity) {
        long now = entity.level().getGameTime();
        if (entity.level().isClientSide()) {
            Wall w = clientWall;
            if (w == null) return null;
            if (!w.level().equals(entity.level().dimension())) return null;
            // A wall set by handle has at most CLIENT_LIVE (12) ticks left, so a much larger gap
            // cannot come from the current level clock.
            if (w.until() < now || w.until() - now > 52L) {
                // Expired, or set against a different game time: forget it.
                clientWall = null;
                return null;
            }
            // On the client only the local player is clipped.
            return entity instanceof Player p && p.isLocalPlayer() ? w : null;
        }
        if (SERVER.isEmpty()) return null;
        Wall w = SERVER.get(entity.getUUID());
        if (w != null && w.until() < now) {
            SERVER.remove(entity.getUUID(), w);
            if (entity instanceof Player) SENT.remove(entity.getUUID());
            return null;
        }
        // A wall from another dimension is ignored but kept until it expires.
        return w != null && w.level().equals(entity.level().dimension()) ? w : null;
    }

    // ---- payload ----

    public record Payload(double minX, double minZ, double maxX, double maxZ, double maxFeetY)
            implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("bleachcraft", "holo_wall"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> STREAM_CODEC =
                CustomPacketPayload.codec(Payload::write, Payload::read);
        /**
         * Client and server must register the same version string.
         */
        private static final String VERSION = "holo-wall-1";

        private static Payload read(RegistryFriendlyByteBuf b) {
            // Fields are read in the same order write puts them.
            return new Payload(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
        }

        private void write(RegistryFriendlyByteBuf b) {
            b.writeDouble(minX);
            b.writeDouble(minZ);
            b.writeDouble(maxX);
            b.writeDouble(maxZ);
            b.writeDouble(maxFeetY);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("bleachcraft")
                    .versioned(VERSION)
                    .playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
        }

        public static void handle(Payload p, IPayloadContext context) {
            // The client wall lives CLIENT_LIVE ticks unless the server resends it.
            context.enqueueWork(() -> clientWall = new Wall(context.player().level().dimension(),
                    p.minX, p.minZ, p.maxX, p.maxZ, p.maxFeetY,
                    context.player().level().getGameTime() + CLIENT_LIVE));
        }
    }
}
