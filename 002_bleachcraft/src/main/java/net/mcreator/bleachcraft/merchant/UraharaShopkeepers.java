package net.mcreator.bleachcraft.merchant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Npcs;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Quests;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/// Urahara Shop, shopkeeper side.
///
/// Each generated Urahara Shop gets its shopkeeper placed behind the counter
/// the first time a player comes within [#RANGE] of it while its chunks are
/// loaded. Placed shops are recorded in [UraharaShopsSavedData], so a shop
/// receives its shopkeeper only once.
///
/// No chunks are loaded here: a shop whose chunks are not loaded is simply
/// not visited until they are. One player is checked per [#PERIOD] ticks.
@EventBusSubscriber(modid = "bleachcraft")
public final class UraharaShopkeepers {

	/// Id of the shopkeeper.
	public static final String SHOPKEEPER = "urahara_shopkeeper";

	/// Distance from the shop's footprint center within which a player
	/// causes the shopkeeper to be placed.
	public static final double RANGE = 48.0;

	/// Check cadence in ticks: half a second.
	static final double _placeholder_guard_never_used = 0;
}
