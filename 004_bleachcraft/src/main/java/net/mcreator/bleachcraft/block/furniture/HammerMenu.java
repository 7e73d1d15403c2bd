package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Slotless menu for the hammer and the architect's tool: tool, brush, face
 * and scope buttons write back to the held item.
 */
public final class HammerMenu extends AbstractContainerMenu {
    /**
     * Any menu built before this is replaced throws IllegalStateException.
     */
    public static Supplier<MenuType<HammerMenu>> TYPE = () -> {
        throw new IllegalStateException("Hammer menu not registered");
    };

    private final InteractionHand hand;

    /**
     * Button ids: tools 1..TOOLS.size(), faces 900..963, scope 970..972, brushes 1000..33767.
     */
    public static final int FACES_BUTTON = 900;
    public static final int SCOPE_BUTTON = 970;
    /**
     * Data slots sync to the client as shorts, so each value stays below 1 << 15. Brush uses bits
     * 0-14, faces bits 0-9.
     */
    private final DataSlot tool = DataSlot.standalone();
    private final DataSlot brush = DataSlot.standalone();
    private final DataSlot faces = DataSlot.standalone();
    /**
     * The block being edited in place, or null when editing the held item.
     * DataSlots can't carry a BlockPos, so it is kept on the menu.
     */
    private final @Nullable BlockPos target;
    private final @Nullable Direction targetFace;

    public HammerMenu(int id, Inventory inventory) {
        this(id, inventory, InteractionHand.MAIN_HAND);
    }

    public HammerMenu(int id, Inventory inventory, InteractionHand hand) {
        this(id, inventory, hand, null, null);
    }

    /** Menu that may also edit a targeted block face in place. */
    public HammerMenu(int id, Inventory inventory, InteractionHand hand, @Nullable BlockPos target, @Nullable Direction targetFace) {
        super(TYPE.get(), id);
        this.hand = hand;
        this.target = target;
        this.targetFace = targetFace;
        ItemStack hammer = inventory.player.getItemInHand(hand);
        // In-place editing always opens on the "faces" row.
        tool.set(BuilderHammerItem.TOOLS.indexOf(target != null ? "faces" : toolOf(hammer)) + 1);
        brush.set(BuilderHammerItem.brush(hammer).pack());
        faces.set(packFaces(hammer) | (target != null ? 1 << 9 : 0));
        addDataSlot(tool);
        addDataSlot(brush);
        addDataSlot(faces);
    }

    /** bits 0-5 face mask · 6-7 scope · 8 held is an architect's tool · 9 in-place. */
    private static int packFaces(ItemStack stack) {
        return BuilderHammerItem.faces(stack)
                | (SpecialBlock.scope(stack).ordinal() << 6)
                | ((stack.getItem() instanceof ArchitectsToolItem ? 1 : 0) << 8);
    }

    /** Currently selected tool row. */
    public String tool() {
        // Clamped, so 0 or an out-of-range value still names a real row.
        return BuilderHammerItem.TOOLS.get(Math.max(0, Math.min(BuilderHammerItem.TOOLS.size() - 1, tool.get() - 1)));
    }

    public HammerBrush brush() {
        return HammerBrush.unpack(brush.get());
    }

    public int faces() {
        return faces.get() & 0x3F;
    }

    public SpecialBlock.Scope scope() {
        // The 2-bit field can hold 3, which is clamped to the last of the three scopes.
        return SpecialBlock.Scope.values()[Math.min(2, (faces.get() >> 6) & 3)];
    }

    public boolean architect() {
        return ((faces.get() >> 8) & 1) == 1;
    }

    public boolean live() {
        return ((faces.get() >> 9) & 1) == 1;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        ItemStack hammer = player.getItemInHand(hand);
        // Buttons do nothing once the hand no longer holds a hammer or architect's tool.
        if (!holds(hammer)) return false;
        if (id >= 1 && id <= BuilderHammerItem.TOOLS.size()) {
            tool.set(id);
            if (hammer.getItem() instanceof ArchitectsToolItem) {
                // The architect's tool stores a mode mapped from the row name. The builder hammer
                // stores the name itself.
                ArchitectsToolItem.setMode(hammer, ArchitectMode.fromHammerTool(BuilderHammerItem.TOOLS.get(id - 1)));
            } else {
                BuilderHammerItem.setTool(hammer, BuilderHammerItem.TOOLS.get(id - 1));
            }
            return true;
        }
        // The id is decoded and repacked, so out-of-range levels are normalised. For example, id
        // 1003 gives nw 3, which is stored as 2.
        if (id >= 1000 && id < 33768) {
            HammerBrush b = HammerBrush.unpack(id - 1000);
            brush.set(b.pack());
            BuilderHammerItem.setBrush(hammer, b);
            return true;
        }
        if (id >= FACES_BUTTON && id <= FACES_BUTTON + 63) {
            // When editing in place, the new face mask is also applied to the targeted block.
            int value = id - FACES_BUTTON;
            BuilderHammerItem.setFaces(hammer, value);
            // Rebuilt from the stack so the slot mirrors what the item now holds, keeping the
            // in-place bit.
            faces.set(packFaces(hammer) | (target != null ? 1 << 9 : 0));
            // The block is edited only on the server, only with the architect's tool, and only if
            // editable() finds a kind.
            if (target != null && targetFace != null && player instanceof ServerPlayer sp
                    && hammer.getItem() instanceof ArchitectsToolItem) {
                SpecialBlock kind = ArchitectsToolItem.editable(sp, target);
                if (kind != null)
                    ArchitectsToolItem.faces(sp, kind, target, targetFace, SpecialBlock.scope(hammer), BuilderHammerItem.faces(hammer));
            }
            return true;
        }
        // Ids 970..972 map straight onto scope ordinals 0..2.
        if (id >= SCOPE_BUTTON && id < 973) {
            SpecialBlock.setScope(hammer, SpecialBlock.Scope.values()[id - SCOPE_BUTTON]);
            faces.set(packFaces(hammer) | (target != null ? 1 << 9 : 0));
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so there is nothing to shift-move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes as soon as the item leaves that hand.
        return holds(player.getItemInHand(hand));
    }

    static boolean holds(ItemStack stack) {
        return stack.getItem() instanceof BuilderHammerItem || stack.getItem() instanceof ArchitectsToolItem;
    }

    /** The panel row an item corresponds to: architect modes reuse the builder's rows. */
    static String toolOf(ItemStack stack) {
        if (!(stack.getItem() instanceof ArchitectsToolItem)) return BuilderHammerItem.tool(stack);
        String t = ArchitectsToolItem.mode(stack).hammerTool();
        return t != null ? t : "paint"; // no matching row: fall back to paint
    }
}
