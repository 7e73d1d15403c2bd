/*
 * Connects the quest system to dialogue. During common setup it adds named conditions and actions
 * to the dialogue registries. Each lambda reads its arguments from the authored JSON through the
 * dialogue context and hands off to QuestService. Conditions compare the player's quest state or
 * current objective with authored values, while actions start, advance, turn in, track or abandon
 * quests and pass on talk, interact and rest events. A static flag, checked under the class lock,
 * keeps registration to a single pass.
 */
package net.mcreator.bleachcraft.story.quest;

import com.google.gson.JsonObject;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.arcs.seat.SeatArc;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.DialogueConditions;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * Registers the quest dialogue conditions and actions with the story
 * registries, once, during common setup.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestStoryBridge {
    private QuestStoryBridge() {}

    /**
     * Written only inside the synchronized register and never cleared, so repeated setup events or
     * direct calls cannot add duplicate entries.
     */
    private static boolean registered;

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    /** Idempotent — a second call registers nothing. */
    public static synchronized void register() {
        if (registered) return;
        // The flag is set before anything is registered, so if one registration throws, later
        // calls still return early instead of retrying.
        registered = true;

        // The authored state is trimmed and compared case-insensitively with the enum name, so "
        // ready " matches READY; a null player always yields false, as in every entry here.
        DialogueConditions.register("quest_state",
            (player, args, ctx) -> player != null
                && QuestService.state(player, quest(args, ctx)).name()
                    .equalsIgnoreCase(ctx.string(args, "state").trim()),
            "quest", "state");
        // A quest ready for turn-in still counts as active.
        DialogueConditions.register("quest_active",
            (player, args, ctx) -> player != null
                && active(QuestService.state(player, quest(args, ctx))),
            "quest");
        // These three conditions share the exact-match helper, so quest_complete is false for a
        // READY quest and quest_not_started is true only for NONE.
        DialogueConditions.register("quest_complete",
            (player, args, ctx) -> is(player, args, ctx, QuestConditions.State.COMPLETE),
            "quest");
        DialogueConditions.register("quest_ready",
            (player, args, ctx) -> is(player, args, ctx, QuestConditions.State.READY),
            "quest");
        DialogueConditions.register("quest_not_started",
            (player, args, ctx) -> is(player, args, ctx, QuestConditions.State.NONE),
            "quest");
        DialogueConditions.register("quest_available",
            (player, args, ctx) -> player != null
                && QuestService.available(player, quest(args, ctx)),
            "quest");
        // Compares the quest's current objective id with the authored one.
        DialogueConditions.register("quest_objective",
            (player, args, ctx) -> player != null
                && QuestService.currentObjective(player, quest(args, ctx))
                    .equals(ctx.string(args, "objective").trim()),
            "quest", "objective");
        // Does the NPC (or the speaker) have a quest on offer for this player?
        DialogueConditions.register("quest_offered",
            (player, args, ctx) -> player != null
                && !QuestService.offeredBy(player, npc(args, ctx)).isEmpty());

        // A refused start is only logged at info level, with the dialogue id, quest, player name
        // and result; nothing is shown to the player, and the dialogue carries on.
        DialogueActions.register("start_quest",
            (player, args, ctx) -> {
                if (player == null) return;
                String quest = quest(args, ctx);
                QuestService.StartResult result = QuestService.start(player, quest, false);
                if (result != QuestService.StartResult.STARTED) {
                    BleachcraftMod.LOGGER.info("Dialogue {}: start_quest {} for {}: {}",
                        ctx.dialogueId(), quest, player.getGameProfile().name(), result);
                }
            },
            "quest");
        // The objective id is trimmed, and the amount defaults to 1 when the dialogue does not
        // author one.
        DialogueActions.register("advance_objective",
            (player, args, ctx) -> {
                if (player != null) {
                    QuestService.advance(player, quest(args, ctx),
                        ctx.string(args, "objective").trim(), ctx.integer(args, "amount", 1));
                }
            },
            "quest");
        // The NPC resolves to the authored npc, else the speaker, and may be "" when neither
        // exists.
        DialogueActions.register("talk_to",
            (player, args, ctx) -> {
                if (player != null) QuestService.onTalk(player, npc(args, ctx), true);
            });
        // An empty NPC is passed to the service as null rather than "", but the log line still
        // prints the empty string.
        DialogueActions.register("turn_in",
            (player, args, ctx) -> {
                if (player == null) return;
                String quest = quest(args, ctx);
                String at = npc(args, ctx);
                QuestService.TurnInResult result =
                    QuestService.turnIn(player, quest, at.isEmpty() ? null : at);
                // Every result other than COMPLETED is logged and ignored, like a refused start.
                if (result != QuestService.TurnInResult.COMPLETED) {
                    BleachcraftMod.LOGGER.info("Dialogue {}: turn_in {} at {}: {}",
                        ctx.dialogueId(), quest, at, result);
                }
            },
            "quest");
        DialogueActions.register("track_quest",
            (player, args, ctx) -> {
                if (player != null) QuestService.track(player, quest(args, ctx));
            },
            "quest");
        // Only an active (or ready) quest can be abandoned.
        DialogueActions.register("abandon_quest",
            (player, args, ctx) -> {
                // Uses the same ACTIVE-or-READY test as quest_active, so a completed or unstarted
                // quest is left untouched.
                if (player != null && active(QuestService.state(player, quest(args, ctx)))) {
                    QuestService.reset(player, quest(args, ctx));
                }
            },
            "quest");
        DialogueActions.register("interact",
            (player, args, ctx) -> {
                if (player != null) QuestService.onInteract(player, ctx.string(args, "key").trim());
            },
            "key");
        DialogueActions.register("rest_talk",
            (player, args, ctx) -> {
                if (player != null) QuestService.onRest(player, ctx.string(args, "key").trim());
            },
            "key");
        // Seat arc actions join the same guarded pass, so they too are registered at most once.
        SeatArc.registerActions();
    }

    /**
     * Exact state match for one quest, reading its id from the trimmed "quest" argument.
     */
    private static boolean is(
        @Nullable ServerPlayer player, JsonObject args, net.mcreator.bleachcraft.story.core.DialogueContext ctx,
        QuestConditions.State wanted
    ) {
        return player != null && QuestService.state(player, quest(args, ctx)) == wanted;
    }

    /**
     * READY counts as active, so a quest waiting at its turn-in passes quest_active and can still
     * be abandoned.
     */
    private static boolean active(QuestConditions.State state) {
        return state == QuestConditions.State.ACTIVE || state == QuestConditions.State.READY;
    }

    private static String quest(JsonObject args, net.mcreator.bleachcraft.story.core.DialogueContext ctx) {
        return ctx.string(args, "quest").trim();
    }

    /** The authored {@code npc}, lowercased, defaulting to the speaker,
     *  or "" when there is neither. */
    private static String npc(JsonObject args, net.mcreator.bleachcraft.story.core.DialogueContext ctx) {
        // Only the authored value is lowercased, so " Guard " becomes "guard", while a speaker id
        // is returned exactly as the context gives it.
        String npc = ctx.string(args, "npc", "").trim().toLowerCase(java.util.Locale.ROOT);
        return npc.isEmpty() ? (ctx.speakerNpc() == null ? "" : ctx.speakerNpc()) : npc;
    }

}
