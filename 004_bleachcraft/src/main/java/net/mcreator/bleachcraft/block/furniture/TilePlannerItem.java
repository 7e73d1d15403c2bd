/*
 * Item that runs the tile planner. Using it on a block lays the stored plan when the click falls
 * inside that plan's re-selected area on the matching side; otherwise it opens a TilePlannerMenu
 * with default tiles. Sneak-use goes to back, which either hints at clearing a plan or, in
 * creative, undoes the last laying. Both use paths first give UniversalToolItem's dial a chance to
 * handle the click. Other items can be registered to count as planners through carries.
 */
package net.mcreator.bleachcraft.block.furniture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * 瓷砖规划仪：点地板（或从下面点天花板）打开规划菜单；
 * 点在已规划的选区里就按方案铺下；潜行右键撤销上一步铺设。
 */
public final class TilePlannerItem extends Item {

    public TilePlannerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos,
            LivingEntity user) {
        // Returning false keeps the held planner from breaking blocks.
        return false;
    }

    // 其它物品也可登记为规划仪。

    private static final java.util.List<java.util.function.Predicate<ItemStack>> MORE_HOLDERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** 让满足谓词的物品也算作规划仪；运行返回的 Runnable 即撤销登记。 */
    public static Runnable alsoHeldIn(java.util.function.Predicate<ItemStack> more) {
        // The copy-on-write list lets carries iterate while predicates are added or removed. The
        // returned Runnable removes by equality, so only the first matching registration goes.
        MORE_HOLDERS.add(more);
        return () -> MORE_HOLDERS.remove(more);
    }

    public static boolean carries(ItemStack stack) {
        // True for the planner itself or for any stack accepted by a registered predicate.
        if (stack.getItem() instanceof TilePlannerItem) return true;
        for (java.util.function.Predicate<ItemStack> more : MORE_HOLDERS)
            if (more.test(stack)) return true;
        return false;
    }

    private static void say(Player player, String text) {
        player.sendOverlayMessage(Component.literal(text));
    }

    /** 潜行使用：有规划时提示 Ctrl+X 清除，否则（创造模式下）撤销上一步铺设。 */
    private static InteractionResult back(Level level, Player player, ItemStack stack) {
        // The client reports success at once; all messages and the undo run on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // An existing plan blocks undo: the player only gets the hint and must clear the plan
        // first.
        if (TilePlanner.plan(stack) != null) say(player, "Tile planner: Ctrl+X clears the plan");
        else if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            if (!player.isCreative()) {
                say(player, "Tile planner: undo needs creative mode");
                return InteractionResult.SUCCESS;
            }
            say(player, ToolHistory
                    .describe(TilePlanner.undo(sp), true));
        }
        return InteractionResult.SUCCESS;
    }

    /** 清规划。 */
    public static String clear(ItemStack stack) {
        // Returns the message instead of sending it, and leaves the stack untouched when there is
        // no plan.
        if (TilePlanner.plan(stack) == null) return "Tile planner: no plan to clear";
        TilePlanner.setPlan(stack, null);
        return "Tile planner: plan cleared";
    }

    /**
     * 对准的方块打开规划菜单：以它所在底板为选区起点，主副砖取默认值。
     *
     * @param hand 拿着规划工具的手，交给菜单。
     */
    public static void open(Player player, InteractionHand hand) {
        if (player.level().isClientSide()) return;
        Level level = player.level();
        // Ray-picks blocks within the player's block interaction range; misses and non-block hits
        // end here with a hint.
        if (!(player.pick(player.blockInteractionRange(), 1, false) instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            say(player, "Tile planner: look at a floor, or a ceiling from below");
            return;
        }
        BlockPos pos = hit.getBlockPos();
        // Hitting the underside of a block means ceiling mode; any other face plans a floor.
        boolean ceiling = hit.getDirection() == Direction.DOWN;
        if (TilePlanner.nothingAt(level, pos) || TilePlanner.tiles(ceiling).isEmpty()) {
            say(player, "Tile planner: nothing to tile here");
            return;
        }
        int primary = TilePlanner.defaultPrimary(level.getBlockState(pos).getBlock(), ceiling);
        int secondary = TilePlanner.defaultSecondary(primary, ceiling);
        // The hand is passed to the menu along with the clicked position and the default tile
        // indices.
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new TilePlannerMenu(id, inventory, hand, pos, ceiling, primary, secondary),
                Component.literal(ceiling ? "Tile planner: ceiling" : "Tile planner: floor")));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // 转盘接手时直接算成功。
        if (UniversalToolItem.dial(level, player, hand)) return InteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking overrides the plain use and goes to back.
        if (player.isSecondaryUseActive()) return back(level, player, stack);
        if (!level.isClientSide()) {
            say(player, TilePlanner.plan(stack) != null
                    ? "Tile planner: right-click inside the hologram to lay it, Ctrl+X to clear"
                    : "Tile planner: right-click a floor, or a ceiling from below");
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Delegates to the static form so other holders can share the same block-use logic.
        return useOnTool(context);
    }

    /** 对方块使用：点在已规划的选区里就铺，否则打开规划菜单。 */
    public static InteractionResult useOnTool(UseOnContext context) {
        Player player = context.getPlayer();
        // Non-player uses, such as a dispenser or other automation, pass.
        if (player == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        if (UniversalToolItem.dial(context)) return InteractionResult.SUCCESS;
        if (player.isSecondaryUseActive()) return back(level, player, stack);

        BlockPos pos = context.getClickedPos();
        boolean fromBelow = context.getClickedFace() == Direction.DOWN;
        TilePlanner.Plan plan = TilePlanner.plan(stack);

        // 点在这次规划的选区里就铺。
        TilePlanner.Area planned = plan != null && plan.ceiling() == fromBelow
                ? TilePlanner.select(level, plan.pos(), fromBelow) : null;
        // contains also checks Y, so a click on another layer opens a new plan instead of laying.
        if (planned != null && planned.contains(pos)) {
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // 铺设需要创造模式。
            if (!player.isCreative()) {
                say(player, "Tile planner: laying a pattern needs creative mode");
                return InteractionResult.SUCCESS;
            }
            // Unlike the creative check above, a player who may not build gets FAIL with no
            // message.
            if (!player.mayBuild()) return InteractionResult.FAIL;
            TilePatterns.Option option = TilePlanner.resolve(planned, plan);
            if (option == null) {
                // 选区变了、方案对不上：清掉规划，不铺。
                TilePlanner.setPlan(stack, null);
                say(player, "Tile planner: the floor has changed and that pattern is no longer offered; right-click it again");
                return InteractionResult.SUCCESS;
            }
            TilePlanner.Area area = planned;
            int missed = TilePlanner.apply((ServerLevel) level, player.getUUID(), area, option);
            // The plan is cleared even if some cells ended up different from the pattern.
            TilePlanner.setPlan(stack, null); // 一次规划只用一次——要再铺重新开菜单点。
            say(player, "Tile planner: laid " + option.label() + " (" + area.cells().size() + " blocks)"
                    + (missed > 0 ? ", " + missed + " joined a neighbouring field" : "") + "; sneak-right-click to undo");
            return InteractionResult.SUCCESS;
        }

        // —— 新规划：点到地板（或从下面点天花板）开菜单 ——
        if (TilePlanner.nothingAt(level, pos)) {
            if (!level.isClientSide()) say(player, "Tile planner: nothing to tile here");
            return InteractionResult.SUCCESS;
        }
        // With no tiles of this kind there is nothing to offer, so the click passes on.
        if (TilePlanner.tiles(fromBelow).isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            InteractionHand hand = context.getHand();
            int primary = TilePlanner.defaultPrimary(level.getBlockState(pos).getBlock(), fromBelow);
            int secondary = TilePlanner.defaultSecondary(primary, fromBelow);
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new TilePlannerMenu(id, inventory, hand, pos, fromBelow, primary, secondary),
                    Component.literal(fromBelow ? "Tile planner: ceiling" : "Tile planner: floor")));
        }
        return InteractionResult.SUCCESS;
    }
}
