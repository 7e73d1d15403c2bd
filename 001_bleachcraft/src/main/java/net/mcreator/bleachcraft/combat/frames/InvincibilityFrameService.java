/*
 * Gives living entities damage immunity until an absolute game-time deadline, kept together with a
 * source label in the entity's persistent NBT. grant only ever pushes the deadline later.
 * onIncomingDamage cancels damage while the deadline is ahead, unless the victim itself is the
 * causing or direct entity. A thread-local depth counter lets runIgnoringIFrames,
 * callIgnoringIFrames and attackIgnoringIFrames deal damage that passes through. clearIfSource
 * removes frames only when the stored label matches.
 */
package net.mcreator.bleachcraft.combat.frames;

import java.util.concurrent.Callable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Engine universal i-frame fisik berbasis NeoForge incoming-damage event.
 *
 * <p>Berbeda dari invulnerableTime vanilla, service ini dapat dipasang oleh ability lapis baru
 * tanpa memperpendek i-frame dari ability lain. Flag disimpan di persistent NBT.
 */
public final class InvincibilityFrameService {
    public static final String NBT_IFRAME_UNTIL = "bc_iframe_until";
    public static final String NBT_IFRAME_SOURCE = "bc_iframe_source";

    /**
     * A counter rather than a flag, so nested bypass calls on one thread keep the bypass active
     * until the outermost call returns.
     */
    private static final ThreadLocal<Integer> IGNORE_IFRAME_DEPTH = ThreadLocal.withInitial(() -> 0);

    private InvincibilityFrameService() {
    }

    /**
     * A shorter grant never replaces a longer one. With frames until tick 500 and now 480,
     * grant(entity, 10, "x") computes 490 and is ignored, and the earlier source label is kept
     * too. An equal deadline does overwrite the label.
     */
    public static void grant(LivingEntity entity, int ticks, String source) {
        if (!canMutate(entity) || ticks <= 0) {
            return;
        }
        long until = gameTime(entity) + ticks;
        CompoundTag nbt = entity.getPersistentData();
        long current = nbt.getLongOr(NBT_IFRAME_UNTIL, 0L);
        if (until >= current) {
            nbt.putLong(NBT_IFRAME_UNTIL, until);
            nbt.putString(NBT_IFRAME_SOURCE, safeSource(source));
        }
    }

    public static boolean hasIFrames(LivingEntity entity) {
        return canRead(entity) && entity.getPersistentData().getLongOr(NBT_IFRAME_UNTIL, 0L) > gameTime(entity);
    }

    public static int getRemainingTicks(LivingEntity entity) {
        if (!canRead(entity)) {
            return 0;
        }
        long remaining = entity.getPersistentData().getLongOr(NBT_IFRAME_UNTIL, 0L) - gameTime(entity);
        // A deadline already in the past gives a negative difference, which clamps to 0.
        return Math.max(0, (int) remaining);
    }

    public static void clear(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        CompoundTag nbt = entity.getPersistentData();
        nbt.remove(NBT_IFRAME_UNTIL);
        nbt.remove(NBT_IFRAME_SOURCE);
    }

    /**
     * Uses the same null/blank-to-"unknown" mapping as grant, so clearing with null matches frames
     * granted with null. A later grant from another source replaces the label, and then this call
     * leaves the frames in place.
     */
    public static void clearIfSource(LivingEntity entity, String source) {
        if (entity == null) {
            return;
        }
        String expected = safeSource(source);
        String current = entity.getPersistentData().getStringOr(NBT_IFRAME_SOURCE, "");
        if (expected.equals(current)) {
            clear(entity);
        }
    }

    public static boolean shouldBlockDamage(LivingEntity victim, DamageSource source) {
        if (victim == null || isIgnoringIFrames()) {
            return false;
        }
        // Blocking needs both an active deadline and damage that did not come from the victim
        // itself. A bypass active on this thread skips both checks.
        return hasIFrames(victim) && isHostileDamage(victim, source);
    }

    /**
     * Menjalankan damage bypass yang memang disengaja oleh ability global.
     */
    public static void runIgnoringIFrames(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // The depth is restored in finally, so an exception from the runnable cannot leave this
        // thread bypassing i-frames.
        int previous = IGNORE_IFRAME_DEPTH.get();
        IGNORE_IFRAME_DEPTH.set(previous + 1);
        try {
            runnable.run();
        } finally {
            restoreDepth(previous);
        }
    }

    /**
     * Variasi callable yang mengembalikan hasil; exception menghasilkan null.
     */
    public static <T> T callIgnoringIFrames(Callable<T> callable) {
        int previous = IGNORE_IFRAME_DEPTH.get();
        IGNORE_IFRAME_DEPTH.set(previous + 1);
        try {
            return callable.call();
        } catch (Exception ignored) {
            return null;
        } finally {
            restoreDepth(previous);
        }
    }

    public static boolean attackIgnoringIFrames(ServerLevel level, LivingEntity target, DamageSource source,
            float amount) {
        if (level == null || target == null || source == null || amount <= 0.0F || !target.isAlive()) {
            return false;
        }
        Boolean damaged = callIgnoringIFrames(() -> {
            // Vanilla invulnerableTime is zeroed so the vanilla hurt cooldown does not absorb this
            // hit. It is then restored, so this extra hit leaves the target's existing window
            // unchanged.
            int previousInvulnerableTime = Math.max(0, target.invulnerableTime);
            target.invulnerableTime = 0;
            try {
                return target.hurtServer(level, source, amount);
            } finally {
                target.invulnerableTime = previousInvulnerableTime;
            }
        });
        // A null result, produced when the call threw, counts as not damaged.
        return Boolean.TRUE.equals(damaged);
    }

    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Client-side copies are skipped because every read of the deadline goes through canRead,
        // which is false on the client. Events that are already canceled or carry no damage are
        // left untouched.
        if (victim != null && !victim.level().isClientSide() && shouldBlockDamage(victim, event.getSource())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    /**
     * A null source counts as hostile, so unattributed damage stays blocked. Damage with no entity
     * at all is also hostile, because null entities never equal the victim. Only self-caused
     * damage gets through.
     */
    private static boolean isHostileDamage(LivingEntity victim, DamageSource source) {
        if (source == null) {
            return true;
        }
        Entity causing = source.getEntity();
        Entity direct = source.getDirectEntity();
        return causing != victim && direct != victim;
    }

    private static boolean canMutate(LivingEntity entity) {
        return entity != null && !entity.level().isClientSide() && entity.isAlive();
    }

    private static boolean canRead(LivingEntity entity) {
        return entity != null && !entity.level().isClientSide();
    }

    private static boolean isIgnoringIFrames() {
        return IGNORE_IFRAME_DEPTH.get() > 0;
    }

    /**
     * At depth 0 the value is removed rather than stored, so the next get falls back to the
     * initial 0 and the thread keeps no value of its own.
     */
    private static void restoreDepth(int depth) {
        if (depth <= 0) {
            IGNORE_IFRAME_DEPTH.remove();
        } else {
            IGNORE_IFRAME_DEPTH.set(depth);
        }
    }

    private static long gameTime(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    private static String safeSource(String source) {
        return source == null || source.isBlank() ? "unknown" : source;
    }
}
