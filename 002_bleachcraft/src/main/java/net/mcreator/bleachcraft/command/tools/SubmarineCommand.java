/*
 * Registers /submarine summon with no permission requirement. It finds an open water surface near
 * the player and fails if there is none, then creates a submarine entity. It removes any submarine
 * currently loaded in any level whose persistent owner tag equals the player's UUID, ejecting
 * riders first. It then tags the new submarine, snaps it to the surface facing the player's yaw,
 * and adds it to the player's level. The OWNER_KEY entry in persistent data is the only link used
 * here between a player and their submarine.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Optional;

import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.submarine.SubmarineSurfaceSpawn;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /submarine summon}: spawns a {@code SubmarineEntity} for the player, replacing any
 * submarine they already own.
 */
public final class SubmarineCommand {
	/**
	 * Persistent-data key holding the owner's UUID string. An entity without it reads as "", which
	 * never equals a UUID string.
	 */
	private static final String OWNER_KEY = "bc_submarine_owner";

	private SubmarineCommand() {
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("submarine").then(Commands.literal("summon").executes(ctx -> {
			CommandSourceStack source = ctx.getSource();
			ServerPlayer player = source.getPlayerOrException();
			ServerLevel level = player.level();
			Optional<Vec3> surface = SubmarineSurfaceSpawn.findSurface(level, player);
			if (surface.isEmpty()) {
				source.sendFailure(Component.literal("No open water surface nearby with room for a submarine."));
				return 0;
			}
			SubmarineEntity sub = BleachEntities.SUBMARINE.get().create(level, EntitySpawnReason.COMMAND);
			// If entity creation yields null, the command returns 0 without a message.
			if (sub == null)
				return 0;
			String owner = player.getUUID().toString();
			// The new submarine is not yet tagged or added when this search runs, so it can never
			// match and be discarded. getEntities sees only loaded entities, so a submarine in
			// unloaded chunks is not found.
			for (ServerLevel world : source.getServer().getAllLevels())
				for (SubmarineEntity old : world.getEntities(BleachEntities.SUBMARINE.get(), s -> owner.equals(s.getPersistentData().getStringOr(OWNER_KEY, "")))) {
					// Riders are ejected before discard, so they are dismounted rather than left
					// riding a removed entity.
					old.ejectPassengers();
					old.discard();
				}
			sub.getPersistentData().putString(OWNER_KEY, owner);
			// Spawn at the open-water surface found above rather than at the player's feet.
			Vec3 surfaceTop = surface.get();
			// The yaw is taken from the player and the pitch is 0, so the hull sits level and
			// faces the way the player looks.
			sub.snapTo(surfaceTop.x, surfaceTop.y, surfaceTop.z, player.getYRot(), 0);
			if (!level.addFreshEntity(sub)) {
				source.sendFailure(Component.literal("Unable to summon the submarine."));
				return 0;
			}
			source.sendSuccess(() -> Component.literal("Submarine summoned. Right-click to pilot; W/S forward/reverse, A/D strafe, Space rise, Ctrl dive, Shift exit."), false);
			return 1;
		})));
	}
}
