package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Ginto hit broadcast on the NeoForge bus. One {@code (caster, target, spell)}
 * triple posts at most one event per {@link #REPEAT_TICKS} window.
 */
public final class GintoHitEvent extends Event {

    /** Window in ticks during which a repeat of the same hit is suppressed. */
    static final long REPEAT_TICKS = 40L;

    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private final LivingEntity caster;
    private final LivingEntity target;
    private final String spell;

    public GintoHitEvent(LivingEntity caster, LivingEntity target, String spell) {
        this.caster = caster;
        this.target = target;
        this.spell = spell;
    }

    public LivingEntity caster() { return caster; }
    public LivingEntity target() { return target; }
    public String spell() { return spell; }

    /** Pure dedupe gate — {@code last} is the previous fire tick (null = none). */
    static boolean repeat(Long last, long now) {
        // now < last (the clock went backward) is never treated as a repeat, so a reset game time
        // cannot suppress hits forever.
        return last != null && now >= last && now - last < REPEAT_TICKS;
    }

    /**
     * Fire the event unless the same triple already fired inside the window.
     * Server side only; stale entries are pruned once the map grows past 256.
     */
    static void post(LivingEntity caster, LivingEntity target, String spell) {
        if (caster == null || target == null || spell == null || caster.level().isClientSide()) return;
        long now = caster.level().getGameTime();
        // The key uses both UUIDs plus the spell, so each caster-target pair is throttled
        // separately for each spell.
        String key = caster.getUUID() + "|" + target.getUUID() + "|" + spell;
        // Get-then-put is not atomic; two posts racing on the same key can both fire.
        if (repeat(LAST.get(key), now)) return;
        LAST.put(key, now);
        // Pruning drops expired entries and future-dated ones left by a clock reset. It runs only
        // after an insert pushes the map past 256 entries.
        if (LAST.size() > 256) LAST.values().removeIf(t -> now - t >= REPEAT_TICKS || t > now);
        NeoForge.EVENT_BUS.post(new GintoHitEvent(caster, target, spell));
    }
}
