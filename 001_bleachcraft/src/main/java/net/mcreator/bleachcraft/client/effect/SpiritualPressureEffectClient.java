package net.mcreator.bleachcraft.client.effect;

import static net.mcreator.bleachcraft.client.effect.SpiritualPressureLook.*;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only state for one reiatsu effect at a time, kept in static fields and driven by the
 * client tick and camera/FOV events. A new play while active renews it rather than starting a
 * second one.
 */
public final class SpiritualPressureEffectClient {
    // Ticks per second.
    static final int TICKS = 20;
    private static final int RAMP_IN_TICKS = 5;
    private static final int FADE_OUT_TICKS_DEFAULT = 12;
    public static final int DEFAULT_TINT = 0x7d7a82;

    private static int ticksLeft = 0;
    private static int totalTicks = 0;
    private static int ageTicks = 0;
    private static float strength = 1.0F;
    private static double tickAge = 0.0;
    private static long effectStartNanos = 0L;
    private static SpiritualPressureLook look = SpiritualPressureLook.DEFAULT;
    private static int sourceEntity = -1;
    private static Vec3 sourcePos = null;
    private static int tint = DEFAULT_TINT;
    private static int generation = 0;

    private SpiritualPressureEffectClient() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SpiritualPressureEffectClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SpiritualPressureEffectClient::onCamera);
        NeoForge.EVENT_BUS.addListener(SpiritualPressureEffectClient::onFov);
        SpiritualPressureScreenPass.register();
    }

    /** Default-look play / renew with no source and the default tint. */
    public static void play(int durationTicks, float effectStrength, boolean playSfx) {
        play(durationTicks, effectStrength, playSfx, SpiritualPressureLook.DEFAULT.ordinal(), -1, null, -1);
    }

    /** Full play / renew: look, a source (entity-id or anchor) and a palette tint. */
    public static void play(int durationTicks, float effectStrength, boolean playSfx,
            int lookIndex, int sourceEntityId, Vec3 sourcePosition, int tintRgb) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        boolean wasActive = isActive();
        int duration = Math.max(1, durationTicks);
        // Renewal only ever extends: a shorter call never cuts an effect already running, and
        // totalTicks keeps the longest duration seen so the fade length doesn't shrink mid-effect.
        ticksLeft = Math.max(ticksLeft, duration);
        totalTicks = Math.max(totalTicks, duration);
        // While active, the stronger of old and new strength wins; a fresh start takes the new
        // value as is, so a weak renewal can't dim a strong effect.
        strength = wasActive ? Math.max(strength, clamp01(effectStrength)) : clamp01(effectStrength);
        // Look, source and tint are replaced on every call, even a renewal, unlike duration and
        // strength.
        look = SpiritualPressureLook.byIndex(lookIndex);
        sourceEntity = sourceEntityId;
        sourcePos = sourcePosition;
        // Any negative tint means "use the default"; otherwise the top byte is dropped so only
        // 24-bit RGB remains.
        tint = tintRgb < 0 ? DEFAULT_TINT : (tintRgb & 0xFFFFFF);
        // Age, the wall-clock start and the generation only reset on a fresh start, so a renewal
        // continues the swell and pulse timeline instead of replaying it.
        if (!wasActive) {
            ageTicks = 0;
            tickAge = 0.0;
            effectStartNanos = System.nanoTime();
            generation++;
        } else if (effectStartNanos == 0L) {
            effectStartNanos = System.nanoTime();
        }

        // The sound plays only on a fresh start, never on a renewal, and only with a player
        // present.
        if (playSfx && !wasActive && mc.player != null) {
            try {
                mc.player.playSound(BleachSounds.SPIRITUAL_PRESSURE.get(), 1.0F, 1.0F);
            } catch (RuntimeException ignored) {
                // A stale sound registry id shouldn't break the local visual effect.
                mc.player.playSound(SoundEvents.WITHER_SPAWN, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Leaves look, tint and generation untouched; they are overwritten by the next play.
     */
    public static void stop() {
        ticksLeft = 0;
        totalTicks = 0;
        ageTicks = 0;
        strength = 0.0F;
        tickAge = 0.0;
        effectStartNanos = 0L;
        sourceEntity = -1;
        sourcePos = null;
    }

    public static boolean isActive() {
        // Both counters must be positive; stop() and the tick's idle branch zero totalTicks, so
        // this is the single gate for every frame and event handler.
        return ticksLeft > 0 && totalTicks > 0;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // The idle branch runs every tick with no effect, keeping the state zeroed once ticksLeft
        // reaches 0.
        if (ticksLeft > 0) {
            ticksLeft--;
            ageTicks++;
            tickAge += 1.0;
        } else {
            ageTicks = 0;
            tickAge = 0.0;
            strength = 0.0F;
            totalTicks = 0;
        }
    }

    // -------------------------------------------------------------------------- reiatsu sound design

    static final float[][] SOUND_PULSES = {
            {0F, 1.0F}, {32F, 1.0F}, {79F, 0.87F}, {110F, 0.96F}, {129F, 0.82F}
    };

    record Pulse(float age, float amp) {}

    // Authored atsu-rei curve: a value every 2 ticks.
    static final float[] SWELL = {
            0.01F,0.05F,0.08F,0.14F,0.16F,0.21F,0.27F,0.34F,0.45F,0.57F,0.62F,0.73F,
            0.81F,0.82F,0.81F,0.89F,0.87F,0.91F,0.79F,0.88F,0.90F,0.85F,0.83F,0.80F,
            0.74F,0.78F,0.82F,0.83F,0.85F,0.87F,0.88F,0.91F,0.96F,0.94F,0.86F,0.83F,
            0.80F,0.84F,0.89F,1.00F,0.87F,0.77F,0.79F,0.83F,0.81F,0.78F,0.84F,0.86F,
            0.78F,0.81F,0.85F,0.80F,0.79F,0.87F,0.92F,0.93F,0.99F,0.97F,0.91F,0.85F,
            0.86F,0.92F,0.95F,0.88F,0.85F,0.79F,0.75F,0.74F,0.70F,0.67F,0.73F,0.73F,
            0.75F,0.73F,0.66F,0.58F,0.55F,0.55F,0.48F,0.47F,0.45F,0.48F,0.45F,0.40F,
            0.33F,0.30F,0.28F,0.25F,0.22F,0.20F,0.16F,0.15F,0.11F,0.07F,0.03F,0.01F
    };

    /** Authored pulses reached so far plus periodic ambient pulses after the last one, as ages in seconds, newest first. */
    static List<Pulse> pulsesAt(float ticks, float periodS, float endTicks) {
        List<Pulse> out = new ArrayList<>();
        for (float[] p : SOUND_PULSES)
            if (p[0] <= ticks && p[0] < endTicks) out.add(new Pulse((ticks - p[0]) / 20.0F, p[1]));
        // Ambient pulses start one period after the last authored pulse (tick 129) and repeat at a
        // fixed 0.75 amplitude.
        float last = SOUND_PULSES[SOUND_PULSES.length - 1][0];
        // Period is floored at 0.2 s so the loop always advances; e.g. PULSE_PERIOD 2.2 gives a
        // step of 44 ticks.
        float step = Math.max(0.2F, periodS) * 20.0F;
        for (float at = last + step; at <= ticks && at < endTicks; at += step)
            out.add(new Pulse((ticks - at) / 20.0F, 0.75F));
        // Sorted by ascending age, so index 0 is the newest pulse, which shake() relies on.
        out.sort((a, b) -> Float.compare(a.age, b.age));
        return out;
    }

    /** The atsu-rei swell at a tick: the authored curve, then the sustain level once it runs out. */
    static float swellAt(float ticks, float sustain) {
        float i = ticks / 2.0F;
        // Past the curve's last sample the swell holds at sustain; e.g. SWELL has 96 entries, so
        // from tick 190 on it returns sustain.
        if (i >= SWELL.length - 1) return sustain;
        int a = (int) Math.floor(i);
        float f = i - a;
        // Linear interpolation between samples two ticks apart; after sample 40 (tick 80) it never
        // drops below half the sustain.
        return Math.max(SWELL[a] + (SWELL[a + 1] - SWELL[a]) * f, i > 40 ? sustain * 0.5F : 0F);
    }

    /** Summed pulse hits, each decaying exponentially at the look's KICK_DECAY, capped at 2. */
    static float impulse(List<Pulse> pulses, SpiritualPressureLook look, float strength) {
        float s = 0F;
        for (Pulse p : pulses)
            s += p.amp * look.get(PULSE_AMT) * strength * (float) Math.exp(-p.age * look.get(KICK_DECAY));
        return Math.min(2.0F, s);
    }

    /** Everything one frame of reiatsu looks and feels like. */
    record Frame(float intensity, float env, float seconds, float ticks, List<Pulse> pulses,
                 float pulseNow, float impulse, float swell, SpiritualPressureLook look,
                 Vec3 source, int tint, int generation, float strength) {}

    static Frame frame(float partialTicks) {
        if (!isActive()) return null;
        float ticks = getEffectTime(partialTicks);
        float s = strength * look.strength;
        // Pulses stop at the effect's scheduled end (elapsed plus remaining ticks), so none start
        // during or after the fade.
        List<Pulse> pulses = pulsesAt(ticks, look.get(PULSE_PERIOD), ageTicks + ticksLeft);
        float pulseNow = 0F;
        for (Pulse p : pulses)
            pulseNow += p.amp * look.get(PULSE_AMT) * s * (float) Math.exp(-p.age * 4.0F);
        float swellAmt = look.get(SWELL_AMT);
        // SWELL_AMT blends between flat 1 and the curve; e.g. 0.76 gives a range of 0.24 up to
        // 1.0.
        float swell = (1.0F - swellAmt) + swellAmt * swellAt(ticks, 0.85F);
        return new Frame(getPostIntensity(partialTicks), envelopeOutOnly(), ticks / 20.0F, ticks,
                pulses, pulseNow, impulse(pulses, look, s), swell, look, source(partialTicks), tint, generation, s);
    }

    private static Vec3 source(float partialTicks) {
        // SOURCE is a 0/1 flag in the look table; below 0.5 the effect has no position.
        if (look.get(SOURCE) < 0.5F) return null;
        Minecraft mc = Minecraft.getInstance();
        if (sourceEntity >= 0 && mc.level != null) {
            Entity e = mc.level.getEntity(sourceEntity);
            // A live entity wins over the stored anchor, except the camera entity itself; its
            // point is 0.78 of the bounding-box height.
            if (e != null && e != mc.getCameraEntity())
                return e.getPosition(partialTicks).add(0, e.getBbHeight() * 0.78, 0);
        }
        return sourcePos;
    }

    // --------------------------------------------------------- camera shake (pressure, not stillness)

    private static float n1(double t) {
        return (float) (Math.sin(t) * 0.5 + Math.sin(t * 2.31 + 1.3) * 0.3 + Math.sin(t * 4.73 + 2.1) * 0.2);
    }

    /** Cheap sine hash -> [0,1), steady for a given window and key. */
    private static float hash(double w, double j) {
        double x = Math.sin(w * 91.7 + j * 47.3) * 43758.5453;
        return (float) (x - Math.floor(x));
    }

    /**
     * Camera yaw, pitch and roll offsets plus a FOV multiplier: a noise tremor, kicks under each
     * pulse, a stepped vibration, a steady bow and random neck jolts — all scaled by the envelope
     * and strength.
     */
    static float[] shake(Frame f) {
        SpiritualPressureLook l = f.look;
        float tSec = f.seconds, env = f.env, strength = f.strength;
        List<Pulse> pulses = f.pulses;
        // With no pulses, 99 s sits far beyond any STUTTER_HOLD, so stutter and its damping stay
        // off.
        float since = pulses.isEmpty() ? 99F : pulses.get(0).age;       // newest event's age
        float stutter = l.get(STUTTER), hold = l.get(STUTTER_HOLD);
        // A struggle doesn't move smoothly: its rate falls off (30Hz -> 5Hz) and shake lands on its
        // steps — so the sampler strobes like a camera juddering at its own capture rate.
        double rate = 30.0F - 25.0F * stutter;
        double tq = since < hold && stutter > 0
                ? Math.floor(tSec * rate) / rate : tSec;
        float a = l.get(TREMOR) * env * (0.55F + 0.45F * strength)
                * (since < hold ? 1.0F - 0.4F * stutter : 1.0F);
        float yaw = n1(tq * 9.0) * a, pitch = n1(tq * 7.7 + 11.0) * a * 0.7F,
                roll = n1(tq * 5.3 + 23.0) * a * 0.35F;
        float fov = 1.0F;
        for (Pulse p : pulses) {
            float k = p.amp * l.get(PULSE_AMT) * strength;
            // The shove ramps up linearly over the first 0.05 s, then decays exponentially, so a
            // kick doesn't pop in a single frame.
            float shove = p.age < 0.05F ? p.age / 0.05F : (float) Math.exp(-(p.age - 0.05F) * 4.5F);
            // KICK: the render-rate snatch that survives even a fully stepped function.
            pitch -= l.get(KICK) * k * shove;
            // The hit twists as it lands: a brief roll burst, not a return to level.
            roll += l.get(KICK) * 0.3F * k * (float)(Math.sin(p.age * 31.0F) * Math.exp(-p.age * 7.0F));
            // FOV_KICK: FOV yanked down and riding back.
            fov -= l.get(FOV_KICK) * k * shove;
        }
        // A stepped vibration, stronger under recent pulses.
        double vs = Math.floor(tSec * l.get(VIB_RATE));
        float m = l.get(MICRO_SHAKE) * l.get(VIB) * env * (1.0F + f.impulse * 1.5F);
        yaw += (hashStep(vs, 1) - 0.5F) * 2.0F * m;
        pitch += (hashStep(vs, 2) - 0.5F) * 2.8F * m;
        roll += (hashStep(vs, 3) - 0.5F) * m;

        // Reiatsu weighs on the body: BOW lowers the head for the whole effect.
        pitch -= l.get(BOW) * env * (0.6F + 0.4F * strength);
        // Neck jerks at unsteady instants under the pressure — short beats with a hard onset and a fast,
        // exponential tail. Pitch-heavy: heads snap down, then drift back.
        for (int back = 0; back <= 1; back++) {
            // Time is split into 0.42 s windows and the current and previous one are checked, so a
            // jolt begun late in the last window still finishes its tail.
            double w = Math.floor(tSec / 0.42) - back;
            // About 70 % of windows jolt; the onset is placed in the first 0.8 of the window by a
            // second hash.
            if (hash(w, 1.0) < 0.7F) {
                double age = tSec - (w + hash(w, 2.0) * 0.8) * 0.42;
                if (age >= 0) pitch -= (float)(l.get(JOLT) * env
                        * Math.min(1.0, age / 0.025) * Math.exp(-age * 12.0) * (0.6 + 0.4 * hash(w, 3.0)));
            }
        }
        // FOV pressed in for the whole effect, eased out with the envelope.
        fov -= l.get(FOV_PRESS) * env;
        // Order is yaw, pitch, roll, FOV multiplier; onCamera and onFov index into it by position.
        return new float[]{yaw, pitch, roll, fov};
    }

    private static float hashStep(double vs, int j) {
        double x = Math.sin(vs * 12.9898 + j * 78.233) * 43758.5453;
        return (float) (x - Math.floor(x));
    }

    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Frame f = frame((float) event.getPartialTick());
        if (f == null) return;
        float[] s = shake(f);
        // Angles only: yaw/pitch here move the view with no position change, so nothing parallaxes.
        event.setYaw(event.getYaw() - s[0]);
        event.setPitch(event.getPitch() - s[1]);
        event.setRoll(event.getRoll() + s[2]);
    }

    public static void onFov(ViewportEvent.ComputeFov event) {
        Frame f = frame((float) event.getPartialTick());
        if (f == null) return;
        // shake() is recomputed per event; its result is deterministic for the same frame, so
        // camera and FOV stay consistent.
        event.setFOV(event.getFOV() * shake(f)[3]);
    }

    /** Shader intensity: ramp-in and fade-out, scaled by the effect's and the look's strength. */
    public static float getPostIntensity(float partialTicks) {
        if (totalTicks <= 0) return 0.0F;
        // Ramps from 0 to full over the first 5 ticks of effect time.
        float rampIn = Math.min(1.0F, getEffectTime(partialTicks) / RAMP_IN_TICKS);
        return clamp01(rampIn * envelopeOutOnly() * strength * look.strength);
    }

    public static float getEffectTime(float partialTicks) {
        if (!isActive()) return 0.0F;
        // Time normally comes from the wall clock in 50 ms ticks, smooth between client ticks;
        // tick count plus partial tick is only used when no start time is set.
        if (effectStartNanos == 0L) return (float) (tickAge + clamp01(partialTicks));
        return (float) ((System.nanoTime() - effectStartNanos) / 50_000_000.0);
    }

    /** The 4-12 tick fade-out, shared by the post intensity and the frame envelope. */
    private static float envelopeOutOnly() {
        if (totalTicks <= 0) return 0.0F;
        // Fade is 20 % of total duration, clamped to 4 to 12 ticks; e.g. 40 ticks gives 8, 100
        // ticks gives 12.
        int fade = Math.min(FADE_OUT_TICKS_DEFAULT, Math.max(4, (int) (totalTicks * 0.20F)));
        if (ticksLeft > fade) return 1.0F;
        float t = (float) ticksLeft / (float) fade;
        // Squared, so the fade drops quickly at first and eases into zero.
        return t * t;
    }

    private static float clamp01(float value) {
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }

}
