/*
 * Turns kills into risen zombies for the caster. schedule builds a record from the victim and
 * queues it with the level, position, yaw and due game time. A player victim becomes a player copy
 * and a mob becomes a stripped snapshot at half health. Each server tick takes the due entries out
 * of the queue and tries to raise each one. A rise is dropped for good if the caster is offline,
 * dead, in another level or at the roster cap, or if spawning or binding fails. The queue lives
 * only in memory and is cleared when the server stops.
 */
package net.mcreator.bleachcraft.ability.zombie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Raises slain victims as the caster's risen zombies after a delay.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class ZombieRisen {

    /**
     * Set to true in a risen snapshot's persistent data, next to "bc_zombie".
     */
    public static final String FLAG_RISEN = "bc_zombie_risen";

    /** The fall: this long you are a body on the ground. */
    public static final int DEATH_TICKS = 20;

    /** Ticks from death until the body rises: the fall plus the rise delay. */
    public static final int RISE_AFTER_DEATH = DEATH_TICKS + ZombieKitMath.RISE_DELAY;

    /**
     * This key is also in STRIPPED, so riseSnapshot removes it and then rebuilds it holding only
     * the two zombie flags.
     */
    static final String PERSISTENT_KEY = "NeoForgeData";

    /** Keys removed from a dead mob's capture before it rises. */
    static final Set<String> STRIPPED = Set.of(
            "UUID", "Pos", "Motion", "Rotation", "FallDistance", "fall_distance",
            "Passengers", "DeathTime", "HurtTime", "HurtByTimestamp",
            "active_effects", "ActiveEffects", "Fire", "fire", "Air",
            "Leash", "leash", "DeathLootTable", "DeathLootTableSeed",
            "death_loot_table", "death_loot_table_seed", "Tags",
            "AbsorptionAmount",
            "BcNpcLeader", "BcSparPartner", "BcNpcPlaced", "BcNpcOwner",
            "Brain",
            PERSISTENT_KEY
    );

    /** A death scheduled, not yet risen. */
    private record Pending(UUID caster, ServerLevel level, Vec3 at, float yaw, long due,
                           ZombieRecord body) {}

    /**
     * Entries stay in the order they were scheduled, and due ones rise in that order.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private ZombieRisen() {}

    /**
     * A dead mob's capture made ready to rise: per-life state stripped, health set to the rise
     * health, and flagged as a risen zombie.
     */
    public static CompoundTag riseSnapshot(CompoundTag dead, float maxHp) {
        // The caller's capture is left untouched, and a null capture gives an empty tag.
        CompoundTag tag = dead == null ? new CompoundTag() : dead.copy();
        for (String key : STRIPPED) tag.remove(key);
        // The captured Health is overwritten, so the body rises at half its max health.
        tag.putFloat("Health", riseHealth(maxHp));
        CompoundTag persistent = new CompoundTag();
        persistent.putBoolean("bc_zombie", true);
        persistent.putBoolean(FLAG_RISEN, true);
        tag.put(PERSISTENT_KEY, persistent);
        return tag;
    }

    /** Half its max health, at least 1. */
    public static float riseHealth(float maxHp) {
        // A non-finite or non-positive max counts as 20. For example, 40 gives 20, 1 gives 0.5
        // raised to 1, and NaN gives 10.
        float max = Float.isFinite(maxHp) && maxHp > 0 ? maxHp : 20f;
        return (float) Math.max(1.0, max * 0.5);
    }

    /** Queues a slain victim to rise for the caster after {@link #RISE_AFTER_DEATH} ticks. */
    static boolean schedule(ServerPlayer caster, LivingEntity victim, DamageSource killing) {
        if (!(victim.level() instanceof ServerLevel level)) return false;
        ZombieRecord body;
        // A player victim becomes a player copy through copyOf, while any other victim needs a
        // capture of its data.
        if (victim instanceof ServerPlayer player) {
            body = ZombieMobs.copyOf(player, ZombieRoster.Origin.RISEN,
                    riseHealth(player.getMaxHealth()), -1);
        } else {
            CompoundTag snapshot = ZombieMobs.capture(victim);
            // With no capture the victim is not queued and the method returns false.
            if (snapshot == null) return false;
            float max = victim.getMaxHealth();
            body = ZombieMobs.recordOf(victim, ZombieRoster.Origin.RISEN,
                    riseSnapshot(snapshot, max), riseHealth(max), max, -1);
        }
        if (body == null) return false;
        // The due time is the victim's level time plus RISE_AFTER_DEATH, and onServerTick checks
        // it against that same level.
        PENDING.add(new Pending(caster.getUUID(), level, victim.position(), victim.getYRot(),
                level.getGameTime() + RISE_AFTER_DEATH, body));
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        Iterator<Pending> it = PENDING.iterator();
        // Due entries are gathered first and raised after the loop, so rise never runs while the
        // iterator is open. Anything rise adds to PENDING waits for a later tick.
        List<Pending> due = new ArrayList<>();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.level.getGameTime() >= p.due) {
                due.add(p);
                it.remove();
            }
        }
        for (Pending p : due) {
            // The caster is looked up by UUID, and a player who has gone offline comes back as
            // null, which rise drops.
            rise(event.getServer().getPlayerList().getPlayer(p.caster), p);
        }
    }

    private static void rise(@Nullable ServerPlayer caster, Pending p) {
        // The entry has already left PENDING, so any early return here loses the rise rather than
        // retrying it.
        if (caster == null || !caster.isAlive() || caster.level() != p.level) return;
        if (ZombieRoster.atCap(caster.getUUID())) return;
        LivingEntity body = ZombieMobs.spawn(p.level, p.body, p.at, p.yaw);
        if (body == null) return;
        // The body is adopted into storage before binding, so a failed bind undoes both the
        // storage entry and the spawned entity.
        ZombieStorage.adopt(caster, p.body, body);
        if (!ZombieRoster.bind(caster, body, ZombieRoster.Origin.RISEN)) {
            ZombieStorage.forget(caster, p.body);
            body.discard();
            return;
        }
        ZombieMobs.takeOver(caster, body, true);
        ZombieServer.sound(p.level, caster, body.position(), "risen_in");
        ZombieServer.riseCracks(caster, body);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Rises still waiting when the server stops are discarded.
        PENDING.clear();
    }
}
