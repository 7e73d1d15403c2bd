/*
 * Routes a server-sent world effect cue to its client-side handler, using the current client level
 * when the caller does not pass one.
 */
package net.mcreator.bleachcraft.client.vfx.effekseer;

import net.mcreator.bleachcraft.client.vfx.ParrySparkContactClient;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WorldEffekseerBridge {
	private WorldEffekseerBridge() {
	}

	public static void emit(WorldEffekseerCueS2CPayload cue) {
		Minecraft minecraft = Minecraft.getInstance();
		emit(minecraft == null ? null : minecraft.level, cue);
	}

	public static void emit(ClientLevel level, WorldEffekseerCueS2CPayload cue) {
		if (level == null || cue == null || cue.effectId().isEmpty()) {
			return;
		}
		// Only the parry-spark effect id has a handler; a cue with any other id is dropped.
		if ("bleachcraft:orange_parry_sparks".equals(cue.effectId())) {
			ParrySparkContactClient.emit(level, cue);
		}
	}
}
