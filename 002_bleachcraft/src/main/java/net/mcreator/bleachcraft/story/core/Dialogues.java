package net.mcreator.bleachcraft.story.core;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The runtime of the dialogue engine: open a {@link DialogueDefinition} for a player,
 * tell the client the whole segment to render, reply when they click, tear it down when
 * they stray.
 *
 * <p><b>One conversation per player.</b> Opening one replaces whatever is on screen,
 * unless the conversation on screen was opened with {@link Options#lock()}.
 *
 * <p>A choice whose step fails ends the conversation; the failure shows in the log.
 *
 * <p><b>Range.</b> Sessions carry a leash: walk too far from the speaker (or out of the
 * dimension) and the client's close is ordered.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Dialogues {

    private Dialogues() {}

    /**
     * An in-flight conversation.
     */
    private static final class Session {
        final DialogueDefinition definition;
        final Entity speaker;
        final String speakerNpc;
        final Options options;
        DialogueEngine.Segment segment;
        int token;
        boolean replying;

        Session(DialogueDefinition definition, Entity speaker, String speakerNpc,
                Options options, DialogueEngine.Segment segment) {
            this.definition = definition;
            this.speaker = speaker;
            this.speakerNpc = speakerNpc;
            this.options = options;
            this.segment = segment;
        }
    }

    /**
     * How a dialogue is started. Everything past the dialogue id is optional, and named
     * so a call reads like a sentence rather than a row of nulls:
     * {@code Options.DEFAULT.lock().startAt("gift_thanks").var("amount", "3")}.
     *
     * <p>{@code vars} are substituted into the text.
     * {@code leash} <= 0 means "never walk away"; a locked conversation always has that.
     */
    public record Options(
            @Nullable String startAt,
            Map<String, String> vars,
            double leash,
            @Nullable Host host,
            boolean locked) {

        public static final Options DEFAULT = new Options(null, Map.of(), 10.0, null, false);

        public Options {
            // The map is copied, so later edits by the caller do not reach the options. Map.copyOf
            // throws on a null name or value, so var("x", null) fails here.
            vars = vars == null ? Map.of() : Map.copyOf(vars);
            // A lock pins the leash to 0 even when the leash is set afterwards.
            // Options.DEFAULT.lock().leash(5) still has leash 0, because locked stays true.
            leash = locked ? 0 : leash;
        }

        /** Start at a named node instead of walking the entry branches. */
        public Options startAt(@Nullable String node) {
            return new Options(node, vars, leash, host, locked);
        }

        public Options var(String name, String value) {
            Map<String, String> next = new LinkedHashMap<>(vars);
            next.put(name, value);
            return new Options(startAt, next, leash, host, locked);
        }

        public Options leash(double blocks) {
            return new Options(startAt, vars, blocks, host, locked);
        }

        public Options host(@Nullable Host host) {
            return new Options(startAt, vars, leash, host, locked);
        }

        public Options lock() {
            return new Options(startAt, vars, 0, host, true);
        }
    }

    /**
     * Whether a live lock allows an end arriving this way.
     *
     * <p>This is the one place that policy is written, for both call sites
     * ({@link #open} refusing to replace, {@link #close} refusing to let go): a locked
     * conversation ends when it finishes, when the character has left, when
     * the speaker is gone, or when it is replaced from within its own reply.
     */
    static boolean mayEnd(boolean locked, boolean replying, EndReason reason) {
        // An unlocked conversation yields to every end. A locked one ignores CLOSED and gives way
        // to REPLACED only while it is replying.
        if (!locked) return true;
        return switch (reason) {
            case FINISHED, LEFT, GONE -> true;
            case CLOSED -> false;
            case REPLACED -> replying;
        };
    }

    /** How a conversation ended, as told to its {@link Host}. */
    public enum EndReason {
        FINISHED,
        CLOSED,
        REPLACED,
        LEFT,
        GONE,
    }

    /**
     * Who started a conversation and wants to know when it ends, without the opener
     * keeping its own side table keyed by player and dialogue id.
     */
    public interface Host {
        /** The conversation is no longer on screen; {@code reason} says how it ended. */
        default void ended(ServerPlayer player, String dialogueId, EndReason reason) {}
    }

    /** At most one conversation per player. */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Tokens count up so a reply for a replaced conversation cannot land in the new one. */
    private static int nextToken = 2_000_000;

    public static final double DEFAULT_LEASH = 10.0;

    // -- Opening --

    public static boolean open(ServerPlayer player, String dialogueId, @Nullable Entity speaker) {
        return open(player, dialogueId, speaker, Options.DEFAULT);
    }

    /**
     * Start a conversation (replacing any the player is in), or do nothing.
     *
     * <p>Returns {@code false} when there is nothing to say here: no such dialogue,
     * every entry branch's conditions refuse, or a locked conversation is on screen.
     */
    public static boolean open(ServerPlayer player, String dialogueId,
            @Nullable Entity speaker, @Nullable Options givenOptions) {
        // Nothing opens for a player without a live connection.
        if (player == null || player.connection == null || player.hasDisconnected()) return false;

        DialogueDefinition definition = DialogueRegistry.get(dialogueId);
        if (definition == null) {
            // loud hook: the logs must name what is missing
            StoryLog.LOGGER.warn("No dialogue '{}' (loaded: {})", dialogueId, DialogueRegistry.ids());
            return false;
        }
        Options options = givenOptions == null ? Options.DEFAULT : givenOptions;
        String speakerNpc = npcOf(speaker, options);
        DialogueContext ctx = context(player, definition, speaker, speakerNpc, options);

        String start = DialogueEngine.entry(definition, ctx, options.startAt());
        if (start == null) {
            StoryLog.LOGGER.debug("Dialogue {}: no entry holds for {}",
                    definition.id(), player.getGameProfile().name());
            return false;
        }
        Session held = SESSIONS.get(player.getUUID());
        // The lock check runs only after an entry is found. A locked session yields only while its
        // own reply is running, which lets a choice's action open the next dialogue.
        if (held != null && !mayEnd(held.options.locked(), held.replying, EndReason.REPLACED)) {
            StoryLog.LOGGER.debug("Dialogue {} refused: {} is locked",
                    definition.id(), held.definition.id());
            return false;
        }
        // The segment is built while the old session is still in place, so a throw from build
        // leaves the old conversation on screen.
        DialogueEngine.Segment segment = DialogueEngine.build(definition, start, ctx);

        // The old session leaves the map before its host hears REPLACED, so a host that reopens a
        // dialogue from ended() starts from an empty slot.
        Session old = SESSIONS.remove(player.getUUID());
        if (old != null) tellHost(player, old, EndReason.REPLACED);
        Session session = new Session(definition, speaker, speakerNpc, options, segment);
        SESSIONS.put(player.getUUID(), session);
        send(player, session, ctx);
        return true;
    }

    // -- Closing --

    /**
     * Force a conversation shut: toss the session and, when {@code tellClient}, order
     * the client to hide the panel.
     *
     * <p>A live {@link Options#lock()} holds against this close.
     */
    public static void close(ServerPlayer player, boolean tellClient) {
        // A null player yields no session, and end() then returns at once.
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        if (session != null && !mayEnd(session.options.locked(), session.replying, EndReason.CLOSED)) {
            return;  // the lock holds
        }
        end(player, tellClient, EndReason.CLOSED);
    }

    // -- Queries --

    /** Is a locked conversation on screen? */
    public static boolean locked(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session != null && session.options.locked();
    }

    public static boolean active(ServerPlayer player) {
        return player != null && SESSIONS.containsKey(player.getUUID());
    }

    /** The id of the dialogue on screen, or null. */
    public static @Nullable String dialogueId(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.definition.id();
    }

    /** The first node of the segment on screen, or null. */
    public static @Nullable String currentNode(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.segment.first().id();
    }

    /** Whom the conversation is with, or null. */
    public static @Nullable Entity speaker(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.speaker;
    }

    /**
     * The dialogue id and the first node of the segment on screen as one line, or "".
     */
    public static String describe(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? "" : session.definition.id() + " " + session.segment.first().id();
    }

    /**
     * Close every conversation with this speaker. Sessions of players no longer online
     * are dropped without notifying their host.
     */
    public static void closeFor(Entity speaker) {
        if (speaker == null || speaker.level().getServer() == null) return;
        // Walks a snapshot, because end() removes entries from SESSIONS during the loop.
        for (Map.Entry<UUID, Session> entry : new java.util.ArrayList<>(SESSIONS.entrySet())) {
            // The speaker is matched by identity, so only this exact entity instance counts.
            if (entry.getValue().speaker != speaker) continue;
            ServerPlayer player = speaker.level().getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) end(player, true, EndReason.GONE);
            else SESSIONS.remove(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Answer whatever is on screen with choice {@code which}, wrapped into the range
     * of offered choices.
     */
    public static boolean qaReply(ServerPlayer player, int which) {
        return qaReply(player, which, null);
    }

    /**
     * As {@link #qaReply(ServerPlayer, int)}, but when one of the offered choices carries
     * an action mentioning {@code correctMarker}, pick the first such one instead of raw
     * position. Without a marker, a choice that adds a {@code .correct} counter is preferred.
     */
    public static boolean qaReply(ServerPlayer player, int which, @Nullable String correctMarker) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return false;
        int offered = session.segment.choices().size();
        // The pick wraps into the offered range. With 3 offered, which = 4 gives 1 and which = -1
        // gives 2. With none offered the pick is 0.
        int qaChoice = offered == 0 ? 0 : Math.floorMod(which, offered);
        if (offered > 0 && !session.segment.nodes().isEmpty()) {
            DialogueDefinition.Node node = session.segment.nodes().getLast();
            for (int i = 0; i < offered; i++) {
                // The segment's choices are indexes into the last node's full choice list. An
                // index outside that list is skipped, not trusted.
                int global = session.segment.choices().get(i);
                if (global < 0 || global >= node.choices().size()) continue;
                com.google.gson.JsonElement act = node.choices().get(global).actions();
                boolean isMeant = act != null && (correctMarker != null
                        ? act.toString().contains(correctMarker)
                        // Without a marker, the correct choice is the one that adds a
                        // ".correct" counter; a node without one falls back to position.
                        : act.toString().contains("add_counter")
                            && act.toString().contains(".correct"));
                // qaChoice is the position among the offered choices, not the global index. The
                // first match wins.
                if (isMeant) { qaChoice = i; break; }
            }
        }
        reply(player, session.token, qaChoice);
        return true;
    }

    // -- Replying --

    /**
     * Answer: run the picked choice's actions, then either open the follow-up segment or,
     * when there is none, let the conversation end.
     */
    static void reply(ServerPlayer player, int token, int which) {
        Session session = SESSIONS.get(player.getUUID());
        // The token is rechecked on every click. send() renews it for each segment, so a late
        // click on an earlier segment of the same conversation is also dropped.
        if (session == null || session.token != token) return; // replaced while the packet flew

        DialogueContext ctx = context(player, session.definition, session.speaker,
                session.speakerNpc, session.options);

        String next;
        // The flag marks the window in which this session's own actions may replace it despite a
        // lock. The finally clears it even when a step throws.
        session.replying = true;
        try {
            next = DialogueEngine.complete(session.definition, session.segment, which, ctx);
        } catch (RuntimeException failure) {
            // A failing step ends the conversation.
            StoryLog.LOGGER.warn("Dialogue {} failed at {}",
                    session.definition.id(), session.segment.first().id(), failure);
            next = null;
        } finally {
            session.replying = false;
        }

        // Actions may replace the conversation. A stale session is no longer ours to
        // advance or close.
        if (SESSIONS.get(player.getUUID()) != session) return;

        if (next == null) {
            // The conditional remove leaves alone a session that something else put in after the
            // check above.
            if (SESSIONS.remove(player.getUUID(), session)) {
                tellHost(player, session, EndReason.FINISHED);
            }
            return;
        }
        session.segment = DialogueEngine.build(session.definition, next, ctx);
        send(player, session, ctx);
    }

    /** Close the session and, when {@code tellClient}, order the client to hide the panel. */
    private static void end(ServerPlayer player, boolean tellClient, EndReason reason) {
        if (player == null) return;
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        // The hide order is only sent to a live connection. The host is told regardless.
        if (tellClient && player.connection != null && !player.hasDisconnected()) {
            PacketDistributor.sendToPlayer(player,
                    DialogueSegmentPayload.close(session.token));
        }
        tellHost(player, session, reason);
    }

    /** Notify the opener that its conversation ended. */
    private static void tellHost(ServerPlayer player, Session session, EndReason reason) {
        // Host failures are logged and swallowed. By this point the session has always been
        // removed already, so the end stands either way.
        if (session.options.host() == null) return;
        try {
            session.options.host().ended(player, session.definition.id(), reason);
        } catch (RuntimeException failure) {
            StoryLog.LOGGER.warn("Dialogue {} host failed on {}", session.definition.id(), reason, failure);
        }
    }

    /**
     * Whether the dialogue declares a conditional {@code entry} branch that holds for
     * the player.
     */
    public static boolean storyEntry(ServerPlayer player, @Nullable String dialogueId, @Nullable Entity speaker) {
        if (player == null || dialogueId == null || dialogueId.isEmpty()) return false;
        DialogueDefinition definition = DialogueRegistry.get(dialogueId);
        if (definition == null) return false;
        DialogueContext ctx = context(player, definition, speaker, npcOf(speaker, Options.DEFAULT), Options.DEFAULT);
        ctx.node(null);
        for (DialogueDefinition.Branch branch : definition.entry()) {
            // Reaching an unconditional branch means no story entry applies.
            JsonElement given = branch.conditions();
            // A null, JSON null, empty array or empty object counts as unconditional. The scan
            // stops at the first such branch, so branches after it are never tested.
            if (given == null || given.isJsonNull()
                    || given.isJsonArray()
                        && given.getAsJsonArray().isEmpty()
                    || given.isJsonObject()
                        && given.getAsJsonObject().isEmpty()) return false;
            // Branches are tried in declared order, and the first whose conditions hold answers
            // true.
            if (DialogueConditions.testAll(player, given, ctx)) return true;
        }
        return false;
    }

    // -- Context --

    private static DialogueContext context(ServerPlayer player, DialogueDefinition definition,
            @Nullable Entity speaker, @Nullable String speakerNpc, Options options) {
        return new DialogueContext(StoryPlayer.of(player), player, definition.id(), speaker, speakerNpc, options.vars());
    }

    /**
     * The speaker's story-NPC id: from the entity when it is one, else whatever the
     * opener named ({@code vars.npc}).
     */
    private static @Nullable String npcOf(@Nullable Entity speaker, Options options) {
        // A StoryNpc entity's own id wins over any "npc" var.
        if (speaker instanceof StoryNpc npc) return npc.definition().id();
        String named = options.vars().get("npc");
        return named == null || named.isBlank() ? null : named;
    }

    // -- Pushing to the client --

    private static void send(ServerPlayer player, Session session, DialogueContext ctx) {
        // A fresh token is taken on every push, including follow-up segments of the same
        // conversation.
        session.token = nextToken++;
        PacketDistributor.sendToPlayer(player,
                payload(session.definition, session.segment, session.token, ctx,
                        session.speaker == null ? 0 : session.speaker.getId(), session.options.locked()));
    }

    /**
     * Compile a resolved segment into the frame the client renders.
     *
     * <p>Everything textual is resolved here, so the client never needs a state store.
     */
    static DialogueSegmentPayload payload(DialogueDefinition definition,
            DialogueEngine.Segment segment, int token, DialogueContext ctx, int speakerEntity) {
        return payload(definition, segment, token, ctx, speakerEntity, false);
    }

    static DialogueSegmentPayload payload(DialogueDefinition definition,
            DialogueEngine.Segment segment, int token, DialogueContext ctx, int speakerEntity,
            boolean locked) {
        List<DialogueSegmentPayload.Line> lines = new ArrayList<>();
        // At least 2 lines are reserved, growing to the largest maxLines in the segment. Nodes
        // with maxLines 1 and 4 give 4.
        int minLines = 2;
        for (DialogueDefinition.Node node : segment.nodes()) {
            lines.add(line(node, ctx, speakerEntity));
            minLines = Math.max(minLines, node.maxLines());
        }
        List<DialogueSegmentPayload.Reply> replies = new ArrayList<>();
        DialogueDefinition.Node last = segment.last();
        for (int global : segment.choices()) {
            // Choice indexes refer to the segment's last node, the one that offers the replies.
            DialogueDefinition.Choice choice = last.choices().get(global);
            replies.add(new DialogueSegmentPayload.Reply(ctx.resolve(choice.text()), choice.literal()));
        }
        // Every node of the dialogue's family ships with the segment, resolved here.
        List<DialogueSegmentPayload.FamilyLine> family = new ArrayList<>();
        List<DialogueDefinition> members = DialogueRegistry.family(definition.family());
        // A dialogue with no registered family still ships its own nodes.
        if (members.isEmpty()) members = List.of(definition);
        for (DialogueDefinition member : members) {
            for (DialogueDefinition.Node node : member.nodes().values()) {
                family.add(new DialogueSegmentPayload.FamilyLine(
                        ctx.resolve(node.text()), node.literal(), node.maxLines()));
            }
        }
        return new DialogueSegmentPayload(DialogueSegmentPayload.Kind.OPEN, token,
                definition.framing().ordinal(), minLines, lines, replies, family, locked);
    }

    /**
     * One node as the body shows it. The caller supplies the portrait entity, which is
     * used when the line belongs to the speaker ("@speaker" or the speaker's NPC id).
     */
    static DialogueSegmentPayload.Line line(DialogueDefinition.Node node,
            DialogueContext ctx, int speakerEntity) {
        String text = ctx.resolve(node.text());
        String who = node.speaker();
        if (node.voice()) {
            // No face, no name.
            return new DialogueSegmentPayload.Line(
                    DialogueSegmentPayload.Who.VOICE, "", false, "", text, node.literal(), 0);
        }
        DialogueSegmentPayload.Who kind;
        String name = "";
        boolean nameLit = false;
        String title = "";
        int entity = 0;
        if (who.equals("player")) {
            kind = DialogueSegmentPayload.Who.PLAYER;
            name = ctx.subject().name();
            nameLit = true;
        } else if (who.equals("narrator")) {
            kind = DialogueSegmentPayload.Who.NARRATOR;
        } else {
            kind = DialogueSegmentPayload.Who.NPC;
            // "@speaker" speaks as whoever the dialogue was opened with.
            String npcId = who.equals("@speaker") ? ctx.speakerNpc() : who;
            StoryNpcDefinition def = StoryNpcs.byId(npcId);
            if (def != null) {
                name = def.nameKey();
                title = def.titleKey() == null ? "" : def.titleKey();
            } else if (who.equals("@speaker") && ctx.speaker() != null) {
                name = ctx.speaker().getName().getString();
                nameLit = true;
            }
            // A portrait only for the speaker's own lines.
            boolean onCard = who.equals("@speaker")
                    || ctx.speakerNpc() != null && ctx.speakerNpc().equals(npcId);
            entity = onCard ? speakerEntity : 0;
        }
        // An explicit name overrides the speaker-derived one, and is resolved like text.
        if (node.name() != null) {
            name = ctx.resolve(node.name());
            nameLit = false;
        }
        if (node.title() != null) {
            title = ctx.resolve(node.title());
        }
        return new DialogueSegmentPayload.Line(kind, name, nameLit, title, text,
                node.literal(), entity);
    }

    // -- Range, enforced server-side --

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This check runs every 10 ticks.
        if (player.tickCount % 10 != 0) return;   // checked every 10 ticks

        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;

        if (!player.isAlive()) {
            end(player, true, EndReason.LEFT);
            return;
        }
        Entity speaker = session.speaker;
        // A conversation opened without a speaker can only end through death, a change of
        // dimension, logout, a reply, or an explicit close.
        if (speaker == null) return;              // opened without one: nothing to lose
        if (speaker.isRemoved()) {
            end(player, true, EndReason.GONE);
            return;
        }
        // A change of level ends even a locked or unleashed conversation. A leash of 0 or less
        // only skips the distance test.
        if (speaker.level() != player.level()
                || session.options.leash() > 0 && player.distanceTo(speaker) > session.options.leash()) {
            end(player, true, EndReason.LEFT);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player, true, EndReason.LEFT);
        }
    }

    /** Force-end a conversation whose character left. */
    public static void characterLeft(ServerPlayer player) {
        end(player, true, EndReason.LEFT);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The hide order is skipped because the client is gone, but the host still gets LEFT.
        if (event.getEntity() instanceof ServerPlayer player) end(player, false, EndReason.LEFT); // client is gone
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Sessions are dropped on shutdown without telling their hosts.
        SESSIONS.clear();
    }
}
