package net.mcreator.bleachcraft.story.npc.human;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base for the hostile battle brains: patrol a home point, fight whoever shows.
 *
 * <p>A chase that goes out of sight range or too far from home ends in going back.</p>
 */
abstract class FighterBrain implements HumanNpcBrain {
    /** How far from home the NPC will chase before giving up and walking back. */
    static final double LEASH = 32;

    final HumanNpcEntity npc;
    private final double sight;
    private final double patrolRadius;

    private long patrolWaitUntil;
    private @Nullable Vec3 patrolTo;
    String state = "patrol";

    FighterBrain(HumanNpcEntity npc, double sight, double patrolRadius) {
        this.npc = npc;
        this.sight = sight;
        this.patrolRadius = patrolRadius;
    }

    @Override
    public final void tick(ServerLevel level, long now) {
        // Adding the entity id spreads the once-a-second grudge pruning across NPCs instead of
        // every NPC doing it on the same tick.
        if ((now + npc.getId()) % 20 == 0) npc.forgetOldGrudges(now);

        LivingEntity target = npc.target();
        // Sight is stretched by 1.6 for an existing chase, so a target found at sight range is not
        // dropped the moment it steps back.
        if (target != null
                && (!npc.hostileTo(target)
                || npc.distanceTo(target) > sight * 1.6
                || npc.position().distanceTo(npc.home()) > leash())) {
            // Lost the scent, or walked too far from home running after it.
            disengage();
            target = null;
        }

        // Idle and close to home: look for someone.
        if (target == null && (now + npc.getId()) % 10 == 0 && maySearch(now)
                && npc.position().distanceTo(npc.home()) <= leash() * 0.75) {
            LivingEntity found = npc.findEnemy(level, sight);
            if (found != null) {
                npc.setTargetEntity(found);
                engaged(level, found, now);
                target = found;
            }
        }

        if (target == null) patrol(level, now);
        else fight(level, target, now);
    }

    /** Walk to a random point near home, then wait a while. */
    void patrol(ServerLevel level, long now) {
        state = "patrol";
        npc.setDrawn(false);
        if (patrolTo != null
                && (npc.getNavigation().isDone()
                || npc.position().distanceToSqr(patrolTo) < 2.25)) {
            patrolTo = null;
            // Waits 60 to 119 ticks between patrol legs.
            patrolWaitUntil = now + 60 + level.getRandom().nextInt(60);
            npc.getNavigation().stop();
        }
        if (patrolTo != null || now < patrolWaitUntil) return;
        Vec3 home = npc.home();
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        // The square root spreads points evenly over the disc; a plain random radius would bunch
        // them near home.
        double r = patrolRadius * Math.sqrt(level.getRandom().nextDouble());
        Vec3 wanted = new Vec3(home.x + Math.cos(angle) * r, home.y, home.z + Math.sin(angle) * r);
        // No standable spot or no path: try again shortly.
        Vec3 stand = npc.standable(level, wanted);
        if (stand == null || !npc.runTo(stand.x, stand.y, stand.z, 0.75))
            patrolWaitUntil = now + 20;
        else patrolTo = stand;
    }

    /** How far from home the NPC will chase someone before going back. */
    double leash() {
        return LEASH;
    }

    /** Drop the chase; patrolling takes over next tick. */
    void disengage() {
        npc.cancelFight();
        npc.setTargetEntity(null);
        npc.getNavigation().stop();
        onDisengage();
    }

    abstract void engaged(ServerLevel level, LivingEntity target, long now);

    abstract void fight(ServerLevel level, LivingEntity target, long now);

    /** Extra bookkeeping on disengaging. */
    void onDisengage() {}

    /** Whether the NPC may look for a new enemy now. */
    boolean maySearch(long now) {
        return true;
    }

    /** Takes up {@code target} if the NPC has no target yet and is hostile to it. */
    void takeUp(ServerLevel level, LivingEntity target) {
        // Never switches an existing target; a hurt NPC already fighting someone keeps its current
        // foe.
        if (npc.target() != null || target == null || !npc.hostileTo(target)) return;
        npc.setTargetEntity(target);
        engaged(level, target, level.getGameTime());
    }

    /** Being hurt makes the NPC fight back. */
    @Override
    public void onHurt(ServerLevel level, LivingEntity attacker) {
        takeUp(level, attacker);
    }

    @Override
    public String state() {
        return state;
    }
}
