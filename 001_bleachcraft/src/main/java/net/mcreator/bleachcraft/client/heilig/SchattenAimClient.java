/*
 * Runs one client-side aim preview at a time for a hotbar slot, all in static state. press records
 * the slot, start time and show tick and resolves the aim; tick re-resolves it while the slot is
 * held; release or cancel stamps a hide tick. release sends the slot-use payload when the hold was
 * shorter than 0.15 seconds or the latest resolution is castable. view blends the previous and
 * current resolutions into a renderable arrow pose. A slot of -1 means idle, and a NaN hideTick
 * means the slot is still held.
 */
package net.mcreator.bleachcraft.client.heilig;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.quincy.SchattenMath;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.hotbar.BattleHotbarClientState;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;

// Client-side aim preview for the Schatten hotbar move: pressing the slot shows the
// aim, releasing sends the slot use to the server.
public final class SchattenAimClient {
    /**
     * Holds slot numbers 1 to 9, which is why holding compares it with index + 1.
     */
    private static int slot = -1;
    private static long pressNanos;
    private static double showTick = Double.NaN;
    private static double hideTick = Double.NaN;
    /**
     * The level captured at press; tick and view drop the preview once the client level differs.
     */
    private static ClientLevel level;
    private static SchattenMath.Resolution current;
    private static SchattenMath.Resolution previous;
    private static Vec3 feet;
    private static Vec3 previousFeet;
    private static SchattenVfxObject object = new SchattenVfxObject();

    private SchattenAimClient() {
    }

    public static boolean isAimSlot(LocalPlayer player, int slot1to9) {
        if (player == null || !BattleHotbarSlots.isBasicSlot(slot1to9))
            return false;
        var variables = BleachcraftModVariables.get(player);
        if (variables == null)
            return false;
        String id = moveLabel(variables, slot1to9);
        // Strips a namespace prefix, so "x:schatten" becomes "schatten"; a colon in last place
        // leaves the id unchanged.
        int colon = id.indexOf(':');
        if (colon >= 0 && colon < id.length() - 1)
            id = id.substring(colon + 1);
        // Also requires the slot's cooldown to be over and held items not to be hidden for this
        // player.
        return "schatten".equals(id)
                && BattleHotbarClientState.remainingTicks(slot1to9) <= 0
                && !SchattenClient.hidesHeldItems(player.getId());
    }

    public static void press(LocalPlayer player, int slot1to9) {
        Minecraft mc = Minecraft.getInstance();
        if (player == null || mc.level == null)
            return;
        SchattenClient.ensureRenderHooks();
        slot = slot1to9;
        pressNanos = System.nanoTime();
        level = mc.level;
        // Includes the partial tick so the show fade starts between ticks rather than snapping to
        // one.
        showTick = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        hideTick = Double.NaN;
        // A new VFX object per press, so the new preview shares no render state with the last one.
        object = new SchattenVfxObject();
        previous = null;
        current = null;
        resolve(player);
    }

    public static boolean holding(int index) {
        // Takes a zero-based index and is false once release or cancel has set hideTick.
        return slot == index + 1 && Double.isNaN(hideTick);
    }

    public static void release() {
        // Ignores a release with no active slot or one already hidden, so one press sends at most
        // one payload.
        if (slot < 0 || !Double.isNaN(hideTick))
            return;
        Minecraft mc = Minecraft.getInstance();
        // Resolves once more before deciding, so castable reflects the aim at the moment of
        // release.
        double heldSeconds = (System.nanoTime() - pressNanos) / 1_000_000_000.0D;
        if (mc.player != null)
            resolve(mc.player);
        // a short tap casts regardless of the aim result
        boolean tap = heldSeconds < 0.15;
        if (tap || current != null && current.castable())
            ClientPacketDistributor.sendToServer(new BattleHotbarUseSlotPayload(slot));
        hide(mc);
    }

    public static void cancel() {
        if (slot < 0)
            return;
        hide(Minecraft.getInstance());
    }

    private static void hide(Minecraft mc) {
        // Without a level there is no clock to fade against, so the state is reset at once.
        hideTick = mc.level == null ? Double.NaN
                : mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (mc.level == null)
            reset();
    }

    private static void reset() {
        slot = -1;
        hideTick = Double.NaN;
        showTick = Double.NaN;
        previous = null;
        current = null;
        previousFeet = null;
        feet = null;
        level = null;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (slot < 0)
            return;
        if (mc.level == null || mc.player == null || mc.level != level) {
            reset();
            return;
        }
        if (!Double.isNaN(hideTick)) {
            // Keeps the preview for the hide animation, AIM_HIDE seconds at 20 ticks per second
            // plus one tick, then resets.
            if (mc.level.getGameTime() - hideTick > SchattenTimeline.AIM_HIDE.seconds() * 20.0D + 1.0D)
                reset();
            return;
        }
        resolve(mc.player);
    }

    private static void resolve(net.minecraft.client.player.LocalPlayer player) {
        // Shifts current into previous so view can interpolate across the last tick.
        previous = current;
        previousFeet = feet;
        current = SchattenMath.resolve(player.level(), player, ShoulderAim.look(player, 1.0F));
        feet = player.position();
        // On the first resolve both slots hold the same result, so the first frame does not blend
        // from nothing.
        if (previous == null)
            previous = current;
        if (previousFeet == null)
            previousFeet = feet;
    }

    public static View view() {
        Minecraft mc = Minecraft.getInstance();
        if (slot < 0 || current == null || mc.level == null || mc.level != level || mc.player == null)
            return null;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 origin = mc.player.getPosition(partial);
        // Blends destinations only when the kind is unchanged; a kind switch snaps to the new
        // target.
        Vec3 to = previous != null && previous.destination() != null && previous.kind() == current.kind()
                ? previous.destination().lerp(current.destination(), partial) : current.destination();
        if (to == null || !to.isFinite())
            return null;
        double dx = to.x - origin.x;
        double dz = to.z - origin.z;
        double dy = to.y - origin.y;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double pitch = SchattenMath.aimPitch(dy, horizontal);
        double length = Math.sqrt(horizontal * horizontal + dy * dy);
        // A target straight above or below gives no horizontal direction, so yaw falls back to the
        // player's facing.
        float yaw = horizontal < 0.0001 ? (float) Math.toRadians(180.0F - mc.player.getYRot())
                : (float) Math.atan2(-dx, -dz);
        Quaternionf rotation = new Quaternionf()
                .rotateY(yaw)
                .rotateX((float) pitch);
        // Lifts the origin 0.03 blocks and converts the length to pixels at 16 per block; a
        // 2-block reach gives 32.
        return new View(object, origin.add(0.0, 0.03, 0.0),
                rotation, length * 16.0, current.kind(), showTick, hideTick);
    }

    private static String moveLabel(net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables variables,
            int slot1to9) {
        String raw = switch (slot1to9) {
            case 1 -> variables.Move1;
            case 2 -> variables.Move2;
            case 3 -> variables.Move3;
            case 4 -> variables.Move4;
            case 5 -> variables.Move5;
            default -> "";
        };
        // Removes quotes, trims and lowercases, so " \"Schatten\" " becomes "schatten"; null
        // becomes "".
        return raw == null ? "" : raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    public record View(
            SchattenVfxObject object,
            Vec3 origin,
            Quaternionf rotation,
            double lengthPx,
            SchattenMath.Kind kind,
            double showTick,
            double hideTick
    ) {
    }
}
