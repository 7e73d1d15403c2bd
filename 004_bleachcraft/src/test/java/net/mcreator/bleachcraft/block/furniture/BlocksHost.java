package net.mcreator.bleachcraft.block.furniture;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.blocks.neoforge.BleachcraftBlocksNeoForge;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * 004 started once per test run as the loader starts it: the mod constructed on its own bus (the
 * standalone opt-out, as the main mod is not on the class path), every registry's RegisterEvent
 * fired, and a stand-in server with the commands registered.
 */
public final class BlocksHost {
	private static IEventBus bus;
	private static MinecraftServer server;

	private BlocksHost() {
	}

	public static synchronized IEventBus bus() {
		if (bus == null) {
			try {
				System.setProperty("bleachcraft_blocks.standalone", "true");
				Path resources = Path.of(BleachcraftBlocksNeoForge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				ModContainer container = new ModContainer(new ModFileInfo(resources).getMods().get(0));
				ModList.set(List.of(container));
				bus = container.getEventBus();
				new BleachcraftBlocksNeoForge(bus, container, Dist.DEDICATED_SERVER);
				// Items and tabs last, as the loader posts them.
				List<Registry<?>> registries = new ArrayList<>();
				BuiltInRegistries.REGISTRY.forEach(registries::add);
				List<?> last = List.of(Registries.ITEM, Registries.CREATIVE_MODE_TAB);
				registries.sort(Comparator.comparingInt(r -> last.indexOf(r.key())));
				for (Registry<?> registry : registries)
					bus.post(new RegisterEvent(registry.key(), registry));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return bus;
	}

	public static synchronized ServerLevel level() {
		bus();
		if (server == null) {
			try {
				server = new MinecraftServer(Files.createTempDirectory("bleachcraft_blocks"), 0);
				// The commands, as the host registers them when the server starts.
				NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
						Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(server.registryAccess())));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return server.overworld();
	}

	/** A creative player standing in the level. */
	public static ServerPlayer player(Vec3 at) {
		ServerLevel level = level();
		ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Builder"),
				ClientInformation.createDefault());
		player.getAbilities().instabuild = true;
		player.setPos(at);
		return player;
	}

	public static Block block(String id) {
		return BuiltInRegistries.BLOCK.getValue(FurnitureBlockFactory.id(id));
	}

	/** Places the item of {@code id} on top of the block below {@code at}, as a right click does. */
	public static InteractionResult place(ServerPlayer player, String id, BlockPos at) {
		ItemStack stack = new ItemStack(block(id).asItem());
		player.setItemInHand(InteractionHand.MAIN_HAND, stack);
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at.below()).add(0, 0.5, 0), Direction.UP, at.below(), false);
		return ((BlockItem) stack.getItem()).place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit));
	}
}
