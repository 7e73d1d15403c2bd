package net.mcreator.bleachcraft.hollowform;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Hollow body-change movement lock.
 *
 * When a hollow's body changes it is briefly rooted via {@link CombatControlService#lockMovement},
 * leaving a mid-growth hollow as an exposed target.
 *
 * A change is detected by diffing a hollow's body between ticks, so it fires both when the tier
 * advances by one and when a hollow is rerolled into a different body at its own tier.
 */
public final class HollowBodyChange {
    /** Root duration in ticks. Short — a window to exploit, not a stun. */
    public static final int ROOT_TICKS = 36;

    /** One player's body at a tick: the tier plus the form. Record equality means "the same body". */
    public record Body(int tier, HollowForm form) {}

    /**
     * EVOLUTION is a one-tier rise. REROLL is a different form at the same tier.
     */
    public enum Kind { EVOLUTION, REROLL }

    /** Per-player body last seen, so a change is a DIFF. Weak so a logged-out player is dropped
     * with no explicit cleanup. */
    private static final Map<ServerPlayer, Body> SEEN = new WeakHashMap<>();

    /**
     * Static holder only.
     */
    private HollowBodyChange() {
    }

    /**
     * The body a hollow is RIGHT NOW, or {@code null} for a non-hollow. Tier is
     * {@link HollowForms#rankIndex} and the form is {@link HollowForms#resolve}. An Arrancar (or a
     * hollow at rank 5 or above) is a single fixed {@link Body} with no form.
     */
    public static Body of(Player player) {
        if (player == null) {
            return null;
        }
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) {
            return null;
        }
        // A null race is treated as empty, and the match ignores case and surrounding spaces.
        String race = vars.Race == null ? "" : vars.Race.trim().toLowerCase(Locale.ROOT);
        if ("arrancar".equals(race)) {
            return new Body(5, null); // generic body — tier only, no form
        }
        if (!"hollow".equals(race)) {
            return null;
        }
        int rank = HollowForms.rankIndex(player);
        // Every rank of 5 or above collapses to the same Body, so climbing further past 5 is never
        // a change.
        if (rank >= 5) {
            return new Body(5, null);
        }
        HollowForm form = HollowForms.resolve(player);
        // A negative rank is clamped to tier 0. A hollow whose form cannot be resolved is reported
        // as non-hollow.
        return form == null ? null : new Body(Math.max(0, rank), form);
    }

    /**
     * Classifies the move {@code from -> to}, or {@code null} when it is not a visible change.
     *
     * <ul>
     *   <li>EVOLUTION — the tier advanced by exactly one step.</li>
     *   <li>REROLL — same tier, a different body.</li>
     * </ul>
     *
     * Null covers no change at all ({@code from.equals(to)}), a start that was not a hollow with a
     * form, and any other move such as a tier skip or a tier drop.
     */
    public static Kind judge(Body from, Body to) {
        // A null TO covers a hollow that stops being one (race changed, or no form resolves),
        // which never roots.
        if (from == null || to == null || from.equals(to) || from.form() == null) {
            // No change, or the FROM end was not a hollow with a form. An Arrancar at tier 5 has
            // no form, so it never counts as a body change.
            return null;
        }
        // The tier must rise by exactly one: 2 to 3 is an evolution, 2 to 4 returns null. 4 to 5
        // also counts, so a hollow becoming an Arrancar or reaching rank 5 is rooted.
        if (to.tier() == from.tier() + 1) {
            return Kind.EVOLUTION;
        }
        // Same tier with the same form was already excluded by equals, so only a different form
        // reaches here.
        if (to.tier() == from.tier() && to.form() != null) {
            return Kind.REROLL;
        }
        return null;
    }

    /**
     * Called once per server tick per player. The capture is unconditional and only the
     * judgement is gated.
     */
    public static void serverTick(ServerPlayer player) {
        Body now = of(player);
        // The capture runs even for a dead player, so the body is tracked through death and the
        // first live tick after it compares against an up-to-date snapshot. put returns null both
        // for a player never seen and for one whose stored body was null, so a non-hollow becoming
        // a hollow is treated as a first sighting.
        Body before = SEEN.put(player, now); // also records the first sighting
        // A dead player is never rooted, but their body is still recorded above.
        if (before == null || !player.isAlive()) {
            // First sighting is a SNAPSHOT, not a change — locking here would freeze a body the
            // player has been wearing all along.
            return;
        }
        if (judge(before, now) != null) {
            // Each detected change starts a fresh root of ROOT_TICKS. How it combines with an
            // active lock is up to lockMovement.
            CombatControlService.lockMovement(player, ROOT_TICKS, "hollow_evolution");
        }
    }
}
