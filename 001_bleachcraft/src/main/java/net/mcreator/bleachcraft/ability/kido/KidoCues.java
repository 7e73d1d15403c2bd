package net.mcreator.bleachcraft.ability.kido;

import net.mcreator.bleachcraft.network.KidoCuePayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side sender for {@link KidoCuePayload}: tells every player tracking the
 * caster (and the caster itself) what to render. Each method does nothing on the
 * client side or for a null caster, so spell code can call them unconditionally.
 *
 * <p>Payload modes: 0 = charge, 1 = cast, 2 = aim, 3 = hit, 4 = cancel.</p>
 */
public final class KidoCues {
    private KidoCues() {
    }

    /** Charge cue: the held shape starts forming at the caster. */
    public static void charge(LivingEntity caster, String spell) {
        if (!valid(caster)) return;
        long now = caster.level().getGameTime();
        send(caster, new KidoCuePayload(0, caster.getId(), spell, now,
                caster.position(), caster.getYRot(), caster.getXRot(), caster.position(), -1, seed(caster, now), new float[0]));
    }

    /**
     * Cast a spell from an already-resolved aim. The cast tick is stamped the
     * spell's seek ticks behind the clock.
     */
    public static long cast(LivingEntity caster, String spell, KidoAim.Aim aim, Entity trackedEntity) {
        return cast(caster, spell, aim.origin(), aim.yaw(), aim.pitch(), aim.point(), trackedEntity,
                KidoAim.seekTicks(KidoAim.spec(spell)));
    }

    /**
     * Cast from explicit fields. {@code seekTicks} positions the cast tick
     * backward from now (negative values count as 0). Returns the resolved cast tick.
     */
    public static long cast(LivingEntity caster, String spell, Vec3 origin, float yaw, float pitch,
                            Vec3 aim, Entity trackedEntity, int seekTicks) {
        if (!valid(caster)) return 0L;
        // The clock is pushed back by the seek so observers render the spell as already seekTicks
        // old; e.g. at tick 1000 with seek 6 the cast tick is 994, and that value must be reused
        // as the key for later aim and hit cues.
        long castTick = caster.level().getGameTime() - Math.max(0, seekTicks);
        send(caster, new KidoCuePayload(1, caster.getId(), spell, castTick,
                origin, yaw, pitch, aim, trackedEntity == null ? -1 : trackedEntity.getId(),
                seed(caster, castTick), new float[0]));
        return castTick;
    }

    /** Cast from the caster's own position and rotation, with no seek. */
    public static long castFromCaster(LivingEntity caster, String spell, Vec3 aim, Entity trackedEntity) {
        // Checked here too so a null caster returns 0 before caster.position() is read.
        if (!valid(caster)) return 0L;
        return cast(caster, spell, caster.position(), caster.getYRot(), caster.getXRot(), aim, trackedEntity, 0);
    }

    /** Re-aims the live spell, keyed to it by {@code castTick}. */
    public static void aim(LivingEntity caster, String spell, long castTick, Vec3 aim, float yaw, float pitch) {
        if (!valid(caster)) return;
        send(caster, new KidoCuePayload(2, caster.getId(), spell, castTick,
                caster.position(), yaw, pitch, aim, -1, seed(caster, castTick), new float[0]));
    }

    /** Impact cue, computed server-side. */
    public static void hit(LivingEntity caster, String spell, long castTick, Vec3 point, int heat,
                           int blockRadius, float cleave, Entity hitEntity) {
        if (!valid(caster)) return;
        // The hit seed adds blockRadius, so two hits of one cast with different radii get distinct
        // seeds; the float array carries heat, radius and cleave in that fixed order.
        send(caster, new KidoCuePayload(3, caster.getId(), spell, castTick,
                caster.position(), caster.getYRot(), caster.getXRot(), point,
                hitEntity == null ? -1 : hitEntity.getId(), seed(caster, castTick) + blockRadius,
                new float[]{heat, blockRadius, cleave}));
    }

    /** Drops the held shape without casting. */
    public static void cancel(LivingEntity caster, String spell) {
        if (!valid(caster)) return;
        long now = caster.level().getGameTime();
        // The cancel cue sends seed 0, since nothing is rendered from it.
        send(caster, new KidoCuePayload(4, caster.getId(), spell, now,
                caster.position(), caster.getYRot(), caster.getXRot(), caster.position(), -1, 0, new float[0]));
    }

    /**
     * Plays a one-shot casting animation clip on the caster for everyone tracking it.
     * {@code silentTicks} starts the clip that many ticks in the past.
     */
    public static void clip(LivingEntity caster, String clip, int pointTicks, int silentTicks) {
        if (!valid(caster) || clip == null || clip.isEmpty()) return;
        long now = caster.level().getGameTime();
        // Negative silent ticks count as 0; the clip length grows by the silent part so the
        // visible portion still lasts at least pointTicks (minimum 1), e.g. point 10 and silent 4
        // give length 14 starting at now minus 4.
        int silent = Math.max(0, silentTicks);
        net.mcreator.bleachcraft.network.BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                caster, clip, Math.max(1, pointTicks) + silent, false, 1.0f, now - silent);
    }

    /** Plays a looping casting animation clip, with the duration as a safety cap. */
    public static void loopClip(LivingEntity caster, String clip, int safetyTicks) {
        if (!valid(caster) || clip == null || clip.isEmpty()) return;
        net.mcreator.bleachcraft.network.BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                caster, clip, Math.max(1, safetyTicks), true, 1.0f);
    }

    private static boolean valid(Entity caster) {
        // Client-side calls are ignored, so only the server ever broadcasts cues.
        return caster != null && !caster.level().isClientSide();
    }

    /** Stable per-cast seed so re-sends / observers derive identical wobble. */
    private static int seed(Entity caster, long tick) {
        // Deriving the seed only from entity id and tick lets every receiver compute the same
        // value; e.g. id 5 at tick 100 gives 155 + 97700 = 97855. The long math is cut to int and
        // may wrap.
        return (int) (caster.getId() * 31L + tick * 977L);
    }

    private static void send(Entity caster, KidoCuePayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }
}
