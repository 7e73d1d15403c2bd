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
 * The server side of a dialogue. Opening one finds the entry node whose conditions
 * hold, records the session, and sends the client a framed payload; when the player
 * answers, the engine completes the segment with the chosen reply and we either send
 * the next segment or close the session.
 *
 * <p>Sessions are keyed by player UUID and are ephemeral (cleared on server stop). A
 * monotonic {@code token} staleness-guards replies so a late or duplicate answer to a
 * superseded segment is ignored.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class Dialogues {

    /** Distance (blocks) past which an open conversation closes itself. */
    public static final double DEFAULT_LEASH = 10.0;

    /**
     * One session per player UUID; opening a new dialogue replaces the old one. Reads and writes
     * come from server event handlers and from effects that may re-enter open() during reply(), so
     * every removal checks that the session it removes is the one it holds.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Tokens only grow, so a reply carrying an earlier segment's token never matches the current
     * one. The counter is a plain int bumped without a lock, so it assumes a single server thread.
     */
    private static int nextToken = 2_000_000;

    private Dialogues() {}

    /** Why a session ended — reported to a {@link Host}. */
    public enum EndReason {
        /** The tree ran out — the natural end. */
        FINISHED,
        /** Something closed it from outside the tree. */
        CLOSED,
        /** A newer dialogue replaced it before it finished. */
        REPLACED,
        /** The player walked away, changed dimension, died, or logged out. */
        LEFT,
        /** The speaking NPC despawned. */
        GONE
    }

    /**
     * A host owns the session it opened and is told when that session ends, whatever
     * the reason.
     */
    public interface Host {
        /**
         * Empty by default so a host can ignore the end notice. It is called after the session has
         * left the map, so the host can open a new dialogue for the same player without being seen
         * as replacing itself.
         */
        default void ended(ServerPlayer player, String dialogueId, EndReason reason) {}
    }

    /** Everything that can vary about an opening besides the dialogue itself. */
    public record Options(
            @Nullable String startAt,
            Map<String, String> vars,
            double leash,
            @Nullable Host host) {
        public static final Options DEFAULT =
                new Options(null, Map.of(), DEFAULT_LEASH, null);

        public Options {
            // A null map becomes empty and any other map is copied unmodifiable, so later changes
            // to the caller's map don't reach an open session. Map.copyOf rejects null keys and
            // values.
            vars = vars == null ? Map.of() : Map.copyOf(vars);
        }

        public Options startAt(@Nullable String node) {
            return new Options(node, vars, leash, host);
        }

        public Options var(String name, String value) {
            // vars is unmodifiable after the constructor runs, so adding a variable builds a new
            // map and a new Options. The constructor then copies it again.
            Map<String, String> next = new java.util.LinkedHashMap<>(vars);
            next.put(name, value);
            return new Options(startAt, next, leash, host);
        }

        public Options leash(double blocks) {
            return new Options(startAt, vars, blocks, host);
        }

        public Options host(@Nullable Host next) {
            return new Options(startAt, vars, leash, next);
        }
    }

    private static final class Session {
        final DialogueDefinition definition;
        final @Nullable Entity speaker;
        final @Nullable String speakerNpc;
        final Options options;
        DialogueEngine.Segment segment;
        int token;

        Session(
                DialogueDefinition definition,
                @Nullable Entity speaker,
                @Nullable String speakerNpc,
                Options options,
                DialogueEngine.Segment segment) {
            this.definition = definition;
            this.speaker = speaker;
            this.speakerNpc = speakerNpc;
            this.options = options;
            this.segment = segment;
        }
    }

    /** Opens {@code dialogueId} for {@code player} with the default options. */
    public static boolean open(ServerPlayer player, String dialogueId, @Nullable Entity speakerNpc) {
        return open(player, dialogueId, speakerNpc, Options.DEFAULT);
    }

    /**
     * Opens {@code dialogueId} for {@code player} and sends the first segment.
     * Returns {@code false} if the player is not connected, the id is unknown, or
     * nothing holds in its entry.
     */
    public static boolean open(ServerPlayer player, String dialogueId, @Nullable Entity speakerNpc, Options options) {
        // A player who is gone gets no session, so no entry stays keyed to a UUID that will never
        // send a reply.
        if (player == null || player.connection == null || player.hasDisconnected()) return false;
        DialogueDefinition definition = DialogueRegistry.get(dialogueId);
        if (definition == null) {
            StoryLog.LOGGER.warn("No dialogue '{}' (loaded: {})", dialogueId, DialogueRegistry.ids());
            return false;
        }
        Options opts = options == null ? Options.DEFAULT : options;
        String npc = npcOf(speakerNpc, opts);
        DialogueContext ctx = context(player, definition, speakerNpc, npc, opts);
        // startAt may name a specific node. If no entry node's conditions hold, nothing is opened
        // and any existing session is left alone.
        String start = DialogueEngine.entry(definition, ctx, opts.startAt());
        if (start == null) {
            StoryLog.LOGGER.debug(
                    "Dialogue {}: no entry holds for {}", definition.id(), player.getGameProfile().name());
            return false;
        }
        DialogueEngine.Segment segment = DialogueEngine.build(definition, start, ctx);
        // The old session is removed before its host is told REPLACED. A host that reacts by
        // opening again therefore sees an empty slot, and the new session put just below
        // overwrites whatever that host opened.
        Session old = SESSIONS.remove(player.getUUID());
        if (old != null) tellHost(player, old, EndReason.REPLACED);
        Session session = new Session(definition, speakerNpc, npc, opts, segment);
        SESSIONS.put(player.getUUID(), session);
        // send() assigns the first token, so the token field is only meaningful after this call.
        send(player, session, ctx);
        return true;
    }

    /** Closes the player's open dialogue; {@code tellClient} also sends a close payload. */
    public static void close(ServerPlayer player, boolean tellClient) {
        end(player, tellClient, EndReason.CLOSED);
    }

    /** Optional headless QA hook. */
    public static boolean active(ServerPlayer player) {
        return player != null && SESSIONS.containsKey(player.getUUID());
    }

    /** Optional headless QA hook. */
    public static @Nullable String dialogueId(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.definition.id();
    }

    /** Optional headless QA hook reporting the visible dialogue node without client packets. */
    public static @Nullable String currentNode(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.segment.first().id();
    }

    /** Optional headless QA hook returning the live speaker used to validate dialogue location. */
    public static @Nullable Entity speaker(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null ? null : session.speaker;
    }

    /** Optional headless QA hook: concise state for progression assertions. */
    public static String describe(ServerPlayer player) {
        Session session = player == null ? null : SESSIONS.get(player.getUUID());
        return session == null
                ? ""
                : session.definition.id() + " " + session.segment.first().id();
    }

    /** Closes the conversation tied to a despawned / dead speaker. */
    public static void closeFor(Entity speaker) {
        if (speaker == null || speaker.level().getServer() == null) return;
        // Iterates over a snapshot because end() removes entries during the loop. Speakers are
        // matched by identity, not by equals().
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
            if (entry.getValue().speaker == speaker) {
                ServerPlayer player = speaker.level().getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    end(player, true, EndReason.GONE);
                } else {
                    // The player is no longer on this server, so the session is dropped without a
                    // client payload or a host notice. The two-argument remove keeps a session
                    // opened meanwhile in place.
                    SESSIONS.remove(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Optional headless QA hook: prefers the first choice that counts a correct answer. */
    public static boolean qaReply(ServerPlayer player, int choice) {
        return qaReply(player, choice, null);
    }

    /** Optional headless QA hook with a stable branch/effect preference. */
    public static boolean qaReply(ServerPlayer player, int choice, @Nullable String prefer) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return false;
        int offered = session.segment.choices().size();
        // floorMod wraps any index, including a negative one, into range. For example, choice -1
        // with 3 offers picks 2. With no offers it passes 0.
        int pick = offered == 0 ? 0 : Math.floorMod(choice, offered);
        if (offered > 0 && !session.segment.nodes().isEmpty()) {
            DialogueDefinition.Node last = session.segment.nodes().getLast();
            for (int i = 0; i < offered; i++) {
                int index = session.segment.choices().get(i);
                // segment.choices() holds indexes into the last node's choices, not positions.
                // Out-of-range ones are skipped instead of failing.
                if (index < 0 || index >= last.choices().size()) continue;
                JsonElement actions = last.choices().get(index).actions();
                if (actions == null) continue;
                // Matches on the serialized JSON text of the actions. An explicit preference wins;
                // otherwise the first choice whose actions mention both add_counter and .correct
                // is taken, and the wrapped index stands if none match.
                if ((prefer != null && actions.toString().contains(prefer))
                        || (prefer == null
                                && actions.toString().contains("add_counter")
                                && actions.toString().contains(".correct"))) {
                    pick = i;
                    break;
                }
            }
        }
        reply(player, session.token, pick);
        return true;
    }

    /**
     * The player answered. Validates the staleness token, completes the segment with
     * the chosen reply, and either sends the next segment or ends the session.
     */
    static void reply(ServerPlayer player, int token, int choice) {
        Session session = SESSIONS.get(player.getUUID());
        // The token must match the one last sent. A duplicate or late click for an earlier segment
        // falls through here.
        if (session == null || session.token != token) return;
        DialogueContext ctx = context(player, session.definition, session.speaker, session.speakerNpc, session.options);
        String next;
        try {
            // Effects run inside complete() and may call open() or close() for this player.
            next = DialogueEngine.complete(session.definition, session.segment, choice, ctx);
        } catch (RuntimeException failure) {
            // A faulting effect must never leave a dead session accepting replies:
            // it ends, loudly.
            StoryLog.LOGGER.warn(
                    "Dialogue {} failed at {}", session.definition.id(), session.segment.first().id(), failure);
            next = null;
        }
        // An effect replaced or closed the session, so this one must neither be advanced nor
        // reported FINISHED.
        if (SESSIONS.get(player.getUUID()) != session) return; // an effect re-opened the talk
        if (next == null) {
            // The conditional remove plus the check above ensure FINISHED is reported at most
            // once.
            if (SESSIONS.remove(player.getUUID(), session)) tellHost(player, session, EndReason.FINISHED);
            return;
        }
        // Reusing the same Session object keeps host and options. send() assigns a fresh token, so
        // replies to the old segment become stale.
        session.segment = DialogueEngine.build(session.definition, next, ctx);
        send(player, session, ctx);
    }

    private static void end(ServerPlayer player, boolean tellClient, EndReason reason) {
        if (player == null) return;
        // Removing first makes end() idempotent: a second call finds nothing and notifies no one.
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null) return;
        // The close payload carries the ended session's token, so the client can match it to the
        // dialogue it is showing.
        if (tellClient && player.connection != null && !player.hasDisconnected()) {
            PacketDistributor.sendToPlayer(player, DialogueSegmentPayload.close(session.token));
        }
        tellHost(player, session, reason);
    }

    /** Notifies the session's host it ended — after the session is already gone. */
    private static void tellHost(ServerPlayer player, Session session, EndReason reason) {
        // host() is read twice. Options is an immutable record, so both reads return the same
        // value.
        if (session.options.host() == null) return;
        try {
            session.options.host().ended(player, session.definition.id(), reason);
        } catch (RuntimeException failure) {
            // A failing host is logged, never rethrown.
            StoryLog.LOGGER.warn("Dialogue {} host failed on {}", session.definition.id(), reason, failure);
        }
    }

    private static DialogueContext context(
            ServerPlayer player,
            DialogueDefinition definition,
            @Nullable Entity speaker,
            @Nullable String speakerNpc,
            Options options) {
        return new DialogueContext(
                StoryPlayer.of(player), player, definition.id(), speaker, speakerNpc, options.vars());
    }

    /** The npc the opening speaks for: a held {@link StoryNpc}, else a {@code npc=} override. */
    private static @Nullable String npcOf(@Nullable Entity speaker, Options options) {
        // A StoryNpc speaker always wins over a "npc" variable. A blank variable counts as absent.
        if (speaker instanceof StoryNpc npc) return npc.definition().id();
        String named = options.vars().get("npc");
        return named == null || named.isBlank() ? null : named;
    }

    /** Resolves the current segment into a fresh-token payload and sends it. */
    private static void send(ServerPlayer player, Session session, DialogueContext ctx) {
        // Every segment sent, including the first, takes a new token.
        session.token = nextToken++;
        PacketDistributor.sendToPlayer(
                player,
                payload(
                        session.definition,
                        session.segment,
                        session.token,
                        ctx,
                        session.speaker == null ? 0 : session.speaker.getId()));
    }

    /** Builds the open payload for a segment. */
    static DialogueSegmentPayload payload(
            DialogueDefinition definition,
            DialogueEngine.Segment segment,
            int token,
            DialogueContext ctx,
            int speakerEntity) {
        List<DialogueSegmentPayload.Line> lines = new ArrayList<>();
        // At least 2 lines, raised to the largest maxLines of any node in the segment. For
        // example, nodes with 1 and 4 give 4.
        int maxLines = 2;
        for (DialogueDefinition.Node node : segment.nodes()) {
            lines.add(line(node, ctx, speakerEntity));
            maxLines = Math.max(maxLines, node.maxLines());
        }

        List<DialogueSegmentPayload.Reply> replies = new ArrayList<>();
        DialogueDefinition.Node last = segment.last();
        for (int index : segment.choices()) {
            // Assumes every index in segment.choices() is valid for the last node; an out-of-range
            // one throws here.
            DialogueDefinition.Choice choice = last.choices().get(index);
            replies.add(new DialogueSegmentPayload.Reply(ctx.resolve(choice.text()), choice.literal()));
        }

        // The family preload: every line this topic can speak, resolved now.
        List<DialogueSegmentPayload.FamilyLine> family = new ArrayList<>();
        List<DialogueDefinition> members = DialogueRegistry.family(definition.family());
        // A dialogue outside any registered family still preloads its own nodes.
        if (members.isEmpty()) members = List.of(definition);
        for (DialogueDefinition member : members) {
            for (DialogueDefinition.Node node : member.nodes().values()) {
                // Lines are resolved with this session's context and variables, so preloaded text
                // reflects values at send time.
                family.add(new DialogueSegmentPayload.FamilyLine(
                        ctx.resolve(node.text()), node.literal(), node.maxLines()));
            }
        }

        return new DialogueSegmentPayload(
                DialogueSegmentPayload.Kind.OPEN,
                token,
                definition.framing().ordinal(),
                maxLines,
                lines,
                replies,
                family);
    }

    /**
     * Resolves a node's speaker to a display line.
     *
     * <ul>
     *   <li>{@code player} — the conversing player, by their profile name;
     *   <li>{@code narrator} — unattributed;
     *   <li>{@code @speaker} — the session's npc by its registered name key, else the
     *       held entity's own name;
     *   <li>any other id — a registered story character, with the speaking entity's
     *       portrait only when it is that character.
     * </ul>
     *
     * A node may then override the plate for itself with {@code name} / {@code title}.
     * A node may instead be {@code voice}: a line with no plate and no portrait.
     */
    static DialogueSegmentPayload.Line line(DialogueDefinition.Node node, DialogueContext ctx, int speakerEntity) {
        String text = ctx.resolve(node.text());
        String who = node.speaker();
        if (node.voice()) {
            // A voice line drops plate and portrait entirely and ignores node name and title
            // overrides.
            return new DialogueSegmentPayload.Line(DialogueSegmentPayload.Who.VOICE, "", false, "", text,
                    node.literal(), 0);
        }
        DialogueSegmentPayload.Who kind;
        String name = "";
        boolean nameLiteral = false;
        String title = "";
        int portrait = 0;
        if (who.equals("player")) {
            kind = DialogueSegmentPayload.Who.PLAYER;
            name = ctx.subject().name();
            nameLiteral = true;
        } else if (who.equals("narrator")) {
            kind = DialogueSegmentPayload.Who.NARRATOR;
        } else {
            kind = DialogueSegmentPayload.Who.NPC;
            // With no session npc, "@speaker" resolves to a null id here.
            String npc = who.equals("@speaker") ? ctx.speakerNpc() : who;
            StoryNpcDefinition definition = StoryNpcs.byId(npc);
            if (definition != null) {
                name = definition.nameKey();
                title = definition.titleKey() == null ? "" : definition.titleKey();
            } else if (who.equals("@speaker") && ctx.speaker() != null) {
                // A held entity with no story definition: show its own name, literally.
                name = ctx.speaker().getName().getString();
                nameLiteral = true;
            }
            // The speaking entity's id rides the line as its portrait, but only when
            // this line is the speaker's own.
            boolean theSpeaker = who.equals("@speaker")
                    || (ctx.speakerNpc() != null && ctx.speakerNpc().equals(npc));
            portrait = theSpeaker ? speakerEntity : 0;
        }
        // A node may override the plate for itself.
        if (node.name() != null) {
            name = ctx.resolve(node.name());
            // Overridden names always go through resolve and are never literal, even for the
            // player.
            nameLiteral = false;
        }
        if (node.title() != null) title = ctx.resolve(node.title());
        return new DialogueSegmentPayload.Line(kind, name, nameLiteral, title, text, node.literal(), portrait);
    }

    /**
     * The leash guard. Every ten ticks, on the player that owns the session: a dead
     * player, a despawned or cross-world speaker, or walking past the session's leash
     * ends the session.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checks every 10 ticks, so a leash break is noticed up to half a second late at 20 ticks
        // per second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        if (!player.isAlive()) {
            end(player, true, EndReason.LEFT);
            return;
        }
        Entity speaker = session.speaker;
        // Without a speaker entity there is no leash, and only death ends the session here.
        if (speaker == null) return;
        if (speaker.isRemoved()) {
            end(player, true, EndReason.GONE);
        } else if (speaker.level() != player.level()
                || (session.options.leash() > 0 && player.distanceTo(speaker) > session.options.leash())) {
            end(player, true, EndReason.LEFT);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) end(player, true, EndReason.LEFT);
    }

    /** Ends the player's talk when they leave their character — sessions are keyed by UUID. */
    public static void characterLeft(ServerPlayer player) {
        end(player, true, EndReason.LEFT);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logged-out player has no connection, so no close payload is sent. The host is still
        // told LEFT.
        if (event.getEntity() instanceof ServerPlayer player) end(player, false, EndReason.LEFT);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Hosts are not notified on shutdown; sessions are simply dropped.
        SESSIONS.clear();
    }
}
