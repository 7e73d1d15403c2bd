/*
 * During model baking, replaces the model of every state of the erupting vent block with a wrapper
 * that keeps its delegate's output but splits each part in two. Quads with no light emission form
 * a half that takes the basalt appearance, and quads that emit light form a half that takes the
 * magma appearance. Both halves are built once, in the constructor, for the parts the delegate
 * yields from a fixed seed. At draw time collectParts swaps each recognised part for its pair and
 * passes unrecognised parts through.
 */
package net.mcreator.bleachcraft.client.render.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;

import org.jspecify.annotations.Nullable;

/**
 * Splits each part of a block's model into its light-emitting and
 * non-emitting quads, giving each half its own block appearance.
 */
public final class ShaderAppearanceModel extends DelegateBlockStateModel {
	/**
	 * Keyed by object identity, so only the exact part instances gathered at construction are
	 * matched; index 0 holds the resting half and index 1 the emissive half.
	 */
	private final Map<BlockStateModelPart, BlockStateModelPart[]> split = new IdentityHashMap<>();

	ShaderAppearanceModel(BlockStateModel delegate, BlockState emissiveState, BlockState restingState) {
		super(delegate);
		List<BlockStateModelPart> delegateParts = new ArrayList<>();
		// Parts the delegate would return only for other random choices are not collected here, so
		// they miss the map and are drawn unsplit.
		delegate.collectParts(RandomSource.create(42L), delegateParts);
		for (BlockStateModelPart part : delegateParts) {
			split.put(part, new BlockStateModelPart[] {
					new Part(part, false, restingState),
					new Part(part, true, emissiveState)
			});
		}
	}

	public static void register(IEventBus modEventBus) {
		modEventBus.addListener(ShaderAppearanceModel::modifyBakingResult);
	}

	private static void modifyBakingResult(ModelEvent.ModifyBakingResult event) {
		wrap(event, BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get(),
				Blocks.MAGMA_BLOCK.defaultBlockState(), Blocks.BASALT.defaultBlockState());
	}

	private static void wrap(ModelEvent.ModifyBakingResult event, Block block,
			BlockState emissiveState, BlockState restingState) {
		Map<BlockState, BlockStateModel> models = event.getBakingResult().blockStateModels();
		// Every possible state of the block is wrapped, not only its default state.
		for (BlockState state : block.getStateDefinition().getPossibleStates()) {
			BlockStateModel original = models.get(state);
			// Missing models are skipped, and so are models already wrapped, which keeps a
			// repeated event from nesting wrappers.
			if (original == null || original instanceof ShaderAppearanceModel)
				continue;
			try {
				models.put(state, new ShaderAppearanceModel(original, emissiveState, restingState));
			} catch (UnsupportedOperationException e) {
				BleachcraftMod.LOGGER.warn(
						"Block models cannot be replaced; {} keeps one shader material.", state);
				return;
			}
		}
	}

	@Override
	public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
			RandomSource random, List<BlockStateModelPart> parts) {
		// Gathers into a scratch list so each delegate part can be replaced before it reaches the
		// caller's list.
		List<BlockStateModelPart> delegateParts = new ArrayList<>();
		delegate.collectParts(level, pos, state, random, delegateParts);
		for (BlockStateModelPart part : delegateParts) {
			BlockStateModelPart[] halves = split.get(part);
			if (halves == null) {
				parts.add(part);
				continue;
			}
			// Each split part contributes both halves, resting first and then emissive, so
			// together they cover every original quad.
			parts.add(halves[0]);
			parts.add(halves[1]);
		}
	}

	/**
	 * One filtered half of a source part; ambient occlusion, particle material and material flags
	 * come straight from the source.
	 */
	private static final class Part implements BlockStateModelPart {
		private final BlockStateModelPart source;
		private final BlockState appearance;
		/**
		 * Quad lists are filtered once per face at construction, so getQuads only looks them up.
		 */
		private final Map<Direction, List<BakedQuad>> sided = new EnumMap<>(Direction.class);
		private final List<BakedQuad> unsided;

		Part(BlockStateModelPart source, boolean keepLightEmitters, BlockState appearance) {
			this.source = source;
			this.appearance = appearance;
			for (Direction direction : Direction.values())
				sided.put(direction, pick(source.getQuads(direction), keepLightEmitters));
			unsided = pick(source.getQuads(null), keepLightEmitters);
		}

		private static List<BakedQuad> pick(List<BakedQuad> quads, boolean keepLightEmitters) {
			List<BakedQuad> kept = new ArrayList<>();
			for (BakedQuad quad : quads) {
				// A quad stays when whether it emits light matches keepLightEmitters: emission 0
				// goes to the resting half, and any positive value, such as 15, goes to the
				// emissive half.
				if ((quad.materialInfo().lightEmission() > 0) == keepLightEmitters)
					kept.add(quad);
			}
			return List.copyOf(kept);
		}

		@Override
		public List<BakedQuad> getQuads(@Nullable Direction side) {
			return side == null ? unsided : sided.get(side);
		}

		@Override
		@Deprecated
		public boolean useAmbientOcclusion() {
			return source.useAmbientOcclusion();
		}

		@Override
		public TriState ambientOcclusion() {
			return source.ambientOcclusion();
		}

		@Override
		public Material.Baked particleMaterial() {
			return source.particleMaterial();
		}

		@Override
		public int materialFlags() {
			return source.materialFlags();
		}

		/**
		 * The resting half returns restingState and the emissive half returns emissiveState.
		 */
		public BlockState getBlockAppearance() {
			return appearance;
		}
	}
}
