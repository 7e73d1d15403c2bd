package net.mcreator.bleachcraft.client.vollstandig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.deathdealing.HassheinWings;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.ginto.GintoProps;
import net.mcreator.bleachcraft.client.ginto.GintoVfxObject;
import net.mcreator.bleachcraft.client.ginto.GintoVfxRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Vector3f;

/**
 * Vollständig wing props with a form / idle / flare / flared / settle / dissolve phase machine,
 * plus the cutscene staff held in the right arm while a cutscene plays.
 */
public final class VollstandigWingsClient {

    public static final GintoModel WINGS = model("vollstandig_explode");
    // Body-attached wing mount, shifted 1.5 down.
    static final GintoVfxRenderer.Mount MOUNT =
            new GintoVfxRenderer.Mount(new Vector3f(0F, -1.5F, 0F), null, 1.0F);
    /** Arm-local mount for the cutscene staff. */
    static final GintoVfxRenderer.Mount ARM_MOUNT =
            new GintoVfxRenderer.Mount(new Vector3f(-0.3125F, -1.375F, 0F), null, 1.0F);
    /** Per-player animation objects for the cutscene staff. */
    private static final Map<Integer, GintoVfxObject> STAFF_OBJECTS = new HashMap<>();
    /** Seconds the combat state lingers after the last combat signal. */
    static final double COMBAT_HOLD = 4.0;
    /** Schrift whose wings use the explode flare phases. */
    private static final String EXPLODE = "E";

    /**
     * Attachment groups: the halo model attaches to the head only, every other model to
     * both body and head.
     */
    private static final List<String> BODY_AND_HEAD = List.of("bipedBody", "bipedHead");
    private static final List<String> HEAD_ONLY = List.of("bipedHead");

    private static final Map<String, GintoModel> MODELS =
            new HashMap<>(Map.of(WINGS.name(), WINGS));
    private static final Map<Integer, State> STATES = new HashMap<>();

    private VollstandigWingsClient() {}

    enum Phase { FORM, IDLE, FLARE, FLARED, SETTLE, DISSOLVE }

    static final class State {
        final GintoVfxObject object = new GintoVfxObject();
        final String schrift;
        final VollstandigCutscene.Section section;
        Phase phase;
        double since;
        /** Level-tick of the most recent combat signal (swing / attack clip / hurt). */
        double lastCombat = -1_000_000_000.0;

        State(String schrift, VollstandigCutscene.Section section) {
            this.schrift = schrift;
            this.section = section;
        }

        /**
         * The flare phases apply only when the schrift is "E" and the section uses the explode
         * wings model.
         */
        boolean explode() { return EXPLODE.equals(schrift) && section.model().equals(WINGS.name()); }
    }

    /** Builds a reiatsu-layered VFX model for the given model name. */
    static GintoModel model(String name) {
        // Reiatsu mask marks the model; the explode wings use their own descriptor.
        return GintoModel.of(name, null,
                        GeckoMaterialLayers.Mode.REIATSU, Map.of(), Set.of(GeckoMaterialLayers.Mode.REIATSU))
                .withReiatsuMask(name + "_reiatsu_mask")
                .withReiatsuDescriptor("vollstandig_explode".equals(name)
                        ? ReiatsuReduxRouting.EXPLODE_VFX
                        : ReiatsuShaderDescriptor.vollstandigVfx());
    }

    static String wanted(AbstractClientPlayer player) {
        BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
        // Shown while the transform visuals or Vollständig itself are active.
        if (v == null || !v.Schrift || !(v.VollstandigTransformVisuals || v.Vollstandig)) {
            return null;
        }
        String schrift = normalize(v.CurrentSchrift);
        return schrift.isEmpty() ? null : schrift;
    }

    /**
     * Null gives "", which wanted treats as no schrift.
     */
    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        // Strips one pair of surrounding quotes, e.g. " \"e\" " becomes "E"; a lone quote is left
        // as it is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s.toUpperCase(Locale.ROOT);
    }

    // ── Prop channel ─────────────────────────────────────────────────────────────────────────

    /** Wing props plus the cutscene staff, if one is showing. */
    public static List<GintoProps.Prop> props(AbstractClientPlayer player, float partial) {
        List<GintoProps.Prop> wings = wingProps(player, partial);
        GintoProps.Prop staff = staffProp(player, partial);
        if (staff == null) {
            return wings;
        }
        List<GintoProps.Prop> all = new ArrayList<>(wings);
        all.add(staff);
        return all;
    }

    /**
     * The staff driven by the playing cutscene section's staff timeline. Returns null when no
     * cutscene plays, the section has no staff, the cutscene has ended or the staff is hidden.
     */
    private static GintoProps.Prop staffProp(AbstractClientPlayer player, float partial) {
        if (!(player.level() instanceof ClientLevel level)) {
            return null;
        }
        int id = player.getId();
        long start = VollstandigCutsceneClient.startTickOf(id);
        // No cutscene for this player: its staff object is dropped so a later cutscene starts with
        // a fresh one.
        if (start < 0) {
            STAFF_OBJECTS.remove(id);
            return null;
        }
        var data = VollstandigCutscene.get();
        var section = data.section(VollstandigCutsceneClient.schriftOf(id));
        var staff = section == null ? null : section.staff();
        // Elapsed cutscene seconds from game ticks plus partial tick at 20 ticks per second.
        double s = (level.getGameTime() + partial - start) / 20.0;
        var pick = staff == null || s >= data.length ? null : staff.pick(s);
        // pick holds clip name, seconds, loop flag and visibility at indexes 0 to 3; a hidden
        // staff gives no prop.
        if (pick == null || !(boolean) pick[3]) return null;
        // Models are built once per name and cached; the map starts with the explode wings.
        GintoModel model = MODELS.computeIfAbsent(staff.model(), VollstandigWingsClient::model);
        GintoVfxObject object = STAFF_OBJECTS.computeIfAbsent(id, sid -> new GintoVfxObject());
        GeckoMaterialLayers.Look look = VollstandigCutsceneClient.look(level, id);
        String clip = (String) pick[0];
        double seconds = (double) pick[1];
        boolean loop = (boolean) pick[2];
        // The staff mounts on the right arm.
        return new GintoProps.Prop("bipedRightArm", model, object, frame -> new GintoVfxRenderer.Frame(
                clip, seconds, loop, null, 0.0, false,
                null, null, null,
                ARM_MOUNT, look, null, 1.0f, 0xF000F0, 0.0,
                "bipedRightArm", null));
    }

    private static List<GintoProps.Prop> wingProps(AbstractClientPlayer player, float partial) {
        if (!(player.level() instanceof ClientLevel level)) {
            return List.of();
        }
        double now = level.getGameTime() + partial;
        var data = VollstandigCutscene.get();
        int id = player.getId();
        // A schrift change drops the old state and restarts with the new section's form.
        State st = STATES.get(id);
        String schrift = wanted(player);
        boolean wanted = schrift != null;
        // A different schrift needs a new section, so the old state is dropped rather than reused.
        if (st != null && wanted && !schrift.equals(st.schrift)) {
            STATES.remove(id);
            st = null;
        }
        if (st == null) {
            if (!wanted) {
                return List.of();
            }
            var section = data.section(schrift);
            if (section == null) {
                return List.of();
            }
            st = new State(schrift, section);
            st.phase = Phase.FORM;
            // Form starts at the section's cue in the playing cutscene, or now if none plays.
            long start = VollstandigCutsceneClient.startTickOf(id);
            // The staff always drives off the cutscene start tick; it is -1 or lower when no
            // cutscene plays for this player.
            double release = start >= 0 ? start + section.at() * 20.0 : now;
            // With a cutscene, form starts at start + at * 20 ticks, e.g. start 100 and at 1.5
            // gives 130; min keeps a cue still ahead from pushing since past now.
            st.since = Math.min(now, release);
            // Already in Vollständig without a cutscene: skip the form reveal.
            BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
            if (start < 0 && v != null && v.Vollstandig) {
                st.phase = Phase.IDLE;
                st.since = now;
            }
            STATES.put(id, st);
        }
        var sec = st.section;
        double form = sec.len("form", 1.4);
        double idle = sec.len("idle", 2.4);
        double dissolve = sec.len("dissolve", 0.9);
        double flare = sec.len("flare", 0.4);
        double flared = sec.len("flared", 1.6);
        double settle = sec.len("settle", 0.5);
        boolean explode = st.explode();
        // Not wanted any more: move to dissolve once, keeping since so the dissolve clip plays
        // from its start.
        if (!wanted && st.phase != Phase.DISSOLVE) {
            st.phase = Phase.DISSOLVE;
            st.since = now;
        }
        // Wanted again while dissolving: restart the reveal now.
        if (wanted && st.phase == Phase.DISSOLVE) {
            st.phase = Phase.FORM;
            st.since = now;
        }
        boolean combat = false;
        if (explode) {
            // Only the explode wings read combat; for other sections combat stays false, so they
            // never leave FORM or IDLE for the flare phases.
            var clip = VisionaryAnimationClient.getActiveState(id, level.getGameTime());
            if (player.hurtTime > 0 || player.swinging
                    || (clip != null && !clip.animationName.isEmpty()
                    && !clip.animationName.startsWith("vollstandig_"))) {
                st.lastCombat = now;
            }
            // With COMBAT_HOLD 4.0, combat stays true for 80 ticks after the last swing, hurt or
            // non-"vollstandig_" clip.
            combat = now - st.lastCombat < COMBAT_HOLD * 20.0;
        }
        double s = (now - st.since) / 20.0;
        switch (st.phase) {
            // At the end of form, combat goes straight to flare.
            case FORM -> {
                if (s >= form) {
                    // The next phase starts at the exact end of form, not now, so a late frame
                    // does not stretch the clip; the overshoot carries into the next phase.
                    next(st, combat ? Phase.FLARE : Phase.IDLE, st.since + form * 20.0);
                }
            }
            case IDLE -> {
                if (combat) {
                    next(st, Phase.FLARE, now);
                }
            }
            case FLARE -> {
                if (s >= flare) {
                    next(st, Phase.FLARED, st.since + flare * 20.0);
                }
            }
            // Combat over: settle down from flared.
            case FLARED -> {
                if (!combat) {
                    next(st, Phase.SETTLE, now);
                }
            }
            case SETTLE -> {
                if (s >= settle) {
                    next(st, combat ? Phase.FLARE : Phase.IDLE, st.since + settle * 20.0);
                }
            }
            case DISSOLVE -> {
                if (s >= dissolve) {
                    // Dissolve finished: the state is removed, so the next wanted frame builds a
                    // new State from FORM.
                    STATES.remove(id);
                    return List.of();
                }
            }
        }
        // The state machine may back-date since, so elapsed time is clamped at zero; a release cue
        // later than now would otherwise give a negative time.
        double t = Math.max(0.0, (now - st.since) / 20.0);
        boolean loop = false;
        String name;
        switch (st.phase) {
            case FORM -> name = sec.form();
            case IDLE -> {
                name = sec.idle();
                // Idle and flared loop by wrapping elapsed seconds over their length, e.g. 5.0 s
                // over idle 2.4 gives 0.2.
                t %= idle;
                loop = true;
            }
            case FLARE -> name = "vollstandig_explode_flare";
            case FLARED -> {
                name = "vollstandig_explode_flared";
                t %= flared;
                loop = true;
            }
            case SETTLE -> name = "vollstandig_explode_settle";
            default -> name = sec.dissolve();
        }
        GintoModel model = MODELS.computeIfAbsent(sec.model(), VollstandigWingsClient::model);
        GeckoMaterialLayers.Look look = VollstandigCutsceneClient.look(level, id);
        double fLoop = t;
        boolean looping = loop;
        GintoVfxObject object = st.object;
        // One prop per attachment group, all sharing the same animation object.
        List<GintoProps.Prop> out = new ArrayList<>();
        List<String> groups = sec.model().equals("vollstandig_halo")
                ? HEAD_ONLY : BODY_AND_HEAD;
        for (String group : groups) {
            out.add(new GintoProps.Prop(group, model, object, frame -> new GintoVfxRenderer.Frame(
                    name, fLoop, looping, null, 0.0, false,
                    null, null, null,
                    MOUNT, look, null, 1.0f, 0xF000F0, 0.0,
                    group, null)));
        }
        return out;
    }

    private static void next(State st, Phase phase, double since) {
        st.phase = phase;
        st.since = since;
    }

    /**
     * Drops every player's wing and staff state plus the Hasshein wings, e.g. when leaving a
     * level.
     */
    public static void clear() {
        STATES.clear();
        STAFF_OBJECTS.clear();
        HassheinWings.clear();
    }
}
