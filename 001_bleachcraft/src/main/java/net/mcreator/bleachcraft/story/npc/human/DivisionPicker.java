package net.mcreator.bleachcraft.story.npc.human;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.network.DivisionPickerOpenPayload;
import net.mcreator.bleachcraft.progression.GoteiDivisions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The division picker the recruiter's talk hands a player.
 *
 * <p>Opening it is a server decision. A pick only counts while the player stands next to the
 * recruiter who offered it. The division id a client sends is never trusted on its own: it is
 * only accepted together with the token of a choice this server already offered.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class DivisionPicker {
    /** How close the player must stay to the recruiter for a pick to count. */
    public static final double REACH = 12.0;

    /** The pick a player was offered: its token, and who offered it. */
    record Pending(int token, int speakerId) {}

    /**
     * Keyed by player, so a newer offer replaces an older one and the older token stops matching.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger(1);

    private DivisionPicker() {}

    /** Offers {@code player} the picker under {@code speaker}'s hand. */
    public static Opened open(ServerPlayer player, @Nullable Entity speaker) {
        if (player == null || player.connection == null || player.hasDisconnected())
            return Opened.FAILED;
        if (!GoteiDivisions.mayChoose(player)) return Opened.NOT_ALLOWED;
        // Tokens start at 1 and only grow, so a stale answer from an earlier picker never matches
        // the current offer.
        int token = NEXT_TOKEN.getAndIncrement();
        // Speaker id 0 stands for "no speaker"; such a pick can never be near a recruiter, so it
        // can only be cancelled or ignored.
        PENDING.put(player.getUUID(), new Pending(token, speaker == null ? 0 : speaker.getId()));
        PacketDistributor.sendToPlayer(player, new DivisionPickerOpenPayload(token));
        return Opened.OPENED;
    }

    /** Classifies an answer against the pending offer. */
    static Decision decide(@Nullable Pending pending, int token, int division, boolean recruiterNear) {
        // Token is checked before the division, so a forged division without the offered token is
        // always ignored.
        if (pending == null || pending.token() != token) return Decision.IGNORE;
        // Division 0 is the client's cancel; it is tested before validity, so it is never treated
        // as an invalid pick.
        if (division == 0) return Decision.CANCEL;
        if (!GoteiDivisions.valid(division)) return Decision.IGNORE;
        return recruiterNear ? Decision.JOIN : Decision.AWAY;
    }

    /** The outcome of a player's answer. */
    public enum Decision { IGNORE, CANCEL, AWAY, JOIN }

    /** How an open attempt went. */
    public enum Opened { OPENED, NOT_ALLOWED, FAILED }

    /** Applies a player's answer. Ignored unless it matches the open request exactly. */
    public static void choose(ServerPlayer player, int token, int division) {
        UUID id = player.getUUID();
        Pending pending = PENDING.get(id);
        // A mismatched answer leaves the pending offer in place, so the real picker can still be
        // answered.
        if (pending == null || pending.token() != token) return;
        // Two-argument remove only drops this exact offer, so an offer made meanwhile by another
        // open() survives; each token is used at most once.
        PENDING.remove(id, pending);
        var speaker = pending.speakerId() == 0 ? null : player.level().getEntity(pending.speakerId());
        // A dead, unloaded or out-of-reach recruiter makes the pick AWAY; 12 blocks is the limit,
        // inclusive.
        boolean near = speaker != null && speaker.isAlive() && player.distanceTo(speaker) <= REACH;
        switch (decide(pending, token, division, near)) {
            // Cancelling reopens the recruiter's talk at "later" if she is still near.
            case CANCEL -> {
                if (near) Dialogues.open(player, "gotei_recruiter", speaker,
                        Dialogues.Options.DEFAULT.startAt("later"));
            }
            // A failed join reopens the talk from the start.
            case JOIN -> {
                if (GoteiDivisions.join(player, division))
                    Dialogues.open(player, "gotei_recruiter", speaker,
                            Dialogues.Options.DEFAULT.startAt("joined_" + division));
                else Dialogues.open(player, "gotei_recruiter", speaker);
            }
            // Too far from the recruiter, or an invalid pick: nothing happens.
            case AWAY, IGNORE -> {}
        }
    }

    /** True while this player still has an open pick to answer. */
    public static boolean pending(ServerPlayer player) {
        return player != null && PENDING.containsKey(player.getUUID());
    }

    // A pending pick is dropped on logout or dimension change.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }
}
