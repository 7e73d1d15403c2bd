/*
 * Holds one character's order board: offers keyed by quest id, the time the next offer may be
 * issued, and the latest completion report. Reads are public and mutators package-private, so only
 * this package changes a board. encode writes everything, with the owning character's UUID, into
 * an NBT tag. decode rebuilds a board from that tag, or returns an empty one when the tag's
 * version or character does not match.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jspecify.annotations.Nullable;

/**
 * The board: the posted offers, the next issue time, and the last report.
 */
public final class OrderBoard {
    /** Bump when the snapshot layout changes. */
    public static final int VERSION = 1;

    /**
     * One posting on the board. {@code sender} is optional and empty when nobody is named.
     */
    public record Offer(String questId, String key, String dimension, int x, int z, String biome,
                        long arrivedAt, long expiresAt, String sender) {

        /**
         * A null sender becomes empty, which toTag then leaves out of the tag.
         */
        public Offer {
            sender = sender == null ? "" : sender;
        }

        /** A posting without a sender. */
        public Offer(String questId, String key, String dimension, int x, int z, String biome,
                     long arrivedAt, long expiresAt) {
            this(questId, key, dimension, x, z, biome, arrivedAt, expiresAt, "");
        }

        /**
         * Sender is written only when present. fromTag reads a missing Sender back as empty, so
         * both forms decode to the same offer.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Quest", questId);
            tag.putString("Key", key);
            tag.putString("Dim", dimension);
            tag.putInt("X", x);
            tag.putInt("Z", z);
            tag.putString("Biome", biome);
            tag.putLong("Arrived", arrivedAt);
            tag.putLong("Expires", expiresAt);
            if (!sender.isEmpty()) {
                tag.putString("Sender", sender);
            }
            return tag;
        }

        static Offer fromTag(CompoundTag tag) {
            return new Offer(tag.getStringOr("Quest", ""), tag.getStringOr("Key", ""),
                    tag.getStringOr("Dim", ""), tag.getIntOr("X", 0), tag.getIntOr("Z", 0),
                    tag.getStringOr("Biome", ""), tag.getLongOr("Arrived", 0L),
                    tag.getLongOr("Expires", 0L), tag.getStringOr("Sender", ""));
        }
    }

    /** The last finished order, waiting for the player to see it. */
    public record Report(int seq, String questId, long souls, int standing) {
        public static final Report NONE = new Report(0, "", 0L, 0);
    }

    private final List<Offer> offers = new ArrayList<>();
    private long nextIssueAt;
    private Report report = Report.NONE;

    public List<Offer> offers() {
        return Collections.unmodifiableList(offers);
    }

    /**
     * Linear scan. Because add replaces, at most one offer exists per quest id, so the first match
     * is the only one.
     */
    public @Nullable Offer offer(String questId) {
        for (Offer offer : offers) {
            if (offer.questId().equals(questId)) {
                return offer;
            }
        }
        return null;
    }

    /** Adds an offer, replacing any with the same quest id. */
    void add(Offer offer) {
        // Removing first keeps quest ids unique. The replacement goes to the end, so a re-posted
        // offer loses its old position.
        offers.removeIf(o -> o.questId().equals(offer.questId()));
        offers.add(offer);
    }

    boolean remove(String questId) {
        return offers.removeIf(o -> o.questId().equals(questId));
    }

    /**
     * Resets the offers and the issue time but keeps the report and its sequence number.
     */
    void clear() {
        offers.clear();
        nextIssueAt = 0L;
    }

    public long nextIssueAt() {
        return nextIssueAt;
    }

    void setNextIssueAt(long at) {
        nextIssueAt = at;
    }

    public Report report() {
        return report;
    }

    /**
     * For example, a report with seq 3 is replaced by one with seq 4, so the change shows even
     * when quest and amounts are the same as before.
     */
    void setReport(String questId, long souls, int standing) {
        // Each new report gets the next sequence number.
        report = new Report(report.seq() + 1, questId, souls, standing);
    }

    public CompoundTag encode(@Nullable UUID character) {
        CompoundTag root = new CompoundTag();
        root.putInt("Version", VERSION);
        // A null character is stored as an empty string, which decode matches only against a null
        // active character.
        root.putString("Character", character == null ? "" : character.toString());
        ListTag all = new ListTag();
        for (Offer offer : offers) {
            all.add(offer.toTag());
        }
        root.put("Offers", all);
        root.putLong("NextIssue", nextIssueAt);
        root.putInt("ReportSeq", report.seq());
        root.putString("ReportQuest", report.questId());
        root.putLong("ReportSouls", report.souls());
        root.putInt("ReportStanding", report.standing());
        return root;
    }

    /**
     * Decode, or come back EMPTY when the data is missing, of another version, or saved for another
     * character.
     */
    public static OrderBoard decode(@Nullable CompoundTag root, @Nullable UUID activeCharacter) {
        OrderBoard board = new OrderBoard();
        // The fresh board has no offers, next issue time 0, and Report.NONE.
        if (root == null || root.isEmpty() || root.getIntOr("Version", 0) != VERSION) {
            return board;
        }
        String active = activeCharacter == null ? "" : activeCharacter.toString();
        // A tag saved for one UUID but loaded with another UUID, or with null, gives the empty
        // board.
        if (!root.getStringOr("Character", "").equals(active)) {
            return board;
        }
        ListTag all = root.getListOrEmpty("Offers");
        for (int i = 0; i < all.size(); i++) {
            Offer offer = Offer.fromTag(all.getCompoundOrEmpty(i));
            // Entries without a quest id are skipped. Duplicate ids collapse through add, and the
            // later entry wins.
            if (!offer.questId().isEmpty()) {
                board.add(offer);
            }
        }
        board.nextIssueAt = root.getLongOr("NextIssue", 0L);
        board.report = new Report(root.getIntOr("ReportSeq", 0), root.getStringOr("ReportQuest", ""),
                root.getLongOr("ReportSouls", 0L), root.getIntOr("ReportStanding", 0));
        return board;
    }
}
