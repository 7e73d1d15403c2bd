package net.mcreator.bleachcraft.block.furniture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.jspecify.annotations.Nullable;

/**
 * Registry of the architect's tool planners by name: client openers, server openers and
 * block-click handlers. The built-in slots are registered when the class loads.
 */
public final class ArchitectPlanners {

    /** The built-in planner slots. */
    public static final List<String> SLOTS = List.of("roof", "tiles", "wall", "stairs", "railing");

    /**
     * Insertion order is kept so names() lists extra planners in registration order.
     */
    private static final Map<String, Runnable> CLIENT = new LinkedHashMap<>();
    private static final Map<String, BiConsumer<ServerPlayer, InteractionHand>> SERVER = new LinkedHashMap<>();
    private static final Map<String, ClickHandler> CLICK = new LinkedHashMap<>();
    /**
     * These hooks are only kept here and are never run by this class.
     */
    private static final List<Runnable> PREVIEW_HOLDERS = new ArrayList<>();

    static {
        // This runs when the class loads, which is all init() exists to trigger. Registering a
        // name again replaces the earlier entry.
        registerServer("roof", (player, hand) -> RoofPlannerItem.open(player, hand, -1));
        registerServer("tiles", TilePlannerItem::open);
        registerServer("wall", (player, hand) -> BuildPlannerItem.open(player, hand, BuildPlannerItem.Mode.WALL));
        registerServer("stairs", (player, hand) -> BuildPlannerItem.open(player, hand, BuildPlannerItem.Mode.STAIRS));
        registerServer("railing", (player, hand) -> BuildPlannerItem.open(player, hand, BuildPlannerItem.Mode.RAILING));

        // The wall, stairs and railing slots share BuildPlannerItem's handlers.
        planner("roof", RoofPlannerItem::useOnTool, RoofPlannerItem::alsoHeldIn);
        planner("tiles", TilePlannerItem::useOnTool, TilePlannerItem::alsoHeldIn);
        planner("wall", BuildPlannerItem::useOnTool, BuildPlannerItem::alsoHeldIn);
        planner("stairs", BuildPlannerItem::useOnTool, BuildPlannerItem::alsoHeldIn);
        planner("railing", BuildPlannerItem::useOnTool, BuildPlannerItem::alsoHeldIn);
    }

    private ArchitectPlanners() {}

    /** Loading the class registers the built-in slots; nothing else to do. */
    public static void init() {}

    /**
     * Registers a slot's click handler, and the held-preview hook for architect's tools
     * whose active planner is that slot.
     */
    private static void planner(String slot, ClickHandler click,
                                Function<Predicate<ItemStack>, Runnable> alsoHeldIn) {
        registerClick(slot, click);
        // The hook applies to a stack only when it is an architect's tool whose active planner is
        // this slot. slot.equals also copes with a null active planner.
        PREVIEW_HOLDERS.add(alsoHeldIn.apply(stack -> ArchitectsToolItem.is(stack)
                && slot.equals(ArchitectsToolItem.activePlanner(stack))));
    }

    /** Client-side opener for the named planner. */
    public static synchronized void register(String name, Runnable opener) { CLIENT.put(name, opener); }

    /** Server-side opener for the named planner. */
    public static synchronized void registerServer(String name,
            BiConsumer<ServerPlayer, InteractionHand> opener) {
        SERVER.put(name, opener);
    }

    /** Handler for a click on a block while the named planner is active. */
    public static synchronized void registerClick(String name, ClickHandler handler) { CLICK.put(name, handler); }

    /** True when a click handler is registered for the name. */
    public static synchronized boolean hasClick(String name) { return CLICK.containsKey(name); }

    /** Handles a click on a block while a planner is active. */
    @FunctionalInterface
    public interface ClickHandler {
        InteractionResult click(UseOnContext context);
    }

    /** The registered handler's verdict, or null when none is registered (callers fall through). */
    public static @Nullable InteractionResult click(String name, UseOnContext context) {
        ClickHandler handler;
        // The lock covers only the lookup. The handler runs without the class lock held, and the
        // openers below do the same.
        synchronized (ArchitectPlanners.class) { handler = CLICK.get(name); }
        return handler == null ? null : handler.click(context);
    }

    public static synchronized boolean available(String name) {
        return CLIENT.containsKey(name) || SERVER.containsKey(name);
    }

    /**
     * The built-in slots first, then every other name with a client or server opener,
     * in registration order.
     */
    public static synchronized List<String> names() {
        ArrayList<String> out = new ArrayList<>(SLOTS);
        // A name with both a client and a server opener is listed once.
        for (String n : CLIENT.keySet()) if (!out.contains(n)) out.add(n);
        for (String n : SERVER.keySet()) if (!out.contains(n)) out.add(n);
        return out;
    }

    /** A slot's display name: a capital first letter, underscores as spaces. */
    public static String label(String name) {
        // Only the first character is capitalised, so "my_planner" gives "My planner". An empty
        // name stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' ');
    }

    /** Runs the client opener; false when none is registered. */
    public static boolean openClient(String name) {
        Runnable opener;
        synchronized (ArchitectPlanners.class) { opener = CLIENT.get(name); }
        if (opener == null) return false;
        opener.run();
        return true;
    }

    /** Runs the server opener; false when none is registered. */
    public static boolean openServer(String name, ServerPlayer player, InteractionHand hand) {
        BiConsumer<ServerPlayer, InteractionHand> opener;
        synchronized (ArchitectPlanners.class) { opener = SERVER.get(name); }
        if (opener == null) return false;
        opener.accept(player, hand);
        return true;
    }
}
