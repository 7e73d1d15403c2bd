/*
 * Keeps and draws short-lived client afterimages of a humanoid body frozen at one clip time.
 * accept turns a network payload into a Ghost, adds it to a capped shared list and asks for the
 * body bake early. submit runs on every custom-geometry pass: it finishes pending bakes, ages each
 * ghost and drops expired ones, then draws each ghost whose bake is ready. animation and source
 * map a clip name to one cached bake source per animation pack and body type, so ghosts of the
 * same move share one bake.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.cache.model.GeoBone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingBakedClips;
import net.mcreator.bleachcraft.client.deathdealing.DeathdealingDraw;
import net.mcreator.bleachcraft.client.deathdealing.EnhancedHirenkyakuClient;
import net.mcreator.bleachcraft.client.render.player.EromielBowClips;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.combat.MoveScale;
import net.mcreator.bleachcraft.network.HumanoidAfterimagePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/** Client-side afterimages of a humanoid body pose at a fixed clip time. */
public final class HumanoidAfterimageClient {
    /**
     * Cap on stored ghosts; when the list is full, accept drops the oldest ones first.
     */
    static final int MAX = 16;
    /**
     * Fade value passed while a ghost is in its hold phase; after the hold it climbs linearly to 1
     * at the end of life.
     */
    static final float HELD_AGE = 0.04F;
    /**
     * born is a game tick, hold and life are in seconds, tint holds RGB components in 0..1, and
     * clipSeconds is the fixed pose time sampled from the clip.
     */
    private record Ghost(Vec3 feet, float yaw, boolean female, String clip, double clipSeconds, double clipLength, double born, float hold, float life, float[] tint, float scale) {
    }
    /**
     * Ghosts are appended in arrival order, so index 0 is always the oldest.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Set once so the listeners are added a single time.
     */
    private static boolean registered;
    private HumanoidAfterimageClient() {
    }

    /**
     * Listeners are registered on the first payload, not at class load.
     */
    public static void accept(HumanoidAfterimagePayload payload) {
        register();
        Minecraft mc = Minecraft.getInstance();
        // Payloads with no clip or a non-finite position are dropped before any state changes.
        if (mc.level == null || payload.clip().isEmpty() || !payload.feet().isFinite()) return;
        while (GHOSTS.size() >= MAX) GHOSTS.removeFirst();
        int c = payload.palette();
        // The palette is packed as 0xRRGGBB; for example 0xFF8000 gives {1.0, 0.502, 0.0}.
        float[] t = {((c >> 16) & 0xFF) / 255.0F, ((c >> 8) & 0xFF) / 255.0F, (c & 0xFF) / 255.0F};
        // born uses the whole-tick game time; submit later adds the partial tick when it measures
        // age.
        Ghost ghost = new Ghost(payload.feet(), payload.yaw(), payload.female(), payload.clip(),
                payload.clipSeconds(), payload.clipLength(), mc.level.getGameTime(), payload.holdSeconds(),
                payload.lifeSeconds(), t, MoveScale.ofF(mc.level.getEntity(payload.entityId())));
        GHOSTS.add(ghost);
        // Baked clips are shared per animation and body type, not per player.
        // Request the bake as soon as the remote move arrives.
        DeathdealingBakedClips.get(source(ghost.female(), ghost.clip()), ghost.clip(),
                ghost.clipLength());
    }

    /**
     * Counts every stored ghost, including ones still waiting for their bake.
     */
    public static int live() {
        return GHOSTS.size();
    }

    /**
     * The logout listener empties the list so ghosts from one world are not drawn in the next.
     */
    private static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(HumanoidAfterimageClient::submit);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> GHOSTS.clear());
    }

    /**
     * Select the animation that actually contains this clip. Gameplay clip names
     * are not the bake key: several arts live in one animation pack.
     */
    static Identifier animation(String clip) {
        // The first matching rule wins; a clip that matches none falls back to the default catalog
        // animation.
        if (clip.startsWith("yume_")) return id("player_yume");
        if (clip.startsWith("kido_")) return id("player_kido");
        if (clip.startsWith("frac_") || clip.startsWith("yoru_") || clip.startsWith("cand_"))
            return id("player_npc_duel");
        if (clip.startsWith("bonfire_")) return id("player_bonfire");
        if (clip.startsWith("arrancar_kendo_"))
            return HumanoidPlayerAssetCatalog.ARRANCAR_KENDO_ANIMATION;
        if (clip.startsWith("kendo_")) return HumanoidPlayerAssetCatalog.KENDO_ANIMATION;
        if (clip.startsWith("senbon_")) return HumanoidPlayerAssetCatalog.SENBONZAKURA_ANIMATION;
        if (clip.startsWith("hyorin_")) return HumanoidPlayerAssetCatalog.HYORINMARU_ANIMATION;
        if (clip.startsWith("hozuki_")) return HumanoidPlayerAssetCatalog.HOZUKIMARU_ANIMATION;
        if (clip.startsWith("shinso_")) return HumanoidPlayerAssetCatalog.SHINSO_ANIMATION;
        // An exact name is checked here instead of a prefix.
        if (clip.equals("katana_zangetsu_bankai")) return id("player_zangetsu_bankai");
        if (clip.startsWith("zangetsu_")) return HumanoidPlayerAssetCatalog.ZANGETSU_ANIMATION;
        if (clip.startsWith("uryu_bow_")) return HumanoidPlayerAssetCatalog.QUINCY_BOW_ANIMATION;
        if (clip.startsWith("quincy_eromiel_")) return EromielBowClips.ANIMATION;
        if (clip.startsWith("heilig_")) return id("player_heilig");
        if (clip.startsWith("underbelly_")) return id("player_underbelly");
        if (clip.startsWith("zombie_")) return id("player_zombie");
        if (clip.startsWith("giselle_")) return id("player_giselle");
        if (clip.startsWith("ginto_")) return id("player_ginto");
        if (HumanoidPlayerAssetCatalog.RES_RELEASE_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.RES_RELEASE_ANIMATION;
        if (HumanoidPlayerAssetCatalog.TIBURON_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.TIBURON_ANIMATION;
        if (HumanoidPlayerAssetCatalog.PANTERA_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.PANTERA_ANIMATION;
        if (HumanoidPlayerAssetCatalog.TIGRE_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.TIGRE_ANIMATION;
        if (HumanoidPlayerAssetCatalog.GIRALDA_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.GIRALDA_ANIMATION;
        if (MurcielagoMoves.isMurcielagoClip(clip))
            return HumanoidPlayerAssetCatalog.MURCIELAGO_ANIMATION;
        if ("murcielago_idle".equals(clip))
            return HumanoidPlayerAssetCatalog.MURCIELAGO_IDLE_ANIMATION;
        if (HumanoidPlayerAssetCatalog.HOLLOW_ARTS_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION;
        if (HumanoidPlayerAssetCatalog.LOS_LOBOS_CLIPS.contains(clip))
            return HumanoidPlayerAssetCatalog.LOS_LOBOS_ANIMATION;
        return HumanoidPlayerAssetCatalog.ANIMATION;
    }

    /**
     * Caches one Source per key, so repeated calls hand the same object to the bake cache.
     */
    private static final Map<String, DeathdealingBakedClips.Source> SOURCES = new HashMap<>();

    private static DeathdealingBakedClips.Source source(boolean female, String clip) {
        Identifier animation = animation(clip);
        // For example, a female ghost with clip "kido_blast" gets the key
        // "humanoid_afterimage_player_kido_f".
        String key = "humanoid_afterimage_" + animation.getPath() + (female ? "_f" : "_m");
        return SOURCES.computeIfAbsent(key, k -> new DeathdealingBakedClips.Source(k,
                HumanoidPlayerAssetCatalog.bodyRuntimeModel(female),
                HumanoidPlayerAssetCatalog.bodyTexture(female, false), animation,
                HumanoidAfterimageClient::kept));
    }

    /** Drops every bone that sits under a headwear bone. */
    private static boolean kept(GeoBone bone) {
        // Walks from the bone itself up through its parents, so headwear bones and all their
        // children are dropped.
        for (GeoBone b = bone; b != null; b = b.parent())
            if (b.name().startsWith("bipedHeadwear")) return false;
        return true;
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, leftover ghosts are discarded.
        if (mc.level == null) {
            GHOSTS.clear();
            return;
        }
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        if (camera == null) return;
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // Pending bakes run before drawing, so a bake requested in accept can be ready on this
        // same pass.
        if (DeathdealingBakedClips.hasPending())
            DeathdealingBakedClips.bakePending(collector, camera);
        if (GHOSTS.isEmpty()) return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Time in ticks including the partial tick, for smooth aging between ticks.
        double now = mc.level.getGameTime() + partial;
        float time = DeathdealingDraw.time(partial);
        // The camera's right vector, passed on to the afterimage draw.
        var r = camera.orientation.transform(new Vector3f(1, 0, 0));
        float[] right = {r.x, r.y, r.z};
        var it = GHOSTS.iterator();
        while (it.hasNext()) {
            Ghost g = it.next();
            // Converts ticks to seconds; born 100 and now 130.5 give an age of 1.525 s.
            double age = (now - g.born()) / 20.0;
            // Ghosts past their life, or more than a second in the future, are removed.
            if (age > g.life() || age < -1.0) {
                it.remove();
                continue;
            }
            // Ghosts up to a second in the future are kept but not drawn yet.
            if (age < 0.0) continue;
            DeathdealingBakedClips.Baked baked = DeathdealingBakedClips.get(source(g.female(),
                    g.clip()), g.clip(), g.clipLength());
            DeathdealingDraw.Mesh body = baked == null ? null
                    : baked.sample(g.clipSeconds(), false);
            // The ghost stays in the list and is tried again on the next pass.
            if (body == null) continue; // shared bake may still be pending
            // Example: hold 0.2, life 1.0, age 0.6 gives 0.04 + 0.96 × 0.4 / 0.8 = 0.52. The 0.05
            // floor keeps the divisor positive when life is close to or below hold.
            float alpha = age < g.hold() ? HELD_AGE : HELD_AGE + (1 - HELD_AGE)
                    * (float) ((age - g.hold()) / Math.max(0.05F, g.life() - g.hold()));
            // Turns entity yaw in degrees into a facing angle in radians; a yaw of 0 gives π.
            float facing = (float) Math.toRadians(180.0F - g.yaw());
            // The body mesh is passed along with a copy inflated by 0.035, and the fade value is
            // clamped to at most 1.
            EnhancedHirenkyakuClient.afterimage(collector, g.feet(), camera.pos, body,
                    DeathdealingDraw.inflated(body, 0.035F), facing,
                    Math.min(1.0F, alpha), time, g.tint(), right, g.scale());
        }
    }

    /**
     * All local animation ids use the bleachcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("bleachcraft", path);
    }
}
