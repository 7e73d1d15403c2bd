package net.mcreator.bleachcraft.ability.arrancar.kendo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Plays the Arrancar Kendo sound cues.
 *
 * <p>A cue fires {@code beat - lead} after the timeline starts, where {@code lead} is how
 * far into the sound file its impact lies, read from
 * {@code assets/bleachcraft/arrancar_kendo_sfx.json}. Names are looked up in
 * {@link BleachSounds#ARRANCAR_KENDO_SOUNDS}; a name with no bound sound is skipped.
 */
public final class ArrancarKendoSfx {

    private ArrancarKendoSfx() {}

    /**
     * Schedules {@code sound} so that its impact lands at {@code beat} on the timeline,
     * played where the caster stands when the cue fires.
     */
    public static void cue(ArrancarKendoKit.Timeline timeline, LivingEntity caster, String sound, double beat) {
        // The position is read when the cue fires, not when it is scheduled, so a caster who moves
        // in between is heard where they then stand.
        cue(timeline, caster, sound, beat, caster::position);
    }

    /** As {@link #cue(ArrancarKendoKit.Timeline, LivingEntity, String, double)} but at the spot {@code where} gives when the cue fires. */
    public static void cue(ArrancarKendoKit.Timeline timeline, LivingEntity caster, String sound, double beat, Supplier<Vec3> where) {
        // A negative delay is no time at all: play it now rather than not at all.
        timeline.at(Math.max(0, beat - lead(sound)), delay -> {
            Vec3 at = where.get();
            // A null position from the supplier drops this cue and does not reschedule it.
            if (at != null) play(caster, at, sound);
        });
    }

    /** Plays where the caster stands, with its impact landing {@code beat} from now. */
    public static void later(ServerLevel level, LivingEntity caster, String sound, double beat) {
        // Same clamp as cue(): a lead longer than the beat plays at once, late, rather than being
        // skipped.
        ArrancarKendoKit.at(level, Math.max(0, beat - lead(sound)), delay -> play(caster, caster.position(), sound));
    }

    /** Plays {@code sound} from {@code caster} at {@code at}, to the players nearby. */
    public static void play(LivingEntity caster, Vec3 at, String sound) {
        // Sounds are started only on the server. A null player in playSound leaves no one out, so
        // the caster hears it too.
        if (caster == null || caster.level().isClientSide()) return;
        DeferredHolder<SoundEvent, SoundEvent> heard = BleachSounds.ARRANCAR_KENDO_SOUNDS.get(sound);
        // get() needs a bound holder, so unbound names are skipped here instead.
        if (heard == null || !heard.isBound()) return;

        caster.level().playSound(
                null, at.x, at.y, at.z,
                heard.get(), source(caster), 1.0F, 1.0F);
    }

    /** Stops {@code sound} for the caster and every player tracking it. */
    public static void stop(LivingEntity caster, String sound) {
        if (!(caster.level() instanceof ServerLevel level)) return;

        DeferredHolder<SoundEvent, SoundEvent> heard = BleachSounds.ARRANCAR_KENDO_SOUNDS.get(sound);
        if (heard == null) return;

        // The stop packet must carry the same category that source() gave when the sound played,
        // or it will not match.
        level.getChunkSource().sendToTrackingPlayersAndSelf(caster, new ClientboundStopSoundPacket(heard.getId(), source(caster)));
    }

    /** How early the cue's audio must start for its impact to land on the keyframe. */
    public static double lead(String sound) {
        Double lead = leads().get(sound);
        // A name with no entry in the sheet has a lead of 0 and plays on its beat.
        return lead == null ? 0 : lead;
    }

    private static SoundSource source(LivingEntity caster) {
        return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    // Read from the resource on first use, then cached.
    private static volatile Map<String, Double> leads;

    private static Map<String, Double> leads() {
        // Concurrent first calls may each read the file. Each one publishes only a fully built
        // map.
        Map<String, Double> cached = leads;
        if (cached != null) return cached;

        Map<String, Double> out = new HashMap<>();
        try (InputStream in = ArrancarKendoSfx.class.getResourceAsStream("/assets/bleachcraft/arrancar_kendo_sfx.json")) {
            // A missing resource caches an empty map, so every lead is 0. The read is not retried.
            if (in != null) {
                JsonObject sheet = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // Each entry under "sounds" must be an object with a numeric "lead". A bad entry
                // ends the read.
                for (Map.Entry<String, JsonElement> cue : sheet.getAsJsonObject("sounds").entrySet())
                    out.put(cue.getKey(), cue.getValue().getAsJsonObject().get("lead").getAsDouble());
            }
        } catch (Exception failure) {
            // Entries read before the failure are kept and cached along with the rest, and the
            // read is never retried.
            BleachcraftMod.LOGGER.warn("Arrancar Kendo sound leads unreadable: {}", failure.toString());
        }
        return leads = out;
    }
}
