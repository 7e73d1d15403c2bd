/*
 * Lets story arcs steer one NPC's brain from outside: spirit sets a SpiritTrialBrain's stage and
 * power, spiritStage reads the stage back, and duelPower sets a DuelBossBrain's power; each setter
 * returns false and changes nothing when the NPC runs another brain.
 */
package net.mcreator.bleachcraft.story.npc.human;

/** Small control hooks for story arcs that need to drive a single NPC. */
public final class ArcBrains {
    public enum SpiritStage { IDLE, SEARCH, ROOTED, BANKAI, KNEEL }

    private ArcBrains() {}

    public static boolean spirit(HumanNpcEntity npc, SpiritStage stage, float power) {
        if (!(npc.brain() instanceof SpiritTrialBrain brain)) return false;
        // The stage is mapped by name, so each SpiritStage constant needs a same-named
        // SpiritTrialBrain.Stage constant, or valueOf throws.
        brain.stage = SpiritTrialBrain.Stage.valueOf(stage.name());
        brain.power = power;
        return true;
    }

    public static SpiritStage spiritStage(HumanNpcEntity npc) {
        // Any NPC without a spirit-trial brain reads as IDLE.
        return npc.brain() instanceof SpiritTrialBrain brain
                ? SpiritStage.valueOf(brain.stage.name()) : SpiritStage.IDLE;
    }

    public static boolean duelPower(HumanNpcEntity npc, float power) {
        if (!(npc.brain() instanceof DuelBossBrain brain)) return false;
        brain.power = power;
        return true;
    }
}
