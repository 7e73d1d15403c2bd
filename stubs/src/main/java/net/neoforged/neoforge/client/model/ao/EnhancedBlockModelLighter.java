// Stand-in for the host (net.neoforged.neoforge.client.model.ao): the members the mods call; not the real library.
package net.neoforged.neoforge.client.model.ao;

/**
 * Has no members here, unlike NeoForge's class, which computes ambient occlusion for block models.
 */
public class EnhancedBlockModelLighter {
}
