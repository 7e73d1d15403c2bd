/*
 * Paging button that draws one of this mod's page sprites. It picks the sprite from its direction
 * and its current state.
 */
package net.mcreator.bleachcraft.client.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/**
 * Creative-style paging button drawn with this mod's page sprites for its disabled,
 * highlighted and normal states.
 */
public final class CreativePageButton extends Button {
	private final String direction;

	public CreativePageButton(Button.Builder builder) {
		super(builder);
		// The direction is fixed at construction from the message: exactly "<" means left, and any
		// other text means right.
		this.direction = "<".equals(getMessage().getString()) ? "left" : "right";
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		// Disabled takes precedence over hover or focus. A hovered right button draws
		// page_right_highlighted, and a normal one draws page_right.
		String state = !this.active ? "_disabled" : this.isHoveredOrFocused() ? "_highlighted" : "";
		Identifier tex = Identifier.fromNamespaceAndPath("bleachcraft",
				"container/creative_inventory/page_" + direction + state);
		// The sprite is stretched to the button's bounds and tinted white with the button's alpha,
		// so fading applies to it.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, tex, this.getX(), this.getY(),
				this.getWidth(), this.getHeight(), ARGB.white(this.alpha));
	}
}
