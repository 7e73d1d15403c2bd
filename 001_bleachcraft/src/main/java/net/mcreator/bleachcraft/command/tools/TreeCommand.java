/*
 * Registers the gamemaster-level /bctree tree-lab command. spawn checks a type name against
 * TreeGenerator and places that tree at the player's feet. list prints fixed descriptions, clear
 * scans a cube around the player and sets matching blocks to air, and editor only reports an
 * error. TreeGenerator supplies the suggestion names, the default-height lookup, the world placer
 * and the generation itself. The heights printed by list are written here and are not read from
 * TreeGenerator.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Random;

import net.mcreator.bleachcraft.command.BleachCommand;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * /bctree - tree lab commands.
 *
 * <p>Subcommands:
 * <ul>
 *   <li>editor - visual tree editor (not available yet, reports an error)</li>
 *   <li>spawn &lt;type&gt; [height] - place a preset tree at the player</li>
 *   <li>list - list available tree types</li>
 *   <li>clear &lt;radius&gt; - remove tree-like blocks in a cube around the player</li>
 * </ul>
 */
public final class TreeCommand extends BleachCommand {

  private TreeCommand() {
  }

  /**
   * Offers TreeGenerator.TREE_TYPES as tab completions. The argument is still a free word, so
   * spawn must check it against known types.
   */
  private static final SuggestionProvider<CommandSourceStack> TREE_TYPE_SUGGESTIONS =
      (context, builder) -> SharedSuggestionProvider.suggest(TreeGenerator.TREE_TYPES, builder);

  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The permission requirement is on the root literal, so every subcommand, list included, needs
    // gamemaster level. The parsers limit height to 1 to 80 and radius to 1 to 50.
    dispatcher.register(Commands.literal("bctree")
        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
        .then(Commands.literal("spawn")
            .then(Commands.argument("type", StringArgumentType.word())
                .suggests(TREE_TYPE_SUGGESTIONS)
                .executes(ctx -> spawn(ctx, -1))
                .then(Commands.argument("height", IntegerArgumentType.integer(1, 80))
                    .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "height"))))))
        .then(Commands.literal("list")
            .executes(TreeCommand::listTypes))
        .then(Commands.literal("clear")
            .then(Commands.argument("radius", IntegerArgumentType.integer(1, 50))
                .executes(TreeCommand::clearArea)))
        .then(Commands.literal("editor")
            .executes(ctx -> error(ctx.getSource(),
                "The visual tree editor is not ported to NeoForge 26.2 yet."))));
  }

  /**
   * The command result is TreeGenerator.TREE_TYPES.size(), not the number of lines sent.
   */
  private static int listTypes(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack source = ctx.getSource();
    source.sendSuccess(() -> Component.literal("=== Tree Lab Types ==="), false);
    // These heights are literals in this method, while spawn uses TreeGenerator.getDefaultHeight.
    // Changing one therefore leaves the other as it was.
    describe(source, "cherry", "Cherry blossom, forked trunk, pink canopy", 6);
    describe(source, "dead", "Dead pale oak, bare forked trunk", 5);
    describe(source, "mega_dead", "Large dead tree with multiple forks", 12);
    describe(source, "crystal", "Quartz crystal spire", 8);
    describe(source, "willow", "Weeping willow with leaf curtains", 7);
    describe(source, "sakura", "Large cherry blossom with wide canopy", 9);
    describe(source, "bonsai", "Small twisted bonsai", 3);
    describe(source, "spirit", "Glowing spirit tree with end-rod branches", 10);
    describe(source, "ancient", "Massive ancient tree with root buttresses", 30);
    source.sendSuccess(() -> Component.literal("Usage: /bctree spawn <type> [height]"), false);
    return TreeGenerator.TREE_TYPES.size();
  }

  private static void describe(CommandSourceStack source, String id, String description, int defaultHeight) {
    // The false flag keeps each line out of the operator broadcast, so only the caller sees it.
    source.sendSuccess(() -> Component.literal(id + " - " + description + " [default h=" + defaultHeight + "]"), false);
  }

  private static int spawn(CommandContext<CommandSourceStack> ctx, int heightArg) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    if (!(player.level() instanceof ServerLevel level))
      return error(ctx.getSource(), "Trees can only be spawned in a server level.");
    // The name is lower-cased before lookup, so "Cherry" is resolved as "cherry".
    String type = StringArgumentType.getString(ctx, "type").toLowerCase();
    int defaultHeight = TreeGenerator.getDefaultHeight(type);
    // Any negative default height from TreeGenerator is treated as an unknown type.
    if (defaultHeight < 0)
      return error(ctx.getSource(), "Unknown tree type: " + type + ". Use /bctree list.");
    // heightArg is either a parsed 1 to 80 or -1. For example, "/bctree spawn dead" uses dead's
    // default height, and "/bctree spawn dead 20" uses 20.
    int height = heightArg > 0 ? heightArg : defaultHeight;
    BlockPos base = player.blockPosition();
    // A new unseeded Random is created for each call and passed to the generator along with a
    // placer bound to this level.
    boolean placed = TreeGenerator.generate(type, TreeGenerator.worldPlacer(level), base, height, new Random());
    if (!placed) return error(ctx.getSource(), "Failed to place tree.");
    // When no height was given, the message shows "default" rather than the height that was
    // actually used.
    return success(ctx.getSource(), "Placed " + type + " tree (h=" + (heightArg > 0 ? heightArg : "default")
        + ") at " + base.getX() + " " + base.getY() + " " + base.getZ() + ".");
  }

  private static int clearArea(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    if (!(player.level() instanceof ServerLevel level))
      return error(ctx.getSource(), "Trees can only be cleared in a server level.");
    int radius = IntegerArgumentType.getInteger(ctx, "radius");
    BlockPos center = player.blockPosition();
    int cleared = 0;
    // Scans a cube of side 2*radius+1 centred on the player's block. Radius 2 checks 5*5*5 = 125
    // positions, and radius 50 checks 101^3 = 1,030,301 positions in a single command.
    for (int x = -radius; x <= radius; x++) {
      for (int y = -radius; y <= radius; y++) {
        for (int z = -radius; z <= radius; z++) {
          BlockPos pos = center.offset(x, y, z);
          BlockState state = level.getBlockState(pos);
          if (isTreeBlock(state)) {
            // UPDATE_CLIENTS sends the change to clients but leaves out the neighbour-update flag,
            // so blocks next to each cleared one are not notified.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            cleared++;
          }
        }
      }
    }
    return success(ctx.getSource(), "Cleared " + cleared + " tree blocks in radius " + radius + ".");
  }

  /**
   * Matching is by block type alone, so any listed block inside the cube is cleared, including
   * quartz, sea lanterns, bone blocks, mossy cobblestone and white or light blue stained glass
   * that are not part of a tree.
   */
  private static boolean isTreeBlock(BlockState state) {
    return state.is(Blocks.OAK_LOG) || state.is(Blocks.OAK_LEAVES)
        || state.is(Blocks.DARK_OAK_LOG) || state.is(Blocks.DARK_OAK_LEAVES)
        || state.is(Blocks.BIRCH_LOG) || state.is(Blocks.BIRCH_LEAVES)
        || state.is(Blocks.CHERRY_LOG) || state.is(Blocks.CHERRY_LEAVES)
        || state.is(Blocks.PALE_OAK_LOG) || state.is(Blocks.PALE_OAK_LEAVES)
        || state.is(Blocks.VINE)
        || state.is(Blocks.QUARTZ_PILLAR) || state.is(Blocks.QUARTZ_BLOCK) || state.is(Blocks.SMOOTH_QUARTZ)
        || state.is((Block) Blocks.STAINED_GLASS.pick(DyeColor.WHITE))
        || state.is((Block) Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE))
        || state.is(Blocks.END_ROD) || state.is(Blocks.SEA_LANTERN)
        || state.is(Blocks.BONE_BLOCK) || state.is(Blocks.MOSSY_COBBLESTONE)
        || state.is(BleachBlocks.SILBERN_SAKURA_LEAVES.get())
        || state.is(BleachBlocks.SILBERN_FROST_LEAVES.get())
        || state.is(BleachBlocks.SCHATTEN_SAKURA_LEAVES.get())
        || state.is(BleachBlocks.DEAD_SHRUB_LEAVES.get());
  }
}
