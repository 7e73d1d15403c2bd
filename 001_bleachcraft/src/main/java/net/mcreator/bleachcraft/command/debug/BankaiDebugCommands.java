/*
 * Adds the admin commands /bankai noza on and off, which act only on the executing player. The on
 * form clears the Nozarashi runtime state, tops up the mode meter, syncs, equips a fresh Shikai
 * Nozarashi and starts the Bankai cutscene from it. The off form clears the state and re-equips
 * the Shikai item. Both forms overwrite whatever was in the main hand.
 */
package net.mcreator.bleachcraft.command.debug;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Debug toggles that force Nozarashi Bankai on or off without going
 * through the normal resource gates.
 */
public final class BankaiDebugCommands extends BleachCommand {

	private BankaiDebugCommands() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("bankai")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS));
		root.then(Commands.literal("noza")
				.then(Commands.literal("on")
						.executes(ctx -> forceNozarashiOn(ctx.getSource())))
				.then(Commands.literal("off")
						.executes(ctx -> forceNozarashiOff(ctx.getSource()))));
		dispatcher.register(root);
	}

	private static int forceNozarashiOn(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return error(source, "No player variables are available for " + player.getName().getString() + ".");
		}

		// Clear any leftover runtime state before forcing the ON state.
		NozarashiBankaiServer.clearRuntimeState(player);
		// The meter is only raised: 320 becomes 500, while 800 stays. The sync that follows
		// happens before the cutscene start.
		vars.ModeMeter = Math.max(500.0, vars.ModeMeter);
		vars.syncPlayerVariables(player);

		ItemStack shikaiStack = new ItemStack(BleachItems.SHIKAI_NOZARASHI.get());
		equipMainHand(player, shikaiStack);
		// The cutscene receives a copy, so it and the held stack are separate objects. The slot
		// index is read after the Shikai item has been equipped into it.
		boolean started = NozarashiBankaiServer.startBankaiCutscene(
				player,
				vars,
				shikaiStack.copy(),
				new ItemStack(BleachItems.BANKAI_NOZARASHI.get()),
				true,
				player.getInventory().getSelectedSlot()
		);
		// A false result becomes an error, but the equipped item and the meter change are kept.
		if (!started) {
			return error(source, "Nozarashi Bankai did not start. Check current player state and meter.");
		}
		return success(source, "Nozarashi Bankai: ON (forced)");
	}

	private static int forceNozarashiOff(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		NozarashiBankaiServer.clearRuntimeState(player);
		equipMainHand(player, new ItemStack(BleachItems.SHIKAI_NOZARASHI.get()));
		return success(source, "Nozarashi Bankai: OFF (forced)");
	}

	/**
	 * Null is treated as an empty hand. Marking the inventory changed and broadcasting the menu
	 * pushes the new item to the client.
	 */
	private static void equipMainHand(ServerPlayer player, ItemStack stack) {
		player.setItemInHand(InteractionHand.MAIN_HAND, stack == null ? ItemStack.EMPTY : stack);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}
}
