// Stand-in for the host (net.minecraft.client.tutorial): the members the mods call; not the real library.
package net.minecraft.client.tutorial;

/** How far the new-player tutorial has got. */
public enum TutorialSteps {
    MOVEMENT, FIND_TREE, PUNCH_TREE, OPEN_INVENTORY, CRAFT_PLANKS, NONE
}
