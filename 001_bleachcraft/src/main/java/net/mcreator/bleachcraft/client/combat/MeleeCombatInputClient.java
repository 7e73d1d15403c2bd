/*
 * Decides, on each client tick and on each attack key interaction, whether to ask the server for a
 * melee attack or a cancel. update gathers the context (level and player id), eligibility, and two
 * key states. PressState turns those into an Intent, which becomes a MeleeCombatInputPayload: true
 * for ATTACK, false for CANCEL. The physical key is read straight from GLFW, while the configured
 * key comes from the key mapping, and an attack needs both to be down. PressState is kept free of
 * Minecraft types, so its edge and suppression rules depend only on the values passed in.
 */
package net.mcreator.bleachcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.network.MeleeCombatInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.lwjgl.glfw.GLFW;

/** Client-tick source of melee attack presses and their cancellations. */
public final class MeleeCombatInputClient {
	/** Press tracking shared by the interaction and tick paths. */
	private static final PressState PRESS = new PressState();
	/**
	 * Last scancode mapped to a key code; Integer.MIN_VALUE forces a lookup on the first scancode
	 * binding.
	 */
	private static int cachedScanCode = Integer.MIN_VALUE;
	/**
	 * Key code found for cachedScanCode, or -1 when no GLFW key code maps to it.
	 */
	private static int cachedKeyCode = -1;

	private MeleeCombatInputClient() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(MeleeCombatInputClient::onInteraction);
		NeoForge.EVENT_BUS.addListener(MeleeCombatInputClient::onTick);
		NeoForge.EVENT_BUS.addListener(MeleeCombatInputClient::onLogout);
		NeoForge.EVENT_BUS.addListener(MeleeCombatInputClient::onEntityLeave);
	}

	private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
		Minecraft mc = Minecraft.getInstance();
		// A null selection means no melee weapon resolves, so the vanilla attack is left alone.
		if (!event.isAttack() || mc.player == null || selection(mc.player) == null)
			return;
		event.setSwingHand(false);
		event.setCanceled(true);
		// Runs the same update as the tick, so a click is sent at once; PressState's per-tick
		// check keeps the later tick from sending a second ATTACK.
		update(mc);
	}

	private static void onTick(ClientTickEvent.Post event) {
		update(Minecraft.getInstance());
	}

	private static void update(Minecraft mc) {
		if (mc.options == null)
			return;
		boolean down = physicalAttackDown(mc);
		Context context = mc.player != null && mc.level != null
				? new Context(mc.level, mc.player.getUUID())
				: null;
		boolean eligible = context != null && mc.gui.screen() == null && mc.isWindowActive()
				&& mc.mouseHandler.isMouseGrabbed() && selection(mc.player) != null && !WeaponGuardInputClient.blocksAttack(mc);
		Intent intent = PRESS.update(context, mc.level == null ? Long.MIN_VALUE : mc.level.getGameTime(),
				eligible, down, mc.options.keyAttack.isDown());
		if (context != null && intent != Intent.NONE)
			ClientPacketDistributor.sendToServer(new MeleeCombatInputPayload(intent == Intent.ATTACK));
	}

	private static MeleeWeaponResolver.Selection selection(net.minecraft.world.entity.player.Player player) {
		// No melee selection while either form is equipped.
		if (DenreishinkiClient.isEquipped(player.getUUID()))
			return null;
		if (DatenClient.isEquipped(player.getUUID()))
			return null;
		boolean drawn = WeaponSlotClientState.isDrawn(player.getId());
		// While a weapon is drawn, the slot's weapons are used, and an empty slot falls back to
		// the matching hand item.
		ItemStack main = drawn ? WeaponSlotClientState.getWeapon(player.getId()) : player.getMainHandItem();
		ItemStack off = drawn ? WeaponSlotClientState.getOffhandWeapon(player.getId()) : player.getOffhandItem();
		if (drawn && main.isEmpty())
			main = player.getMainHandItem();
		if (drawn && off.isEmpty())
			off = player.getOffhandItem();
		return MeleeWeaponResolver.resolve(player, main, off);
	}

	private static boolean physicalAttackDown(Minecraft mc) {
		InputConstants.Key key = mc.options.keyAttack.getKey();
		int value = key.getValue();
		// A negative key value is treated as unbound, so the key never counts as down.
		if (value < 0)
			return false;
		if (key.getType() == InputConstants.Type.MOUSE)
			return GLFW.glfwGetMouseButton(mc.getWindow().handle(), value) == GLFW.GLFW_PRESS;
		if (key.getType() == InputConstants.Type.SCANCODE) {
			// Map the scancode back to a key code once, then reuse it until the binding changes.
			if (value != cachedScanCode) {
				cachedScanCode = value;
				cachedKeyCode = -1;
				// Linear scan over every GLFW key code, done only when the bound scancode changes.
				for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++) {
					if (GLFW.glfwGetKeyScancode(code) == value) {
						cachedKeyCode = code;
						break;
					}
				}
			}
			value = cachedKeyCode;
		}
		// A scancode with no matching key code leaves value at -1 and reads as not down.
		return value >= 0 && InputConstants.isKeyDown(mc.getWindow(), value);
	}

	private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		PRESS.reset();
		MeleeCombatClient.clearAll();
	}

	private static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (event.getLevel().isClientSide() && event.getEntity() instanceof net.minecraft.world.entity.player.Player player) {
			MeleeCombatClient.clear(player.getUUID());
		}
	}

	/**
	 * Compared by equals, so a new level object or a different player id counts as a context
	 * change.
	 */
	record Context(Object level, UUID playerId) {}

	/** What one update asks the server for, if anything. */
	enum Intent {
		NONE, ATTACK, CANCEL
	}

	/** Press edge and suppression state, kept separate from Minecraft. */
	static final class PressState {
		private Context context;
		private boolean suppressedUntilRelease;
		private boolean engaged;
		private long lastRequestTick = Long.MIN_VALUE;

		/**
		 * No wasDown edge is kept, so a held key yields ATTACK on every tick. Example: ticks 10
		 * and 11 held give ATTACK twice. At tick 12 a screen opens, which gives CANCEL and
		 * suppresses the key. At tick 13 the screen closes while the key is still held, which
		 * gives NONE. At tick 14 the key is released, which clears the suppression.
		 */
		Intent update(Context current, long tick, boolean eligible, boolean physicalDown, boolean configuredDown) {
			boolean cancel = false;
			// A tick lower than the last request, such as game time going backwards, is handled
			// like a context change.
			if (!Objects.equals(context, current) || tick < lastRequestTick) {
				cancel = engaged;
				context = current;
				engaged = false;
				lastRequestTick = Long.MIN_VALUE;
				// A press held across a context change does not become a fresh dispatch.
				suppressedUntilRelease = physicalDown;
			}
			if (!physicalDown)
				suppressedUntilRelease = false;
			if (!eligible) {
				// A key held while ineligible stays suppressed, so regaining eligibility mid-hold
				// does not attack.
				suppressedUntilRelease |= physicalDown;
				cancel |= engaged;
				engaged = false;
				return cancel ? Intent.CANCEL : Intent.NONE;
			}
			// After a context change with an attack still engaged, the cancel is reported before
			// any new attack is considered.
			if (cancel)
				return Intent.CANCEL;
			// Attack at most once per tick, while both the physical and the mapped key are down.
			if (!physicalDown || !configuredDown || suppressedUntilRelease || tick == lastRequestTick)
				return Intent.NONE;
			lastRequestTick = tick;
			engaged = true;
			return Intent.ATTACK;
		}

		void reset() {
			// Matches the initial field values, so the next update starts as a fresh context.
			context = null;
			suppressedUntilRelease = false;
			engaged = false;
			lastRequestTick = Long.MIN_VALUE;
		}
	}
}
