/*
 * Sends spiritual pressure shockwave effects from the server to single players as
 * SpiritualPressureEffectPayload messages. Each trigger overload and both bulk helpers end in the
 * seven-argument trigger, which resolves the source, tint and position before sending. clear sends
 * a stop message instead, and looks are ints that index LOOK_IDS.
 */
package net.mcreator.bleachcraft.effect;

import java.util.Collection;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.cero.CeroVfx;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.SpiritualPressureEffectPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side entry point for sending the spiritual pressure effect to players.
 */
public final class SpiritualPressureEffectService {
    /** Default beat length. */
    public static final int DEFAULT_DURATION_TICKS = 200;

    /** Default intensity multiplier. */
    public static final float DEFAULT_STRENGTH = 1.0F;

    /** Built-in shockwave looks. */
    public static final int LOOK_LIGHT = 0;
    public static final int LOOK_DEFAULT = 1;
    public static final int LOOK_OVERWHELMING = 2;
    public static final int LOOK_CAPTAIN = 3;

    /** Look ids, indexed by the LOOK_* constants. */
    public static final String[] LOOK_IDS = { "light", "default", "overwhelming", "captain" };

    private SpiritualPressureEffectService() {
    }

    /** Parses an id into a LOOK_* constant; returns -1 for unknown ids. */
    public static int lookIndex(String id) {
        // Matching ignores case, so "Captain" gives 3. Null becomes an empty key that matches no
        // id and yields -1.
        String k = id == null ? "" : id.toLowerCase(Locale.ROOT);
        for (int i = 0; i < LOOK_IDS.length; i++) {
            if (LOOK_IDS[i].equals(k))
                return i;
        }
        return -1;
    }

    /** Plays the default beat on a single player. */
    public static void trigger(ServerPlayer entity) {
        trigger(entity, DEFAULT_DURATION_TICKS, DEFAULT_STRENGTH, true, LOOK_DEFAULT, null, null);
    }

    /**
     * Sends a configured burst to {@code entity} with the default look and no source.
     */
    public static void trigger(ServerPlayer entity, int duration, float strength, boolean outgoingSfx) {
        trigger(entity, duration, strength, outgoingSfx, LOOK_DEFAULT, null, null);
    }

    /**
     * A null target is ignored. An origin equal to the target is dropped, so a player is never its
     * own source; the source id and tint then both become -1.
     */
    public static void trigger(ServerPlayer entity, int duration, float strength, boolean outgoingSfx,
                               int look, Entity origin, Vec3 originPosition) {
        if (entity == null)
            return;
        Entity source = origin == entity ? null : origin;
        int tint = source instanceof LivingEntity living ? CeroVfx.reiatsuColor(living) : -1;
        // A source entity's position beats originPosition. If both are absent, the payload carries
        // a false position flag and zero coordinates.
        Vec3 position = source != null ? source.position() : originPosition;
        BleachNetwork.sendSpiritualPressureEffect(entity, new SpiritualPressureEffectPayload(duration, strength, outgoingSfx,
                look, source == null ? -1 : source.getId(), position != null,
                position == null ? 0 : position.x, position == null ? 0 : position.y, position == null ? 0 : position.z,
                tint));
    }

    /**
     * Convenience for bulk emitters: triggers the beat on every player in {@code targets}.
     */
    public static void triggerAll(Collection<ServerPlayer> targets, int duration,
                                  float strength, boolean outgoingSfx) {
        triggerAll(targets, duration, strength, outgoingSfx, LOOK_DEFAULT, null);
    }

    /**
     * Positions come only from origin here, because null is passed as originPosition.
     */
    public static void triggerAll(Collection<ServerPlayer> targets, int duration,
                                  float strength, boolean outgoingSfx, int look, Entity origin) {
        if (targets == null || targets.isEmpty())
            return;
        for (ServerPlayer target : targets)
            trigger(target, duration, strength, outgoingSfx, look, origin, null);
    }

    public static void triggerAround(ServerLevel level, Vec3 center, double radius, Entity excluded,
                                     int duration, float strength, boolean outgoingSfx) {
        if (level == null || center == null || radius <= 0)
            return;
        // Compares squared distances, so a radius of 4 admits players up to 16 squared blocks
        // away.
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            // Dead players and excluded are skipped, yet excluded is still passed as origin. Each
            // receiver therefore sees it as the source, and center is used only when excluded is
            // null.
            if (player == excluded || !player.isAlive() || player.position().distanceToSqr(center) > radiusSq)
                continue;
            trigger(player, duration, strength, outgoingSfx, LOOK_DEFAULT, excluded, center);
        }
    }

    /** Stops the beat on a single player's client. */
    public static void clear(ServerPlayer entity) {
        if (entity == null)
            return;
        // Zero duration and strength with no sound stop the beat, sent through a different
        // sendSpiritualPressureEffect overload than the one trigger uses.
        BleachNetwork.sendSpiritualPressureEffect(entity, 0, 0.0F, false);
    }
}
