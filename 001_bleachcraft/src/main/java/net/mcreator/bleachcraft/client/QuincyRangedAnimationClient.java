/*
 * Records the latest ranged animation name per entity id from server packets, together with the
 * game tick it arrived and a rising sequence number. The packet handler and every read except
 * clear first call ensureCurrentLevel(), which wipes all events when the client level object
 * differs from the one they were recorded in. This keeps ids from an earlier world from matching.
 * Callers can ask for the current name, its start tick, a per-event token, or whether a named
 * animation is within an age window.
 */
package net.mcreator.bleachcraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class QuincyRangedAnimationClient {
    /**
     * This name, or an empty or blank one, removes the entity's animation instead of storing it.
     */
    public static final String STOP_ANIMATION = "__stop_melee";
    private static final Map<Integer, AnimationEvent> EVENTS = new ConcurrentHashMap<>();
    private static ClientLevel eventLevel;
    private static long eventSequence;

    private QuincyRangedAnimationClient() {
    }

    public static void handleAnimationPacket(int entityId, String animation) {
        ensureCurrentLevel();
        // Ids of 0 or less are ignored, but only after the level check.
        if (entityId <= 0) return;
        String cleaned = cleanAnimation(animation);
        if (cleaned.isEmpty() || STOP_ANIMATION.equals(cleaned)) {
            EVENTS.remove(entityId);
        } else {
            // The sequence is shared by all entities and only grows, so a repeat of the same
            // animation still gets a new token; start time is 0 when there is no level.
            EVENTS.put(entityId, new AnimationEvent(cleaned, currentGameTime(), ++eventSequence));
        }
    }

    public static String currentAnimation(int entityId) {
        ensureCurrentLevel();
        AnimationEvent event = EVENTS.get(entityId);
        return event == null ? "" : event.animation;
    }

    public static long startGameTime(int entityId) {
        ensureCurrentLevel();
        AnimationEvent event = EVENTS.get(entityId);
        // Long.MIN_VALUE signals that no animation is recorded.
        return event == null ? Long.MIN_VALUE : event.startGameTime;
    }

    public static boolean isAnimationActive(int entityId, String animation, long maxAgeTicks) {
        ensureCurrentLevel();
        AnimationEvent event = EVENTS.get(entityId);
        if (event == null || animation == null || !event.animation.equals(animation)) return false;
        long age = currentGameTime() - event.startGameTime;
        // Example: started at 100 with maxAge 10 it is active from 100 to 110 inclusive; a maxAge
        // below 1 counts as 1, and a negative age counts as inactive.
        return age >= 0L && age <= Math.max(1L, maxAgeTicks);
    }

    public static void clear(int entityId) {
        EVENTS.remove(entityId);
    }

    public static long currentToken(int entityId) {
        ensureCurrentLevel();
        AnimationEvent event = EVENTS.get(entityId);
        return event == null ? 0L : event.sequence;
    }

    public static void clearAll() {
        EVENTS.clear();
        // With eventLevel null, the next check binds to whatever level is current then.
        eventLevel = null;
    }

    private static void ensureCurrentLevel() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel current = minecraft == null ? null : minecraft.level;
        if (eventLevel != current) {
            EVENTS.clear();
            eventLevel = current;
        }
    }

    private static long currentGameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        return level == null ? 0L : level.getGameTime();
    }

    private static String cleanAnimation(String animation) {
        // Trimming means " shoot " and "shoot" are stored as the same name.
        return animation == null ? "" : animation.trim();
    }

    private static final class AnimationEvent {
        final String animation;
        final long startGameTime;
        final long sequence;

        AnimationEvent(String animation, long startGameTime, long sequence) {
            this.animation = animation;
            this.startGameTime = startGameTime;
            this.sequence = sequence;
        }
    }
}
