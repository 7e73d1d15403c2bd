package net.mcreator.bleachcraft.client.kido;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.kido.KidoAim;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.render.reiatsu.KidoPipelines;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.network.KidoCuePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client receiver for {@link KidoCuePayload}s, plus the rendering of every
 * Kidou spell VFX: cue intake, render-state extraction, batched and shader
 * material draws, ground hit impacts, cue sounds and the camera sway.
 */
public final class KidoVfxClient {

    private KidoVfxClient() {
    }
    private static final double RENDER_DISTANCE = 160.0;
    /** Hard cap so a cue storm can never balloon the plays list. */
    private static final int MAX_PLAYS = 48;
    /** Camera sway peak in degrees at shake strength 1. */
    private static final double SHAKE_DEGREES = 1.6;
    /** Camera sway falloff radius: full near the cast, gone by this many blocks. */
    private static final double SHAKE_REACH = 48.0;
    /** GoryuTenmetsu shader palette. */
    private static final int GT_DEEP = 11032076;
    /**
     * Palette entries are packed 0xRRGGBB ints; display() splits them into 0..1 channels for the
     * shader block.
     */
    private static final int GT_GOLD = 15245342;
    private static final int GT_HOT = 16167980;
    private static final int GT_CREAM = 16774344;
    private static final int GT_LINE = 5913612;
    private static final int GT_SKY = 1845328;
    /** Colour of ground heave impacts and debris bursts. */
    private static final int GROUND = 12168600;

    /**
     * Kept in arrival order: add() evicts from the front, so the oldest cast is dropped first, and
     * the retarget and hit loops scan from the back to find the newest cast.
     */
    private static final List<Play> PLAYS = new ArrayList<>();
    /** Shortest aim shift that gets a precision-charge prelude. */
    private static final double PRELUDE_MIN = 1.0;
    /** Seconds of the prelude's tail that loop while the charge is held. */
    private static final double PRELUDE_LOOP = 0.8;
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /** Seconds a landed dragon takes to dissolve. */
    private static final double DRAGON_DISSOLVE = 0.35;
    /** Extra delay on the fallback dragon landing schedule. */
    private static final double DRAGON_GRACE = 0.4;
    /** {startTick, strength, duration, x, y, z} of recent explosion shakes. */
    private static final List<double[]> HIT_SHAKES = new ArrayList<>();
    /** Kidou cue sound keys already resolved — avoids a string build per cue. */
    private static final Map<String, SoundEvent> SOUNDS = new java.util.HashMap<>();
    private static final Set<String> PREBAKED = new HashSet<>();
    private static final GintoModel FLASHSTEP = GintoModel.of("flashstep_pixel", null, GeckoMaterialLayers.Mode.LIT,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT));
    private static boolean registered;
    private static ClientLevel activeLevel;

    /** One playing cast: the per-cast state every system reads. */
    private static final class Play {
        final KidoTimelines.Spell spell;
        final int casterId;
        final boolean charge;
        final long start;
        final Vec3 origin;
        float yaw;
        /** Latest aim point from the server; {@link #aimNow} eases toward it each tick. */
        Vec3 aim;
        /** The chase point at the end of the previous tick, for interpolation. */
        Vec3 aimPrev;
        /** The chase point at the end of this tick. */
        Vec3 aimNow;
        final int targetId;
        final int seed;
        int soundIndex;
        final boolean[] played;
        /** >0 while a precision charge is held: play the timeline up to this
         *  shift, then loop its tail until the release cue. */
        double prelude;
        /** Per-dragon landing times in spell seconds, filled from the hit cues;
         *  NaN until that dragon's cue arrives. */
        final double[] dragonHit = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        /** Hit-effect replay: while set, this Play renders only these instances. */
        List<KidoTimelines.Instance> hitFx;
        private float hitEnd;

        Play(KidoTimelines.Spell spell, KidoCuePayload p, boolean charge, long start) {
            this.spell = spell;
            this.casterId = p.casterId();
            this.charge = charge;
            this.start = start;
            this.origin = p.origin();
            this.yaw = p.yaw();
            this.aim = p.aim();
            this.aimNow = p.aim();
            this.aimPrev = p.aim();
            this.targetId = p.targetId();
            this.seed = p.seed();
            this.played = new boolean[spell.sounds().size()];
        }

        /** Hit-effect replay of a cast: plays {@code fx} at the hit point with the
         *  cast's spell, caster and seed. */
        Play(Play cast, List<KidoTimelines.Instance> fx, Vec3 at, long start, float yaw) {
            this.spell = cast.spell;
            this.casterId = cast.casterId;
            this.charge = false;
            this.start = start;
            this.origin = at;
            this.yaw = yaw;
            this.aim = at; this.aimNow = at; this.aimPrev = at;
            this.targetId = -1;
            this.seed = cast.seed;
            this.played = new boolean[spell.sounds().size()];
            java.util.Arrays.fill(this.played, true); // hit plays need none of them
            this.hitFx = fx;
            for (KidoTimelines.Instance i : fx) hitEnd = Math.max(hitEnd, i.end());
        }

        /** Spell time in seconds since cast start. */
        double time(double now) { return (now - start) / 20.0; }
        /** Seconds after which the spell expires (cast visuals only — hit
         *  replays live until their last instance ends). */
        double end() { return hitFx != null
                ? hitEnd + 0.1 : spell.end() + 0.5; }

        /** Chase point interpolated to the partial tick. */
        Vec3 aimAt(float partial) {
            return aimPrev.lerp(aimNow, partial);
        }
    }

    /** A ground hit effect: one burst clip played at the hit point. */
    private record Impact(String clip, double length, Vec3 at, float scale, int rgb, long start, float yaw) {
    }

    // ------------------------------------------------------------------------
    // Intake
    // ------------------------------------------------------------------------
    public static void accept(KidoCuePayload p) {
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || p == null) return;
        KidoSekienton.accept(p);
        ensureLevel(level);
        long now = level.getGameTime();
        // Cues carry their intended start tick; one more than a second in the
        // future starts now instead.
        long start = p.startTick();
        // A late cue keeps its past start tick, so the cast joins mid-timeline instead of
        // replaying from zero.
        if (start > now + 20) start = now;
        switch (p.kind()) {
            case 0 -> { // charge
                // A new charge replaces this caster's previous charge preview.
                if (now - start > 20) start = now; // more than a second late: start now
                KidoTimelines.Spell spell = KidoTimelines.get(p.spell());
                // Removal runs before the null check, so an unknown spell id still clears the
                // caster's old preview.
                PLAYS.removeIf(pl -> pl.casterId == p.casterId() && pl.charge);
                if (spell == null) return;
                if (spell.charge().isEmpty()) {
                    // Precision charge: play the spell's own timeline up to the
                    // aim shift and hold there until the release cue.
                    KidoAim.Spec aimSpec = KidoAim.spec(spell.id());
                    // With no aim spec, or an aim shift under one second, nothing is previewed and
                    // the release plays on its own.
                    if (aimSpec == null || aimSpec.shift() < PRELUDE_MIN) return; // tap-cast: no preview
                    Play pre = new Play(spell, p, true, start);
                    pre.prelude = aimSpec.shift();
                    add(pre);
                    // Prebakes the full timeline because a prelude plays the cast instances, not
                    // the charge list.
                    prebake(spell.instances());
                    break;
                }
                add(new Play(spell, p, true, start));
                prebake(spell.charge());
            }
            case 1 -> { // release
                KidoTimelines.Spell rel = KidoTimelines.get(p.spell());
                // The release replaces this caster's charge preview and any
                // earlier cast of the same spell.
                PLAYS.removeIf(pl -> pl.casterId == p.casterId()
                        && (pl.charge || pl.spell.id().equals(p.spell())));
                if (rel == null) return;
                // Only a cue that arrives after the whole timeline has ended restarts at zero; one
                // that is merely late keeps its offset.
                if ((now - start) / 20.0 > rel.end()) start = now; // already over: play from the start
                Play play = new Play(rel, p, false, start);
                // Sounds whose time passed before this cue arrived are marked spent.
                double joined = (now - start) / 20.0 - 0.05;
                for (int i = 0; i < play.played.length; i++) {
                    if (rel.sounds().get(i).t() < joined) play.played[i] = true;
                }
                add(play);
                prebake(rel.instances());
                // Cinematic camera, only for the local caster and covered spells.
                if (mc.player != null && p.casterId() == mc.player.getId()
                        && KidoCinematicCamera.covers(rel.id())) {
                    KidoCinematicCamera.start(rel.id(), p.origin(), p.yaw(), p.aim());
                }
            }
            case 2 -> { // aim
                // Retarget the newest cast of this spell from this caster.
                for (int i = PLAYS.size() - 1; i >= 0; i--) {
                    Play pl = PLAYS.get(i);
                    // Hit replays share the cast's spell and caster, so they are excluded or they
                    // would take the retarget.
                    if (pl.casterId == p.casterId() && !pl.charge && pl.hitFx == null
                            && pl.spell.id().equals(p.spell())) {
                        pl.aim = p.aim();
                        pl.yaw = p.yaw();
                        break;
                    }
                }
            }
            case 3 -> { // hit
                // Value 1 is the hit index; for dragons it records when that dragon landed.
                int dragon = Math.round(p.value(1));
                Play owner = null; // the newest live cast of this spell
                for (int i = PLAYS.size() - 1; i >= 0; i--) {
                    Play pl = PLAYS.get(i);
                    if (pl.casterId != p.casterId() || pl.charge || pl.hitFx != null
                            || !pl.spell.id().equals(p.spell())) continue;
                    owner = pl;
                    // The owner is the newest matching cast even when the index is out of range,
                    // so hit effects still attach to it.
                    if (dragon >= 0 && dragon < DRAGONS && Double.isNaN(pl.dragonHit[dragon])) {
                        pl.dragonHit[dragon] = pl.time(now);
                    }
                    break;
                }
                // The tick passed in as start is the arrival tick, not the cue's start tick, so
                // impacts begin when the cue lands.
                hit(level, p, now, owner);
            }
            case 4 -> { // stop
                PLAYS.removeIf(pl -> pl.casterId == p.casterId()
                        && (p.spell().isEmpty() || pl.spell.id().equals(p.spell())));
                if (mc.player != null && p.casterId() == mc.player.getId()) {
                    KidoCinematicCamera.cancel(p.spell());
                }
            }
            default -> {
            }
        }
    }

    private static void add(Play play) {
        while (PLAYS.size() >= MAX_PLAYS) PLAYS.removeFirst();
        PLAYS.add(play);
    }

    /** Bakes each model/clip pair once, ahead of its first draw. */
    private static void prebake(List<KidoTimelines.Instance> instances) {
        for (KidoTimelines.Instance inst : instances) {
            // The key is "model#clip"; Set.add returns false for a pair already seen, so each pair
            // is baked once per session.
            if (!PREBAKED.add(inst.model() + "#" + inst.clip())) continue;
            if (isFlashstep(inst)) {
                // Flashstep instances bake through the shared FLASHSTEP model instead of a
                // per-model pixel model and clip cache.
                ExplodeParticleBridge.prebake(FLASHSTEP, inst.clip(), inst.length());
                continue;
            }
            KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
            ExplodeParticleBridge.prebake(KidoModels.pixel(inst.model()), inst.clip(), inst.length());
        }
    }

    /** A hit cue: the spell's own hit effects when it has them, otherwise generic
     *  ground bursts, followed by the spell's hit sounds and shakes. */
    private static void hit(ClientLevel level, KidoCuePayload p, long start, Play cast) {
        int what = Math.round(p.value(0));
        int index = Math.round(p.value(1));
        float size = p.value(2) > 0 ? p.value(2) : 2.0f;
        int reiatsu = KidoModels.reiatsu(level, p.casterId());
        // Burst spin, stable for a given seed and hit index.
        float yaw = (float) (((p.seed() * 7919L + index * 104729L) & 0xFFFFL) / 65536.0 * Math.PI * 2.0);
        Vec3 at = p.aim();
        while (IMPACTS.size() > 64) IMPACTS.removeFirst();
        // A negative index or an index of 4 or more counts as the final hit and selects the final
        // effects, sounds and shake.
        boolean last = index < 0 || index >= 4;
        KidoTimelines.Spell recorded = KidoTimelines.get(p.spell());
        List<KidoTimelines.Instance> fx = recorded == null ? List.of() : last ? recorded.hitFxFinal() : recorded.hitFx();
        if (cast != null && !fx.isEmpty()) {
            // Hit effects face along the cast's travel when it has any.
            double dx = cast.aim.x - cast.origin.x;
            double dz = cast.aim.z - cast.origin.z;
            // Below 0.25 blocks of horizontal travel (0.0625 squared) atan2 gives no stable
            // direction, so the cast yaw is used.
            float castYaw = dx * dx + dz * dz > 0.0625 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : cast.yaw;
            add(new Play(cast, fx, at, start, castYaw));
            prebake(fx);
            // Heave hits still get their debris burst, at twice the size, because what is set to
            // -1 afterwards and skips the generic case.
            if (what == 1) ExplodeParticleBridge.burst(level, at.add(0, 0.2, 0), size * 2.0, GROUND);
            what = -1;
        }
        switch (what) {
            case -1 -> {
            }
            case 1 -> {
                IMPACTS.add(new Impact("heave", 1.2, at, size, GROUND, start, yaw));
                IMPACTS.add(new Impact("burst_small", 0.5, at.add(0, 0.3, 0), size * 0.6f, reiatsu, start, yaw));
                ExplodeParticleBridge.burst(level, at.add(0, 0.2, 0), size * 0.9, GROUND);
            }
            case 2 -> {
                IMPACTS.add(new Impact("shock", 0.4, at, size, 0xFFFFFF, start, yaw));
                IMPACTS.add(new Impact("burst", 0.8, at, size * 0.8f, reiatsu, start, yaw));
            }
            default -> IMPACTS.add(new Impact("burst_small", 0.5, at, size * 0.7f, reiatsu, start, yaw));
        }
        GintoModel burst = KidoModels.pixel("kido_burst");
        // The burst clips are prebaked at 1.2 s, the longest clip used here, so one bake covers
        // every impact length.
        for (String clip : new String[]{"heave", "burst_small", "shock", "burst"}) {
            if (PREBAKED.add("kido_burst#" + clip)) ExplodeParticleBridge.prebake(burst, clip, 1.2);
        }
        // The final-hit shock and heave only appear when the spell has no final hit effects of its
        // own.
        if (last && fx.isEmpty()) {
            IMPACTS.add(new Impact("shock", 0.4, at, 3.0f, 0xFFFFFF, start, yaw));
            // The negated yaw turns the second heave the other way from the first, so the two
            // overlays do not line up.
            IMPACTS.add(new Impact("heave", 1.2, at, 2.2f, GROUND, start, -yaw));
        }
        KidoTimelines.Spell spell = KidoTimelines.get(p.spell());
        KidoTimelines.HitCue cue = spell == null ? null : spell.hitCue();
        if (cue == null) return;
        for (KidoTimelines.CueSound s : cue.sounds()) sound(level, at, s.key(), s.rate(), s.gain());
        if (cue.shake() > 0) {
            // Layout must match the readers in camera() and tick(): start tick, strength,
            // duration, then x, y, z.
            HIT_SHAKES.add(new double[]{start, cue.shake(), cue.shakeDur(), at.x, at.y, at.z});
        }
        if (last) {
            for (KidoTimelines.CueSound s : cue.finalSounds()) sound(level, at, s.key(), s.rate(), s.gain());
            if (cue.finalShake() > 0) {
                HIT_SHAKES.add(new double[]{start, cue.finalShake(), cue.finalDur(), at.x, at.y, at.z});
            }
        }
        while (HIT_SHAKES.size() > 32) HIT_SHAKES.removeFirst();
    }

    static boolean active() {
        return !PLAYS.isEmpty() || !IMPACTS.isEmpty();
    }

    /** Registers the render, tick and camera listeners once. */
    public static void ensureRegistered() {
        if (registered) return;
        // Set before the listeners are added, so a call from inside a listener cannot register
        // them twice.
        registered = true;
        NeoForge.EVENT_BUS.addListener(KidoVfxClient::extract);
        NeoForge.EVENT_BUS.addListener(KidoVfxClient::submit);
        NeoForge.EVENT_BUS.addListener(KidoVfxClient::tick);
        NeoForge.EVENT_BUS.addListener(KidoVfxClient::camera);
        KidoVfxBatch.ensureRegistered();
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void ensureLevel(ClientLevel level) {
        // A new level drops every play, impact and shake, so no effect from the old world is drawn
        // in the new one. Baked clips are kept; they are cleared only on logout.
        if (level != activeLevel) {
            KidoCinematicCamera.reset();
            PLAYS.clear();
            IMPACTS.clear();
            HIT_SHAKES.clear();
            activeLevel = level;
        }
    }

    private static void clear() {
        KidoCinematicCamera.reset();
        PLAYS.clear();
        IMPACTS.clear();
        HIT_SHAKES.clear();
        KidoBakedClips.clear();
        activeLevel = null;
    }

    // ------------------------------------------------------------------------
    // Advance (one gameplay tick per client tick)
    // ------------------------------------------------------------------------
    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        // The cinematic camera ticks even while the game is paused.
        KidoCinematicCamera.tick();
        // Nothing below runs while the game is paused, so sound timing and the chase point freeze
        // with game time.
        if (mc.isPaused()) return;
        double now = mc.level.getGameTime();
        var it = PLAYS.iterator();
        while (it.hasNext()) {
            Play p = it.next();
            double t = p.time(now);
            if (p.charge) {
                // Charges loop forever otherwise, so the 60 s limit drops a preview whose release
                // or stop cue never arrives.
                if (t > 60.0) {
                    // A charge preview is dropped after 60 s.
                    it.remove();
                    continue;
                }
                if (mc.level.getEntity(p.casterId) == null) {
                    it.remove();
                    continue;
                }
                if (p.prelude > 0) {
                    List<KidoTimelines.Sound> sl = p.spell.sounds();
                    for (int i = 0; i < sl.size(); i++) {
                        KidoTimelines.Sound s = sl.get(i);
                        // Prelude sounds stop at the prelude shift; sounds past it are left for
                        // the release to play.
                        if (p.played[i] || s.t() >= p.prelude) continue;
                        if (t < s.t()) continue; // not reached yet
                        p.played[i] = true;
                        Entity caster = mc.level.getEntity(p.casterId);
                        // A sound reached more than 0.5 s late is marked spent without playing, so
                        // nothing bursts out after a stall.
                        if (caster != null && t - s.t() <= 0.5) sound(mc.level, caster.position(), s.key(), s.rate(), s.gain());
                    }
                }
                continue;
            }
            if (t > p.end()) {
                it.remove();
                continue;
            }
            // Ease the chase point toward the latest aim.
            p.aimPrev = p.aimNow;
            // Moves 45% of the remaining gap each tick. For example, a 10-block aim jump closes to
            // 5.5 blocks after one tick and to about 3 after two.
            p.aimNow = p.aimNow.lerp(p.aim, 0.45);
            java.util.List<KidoTimelines.Sound> sl = p.spell.sounds();
            for (int i = 0; i < sl.size(); i++) {
                KidoTimelines.Sound s = sl.get(i);
                if (p.played[i]) continue;
                if (t - s.t() < 0) continue; // not reached yet
                p.played[i] = true;
                // A resumed cast that joined mid-timeline skips the sounds it missed.
                if (t - s.t() > 0.5) continue;
                sound(mc.level, p.origin, s.key(), s.rate(), s.gain());
            }
        }
        // Impacts and shakes linger 0.1 s past their length so a frame between ticks still sees
        // their last pose.
        IMPACTS.removeIf(i -> (now - i.start()) / 20.0 > i.length() + 0.1);
        HIT_SHAKES.removeIf(h -> (now - h[0]) / 20.0 > h[2] + 0.1);
    }

    /** Plays a cue sound locally; keys resolve to sound ids in the mod namespace
     *  unless they carry their own. */
    private static void sound(ClientLevel level, Vec3 at, String key, float rate, float gain) {
        if (key == null || key.isEmpty()) return;
        // Keys are cached, so a sound id is built and parsed only on the first cue that uses that
        // key.
        SoundEvent event = SOUNDS.computeIfAbsent(key, k -> {
            String id = k.replace('/', '_');
            // A "sfx_" key such as "sfx/x" becomes "kido_sfx_x"; a key that contains ":" is taken
            // as a full id.
            if (id.startsWith("sfx_")) id = "kido_" + id;
            Identifier rl = id.contains(":") ? Identifier.parse(id) : Identifier.fromNamespaceAndPath("bleachcraft", id);
            return SoundEvent.createVariableRangeEvent(rl);
        });
        // Local: a cast's swoosh belongs to the caster, fired cue by cue.
        level.playLocalSound(at.x, at.y, at.z, event, SoundSource.PLAYERS,
                Math.max(0.01f, gain), Math.clamp(rate, 0.5f, 2.0f), false);
    }

    // ------------------------------------------------------------------------
    // Camera sway (damped, decays with distance and time)
    // ------------------------------------------------------------------------
    private static void camera(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.getInstance();
        // Skips a level that has not been adopted yet, so shakes from the previous level never
        // move the camera.
        if (mc.level == null || mc.level != activeLevel || mc.isPaused()) return;
        if (PLAYS.isEmpty() && HIT_SHAKES.isEmpty()) return;
        double strength = CombatImpactConfig.IMPACT_SHAKE_STRENGTH.get();
        if (strength <= 0.0) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        Vec3 eye = e.getCamera().position();
        double pitch = 0, yaw = 0, roll = 0;
        for (Play p : PLAYS) {
            if (p.charge || p.hitFx != null) continue;
            double t = p.time(now);
            // Distance to the nearer of the cast origin and its moving aim point.
            double d = Math.min(eye.distanceTo(p.origin), eye.distanceTo(p.aimAt(partial)));
            // Linear falloff: full strength at the cast, 0.5 at 24 blocks, none at 48.
            double fall = Math.max(0, 1.0 - d / SHAKE_REACH);
            if (fall <= 0) continue;
            for (KidoTimelines.Shake s : p.spell.shakes()) {
                // addShake writes into an array, so the totals are copied in and back out around
                // each call.
                double[] acc = new double[]{pitch, yaw, roll};
                addShake(acc, t, s.t(), s.strength(), s.duration(), fall, strength);
                pitch = acc[0]; yaw = acc[1]; roll = acc[2];
            }
        }
        for (double[] h : HIT_SHAKES) {
            double t = (now - h[0]) / 20.0;
            Vec3 c = new Vec3(h[3], h[4], h[5]);
            double fall = Math.max(0, 1.0 - eye.distanceTo(c) / SHAKE_REACH);
            if (fall <= 0) continue;
            double[] acc = new double[]{pitch, yaw, roll};
            addShake(acc, t, 0, h[1], h[2], fall, strength);
            pitch = acc[0]; yaw = acc[1]; roll = acc[2];
        }
        // An exact zero on all three axes means no shake was in range or in its window.
        if (pitch == 0 && yaw == 0 && roll == 0) return;
        // Clamp hard: stacked spells must never make the camera dangerous.
        e.setPitch(e.getPitch() + (float) Math.clamp(pitch * SHAKE_DEGREES, -2.5, 2.5));
        e.setYaw(e.getYaw() + (float) Math.clamp(yaw * SHAKE_DEGREES, -2.5, 2.5));
        e.setRoll(e.getRoll() + (float) Math.clamp(roll * SHAKE_DEGREES, -1.5, 1.5));
    }

    private static void addShake(double[] acc, double t, double t0, double s, double duration,
                                 double falloff, double strength) {
        // u is normalised shake time. Durations under 0.05 s are floored so the divide stays
        // finite.
        double u = (t - t0) / Math.max(0.05, duration);
        if (u < 0 || u > 1) return;
        // Quadratic decay envelope times a sine wobble per axis.
        double env = s * (1 - u) * (1 - u) * falloff * falloff * strength;
        // The t0 * 13 phase offset keeps shakes that start at different times from wobbling in
        // step.
        double w = (t - t0) * 60.0 + t0 * 13.0;
        acc[0] += env * Math.sin(w * 1.07);
        acc[1] += env * Math.sin(w * 0.83 + 1.7);
        acc[2] += env * 0.6 * Math.sin(w * 1.31 + 3.1);
    }

    // ------------------------------------------------------------------------
    // Instance math
    // ------------------------------------------------------------------------
    /** Per-frame placement basis of a play: origin, facing and, for fit-line
     *  spells, the mapping of the recorded range onto the aim distance. */
    private record Frame(Vec3 origin, Quaternionf rot, boolean line, double d, double range, double rise,
                         Vec3 aim, float tx, float tz) {
        /** Timeline space → world. */
        Vec3 point(KidoTimelines.Instance inst, float x, float y, float z) {
            if (inst.onAim()) {
                // Aim-anchored instances are placed relative to the aim point.
                org.joml.Vector3f v = rot.transform(new org.joml.Vector3f(x, y, z));
                return aim.add(v.x, v.y, v.z);
            }
            // Body instances keep their recorded shape instead of being remapped.
            if (line && !inst.body()) {
                // The timeline's forward axis is -z, so s is the distance along the line.
                double s = -z;
                // Points behind the origin stay as recorded; the recorded range maps
                // onto the aim distance and anything beyond it continues unscaled.
                double out = s < 0.0 ? s : (s <= range ? s * d / range : s - range + d);
                // The height rise to the aim point ramps in along the recorded range and holds
                // once past it.
                double y2 = y + rise * Math.clamp(s / range, 0.0, 1.0);
                org.joml.Vector3f v = rot.transform(new org.joml.Vector3f(x, (float) y2, (float) -out));
                return origin.add(v.x, v.y, v.z);
            }
            org.joml.Vector3f v = rot.transform(new org.joml.Vector3f(x, y, z));
            return origin.add(v.x, v.y, v.z);
        }

        /** Forward scale for stretch instances on a fit line: aim distance over
         *  recorded range. */
        float stretch(KidoTimelines.Instance inst) {
            // For example, range 10 and aim distance 25 stretch the instance 2.5 times.
            return inst.stretch() && line ? (float) (d / range) : 1.f;
        }
    }

    private static Quaternionf facing(double yawDegrees) {
        // The yaw is turned by 180 degrees so that the timeline's -z forward matches the entity's
        // facing.
        return new Quaternionf().rotateY((float) Math.toRadians(180.0 - yawDegrees));
    }

    private static Frame frame(Play p, ClientLevel level, float partial) {
        KidoTimelines.Spell spell = p.spell;
        if (p.charge) {
            Entity caster = level.getEntity(p.casterId);
            if (caster == null) return null;
            // Charge previews follow the caster's interpolated body facing.
            float bodyYaw = caster instanceof LivingEntity le
                    ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : p.yaw;
            Vec3 at = caster.getPosition(partial);
            // Aim distance equals range and line is false, so charge previews are never remapped
            // or stretched.
            return new Frame(at, facing(bodyYaw), false, spell.range(), spell.range(), 0,
                    at, spell.targetX(), spell.targetZ());
        }
        // Fit-line spells face the interpolated aim point once it is more than
        // 0.25 blocks away; others keep the cast yaw.
        Vec3 aim = p.aimAt(partial);
        double dx = aim.x - p.origin.x;
        double dz = aim.z - p.origin.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double yaw = spell.fitLine() && d > 0.25 ? Math.toDegrees(Math.atan2(-dx, dz)) : p.yaw;
        // Aim distance is floored at 1 so the line mapping never collapses to zero length at point
        // blank.
        double dd = Math.max(1.0, d); // no divide-by-zero at point-blank
        return new Frame(p.origin, facing(yaw), spell.fitLine(), dd, spell.range(),
                spell.fitLine() ? aim.y - p.origin.y : 0, aim, spell.targetX(), spell.targetZ());
    }

    // ------------------------------------------------------------------------
    // Placement — one sampling and transform path shared by extraction,
    // batching and submit.
    // ------------------------------------------------------------------------

    private record Placed(KidoTimelines.Instance inst, Vec3 at, org.joml.Quaternionf rot,
                          org.joml.Vector3f scale, double age, float fade, int rgb, float[] shTint,
                          float[] p, float[] p2,
                          KidoTimelines.GtSample gt, int reiatsu) {
    }

    /** Every instance of a play that is visible at this time, placed in world space. */
    private static List<Placed> place(Play p, ClientLevel level, float partial, double now) {
        var out = new ArrayList<Placed>();
        Frame fr = frame(p, level, partial);
        if (fr == null) return out;
        double t = p.time(now);
        if (t < 0) return out;
        if (p.charge && p.prelude > 0) {
            // Precision prelude: play up to the charged shift, then loop its tail.
            if (t >= p.prelude) t = p.prelude - PRELUDE_LOOP
                    + (t - p.prelude) % PRELUDE_LOOP;
        } else if (p.charge) {
            // A plain charge repeats its charge timeline every chargePeriod seconds.
            t %= p.spell.chargePeriod();
        }
        int reiatsu = KidoModels.reiatsu(level, p.casterId);
        for (KidoTimelines.Instance inst : p.hitFx != null ? p.hitFx : p.charge && p.prelude <= 0
                ? p.spell.charge() : p.spell.instances()) {
            KidoTimelines.Sample[] s = inst.samples();
            // Dragons stay until they have landed and dissolved; everything else
            // ends shortly after t1.
            int dragon = (!p.charge && !inst.onAim() && "kido_dragon".equals(inst.model()))
                    ? dragonIndex(inst.clip()) : -1;
            double landed = dragon >= 0 ? dragonLanded(p, dragon, t) : Double.NaN;
            // A dragon with no landing time has no end at all, so it stays until its landing is
            // known.
            double end = dragon < 0 ? inst.t1() + 0.05f
                    : Double.isNaN(landed) ? Double.MAX_VALUE
                    : landed + DRAGON_DISSOLVE + 0.05;
            // An instance starts at the later of its t0 and its first sample, with 0.05 s of lead.
            if (t < Math.max(inst.t0(), s[0].t() - 0.05f)
                    || t > end) continue;
            double age = t - inst.t0();
            if (age < 0 || (dragon < 0 && !inst.loop() && age > inst.length() + 0.05)) continue;
            // A dragon holds its end pose once its clip is over.
            if (dragon >= 0) age = Math.min(age, inst.length());
            int i = 0;
            while (i + 1 < s.length && s[i + 1].t() <= t) i++;
            KidoTimelines.Sample a = s[i];
            KidoTimelines.Sample b = s[Math.min(s.length - 1, i + 1)];
            // With equal sample times, or past the last sample, k is 0 and the earlier sample is
            // used as it is.
            float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0f;
            Vec3 at = fr.point(inst, Mth.lerp(k, a.x(), b.x()), Mth.lerp(k, a.y(), b.y()),
                    Mth.lerp(k, a.z(), b.z()));
            org.joml.Quaternionf rot = new org.joml.Quaternionf(a.qx(), a.qy(), a.qz(), a.qw())
                    .nlerp(new org.joml.Quaternionf(b.qx(), b.qy(), b.qz(), b.qw()), k);
            // The frame rotation is applied after the sample rotation, so the recorded spin stays
            // in timeline space.
            rot = new org.joml.Quaternionf(fr.rot()).mul(rot);
            org.joml.Vector3f scale = new org.joml.Vector3f(Mth.lerp(k, a.sx(), b.sx()),
                    Mth.lerp(k, a.sy(), b.sy()), Mth.lerp(k, a.sz(), b.sz()));
            float stretch = fr.stretch(inst);
            if ("kido_dragon".equals(inst.model()) && !inst.onAim() && !p.charge) {
                // Dragons: turn the recorded flight about its first sample so it
                // heads at the live aim point, and scale its length to reach it.
                Vec3 start = fr.point(inst, s[0].x(), s[0].y(), s[0].z());
                org.joml.Vector3f labVec = fr.rot()
                        .transform(new org.joml.Vector3f(fr.tx() - s[0].x(), 0, fr.tz() - s[0].z()));
                Vec3 liveVec = fr.aim().subtract(start);
                double labLen = Math.sqrt(labVec.x * labVec.x + labVec.z * labVec.z);
                double liveLen = Math.sqrt(liveVec.x * liveVec.x + liveVec.z * liveVec.z);
                // Under half a block of recorded or live horizontal path the turn is not stable,
                // so the recorded flight is kept.
                if (labLen > 0.5 && liveLen > 0.5) {
                    org.joml.Quaternionf turn = new org.joml.Quaternionf().rotationTo(
                            labVec.x, 0, labVec.z, (float) liveVec.x, 0, (float) liveVec.z);
                    org.joml.Vector3f off = turn.transform(new org.joml.Vector3f(
                            (float) (at.x - start.x), (float) (at.y - start.y), (float) (at.z - start.z)));
                    at = start.add(off.x, off.y, off.z);
                    rot = turn.mul(rot);
                    // The length scale is clamped to 0.25–4, so a very near or far aim cannot
                    // squash or smear the dragon.
                    stretch = (float) Math.clamp(liveLen / labLen, 0.25, 4.0);
                }
            }
            // Stretch along the instance's forward axis.
            scale.z *= stretch;
            float fade = Mth.lerp(k, a.fade(), b.fade());
            // Tint: the instance colour, or the caster's reiatsu colour when flagged.
            int rgb = inst.reiatsuTint() ? reiatsu : inst.rgb();
            // Goryu ground instances always take the reiatsu shader tint. A negative shRgb falls
            // back to the instance colour.
            int sh = inst.reiatsuTint() || "kido_goryu_ground".equals(inst.model())
                    ? reiatsu
                    : (inst.shRgb() >= 0 ? inst.shRgb() : rgb);
            float[][] pp = params(inst.params(), t);
            KidoTimelines.GtSample g = gt(inst.gt(), t);
            if (dragon >= 0 && g != null) {
                // After landing the GT form ramps in over the dissolve, with a
                // short flash just after impact.
                double u = Double.isNaN(landed) ? -1.0 : t - landed;
                float breakFade = u < 0 ? 0f : (float) Math.clamp(u / DRAGON_DISSOLVE, 0, 1);
                // A triangular flash that peaks at 0.06 s after landing and is gone by 0.22 s.
                float flash = u < 0 ? 0f : (float) Math.max(0.0, 1.0 - Math.abs(u - 0.06) / 0.16);
                g = new KidoTimelines.GtSample(g.t(), breakFade, g.f1(), g.f2(), g.f3(), flash);
            }
            out.add(new Placed(inst, at, rot, scale, age, fade, rgb, linear(sh), pp[0], pp[1], g, reiatsu));
        }
        return out;
    }

    private static final int DRAGONS = 5;

    /** 0–4 for a kido_dragon instance ("dragon_0".."dragon_4"), else -1. */
    private static int dragonIndex(String clip) {
        // Only "dragon_" followed by one digit counts; any other name gives -1.
        if (clip == null || !clip.startsWith("dragon_") || clip.length() != 8) return -1;
        int k = clip.charAt(7) - '0';
        return k >= 0 && k < DRAGONS ? k : -1;
    }

    /** Landing time of dragon {@code k} in spell seconds: the time its hit cue
     *  arrived, else a fixed schedule once that time has passed. NaN = not yet. */
    private static double dragonLanded(Play p, int k, double t) {
        if (!Double.isNaN(p.dragonHit[k])) return p.dragonHit[k];
        // The fallback is staggered 0.14 s per dragon. For example, dragon 2 lands at 3.0 + 0.28 +
        // 0.4 = 3.68 s if its cue never arrived.
        double fallback = 3.0 + 0.14 * k + DRAGON_GRACE;
        return t >= fallback ? fallback : Double.NaN;
    }

    private static float[][] params(KidoTimelines.Params[] ps, double t) {
        // With no keys both parameter vectors are all zero.
        if (ps.length == 0) return new float[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
        int i = 0;
        while (i + 1 < ps.length && ps[i + 1].t() <= t) i++;
        KidoTimelines.Params a = ps[i];
        KidoTimelines.Params b = ps[Math.min(ps.length - 1, i + 1)];
        float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0f;
        float[] p = new float[4];
        float[] p2 = new float[4];
        for (int c = 0; c < 4; c++) {
            p[c] = Mth.lerp(k, a.p()[c], b.p()[c]);
            p2[c] = Mth.lerp(k, a.p2()[c], b.p2()[c]);
        }
        return new float[][]{p, p2};
    }

    private static KidoTimelines.GtSample gt(KidoTimelines.GtSample[] gs, double t) {
        if (gs.length == 0) return null;
        int i = 0;
        while (i + 1 < gs.length && gs[i + 1].t() <= t) i++;
        KidoTimelines.GtSample a = gs[i];
        KidoTimelines.GtSample b = gs[Math.min(gs.length - 1, i + 1)];
        float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0f;
        // The sample is stamped with the current time, not with a key time.
        return new KidoTimelines.GtSample((float) t, Mth.lerp(k, a.f0(), b.f0()), Mth.lerp(k, a.f1(), b.f1()),
                Mth.lerp(k, a.f2(), b.f2()), Mth.lerp(k, a.f3(), b.f3()), Mth.lerp(k, a.flash(), b.flash()));
    }

    /** sRGB 0-255 → linear 0..1. */
    private static float[] linear(int rgb) {
        return new float[]{lin(((rgb >> 16) & 0xFF) / 255f),
                lin(((rgb >> 8) & 0xFF) / 255f), lin((rgb & 0xFF) / 255f)};
    }

    private static float lin(float c) {
        // Standard sRGB to linear transfer. For example, 0.5 becomes about 0.214.
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    // ------------------------------------------------------------------------
    // Extraction
    // ------------------------------------------------------------------------
    private static boolean isFlashstep(KidoTimelines.Instance inst) {
        return "flashstep".equals(inst.model()) || "flashstep_pixel".equals(inst.model());
    }

    /** Is the cast origin or its aim point within render distance of the camera? */
    private static boolean near(Play p, Vec3 camera) {
        // Same as RENDER_DISTANCE squared. This tests the chase point at the end of the tick, not
        // the interpolated one.
        double r2 = RENDER_DISTANCE * RENDER_DISTANCE;
        return p.origin.distanceToSqr(camera) < r2 || p.aimNow.distanceToSqr(camera) < r2;
    }

    private static void extract(ExtractLevelRenderStateEvent e) {
        if (!(e.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) return;
        ensureLevel(level);
        // Glowing model draws only run while the particle bridge batches.
        if (PLAYS.isEmpty() && IMPACTS.isEmpty()) return;
        // Every play and impact draw below is skipped when the particle bridge is not batching.
        if (!ExplodeParticleBridge.batchEnabled()) return;
        float partial = e.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = level.getGameTime() + partial;
        Vec3 cam = e.getCamera().position();
        for (Play p : PLAYS) {
            if (!near(p, cam)) continue;
            List<Placed> draws = place(p, level, partial, now);
            for (Placed d : draws) {
                KidoTimelines.Instance inst = d.inst();
                GintoModel model;
                if (isFlashstep(inst)) {
                    model = FLASHSTEP;
                } else {
                    KidoBakedClips.Baked baked = KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
                    // Clips made only of routed cubes are drawn by the batch and the material
                    // paths, so the glowing pass skips them. A clip that is not baked yet is still
                    // drawn.
                    if (baked != null && !hasRoute(baked, -1)) continue; // no unrouted cubes to draw here
                    model = KidoModels.pixel(inst.model());
                }
                ExplodeParticleBridge.drawGlowing(
                        model, inst.clip(), inst.length(), inst.loop(), Math.max(0.0, d.age()),
                        d.at(), d.rot(), d.scale(), d.rgb(),
                        inst.glow(), 0, d.fade());
            }
        }
        // Ground impact bursts.
        GintoModel burst = KidoModels.pixel("kido_burst");
        for (Impact i : IMPACTS) {
            double age = (now - i.start()) / 20.0;
            if (age < 0 || age > i.length()) continue;
            ExplodeParticleBridge.drawGlowing(burst, i.clip(), i.length(), false, age,
                    i.at(), new org.joml.Quaternionf().rotateY(i.yaw()),
                    new org.joml.Vector3f(i.scale(), i.scale(), i.scale()), i.rgb(),
                    0.45f, 0, 1);
        }
    }

    // ------------------------------------------------------------------------
    // Batch: Kido-kind cubes handed to KidoVfxBatch, plus callout panels.
    // ------------------------------------------------------------------------

    /** Distinct cube routes of each baked clip, cached. */
    private static final Map<KidoBakedClips.Baked, int[]> ROUTES = new WeakHashMap<>();

    /** Does the clip carry a cube on {@code route}? {@link Integer#MIN_VALUE}
     *  matches any Kido kind route. */
    private static boolean hasRoute(KidoBakedClips.Baked baked, int route) {
        int[] routes = ROUTES.computeIfAbsent(baked,
                b -> java.util.Arrays.stream(b.cubes()).mapToInt(KidoBakedClips.Cube::route).distinct().toArray());
        for (int have : routes) {
            if (have == route || (route == Integer.MIN_VALUE && KidoModels.isKind(have))) return true;
        }
        return false;
    }

    static void buildBatch(ClientLevel level, double now, float partial, CameraRenderState camera) {
        Vec3 cam = camera.pos;
        for (Play p : PLAYS) {
            if (!near(p, cam)) continue;
            List<Placed> draws = place(p, level, partial, now);
            for (Placed d : draws) {
                KidoTimelines.Instance inst = d.inst();
                if (isFlashstep(inst)) continue;
                KidoBakedClips.Baked baked = KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
                // Flashstep and clips with no Kido-kind cube are left to the glowing extraction
                // pass.
                if (baked == null || baked.empty() || !hasRoute(baked, Integer.MIN_VALUE)) continue;
                int[] pair = new int[2];
                float[] alpha = new float[1];
                // stepAt fills the two baked step indices to blend between and the blend weight.
                baked.stepAt(d.age(), inst.loop(), pair, alpha);
                Identifier texture = KidoModels.texture(inst.model());
                KidoBakedClips.Cube[] cubes = baked.cubes();
                for (int i = 0; i < cubes.length; i++) {
                    // Only cubes routed to a Kido kind go through the batch.
                    KidoBakedClips.Cube cube = cubes[i];
                    if (!KidoModels.isKind(cube.route())) continue;
                    KidoVfxBatch.cube(texture, cube.route(), baked, i, pair[0], pair[1], alpha[0],
                            d.at(), d.rot(), d.scale(), d.shTint(), d.fade(), (float) d.age(),
                            d.p(), d.p2());
                }
            }
            // Spell name callout panels.
            if (!p.charge && p.hitFx == null && p.spell.callout() != null) {
                callout(p, level, partial, now, cam);
            }
        }
    }

    /**
     * Draws a spell's callout panels: sprite-sheet quads that fly in beside the
     * caster, settle with a damped recoil, hold, then play their burn frames.
     * Quads are written camera-relative through {@link KidoVfxBatch#calloutQuad}.
     */
    private static void callout(Play p, ClientLevel level, float partial, double now, Vec3 cam) {
        KidoTimelines.Callout c = p.spell.callout();
        double t = p.time(now);
        Entity caster = level.getEntity(p.casterId);
        Vec3 feet = caster != null ? caster.getPosition(partial) : p.origin;
        // Panels sit around the caster's feet, oriented by the spell's facing.
        Frame fr = frame(p, level, partial);
        Quaternionf rot = fr.rot();
        Vector3f r = rot.transform(new Vector3f(1, 0, 0));
        Vector3f f = rot.transform(new Vector3f(0, 0, -1));
        Vector3f u = new Vector3f(0, 1, 0);
        for (KidoTimelines.CalloutPart part : c.parts()) {
            KidoTimelines.Sheet s = KidoTimelines.sheet(part.sprite());
            if (s == null || s.frames() <= 0) continue;
            float hold = part.hold() >= 0 ? part.hold() : s.hold();
            // Keep intro, hold and burn inside the callout's maximum lifetime.
            hold = Math.min(hold, Math.max(0,
                    KidoTimelines.calloutMaxLife - part.delay() - s.intro() - s.burn()));
            double age = t - c.t0() - part.delay();
            if (age < 0 || age >= s.intro() + hold + s.burn()) continue;
            int frame;
            if (age < s.intro()) {
                // intro frames
                frame = Math.min(s.introFrames() - 1,
                        (int) (age / Math.max(0.01f, s.intro()) * s.introFrames()));
            } else if (age < s.intro() + hold || s.burnFrames() == 0) {
                // hold on the last intro frame
                frame = s.introFrames() - 1;
            } else {
                // burn frames
                frame = s.introFrames() + Math.min(s.burnFrames() - 1,
                        (int) ((age - s.intro() - hold) / Math.max(0.01f, s.burn()) * s.burnFrames()));
            }
            // A side of 0 counts as the right side.
            float side = Math.signum(part.side()) == 0 ? 1f : Math.signum(part.side());
            Vector3f home = new Vector3f(r).mul(s.homeRight())
                    .add(new Vector3f(u).mul(s.homeUp())).add(new Vector3f(f).mul(s.homeFwd()));
            // The launch offset: down for dropping sheets, sideways otherwise.
            Vector3f from = s.drop() ? new Vector3f(u).mul(s.from())
                    : new Vector3f(r).mul(side * s.from());
            float flight = KidoTimelines.calloutFlight;          // fly-in duration, s
            float k = (float) Math.min(1, age / flight);
            // Cubic ease: the panel covers most of its travel early and settles softly.
            float e = k * k * k;
            float roll = s.roll() + side * (float) Math.toRadians(5) * (1 - e);
            Vector3f pos = new Vector3f(home).add(new Vector3f(from).mul(1 - e));
            // After the fly-in, a damped recoil back along the launch axis.
            double a = age - flight;
            if (a > 0) {
                // Decays at e^(-13a) with a 42 rad/s wobble. After 0.1 s the amplitude is about
                // 27% of its start.
                float ring = (float) (Math.exp(-a * 13) * Math.sin(a * 42.0));
                pos.add(new Vector3f(from).normalize().mul(-s.recoil() * ring));
                roll -= side * (float) Math.toRadians(7) * ring;
            }
            float v = 1f;
            Quaternionf local = new Quaternionf(rot).rotateY(-side * s.turn()).rotateZ(roll);
            // Pick the winding that faces the camera.
            Vector3f nrm = local.transform(new Vector3f(0, 0, 1));
            Vector3f toCam = new Vector3f((float) (feet.x - cam.x) + pos.x,
                    (float) (feet.y - cam.y) + pos.y, (float) (feet.z - cam.z) + pos.z);
            // The quad winding is reversed when the panel faces away, so it stays front-facing for
            // culling.
            boolean facesCam = nrm.x * -toCam.x + nrm.y * -toCam.y + nrm.z * -toCam.z >= 0;
            float hx = s.sizeW() / 2f, hy = s.sizeH() / 2f;
            float tv0 = (float) frame / s.frames();
            float tv1 = (float) (frame + 1) / s.frames();
            float[] co = new float[12];
            float[][] lc = facesCam ? new float[][]{{-hx, -hy}, {hx, -hy}, {hx, hy}, {-hx, hy}}
                    : new float[][]{{hx, -hy}, {-hx, -hy}, {-hx, hy}, {hx, hy}};
            for (int vtx = 0; vtx < 4; vtx++) {
                Vector3f w = local.transform(new Vector3f(lc[vtx][0], lc[vtx][1], 0));
                co[vtx * 3] = (float) (feet.x - cam.x) + pos.x + w.x;
                co[vtx * 3 + 1] = (float) (feet.y - cam.y) + pos.y + w.y;
                co[vtx * 3 + 2] = (float) (feet.z - cam.z) + pos.z + w.z;
            }
            // One sheet row per frame.
            float[] uv = {0, tv1, 1, tv1, 1, tv0, 0, tv0};
            KidoVfxBatch.calloutQuad(Identifier.parse(s.texture()), co, uv, v);
        }
    }

    // ------------------------------------------------------------------------
    // Submit: pending clip bakes, ground debris and shader material draws.
    // ------------------------------------------------------------------------
    private static void submit(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        net.minecraft.client.renderer.state.level.CameraRenderState camera =
                e.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        net.minecraft.client.renderer.SubmitNodeCollector collector = e.getSubmitNodeCollector();
        // Pending clip bakes drain every frame, even with nothing playing.
        if (net.mcreator.bleachcraft.client.kido.KidoBakedClips.hasPending()) {
            net.mcreator.bleachcraft.client.kido.KidoBakedClips.bakePending(collector, camera);
        }
        // Bakes still drain while nothing plays, so this return comes after them on purpose.
        if (PLAYS.isEmpty()) return;
        // Shader material draws only run while the Kido pipelines are enabled.
        boolean materials = net.mcreator.bleachcraft.client.render.reiatsu.KidoPipelines.enabled();
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        Vec3 cam = camera.pos;
        for (Play p : PLAYS) {
            if (!near(p, cam)) continue;
            // The catch covers the whole cast, so one failure skips only the rest of that cast's
            // draws this frame.
            try {
            if (materials && !p.charge && p.hitFx == null && p.spell.kuro().length > 0) {
                kurohitsugi(collector, p, partial, now, cam);
            }
            List<Placed> draws = place(p, mc.level, partial, now);
            for (Placed d : draws) {
                KidoTimelines.Instance inst = d.inst();
                if (isFlashstep(inst)) continue;
                KidoBakedClips.Baked baked = KidoBakedClips.get(inst.model(), inst.clip(), inst.length());
                if (baked == null || baked.empty()) continue;
                if ("kido_goryu_ground".equals(inst.model())) {
                    Entity caster = mc.level.getEntity(p.casterId);
                    // Whether the caster has risen more than a block above the cast origin.
                    boolean lifted = caster != null && caster.getY() - p.origin.y > 1.0;
                    KidoGoryuDebris.submit(collector, e.getPoseStack(), p, mc.level, baked,
                            Math.max(0.0, d.age()), inst.loop(), d.at(), d.rot(), d.scale(), cam, lifted);
                }
                // Routes 100 to 102 are the goryu material cubes, sent as shader modes 0 to 2.
                for (int route = 100; route <= 102; route++) {
                    if (!hasRoute(baked, route)) continue;
                    if (materials) goryu(collector, d, baked, route, cam);
                }
            }
            } catch (RuntimeException ex) {
                // Per-cast isolation: one model's bad frame must not break every
                // other cast this frame.
                BleachcraftMod.LOGGER.warn("Kido VFX: {} material draw failed: {}",
                        p.spell.id(), ex.toString());
            }
        }
    }

    // ------------------------------------------------------------------------
    // Kurohitsugi material layer
    // ------------------------------------------------------------------------

    /** Samples the spell's kurohitsugi keys at the current time and submits them
     *  at the aim point. */
    private static void kurohitsugi(net.minecraft.client.renderer.SubmitNodeCollector collector,
                                    Play play, float partial, double now, Vec3 cam) {
        KidoTimelines.Kuro[] keys = play.spell.kuro();
        double t = play.time(now);
        // Outside the first and last key no kurohitsugi layer is drawn.
        if (t < keys[0].t() || t > keys[keys.length - 1].t()) return;
        int i = 0;
        while (i + 1 < keys.length && keys[i + 1].t() <= t) i++;
        KidoTimelines.Kuro a = keys[i];
        KidoTimelines.Kuro b = keys[Math.min(keys.length - 1, i + 1)];
        float k = b.t() > a.t() ? (float) Math.clamp((t - a.t()) / (b.t() - a.t()), 0, 1) : 0f;
        // Progress and cross-dissolve blend across the segment; stab time runs on
        // from the segment start, and the rate switches at the next key.
        float stab = a.stabTime() + (float) (t - a.t());
        KidoTimelines.Kuro press = new KidoTimelines.Kuro((float) t,
                Mth.lerp(k, a.progress(), b.progress()), k < 1 ? a.rate() : b.rate(), stab,
                Mth.lerp(k, a.crossDissolve(), b.crossDissolve()));
        Frame fr = frame(play, net.minecraft.client.Minecraft.getInstance().level, partial);
        // Yaw from a pure Y-axis quaternion: the angle is 2·atan2(y, w).
        float yaw = fr == null ? 0 : (float) (2.0 * Math.atan2(fr.rot().y, fr.rot().w)); // yaw of the frame's Y rotation
        KidoKurohitsugi.submit(collector, cam, play.spell.kuroPreset(), play.aimAt(partial), yaw,
                (float) (t + play.spell.shift()), press);
    }

    /** Shader material draw of one goryu route (100-102) of a baked clip through
     *  the GoryuTenmetsu pipeline; the route offset is the shader's mode. */
    private static void goryu(net.minecraft.client.renderer.SubmitNodeCollector collector,
                              Placed d, KidoBakedClips.Baked baked, int route,
                              Vec3 cam) {
        int mode = route - 100;
        int[] pair = new int[2];
        float[] alpha = new float[1];
        baked.stepAt(d.age(), d.inst().loop(), pair, alpha);
        float[] sa = baked.steps()[pair[0]];
        float[] sb = baked.steps()[pair[1]];
        float[] rest = baked.rest();
        float k = alpha[0];
        // Dragon rest offsets are rotated upright when packed.
        boolean upright = "kido_dragon".equals(d.inst().model());
        Vec3 rel = d.at().subtract(cam); // camera-relative instance position
        org.joml.Quaternionf q = d.rot();
        org.joml.Vector3f s = d.scale();
        // Extracts the yaw of the combined rotation; this is right only when the rotation is
        // mostly about Y.
        float yaw = (float) Math.atan2(2 * (q.x * q.z + q.w * q.y), 1 - 2 * (q.x * q.x + q.y * q.y));
        KidoTimelines.GtSample g = d.gt();
        boolean tint = d.inst().reiatsuTint();
        int portal = d.reiatsu();
        float[] f = goryuBlock((float) d.age(), d.fade(), mode, g == null ? 0f : g.flash(), g,
                rel, yaw, tint, portal);
        java.util.List<KidoBakedClips.Cube> cubes = new java.util.ArrayList<>();
        for (KidoBakedClips.Cube c : baked.cubes()) if (c.route() == route) cubes.add(c);
        float[] uv = baked.uv();
        // Mode 0 draws front faces only.
        KidoShaderMaterial material = new KidoShaderMaterial(KidoPipelines.GORYU, "GoryuTenmetsu", f,
                KidoModels.texture(d.inst().model()),
                (pose, out) -> writeGoryu(out, cubes, sa, sb, k, rest, uv, upright, rel, q, s, mode == 0),
                mode == 0);
        // Each mode sorts in its own layer, 47 to 49, and draws are ordered by the squared camera
        // distance.
        KidoShaderMaterial.submit(collector, 47 + mode, material, rel.lengthSqr(), "kido_goryu_" + mode);
    }

    /** Writes the camera-relative quads of the given cubes, interpolated between
     *  two baked steps, with outward face normals. Rest positions are packed as
     *  16-bit fixed point into the overlay and light channels; with
     *  {@code frontOnly} faces turned away from the camera are skipped. */
    private static void writeGoryu(VertexConsumer buf,
            java.util.List<KidoBakedClips.Cube> cubes, float[] sa, float[] sb, float k,
            float[] rest, float[] uv, boolean upright, Vec3 rel, org.joml.Quaternionf q,
            org.joml.Vector3f s, boolean frontOnly) {
        org.joml.Vector3f v = new org.joml.Vector3f();
        float[] c = new float[12];
        for (KidoBakedClips.Cube cube : cubes) {
            float ccx = 0f, ccy = 0f, ccz = 0f;
            for (int i = 0; i < cube.count(); i++) {
                int o = (cube.first() + i) * 3;
                q.transform(v.set((sa[o] + (sb[o] - sa[o]) * k) * s.x,
                                  (sa[o + 1] + (sb[o + 1] - sa[o + 1]) * k) * s.y,
                                  (sa[o + 2] + (sb[o + 2] - sa[o + 2]) * k) * s.z));
                ccx += v.x; ccy += v.y; ccz += v.z;
            }
            // The cube centre is the mean of its vertices, used to orient face normals outward; a
            // count of zero is guarded.
            ccx = ccx / Math.max(1, cube.count()) + (float) rel.x;
            ccy = ccy / Math.max(1, cube.count()) + (float) rel.y;
            ccz = ccz / Math.max(1, cube.count()) + (float) rel.z;
            // Vertices are read four per quad; a leftover group of fewer than four is ignored.
            for (int qd = 0; qd + 4 <= cube.count(); qd += 4) {
                for (int j = 0; j < 4; j++) {
                    int o = (cube.first() + qd + j) * 3;
                    q.transform(v.set((sa[o] + (sb[o] - sa[o]) * k) * s.x,
                                      (sa[o + 1] + (sb[o + 1] - sa[o + 1]) * k) * s.y,
                                      (sa[o + 2] + (sb[o + 2] - sa[o + 2]) * k) * s.z));
                    c[j * 3] = v.x + (float) rel.x;
                    c[j * 3 + 1] = v.y + (float) rel.y;
                    c[j * 3 + 2] = v.z + (float) rel.z;
                }
                // Face normal = (c1 - c0) × (c3 - c0).
                float ax = c[3] - c[0],  ay = c[4] - c[1],  az = c[5] - c[2];  // c1 - c0
                float bx = c[9] - c[0],  by = c[10] - c[1], bz = c[11] - c[2]; // c3 - c0
                float nl0 = ay * bz - az * by, nl1 = az * bx - ax * bz, nl2 = ax * by - ay * bx;
                float nln = (float) Math.sqrt(nl0 * nl0 + nl1 * nl1 + nl2 * nl2);
                if (nln < 1e-10f) continue; // zero-area quad: no stable normal, skip.
                nl0 /= nln; nl1 /= nln; nl2 /= nln;
                // Orient outward: flip when the face centre lies on the inner side
                // of the cube's vertex centre.
                float fcx = (c[0] + c[6]) * 0.5f, fcy = (c[1] + c[7]) * 0.5f, fcz = (c[2] + c[8]) * 0.5f;
                if ((fcx - ccx) * nl0 + (fcy - ccy) * nl1 + (fcz - ccz) * nl2 < 0f) {
                    nl0 = -nl0; nl1 = -nl1; nl2 = -nl2;
                }
                // Back face: the normal points away from the camera.
                if (frontOnly && fcx * nl0 + fcy * nl1 + fcz * nl2 > 0f) continue;
                for (int j = 0; j < 4; j++) {
                    int idx = cube.first() + qd + j;
                    float r0 = rest == null ? 0f : rest[idx * 3];
                    float r1 = rest == null ? 0f : rest[idx * 3 + 1];
                    float r2 = rest == null ? 0f : rest[idx * 3 + 2];
                    // Turns the rest offset 90 degrees about X: y becomes -z and z becomes y.
                    if (upright) { float t = r1; r1 = -r2; r2 = t; }
                    // The 1/2048 fixed point holds about ±16 blocks at sub-millimetre steps;
                    // larger offsets are clamped to the 16-bit range.
                    int iu = Math.clamp(Math.round(r0 * 2048f), -32767, 32767);
                    int iv = Math.clamp(Math.round(r1 * 2048f), -32767, 32767);
                    int iw = Math.clamp(Math.round(r2 * 2048f), -32767, 32767);
                    buf.addVertex(c[j * 3], c[j * 3 + 1], c[j * 3 + 2], -1,
                            uv[idx * 2], uv[idx * 2 + 1],
                            rest == null ? 0 : (iu & 0xFFFF) | ((iv & 0xFFFF) << 16),
                            rest == null ? 0xF000F0 : (iw & 0xFFFF) | 0x5A5A0000, // full bright without rest data
                            nl0, nl1, nl2);
                }
            }
        }
    }

    /** Packs the 14-vec4 uniform block of the GoryuTenmetsu shader. */
    private static float[] goryuBlock(float age, float fade, int mode, float flash,
            KidoTimelines.GtSample g, Vec3 rel, float yaw, boolean tint, int portal) {
        // 14 vec4 slots of 4 floats each; the number of put calls must stay 14 or the arraycopy
        // runs past the end.
        float[] b = new float[56];
        int[] i = {0};
        java.util.function.Consumer<float[]> put = x -> { System.arraycopy(x, 0, b, i[0] * 4, 4); i[0]++; };
        // [age, fade, mode, flash]
        put.accept(new float[]{age, fade, mode, flash});
        // [rel_x/y/z, yaw]
        put.accept(new float[]{(float) rel.x, (float) rel.y, (float) rel.z, yaw});
        put.accept(new float[]{4f, 24f, 0f, 0f});
        put.accept(new float[]{2.5f, 0.6f, 1.0f, 12f});
        // [gt.f0..f3] live GT sample
        put.accept(g == null ? new float[]{0, 0, 0, 0}
                : new float[]{g.f0(), g.f1(), g.f2(), g.f3()});
        // Palette colours.
        put.accept(display(GT_DEEP, 0f));
        put.accept(display(GT_GOLD, 0f));
        put.accept(display(GT_HOT, 0f));
        put.accept(display(GT_CREAM, 0f));
        put.accept(display(GT_LINE, 0.8f));
        put.accept(display(GT_SKY, 0.25f));
        put.accept(new float[]{0.6f, 0.6f, 0f, 0f});
        // [tint_rgb, tint_active] — the caster's reiatsu colour when the instance
        // is flagged for it.
        put.accept(tint ? display(portal, 1f) : new float[]{0, 0, 0, 0});
        put.accept(new float[]{0, 0, 1f, 0f});
        return b;
    }

    private static float[] display(int srgb, float strength) {
        // No linear conversion here, unlike linear(); the shader gets raw sRGB channels, with the
        // fourth value as strength.
        return new float[]{((srgb >> 16) & 0xFF) / 255f, ((srgb >> 8) & 0xFF) / 255f, (srgb & 0xFF) / 255f, strength};
    }

}
