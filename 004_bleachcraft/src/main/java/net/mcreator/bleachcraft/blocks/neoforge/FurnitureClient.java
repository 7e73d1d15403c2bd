/*
 * Connects the furniture client code to the mod event bus and the NeoForge game bus: menu screens,
 * renderers, model wrapping, key mappings, a HUD layer, and tick, scroll, click and geometry
 * hooks. It also fills static hooks on shared classes (ArchitectClient.BOUND,
 * StudioFxPayload.PLAYER, ArchitectPayload.SENDER and, when lights install,
 * FacingFurnitureBlock.FLAME_SEEN), so that shared code can reach client behaviour. Flame lights
 * work in two halves that share FLAMES. The FLAME_SEEN hook records each client-side flame
 * position with its game time. When the colored light engine asks for lights, collect prunes and
 * reads that map and emits one point light per nearby ember.
 */
package net.mcreator.bleachcraft.blocks.neoforge;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem;
import net.mcreator.bleachcraft.block.furniture.BuildPlannerMenu;
import net.mcreator.bleachcraft.block.furniture.ChiselMenu;
import net.mcreator.bleachcraft.block.furniture.DoubleDoors;
import net.mcreator.bleachcraft.block.furniture.FacingFurnitureBlock;
import net.mcreator.bleachcraft.block.furniture.FurnitureBlockFactory;
import net.mcreator.bleachcraft.block.furniture.FurnitureDesign;
import net.mcreator.bleachcraft.block.furniture.FurnitureSeats;
import net.mcreator.bleachcraft.block.furniture.HammerMenu;
import net.mcreator.bleachcraft.block.furniture.MapTableMenu;
import net.mcreator.bleachcraft.block.furniture.MultiFurnitureBlock;
import net.mcreator.bleachcraft.block.furniture.RoofPlannerMenu;
import net.mcreator.bleachcraft.block.furniture.StudioFxPayload;
import net.mcreator.bleachcraft.block.furniture.TilePlannerMenu;
import net.mcreator.bleachcraft.block.furniture.WeaponRackBlockEntity;
import net.mcreator.bleachcraft.block.furniture.WireBlockEntity;
import net.mcreator.bleachcraft.block.furniture.client.ArchFillModel;
import net.mcreator.bleachcraft.block.furniture.client.ArchitectClient;
import net.mcreator.bleachcraft.block.furniture.client.BuildPlannerScreen;
import net.mcreator.bleachcraft.block.furniture.client.ChiselScreen;
import net.mcreator.bleachcraft.block.furniture.client.CreativeTabBanners;
import net.mcreator.bleachcraft.block.furniture.client.FillModels;
import net.mcreator.bleachcraft.block.furniture.client.FurniturePlacementPreview;
import net.mcreator.bleachcraft.block.furniture.client.HammerScreen;
import net.mcreator.bleachcraft.block.furniture.client.LightWellRender;
import net.mcreator.bleachcraft.block.furniture.client.MapTableScreen;
import net.mcreator.bleachcraft.block.furniture.client.RoofFillModel;
import net.mcreator.bleachcraft.block.furniture.client.RoofPlannerScreen;
import net.mcreator.bleachcraft.block.furniture.client.SheetModels;
import net.mcreator.bleachcraft.block.furniture.client.StudioFx;
import net.mcreator.bleachcraft.block.furniture.client.TilePlannerScreen;
import net.mcreator.bleachcraft.block.furniture.client.WeaponRackRenderer;
import net.mcreator.bleachcraft.block.furniture.client.WireRenderer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

final class FurnitureClient {
    /**
     * Maps each flame-bearing position to the game time it was last seen. ConcurrentHashMap lets
     * collect remove entries while iterating keySet without a ConcurrentModificationException.
     */
    private static final Map<BlockPos, Long> FLAMES = new ConcurrentHashMap<>();
    /**
     * An entry not refreshed for more than 400 ticks (20 seconds at 20 ticks per second) is
     * dropped by collect.
     */
    private static final long FORGET_TICKS = 400;
    /**
     * Loaded by Class.forName in installLights; its nested PointLightProvider and PointLight types
     * are reached by appending "$" and their names.
     */
    private static final String ENGINE = "net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine";

    private FurnitureClient() {}

    /** Active only with no screen open and an architect's tool in hand. */
    private static final IKeyConflictContext ARCHITECT_KEY_CONTEXT = new IKeyConflictContext() {
        // The player is null-checked before ArchitectsToolItem.hand so the tool lookup only runs
        // with a player present.
        public boolean isActive() {
            Minecraft mc = Minecraft.getInstance();
            return mc.gui.screen() == null && mc.player != null && ArchitectsToolItem.hand(mc.player) != null;
        }

        // Keys in this context clash with each other and with in-game and universal keys, so
        // sharing an input with an ordinary in-game key is reported as a conflict.
        public boolean conflicts(IKeyConflictContext other) {
            return other == this || other == KeyConflictContext.IN_GAME || other == KeyConflictContext.UNIVERSAL;
        }
    };

    /**
     * Registration-time events go on the given mod bus and runtime events on NeoForge.EVENT_BUS;
     * each menu type is paired with its own screen constructor.
     */
    static void register(IEventBus modBus) {
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(ChiselMenu.TYPE.get(), ChiselScreen::new));
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(HammerMenu.TYPE.get(), HammerScreen::new));
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(MapTableMenu.TYPE.get(), MapTableScreen::new));
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(RoofPlannerMenu.TYPE.get(), RoofPlannerScreen::new));
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(TilePlannerMenu.TYPE.get(), TilePlannerScreen::new));
        modBus.addListener((RegisterMenuScreensEvent event) ->
                event.register(BuildPlannerMenu.TYPE.get(), BuildPlannerScreen::new));

        // seats render nothing
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(BleachcraftBlocksNeoForge.SEAT.get(), NoopRenderer::new));
        // WireRenderer is built without the renderer context, while WeaponRackRenderer's
        // constructor receives it.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(WireBlockEntity.TYPE.get(), context -> new WireRenderer()));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(WeaponRackBlockEntity.TYPE.get(), WeaponRackRenderer::new));
        // standalone models of the roof parts
        modBus.addListener(RoofFillWrapper::registerParts);
        // fill-model and sheet blocks get their baked models wrapped
        modBus.addListener((ModelEvent.ModifyBakingResult event) -> {
            // On every bake these three clear calls run before replaceAll creates the new
            // wrappers.
            RoofFillModel.clear();
            ArchFillModel.clear();
            SheetModels.clear();
            // FillModels is checked first, so a state matched by both FillModels and SheetModels
            // gets only a RoofFillWrapper; a state matched by neither keeps its baked model
            // unchanged.
            event.getBakingResult().blockStateModels()
                    .replaceAll((state, model) -> FillModels.wraps(state)
                    ? new RoofFillWrapper(model)
                    : SheetModels.wraps(state) ? new SheetWrapper(model) : model);
        });
        // architect radial, undo and redo keys
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            // The category is registered before the three keys that reference it.
            KeyMapping.Category category = new KeyMapping.Category(ArchitectClient.CATEGORY);
            event.registerCategory(category);
            // The radial key defaults to the grave accent key and uses ARCHITECT_KEY_CONTEXT; UNDO
            // and REDO are created by ArchitectClient and assigned inside the register calls.
            ArchitectClient.RADIAL = new KeyMapping("key.bleachcraft.architect_radial", ARCHITECT_KEY_CONTEXT,
                    InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_GRAVE_ACCENT, category);
            event.register(ArchitectClient.RADIAL);
            event.register(ArchitectClient.UNDO = ArchitectClient.createUndoKey(category));
            event.register(ArchitectClient.REDO = ArchitectClient.createRedoKey(category));
        });
        // BOUND is assigned before the key-mapping event fires, so it yields
        // InputConstants.UNKNOWN while RADIAL is null. Afterwards it reads RADIAL's current key on
        // each call, so a rebinding is picked up.
        ArchitectClient.BOUND = () -> ArchitectClient.RADIAL == null
                ? InputConstants.UNKNOWN : ArchitectClient.RADIAL.getKey();
        // Drawn above the vanilla crosshair layer under the id "architect_mode"; the frame delta
        // is not passed on.
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                        FurnitureBlockFactory.id("architect_mode"),
                        (graphics, delta) -> ArchitectClient.hud(graphics)));
        // The architect logic ticks at the start of each client tick, and the studio effects at
        // the end of it.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) ->
                ArchitectClient.tick(Minecraft.getInstance()));

        // studio effects played from payloads
        StudioFxPayload.PLAYER = StudioFx::play;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) ->
                StudioFx.tick(Minecraft.getInstance()));

        // the architect tool may consume mouse scrolling
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
            // A true result means the architect tool used the scroll; cancelling the event stops
            // any further handling of it.
            if (ArchitectClient.scroll(event.getScrollDeltaY()))
                event.setCanceled(true);
        });
        // Architect payloads are routed to the server through ClientPacketDistributor.
        ArchitectPayload.SENDER = payload -> ClientPacketDistributor.sendToServer(payload);
        ArchitectClient.init();

        // clicks blocked by the creative tab banners
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre event) -> {
            // A press that lands on a creative tab banner is cancelled, so the screen does not
            // receive it.
            if (CreativeTabBanners.blocks(event.getScreen(), event.getMouseX(), event.getMouseY()))
                event.setCanceled(true);
        });

        // placement preview and light wells
        NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) ->
                FurniturePlacementPreview.submit(event.getSubmitNodeCollector(), event.getPoseStack()));
        // Both submitters receive the same node collector and pose stack from each geometry event.
        NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) ->
                LightWellRender.submit(event.getSubmitNodeCollector(), event.getPoseStack()));

        // DoubleDoors.clientRule(true) is set again on each login.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) ->
                DoubleDoors.clientRule(true));
        // The check only confirms the mod id. If the engine class is still absent, installLights
        // catches the failure.
        if (ModList.get().isLoaded("bleachcraft"))
            installLights();
    }

    /**
     * Feeds recently seen furniture flames as point lights to Bleachcraft's
     * reiatsu colored light engine, reached through reflection.
     */
    private static void installLights() {
        // Any reflective or runtime failure lands in the catch block. FLAME_SEEN is assigned last,
        // only after the provider is added, so a failure leaves flame positions unrecorded.
        try {
            Class<?> engine = Class.forName(ENGINE);
            Class<?> providerType = Class.forName(ENGINE + "$PointLightProvider");
            Class<?> lightType = Class.forName(ENGINE + "$PointLight");
            // The record component types, in declaration order, form the canonical constructor's
            // parameter list. The newInstance call below must therefore pass its seven values in
            // that order.
            Constructor<?> lightConstructor = lightType.getDeclaredConstructor(
                    Arrays.stream(lightType.getRecordComponents()).map(RecordComponent::getType).toArray(Class[]::new));
            // Object methods are answered by the proxy itself
            Object provider = Proxy.newProxyInstance(FurnitureClient.class.getClassLoader(),
                    new Class[] { providerType }, (proxy, method, args) -> {
                // equals and hashCode use identity. The default branch covers toString and returns
                // a fixed label.
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "BleachCraft Blocks flame lights";
                    };
                }
                // Every non-Object call is handled as the light request, without checking the
                // method name. args[0] is read as the level and args[1] as the consumer that
                // receives the built lights.
                ClientLevel level = (ClientLevel) args[0];
                @SuppressWarnings("unchecked")
                Consumer<Object> out = (Consumer<Object>) args[1];
                // LightSink.add declares no checked exception, so a constructor failure is
                // rethrown unchecked as IllegalStateException.
                collect(level, (at, intensity, key) -> {
                    try {
                        out.accept(lightConstructor.newInstance(at, 1F, 0.58F, 0.24F, intensity, 7.5F, key));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                return null;
            });
            // addPointLightProvider is invoked as a static method, hence the null receiver.
            engine.getMethod("addPointLightProvider", providerType).invoke(null, provider);
            // Only client-side sightings are stored. pos.immutable() keeps a mutable position from
            // changing the key later, and a repeat sighting overwrites the time with the newer
            // one.
            FacingFurnitureBlock.FLAME_SEEN = (level, pos) -> {
                if (level.isClientSide())
                    FLAMES.put(pos.immutable(), level.getGameTime());
            };
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // light engine missing or changed: flames give no light
        }
    }

    /**
     * Lets collect hand over positions without any reflection; installLights supplies the
     * implementation that builds PointLight records.
     */
    private interface LightSink {
        void add(Vec3 pos, float intensity, String key);
    }

    private static void collect(ClientLevel level, LightSink out) {
        // The camera position drives the 64-block distance cut below.
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        long now = level.getGameTime();
        // Converts ticks to seconds at 20 per second for the flicker waves; for example, tick 1000
        // gives 50.0 seconds.
        double seconds = now / 20.0;
        // Drops stale entries. If a flame was seen at tick 1000, it is kept at tick 1400
        // (difference 400) and removed at tick 1401 (difference 401). An entry is also removed
        // when its recorded time is ahead of the level's current game time.
        FLAMES.entrySet().removeIf(flame ->
                now - flame.getValue() > FORGET_TICKS || now < flame.getValue());
        for (BlockPos entry : FLAMES.keySet()) {
            BlockState state = level.getBlockState(entry);
            // Only position 0 of a multi-part block emits light, so one piece of furniture yields
            // one set of embers.
            if (!(state.getBlock() instanceof FacingFurnitureBlock block)
                    || block.design().embers().isEmpty()
                    || (block instanceof MultiFurnitureBlock multi && multi.part() != 0)) {
                FLAMES.remove(entry); // no longer a flame-bearing furniture anchor
                continue;
            }
            // Each ember offset is wrapped in a Seat record and turned into a world point by
            // FurnitureSeats.point, using the anchor's position, design and facing.
            FurnitureSeats.Anchor anchor = new FurnitureSeats.Anchor(entry, block.design(),
                    state.getValue(FacingFurnitureBlock.FACING));
            for (FurnitureDesign.Ember e : block.design().embers()) {
                Vec3 at = FurnitureSeats.point(anchor, new FurnitureDesign.Seat(e.x(), e.y(), e.z()));
                // Squared distances are compared, so the cutoff of 64 blocks is tested against
                // 4096.
                if (at.distanceToSqr(camera) > 64 * 64)
                    continue;
                // two out-of-phase sine waves make the flame flicker
                double phase = (entry.asLong() & 63) * 0.41;
                // The product of two sines lies between -1 and 1, so flicker stays within 0.9 to
                // 1.1 and the emitted intensity within 1.44 to 1.76.
                float flicker = (float) (1.00 + 0.10 * Math.sin(seconds * 7.3 + phase) * Math.sin(seconds * 2.9 + phase * 0.7));
                // Every ember of one anchor shares the same key, built from the anchor's packed
                // position.
                out.add(at, 1.6F * flicker, "furniture_flame/" + entry.asLong());
            }
        }
    }
}
