package net.mcreator.bleachcraft.story;

import net.mcreator.bleachcraft.story.academy.AcademyEvents;
import net.mcreator.bleachcraft.story.arcs.CapturePoints;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Trials;
import net.mcreator.bleachcraft.story.arcs.arc6.ProveYourWorth;
import net.mcreator.bleachcraft.story.arcs.inner.InnerWorldVisits;
import net.mcreator.bleachcraft.story.arcs.inner.Meditation;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritDuel;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.oasis.OasisService;
import net.mcreator.bleachcraft.story.quest.QuestEvents;
import net.mcreator.bleachcraft.story.trainee.TraineeEvents;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one answer to "what story session is this player still inside of", and
 * the single place where a leaving character's sessions are ended.
 */
public final class StorySessions {
    private StorySessions() {
    }

    /**
     * True while the player is inside any story session.
     */
    public static boolean busy(ServerPlayer player) {
        // A null player is treated as outside every session rather than failing.
        if (player == null) {
            return false;
        }
        // Each check is an independent handler's own answer; the first true one short-circuits the
        // rest, so any of them alone keeps the player busy.
        return InnerWorldVisits.active(player)
                || Meditation.active(player)
                || SpiritDuel.of(player) != null
                || Tournament.inBout(player)
                || Arc6Trials.busy(player)
                || ProveYourWorth.fighting(player)
                || net.mcreator.bleachcraft.story.hollow.AizenTrial.inFight(player)
                || net.mcreator.bleachcraft.story.maiden.MaidenMeeting.resting(player);
    }

    /**
     * The character left: every session is ended through its own handler,
     * then the story state pool forgets the player.
     */
    public static void characterLeft(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Each handler ends its own sessions; the state pool is forgotten last so those handlers
        // still see the player's story state while they tear down.
        CapturePoints.endFor(player);
        AcademyEvents.characterLeft(player);
        TraineeEvents.characterLeft(player);
        Dialogues.characterLeft(player);
        // The false argument ends the oasis fight without counting it as a result.
        OasisService.endFight(player, false);
        QuestEvents.characterLeft(player);
        net.mcreator.bleachcraft.story.core.StoryStateSync.forget(player.getUUID());
    }
}
