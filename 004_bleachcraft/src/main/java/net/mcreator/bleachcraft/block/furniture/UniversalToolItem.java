package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The Universal Tool: picked from a dial, it turns into another tool's item while keeping its own
 * model and a marker in its custom data, so it can be turned again.
 */
public final class UniversalToolItem extends Item {

    public static final String ID = "universal_tool";

    /** Custom data key holding the id of the tool a stack is turned into. */
    public static final String KEY = "universal";
    public static final String NAME = "Universal Tool";

    /** Item model every turned stack keeps. */
    public static final Identifier MODEL = FurnitureBlockFactory.id(ID);

    /** The registered item, set once registration has happened. */
    public static Supplier<Item> ITEM = () -> {
        // Any use of ITEM before registration replaces this supplier fails loudly instead of
        // returning null.
        throw new IllegalStateException("Universal Tool not registered");
    };

    /** Opens the dial; set by the client. */
    public static Runnable OPEN_DIAL = () -> {};

    public UniversalToolItem(Item.Properties properties) {
        super(properties);
    }

    /** Which tool a stack is turned into, or "" when it is a bare Universal Tool (or not one at all). */
    public static String picked(ItemStack stack) {
        // A stack without custom data reads from CustomData.EMPTY, so it yields "" rather than
        // null.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getStringOr(KEY, "");
    }

    /** Whether this stack is any kind of Universal Tool: the bare one or a turned one. */
    public static boolean is(ItemStack stack) {
        // A turned stack is another tool's item, so it is recognised only by the marker in its
        // custom data.
        return stack.getItem() instanceof UniversalToolItem || !picked(stack).isEmpty();
    }

    /** The hand holding a Universal Tool, main hand first, or null. */
    public static @Nullable InteractionHand hand(Player player) {
        if (is(player.getMainHandItem())) return InteractionHand.MAIN_HAND;
        if (is(player.getOffhandItem())) return InteractionHand.OFF_HAND;
        return null;
    }

    /** Right click opens the dial on the client. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the server this returns success without doing anything, and the dial is opened only
        // on the client.
        if (level.isClientSide()) OPEN_DIAL.run();
        return InteractionResult.SUCCESS;
    }

    /**
     * Sneak-right click with a turned tool opens the dial.
     *
     * @return whether the click was used to open the dial
     */
    public static boolean dial(Level level, Player player, InteractionHand hand) {
        // A bare Universal Tool has no marker and is left to use(). This path needs sneaking and a
        // turned stack.
        if (!player.isSecondaryUseActive() || picked(player.getItemInHand(hand)).isEmpty()) return false;
        if (level.isClientSide()) OPEN_DIAL.run();
        return true;
    }

    /** {@link #dial} for a click on a block. */
    public static boolean dial(UseOnContext context) {
        // A click with no player never opens the dial.
        return context.getPlayer() != null && dial(context.getLevel(), context.getPlayer(), context.getHand());
    }

    /**
     * Turns the Universal Tool in the player's hand into the tool {@code id}, if both exist.
     */
    static void pick(ServerPlayer player, String id) {
        var hand = hand(player);
        BleachTools.Tool tool = BleachTools.get(id);
        // Nothing happens without a Universal Tool in hand, with an unknown id, or with a tool
        // whose item is air (an empty stack).
        if (hand == null || tool == null || tool.item() == Items.AIR) return;

        ItemStack old = player.getItemInHand(hand);
        if (id.equals(picked(old))) return; // asking for the tool it already is changes nothing
        player.setItemInHand(hand, become(old, tool));
        BuilderHammerItem.say(player, NAME + ": " + tool.name() + " (sneak-right-click for the dial)");
    }

    /**
     * A new stack of {@code tool}'s item carrying the old stack's custom data with the tool id added,
     * the Universal Tool model and name, and the old custom name if there was one.
     */
    public static ItemStack become(ItemStack old, BleachTools.Tool tool) {
        CompoundTag tag = old.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(KEY, tool.id());
        // The new stack has a count of 1. Only the components set below carry over, so damage or
        // enchantments on the old stack are lost.
        ItemStack stack = new ItemStack(tool.item());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ITEM_MODEL, MODEL);
        // This stays the visible name unless the old stack carried a custom name.
        stack.set(DataComponents.ITEM_NAME, Component.literal(NAME + " · " + tool.name()));
        // keep a name given with an anvil
        if (old.has(DataComponents.CUSTOM_NAME)) {
            stack.set(DataComponents.CUSTOM_NAME, old.get(DataComponents.CUSTOM_NAME));
        }
        return stack;
    }
}
