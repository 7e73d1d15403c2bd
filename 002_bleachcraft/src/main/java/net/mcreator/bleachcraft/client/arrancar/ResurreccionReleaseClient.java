package net.mcreator.bleachcraft.client.arrancar;

import com.google.gson.JsonObject;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.cutscene.AuthoredCutscene;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.zanpakuto.ZanpakutoStageDissolveClient;
import net.mcreator.bleachcraft.network.ResurreccionReleasePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of an Arrancar's Resurrección: tracks the live release runs per caster,
 * starts and clears the weapon burn and released weapon form, holds the caster's facing
 * and plays the release cutscene for the caster.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ResurreccionReleaseClient {
    private ResurreccionReleaseClient() {
    }

    /** A live release on one caster.
     *  @param fxTicks the full duration of the shared release effects, never shorter
     *                 than the cutscene itself. */
    public record Run(int casterId, java.util.UUID caster, String release,
                      long tick, net.minecraft.world.phys.Vec3 origin, float yaw,
                      int ticks, int burnStart, int burnLength, int fxTicks) {
        /** Name of the release's authored cutscene. */
        public String cutscene() {
            return "res_" + release;
        }
    }

    /** casterId -> live run. */
    private static final java.util.Map<Integer, Run> RUNS = new java.util.HashMap<>();

    /**
     * A kind-0 payload replaces any earlier run for the same caster. If the cutscene is missing,
     * no run, facing hold or effects are started.
     */
    public static void accept(ResurreccionReleasePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        boolean self = mc.player != null && mc.player.getId() == p.casterId();
        // Kind 0 starts a release, anything else ends it
        if (p.kind() == 0) {
            AuthoredCutscene data;
            try {
                data = AuthoredCutscene.get("res_" + p.release());
            } catch (RuntimeException missing) {
                BleachcraftMod.LOGGER.warn("No release cutscene for {}", p.release(), missing);
                return;
            }
            // The UUID is null when the caster is not loaded as a living entity. The run is still
            // recorded, but the weapon burn and weapon form are skipped.
            java.util.UUID caster = mc.level.getEntity(p.casterId()) instanceof net.minecraft.world.entity.LivingEntity c
                    ? c.getUUID() : null;
            // Outfit burn timing from the cutscene's "release" section, in ticks after the start
            JsonObject burn = data.section("release") == null ? null
                    : data.section("release").getAsJsonObject("burn");
            // Without a burn section the outfit burn starts at tick 0 and lasts one tick.
            int burnStart = burn == null ? 0 : (int) Math.round(burn.get("start").getAsDouble());
            // The length is kept at 1 or more so that outfitForm never divides by zero.
            int burnLength = burn == null ? 1 : Math.max(1, (int) Math.round(burn.get("length").getAsDouble()));
            JsonObject fx = data.section("fx");
            // Example: a cutscene of 80 ticks with fx until 95.2 gives fxTicks 96. With fx until
            // 60 it stays 80.
            int fxTicks = fx != null && fx.has("until")
                    ? Math.max(data.ticks, (int) Math.ceil(fx.get("until").getAsDouble())) : data.ticks;
            Run run = new Run(p.casterId(), caster, p.release(), p.tick(), p.origin(), p.yaw(), data.ticks,
                    burnStart, burnLength, fxTicks);
            RUNS.put(p.casterId(), run);
            // The caster keeps one facing for the whole release
            AbilityFacingHold.hold(p.casterId(), p.yaw(), 0F, p.tick() + data.ticks);
            // Optional burn-away of the wielder's weapon
            JsonObject weapon = data.section("release") == null || !data.section("release").has("weapon_burn")
                    || !data.section("release").get("weapon_burn").isJsonObject() ? null
                    : data.section("release").getAsJsonObject("weapon_burn");
            if (caster != null && weapon != null) {
                ZanpakutoStageDissolveClient.burnAway(caster,
                        p.tick() + weapon.get("start").getAsDouble(), weapon.get("length").getAsDouble());
            }
            // Optional growth of the released weapon form
            JsonObject form = data.section("release") == null || !data.section("release").has("weapon_form")
                    || !data.section("release").get("weapon_form").isJsonObject() ? null
                    : data.section("release").getAsJsonObject("weapon_form");
            if (caster != null && form != null) {
                ReleasedWeaponForm.start(caster, p.tick() + form.get("start").getAsDouble(),
                        form.get("length").getAsDouble());
            }
            // Only the caster plays the camera cutscene
            if (self) {
                SenbonzakuraCutsceneClient.start(run.cutscene(), p.tick(), p.origin(), p.yaw());
            }
        } else {
            // An end payload always releases the facing hold, even when no run is recorded for
            // that caster.
            Run run = RUNS.remove(p.casterId());
            AbilityFacingHold.release(p.casterId());
            if (run != null && run.caster() != null) {
                ZanpakutoStageDissolveClient.clear(run.caster());
                ReleasedWeaponForm.clear(run.caster());
            }
            if (self && run != null) {
                SenbonzakuraCutsceneClient.cancel(run.cutscene());
            }
        }
    }

    /**
     * This is the live map view, so entries can vanish between ticks.
     */
    public static java.util.Collection<Run> runs() {
        return RUNS.values();
    }

    /** The caster's live run, or null when there is none. */
    public static Run run(java.util.UUID caster) {
        if (caster == null) return null;
        // This is a linear scan. Runs with a null caster never match.
        for (Run run : RUNS.values()) if (caster.equals(run.caster())) return run;
        return null;
    }

    /** Progress of the outfit burn for a caster with a live run: 0->1 while burning,
     *  -1 before the burn starts, once it has passed, or without a run. */
    public static float outfitForm(java.util.UUID caster, float partial) {
        Run run = run(caster);
        Minecraft mc = Minecraft.getInstance();
        if (run == null || mc.level == null) return -1F;
        // Example: run tick 1000, burnStart 20, burnLength 40, game time 1030 with partial 0.5
        // gives t = 10.5, which returns 0.2625.
        double t = mc.level.getGameTime() + partial - run.tick() - run.burnStart();
        if (t < 0 || t >= run.burnLength()) return -1F;
        // The clamp keeps an active burn below 1.0. A full 1.0 is never returned.
        return (float) Math.clamp(t / run.burnLength(), 0.0, 0.999);
    }

    public static final float FORM_REACH = 1.1F;

    /** Outfit model name for a release, or null when the release has none. */
    public static String outfitName(String release) {
        return switch (release) {
            case "tiburon" -> "res_harribel";
            case "pantera" -> "res_grimmjow";
            case "loslobos" -> "res_starrk";
            case "tigre" -> "res_ggio";
            case "giralda" -> "res_dordoni";
            case "murcielago" -> "res_ulquiorra";
            default -> null;
        };
    }

    /** Centre of the released form, in model pixels. */
    private static final float[] FORM_CENTRE_PX = {0.0F, 13.5F, -1.5F};

    /** The form centre converted from pixels to blocks. */
    public static float[] formCentre() {
        // Sixteen model pixels make one block. For example, 13.5 px becomes 0.84375 blocks.
        return new float[]{FORM_CENTRE_PX[0] / 16F, FORM_CENTRE_PX[1] / 16F, FORM_CENTRE_PX[2] / 16F};
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Without a level there is nothing to play, so every run is dropped.
            RUNS.clear();
            return;
        }
        long now = level.getGameTime();
        // Drop finished runs and runs stamped far in the future
        RUNS.values().removeIf(r -> now - r.tick() > Math.max(r.ticks(), r.fxTicks()) + 2 || now < r.tick() - 200L);
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RUNS.clear();
    }
}
