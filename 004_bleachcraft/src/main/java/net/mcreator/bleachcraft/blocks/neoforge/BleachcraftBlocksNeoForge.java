/*
 * Fills deferred registers under the bleachcraft namespace with a block for each furniture design
 * or assembly part, items for the item-bearing ones, shared block entity types, menus, tools, a
 * game rule and a creative tab, and hands each holder's get to a static field of the class that
 * needs it. The static setup runs at class load, before the constructor. The constructor attaches
 * the registers to the mod bus only when the dependency check passes, then adds payload channels
 * and game-bus listeners. The door rule reaches clients through syncDoors on login and on each
 * rule change. Server ticks drain pending tiles and wire links, and server stop and logout clear
 * static pending state and tool history.
 */
package net.mcreator.bleachcraft.blocks.neoforge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.block.furniture.ArchitectPayload;
import net.mcreator.bleachcraft.block.furniture.BuilderHammerItem;
import net.mcreator.bleachcraft.block.furniture.DoubleDoors;
import net.mcreator.bleachcraft.block.furniture.FurnitureAssemblies;
import net.mcreator.bleachcraft.block.furniture.FurnitureBlockFactory;
import net.mcreator.bleachcraft.block.furniture.FurnitureDesign;
import net.mcreator.bleachcraft.block.furniture.FurnitureSeat;
import net.mcreator.bleachcraft.block.furniture.StudioFxPayload;
import net.mcreator.bleachcraft.block.furniture.TileBlock;
import net.mcreator.bleachcraft.block.furniture.WireLinks;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.GameRuleChangedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the furniture blocks and their items, the furniture block
 * entities, menus, tools, the linked-doors game rule and the creative tab,
 * and wires up the networking and server events.
 *
 * <p>A design with an assembly registers one block per assembly part; only
 * part 0 gets an item. A design without an assembly registers a single block.
 */
@Mod("bleachcraft_blocks")
public final class BleachcraftBlocksNeoForge {
	public static final String MODID = "bleachcraft_blocks";

	// Registry namespace, distinct from this jar's own modid ("bleachcraft_blocks").
	private static final String NS = "bleachcraft";

	/**
	 * Each register only collects suppliers here; nothing reaches the game registries until the
	 * constructor calls register(modBus) on it. Every id gets the NS namespace, so
	 * "furniture_seat" becomes bleachcraft:furniture_seat.
	 */
	static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(NS);
	static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(NS);
	static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities(NS);
	static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, NS);
	static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, NS);
	static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, NS);
	static final DeferredRegister<net.minecraft.world.level.gamerules.GameRule<?>> GAME_RULES =
			DeferredRegister.create(Registries.GAME_RULE, NS);

	/** Item-bearing block id (a design, or an assembly's part 0) -> deferred block, in design order. */
	public static final Map<String, DeferredBlock<? extends Block>> ENTRIES = new LinkedHashMap<>();

	/** The furniture seat entity (see {@link FurnitureSeat}). */
	public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>,
			net.minecraft.world.entity.EntityType<FurnitureSeat>> SEAT =
			ENTITIES.registerEntityType(
					"furniture_seat",
					FurnitureSeat::new,
					net.minecraft.world.entity.MobCategory.MISC,
					FurnitureSeat::configure);

	static {
		// The seat class gets a method reference rather than the type itself, so its lookup waits
		// until the holder is bound and calling it earlier fails.
		FurnitureSeat.TYPE = SEAT::get;
		// Walks designs in the order FurnitureDesign.all() yields them, which fixes the insertion
		// order of ENTRIES and therefore the order items are registered.
		for (FurnitureDesign design : FurnitureDesign.all()) {
			FurnitureAssemblies.Assembly assembly = FurnitureAssemblies.get(design.id());
			// A design with no assembly registers one block under its own id, and that id is the
			// ENTRIES key.
			if (assembly == null) {
				ENTRIES.put(design.id(),
						BLOCKS.register(design.id(), () -> FurnitureBlockFactory.create(design)));
				continue;
			}
			// For an assembly with ids [a, b, c], blocks a, b and c are registered, but only a
			// enters ENTRIES, so only a later gets an item.
			for (int i = 0; i < assembly.count(); i++) {
				// The loop counter changes after each pass, so the lambda below captures these
				// final copies; each supplier then builds the part for its own index and id.
				final int part = i;
				final String partId = assembly.ids().get(i);
				DeferredBlock<Block> block = BLOCKS.register(partId,
						() -> FurnitureBlockFactory.createPart(design, part, partId));
				if (part == 0)
					ENTRIES.put(partId, block);
			}
		}

		// Runs after the loop so ENTRIES is complete. block.get() sits inside the supplier and
		// resolves only when items are registered, after the blocks exist.
		ENTRIES.forEach((id, block) -> ITEMS.register(id,
				() -> FurnitureBlockFactory.createItem(block.get(), id)));

		// The builder's hammer.
		ITEMS.register("builder_hammer",
				id -> new BuilderHammerItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));

		// One block entity type shared by every roof tile and roof peak design.
		DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
				net.minecraft.world.level.block.entity.BlockEntityType<net.mcreator.bleachcraft.block.furniture.RoofFillBlockEntity>> fill =
				BLOCK_ENTITIES.register("roof_fill",
						() -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
								net.mcreator.bleachcraft.block.furniture.RoofFillBlockEntity::new,
								Set.copyOf(FurnitureDesign.all().stream()
										.filter(d -> d.kind().equals("roof_tile") || d.kind().equals("roof_peak"))
										.<Block>map(d -> ENTRIES.get(d.id()).get()).toList())));
		// The roof fill type above is built from ENTRIES looked up by design id, so each roof_tile
		// or roof_peak design needs a key equal to its id; a missing key makes the get fail on
		// null when the type is created. Set.copyOf also rejects null blocks.
		net.mcreator.bleachcraft.block.furniture.RoofTileBlock.FILL_TYPE = fill::get;

		// The same fill block entity for every part block of the arch-bar
		// assemblies, looked up in the block registry by id.
		DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
				net.minecraft.world.level.block.entity.BlockEntityType<net.mcreator.bleachcraft.block.furniture.RoofFillBlockEntity>> archFill =
				BLOCK_ENTITIES.register("arch_fill",
						() -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
								(pos, state) -> new net.mcreator.bleachcraft.block.furniture.RoofFillBlockEntity(
										net.mcreator.bleachcraft.block.furniture.ArchBarsBlock.FILL_TYPE.get(), pos, state),
								Set.copyOf(net.mcreator.bleachcraft.block.furniture.ArchBarsBlock.all().stream()
										.flatMap(name -> FurnitureAssemblies.get(name).ids().stream())
										.<Block>map(id -> BuiltInRegistries.BLOCK.getValue(net.mcreator.bleachcraft.block.furniture.FurnitureBlockFactory.id(id)))
										.toList())));
		// Part blocks other than part 0 are absent from ENTRIES, which is why the arch type above
		// resolves every assembly id through the block registry instead. Its factory passes
		// ArchBarsBlock.FILL_TYPE into a three-argument constructor and reads it only when a block
		// entity is made, after this assignment.
		net.mcreator.bleachcraft.block.furniture.ArchBarsBlock.FILL_TYPE = archFill::get;

		// One block entity type shared by every tile design.
		DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
				net.minecraft.world.level.block.entity.BlockEntityType<net.mcreator.bleachcraft.block.furniture.TileBlockEntity>> tile =
				BLOCK_ENTITIES.register("tile",
						() -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
								net.mcreator.bleachcraft.block.furniture.TileBlockEntity::new,
								Set.copyOf(FurnitureDesign.all().stream()
										.filter(d -> d.kind().equals("tile"))
										.<Block>map(d -> ENTRIES.get(d.id()).get()).toList())));
		// Tile blocks reach their block entity type through this reference; the set above holds
		// only designs of kind "tile", found by design id in ENTRIES.
		net.mcreator.bleachcraft.block.furniture.TileBlock.TILE_TYPE = tile::get;

		// ONE block entity type shared by the utility pole and the wire anchor.
		DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
				net.minecraft.world.level.block.entity.BlockEntityType<net.mcreator.bleachcraft.block.furniture.WireBlockEntity>> wire =
				BLOCK_ENTITIES.register("wire",
						() -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
								net.mcreator.bleachcraft.block.furniture.WireBlockEntity::new,
								Set.of(ENTRIES.get("karakura_utility_pole").get(),
										ENTRIES.get("karakura_wire_anchor").get())));
		// The set above is built with Set.of, which rejects null and duplicate elements, so both
		// ids must be present in ENTRIES and map to distinct blocks when the type is created.
		net.mcreator.bleachcraft.block.furniture.WireBlockEntity.TYPE = wire::get;

		// ONE block entity type shared by every weapon rack design.
		DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
				net.minecraft.world.level.block.entity.BlockEntityType<net.mcreator.bleachcraft.block.furniture.WeaponRackBlockEntity>> weaponRack =
				BLOCK_ENTITIES.register("weapon_rack",
						() -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
								net.mcreator.bleachcraft.block.furniture.WeaponRackBlockEntity::new,
								Set.copyOf(FurnitureDesign.all().stream()
										.filter(d -> d.kind().equals("weapon_rack"))
										.<Block>map(d -> ENTRIES.get(d.id()).get()).toList())));
		// Weapon rack designs are matched by kind and looked up by design id, under the same rule
		// as the roof and tile sets.
		net.mcreator.bleachcraft.block.furniture.WeaponRackBlockEntity.TYPE = weaponRack::get;

		// The chisel and its menu.
		ITEMS.register("chisel",
				id -> new net.mcreator.bleachcraft.block.furniture.ChiselItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		// The menu type is built from ChiselMenu::new with the vanilla feature flags;
		// ChiselMenu.TYPE then gives that type to the menu class without touching the holder
		// before it is bound.
		DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
				net.minecraft.world.inventory.MenuType<net.mcreator.bleachcraft.block.furniture.ChiselMenu>> chiselMenu =
				MENUS.register("chisel", () -> new net.minecraft.world.inventory.MenuType<>(
						net.mcreator.bleachcraft.block.furniture.ChiselMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
		// The chisel's menu type is published through this reference, while the chisel item itself
		// is not kept in a local and is not among the tools passed to the tab below.
		net.mcreator.bleachcraft.block.furniture.ChiselMenu.TYPE = chiselMenu::get;

		// The Tile Planner and its menu.
		DeferredItem<net.mcreator.bleachcraft.block.furniture.TilePlannerItem> planner =
				ITEMS.register("tile_planner",
						id -> new net.mcreator.bleachcraft.block.furniture.TilePlannerItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
				net.minecraft.world.inventory.MenuType<net.mcreator.bleachcraft.block.furniture.TilePlannerMenu>> plannerMenu =
				MENUS.register("tile_planner", () -> new net.minecraft.world.inventory.MenuType<>(
						net.mcreator.bleachcraft.block.furniture.TilePlannerMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
		// The planner item is kept in a local because the tab lambda reads it; its menu type goes
		// to TilePlannerMenu.TYPE.
		net.mcreator.bleachcraft.block.furniture.TilePlannerMenu.TYPE = plannerMenu::get;

		// The hammer's menu.
		DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
				net.minecraft.world.inventory.MenuType<net.mcreator.bleachcraft.block.furniture.HammerMenu>> hammerMenu =
				MENUS.register("hammer", () -> new net.minecraft.world.inventory.MenuType<>(
						net.mcreator.bleachcraft.block.furniture.HammerMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
		// The hammer menu has no item registered beside it here; the builder hammer item is
		// registered earlier.
		net.mcreator.bleachcraft.block.furniture.HammerMenu.TYPE = hammerMenu::get;

		// The Map Table menu.
		DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
				net.minecraft.world.inventory.MenuType<net.mcreator.bleachcraft.block.furniture.MapTableMenu>> mapMenu =
				MENUS.register("map_table", () -> new net.minecraft.world.inventory.MenuType<>(
						net.mcreator.bleachcraft.block.furniture.MapTableMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
		net.mcreator.bleachcraft.block.furniture.MapTableMenu.TYPE = mapMenu::get;

		// The Roof Planner and its menu.
		DeferredItem<net.mcreator.bleachcraft.block.furniture.RoofPlannerItem> roofPlanner =
				ITEMS.register("roof_planner",
						id -> new net.mcreator.bleachcraft.block.furniture.RoofPlannerItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
				net.minecraft.world.inventory.MenuType<net.mcreator.bleachcraft.block.furniture.RoofPlannerMenu>> roofPlannerMenu =
				MENUS.register("roof_planner", () -> new net.minecraft.world.inventory.MenuType<>(
						net.mcreator.bleachcraft.block.furniture.RoofPlannerMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
		net.mcreator.bleachcraft.block.furniture.RoofPlannerMenu.TYPE = roofPlannerMenu::get;

		// The Architect's Tool.
		DeferredItem<net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem> architect =
				ITEMS.register("architects_tool",
						id -> new net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		// The tool's holder is also read in the creative tab list, and ArchitectsToolItem.ITEM
		// lets other code reach the item lazily.
		net.mcreator.bleachcraft.block.furniture.ArchitectsToolItem.ITEM = architect::get;

		// Each tool below follows the same pattern: register with a stack size of 1, keep the
		// holder for the tab, then publish get on the tool class.
		DeferredItem<net.mcreator.bleachcraft.block.furniture.UniversalToolItem> universal =
				ITEMS.register("universal_tool",
						id -> new net.mcreator.bleachcraft.block.furniture.UniversalToolItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		net.mcreator.bleachcraft.block.furniture.UniversalToolItem.ITEM = universal::get;

		DeferredItem<net.mcreator.bleachcraft.block.furniture.MixBrushItem> mixBrush =
				ITEMS.register("mix_brush",
						id -> new net.mcreator.bleachcraft.block.furniture.MixBrushItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		net.mcreator.bleachcraft.block.furniture.MixBrushItem.ITEM = mixBrush::get;

		DeferredItem<net.mcreator.bleachcraft.block.furniture.RegionPaletteItem> palette =
				ITEMS.register("region_palette",
						id -> new net.mcreator.bleachcraft.block.furniture.RegionPaletteItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		net.mcreator.bleachcraft.block.furniture.RegionPaletteItem.ITEM = palette::get;

		// The only tool here without a stack size of 1; kept out of the creative tab.
		DeferredItem<net.mcreator.bleachcraft.block.furniture.TabMarkerItem> tabMarker =
				ITEMS.register("tab_marker",
						id -> new net.mcreator.bleachcraft.block.furniture.TabMarkerItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
		// The tab marker is published like the other tools but is left out of the list given to
		// the tab.
		net.mcreator.bleachcraft.block.furniture.TabMarkerItem.ITEM = tabMarker::get;

		DeferredItem<net.mcreator.bleachcraft.block.furniture.TreeToolItem> treeTool =
				ITEMS.register("tree_tool",
						id -> new net.mcreator.bleachcraft.block.furniture.TreeToolItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		net.mcreator.bleachcraft.block.furniture.TreeToolItem.ITEM = treeTool::get;

		// The build planner and its menu.
		DeferredItem<net.mcreator.bleachcraft.block.furniture.BuildPlannerItem> buildPlanner =
				ITEMS.register("build_planner",
						id -> new net.mcreator.bleachcraft.block.furniture.BuildPlannerItem(new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id))));
		DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
				net.minecraft.world.inventory.MenuType<net.mcreator.bleachcraft.block.furniture.BuildPlannerMenu>> buildPlannerMenu =
				MENUS.register("build_planner", () -> new net.minecraft.world.inventory.MenuType<>(
						net.mcreator.bleachcraft.block.furniture.BuildPlannerMenu::new, net.minecraft.world.flag.FeatureFlags.VANILLA_SET));
		// Registration ends with this menu; the game rule and tab that follow read holders created
		// above.
		net.mcreator.bleachcraft.block.furniture.BuildPlannerMenu.TYPE = buildPlannerMenu::get;

		// Game rule toggling linked double doors.
		GAME_RULES.register("linked_double_doors", () -> DoubleDoors.RULE);

		// The icon supplier and displayItems lambda run later, when the tab is shown or built, so
		// the chair must be in ENTRIES and its block item bound by then.
		TABS.register("blocks", () -> CreativeModeTab.builder()
				.title(Component.translatable("itemGroup.bleachcraft.blocks"))
				.icon(() -> new ItemStack(ENTRIES.get("las_noches_v3_council_chair").get()))
				.displayItems((parameters, output) ->
						net.mcreator.bleachcraft.block.furniture.CreativeTabLayout.fill(output,
								java.util.List.<net.minecraft.world.item.Item>of(
										architect.get(), roofPlanner.get(), planner.get(),
										buildPlanner.get(),
										universal.get(), mixBrush.get(),
										palette.get(),
										treeTool.get()),
								id -> {
									// Returns null instead of throwing for ids absent from
									// ENTRIES, such as non-zero assembly parts, leaving
									// CreativeTabLayout.fill to deal with that case.
									var e = ENTRIES.get(id);
									return e == null ? null : e.get();
								}))
				.build());
	}

	/**
	 * NeoForge passes the mod bus, container and physical side; the static block has already
	 * filled the registers by the time this runs.
	 */
	public BleachcraftBlocksNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
		// register nothing when the required dependency check fails
		if (!BleachCraftRequirement.check(modBus, container))
			return;

		// Attaching a register to the mod bus is what makes its entries register; if the check
		// above fails, none of the seven are attached and only the static field assignments
		// remain.
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		ENTITIES.register(modBus);
		TABS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
		MENUS.register(modBus);
		// Everything after this line is listeners and networking, added only when the dependency
		// check passed.
		GAME_RULES.register(modBus);

		// linked double doors, handled before the block use
		NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) ->
				DoubleDoors.beforeUse(e.getEntity(), e.getLevel(), e.getPos()));

		// optional play channels, protocol version "1"
		modBus.addListener((RegisterPayloadHandlersEvent e) ->
				e.registrar("1").optional()
						.playToClient(DoubleDoors.RulePayload.TYPE, DoubleDoors.RulePayload.CODEC, (payload, ctx) -> payload.apply())
						.playToClient(StudioFxPayload.TYPE, StudioFxPayload.CODEC, (payload, ctx) -> payload.apply())
						.playToServer(ArchitectPayload.TYPE, ArchitectPayload.CODEC, (payload, ctx) -> {
							// Only a ServerPlayer is passed on; any other player object from the
							// context is ignored.
							if (ctx.player() instanceof ServerPlayer player)
								payload.handle(player);
						}));

		// configuration-phase handshake on a channel keyed to this mod's version;
		// the received payload needs no handling
		String version = container.getModInfo().getVersion().toString();
		// A second registrar, keyed to the mod's version and not marked optional, carries the
		// configuration-phase handshake; the empty handler means only the channel's presence and
		// version matter.
		modBus.addListener((RegisterPayloadHandlersEvent e) ->
				e.registrar(version).configurationToClient(net.mcreator.bleachcraft.block.furniture.VersionHandshake.type(version),
						net.mcreator.bleachcraft.block.furniture.VersionHandshake.CODEC, (payload, ctx) -> {}));

		// push the world's rule state to a joining player, then keep it live
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			// On login the current rule value is read from the server and sent through syncDoors,
			// so the client starts with the world's setting.
			if (e.getEntity() instanceof ServerPlayer player)
				syncDoors(player, DoubleDoors.payload(player.level().getServer()));
		});
		// runIfMatching reacts only to DoubleDoors.RULE; each online player then gets a fresh
		// payload with the new value, again filtered through syncDoors.
		NeoForge.EVENT_BUS.addListener((GameRuleChangedEvent e) ->
				e.runIfMatching(DoubleDoors.RULE, on -> e.getServer().getPlayerList().getPlayers().forEach(p ->
						syncDoors(p, new DoubleDoors.RulePayload(on)))));

		// studio FX only goes to players whose connection has the channel
		StudioFxPayload.SENDER = (player, payload) -> {
			// Because the play channels are optional, a player may lack the channel; this check
			// skips such players and any player with no connection.
			if (player.connection != null && player.connection.hasChannel(StudioFxPayload.TYPE))
				PacketDistributor.sendToPlayer(player, payload);
		};
		// Studio effect commands are added to each command dispatcher the server builds.
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> StudioFxPayload.register(e.getDispatcher()));

		// every server tick: lay pending tiles, then validate pending wire links
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
			// Runs on the Post phase, after the rest of the server tick, and lays pending tiles
			// before pending wire links are validated.
			TileBlock.layPending();
			WireLinks.validatePending(e.getServer());
		});
		// server stopping: drop pending wires and tiles and all tool history
		NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
			// Pending wires, pending tiles and tool history are static, so clearing them on stop
			// keeps them from carrying into the next server started in the same process.
			WireLinks.clearPending();
			TileBlock.clearPending();
			net.mcreator.bleachcraft.block.furniture.ToolHistory.forgetAll();
		});
		// a leaving player's tool history is dropped
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) ->
				net.mcreator.bleachcraft.block.furniture.ToolHistory.leave(e.getEntity().getUUID()));
		// Client-side registration is done only on the client distribution, so a dedicated server
		// skips it.
		if (dist.isClient())
			FurnitureClient.register(modBus);
	}

	/** Sends the door rule to the player only if their connection has the channel. */
	static void syncDoors(ServerPlayer player, DoubleDoors.RulePayload payload) {
		// Shared by the login and rule-change listeners; the connection and channel check lets
		// players without the optional channel stay connected without being sent the payload.
		if (player.connection != null && player.connection.hasChannel(DoubleDoors.RulePayload.TYPE))
			PacketDistributor.sendToPlayer(player, payload);
	}
}
