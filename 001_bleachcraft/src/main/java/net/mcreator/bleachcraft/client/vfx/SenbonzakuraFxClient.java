package net.mcreator.bleachcraft.client.vfx;

import net.mcreator.bleachcraft.network.SenbonzakuraFxPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/** Client handler for SenbonzakuraFxPayload.
 * Kind 2 = petal shred at a point; kind 3 = blade break and petal scatter on an entity; anything else = blood. */
public final class SenbonzakuraFxClient {
	private SenbonzakuraFxClient() {
	}

	public static void accept(SenbonzakuraFxPayload payload) {
		// Dispatch on kind; any value other than 2 or 3 goes to blood.
		if (payload.kind() == 2) {
			SenbonzakuraPetalsClient.shred(payload.at(), payload.direction(), payload.value());
		} else if (payload.kind() == 3) {
			ClientLevel level = Minecraft.getInstance().level;
			Entity caster = level == null ? null : level.getEntity(payload.entityId());
			// The scatter is skipped when the caster is not loaded on this client.
			if (caster != null) {
				SenbonzakuraBladeBreak.start(caster.getId(), level.getGameTime());
				SenbonzakuraPetalsClient.scatter(caster, SenbonzakuraPetalsClient.STANCE_BLADE, 6, 7031 + payload.value(), true);
			}
		} else {
			SenbonzakuraBloodClient.accept(payload);
		}
	}
}
