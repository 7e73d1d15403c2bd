/*
 * Client screen over TypeGUIMenu. It copies the menu's world, coordinates and player, draws one
 * 176 by 166 textured panel and adds two buttons. Each button press sends a TypeGUIButtonMessage
 * to the server and also calls TypeGUIButtonMessage.handleButtonAction locally, with the same
 * index and coordinates, so the action runs on both sides.
 */
package net.mcreator.bleachcraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.TypeGUIButtonMessage;
import net.mcreator.bleachcraft.world.inventory.TypeGUIMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TypeGUIScreen extends AbstractContainerScreen<TypeGUIMenu> {
	/**
	 * This is the same static map object as TypeGUIMenu.guistate, so every screen instance writes
	 * into it, and rebuilding the buttons overwrites their two entries.
	 */
	private final static HashMap<String, Object> guistate = TypeGUIMenu.guistate;
	private final Level world;
	private final int x, y, z;
	private final Player entity;
	Button button_aaaaa;
	Button button_aaaaa1;

	public TypeGUIScreen(TypeGUIMenu container, Inventory inventory, Component text) {
		super(container, inventory, text);
		this.world = container.world;
		this.x = container.x;
		this.y = container.y;
		this.z = container.z;
		this.entity = container.entity;
		this.f_97726_ = 176;
		this.f_97727_ = 166;
	}

	private static final ResourceLocation texture = new ResourceLocation("bleachcraft:textures/screens/type_gui.png");

	@Override
	public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// The call order sets the layering: what m_280273_ draws ends up beneath the superclass
		// drawing, and m_280072_ draws last, on top.
		this.m_280273_(guiGraphics);
		super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
		this.m_280072_(guiGraphics, mouseX, mouseY);
	}

	@Override
	protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int gx, int gy) {
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// The texture size is declared equal to the drawn region, so the whole image covers the
		// panel from its corner f_97735_, f_97736_. Blending is switched off right after, so later
		// draws don't inherit it.
		guiGraphics.m_280163_(texture, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
		RenderSystem.disableBlend();
	}

	@Override
	public boolean m_7933_(int key, int b, int c) {
		// Key code 256 is consumed here and never reaches the superclass. All other keys fall
		// through to it.
		if (key == 256) {
			this.f_96541_.f_91074_.m_6915_();
			return true;
		}
		return super.m_7933_(key, b, c);
	}

	@Override
	public void m_181908_() {
		super.m_181908_();
	}

	// No labels are drawn over the background
	@Override
	protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
	}

	@Override
	public void m_7856_() {
		super.m_7856_();
		// Both buttons are 51 by 20 at x offset 7. The second starts at y offset 53, which leaves
		// 7 pixels below the first (26 + 20 = 46).
		button_aaaaa = Button.m_253074_(Component.m_237115_("gui.bleachcraft.type_gui.button_aaaaa"), e -> {
			BleachcraftMod.PACKET_HANDLER.sendToServer(new TypeGUIButtonMessage(0, x, y, z));
			TypeGUIButtonMessage.handleButtonAction(entity, 0, x, y, z);
		}).m_252987_(this.f_97735_ + 7, this.f_97736_ + 26, 51, 20).m_253136_();
		guistate.put("button:button_aaaaa", button_aaaaa);
		this.m_142416_(button_aaaaa);
		button_aaaaa1 = Button.m_253074_(Component.m_237115_("gui.bleachcraft.type_gui.button_aaaaa1"), e -> {
			BleachcraftMod.PACKET_HANDLER.sendToServer(new TypeGUIButtonMessage(1, x, y, z));
			TypeGUIButtonMessage.handleButtonAction(entity, 1, x, y, z);
		}).m_252987_(this.f_97735_ + 7, this.f_97736_ + 53, 51, 20).m_253136_();
		guistate.put("button:button_aaaaa1", button_aaaaa1);
		this.m_142416_(button_aaaaa1);
	}
}
