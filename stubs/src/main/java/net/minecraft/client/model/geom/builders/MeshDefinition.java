// Stand-in for the host (net.minecraft.client.model.geom.builders): the members the mods call; not the real library.
package net.minecraft.client.model.geom.builders;

/**
 * Empty here, while the game's holds the root part definition.
 */
public class MeshDefinition {
}
