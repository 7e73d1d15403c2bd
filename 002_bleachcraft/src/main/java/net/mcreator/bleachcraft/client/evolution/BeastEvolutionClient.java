package net.mcreator.bleachcraft.client.evolution;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.client.mount.BawaMountClientState;
import net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveClient;
import net.mcreator.bleachcraft.network.BawaMountTogglePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class BeastEvolutionClient {
	// Reuses the shared Bleachcraft category so its shortcuts group
	// with the rest of the mod in the keybind menu.
	private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;

	private static final KeyMapping OPEN_EVOLUTION = new KeyMapping("key.bleachcraft.BeastEvolution",
			InputConstants.Type.KEYSYM, 85, CATEGORY);

	private BeastEvolutionClient() {
	}

	public static void register(IEventBus modBus) {
		// The key mapping is registered on the mod bus, and the tick listeners on the game event
		// bus.
		modBus.addListener(BeastEvolutionClient::onRegisterKeyMappings);
		NeoForge.EVENT_BUS.addListener(BeastEvolutionClient::onClientTick);
		NeoForge.EVENT_BUS.addListener(HollowBodyWatcher::onClientTick);
		HollowEvolveClient.register(modBus);
	}

	private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(OPEN_EVOLUTION);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		boolean open = false;
		// All queued clicks are drained every tick, so several presses cause at most one action.
		// Stale presses are also discarded while there is no player.
		while (OPEN_EVOLUTION.consumeClick()) {
			open = true;
		}
		if (!open || minecraft.player == null || minecraft.level == null) {
			return;
		}
		// Presses made while any screen is open are consumed and ignored.
		if (minecraft.gui.screen() != null)
			return;
		// With an owned Bawa mount, the key sends the mount's next toggle request.
		if (BawaMountClientState.owned()) {
			BawaMountTogglePayload request = BawaMountClientState.nextToggle();
			// nextToggle may return null, and then nothing is sent.
			if (request != null)
				ClientPacketDistributor.sendToServer(request, new CustomPacketPayload[0]);
			return;
		}
		// Without one, it opens the evolution view, which closes itself for a player off the
		// Hollow ladder.
		minecraft.gui.setScreen(new HollowEvolutionScreen());
	}
}
