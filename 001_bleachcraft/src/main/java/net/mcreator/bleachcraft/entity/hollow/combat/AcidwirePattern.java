package net.mcreator.bleachcraft.entity.hollow.combat;

/**
 * Tracks a six-slot attack cycle and which claw swings next.
 */
public final class AcidwirePattern {
    public enum Attempt { CLAW, RUSH, GRAB }

    private int slot;
    private boolean left;

    public void reset(boolean startLeft) {
        this.slot = 0;
        this.left = startLeft;
    }
    public int slot() { return slot; }
    public Attempt next() {
        // Slots 0, 1, 2 and 4 are claws, 3 is the rush and 5 is the grab.
        return slot == 3 ? Attempt.RUSH : slot == 5 ? Attempt.GRAB : Attempt.CLAW;
    }
    public void consume() { slot = (slot + 1) % 6; }

    public String nextClaw() { return left ? "claw_left" : "claw_right"; }
    public String takeClaw() {
        String clip = nextClaw();
        // takeClaw alternates the side; consume alone advances the slot without switching claws.
        left = !left;
        consume();
        return clip;
    }
}
