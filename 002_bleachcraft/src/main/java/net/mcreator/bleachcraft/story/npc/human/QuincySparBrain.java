/*
 * Gives a sparring Quincy two uses of Hirenkyaku on top of a HakudaBrain that does the
 * hand-to-hand fighting. Each tick a flash-in is tried first, and only if it is not allowed or
 * fails does the HakudaBrain tick, with its state mirrored. Both flashes share one cooldown and
 * the rule that the hand-to-hand brain must not be busy. Only a successful flash leaves an
 * afterimage and starts the cooldown.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Quincy sparring brain: fights hand-to-hand through {@link HakudaBrain}, and uses
 * Hirenkyaku to close in from beyond {@link #FLASH_IN_FROM} and to side-step
 * {@link #SIDESTEP_CHANCE} of the partner's hits.
 */
final class QuincySparBrain implements HumanNpcBrain {

    static final double FLASH_IN_FROM = 7.0;

    /**
     * How far short of the partner a flash-in lands.
     */
    static final double FLASH_IN_LAND = 1.8;

    static final double SIDESTEP_CHANCE = 0.30;
    static final double SIDESTEP = 3.5;
    /**
     * Cooldown in game ticks, shared by the flash-in and the dodge.
     */
    static final int FLASH_COOLDOWN = 60;

    static final int PALETTE = 0x8FC4FF;

    private final HumanNpcEntity npc;
    private final HakudaBrain fists;
    private long flashReadyAt;
    private String state = "idle";

    QuincySparBrain(HumanNpcEntity npc) {
        this.npc = npc;
        this.fists = new HakudaBrain(npc);
    }

    @Override
    public void tick(ServerLevel level, long now) {
        LivingEntity t = npc.target();
        if (t != null && !fists.busy() && now >= flashReadyAt
                && npc.horizontalDistance(t) > FLASH_IN_FROM
                && npc.hasLineOfSight(t)) {
            // Flash in, landing FLASH_IN_LAND short of the partner on the near side.
            Vec3 toward = ShinigamiSquadBrain.flat(t.position().subtract(npc.position()), new Vec3(0, 0, 1));
            // If the flash fails, the code falls through and the fists fight on this same tick.
            if (hirenkyaku(level, t, t.position().subtract(toward.scale(FLASH_IN_LAND)), now)) {
                state = "hirenkyaku_in";
                return;
            }
        }
        // Otherwise fight hand-to-hand.
        fists.tick(level, now);
        state = fists.state();
    }

    @Override
    public void onHurt(ServerLevel level, LivingEntity attacker) {
        LivingEntity t = npc.target();
        long now = level.getGameTime();
        // A dodge is only considered for hits from the current target.
        if (t == null || attacker != t || fists.busy() || now < flashReadyAt) return;
        // For example, a roll of 0.25 dodges, while any roll of 0.30 or more returns.
        if (level.getRandom().nextDouble() >= SIDESTEP_CHANCE) return;

        // Dodge sideways, trying a random side first and then the other.
        Vec3 toward = ShinigamiSquadBrain.flat(t.position().subtract(npc.position()), new Vec3(0, 0, 1));
        Vec3 side = new Vec3(-toward.z, 0, toward.x);
        int first = level.getRandom().nextBoolean() ? 1 : -1;
        for (int sign : new int[] {first, -first}) {
            // Lands 3.5 blocks sideways and also steps back along the direction away from the
            // target; the other side is tried only if the first flash fails.
            if (hirenkyaku(level, t, npc.position().add(side.scale(sign * SIDESTEP)).subtract(toward), now)) {
                state = "hirenkyaku_side";
                npc.count("dodge");
                return;
            }
        }
    }

    private boolean hirenkyaku(ServerLevel level, LivingEntity t, Vec3 at, long now) {
        Vec3 from = npc.position();
        // Position and yaw are read before the flash moves the NPC, so the afterimage appears
        // where it started.
        float yaw = npc.getYRot();
        if (!npc.flash(level, at, t, true)) return false;
        npc.afterimage(from, yaw, 0f, 0.32f, PALETTE);
        flashReadyAt = now + FLASH_COOLDOWN;
        npc.count("hirenkyaku");
        return true;
    }

    @Override
    public void onAttackDefended(boolean parried) {
        fists.onAttackDefended(parried);
    }

    @Override
    public String state() {
        return state;
    }
}
