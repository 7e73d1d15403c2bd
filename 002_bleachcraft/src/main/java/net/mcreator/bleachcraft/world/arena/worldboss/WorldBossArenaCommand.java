package net.mcreator.bleachcraft.world.arena.worldboss;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Test and recovery hooks for the world boss arena builder.
 *
 * <ul>
 *   <li>{@code /worldbossarena raise} - survey the ground under you, save the
 *       numbers, then build the arena.</li>
 *   <li>{@code /worldbossarena release} - remove it and put the world back.</li>
 *   <li>{@code /worldbossarena status} - describe every arena that is up.</li>
 *   <li>{@code /worldbossarena enter} - step into the arena; {@code exit} out.</li>
 * </ul>
 *
 * <p>Raise and release use one fixed key, so at most one test arena exists at a time.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WorldBossArenaCommand {
	/** The single key the test uses - one test arena at a time. */
	static final String KEY = "debug";

	private WorldBossArenaCommand() {}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("worldbossarena").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.then(Commands.literal("raise").executes(WorldBossArenaCommand::raise))
				.then(Commands.literal("release").executes(WorldBossArenaCommand::release))
				.then(Commands.literal("status").executes(WorldBossArenaCommand::status))
				.then(Commands.literal("enter").executes(context -> move(context, true)))
				.then(Commands.literal("exit").executes(context -> move(context, false))));
	}

	private static int raise(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		// Throws when the command does not come from a player, for example from the console.
		ServerPlayer player = context.getSource().getPlayerOrException();
		// Re-resolve by UUID before every chat line: the callbacks may run later.
		UUID id = player.getUUID();
		MinecraftServer server = player.level().getServer();
		Consumer<Component> tell = line -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			if (now != null) now.sendSystemMessage(line);
		};
		// A non-null result means the raise was refused and none of the callbacks will run.
		// Otherwise survey and build report later through the callbacks.
		String refusal = WorldBossArena.raise(player.level(), player.blockPosition(), KEY,
				floor -> tell.accept(Component.literal("Surveyed and saved: floor " + floor + ", gate " + WorldBossArena.gateSide(KEY) + ". Building.")),
				floor -> tell.accept(Component.literal("Built. " + WorldBossArena.describe(KEY)).withStyle(ChatFormatting.GREEN)),
				reason -> tell.accept(Component.literal(reason).withStyle(ChatFormatting.RED)));
		if (refusal != null) {
			context.getSource().sendFailure(Component.literal(refusal));
			return 0;
		}
		// False keeps this line from being echoed to other operators.
		context.getSource().sendSuccess(() -> Component.literal("Surveying the world boss arena round you."), false);
		return 1;
	}

	private static int release(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		UUID id = player.getUUID();
		MinecraftServer server = player.level().getServer();
		// Returns false when nothing is up under the key. The callback runs once the world is put
		// back, so the restore numbers are read only then.
		boolean any = WorldBossArena.release(KEY, () -> {
			ServerPlayer now = server.getPlayerList().getPlayer(id);
			String numbers = WorldBossArena.lastNumbers(KEY);
			if (now != null) now.sendSystemMessage(Component.literal("The world is back."
					+ (numbers == null ? "" : " Restore: " + numbers)).withStyle(ChatFormatting.GREEN));
		});
		if (!any) {
			context.getSource().sendFailure(Component.literal("No world boss arena is up under the test's key."));
			return 0;
		}
		context.getSource().sendSuccess(() -> Component.literal("Putting the world back."), false);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> context) {
		List<String> keys = WorldBossArena.keys();
		if (keys.isEmpty()) {
			context.getSource().sendSuccess(() -> Component.literal("No world boss arena is up."), false);
			return 0;
		}
		for (String key : keys) {
			String line = WorldBossArena.describe(key);
			// A key can have no description, and such a key is skipped rather than printed as
			// null.
			if (line != null) context.getSource().sendSuccess(() -> Component.literal(line), false);
		}
		// The command result is the number of arenas listed, which is 0 when none is up.
		return keys.size();
	}

	/**
	 * Step into the arena ({@code entering} = true) or out to its exit.
	 */
	private static int move(CommandContext<CommandSourceStack> context, boolean entering) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		// The test's key while it has an arena, otherwise the first one that is up.
		String key = WorldBossArena.keys().contains(KEY) ? KEY
				: WorldBossArena.keys().stream().findFirst().orElse(KEY);
		// Both lookups give null when no arena is up under the key, and the fallback to the test's
		// key then reaches this null too, so an empty arena list ends in the failure below.
		Vec3 to = entering ? WorldBossArena.entrance(key) : WorldBossArena.exit(key);
		if (to == null) {
			context.getSource().sendFailure(Component.literal("No surveyed world boss arena is up."));
			return 0;
		}
		// Use the entrance's own facing; otherwise turn the player around.
		Float wanted = entering ? WorldBossArena.entranceYaw(key) : null;
		// Turning around adds half a turn, so a player facing yaw 30 leaves facing 210.
		float yaw = wanted != null ? wanted : player.getYRot() + 180.0F;
		// The empty flag set makes the coordinates and yaw absolute rather than relative, and
		// pitch 0 levels the view.
		player.teleportTo(player.level(), to.x, to.y, to.z, Set.of(), yaw, 0.0F, false);
		return 1;
	}
}
