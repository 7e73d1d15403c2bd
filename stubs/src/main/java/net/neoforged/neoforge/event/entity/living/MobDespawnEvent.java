// Stand-in for the host (net.neoforged.neoforge.event.entity.living): the members the mods call; not the real library.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;

/** Posted when the game checks whether a mob despawns; the result decides. */
public class MobDespawnEvent extends LivingEvent {
    public enum Result {
        ALLOW, DEFAULT, DENY
    }

    private final ServerLevelAccessor level;
    private Result result = Result.DEFAULT;

    public MobDespawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.level = level;
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
