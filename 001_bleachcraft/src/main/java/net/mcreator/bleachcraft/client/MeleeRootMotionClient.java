/*
 * Applies server-sent melee root-motion offsets to the local player once per client tick and
 * confirms each applied batch back to the server. Payloads arriving between ticks are merged in
 * Pending into one summed delta tagged with the newest sequence. The tick handler takes that
 * merged update, moves the player unless riding, sets the ground flag and resets fall distance for
 * vertical updates, then sends the sequence back as an ack. Both accept and flush first run
 * context(), which drops queued motion whenever the connection, player or level object changes.
 */
package net.mcreator.bleachcraft.client;

import net.mcreator.bleachcraft.client.qa.ZanpakutoClientAudit;
import net.mcreator.bleachcraft.network.MeleeRootMotionAckPayload;
import net.mcreator.bleachcraft.network.MeleeRootMotionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MeleeRootMotionClient {
    /**
     * Identity snapshots, compared by reference in context() to notice a new connection, player or
     * level.
     */
    private static Object connection;
    private static Object playerContext;
    private static Object levelContext;
    private static final Pending PENDING = new Pending();

    private MeleeRootMotionClient() {}

    public static void accept(MeleeRootMotionPayload payload) {
        if (context()) PENDING.add(payload);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        flush();
    }

    public static void flush() {
        if (!context()) return;
        MeleeRootMotionPayload update = PENDING.take();
        if (update == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // A passenger's position is left alone and the delta is discarded, not kept for a later
        // tick.
        if (!player.isPassenger()) player.setPos(player.position().add(update.delta()));
        if (update.vertical() && !player.isPassenger()) {
            player.setOnGround(update.grounded());
            player.resetFallDistance();
        }
        ZanpakutoClientAudit.observeRootCorrection();
        // The ack carries the highest sequence merged into this update, so one ack covers every
        // payload summed into it.
        ClientPacketDistributor.sendToServer(new MeleeRootMotionAckPayload(update.sequence()));
    }

    private static boolean context() {
        Minecraft mc = Minecraft.getInstance();
        if (connection != mc.getConnection()) {
            connection = mc.getConnection();
            // A new connection also resets received to 0, so sequences that start again from low
            // numbers are accepted; a player or level change only drops queued motion and keeps
            // the sequence floor.
            PENDING.clear(true);
        }
        if (playerContext != mc.player || levelContext != mc.level) {
            playerContext = mc.player;
            levelContext = mc.level;
            PENDING.clear(false);
        }
        return connection != null && mc.player != null && mc.level != null;
    }

    static final class Pending {
        private long received;
        private MeleeRootMotionPayload pending;

        void add(MeleeRootMotionPayload value) {
            // Duplicate or older sequences and deltas with NaN or infinite length are ignored.
            // Example: after 3 and 5 are merged, a late 4 is dropped.
            if (value.sequence() <= received || !Double.isFinite(value.delta().lengthSqr())) return;
            received = value.sequence();
            // Example: pending (1,0,0) vertical and grounded, then a non-vertical (0,0,2) gives
            // (1,0,2), still vertical and grounded; a vertical payload's own grounded value
            // replaces the pending one.
            Vec3 sum = pending == null ? value.delta() : pending.delta().add(value.delta());
            boolean vertical = value.vertical() || pending != null && pending.vertical();
            boolean grounded = value.vertical() ? value.grounded() : pending != null && pending.grounded();
            pending = new MeleeRootMotionPayload(received, sum, vertical, grounded);
        }

        MeleeRootMotionPayload take() {
            MeleeRootMotionPayload result = pending;
            pending = null;
            return result;
        }

        void clear(boolean newConnection) {
            pending = null;
            if (newConnection) received = 0L;
        }
    }
}
