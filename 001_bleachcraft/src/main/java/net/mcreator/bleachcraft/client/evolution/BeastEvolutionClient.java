package net.mcreator.bleachcraft.client.evolution;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.BleachKeyCategory;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.client.mount.BawaMountClientState;
import net.mcreator.bleachcraft.client.vfx.hollowevolve.HollowEvolveClient;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.BawaMountTogglePayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Client bindings for the evolution GUIs: the tick-based open, the keybinding and the key-category.
 */
public final class BeastEvolutionClient {
    private BeastEvolutionClient() {}

    // Hooks the key mapping registration and the client tick listeners.
    public static void register(IEventBus modBus) {
        modBus.addListener(BeastEvolutionClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(BeastEvolutionClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(HollowBodyWatcher::onClientTick);
        HollowEvolveClient.register(modBus);
    }

    // Whether the given key event matches the evolution key.
    public static boolean isOpenKey(KeyEvent event) {
        return OPEN_EVOLUTION.matches(event);
    }

    private static final KeyMapping.Category CATEGORY = BleachKeyCategory.MAIN;
    private static final KeyMapping OPEN_EVOLUTION = new KeyMapping("key.bleachcraft.BeastEvolution", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U,
            CATEGORY);

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_EVOLUTION);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean pressed = false;
        // Drain every queued click so several presses in one tick count as a single toggle and
        // none carry over to the next tick.
        while (OPEN_EVOLUTION.consumeClick())
            pressed = true;
        // No player or level means no world is loaded, so the drained clicks are dropped rather
        // than acted on later.
        if (!pressed || mc.player == null || mc.level == null)
            return;

        Screen current = mc.gui.screen();
        // Toggle: this key also closes the tree screen while it is open.
        if (current instanceof HollowEvolutionScreen
                || current instanceof BeastEvolutionScreen
                || current instanceof MenosEvolutionScreen
                || current instanceof AdjuchasEvolutionScreen) {
            // Closing returns before the mount and rank checks, so a press while a tree screen is
            // open never also toggles the mount.
            mc.gui.setScreen(null);
            return;
        }
        // Don't steal the key from another screen (inventory, chat, …).
        if (current != null)
            return;
        // The bare key toggles the Bawa mount for an owner; with Shift held it always opens the evolution tree.
        boolean physicalShift = InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT);
        // Shift is read from the physical keys at this moment, not from the key mapping, so
        // Shift+U still reaches the tree for a mount owner.
        if (usesMountShortcut(physicalShift, BawaMountClientState.owned())) {
            BawaMountTogglePayload payload = BawaMountClientState.nextToggle();
            // A null payload sends nothing, but the press is still spent on the mount and the tree
            // does not open.
            if (payload != null)
                ClientPacketDistributor.sendToServer(payload);
            return;
        }

        // Only ranks 0..4 open the evolution tree.
        int stage = HollowForms.rankIndex(mc.player);
        // A negative index is treated as having no rank; any index of 5 or more is past the last
        // rank with a tree.
        if (stage < 0 || stage >= 5)
            return;
        mc.gui.setScreen(new HollowEvolutionScreen());
    }

    /** Plain key opens Bawa only for an owner; absent item leaves it free for the Hollow tree. */
    public static boolean usesMountShortcut(boolean physicalShift, boolean ownsMount) {
        // Owning no mount frees the plain key for the tree, so (false, false) and (true, true)
        // both give false.
        return !physicalShift && ownsMount;
    }
}
