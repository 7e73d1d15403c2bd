package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StudioFxPayloadTest {
	@Test
	void theBcfxCommandSendsTheEffectToPlayersInRangeOnly() throws CommandSyntaxException {
		ServerLevel level = BlocksHost.level();
		ServerPlayer near = BlocksHost.player(new Vec3(700, 70, 0)), far = BlocksHost.player(new Vec3(700, 70, 500));
		level.addNewPlayer(near);
		level.addNewPlayer(far);
		List<String> sent = new ArrayList<>();
		BiConsumer<ServerPlayer, StudioFxPayload> sender = StudioFxPayload.SENDER;
		StudioFxPayload.SENDER = (player, payload) -> sent.add(player.getGameProfile().name() + ":" + payload.effect() + "@" + payload.seed());
		try {
			CommandSourceStack source = level.getServer().createCommandSourceStack().withPosition(new Vec3(700, 70, 10));
			var dispatcher = level.getServer().getCommands().getDispatcher();
			assertEquals(1, dispatcher.execute("bcfx senkaimon 700 71 3 42", source));
			assertEquals(List.of("Builder:senkaimon@42"), sent);
			// Names are lower-case letters, digits and underscores; anything else plays nothing.
			assertEquals(0, dispatcher.execute("bcfx Senkai-mon", source));
			assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("bcfx koi here", source));
		} finally {
			StudioFxPayload.SENDER = sender;
			level.removePlayerImmediately(near, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
			level.removePlayerImmediately(far, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
		}
	}
}
