/*
 * Runs one passive NPC each server tick. It walks to random standable spots in a disc around its
 * home, pauses between walks, and while idle turns toward a nearby visible player. The child
 * archetype also makes a quiet periodic sob when a player is close. walkTo, waitUntil and sobAt
 * carry this schedule from tick to tick, and state() reports "wander" or "idle".
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Plus brain: idle wander around home, and a child sob on {@link RaceNpcArchetype#PLUS_CHILD}. */
final class PlusBrain implements HumanNpcBrain {
    static final double HEALTH = 20.0;
    static final double SPEED = 0.18;
    static final double CHILD_SPEED = 0.2;
    static final double WANDER_RADIUS = 6.0;
    static final double LOOK_RANGE = 6.0;
    static final double SOB_RANGE = 16.0;
    static final int PAUSE_MIN = 80;
    static final int PAUSE_MAX = 160;
    static final int SOB_MIN = 160;
    static final int SOB_MAX = 360;

    private final HumanNpcEntity npc;
    private @Nullable Vec3 walkTo;
    private long waitUntil;
    private long sobAt;
    private String state = "idle";

    PlusBrain(HumanNpcEntity npc) {
        this.npc = npc;
    }

    @Override
    public void tick(ServerLevel level, long now) {
        // Cleared on every tick, so this NPC never keeps a weapon out, whatever set it earlier.
        npc.setDrawn(false);
        if (npc.archetype() == RaceNpcArchetype.PLUS_CHILD) sob(level, now);
        // A walk ends when navigation finishes or the NPC is within about 1.22 blocks (the square
        // root of 1.5). The pause then lasts 80 to 159 ticks, because nextInt(80) excludes 80.
        if (walkTo != null && (npc.getNavigation().isDone() || npc.position().distanceToSqr(walkTo) < 1.5)) {
            walkTo = null;
            waitUntil = now + PAUSE_MIN + level.getRandom().nextInt(PAUSE_MAX - PAUSE_MIN);
            npc.getNavigation().stop();
        }
        if (walkTo != null) {
            state = "wander";
            return;
        }
        state = "idle";
        // The player lookup runs only on every tenth tick. It takes the nearest player within 6
        // blocks, skips spectators, and turns at most 30 degrees per call.
        if (now % 10 == 0L) {
            Player p = level.getNearestPlayer(npc, LOOK_RANGE);
            if (p instanceof ServerPlayer sp && !sp.isSpectator() && npc.broadcastToPlayer(sp))
                npc.turnToward(sp, 30.0f);
        }
        // During a pause the NPC stays idle and only does the look-at step above.
        if (now < waitUntil) return;
        Vec3 home = npc.home();
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        // Taking the square root of a uniform draw spreads targets evenly over the disc's area
        // instead of bunching them at the centre: a draw of 0.25 gives reach 3 of the 6.
        double reach = WANDER_RADIUS * Math.sqrt(level.getRandom().nextDouble());
        Vec3 spot = npc.standable(level, new Vec3(home.x + Math.cos(angle) * reach, home.y,
                home.z + Math.sin(angle) * reach));
        // If no standable spot is found or the path fails, the NPC waits 40 ticks before it tries
        // again.
        if (spot != null && npc.runTo(spot.x, spot.y, spot.z, 0.7)) walkTo = spot;
        else waitUntil = now + 40;
    }

    private void sob(ServerLevel level, long now) {
        // A sobAt of zero means no sob is scheduled yet, so the first sob comes 160 to 359 ticks
        // after the child's first tick.
        if (sobAt == 0L) sobAt = now + SOB_MIN + level.getRandom().nextInt(SOB_MAX - SOB_MIN);
        if (now < sobAt) return;
        // The next sob is scheduled before the listener check, so a sob with no player within 16
        // blocks is skipped, not held back.
        sobAt = now + SOB_MIN + level.getRandom().nextInt(SOB_MAX - SOB_MIN);
        if (level.getNearestPlayer(npc, SOB_RANGE) == null) return;
        // A quiet, high-pitched ghast wail stands in for crying.
        level.playSound(null, npc.getX(), npc.getY() + 1.0, npc.getZ(), SoundEvents.GHAST_AMBIENT,
                SoundSource.NEUTRAL, 0.18f, 1.7f + level.getRandom().nextFloat() * 0.2f);
    }

    @Override
    public String state() {
        return state;
    }
}
