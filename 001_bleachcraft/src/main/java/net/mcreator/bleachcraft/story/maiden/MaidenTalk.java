package net.mcreator.bleachcraft.story.maiden;

import net.mcreator.bleachcraft.story.core.Dialogues;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Conversations with a Soulweaver placed in the world.
 */
public final class MaidenTalk {

    /** How close the player must be to reach her at all. */
    static final double REACH = 6.0;
    /** How far apart they are allowed to drift once talking has begun. */
    static final double LEASH = 10.0;

    private MaidenTalk() {
    }

    /**
     * Opens the conversation with a placed maiden. A player who is resting,
     * already talking to her, too far away or without a connection is silently
     * not spoken to.
     */
    static void begin(ServerPlayer player, MaidenEntity maiden) {
        // Only placed, live maidens talk here; the resting meeting uses its own dialogue.
        if (player == null || maiden == null || !maiden.placed() || maiden.isRemoved()) return;
        if (MaidenMeeting.resting(player)) return;
        // Avoids reopening the same dialogue, which would restart it from the first node.
        if (talkingTo(player, maiden)) return;
        if (player.distanceTo(maiden) > REACH) return;
        if (player.connection == null) return;
        // She turns to the player before the dialogue opens.
        maiden.face(MaidenRules.yawToward(maiden.getX(), maiden.getZ(), player.getX(), player.getZ()));
        Dialogues.open(player, MaidenRules.PLACED_DIALOGUE, maiden,
                Dialogues.Options.DEFAULT.var("npc", maiden.maiden().id()).leash(LEASH));
    }

    private static boolean talkingTo(ServerPlayer player, Entity maiden) {
        return Dialogues.speaker(player) == maiden;
    }

    public static boolean talking(ServerPlayer player) {
        // Excludes the resting meeting so only placed conversations count.
        return player != null && Dialogues.active(player) && !MaidenMeeting.resting(player);
    }

    /** The placed maiden's id and the current dialogue node, or empty if none. */
    public static String describe(ServerPlayer player) {
        if (player == null) return "";
        if (!(Dialogues.speaker(player) instanceof MaidenEntity maiden) || !maiden.placed()) return "";
        String node = Dialogues.currentNode(player);
        // Example result: "hotaru need".
        return node == null ? "" : maiden.maiden().id() + " " + node;
    }

    static void handle(ServerPlayer player, MaidenActionPayload payload) {
    }

    static void end(ServerPlayer player, boolean notifyClient) {
        Dialogues.close(player, notifyClient);
    }

    static void forget(MaidenEntity maiden) {
        Dialogues.closeFor(maiden);
    }
}
