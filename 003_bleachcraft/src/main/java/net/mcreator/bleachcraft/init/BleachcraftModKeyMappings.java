/*
 * Defines four client-side key bindings and turns their presses into network messages. Each
 * binding is an anonymous KeyMapping subclass that overrides m_7249_ to detect a change in the
 * isDown value it receives. On a press it sends a message to the server through
 * BleachcraftMod.PACKET_HANDLER and calls that message's pressAction on the client player. The
 * mappings are registered on the mod bus, and the nested listener polls them on every client tick
 * on the game bus.
 */
package net.mcreator.bleachcraft.init;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.network.BackstepkeyMessage;
import net.mcreator.bleachcraft.network.SwitchingtechniquesMessage;
import net.mcreator.bleachcraft.network.UseSkillMessage;
import net.mcreator.bleachcraft.network.WazarisetMessage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = {Dist.CLIENT})
public class BleachcraftModKeyMappings {
	// The int is the default key code passed to the KeyMapping constructor, and the player can
	// rebind it. isDownOld belongs to this anonymous instance, so each binding tracks its own
	// state.
	public static final KeyMapping SWITCHINGTECHNIQUES = new KeyMapping("key.bleachcraft.switchingtechniques", 82, "key.categories.misc") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			// This fires only on a change from false to true, so holding the key or receiving true
			// again sends nothing more. A press always sends type 0 with a time of 0.
			if (isDownOld != isDown && isDown) {
				BleachcraftMod.PACKET_HANDLER.sendToServer(new SwitchingtechniquesMessage(0, 0));
				SwitchingtechniquesMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
			}
			isDownOld = isDown;
		}
	};
	public static final KeyMapping WAZARISET = new KeyMapping("key.bleachcraft.wazariset", 88, "key.categories.misc") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				BleachcraftMod.PACKET_HANDLER.sendToServer(new WazarisetMessage(0, 0));
				WazarisetMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
			}
			isDownOld = isDown;
		}
	};
	public static final KeyMapping BACKSTEPKEY = new KeyMapping("key.bleachcraft.backstepkey", 83, "key.categories.misc") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				BleachcraftMod.PACKET_HANDLER.sendToServer(new BackstepkeyMessage(0, 0));
				BackstepkeyMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
				// The press time is stored so the release branch can work out how long the key was
				// held.
				BACKSTEPKEY_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown) {
				int dt = (int) (System.currentTimeMillis() - BACKSTEPKEY_LASTPRESS);
				BleachcraftMod.PACKET_HANDLER.sendToServer(new BackstepkeyMessage(1, dt));
				BackstepkeyMessage.pressAction(Minecraft.m_91087_().f_91074_, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	public static final KeyMapping USE_SKILL = new KeyMapping("key.bleachcraft.use_skill", 86, "key.categories.misc") {
		private boolean isDownOld = false;

		@Override
		public void m_7249_(boolean isDown) {
			super.m_7249_(isDown);
			if (isDownOld != isDown && isDown) {
				BleachcraftMod.PACKET_HANDLER.sendToServer(new UseSkillMessage(0, 0));
				UseSkillMessage.pressAction(Minecraft.m_91087_().f_91074_, 0, 0);
				// USE_SKILL repeats the press-and-release pattern of BACKSTEPKEY with its own
				// timestamp field, so the hold time of one key never changes the other's.
				USE_SKILL_LASTPRESS = System.currentTimeMillis();
			} else if (isDownOld != isDown && !isDown) {
				int dt = (int) (System.currentTimeMillis() - USE_SKILL_LASTPRESS);
				BleachcraftMod.PACKET_HANDLER.sendToServer(new UseSkillMessage(1, dt));
				UseSkillMessage.pressAction(Minecraft.m_91087_().f_91074_, 1, dt);
			}
			isDownOld = isDown;
		}
	};
	// These fields are read only inside the overridden methods, at run time, so declaring them
	// after the mappings does not matter. They start at 0 and are set by a press before any
	// release reads them.
	private static long BACKSTEPKEY_LASTPRESS = 0;
	private static long USE_SKILL_LASTPRESS = 0;

	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(SWITCHINGTECHNIQUES);
		event.register(WAZARISET);
		event.register(BACKSTEPKEY);
		event.register(USE_SKILL);
	}

	// With no bus given, this subscriber listens on the Forge game bus, where client tick events
	// fire.
	@Mod.EventBusSubscriber(Dist.CLIENT)
	public static class KeyEventListener {
		@SubscribeEvent
		public static void onClientTick(TickEvent.ClientTickEvent event) {
			// The mappings are polled only while f_91080_ is null. The handler does not check the
			// tick phase, so it runs at both the start and the end of each client tick.
			if (Minecraft.m_91087_().f_91080_ == null) {
				SWITCHINGTECHNIQUES.m_90859_();
				WAZARISET.m_90859_();
				BACKSTEPKEY.m_90859_();
				USE_SKILL.m_90859_();
			}
		}
	}
}
