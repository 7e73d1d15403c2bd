/*
 * Registers an admin-only brigadier command tree and routes each branch to a helper whose return
 * value is the command result. place and remove return 1 on success and 0 on failure, and list
 * returns the number of ids. place resolves an id through StoryNpcs and passes position, yaw and
 * owner to StoryNpcPlacement.spawn. remove asks StoryNpcPlacement for the nearest entity in range
 * and then removes it by UUID.
 */
package net.mcreator.bleachcraft.story.npc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /storynpc place <id>} places a story character where the source stands, for the player
 * running it; {@code /storynpc remove} takes the nearest placed one within eight blocks out again;
 * {@code /storynpc list} names every character.
 */
public final class StoryNpcCommand {
	private static final double REMOVE_RANGE = 8.0D;

	private StoryNpcCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// The permission check covers all three subcommands, including the id suggestions.
		dispatcher.register(Commands.literal("storynpc")
				.requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
				.then(Commands.literal("place")
						.then(Commands.argument("id", StringArgumentType.word())
								.suggests((context, builder) -> SharedSuggestionProvider.suggest(StoryNpcs.ids(), builder))
								.executes(context -> place(context.getSource(), StringArgumentType.getString(context, "id")))))
				.then(Commands.literal("remove").executes(context -> remove(context.getSource())))
				.then(Commands.literal("list").executes(context -> {
					context.getSource().sendSuccess(() -> Component.literal(String.join(", ", StoryNpcs.ids())), false);
					return StoryNpcs.ids().size();
				})));
	}

	private static int place(CommandSourceStack source, String id) {
		StoryNpcDefinition definition = StoryNpcs.byId(id);
		if (definition == null) {
			source.sendFailure(Component.literal("Unknown story NPC: " + id));
			return 0;
		}
		ServerPlayer player = source.getPlayer();
		// From a console or command block there is no player, so the character gets no owner and
		// faces yaw 0.
		UUID owner = player == null ? null : player.getUUID();
		float yaw = player == null ? 0.0F : player.getYRot();
		// The character is placed at the source's exact position, not snapped to a block.
		Entity placed = StoryNpcPlacement.spawn(source.getLevel(), definition, source.getPosition(), yaw, owner);
		if (placed == null) {
			source.sendFailure(Component.literal("Could not place " + definition.id()));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Placed " + definition.id()), true);
		return 1;
	}

	private static int remove(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		Vec3 from = source.getPosition();
		Entity nearest = StoryNpcPlacement.nearest(level, from, REMOVE_RANGE);
		// A missing entity and a failed removal both produce the same failure message.
		if (nearest == null || !StoryNpcPlacement.remove(level.getServer(), nearest.getUUID())) {
			source.sendFailure(Component.literal("No placed story NPC within " + (int) REMOVE_RANGE + " blocks"));
			return 0;
		}
		// nearest must be a StoryNpc, or this cast throws ClassCastException.
		source.sendSuccess(() -> Component.literal("Removed " + ((StoryNpc) nearest).definition().id()), true);
		return 1;
	}
}
