/*
 * Registers the flashstep key, default Q, with a conflict context that is active only while the
 * player is in battle mode. At the end of each client tick it sends a FlashstepUsePayload if the
 * key was clicked while input is allowed. At tick start in battle mode, with no screen open, the
 * drop key's held state and queued clicks are cleared. BleachcraftModVariables' BattleMode flag
 * decides battle mode throughout.
 */
package net.mcreator.bleachcraft.client.movement;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.hotbar.BattleKeyContext;
import net.mcreator.bleachcraft.network.FlashstepUsePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class FlashstepKeyClient {
	static final KeyMapping.Category MOVEMENT_CATEGORY = BleachKeyCategory.MAIN;

	/**
	 * Checked when key conflicts are resolved, so the binding only counts while the current player
	 * is in battle mode.
	 */
	private static final IKeyConflictContext BATTLE_CONTEXT = new BattleKeyContext(() -> {
		Minecraft mc = Minecraft.getInstance();
		return mc != null && FlashstepKeyClient.isBattleMode(mc.player);
	});

	private static final KeyMapping FLASHSTEP = new KeyMapping(
			"key.bleachcraft.flashstep",
			BATTLE_CONTEXT,
			InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_Q,
			MOVEMENT_CATEGORY);

	private FlashstepKeyClient() {
	}

	public static void register(IEventBus modBus) {
		// This registration is guarded, so repeated calls add its listeners only once.
		FlashstepBlitzPresentation.register();
		modBus.addListener(FlashstepKeyClient::onRegisterKeyMappings);
		// The vanilla drop key is suppressed at tick start while in battle mode;
		// flashstep clicks are read at tick end.
		NeoForge.EVENT_BUS.addListener(FlashstepKeyClient::onClientTickStart);
		NeoForge.EVENT_BUS.addListener(FlashstepKeyClient::onClientTick);
	}

	private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(FLASHSTEP);
	}

	/**
	 * Gives the display name of the key currently bound to flashstep.
	 */
	public static String keyLabel() {
		return FLASHSTEP.getTranslatedKeyMessage().getString();
	}

	private static void onClientTickStart(ClientTickEvent.Pre event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (isBattleMode(player) && mc.level != null && mc.gui.screen() == null)
			suppressVanillaDrop(mc);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		boolean battleMode = isBattleMode(player);
		boolean inputAllowed = battleMode && mc.player != null && mc.level != null
				&& mc.gui.screen() == null && mc.mouseHandler.isMouseGrabbed();
		boolean pressed = false;
		// Every queued click is drained each tick even when input is not allowed, so presses made
		// in a screen or outside battle mode are not sent later; several clicks in one tick send
		// one packet.
		while (FLASHSTEP.consumeClick())
			pressed = true;
		if (pressed && inputAllowed)
			ClientPacketDistributor.sendToServer(new FlashstepUsePayload((byte) 0));
	}

	private static void suppressVanillaDrop(Minecraft mc) {
		if (mc == null || mc.options == null || mc.options.keyDrop == null)
			return;
		mc.options.keyDrop.setDown(false);
		// The empty loop drains every pending drop click.
		while (mc.options.keyDrop.consumeClick()) {
		}
	}

	/**
	 * A missing player or missing variables count as not in battle mode.
	 */
	private static boolean isBattleMode(LocalPlayer player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		return variables != null && variables.BattleMode;
	}
}
