package net.mcreator.bleachcraft.ability.kido;

import java.util.Map;

import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Public casting facade for mob Kido: the mob chants, plays the held clip for
 * held spells, then resolves the cast through {@link KidoSpellbook#castHeld}.
 */
public final class NpcKidoCaster {
    private NpcKidoCaster() {
    }

    /** Held casting clip per held spell. */
    private static final Map<String, String> HELD_CLIPS = Map.of(
            "fushibi", "kido_fushibi_cast",
            "shakkaho", "kido_shakkaho",
            "sokatsui", "kido_sokatsui",
            "haien", "kido_haien",
            "zangerin", "kido_zangerin",
            "senju_koten_taiho", "kido_senju_koten_taiho");
    /** Clip length per held spell, in ticks. */
    private static final Map<String, Integer> HELD_CLIP_TICKS = Map.of(
            "fushibi", 32,
            "shakkaho", 28,
            "sokatsui", 66,
            "haien", 22,
            "zangerin", 22,
            "senju_koten_taiho", 88);

    /** Ticks from the start of the cast to its release, per spell. */
    private static final Map<String, Integer> RELEASE_TICKS = Map.ofEntries(
        Map.entry("sho", 18),
        Map.entry("byakurai", 26),
        Map.entry("fushibi", 16),
        Map.entry("shakkaho", 16),
        Map.entry("sokatsui", 32),
        Map.entry("haien", 20),
        Map.entry("tenran", 36),
        Map.entry("zangerin", 20),
        Map.entry("senju_koten_taiho", 34),
        Map.entry("sai", 22),
        Map.entry("hainawa", 58), Map.entry("horin", 28),
        Map.entry("sekienton", 30), Map.entry("shitotsu_sansen", 46),
        Map.entry("enkosen", 10),
        Map.entry("rikujokoro", 30), Map.entry("hyapporankan", 44),
        Map.entry("tozansho", 48), Map.entry("kuyo_shibari", 40),
        Map.entry("danku", 32),
        Map.entry("kurohitsugi", 30), Map.entry("itto_kaso", 86),
        Map.entry("goryutenmetsu", 68));

    /** Wind-up ticks before the cast for held spells; 0 for the rest. */
    public static int prelude(String spellId) {
        // Only spells with a held clip have a wind-up, taken from the spell's aim spec shift;
        // every other spell starts at once.
        return HELD_CLIPS.containsKey(spellId) ? KidoAim.tick(null, KidoAim.spec(spellId).shift()) : 0;
    }

    /** Release ticks for the spell, 20 when none is listed. */
    public static int releaseTicks(String spellId) {
        return RELEASE_TICKS.getOrDefault(spellId, 20);
    }

    public static boolean known(String spellId) {
        return KidoSpellbook.isKnown(spellId);
    }

    /** Server-side start of the chant: charge cue plus motes. */
    public static void beginIncantation(LivingEntity caster, String spellId) {
        if (caster == null || !(caster.level() instanceof ServerLevel)) return;
        KidoCues.charge(caster, spellId);
        motes(caster, 6);
    }

    /** Begin the hold wind-up: play the spell's held clip, if it has one. */
    public static void beginPrelude(LivingEntity caster, String spellId) {
        String clip = HELD_CLIPS.get(spellId);
        if (caster == null || clip == null) return;
        // Spells listed in HELD_CLIPS also appear in HELD_CLIP_TICKS, so the 20-tick default is
        // not used for them.
        KidoCues.clip(caster, clip, HELD_CLIP_TICKS.getOrDefault(spellId, 20), 0);
    }

    /** Wind-up motes at the caster's hand. */
    public static void motes(LivingEntity caster, int count) {
        if (!(caster.level() instanceof ServerLevel sl)) return;
        Vec3 hand = caster.position()
                .add(0, caster.getBbHeight() * 0.62, 0)
                .add(Vec3.directionFromRotation(0, caster.getYRot()).scale(0.45));
        sl.sendParticles(ParticleTypes.ENCHANT,
                hand.x, hand.y, hand.z, count, 0.35, 0.3, 0.35, 0.6);
    }

    /** Abort the incantation; drops the charged shape. */
    public static void cancelIncantation(LivingEntity caster, String spellId) {
        if (caster == null || !(caster.level() instanceof ServerLevel)) return;
        KidoCues.cancel(caster, spellId);
    }

    /** Stops the current casting clip by sending an empty one. */
    public static void stopClip(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel)) return;
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(
                caster, "", 1, false, 1.0f);
    }

    /**
     * Cast a spell, aimed at {@code target} when given. For spells that are not
     * AROUND or STRIP shaped, the aim point is placed toward the target, clamped
     * to the spell's distance limits and grounded at the target's height.
     */
    public static KidoSpellbook.CastResult castAt(LivingEntity caster, String spellId, @Nullable LivingEntity target) {
        if (caster == null || !(caster.level() instanceof ServerLevel level)) return KidoSpellbook.CastResult.FAIL;
        if (target != null) {
            // Rotation is set before any aim is resolved, because the fallback paths read the
            // caster's look angle and rotation.
            aimAt(caster, target); // yaw+pitch onto the target so facing checks pass
        }
        KidoAim.Spec spec = KidoAim.spec(spellId);
        // Spells without an aim spec skip the held-cast path entirely.
        if (spec == null) return KidoSpellbook.tryUse(caster, spellId); // no aim spec: plain use
        Vec3 feet = caster.position();
        Vec3 eyePos = caster.getEyePosition(1.0F);

        // AROUND and STRIP shapes are resolved from the caster's own facing instead of a target
        // point.
        if (target != null && spec.shape() != KidoAim.Shape.AROUND
                && spec.shape() != KidoAim.Shape.STRIP) {
            Vec3 to = target.position();
            Vec3 flat = new Vec3(
                    to.x - feet.x, 0, to.z - feet.z);
            double d = flat.length();
            // Horizontal distance is clamped into [minDistance, range]; e.g. target 30 away with
            // range 20 aims 20 out, target 1 away with minimum 3 aims 3 out.
            double reach = Math.max(spec.minDistance(), Math.min(d, spec.range()));
            // A target almost straight above or below gives no horizontal direction, so the
            // caster's forward is used instead of dividing by near zero.
            Vec3 f = d < 1.0E-4
                    ? KidoAim.flatForward(caster.getYRot()) : flat.scale(1.0 / d);
            // Impact point at the target's height.
            Vec3 aimPoint = KidoAim.ground(level, caster,
                    new Vec3(feet.x + f.x * reach, to.y, feet.z + f.z * reach),
                    to.y);
            // The firing direction runs from the eyes to half the target's height above the
            // grounded point.
            Vec3 gun = aimPoint.add(0, target.getBbHeight() * 0.5, 0)
                    .subtract(eyePos);
            // A zero-length direction cannot be normalized, so the look angle stands in.
            gun = gun.lengthSqr() < 1.0E-6 ? caster.getLookAngle() : gun.normalize();
            float gYaw = KidoAim.yawOf(gun, caster.getYRot());
            float gPitch = (float) Math.toDegrees(
                    -Math.asin(Mth.clamp(gun.y, -1.0, 1.0)));
            return KidoSpellbook.castHeld(caster, spellId,
                    new KidoAim.Aim(feet, gYaw, gPitch, aimPoint, gun));
        }
        return KidoSpellbook.castHeld(caster, spellId,
                KidoAim.resolve(level, caster, feet, eyePos, caster.getLookAngle(), spec));
    }

    /** Snap body and head onto the target's chest; pitch is clamped to ±80°. */
    public static void aimAt(LivingEntity caster, LivingEntity target) {
        Vec3 from = caster.getEyePosition(1.0F);
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 delta = to.subtract(from);
        double flat = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // atan2 measures from +X, while yaw 0 faces +Z, hence the 90° offset.
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * (180.0 / Math.PI)) - 90.0f;
        // The flat distance has a floor so a target straight above still yields a finite pitch.
        float pitch = (float) -(Mth.atan2(delta.y, Math.max(1.0E-4, flat)) * (180.0 / Math.PI));
        caster.setYRot(yaw);
        caster.setYHeadRot(yaw);
        caster.setYBodyRot(yaw);
        // Yaw is applied to body, head and rotation together so facing checks and render agree.
        caster.setXRot(Mth.clamp(pitch, -80.0f, 80.0f));
    }
}
