/*
 * Mixin into the client chunk cache that passes chunk load and unload events on to SpecialCells.
 * After a chunk is built from a network packet, the new chunk and the cache's level are handed
 * over. Before a chunk position is dropped, only that position is handed over. The two hooks keep
 * no state of their own.
 */
package net.mcreator.bleachcraft.blocks.mixin;

import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.block.furniture.client.SpecialCells;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands each chunk installed from packet data to {@link SpecialCells}, and lets
 * {@link SpecialCells} drop its data for a chunk when the chunk is unloaded.
 */
@Mixin(ClientChunkCache.class)
abstract class ClientChunkCacheMixin {
	/**
	 * Shadows the cache's own level so the load hook can tell SpecialCells which client level the
	 * chunk belongs to.
	 */
	@Shadow @Final private ClientLevel level;

	/**
	 * Runs at RETURN so the chunk is already filled from the packet when SpecialCells sees it; the
	 * chunk comes from the callback's return value, not from the parameters.
	 */
	@Inject(method = "replaceWithPacketData", at = @At("RETURN"))
	private void bleachcraft$specialCells(int x, int z, FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities, CallbackInfoReturnable<LevelChunk> result) {
		LevelChunk chunk = result.getReturnValue();
		// A null return means no chunk was installed, so SpecialCells is skipped.
		if (chunk != null)
			SpecialCells.chunk(this.level, chunk);
	}

	/**
	 * Runs at HEAD, so SpecialCells.drop is called for every drop call before the cache does any
	 * of its own unloading work.
	 */
	@Inject(method = "drop", at = @At("HEAD"))
	private void bleachcraft$dropSpecialCells(ChunkPos pos, CallbackInfo info) {
		SpecialCells.drop(pos);
	}
}
