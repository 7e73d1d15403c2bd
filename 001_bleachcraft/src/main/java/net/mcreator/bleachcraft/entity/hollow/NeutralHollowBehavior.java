package net.mcreator.bleachcraft.entity.hollow;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/// Anger and punch state for a neutral Hollow that fights back.
///
/// One aggressor is tracked by UUID together with an anger deadline. Punches
/// alternate between hands and share a cooldown.
public final class NeutralHollowBehavior {
    public static final int ANGER_TICKS = 600;
    public static final int ATTACK_TICKS = 25;
    public static final int HIT_TICK = 10;
    public static final int INTERACT_TICKS = 56;
    public static final int DEATH_TICKS = 64;

    private @Nullable UUID aggressor;
    private @Nullable UUID strikeTarget;
    private long angerUntil;
    private long nextAllowedStrike;
    private boolean strikeConsumed;
    private boolean nextLeft;

    public @Nullable UUID aggressor() {
        return aggressor;
    }

    public @Nullable UUID strikeTarget() {
        return strikeTarget;
    }

    public long nextAllowedStrike() {
        return nextAllowedStrike;
    }

    public int angerTicks(long now) {
        // Returns 0 once the deadline has passed and never more than ANGER_TICKS.
        return Math.clamp(angerUntil - now, 0, ANGER_TICKS);
    }

    public boolean permits(UUID playerId, long now) {
        return playerId.equals(aggressor) && angerTicks(now) > 0;
    }

    public void provoke(UUID playerId, long now) {
        // A new provocation cancels any strike in progress, even one against the same player.
        cancelStrike();
        aggressor = playerId;
        angerUntil = now + ANGER_TICKS;
    }

    public void calm() {
        aggressor = null;
        angerUntil = 0;
        cancelStrike();
    }

    /// The chain starts with the right hand, then alternates. Returns an empty
    /// string when no strike may start.
    public String startStrike(UUID playerId, long now) {
        // Only the angry aggressor can be struck, one strike at a time, and not before the shared
        // cooldown ends.
        if (strikeTarget != null || now < nextAllowedStrike || !permits(playerId, now)) {
            return "";
        }
        strikeTarget = playerId;
        strikeConsumed = false;
        nextAllowedStrike = now + ATTACK_TICKS;
        String animation = nextLeft ? "punch_left" : "punch_right";
        nextLeft = !nextLeft;
        return animation;
    }

    /// Consumes the strike once [#HIT_TICK] is reached; returns true only when
    /// it is reached exactly.
    public boolean takeStrike(long strikeTick) {
        // Skipping past HIT_TICK uses up the strike without landing it, so a late tick can never
        // hit.
        if (strikeTarget == null || strikeConsumed || strikeTick < HIT_TICK) {
            return false;
        }
        strikeConsumed = true;
        return strikeTick == HIT_TICK;
    }

    public void cancelStrike() {
        strikeTarget = null;
        strikeConsumed = false;
    }

    public void restore(@Nullable UUID playerId, int remainingAnger, long now) {
        calm();
        if (playerId != null && remainingAnger > 0) {
            aggressor = playerId;
            // Restored anger is capped at ANGER_TICKS from the new clock.
            angerUntil = now + Math.min(ANGER_TICKS, remainingAnger);
        }
    }

    public void restoreStrikeCooldown(long nextAllowedStrike, long now) {
        // Keeps the saved cooldown within now .. now + ATTACK_TICKS, so a stale or far-off saved
        // time cannot lock out strikes.
        this.nextAllowedStrike = Math.clamp(nextAllowedStrike, now, now + ATTACK_TICKS);
    }
}
