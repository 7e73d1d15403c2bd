package net.mcreator.bleachcraft.client.evolution.hollow;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveClient;
import net.mcreator.bleachcraft.hollowform.HollowBodyChange;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Watches every player in the client world each tick and starts the evolution transition when a player's
 * {@link HollowBodyChange.Body} changes.
 *
 * A change is followed by a short settle window; once it ends, the change is judged again from the body before the
 * change to the settled one, and the transition is cancelled or started accordingly.
 */
public final class HollowBodyWatcher {

    /** how many ticks a change settles before it is judged again */
    private static final int SETTLE_TICKS = 10;

    private static final class Watch {
        final Player entity;
        HollowBodyChange.Body last;
        HollowBodyChange.Body changingFrom; // non-null while a change is settling
        int settle;

        Watch(Player entity, HollowBodyChange.Body last) {
            this.entity = entity;
            this.last = last;
        }
    }

    private static final Map<Integer, Watch> WATCHES = new HashMap<>();
    private static ClientLevel watchedLevel;

    /** while true, body changes are tracked without starting a transition */
    public static volatile boolean suppressed;

    private HollowBodyWatcher() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Comparing levels by identity clears all watches on a world change or disconnect. This
        // prevents stale entity references from carrying over.
        if (level != watchedLevel) {
            WATCHES.clear(); // the old world's entities are gone
            watchedLevel = level;
        }
        if (level == null) return;

        // drop watches whose player is removed or no longer the entity under that id
        WATCHES.values().removeIf(w -> w.entity.isRemoved() || level.getEntity(w.entity.getId()) != w.entity);

        for (AbstractClientPlayer player : level.players()) {
            HollowBodyChange.Body now = HollowBodyChange.of(player);
            Watch watch = WATCHES.get(player.getId());

            // a first sight (or a different entity under a reused id) only records a baseline
            if (watch == null || watch.entity != player) {
                WATCHES.put(player.getId(), new Watch(player, now));
                continue;
            }

            if (watch.changingFrom == null) {
                // A null body on either side is never treated as a change; it just becomes the new
                // baseline.
                if (now == null || watch.last == null || now.equals(watch.last)) {
                    watch.last = now;
                    continue;
                }
                // only changes that judge() accepts start a transition; the rest just advance the baseline
                if (!suppressed && HollowBodyChange.judge(watch.last, now) != null) {
                    HollowEvolveClient.start(player, watch.last);
                }
                watch.changingFrom = watch.last;
                watch.settle = SETTLE_TICKS;
                watch.last = now;
                continue;
            }

            // settling: keep following the body until the window ends
            watch.last = now;
            // The window is SETTLE_TICKS ticks. The change is judged on the tick the counter
            // reaches 0.
            if (--watch.settle > 0) continue;
            // judge the whole change from the body before it to the settled one
            if (HollowBodyChange.judge(watch.changingFrom, now) == null) {
                HollowEvolveClient.cancel(player.getId());
            } else if (!suppressed && !HollowEvolveClient.active(player)) {
                HollowEvolveClient.start(player, watch.changingFrom);
            }
            watch.changingFrom = null;
        }
    }

    /** true while the local player is mid-transition or has a body change settling */
    public static boolean busy() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return false;
        Watch watch = WATCHES.get(minecraft.player.getId());
        return (watch != null && watch.changingFrom != null)
                || HollowEvolveClient.active(minecraft.player);
    }
}
