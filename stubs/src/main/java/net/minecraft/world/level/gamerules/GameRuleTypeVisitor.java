// Stand-in for the host (net.minecraft.world.level.gamerules): the members the mods call; not the real library.
package net.minecraft.world.level.gamerules;

/** Visits game rules by the kind of value they hold (to list or edit them). */
public interface GameRuleTypeVisitor {
    default void visitBoolean(GameRule<Boolean> rule) {
    }

    default void visitInteger(GameRule<Integer> rule) {
    }
}
