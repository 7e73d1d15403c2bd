/*
 * Holds client-side state, per holder, for a sword changing from one stage stack to another or
 * burning away to nothing, and tells renderers each frame how to draw the held item and its
 * companion. accept turns a network payload into either a Transition or an Away, with the start
 * time adjusted by LateClipClock. frame then picks the roles and a 0..1 front. Both maps are
 * concurrent, and entries are removed lazily when they are read after their end or when they lie
 * too far ahead.
 */
package net.mcreator.bleachcraft.client.zanpakuto;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.network.LateClipClock;
import net.mcreator.bleachcraft.network.ZanpakutoStageDissolvePayload;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;

public final class ZanpakutoStageDissolveClient {

    public enum Role {
        SOLID,

        HIDDEN,

        BURN,

        FORM
    }

    /**
     * Both stacks are copied so later changes to the caller's stacks cannot alter the animation;
     * the duration is at least 1.
     */
    public record Transition(ItemStack from, ItemStack to, long start, int duration) {
        public Transition {                       // compact constructor
            from = Objects.requireNonNull(from).copy();
            to = Objects.requireNonNull(to).copy();
            duration = Math.max(1, duration);
        }

        public long end() {
            return start + (long) duration;
        }
    }

    public record Frame(Role held, ItemStack companion, Role companionRole, float front) {}

    private static final Map<UUID, Transition> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Ticks the item stays hidden after its burn front reaches 1; e.g. start 100 and length 20 end
     * at 132.
     */
    static final double AWAY_HOLD = 12.0;

    public record Away(double start, double length) {
        double end() {
            return start + length + AWAY_HOLD;
        }
    }

    private static final Map<UUID, Away> AWAY = new ConcurrentHashMap<>();

    private ZanpakutoStageDissolveClient() {}

    public static void accept(ZanpakutoStageDissolvePayload payload) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (payload == null || payload.holder() == null || level == null) return;
        // Maps the payload's start onto this client's clock. A payload whose window has already
        // closed only clears old state.
        long start = LateClipClock.scheduledStart(level.getGameTime(), payload.start());
        if (level.getGameTime() >= start + payload.duration()) {
            clear(payload.holder());
            return;
        }
        // An empty target stack means the sword is going away rather than changing stage.
        if (payload.to().isEmpty()) {
            burnAway(payload.holder(), start, payload.duration());
            return;
        }
        start(payload.holder(), payload.from(), payload.to(), start, payload.duration());
    }

    public static void start(UUID holder, ItemStack from, ItemStack to, long startGameTime, int durationTicks) {
        // Null or empty stacks are ignored, and any existing transition for the holder is left in
        // place.
        if (holder == null || from == null || to == null || from.isEmpty() || to.isEmpty()) return;
        ACTIVE.put(holder, new Transition(from, to, startGameTime, durationTicks));
    }

    public static void clear(UUID holder) {
        if (holder == null) return;
        ACTIVE.remove(holder);
        AWAY.remove(holder);
    }

    public static void burnAway(UUID holder, double startGameTime, double lengthTicks) {
        if (holder == null || lengthTicks <= 0.0) return;
        AWAY.put(holder, new Away(startGameTime, lengthTicks));
    }

    public static void clearAll() {
        ACTIVE.clear();
        AWAY.clear();
    }

    public static Transition transition(UUID holder, double gameTime) {
        if (holder == null) return null;
        Transition t = ACTIVE.get(holder);
        if (t == null) return null;
        // drop finished transitions and ones scheduled implausibly far ahead
        if (gameTime >= t.end() || t.start() - gameTime > 601.0) {
            // The two-argument remove drops only this exact entry, so a newer transition put
            // meanwhile survives.
            ACTIVE.remove(holder, t);
            return null;
        }
        return t;
    }

    public static boolean active(UUID holder, double gameTime) {
        return transition(holder, gameTime) != null;
    }

    /**
     * A burn-away takes priority over a transition. Returns null when the held item needs no
     * special drawing.
     */
    public static Frame frame(UUID holder, ItemStack held, double gameTime) {
        Away away = holder == null ? null : AWAY.get(holder);
        if (away != null) {
            // Expired or far-future burns are discarded, and the transition path is tried instead.
            if (gameTime >= away.end() || away.start() - gameTime > 800.0) {
                AWAY.remove(holder, away);
            } else if (held != null && !held.isEmpty() && gameTime >= away.start()) {
                float front = (float) Math.clamp((gameTime - away.start()) / away.length(), 0.0, 1.0);
                return new Frame(Role.BURN, ItemStack.EMPTY, Role.HIDDEN, front);
            }
        }
        Transition t = transition(holder, gameTime);
        if (t == null || held == null || held.isEmpty()) return null;
        int toMatch = match(held, t.to());
        int fromMatch = match(held, t.from());
        if (toMatch == 0 && fromMatch == 0) return null;
        // Ties go to the new stage; e.g. if held matches to exactly (2) and from only by item (1),
        // held is treated as the new form.
        boolean heldIsNew = toMatch >= fromMatch;
        // Before the start, the new sword is hidden and the old one is drawn solid in its place.
        if (gameTime < t.start()) {
            return heldIsNew ? new Frame(Role.HIDDEN, t.from(), Role.SOLID, 0.0f) : null;
        }
        float front = (float) Math.clamp((gameTime - t.start()) / (double) t.duration(), 0.0, 1.0);
        // One stack forms while the other burns, and both use the same front.
        return heldIsNew
                ? new Frame(Role.FORM, t.from(), Role.BURN, front)
                : new Frame(Role.BURN, t.to(), Role.FORM, front);
    }

    /**
     * Scores 2 for the same item with the same components, and 1 for the same item when the sword
     * is not custom or the tiers are equal; otherwise 0. This lets frame tell the stages apart
     * when both share an item.
     */
    static int match(ItemStack held, ItemStack sword) {
        if (ItemStack.isSameItemSameComponents(held, sword)) return 2;
        if (held.getItem() != sword.getItem()) return 0;
        boolean custom = CustomZanpakutoData.isCustomItem(sword)
                || CustomZanpakutoData.isCustomEncoded(sword);
        if (!custom) return 1;
        return Objects.equals(CustomZanpakutoData.getTier(held), CustomZanpakutoData.getTier(sword)) ? 1 : 0;
    }
}
