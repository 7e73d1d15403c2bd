package net.mcreator.bleachcraft.client.hollowform;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.vfx.TiburonMovesClient;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public final class HollowFormClient {
    public record Action(String clip, long startTick, int ticks) {
    }

    private static final Map<Integer, Action> ACTIONS = new HashMap<>();

    private HollowFormClient() {
    }

    /**
     * Replaces any earlier action for this entity id, so only the latest clip per player is kept.
     * A null or empty clip is stored as null, and ticks is clamped to at least 1, so ticks 0 or -5
     * become 1.
     */
    public static void play(int playerId, String clip, long startTick, int ticks) {
        ACTIONS.put(playerId, new Action(clip != null && !clip.isEmpty() ? clip : null, startTick, Math.max(1, ticks)));
        waterVastoSwing(playerId, clip, startTick);
    }

    /**
     * For a player in the Water Vasto form, the melee clips {@code melee_1} to {@code melee_4}
     * also start the matching tiburon swing. The clip stored above is kept either way.
     * No-op for other forms and clips.
     */
    private static void waterVastoSwing(int playerId, String clip, long startTick) {
        // Exactly seven characters starting with "melee_", so "melee_10" or "melee_" never reach
        // the digit check.
        if (clip == null || clip.length() != "melee_1".length() || !clip.startsWith("melee_")) return;
        char n = clip.charAt(clip.length() - 1);
        if (n < '1' || n > '4') return;
        ClientLevel level = Minecraft.getInstance().level;
        // The entity may not be loaded on this client, or may not be a player; the swing is then
        // skipped and only the stored action remains.
        if (level == null || !(level.getEntity(playerId) instanceof Player player)) return;
        if (HollowForms.resolve(player) != HollowForm.VASTO_WATER) return;
        TiburonMovesClient.swing(player.getUUID(), "tiburon_melee_" + n, startTick, 0.8);
    }

    /**
     * Null when nothing was played for this id since the last clear.
     */
    public static Action action(int playerId) {
        return ACTIONS.get(playerId);
    }

    public static void clear() {
        ACTIONS.clear();
    }
}
