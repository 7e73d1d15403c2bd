package net.mcreator.bleachcraft.client.bonfire;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.bonfire.BonfireTravelEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Best-effort bridge to Xaero's Minimap (including the "Fair" build) that shows discovered bonfires
 * as third-party waypoints in Xaero's current minimap world.
 *
 * Every call into Xaero is reflective and guarded — if the API does not line up, the bridge logs a
 * warning once, gives up, and waypoints simply do not appear.
 *
 * Flow: {@link #update(String, List)} caches the entries for a dimension. If Xaero's session is not
 * ready yet, or the player is in another dimension, it retries on the client tick until the entries
 * are applied.
 */
final class XaeroBonfireWaypoints {
    private static final Identifier ORIGIN = Identifier.fromNamespaceAndPath("bleachcraft", "bonfires");

    private static boolean failed;   // permanently give up once the API proves incompatible
    private static boolean listening;
    private static String pendingDimension;
    private static List<BonfireTravelEntry> pending;
    private static int retryTicks;

    private XaeroBonfireWaypoints() {
    }

    /** Queues the entries for the dimension; does nothing without Xaero's Minimap or after a failure. */
    static void update(String dimension, List<BonfireTravelEntry> entries) {
        // Callers may call this freely. Once the API has failed, or when neither Xaero's Minimap
        // build is loaded, this returns before touching any reflection.
        if (failed || !installed()) return;
        pendingDimension = dimension;
        // A newer call replaces an unapplied list, so only the latest entries for the latest
        // dimension are ever written.
        pending = entries;
        if (!apply()) listen();
    }

    private static boolean installed() {
        ModList mods = ModList.get();
        // ModList can be null before mod loading finishes; treat that as not installed.
        return mods != null && (mods.isLoaded("xaerominimap") || mods.isLoaded("xaerominimapfair"));
    }

    private static void listen() {
        if (listening) return;
        listening = true;
        // Registered at most once and never removed. Once pending is null or failed is set, each
        // tick returns at once.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (pending == null || failed) return;
            // 40 client ticks at 20 ticks per second is about 2 seconds. The counter only advances
            // while something is pending.
            if (++retryTicks < 40) return; // ~2s between retries
            retryTicks = 0;
            apply();
        });
    }

    private static boolean apply() {
        // Nothing pending counts as applied, so update() does not start listening.
        if (pending == null) return true;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // Entries belong to one dimension, compared by identifier string. A mismatch keeps them
        // pending until the player is in that dimension.
        if (!mc.level.dimension().identifier().toString().equals(pendingDimension)) return false;
        try {
            Class<?> modules = Class.forName("xaero.hud.minimap.BuiltInHudModules");
            Object module = modules.getField("MINIMAP").get(null);
            Object session = call(module, "getCurrentSession");
            if (session == null) return false; // minimap not initialised for this world yet

            Object worldManager = call(session, "getWorldManager");
            Object world = call(worldManager, "getCurrentWorld"); // MinimapWorld
            if (world == null) return false;
            Object container = call(world, "getContainer");
            Object manager = call(container, "getThirdPartyWaypointManager");

            // Our own waypoint set, identified by ORIGIN.
            Object ours = manager.getClass().getMethod("get", Identifier.class).invoke(manager, ORIGIN);
            // Clearing first makes the set match the given list exactly, so bonfires missing from
            // it are removed.
            ours.getClass().getMethod("clear").invoke(ours); // rebuild to exactly the given set

            Class<?> waypointCls = Class.forName("xaero.common.minimap.waypoints.Waypoint");
            Class<?> colorCls = Class.forName("xaero.hud.minimap.waypoint.WaypointColor");
            Class<?> purposeCls = Class.forName("xaero.hud.minimap.waypoint.WaypointPurpose");
            Constructor<?> ctor = waypointCls.getConstructor(
                    int.class, int.class, int.class, String.class, String.class,
                    colorCls, purposeCls, boolean.class, boolean.class);
            Object colour = enumValue(colorCls, "AQUA");
            Object purpose = enumValue(purposeCls, "NORMAL");
            Method add = ours.getClass().getMethod("add", String.class, waypointCls);
            for (BonfireTravelEntry e : pending) {
                Object waypoint = ctor.newInstance(e.x(), e.y(), e.z(), e.name(), symbol(e),
                        colour, purpose, true, true);
                add.invoke(ours, e.id(), waypoint);
            }
            // Cleared only after every entry was added; a throw part-way leaves failed set
            // instead.
            pending = null; // applied; no more retries
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // API drifted (or a missing class). Stop attempting so the client keeps running.
            failed = true;
            BleachcraftMod.LOGGER.warn("[ReishiBonfire] Xaero's Minimap waypoints unavailable (API changed?)", e);
            // Returning true after a failure stops update() from starting the retry listener, and
            // the failed flag stops any listener already running.
            return true;
        }
    }

    /** 1-2 char symbol from the short tag, falling back to the first letter of the name. */
    static String symbol(BonfireTravelEntry e) {
        // A tag of 1 or 2 characters is used as is. Otherwise the first character of the name is
        // used, and "B" when the name is empty. Tag "ABC" with name "Kuro" gives "K".
        if (!e.shortTag().isEmpty() && e.shortTag().length() <= 2) return e.shortTag();
        return e.name().isEmpty() ? "B" : e.name().substring(0, 1);
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> cls, String name) {
        return Enum.valueOf((Class) cls, name);
    }
}
