package net.mcreator.bleachcraft.hollowform;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.character.CharacterNameRules;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.customization.HumanoidCustomizationService;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.story.core.DialogueActions;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player hollow-name state.
 *
 * <pre>
 *   reaching ADJUCHAS     onAdjuchas(player)    pending = true
 *   dialogue action       "open_hollow_name" -> openNamePage(player)
 *   page opens            customization screen in hollow mode, returning to HOLLOW_NAME
 *   player submits valid  submit(player, name)  -> sets CharacterName, pending = false
 * </pre>
 *
 * <p>{@link #pending(net.minecraft.server.level.ServerPlayer)} reads the
 * {@code hollow.name_pending} story flag. A successful submit closes the
 * name-reveal dialogue if it is the one still open.
 */
public final class HollowNameReveal {

    /**
     * Story flag that stays true from reaching ADJUCHAS until a valid name is submitted.
     */
    public static final String FLAG = "hollow.name_pending";
    public static final String DIALOGUE = "hollow_name_reveal";
    public static final String DEFAULT_NAME = "Hollow";

    /**
     * Minimum time between two name-reveal requests from one player.
     */
    private static final long REQUEST_COOLDOWN_MILLIS = 1500L;

    /**
     * Extra time stamped when the name page is opened, so requests arriving
     * while it is up are ignored.
     */
    private static final long PAGE_GRACE_MILLIS = 6000L;

    /**
     * Keyed by player UUID. Values are normally request times, but openNamePage stores a time in
     * the future. forget() removes entries.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private HollowNameReveal() {
    }

    public static void register() {
        DialogueActions.register("open_hollow_name", (player, args, context) -> {
            if (player != null)
                openNamePage(player);
        });
    }

    /**
     * @return whether the player is still owed a name choice; this is the
     * {@code hollow.name_pending} story flag.
     */
    public static boolean pending(ServerPlayer player) {
        return player != null && StoryState.of(player).flag(FLAG);
    }

    /**
     * Arm the name reveal. Setting the flag again is harmless.
     */
    public static void onAdjuchas(ServerPlayer player) {
        StoryState.of(player).setFlag(FLAG, true);
    }

    /**
     * Reopen the name-reveal dialogue for a player who still owes a name and
     * has no dialogue open. Throttled per player.
     */
    public static void request(ServerPlayer player) {
        // Skip when no name is owed or any dialogue is already showing, so the reveal never
        // replaces another conversation.
        if (!pending(player) || Dialogues.active(player))
            return;
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.get(player.getUUID());
        // If the stored time is in the future, now - last is negative and therefore below the
        // cooldown. This keeps requests blocked until 1500 ms after that future time.
        if (last != null && now - last < REQUEST_COOLDOWN_MILLIS)
            return;
        // The timestamp is recorded only when the dialogue actually opens. Ignored requests do not
        // restart the cooldown.
        LAST_REQUEST.put(player.getUUID(), now);
        Dialogues.open(player, DIALOGUE, null);
    }

    /**
     * Open the name-choice screen for the Hollow player.
     */
    static void openNamePage(ServerPlayer player) {
        if (!pending(player))
            return;
        // Claim the page before it opens so requests arriving meanwhile
        // cannot reopen the dialogue over the screen it just sent.
        LAST_REQUEST.put(player.getUUID(), System.currentTimeMillis() + PAGE_GRACE_MILLIS);
        HumanoidCustomizationService.open(player, true,
                OpenHumanoidCustomizationPayload.ReturnDestination.HOLLOW_NAME);
    }

    /**
     * Apply one name-change attempt from the client.
     *
     * <p>Valid: stores the validated name, clears the pending flag, closes the
     * reveal dialogue and the customization screen and replies success.
     * Invalid: replies a rejection and leaves the state untouched, so the
     * client can re-prompt.
     */
    public static void submit(ServerPlayer player, String raw) {
        // A submit arriving after the name is already set still gets a success reply with an empty
        // name, so the client can close instead of re-prompting.
        if (!pending(player)) {
            HollowNamePayloads.reply(player, true, "");
            return;
        }
        CharacterNameRules.Validation name = CharacterNameRules.validate(raw);
        if (!name.isValid()) {
            HollowNamePayloads.reply(player, false, name.getError());
            return;
        }
        // The comparison ignores case under Locale.ROOT, so "HOLLOW" and "hollow" are refused like
        // "Hollow".
        if (DEFAULT_NAME.toLowerCase(Locale.ROOT)
                .equals(name.getValue().toLowerCase(Locale.ROOT))) {
            HollowNamePayloads.reply(player, false, "CHOOSE A NAME OF YOUR OWN.");
            return;
        }
        BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
        // Only the validated value is stored, never the raw client string.
        variables.CharacterName = name.getValue();
        variables.syncPlayerVariables(player);

        // The flag is cleared before anything closes. Any request arriving afterwards then sees
        // pending() as false.
        StoryState.of(player).setFlag(FLAG, false);
        // Only the reveal dialogue is closed. A different dialogue that the player opened since is
        // left alone.
        if (DIALOGUE.equals(Dialogues.dialogueId(player)))
            Dialogues.close(player, true);

        HumanoidCustomizationService.close(player);
        CharacterFlowService.onCustomizationMutation(player);
        HollowNamePayloads.reply(player, true, name.getValue());
    }

    /**
     * Forget a leaving player so {@link #LAST_REQUEST} cannot grow without
     * bound over a long-lived world.
     */
    public static void forget(UUID playerId) {
        LAST_REQUEST.remove(playerId);
    }
}
