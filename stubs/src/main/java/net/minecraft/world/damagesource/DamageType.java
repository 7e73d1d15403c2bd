// Stand-in for the host (net.minecraft.world.damagesource): the members the mods call; not the real library.
package net.minecraft.world.damagesource;

/** A kind of damage: the id of its death message and the hunger it costs. */
public record DamageType(String msgId, float exhaustion) {
    /**
     * Unlike the game's record, this one holds no scaling, effects or death message type, so only
     * the hunger cost can be given.
     */
    public DamageType(String msgId) {
        this(msgId, 0.1F);
    }
}
