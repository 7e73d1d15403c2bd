/*
 * Registers an admin-only /setgeardamage command that sets a damage stage from 0 to 3 on every
 * supported piece of gear the sender or a named player wears. The gear type comes from appearance
 * variables when present, otherwise from player variables. The damage registry turns that type
 * into the list of stage-capable gear. Each piece is set in turn, and player variables are synced
 * once at the end, only if some stage changed.
 */
package net.mcreator.bleachcraft.command.admin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.GearDamageRegistry;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public final class SetGearDamageCommand extends BleachCommand {
    private SetGearDamageCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setgeardamage").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("stage", IntegerArgumentType.integer(0, 3))
                        .executes(context -> execute(context, context.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(context, "stage"))))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("stage", IntegerArgumentType.integer(0, 3))
                                .executes(context -> execute(context, EntityArgument.getPlayer(context, "player"),
                                        IntegerArgumentType.getInteger(context, "stage"))))));
    }

    private static int execute(CommandContext<CommandSourceStack> context, ServerPlayer player, int stage) {
        BleachcraftModVariables.PlayerVariables playerVariables = BleachcraftModVariables.get(player);
        // Checked first, since stages are stored in player variables.
        if (playerVariables == null) {
            return error(context.getSource(), "Failed to access player variables.");
        }

        AppearanceVariables appearanceVariables = AppearanceVariables.get(player);
        // Appearance variables win whenever they exist, even if their gear type differs from the
        // player variables.
        String gearType = appearanceVariables != null ? appearanceVariables.GearType : playerVariables.GearType;
        List<String> supported = GearDamageRegistry.getSupportedEquippedGear(gearType);
        if (supported.isEmpty()) {
            return error(context.getSource(), "Player has no supported damaged gear equipped.");
        }

        boolean changed = false;
        List<String> applied = new ArrayList<>();
        for (String gearName : supported) {
            boolean gearChanged = GearDamageRegistry.setStage(playerVariables, gearName, stage, false);
            changed |= gearChanged;
            // A piece is listed if it changed or already sat at the requested stage; one left at
            // another stage is omitted. With two pieces, one already at 2, /setgeardamage 2 lists
            // both.
            if (gearChanged || stage == GearDamageRegistry.getStage(playerVariables, gearName)) {
                applied.add(gearName);
            }
        }

        // Repeating the current stage changes nothing, so no sync is sent.
        if (changed) {
            playerVariables.syncPlayerVariables(player);
        }

        return success(context.getSource(), "Set gear damage stage of " + player.getName().getString() + " to " + stage
                + " [" + String.join(", ", applied) + "]");
    }
}
