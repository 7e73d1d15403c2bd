/*
 * Runs the bcfx command from a dev command source and checks who gets the resulting
 * StudioFxPayload, reading each player's last sent packet of that type with
 * NetworkRegistry.lastSent. A name that breaks the naming rule returns 0, and an argument that
 * can't be parsed throws. The checked CommandSyntaxException is rethrown as AssertionError so the
 * lambda compiles and the test fails.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class StudioFxPayloadTest {
	@Test
	void theBcfxCommandSendsTheEffectToPlayersInRangeOnly() {
		BlocksHost.onServer(() -> {
			// Both players are at x 700; Far is 500 blocks away along z, well apart from the
			// effect at z 3.
			ServerPlayer near = BlocksHost.join("Near", new Vec3(700, 70, 0)), far = BlocksHost.join("Far", new Vec3(700, 70, 500));
			try {
				CommandDispatcher<CommandSourceStack> dispatcher = BlocksHost.server().getCommands().getDispatcher();
				CommandSourceStack dev = BlocksHost.dev().createCommandSourceStack();
				// The arguments are the effect name, then x y z, then the seed read back below as
				// 42. A result of 1 means the command ran.
				assertEquals(1, dispatcher.execute("bcfx senkaimon 700 71 3 42", dev));
				StudioFxPayload got = NetworkRegistry.lastSent(near, StudioFxPayload.TYPE);
				assertEquals("senkaimon", got.effect());
				assertEquals(42, got.seed());
				assertNull(NetworkRegistry.lastSent(far, StudioFxPayload.TYPE));
				// Names are lower-case letters, digits and underscores; anything else plays nothing.
				assertEquals(0, dispatcher.execute("bcfx Senkai-mon", dev));
				// "here" can't be parsed where a number is expected, so parsing fails with an
				// exception instead of returning 0.
				assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("bcfx koi here", dev));
			} catch (CommandSyntaxException e) {
				throw new AssertionError(e);
			} finally {
				BlocksHost.server().getPlayerList().remove(near);
				BlocksHost.server().getPlayerList().remove(far);
			}
		});
	}
}
