package net.mcreator.bleachcraft.ability.hollow;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.world.lasnoches.LasNochesHollowZone;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The Trial's 3-2-1 auto-start: while the player is ready, a countdown runs and the trial
 * starts when it ends. Leaving the ready state resets the countdown.
 */
public final class HollowTrialAutoStart {
    /** The countdown: 3, 2, 1 -> the trial spawns. */
    static final int COUNTDOWN_SECONDS = 3;
    /** Delay before another attempt after the trial failed to start. */
    static final int RETRY_SECONDS = 30;

    /**
     * Seconds left per player. A missing entry means the countdown has not started.
     */
    private static final Map<UUID, Integer> COUNT = new ConcurrentHashMap<>();
    /**
     * Game time before which no new countdown may begin after a refused start.
     */
    private static final Map<UUID, Long> RETRY_AT = new ConcurrentHashMap<>();

    private HollowTrialAutoStart() {}

    /**
     * Called once per second. {@code ready}: the player may start the trial. {@code start} runs
     * at the countdown's end; a false result delays the next attempt.
     */
    public static void tick(ServerPlayer sp, boolean ready, Predicate<ServerPlayer> start) {
        if (sp == null) return;
        UUID id = sp.getUUID();
        if (!ready) {
            COUNT.remove(id);
            // Leaving the ready state also drops a pending retry delay.
            RETRY_AT.remove(id);
            return;
        }
        if (!canBegin(sp)) {
            // The countdown resets here, but a retry delay stays in force.
            COUNT.remove(id);
            return;
        }
        // A player held by the Las Noches zone is told so and the countdown resets.
        if (LasNochesHollowZone.holds(sp)) {
            COUNT.remove(id);
            LasNochesHollowZone.tellHeld(sp, LasNochesHollowZone.Held.TRIAL);
            return;
        }
        long now = sp.level().getGameTime();
        // While waiting to retry, the countdown does not advance.
        if (RETRY_AT.getOrDefault(id, 0L) > now) return;
        // First ready tick: default 4 gives 3. Ticks show 3, 2, 1, and the fourth ready tick
        // starts the trial.
        int left = COUNT.getOrDefault(id, COUNTDOWN_SECONDS + 1) - 1;
        if (left > 0) {
            COUNT.put(id, left);
            sp.sendSystemMessage(Component.literal("Your evolution trial begins in " + left + "... survive!")
                    .withStyle(ChatFormatting.GOLD), true);
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.PLAYERS, 0.6f, left <= 3 ? 1.4f : 1.0f);
            return;
        }
        // Countdown done: the start predicate decides; a refused start waits before retrying.
        COUNT.remove(id);
        // 30 seconds × 20 ticks = 600 game ticks. The long literal keeps the math in long.
        if (!start.test(sp)) RETRY_AT.put(id, now + RETRY_SECONDS * 20L);
    }

    /** The player can actually begin the trial. */
    private static boolean canBegin(ServerPlayer sp) {
        return sp.isAlive()
                && !sp.isSpectator()
                && !CharacterFlowService.isHeld(sp.getUUID());
    }
}
