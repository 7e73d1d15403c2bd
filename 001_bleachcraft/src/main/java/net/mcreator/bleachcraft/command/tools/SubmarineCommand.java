/*
 * Registers /submarine summon. It asks SubmarineSurfaceSpawn for a water-surface point near the
 * player, creates a SubmarineEntity there facing the player's yaw, adds it to the level and
 * replies with the piloting controls. If no surface is found, the entity is null or the add is
 * refused, the command returns 0; success returns 1.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** /submarine summon: spawn one at a nearby water surface. */
public final class SubmarineCommand {

  private SubmarineCommand() {}

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The command has no permission requirement, so any player can summon. A non-player source
    // fails at getPlayerOrException.
    dispatcher.register(Commands.literal("submarine")
        .then(Commands.literal("summon").executes(context -> {
          CommandSourceStack source = context.getSource();
          ServerPlayer player = source.getPlayerOrException();
          ServerLevel level = player.level();
          Optional<Vec3> location = SubmarineSurfaceSpawn.findSurface(level, player);
          if (location.isEmpty()) {
            source.sendFailure(Component.literal("No open water surface nearby with room for a submarine."));
            return 0;
          }
          // The registry value is cast to EntityType<?> for create and the result is cast to
          // SubmarineEntity. create can return null, which is checked next and returns 0 without
          // sending any message.
          SubmarineEntity submarine = (SubmarineEntity) ((EntityType<?>) BleachEntities.SUBMARINE.get())
              .create(level, EntitySpawnReason.COMMAND);
          if (submarine == null) return 0;
          Vec3 point = location.get();
          // Yaw is copied from the player so the submarine faces where they were looking. Pitch is
          // forced level at 0.
          submarine.snapTo(point.x, point.y, point.z, player.getYRot(), 0.0F);
          // If the level refuses the new entity, a failure message is sent and the result is 0.
          if (!level.addFreshEntity(submarine)) {
            source.sendFailure(Component.literal("Unable to summon the submarine."));
            return 0;
          }
          source.sendSuccess(() -> Component.literal(
              "Submarine summoned. Right-click to pilot; W/S forward/reverse, A/D strafe, Space rise, Ctrl dive, Shift exit."), false);
          return 1;
        })));
  }
}
