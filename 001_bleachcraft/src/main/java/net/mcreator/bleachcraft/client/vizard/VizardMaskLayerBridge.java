/*
 * Fetches the player's mask look for this frame and, when there is one, has VizardMaskTextures
 * paint it under the player's entity id, returning what the layer should bind.
 */
package net.mcreator.bleachcraft.client.vizard;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Hands the mask's look for this frame to the render layer, which lives
 * outside this package: which mask, and the textures to draw it with.
 */
public final class VizardMaskLayerBridge {

    private VizardMaskLayerBridge() {}

    /** The mask to draw, its texture, and its glow sheet when {@code glows}. */
    public record Drawn(int maskId, Identifier base, Identifier glow, boolean glows) {}

    /** What to draw for this player this frame, or {@code null} for no mask. */
    public static Drawn draw(Player player, float partialTick) {
        VizardMaskVfxClient.Look look = VizardMaskVfxClient.look(player, partialTick);
        // A null look means no mask is drawn; the painted textures are kept per entity id.
        return look == null ? null : VizardMaskTextures.paint(player.getId(), look);
    }
}
