/*
 * Runs /give as Dev through the command system and opens the chisel with the same use call a
 * right-click makes. It then cuts a stack to size 2 and checks that an unknown item id is refused
 * with a syntax error. The finally block closes the menu and empties his hand, because Dev stays
 * online for every later test.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Dev types the host's /give for the chisel, as a player gets it, and cuts tiles with the chisel in his hand. */
class GiveChiselTest {
	@Test
	void givenChiselLandsInDevsHandAndCutsTilesWhileAnUnknownItemIsRefused() {
		BlocksHost.onServer(() -> {
			ServerPlayer dev = BlocksHost.dev();
			CommandSourceStack typed = dev.createCommandSourceStack();
			try {
				// performPrefixedCommand takes the line with its leading slash, as typed in chat.
				BlocksHost.server().getCommands().performPrefixedCommand(typed, "/give Dev bleachcraft:chisel");
				assertTrue(dev.getMainHandItem().getItem() instanceof ChiselItem);
				// Server-side item use, the path a right-click in the air takes, which opens the
				// chisel's menu.
				dev.gameMode.useItem(dev, dev.level(), dev.getMainHandItem(), InteractionHand.MAIN_HAND);
				ChiselMenu chisel = (ChiselMenu) dev.containerMenu;
				chisel.getSlot(0).set(new ItemStack(BlocksHost.block("seireitei_floor_tile").asItem(), 8));
				assertTrue(chisel.clickMenuButton(dev, 2));
				assertEquals(2, TileBlock.size(chisel.getSlot(0).getItem()));
				chisel.getSlot(0).set(ItemStack.EMPTY);

				CommandSyntaxException unknown = assertThrows(CommandSyntaxException.class,
						() -> BlocksHost.server().getCommands().getDispatcher().execute("give Dev bleachcraft:nosuch", typed));
				assertTrue(unknown.getMessage().startsWith("Unknown item 'bleachcraft:nosuch'"), unknown.getMessage());
			} finally {
				dev.closeContainer();
				dev.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			}
		});
	}
}
