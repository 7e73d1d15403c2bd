package net.mcreator.bleachcraft.client.arrancar;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.cutscene.AuthoredCutscene;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.zanpakuto.ZanpakutoStageDissolveClient;
import net.mcreator.bleachcraft.network.ResurreccionReleasePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** The client half of a Resurrección release: tracks active runs, holds the caster's facing, starts
 * the weapon burn and weapon re-form from the authored cutscene data, and plays the cutscene for the
 * caster. Runs are also expired locally, so a lost end message does not leave one active. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ResurreccionReleaseClient {
    /** The form centre in model pixels. */
    private static final float[] FORM_CENTRE_PX = {0f, 13.5f, -1.5f};
    /**
     * Public tuning value; nothing in this class reads it.
     */
    public static final float FORM_REACH = 1.1f;

    /**
     * Keyed by entity id, so a new release by the same caster replaces the earlier run.
     */
    private static final Map<Integer, Run> RUNS = new HashMap<>();

    private ResurreccionReleaseClient() {
    }

    public record Run(int casterId, UUID caster, String release, long tick, Vec3 origin, float yaw,
                      int ticks, int burnStart, int burnLength) {
        public String cutscene() {
            return "res_" + release;
        }
    }

    public static void accept(ResurreccionReleasePayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        boolean self = mc.player != null && mc.player.getId() == payload.casterId();
        // Kind 0 starts a release; any other kind ends it.
        if (payload.kind() == 0) {
            AuthoredCutscene data;
            try {
                // The lookup name must match Run.cutscene().
                data = AuthoredCutscene.get("res_" + payload.release());
            } catch (RuntimeException missing) {
                // A missing cutscene skips the ceremony instead of failing the whole message.
                BleachcraftMod.LOGGER.warn("No release cutscene for {}", payload.release(), missing);
                return;
            }
            var entity = mc.level.getEntity(payload.casterId());
            // The caster may not be loaded yet; without a UUID the weapon burn and re-form are
            // skipped, though the run still starts.
            UUID callerKey = entity instanceof LivingEntity living
                    ? living.getUUID() : null;
            JsonObject burn = data.section("release") == null ? null
                    : data.section("release").getAsJsonObject("burn");
            // Without a burn section the outfit window is ticks 0 to 1; the length is at least 1
            // so outfitForm never divides by zero.
            int burnStart = burn == null ? 0 : (int) Math.round(burn.get("start").getAsDouble());
            int burnLength = burn == null ? 1 : Math.max(1, (int) Math.round(burn.get("length").getAsDouble()));
            var run = new Run(payload.casterId(), callerKey, payload.release(), payload.tick(),
                    payload.origin(), payload.yaw(), data.ticks, burnStart, burnLength);
            RUNS.put(payload.casterId(), run);
            // Hold the caster's facing for the whole cutscene.
            AbilityFacingHold.hold(payload.casterId(), payload.yaw(),
                    0.0F, payload.tick() + data.ticks);
            var weapon = data.section("release") == null || !data.section("release").has("weapon_burn")
                    || !data.section("release").get("weapon_burn").isJsonObject()
                    ? null : data.section("release").getAsJsonObject("weapon_burn");
            // Start times in the cutscene data are offsets from the payload tick.
            if (callerKey != null && weapon != null) {
                ZanpakutoStageDissolveClient.burnAway(callerKey,
                        payload.tick() + weapon.get("start").getAsDouble(),
                        weapon.get("length").getAsDouble());
            }
            var form = data.section("release") == null || !data.section("release").has("weapon_form")
                    || !data.section("release").get("weapon_form").isJsonObject()
                    ? null : data.section("release").getAsJsonObject("weapon_form");
            if (callerKey != null && form != null) {
                ReleasedWeaponForm.start(callerKey,
                        payload.tick() + form.get("start").getAsDouble(),
                        form.get("length").getAsDouble());
            }
            // Only the caster's own client plays the cutscene; others just track the run and the
            // effects.
            if (self) {
                SenbonzakuraCutsceneClient.start(run.cutscene(), payload.tick(), payload.origin(),
                        payload.yaw());
            }
        } else {
            // Ending always releases the facing hold, even when no run is known for this caster.
            Run run = RUNS.remove(payload.casterId());
            AbilityFacingHold.release(payload.casterId());
            if (run != null && run.caster() != null) {
                ZanpakutoStageDissolveClient.clear(run.caster());
                ReleasedWeaponForm.clear(run.caster());
            }
            if (self && run != null) {
                SenbonzakuraCutsceneClient.cancel(run.cutscene());
            }
        }
    }

    public static Collection<Run> runs() {
        return RUNS.values();
    }

    /** The live run whose caster has the given UUID, or null; runs are keyed by entity id. */
    public static Run run(UUID caster) {
        if (caster == null) {
            return null;
        }
        for (var run : RUNS.values()) {
            if (caster.equals(run.caster())) {
                return run;
            }
        }
        return null;
    }

    /** The 0..0.999 outfit form front of the caster's run during its burn window, or -1 outside it. */
    public static float outfitForm(UUID caster, float partial) {
        Run run = run(caster);
        Minecraft mc = Minecraft.getInstance();
        if (run != null && mc.level != null) {
            double t = mc.level.getGameTime() + partial - run.tick() - run.burnStart();
            // Written as negated comparisons, so a NaN time counts as outside the window.
            if (!(t < 0.0) && !(t >= run.burnLength())) {
                // Example: burn start 10, length 40, 30 ticks after the run tick gives 20 / 40 =
                // 0.5.
                return (float) Math.clamp(t / run.burnLength(), 0.0, 0.999);
            }
            return -1.0F;
        }
        return -1.0F;
    }

    /** The outfit name for a release, or null for unknown releases. */
    public static String outfitName(String release) {
        String name = switch (release) {
            case "tiburon" -> "res_harribel";
            case "pantera" -> "res_grimmjow";
            case "loslobos" -> "res_starrk";
            default -> null;
        };
        return name;
    }

    /** The form centre converted from pixels to blocks (16 pixels per block). */
    public static float[] formCentre() {
        // Example: 13.5 pixels is 0.84375 blocks.
        return new float[]{FORM_CENTRE_PX[0] / 16f, FORM_CENTRE_PX[1] / 16f, FORM_CENTRE_PX[2] / 16f};
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            RUNS.clear();
            return;
        }
        long now = level.getGameTime();
        // Expire runs locally in case the end message is lost.
        RUNS.values().removeIf(run -> now - run.tick() > run.ticks() + 2 || now < run.tick() - 200);
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RUNS.clear();
    }
}
