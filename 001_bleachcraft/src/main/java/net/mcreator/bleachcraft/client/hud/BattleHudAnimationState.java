/*
 * Keeps one shared, static animation timeline for the battle HUD, and the other HUD code queries
 * it for offsets. A per-frame observe() call drives it: it starts a new session whenever the world
 * or player object changes, starts a shake when health drops, and restarts the enter/exit
 * transition whenever the battle flag flips. The query methods (shouldRender, cornerMotion,
 * directionalOffset, slotMotion) turn the time elapsed since those recorded timestamps into
 * positions. They read the same fields, so their results only mean something after observe() has
 * run. reset() returns everything to the uninitialised state.
 */
package net.mcreator.bleachcraft.client.hud;

import java.util.Arrays;

public final class BattleHudAnimationState {
    static final long MASTER_DURATION_MILLIS = 420L;
    static final long SLOT_DURATION_MILLIS = 300L;
    static final long SLOT_STAGGER_MILLIS = 35L;
    static final long SLOT_USE_DURATION_MILLIS = 180L;
    static final long HEALTH_SHAKE_DURATION_MILLIS = 220L;
    static final float ENTER_OFFSET = 70.0f;
    static final float EXIT_OFFSET = 240.0f;
    static final float SLOT_OFFSET = 46.0f;

    /**
     * Sentinel for "never started". Subtracting it from a positive clock time overflows to a
     * negative age, so the age checks below treat it as inactive.
     */
    private static final long NEVER = Long.MIN_VALUE;
    /**
     * Start time of each slot-use pulse, indexed by pulse key. Hotbar slots use their own index
     * and element slots are offset by 12, so 24 keys are available.
     */
    private static final long[] SLOT_USE_STARTED_AT_MILLIS = new long[24];

    private static Object worldIdentity;
    private static Object playerIdentity;
    private static long sessionStartedAtMillis;
    private static boolean initialized;
    private static boolean targetActive;
    private static float transitionFromVisibility;
    /**
     * Time of the last battle-flag flip. The visibility curve runs for MASTER_DURATION_MILLIS from
     * this moment.
     */
    private static long transitionStartedAtMillis;
    private static long slotSequenceStartedAtMillis;
    private static long healthShakeStartedAtMillis = NEVER;
    private static float lastHealth = Float.NaN;

    static {
        Arrays.fill(SLOT_USE_STARTED_AT_MILLIS, NEVER);
    }

    private BattleHudAnimationState() {
    }

    public static void observe(Object currentWorldIdentity, Object currentPlayerIdentity, boolean battleActive, float health) {
        observe(currentWorldIdentity, currentPlayerIdentity, battleActive, health, System.currentTimeMillis());
    }

    /**
     * Updates state in a fixed order: identity check first, then damage detection, then the
     * transition. The identity branch returns early, so the first frame of a session never shakes
     * or flips.
     */
    static void observe(
        Object currentWorldIdentity,
        Object currentPlayerIdentity,
        boolean battleActive,
        float health,
        long nowMillis
    ) {
        // Without both identities there is no session, so the state is cleared rather than kept
        // stale.
        if (currentWorldIdentity == null || currentPlayerIdentity == null) {
            reset();
            return;
        }

        // Identities are compared by reference. A new world or player object restarts the entrance
        // animation from visibility 0 and clears the pulses.
        if (!initialized
            || worldIdentity != currentWorldIdentity
            || playerIdentity != currentPlayerIdentity) {
            initialized = true;
            worldIdentity = currentWorldIdentity;
            playerIdentity = currentPlayerIdentity;
            sessionStartedAtMillis = nowMillis;
            targetActive = battleActive;
            transitionFromVisibility = 0.0f;
            transitionStartedAtMillis = nowMillis;
            slotSequenceStartedAtMillis = nowMillis;
            healthShakeStartedAtMillis = NEVER;
            lastHealth = finiteHealth(health);
            Arrays.fill(SLOT_USE_STARTED_AT_MILLIS, NEVER);
            return;
        }

        float currentHealth = finiteHealth(health);
        // The shake starts only when both readings are finite and health fell by more than 0.001,
        // e.g. 20.0 to 19.5. A NaN reading skips detection once and becomes the new baseline.
        if (Float.isFinite(currentHealth)
            && Float.isFinite(lastHealth)
            && currentHealth + 0.001f < lastHealth) {
            healthShakeStartedAtMillis = nowMillis;
        }
        lastHealth = currentHealth;

        if (battleActive != targetActive) {
            // The new transition starts from the current visibility so that reversing
            // mid-animation does not jump. The value is clamped because easeOutBack overshoots
            // above 1.
            transitionFromVisibility = clamp(visibility(nowMillis));
            targetActive = battleActive;
            transitionStartedAtMillis = nowMillis;
            slotSequenceStartedAtMillis = nowMillis;
        }
    }

    public static boolean shouldRender() {
        return shouldRender(System.currentTimeMillis());
    }

    /**
     * An active battle always renders. After exit, rendering stops once the 420 ms transition has
     * elapsed or visibility has fallen to about zero.
     */
    static boolean shouldRender(long nowMillis) {
        if (!initialized) {
            return false;
        }
        if (targetActive) {
            return true;
        }
        return nowMillis - transitionStartedAtMillis < MASTER_DURATION_MILLIS
            && visibility(nowMillis) > 0.001f;
    }

    public static boolean shouldSuppressExplorationHud() {
        return shouldRender();
    }

    public static CornerMotion cornerMotion() {
        return cornerMotion(true);
    }

    public static CornerMotion cornerMotion(boolean includeDamageShake) {
        return cornerMotion(System.currentTimeMillis(), includeDamageShake);
    }

    static CornerMotion cornerMotion(long nowMillis) {
        return cornerMotion(nowMillis, true);
    }

    /**
     * The corner slides in once per session, from -70 to 0 over 420 ms after the session starts,
     * with a slight overshoot. The damage shake is optional and is added on top.
     */
    static CornerMotion cornerMotion(long nowMillis, boolean includeDamageShake) {
        if (!initialized) {
            // Before any observe(), the corner stays fully off to the left.
            return new CornerMotion(-ENTER_OFFSET, 0.0f);
        }
        float progress = clamp((nowMillis - sessionStartedAtMillis) / (float) MASTER_DURATION_MILLIS);
        float hidden = 1.0f - easeOutBack(progress);
        float x = -ENTER_OFFSET * hidden;
        float y = 0.0f;
        if (includeDamageShake) {
            x += healthShakeX(nowMillis);
            y = healthShakeY(nowMillis);
        }
        return new CornerMotion(x, y);
    }

    public static float lowerOffsetY() {
        return directionalOffset(System.currentTimeMillis());
    }

    static float lowerOffsetY(long nowMillis) {
        return directionalOffset(nowMillis);
    }

    /**
     * Returns the same value as lowerOffsetY.
     */
    public static float rightOffsetX() {
        return directionalOffset(System.currentTimeMillis());
    }

    public static SlotMotion slotMotion(int entranceIndex, int slotCount, int pulseKey) {
        return slotMotion(entranceIndex, slotCount, pulseKey, System.currentTimeMillis());
    }

    /**
     * Slots enter in index order and leave in reverse. With 4 slots, index 1 starts 35 ms late on
     * entry (order 1) and 70 ms late on exit (order 2).
     */
    static SlotMotion slotMotion(int entranceIndex, int slotCount, int pulseKey, long nowMillis) {
        // Clamping keeps a zero or out-of-range count or index inside the staggered sequence
        // instead of failing.
        int safeCount = Math.max(1, slotCount);
        int safeIndex = Math.max(0, Math.min(safeCount - 1, entranceIndex));
        int order = targetActive ? safeIndex : safeCount - 1 - safeIndex;
        long localElapsed = nowMillis - slotSequenceStartedAtMillis - order * SLOT_STAGGER_MILLIS;

        float offsetY = 0.0f;
        // Once entered and settled, the entry offset is skipped. When exiting, the offset is
        // always computed and stays at the full 46 after its 300 ms.
        if (initialized && (!targetActive || localElapsed < SLOT_DURATION_MILLIS)) {
            float progress = clamp(localElapsed / (float) SLOT_DURATION_MILLIS);
            offsetY = targetActive
                ? SLOT_OFFSET * (1.0f - easeOutBack(progress))
                : SLOT_OFFSET * easeInBack(progress);
        }

        float offsetX = 0.0f;
        float scale = 1.0f;
        // The pulse lasts 180 ms. It lifts the slot by up to 4 units and scales it by up to 1.075
        // at the midpoint, while offsetX oscillates 2.5 times with decaying amplitude.
        if (pulseKey >= 0 && pulseKey < SLOT_USE_STARTED_AT_MILLIS.length) {
            long pulseAge = nowMillis - SLOT_USE_STARTED_AT_MILLIS[pulseKey];
            if (pulseAge >= 0L && pulseAge < SLOT_USE_DURATION_MILLIS) {
                float progress = pulseAge / (float) SLOT_USE_DURATION_MILLIS;
                float decay = 1.0f - progress;
                offsetX = (float) Math.sin(progress * Math.PI * 5.0) * 2.25f * decay;
                offsetY -= (float) Math.sin(progress * Math.PI) * 4.0f;
                scale += (float) Math.sin(progress * Math.PI) * 0.075f;
            }
        }

        return new SlotMotion(offsetX, offsetY, scale);
    }

    public static void triggerHotbarSlotUse(int visibleSlotIndex) {
        triggerSlotUse(visibleSlotIndex, System.currentTimeMillis());
    }

    public static void triggerElementSlotUse(int elementSlotIndex) {
        triggerSlotUse(12 + elementSlotIndex, System.currentTimeMillis());
    }

    /**
     * A key that is out of range or has never been triggered reports Long.MAX_VALUE, so any
     * "recent use" threshold check fails.
     */
    public static long slotUseAge(int pulseKey) {
        if (pulseKey < 0
            || pulseKey >= SLOT_USE_STARTED_AT_MILLIS.length
            || SLOT_USE_STARTED_AT_MILLIS[pulseKey] == NEVER) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - SLOT_USE_STARTED_AT_MILLIS[pulseKey];
    }

    static void triggerSlotUse(int pulseKey, long nowMillis) {
        if (pulseKey >= 0 && pulseKey < SLOT_USE_STARTED_AT_MILLIS.length) {
            SLOT_USE_STARTED_AT_MILLIS[pulseKey] = nowMillis;
        }
    }

    public static void reset() {
        worldIdentity = null;
        playerIdentity = null;
        sessionStartedAtMillis = 0L;
        initialized = false;
        targetActive = false;
        transitionFromVisibility = 0.0f;
        transitionStartedAtMillis = 0L;
        slotSequenceStartedAtMillis = 0L;
        healthShakeStartedAtMillis = NEVER;
        lastHealth = Float.NaN;
        Arrays.fill(SLOT_USE_STARTED_AT_MILLIS, NEVER);
    }

    /**
     * Hidden fraction times distance: 70 units while entering and 240 while exiting. At visibility
     * 0.5 during an exit this gives 120.
     */
    private static float directionalOffset(long nowMillis) {
        float hidden = 1.0f - visibility(nowMillis);
        return hidden * (targetActive ? ENTER_OFFSET : EXIT_OFFSET);
    }

    /**
     * Interpolates from the visibility captured at the last flip toward 1 (active) or toward 0
     * (inactive). easeInBack dips negative early, so an exit briefly rises above its starting
     * visibility before falling.
     */
    private static float visibility(long nowMillis) {
        if (!initialized) {
            return 0.0f;
        }
        float progress = clamp((nowMillis - transitionStartedAtMillis) / (float) MASTER_DURATION_MILLIS);
        if (targetActive) {
            return transitionFromVisibility
                + (1.0f - transitionFromVisibility) * easeOutBack(progress);
        }
        return transitionFromVisibility * (1.0f - easeInBack(progress));
    }

    static float battleVisibility(long nowMillis) {
        return visibility(nowMillis);
    }

    private static float healthShakeX(long nowMillis) {
        long age = nowMillis - healthShakeStartedAtMillis;
        if (age < 0L || age >= HEALTH_SHAKE_DURATION_MILLIS) {
            return 0.0f;
        }
        // The amplitude decays linearly to zero over 220 ms. At age 110 ms the x shake is
        // sin(12.65) * 4 * 0.5.
        float decay = 1.0f - age / (float) HEALTH_SHAKE_DURATION_MILLIS;
        return (float) Math.sin(age * 0.115) * 4.0f * decay;
    }

    private static float healthShakeY(long nowMillis) {
        long age = nowMillis - healthShakeStartedAtMillis;
        if (age < 0L || age >= HEALTH_SHAKE_DURATION_MILLIS) {
            return 0.0f;
        }
        float decay = 1.0f - age / (float) HEALTH_SHAKE_DURATION_MILLIS;
        return (float) Math.cos(age * 0.17) * 2.0f * decay;
    }

    private static float finiteHealth(float health) {
        return Float.isFinite(health) ? health : Float.NaN;
    }

    /**
     * Back-ease curves: easeOutBack runs 0 to 1 with an overshoot above 1 near the end, and
     * easeInBack runs 0 to 1 with an undershoot below 0 near the start. Input is clamped to 0..1.
     */
    private static float easeOutBack(float value) {
        float progress = clamp(value);
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        float shifted = progress - 1.0f;
        return 1.0f + c3 * shifted * shifted * shifted + c1 * shifted * shifted;
    }

    private static float easeInBack(float value) {
        float progress = clamp(value);
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        return c3 * progress * progress * progress - c1 * progress * progress;
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public record CornerMotion(float offsetX, float offsetY) {
    }

    public record SlotMotion(float offsetX, float offsetY, float scale) {
    }
}
