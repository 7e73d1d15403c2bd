package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The effect blocks: night sky, barrier, Garganta, reishi channel, Senkaimon,
 * koi pond and fog.
 *
 * <p>One class for all of them, differing only in their {@link Fx}. The
 * {@link #create} indirection exists because {@code createBlockStateDefinition}
 * runs inside the superclass constructor, before {@code fx} is set, so it has to
 * learn which effect it is building from {@link #BUILDING}.</p>
 */
public final class FxBlock extends SpecialBlock {
	// Barrier colour: kidō blue, gold, red.
	public static final IntegerProperty TINT = IntegerProperty.create("tint", 0, 2);
	// Garganta: held open, or cycling shut.
	public static final IntegerProperty CYCLE = IntegerProperty.create("cycle", 0, 1);
	// Reishi channels: steady, or pulsing.
	public static final IntegerProperty PULSE = IntegerProperty.create("pulse", 0, 1);
	// Senkaimon doors: shut, open, or opening and shutting.
	public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 2);
	/**
	 * The range 0..3 must match the four rows of KOI_WATER, which the koi water setting indexes
	 * directly.
	 */
	public static final IntegerProperty WATER =
			IntegerProperty.create("water", 0, 3);
	/**
	 * The range 0..7 must match the eight rows of KOI_COLOUR, which the koi colour setting indexes
	 * directly.
	 */
	public static final IntegerProperty COLOUR =
			IntegerProperty.create("colour", 0, 7);
	// Barrier power state: a powered barrier is switched off.
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
	// Largest barrier group powered as a whole.
	private static final int BARRIER_MAX = 4096;

	private static final String[][] KOI_WATER = {
			{"Calm", "Still water; a ring spreads now and then where a fish rises."},
			{"Breeze", "Wind ripples running across the surface."},
			{"Rain", "Rain falling: rings from the drops all over the surface."},
			{"Stream", "Running water, carried along east with flecks of foam."},
	};
	private static final String[][] KOI_COLOUR = {
			{"Jade", "A deep green garden pond."},
			{"Turquoise spring", "Bright blue-green spring water."},
			{"Deep blue", "Dark, deep blue water."},
			{"Moss", "A mossy green, murkier pond."},
			{"Tea", "Brown water, stained like tea."},
			{"Ink", "Near black; the koi barely show."},
			{"Clear shallows", "Very clear water over a pale bottom."},
			{"Glacier", "Milky ice blue."},
	};

	/** The light setting shared by every effect block. */
	private static final Setting LIGHT_SETTING = new Setting("light", "Light", LIGHT,
			String::valueOf, v -> "Light " + v + ": the light the block gives off (0 is dark, 15 is full).");

	public enum Fx {
		NIGHT(3, false, "night sky block", "night sky blocks", "Night sky"),
		BARRIER(4, true, "barrier", "barriers", "Kidō barrier"),
		GARGANTA(5, true, "Garganta", "Garganta", "Garganta"),
		CHANNEL(6, true, "reishi channel", "reishi channels", "Reishi channel"),
		SENKAIMON(7, true, "Senkaimon door", "Senkaimon doors", "Senkaimon"),
		KOI(8, false, "koi pond block", "koi pond blocks", "Koi pond"),
		FOG(9, true, "fog block", "fog blocks", "Dangai fog");

		private final int shader;
		private final boolean blended;
		private final String one;
		private final String many;
		private final String title;

		Fx(int shader, boolean blended, String one, String many, String title) {
			this.shader = shader;
			this.blended = blended;
			this.one = one;
			this.many = many;
			this.title = title;
		}

		public int shader() {
			return shader;
		}

		public boolean blended() {
			return blended;
		}
	}

	// createBlockStateDefinition() runs before the constructor can set `fx`,
	// so the effect being built is passed to it here.
	private static final ThreadLocal<Fx> BUILDING = new ThreadLocal<>();

	/**
	 * BUILDING must be set while the constructor runs. If FxBlock were built any other way,
	 * createBlockStateDefinition would switch on null and throw a NullPointerException. The
	 * finally clause clears it even if construction fails.
	 */
	public static FxBlock create(Fx fx, BlockBehaviour.Properties properties) {
		BUILDING.set(fx);
		try {
			return new FxBlock(fx, properties);
		} finally {
			BUILDING.remove();
		}
	}

	private final Fx fx;
	private final MapCodec<FxBlock> codec;
	private final List<Setting> settings;
	/**
	 * This is volatile because getRenderShape reads it on whichever thread asks for a render
	 * shape.
	 */
	public static volatile boolean shaderPack;

	private FxBlock(Fx fx, BlockBehaviour.Properties properties) {
		super(properties);
		this.fx = fx;
		// The codec also builds through create, so blocks it decodes get the same ThreadLocal
		// setup.
		this.codec = simpleCodec(p -> create(fx, p));
		this.settings = switch (fx) {
			case NIGHT -> List.of(LIGHT_SETTING);
			case BARRIER -> List.of(LIGHT_SETTING, new Setting("tint", "Colour", TINT,
					v -> v == 0 ? "Kidō blue" : v == 1 ? "Gold" : "Red",
					v -> v == 0 ? "The pale blue of most Bakudō barriers."
							: v == 1 ? "A warm gold, like a Danku." : "A red seal."));
			case GARGANTA -> List.of(LIGHT_SETTING, new Setting("cycle", "Motion", CYCLE,
					v -> v == 0 ? "Open" : "Opens and closes",
					v -> v == 0 ? "Always open, breathing slowly."
							: "Tears open, holds, then seals to a glowing seam (16 seconds)."));
			case CHANNEL -> List.of(LIGHT_SETTING, new Setting("pulse", "Pulse", PULSE,
					v -> v == 0 ? "Off" : "On",
					v -> v == 0 ? "A steady glow." : "Packets of light run along the channels."));
			case SENKAIMON -> List.of(LIGHT_SETTING, new Setting("mode", "Doors", MODE,
					v -> v == 0 ? "Shut" : v == 1 ? "Open" : "Open and shut",
					v -> v == 0 ? "The doors stay shut." : v == 1 ? "The doors stand open onto the light."
							: "The doors swing open, hold, and shut again (20 seconds)."));
			case KOI -> List.of(LIGHT_SETTING,
					new Setting("water", "Water", WATER, v -> KOI_WATER[v][0], v -> KOI_WATER[v][1]),
					new Setting("colour", "Colour", COLOUR, v -> KOI_COLOUR[v][0], v -> KOI_COLOUR[v][1]));
			case FOG -> List.of(LIGHT_SETTING);
		};
		BlockState base = defaultBlockState();
		// Default face mask per effect.
		int mask = switch (fx) {
			// These masks set six bits (0x3F), bits 2 and 3 (0x0C), or bit 0 alone (0x01).
			case NIGHT, BARRIER, FOG -> 0x3F;
			case GARGANTA, SENKAIMON -> 0x0C;
			case CHANNEL, KOI -> 0x01;
		};
		base = withMask(base, mask);
		// Default light per effect.
		base = base.setValue(LIGHT, switch (fx) {
			case NIGHT -> 6;
			case BARRIER -> 4;
			case GARGANTA -> 2;
			case CHANNEL -> 7;
			case SENKAIMON -> 10;
			case KOI, FOG -> 0;
		});
		// Each property is set only for the effect that adds it in createBlockStateDefinition.
		// Setting a property the state lacks throws, so these tests must stay in step with that
		// switch.
		if (fx == Fx.BARRIER)
			base = base.setValue(TINT, 0).setValue(POWERED, false);
		if (fx == Fx.GARGANTA)
			base = base.setValue(CYCLE, 0);
		if (fx == Fx.CHANNEL)
			base = base.setValue(PULSE, 1);
		if (fx == Fx.SENKAIMON)
			base = base.setValue(MODE, 2);
		if (fx == Fx.KOI)
			base = base.setValue(WATER, 0).setValue(COLOUR, 0);
		registerDefaultState(base);
	}

	public Fx fx() {
		return fx;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return codec;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// The cases here must match the properties the constructor sets per effect.
		switch (BUILDING.get()) {
			case BARRIER -> builder.add(TINT, POWERED);
			case GARGANTA -> builder.add(CYCLE);
			case CHANNEL -> builder.add(PULSE);
			case SENKAIMON -> builder.add(MODE);
			case KOI -> builder.add(WATER, COLOUR);
			default -> {
			}
		}
	}

	@Override
	public List<Setting> settings() {
		return settings;
	}

	@Override
	public String one() {
		return fx.one;
	}

	@Override
	public String many() {
		return fx.many;
	}

	@Override
	public String title() {
		return fx.title;
	}

	/** The hidden ones: no model and no collision. */
	private boolean air() {
		return fx == Fx.GARGANTA || fx == Fx.SENKAIMON || fx == Fx.FOG;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// The hidden effects only render a model while a shader pack is active.
		if (air())
			return shaderPack ? RenderShape.MODEL : RenderShape.INVISIBLE;
		// A powered barrier is switched off.
		if (fx == Fx.BARRIER && state.getValue(POWERED))
			return RenderShape.INVISIBLE;
		return RenderShape.MODEL;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		if (fx != Fx.FOG)
			return super.getShape(state, level, pos, context);
		// Fog has an outline only for an entity holding the fog block or the
		// architect's tool; everything else sees no shape at all.
		if (context instanceof EntityCollisionContext e
				&& e.getEntity() instanceof LivingEntity living) {
			// Either hand counts.
			for (ItemStack stack : List.of(living.getMainHandItem(), living.getOffhandItem())) {
				if (stack.is(asItem()) || ArchitectsToolItem.is(stack))
					return Shapes.block();
			}
		}
		return Shapes.empty();
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Hidden effects are passable; a barrier stands only while unpowered.
		if (air() || (fx == Fx.BARRIER && state.getValue(POWERED)))
			return Shapes.empty();
		return super.getCollisionShape(state, level, pos, context);
	}

	@Override
	protected boolean skipRendering(BlockState state, BlockState neighbour, Direction side) {
		// Faces between neighbouring barrier or fog cells are not drawn.
		if ((fx == Fx.BARRIER || fx == Fx.FOG) && neighbour.is(this))
			return true;
		return super.skipRendering(state, neighbour, side);
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state) {
		// Barriers and hidden effects let skylight through.
		return fx == Fx.BARRIER || air();
	}

	@Override
	protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
		// Barriers and hidden effects cast no ambient-occlusion shade.
		return fx == Fx.BARRIER || air() ? 1.0F : super.getShadeBrightness(state, level, pos);
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		// Placing one next to a live signal must update the barrier it joins, not
		// wait for some later neighbour update.
		if (fx == Fx.BARRIER && !old.is(this) && !level.isClientSide())
			power(level, pos);
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
			@Nullable Orientation orientation, boolean moving) {
		// Updates caused by other barrier cells are ignored. New barrier cells are handled through
		// onPlace instead.
		if (fx != Fx.BARRIER || level.isClientSide() || block.equals(this))
			return;
		power(level, pos);
	}

	/**
	 * Update the power state of every cell of the barrier group {@code pos}
	 * belongs to: a signal beside any cell powers the whole group.
	 */
	private void power(Level level, BlockPos pos) {
		var sel = select(level, pos, Direction.UP, Scope.GROUP);
		// Past BARRIER_MAX cells only this cell is updated.
		var cells = sel.cells().size() > BARRIER_MAX ? List.of(pos.immutable()) : sel.cells();
		boolean powered = false;
		for (BlockPos c : cells)
			if (level.hasNeighborSignal(c)) {
				powered = true;
				break;
			}
		// Cells are written only when their state changes. UPDATE_CLIENTS sends the change to
		// clients without neighbour updates, so this loop does not cause further neighborChanged
		// calls.
		for (BlockPos c : cells) {
			BlockState s = level.getBlockState(c);
			if (s.is(this) && s.getValue(POWERED) != powered)
				level.setBlock(c, s.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
		}
	}
}
