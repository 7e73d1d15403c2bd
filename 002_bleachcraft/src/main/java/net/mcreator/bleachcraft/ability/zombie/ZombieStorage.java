package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.network.ZombieControlPayload;
import net.mcreator.bleachcraft.network.ZombieCuePayload;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Zombie storage: banks zombie bodies as records in {@link ZombieStorageSavedData}, summons them
 * back after a short delay and periodically snapshots the live mob bodies.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieStorage implements ZombieConversion.Store {

    public static final ZombieStorage INSTANCE = new ZombieStorage();

    /** Character id used when the caster has no active character. */
    static final UUID NO_CHARACTER = new UUID(0, 0);

    /** Interval between snapshots of the live mob bodies. */
    static final int RESNAPSHOT = ZombieKitMath.ticks(10.0);

    /** Ticks between starting a summon and spawning the body. */
    static final int SUMMON_DELAY = Math.max(1, ZombieKitMath.CONTROL_SUMMON.appear());

    /** Last known owner key per caster, also usable while the caster is offline. */
    private static final Map<UUID, BawaMountSavedData.OwnerKey> OWNERS = new ConcurrentHashMap<>();

    /** A summon the record has promised but the world has not spawned yet. */
    private static final List<PendingSummon> SUMMONS = new ArrayList<>();

    /**
     * due is on the storage clock (overworld time). at and yaw are reserved when the summon
     * begins.
     */
    private record PendingSummon(UUID caster, BawaMountSavedData.OwnerKey owner, UUID record,
            long due, Vec3 at, float yaw) {}

    @Override
    public int storedCount(UUID casterId) {
        final MinecraftServer server = server();
        if (server == null || casterId == null) return 0;
        final ServerPlayer online = server.getPlayerList().getPlayer(casterId);
        // An online caster refreshes the cached key. An offline caster falls back to the last
        // cached key, and a caster never seen counts 0.
        final BawaMountSavedData.OwnerKey owner =
                online != null ? owner(online) : OWNERS.get(casterId);
        return owner == null ? 0 : ZombieStorageSavedData.get(server).storedCount(owner);
    }

    // --- Control input ---------------------------------------------------------------------

    @Override
    public void press(ServerPlayer caster, boolean shift) {
        ZombieControl.press(caster, shift);
    }

    @Override
    public void onControl(ServerPlayer caster, ZombieControlPayload payload) {
        ZombieControl.onControl(caster, payload);
    }

    // --- Banking and retrieval -------------------------------------------------------------

    /**
     * Banks a living mob zombie and discards its body. If the record cannot be written the body
     * stays in the world.
     */
    @Override
    public boolean storeOnLeave(ServerPlayer caster, LivingEntity zombie,
            ZombieConversion.LeaveReason reason) {
        final ZombieRoster.Entry entry = ZombieRoster.entry(zombie);
        if (caster == null || entry == null) return false;
        // Only living mob bodies are banked here, with no cooldown. Player zombies go through
        // dismiss.
        if (entry.body != ZombieRoster.Body.MOB) return false;
        if (!zombie.isAlive()) return false;
        if (!storeBody(owner(caster), zombie, entry, 0)) return false;
        zombie.discard();
        return true;
    }

    /** Reapplies the health cap and makes sure every live mob zombie of the caster has a record. */
    @Override
    public void onRosterChanged(ServerPlayer caster) {
        if (caster == null) return;
        ZombieHealthCap.apply(caster);
        ensureRecords(caster);
    }

    // --- Helpers ---------------------------------------------------------------------------

    @Nullable
    static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** The caster's active owner key, or the caster without a character; cached in {@link #OWNERS}. */
    static BawaMountSavedData.OwnerKey owner(ServerPlayer caster) {
        final BawaMountSavedData.OwnerKey key =
                BawaMountService.activeOwner(caster).orElse(new BawaMountSavedData.OwnerKey(caster.getUUID(), NO_CHARACTER));
        OWNERS.put(caster.getUUID(), key);
        return key;
    }

    /** The storage clock: the overworld game time. */
    static long now(MinecraftServer server) {
        // All record times use one clock whatever dimension the caster is in, so cooldowns compare
        // consistently.
        return server.overworld().getGameTime();
    }

    static ZombieStorageSavedData data(MinecraftServer server) {
        return ZombieStorageSavedData.get(server);
    }

    /** The records stored under the caster's owner key. */
    static List<ZombieRecord> listed(ServerPlayer caster) {
        final MinecraftServer server = caster.level().getServer();
        return server == null ? List.of() : data(server).listed(owner(caster));
    }

    // --- Storing a body --------------------------------------------------------------------

    /**
     * Stores one of the caster's living zombies with the dismiss cooldown. A player zombie is
     * copied into a new record and its zombie life ends; a mob body is written to its record,
     * unbound and discarded.
     *
     * @return whether the zombie is banked
     */
    static boolean dismiss(ServerPlayer caster, LivingEntity zombie) {
        final ZombieRoster.Entry entry = ZombieRoster.entry(zombie);
        final MinecraftServer server = caster.level().getServer();
        if (entry == null || server == null) return false;
        // Only the zombie's master may dismiss it.
        if (!entry.masterId.equals(caster.getUUID()) || !zombie.isAlive()) return false;
        final long t = caster.level().getGameTime();
        ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.CONTROL,
                ZombieCuePayload.Kind.STORE, t, t, zombie.position(), zombie.position(), zombie.getId(),
                0, zombie.getUUID().getLeastSignificantBits()));
        ZombieServer.sound(caster.level(), caster, zombie.position(), "dismiss");
        ZombieServer.sound(caster.level(), caster, zombie.position(), "sink");
        // A player body is never discarded. Its zombie life is ended instead, and the record is a
        // fresh copy.
        if (zombie instanceof ServerPlayer victim) {
            final ZombieRecord copy = ZombieMobs.copyOf(victim, entry.origin,
                    victim.getHealth(), entry.lifeLeft());
            copy.store(now(server), victim.getHealth(), victim.getMaxHealth(),
                    entry.lifeLeft(), null, ZombieKitMath.DISMISS_COOLDOWN);
            data(server).put(owner(caster), copy);
            ZombieConversion.endLife(victim, caster, ZombieRoster.EndReason.STORED);
            return true;
        }
        // If the write fails, the mob stays bound and in the world.
        if (!storeBody(owner(caster), zombie, entry, ZombieKitMath.DISMISS_COOLDOWN))
            return false;
        ZombieRoster.unbind(zombie, ZombieRoster.EndReason.STORED);
        zombie.discard();
        return true;
    }

    /**
     * Writes a body into its record: the record linked to the live body is reused, otherwise a
     * new one is created under {@code owner}. Then the vitals, snapshot and cooldown are stored.
     */
    static boolean storeBody(@Nullable BawaMountSavedData.OwnerKey owner, LivingEntity zombie,
            ZombieRoster.Entry entry, int cooldown) {
        final MinecraftServer server = zombie.level().getServer();
        if (server == null) return false;
        final ZombieStorageSavedData data = data(server);
        // An existing record keeps its original owner key. owner is used only to create a new
        // record, so null fails only when no record exists.
        Map.Entry<BawaMountSavedData.OwnerKey, ZombieRecord> found = data.byLive(zombie.getUUID());
        final ZombieRecord record;
        if (found != null) {
            record = found.getValue();
        } else {
            if (owner == null) return false;
            final CompoundTag snap = ZombieMobs.capture(zombie);
            if (snap == null) return false;
            record = ZombieMobs.recordOf(zombie, entry.origin, snap,
                    zombie.getHealth(), zombie.getMaxHealth(), entry.lifeLeft());
            data.put(owner, record);
        }
        // Only MOB records carry a snapshot. A new record captures twice, once to create it and
        // once here.
        final CompoundTag snapshot = record.kind == net.mcreator.bleachcraft.ability
                .zombie.ZombieRecord.Kind.MOB ? ZombieMobs.capture(zombie) : null;
        record.store(now(server), zombie.getHealth(), zombie.getMaxHealth(),
                entry.lifeLeft(), snapshot, cooldown);
        // The record was changed in place, so the data has to be told.
        data.changed();
        return true;
    }

    /** Stores a body whose chunk is unloading, then unbinds it from the roster. */
    static void storeUnloaded(LivingEntity zombie, ZombieRoster.Entry entry) {
        // Failures are logged and swallowed so the unbind below always runs.
        try {
            // OWNERS still knows the owner key when the caster is offline.
            storeBody(OWNERS.get(entry.masterId), zombie, entry, 0);
        } catch (RuntimeException failure) {
            BleachcraftMod.LOGGER.warn("Zombie: could not store an unloading body: {}", failure.toString());
        }
        // Unbinding as STORED keeps the record, even when storing failed.
        ZombieRoster.unbind(zombie, ZombieRoster.EndReason.STORED);
    }

    /** A body unbound for any reason other than storing drops its record. */
    void onBodyUnbound(LivingEntity zombie, ZombieRoster.EndReason reason) {
        // A STORED unbind comes from a path that has just written the record, so the record must
        // survive it.
        if (reason == ZombieRoster.EndReason.STORED) return;
        final MinecraftServer server = zombie.level().getServer();
        if (server != null) data(server).removeLive(zombie.getUUID());
    }

    /** Links a record to a live body and saves it under the caster's owner key. */
    static void adopt(ServerPlayer caster, ZombieRecord record, LivingEntity body) {
        final MinecraftServer server = caster.level().getServer();
        if (server == null) return;
        // The stored lifeLeft is kept and no snapshot is taken.
        record.refresh(now(server), body.getHealth(), body.getMaxHealth(), record.lifeLeft(), null);
        record.live(body.getUUID());
        data(server).put(owner(caster), record);
    }

    /** Removes a record from the caster's storage. */
    static void forget(ServerPlayer caster, ZombieRecord record) {
        final MinecraftServer server = caster.level().getServer();
        if (server != null) data(server).remove(owner(caster), record.id);
    }

    /** Creates a record for every live mob zombie of the caster that has none yet. */
    static void ensureRecords(ServerPlayer caster) {
        final MinecraftServer server = caster.level().getServer();
        if (server == null) return;
        final ZombieStorageSavedData data = data(server);
        final long t = now(server);
        for (ZombieRoster.Entry e : ZombieRoster.zombiesOf(caster.getUUID())) {
            if (e.body != ZombieRoster.Body.MOB) continue;
            // Bodies that already have a record are skipped, so repeated calls add nothing.
            if (data.byLive(e.zombieId) != null) continue;
            final LivingEntity body = ZombieRoster.find(server, e);
            if (!(body instanceof Mob) || !body.isAlive()) continue;
            final CompoundTag snap = ZombieMobs.capture(body);
            if (snap == null) continue;
            final ZombieRecord record = ZombieMobs.recordOf(body, e.origin, snap,
                    body.getHealth(), body.getMaxHealth(), e.lifeLeft());
            record.refresh(t, body.getHealth(), body.getMaxHealth(), e.lifeLeft(), null);
            record.live(body.getUUID());
            data.put(owner(caster), record);
        }
    }

    /** Refreshes the records of all live mob bodies that have one. */
    static void resnapshot(MinecraftServer server) {
        if (ZombieRoster.BOOK.isEmpty()) return;
        final ZombieStorageSavedData data = data(server);
        final long t = now(server);
        boolean changed = false;
        for (ZombieRoster.Entry e : ZombieRoster.BOOK.all()) {
            if (e.body != ZombieRoster.Body.MOB) continue;
            final Map.Entry<BawaMountSavedData.OwnerKey, ZombieRecord> found = data.byLive(e.zombieId);
            // The body is looked up only when a record exists. Records without a live body are
            // left untouched.
            final LivingEntity body = found == null ? null : ZombieRoster.find(server, e);
            if (body == null || !body.isAlive()) continue;
            final ZombieRecord r = found.getValue();
            r.refresh(t, body.getHealth(), body.getMaxHealth(), e.lifeLeft(),
                    r.kind == net.mcreator.bleachcraft.ability.zombie.ZombieRecord.Kind.MOB
                            ? ZombieMobs.capture(body) : null);
            changed = true;
        }
        // The data is marked once, and only if some record was refreshed.
        if (changed) data.changed();
    }

    // --- Summoning from storage: begin, delayed spawn --------------------------------------

    /**
     * Starts summoning a stored zombie: checks the caster can act, the record is summonable, the
     * limit of 10 summoned zombies and that no summon of this record is pending. The body spawns
     * {@link #SUMMON_DELAY} ticks later.
     */
    static boolean summon(ServerPlayer caster, UUID recordId) {
        final MinecraftServer server = caster.level().getServer();
        if (server == null || recordId == null || !caster.isAlive()) return false;

        if (!CombatControlService.canAct(caster, CombatAction.ELEMENT_MOVE)) return false;

        final BawaMountSavedData.OwnerKey owner = owner(caster);
        final ZombieStorageSavedData data = data(server);
        final ZombieRecord record = data.record(owner, recordId);
        final long t = now(server);
        if (record == null || !record.summonable(t)) return false;
        // No more than 10 summoned zombies per caster.
        if (ZombieRoster.summoned(caster.getUUID()) >= 10) return false;
        // Only one pending summon per record is allowed, so a repeated request is refused.
        for (PendingSummon p : SUMMONS) if (p.record.equals(recordId)) return false;

        // This moves the record into the summoning phase. finishSummon drops the summon unless it
        // is still SUMMONED.
        record.beginSummon(t);
        data.changed();
        final Vec3 at = beside(caster);
        final float yaw = caster.getYRot();
        SUMMONS.add(new PendingSummon(caster.getUUID(), owner, recordId, t + SUMMON_DELAY, at, yaw));
        ZombieServer.animate(caster, ZombieKitMath.CONTROL_SUMMON);
        // Cue timestamps use the caster's level time, which differs from the overworld clock used
        // for due outside the overworld.
        final long g = caster.level().getGameTime();
        ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.CONTROL,
                ZombieCuePayload.Kind.SUMMON, g, g, caster.position(), at, -1, 0, recordId.getLeastSignificantBits(),
                SUMMON_DELAY));
        ZombieServer.sound(caster.level(), caster, at, "summon");
        return true;
    }

    /** A point to the right of and slightly ahead of the caster. */
    static Vec3 beside(ServerPlayer caster) {
        final double yaw = Math.toRadians(caster.getYRot());
        // Yaw 0 faces +Z. At yaw 0, forward is (0,0,1) and right is (-1,0,0), so the point is
        // position + (-1.5, 0, 0.75).
        final Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        final Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        return caster.position().add(right.scale(1.5)).add(forward.scale(0.75));
    }

    private static void finishSummon(MinecraftServer server, PendingSummon p) {
        final ZombieStorageSavedData data = data(server);
        final ZombieRecord record = data.record(p.owner, p.record);
        // A stale summon whose record is gone, no longer summoning or already live is dropped
        // without cancelling.
        if (record == null || record.phase() != ZombieRecord.Phase.SUMMONED
                || record.liveEntity() != null) return;
        final long t = now(server);
        final ServerPlayer caster = server.getPlayerList().getPlayer(p.caster);
        // A caster who is offline, dead or not in a server level cancels the summon, and the
        // record returns to storage.
        if (caster == null || !caster.isAlive() || !(caster.level() instanceof ServerLevel level)) {
            record.cancelSummon(t);
            data.changed();
            return;
        }
        // If the caster moved more than 8 blocks from the reserved spot, spawn beside the caster again.
        final Vec3 at = p.at.distanceToSqr(caster.position()) <= 64.0 ? p.at : beside(caster);
        final LivingEntity body = ZombieMobs.spawn(level, record, at, p.yaw);
        if (body == null) {
            record.cancelSummon(t);
            data.changed();
            ZombieServer.refuse(caster, "");
            return;
        }
        record.live(body.getUUID());
        // Converted zombies keep their remaining life, at least 1 so the bind never gets 0. Other
        // origins pass -1.
        final int life = record.origin == ZombieRoster.Origin.CONVERTED
                ? Math.max(1, record.lifeLeft()) : -1;
        // A failed bind undoes the spawn: the summon is cancelled and the body removed.
        if (!ZombieRoster.bind(caster, body, record.origin, life)) {
            record.cancelSummon(t);
            data.changed();
            body.discard();
            ZombieServer.refuse(caster, "");
            return;
        }
        data.changed(); // the record now holds the live UUID
        ZombieMobs.takeOver(caster, body, true);
        final long g = level.getGameTime();
        ZombieServer.cue(caster, ZombieCuePayload.of(caster.getId(), ZombieCuePayload.Move.CONTROL,
                ZombieCuePayload.Kind.SUMMON, g, g, caster.position(), body.position(), body.getId(), 0,
                p.record.getLeastSignificantBits(), 0));
        ZombieControl.refresh(caster);
    }

    // --- Ticks -----------------------------------------------------------------------------

    // Spawns the pending summons that are due and snapshots the live bodies every RESNAPSHOT ticks.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();

        if (!SUMMONS.isEmpty()) {
            final long t = now(server);
            // Due summons are removed first and processed afterwards, so each is tried exactly
            // once. A failure is logged and that summon is lost.
            final List<PendingSummon> due = new ArrayList<>();
            final Iterator<PendingSummon> it = SUMMONS.iterator();
            while (it.hasNext()) {
                final PendingSummon p = it.next();
                if (t >= p.due) {
                    due.add(p);
                    it.remove();
                }
            }
            for (PendingSummon p : due) {
                try {
                    finishSummon(server, p);
                } catch (RuntimeException failure) {
                    BleachcraftMod.LOGGER.warn("Zombie: summon failed: {}", failure.toString());
                }
            }
        }

        // This runs on the server tick count, not the storage clock, every RESNAPSHOT ticks
        // including tick 0.
        if (server.getTickCount() % RESNAPSHOT == 0) resnapshot(server);
    }

    // --- Server stop -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        final MinecraftServer server = event.getServer();
        // Pending summons whose body never spawned are cancelled.
        for (PendingSummon p : SUMMONS) {
            final ZombieRecord r = data(server).record(p.owner, p.record);
            if (r != null && r.liveEntity() == null) r.cancelSummon(now(server));
        }
        SUMMONS.clear();
        OWNERS.clear();
        ZombieControl.clear();
        data(server).changed();
    }
}
