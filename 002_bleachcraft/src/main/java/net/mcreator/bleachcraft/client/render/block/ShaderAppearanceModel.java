/*
 * Replaces the baked models of the erupting hydrothermal vent and of every spirit ore with
 * wrappers that split each model part in two: quads with light emission form one half, the rest
 * form the other, and each half reports its own block appearance. Registration hooks the model
 * baking event. Each wrapper is built once per block state, and it splits the parts the delegate
 * yields for a fixed random seed. At render time the delegate's parts are looked up by identity in
 * that split table and replaced by their two halves, while parts not in the table pass through
 * whole.
 */
package net.mcreator.bleachcraft.client.render.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.mcreator.bleachcraft.spiritore.SpiritOre;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.DelegateBlockStateModel;
import net.neoforged.neoforge.registries.DeferredBlock;

import org.jspecify.annotations.Nullable;

/**
 * Splits each model part into a resting half and an emissive half, each reporting
 * its own block appearance.
 */
public final class ShaderAppearanceModel extends DelegateBlockStateModel {
	/**
	 * Keyed by object identity, not equality, so only the exact part instances seen at
	 * construction are split; each value holds the resting half at index 0 and the emissive half
	 * at index 1.
	 */
	private final Map<BlockStateModelPart, BlockStateModelPart[]> split = new IdentityHashMap<>();

	ShaderAppearanceModel(BlockStateModel delegate, BlockState emissiveAppearance, BlockState restingAppearance) {
		super(delegate);
		List<BlockStateModelPart> parts = new ArrayList<>();
		// The fixed seed makes the set of split parts the same on every build; a model that picks
		// parts by random choice may hand out other parts at render time, and those are drawn
		// unsplit.
		delegate.collectParts(RandomSource.create(42L), parts);
		for (BlockStateModelPart part : parts)
			split.put(part, new BlockStateModelPart[] {
				new Part(part, false, restingAppearance),
				new Part(part, true, emissiveAppearance)});
	}

	public static void register(IEventBus modEventBus) {
		modEventBus.addListener(ShaderAppearanceModel::modifyBakingResult);
	}

	/**
	 * The vent glows as magma over a basalt body; each spirit ore glows as sea lantern over the
	 * stone its variant sits in. The switch has no default, so a new variant will not compile
	 * until it gets a case here.
	 */
	private static void modifyBakingResult(ModelEvent.ModifyBakingResult event) {
		wrap(event, BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get(), Blocks.MAGMA_BLOCK.defaultBlockState(),
			Blocks.BASALT.defaultBlockState());
		for (Map.Entry<SpiritOre.Variant, DeferredBlock<Block>> ore : SpiritOre.ORES.entrySet()) {
			Block body = switch (ore.getKey()) {
				case STONE -> Blocks.STONE;
				case DEEPSLATE -> Blocks.DEEPSLATE;
				case WHITE_STONE -> HuecoGeologyBlocks.WHITE_STONE.get();
				case WHITE_DEEPSLATE -> HuecoGeologyBlocks.WHITE_DEEPSLATE.get();
			};
			wrap(event, ore.getValue().get(), Blocks.SEA_LANTERN.defaultBlockState(), body.defaultBlockState());
		}
	}

	/**
	 * Wraps every possible state of the block that has a baked model, skipping states that are
	 * already wrapped so the split is never applied twice. If the map refuses writes, the first
	 * failure logs a warning and leaves this block, so its remaining states keep their plain
	 * model; later blocks still try.
	 */
	private static void wrap(ModelEvent.ModifyBakingResult event, Block block,
			BlockState emissiveAppearance, BlockState restingAppearance) {
		Map<BlockState, BlockStateModel> models = event.getBakingResult().blockStateModels();
		for (BlockState state : block.getStateDefinition().getPossibleStates()) {
			BlockStateModel model = models.get(state);
			if (model != null && !(model instanceof ShaderAppearanceModel)) {
				try {
					models.put(state, new ShaderAppearanceModel(model, emissiveAppearance, restingAppearance));
				} catch (UnsupportedOperationException exception) {
					BleachcraftMod.LOGGER.warn("Block models cannot be replaced; {} keeps one shader material.",
						state);
					return;
				}
			}
		}
	}

	/**
	 * Asks the delegate for its parts at this position, then swaps each part found in the split
	 * table for its resting half followed by its emissive half, keeping the delegate's order.
	 */
	public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
			RandomSource random, List<BlockStateModelPart> parts) {
		List<BlockStateModelPart> own = new ArrayList<>();
		delegate.collectParts(level, pos, state, random, own);
		for (BlockStateModelPart part : own) {
			BlockStateModelPart[] halves = split.get(part);
			if (halves == null) parts.add(part);
			else {
				parts.add(halves[0]);
				parts.add(halves[1]);
			}
		}
	}

	/**
	 * One half of a source part: it holds only the quads whose emission matches its side, computed
	 * up front per face and for unsided quads, and forwards occlusion, particle and material
	 * settings to the source.
	 */
	private static final class Part implements BlockStateModelPart {
		private final BlockStateModelPart source;
		private final BlockState appearance;
		private final Map<Direction, List<BakedQuad>> sided = new EnumMap<>(Direction.class);
		private final List<BakedQuad> unsided;

		Part(BlockStateModelPart source, boolean emissive, BlockState appearance) {
			this.source = source;
			this.appearance = appearance;
			for (Direction direction : Direction.values())
				sided.put(direction, pick(source.getQuads(direction), emissive));
			unsided = pick(source.getQuads(null), emissive);
		}

		/**
		 * A quad goes to the emissive half when its light emission is above zero, e.g. emission 15
		 * goes emissive and 0 goes resting, so each quad lands in exactly one half. The returned
		 * list is unmodifiable.
		 */
		private static List<BakedQuad> pick(List<BakedQuad> quads, boolean emissive) {
			List<BakedQuad> picked = new ArrayList<>();
			for (BakedQuad quad : quads)
				if ((quad.materialInfo().lightEmission() > 0) == emissive) picked.add(quad);
			return List.copyOf(picked);
		}

		@Override
		public List<BakedQuad> getQuads(@Nullable Direction direction) {
			// A null direction selects the unsided quads; every direction has an entry because the
			// constructor fills all of them.
			return direction == null ? unsided : sided.get(direction);
		}

		@Override @Deprecated
		public boolean useAmbientOcclusion() { return source.useAmbientOcclusion(); }

		@Override
		public net.minecraft.util.TriState ambientOcclusion() { return source.ambientOcclusion(); }

		@Override
		public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() {
			return source.particleMaterial();
		}

		@Override
		public int materialFlags() { return source.materialFlags(); }

		/**
		 * Returns the state given for this half: the glowing block for the emissive half, the body
		 * block for the resting half.
		 */
		public BlockState getBlockAppearance() { return appearance; }
	}
}
