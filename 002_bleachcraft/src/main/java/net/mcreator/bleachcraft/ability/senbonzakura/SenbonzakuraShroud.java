/*
 * Runs a one-shot counter stance. cast opens a Stance for the caster in the shared static STANCES
 * map, locks abilities for STANCE ticks and sends payload kind 0 to clients. While the stance is
 * shrouded, onIncomingDamage cancels every hit that comes from a living attacker other than the
 * caster, and the first attacker that qualifies schedules a counter STRIKE_DELAY ticks later
 * (payload kind 1). onServerTick then lands the counter: damage, extra bleed stacks, knockback and
 * hard CC. If nothing triggers a counter, the stance closes after STANCE ticks with a WHIFF_LOCK.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.SenbonzakuraShroudPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SenbonzakuraShroud {
    public static final String CLIP = "senbon_shroud";
    public static final String COUNTER_CLIP = "senbon_shroud_counter";
    public static final int CLIP_TICKS = 60;
    public static final int COUNTER_CLIP_TICKS = 10;
    public static final int STANCE = 60;
    public static final int WHIFF_LOCK = 10;
    public static final int STRIKE_DELAY = 6;
    public static final double COUNTER_RANGE = 16.0;
    public static final double COUNTER_PUSH = 0.90;
    public static final double COUNTER_LIFT = 0.30;
    public static final float COUNTER_DAMAGE = 9.0f;
    public static final int COUNTER_BLEED = 2;
    public static final int COUNTER_HOLD = 10;
    public static final String BLEED_SOURCE = "senbonzakura_shroud";

    /**
     * Holds at most one stance per caster UUID. An entry leaves the map on strike, on expiry, when
     * the caster can't be resolved, or through clear.
     */
    private static final Map<UUID, Stance> STANCES = new HashMap<>();
    /**
     * Feeds castId as nextCast * 7919 + entity id. For example, the third cast by entity 42 gives
     * 3*7919+42 = 23799.
     */
    private static int nextCast = 1;

    private final static class Stance {
        final int castId;
        final boolean player;
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final long startTick;
        /**
         * Stays at -1 while no counter is scheduled. Once set, the caster stays shrouded up to and
         * including this tick.
         */
        long strikeAt = -1;
        /**
         * Stored as a UUID and resolved again at strike time, because the attacker may have died
         * or left by then.
         */
        UUID attacker;

        Stance(int castId, LivingEntity caster, long startTick) {
            this.castId = castId;
            this.player = caster instanceof ServerPlayer;
            this.dimension = caster.level().dimension();
            this.origin = caster.position();
            this.startTick = startTick;
        }
    }

    private SenbonzakuraShroud() {
    }

    static boolean cast(LivingEntity caster) {
        // Refuses a recast while a stance is still pending, and the caller gets false.
        if (STANCES.containsKey(caster.getUUID()))
            return false;
        var level = (ServerLevel) caster.level();
        int castId = nextCast++ * 7919 + caster.getId();
        var stance = new Stance(castId, caster, level.getGameTime());
        STANCES.put(caster.getUUID(), stance);
        CombatControlService.lockAbilities(caster, STANCE);
        // Kind 0 carries the start tick and the origin so clients can time the stance effect.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraShroudPayload(0, caster.getId(), castId,
                        stance.startTick, stance.origin),
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
        SenbonzakuraMovesServer.playClip(caster, CLIP, CLIP_TICKS);
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHROUD, 1f, 1f, SoundEvents.ELYTRA_FLYING);
        return true;
    }

    public static boolean isShrouded(LivingEntity caster) {
        var s = STANCES.get(caster.getUUID());
        if (s == null)
            return false;
        long now = caster.level().getGameTime();
        // With start tick 1000 and no counter, the caster is shrouded through tick 1059 and not at
        // 1060. After a counter, the caster is shrouded until strikeAt.
        return s.strikeAt >= 0 ? now <= s.strikeAt : now - s.startTick < STANCE;
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled())
            return;
        // Bankai NPC absorption goes first. If it consumes the event, the shroud never sees it.
        if (SenbonzakuraBankaiServer.absorbNpcHit(event))
            return;
        var caster = event.getEntity();
        if (STANCES.isEmpty() || !isShrouded(caster))
            return;
        var attacker = attackerOf(event.getSource());
        // Environmental damage and self-inflicted damage pass through untouched.
        if (attacker == null || attacker == caster)
            return;
        // The hit is cancelled before the counter checks, so hits during the shroud are negated
        // even when no counter follows.
        event.setCanceled(true);
        var s = STANCES.get(caster.getUUID());
        // Range scales with MoveScale, so scale 1.5 allows 24 blocks. Because strikeAt >= 0 here,
        // a stance counters at most once.
        if (s.strikeAt >= 0 || !attacker.isAlive() || attacker.distanceTo(caster) > COUNTER_RANGE * MoveScale.of(caster)
                || !KendoCaster.mayHit(caster, attacker))
            return;
        counter(caster, s, attacker);
    }

    private static LivingEntity attackerOf(DamageSource source) {
        if (source == null)
            return null;
        Entity e = source.getEntity();
        // A projectile with no credited entity is attributed to its owner.
        if (e == null && source.getDirectEntity() instanceof Projectile projectile)
            e = projectile.getOwner();
        return e instanceof LivingEntity living ? living : null;
    }

    private static void counter(LivingEntity caster, Stance s, LivingEntity attacker) {
        var level = (ServerLevel) caster.level();
        long now = level.getGameTime();
        s.strikeAt = now + STRIKE_DELAY;
        s.attacker = attacker.getUUID();
        // Offset from the caster's feet to the centre of the attacker's box, sent to clients to
        // aim the counter.
        Vec3 c = attacker.getBoundingBox().getCenter().subtract(caster.position());
        // Kind 1 sends the ticks elapsed since the stance started, not absolute time.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                new SenbonzakuraShroudPayload(1, caster.getId(), s.castId,
                        now - s.startTick, c),
                new net.minecraft.network.protocol.common.custom.CustomPacketPayload[0]);
        SenbonzakuraMovesServer.playClip(caster, COUNTER_CLIP, COUNTER_CLIP_TICKS);
        // 先停掉架势的环境音，再播追打音。
        if (BleachSounds.SENBON_SHROUD.isBound())
            level.getChunkSource().sendToTrackingPlayersAndSelf(caster,
                    new ClientboundStopSoundPacket(BleachSounds.SENBON_SHROUD.getId(), SoundSource.PLAYERS));
        SenbonzakuraMovesServer.playSound(level, caster, BleachSounds.SENBON_SHROUD_COUNTER, 1f, 1f,
                SoundEvents.TRIDENT_RIPTIDE_1.value());
        // Keeps abilities locked until the strike lands.
        CombatControlService.lockAbilities(caster, STRIKE_DELAY);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (STANCES.isEmpty())
            return;
        // Iterates over a snapshot because entries are removed inside the loop.
        for (var entry : List.copyOf(STANCES.entrySet())) {
            var s = entry.getValue();
            // Skips entries that were removed or replaced after the snapshot was taken.
            if (STANCES.get(entry.getKey()) != s)
                continue;
            var caster = SenbonzakuraMovesServer.liveCaster(event.getServer(),
                    event.getServer().getLevel(s.dimension), entry.getKey(), s.player);
            if (caster == null || !caster.isAlive()) {
                // The two-argument remove deletes only this exact stance, never a newer one under
                // the same key.
                STANCES.remove(entry.getKey(), s);
                continue;
            }
            // The body runs inside the caster's instance, and the previous instance is restored in
            // finally even on continue.
            var previous = Instances.enter(Instances.instanceOf(caster));
            try {
                var level = (ServerLevel) caster.level();
                long now = level.getGameTime();
                if (s.strikeAt >= 0) {
                    if (now < s.strikeAt)
                        continue;
                    // The stance is removed before any damage, so it ends whether or not the
                    // attacker is still hittable.
                    STANCES.remove(entry.getKey(), s);
                    if (level.getEntity(s.attacker) instanceof LivingEntity attacker && attacker.isAlive()
                            && KendoCaster.mayHit(caster, attacker)) {
                        SenbonzakuraMovesServer.damageAndBleed(caster, attacker, COUNTER_DAMAGE,
                                "petal_shroud", null, 0);
                        // 补足到 COUNTER_BLEED 层失血。
                        for (int i = 1; i < COUNTER_BLEED && attacker.isAlive(); i++)
                            SenbonzakuraBloodLossHelper.addStack(attacker, caster);
                        if (attacker.isAlive()) {
                            // Knockback is horizontal and away from the caster. If the two are
                            // stacked, the caster's flattened look direction is used instead.
                            Vec3 out = attacker.position().subtract(caster.position()).multiply(1, 0, 1);
                            out = out.lengthSqr() < 1.0e-6 ? caster.getLookAngle().multiply(1, 0, 1) : out.normalize();
                            double scale = MoveScale.of(caster);
                            double push = COUNTER_PUSH * scale;
                            // Push scales linearly and lift by the square root. With scale 4 that
                            // gives push 3.6 and lift 0.6.
                            attacker.setDeltaMovement(out.x * push, COUNTER_LIFT * Math.sqrt(scale), out.z * push);
                            // Flags the entity so the new velocity is sent to clients.
                            attacker.hurtMarked = true;
                            CombatControlService.applyHardCc(caster, attacker, COUNTER_HOLD, true,
                                    "senbonzakura_shroud");
                        }
                    }
                } else if (now - s.startTick >= STANCE) {
                    STANCES.remove(entry.getKey(), s);
                    // An unanswered stance costs WHIFF_LOCK ticks of ability lock.
                    CombatControlService.lockAbilities(caster, WHIFF_LOCK);
                }
            } finally {
                Instances.exit(previous);
            }
        }
    }

    public static void clear(UUID caster) {
        // Drops the stance without sending a lock or any packets.
        STANCES.remove(caster);
    }
}
