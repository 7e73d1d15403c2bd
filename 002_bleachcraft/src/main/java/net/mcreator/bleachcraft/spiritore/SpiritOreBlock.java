package net.mcreator.bleachcraft.spiritore;

import com.mojang.serialization.MapCodec;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Spirit ore. When a survival player mines it without Silk Touch, it spawns a
 * souls pickup for that player, scaled by the player's level. All four variants
 * share this class; the variant supplies the base soul amount.
 *
 * <p>The block emits a {@link SpiritOre#LIGHT} light level and shows an
 * ambient sparkle on the client ({@link #animateTick}).
 */
public final class SpiritOreBlock extends Block {

	/** Souls per block are scaled by the player's level: +2% per level… */
	public static final double SOULS_PER_LEVEL = 0.02;
	/** …up to this level (+100% max at 50). */
	public static final int SOULS_LEVEL_CAP = 50;

	/** One sparkle in this many animate ticks. */
	private static final int SPARKLE_ONE_IN = 3;

	private final SpiritOre.Variant variant;

	public SpiritOreBlock(SpiritOre.Variant variant, BlockBehaviour.Properties properties) {
		super(properties);
		this.variant = variant;
	}

	public SpiritOre.Variant variant() {
		return variant;
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		// The variant is not part of the codec. Decoded blocks take the variant of the instance
		// that built the codec.
		return simpleCodec(p -> new SpiritOreBlock(variant, p));
	}

	/**
	 * Souls this variant yields at a given level:
	 * base × (1 + 0.02 × level), with level clamped to 0..50.
	 */
	public static long soulsFor(SpiritOre.Variant variant, int shinigamiLevel) {
		// Out-of-range levels are pinned, so level 80 counts as 50 and -3 counts as 0.
		int level = Math.clamp(shinigamiLevel, 0, SOULS_LEVEL_CAP);
		double souls = variant.baseSouls * (1.0 + SOULS_PER_LEVEL * level);
		// Halves round up. STONE at level 1 gives 30 × 1.02 = 30.6, rounded to 31. WHITE_DEEPSLATE
		// at level 50 gives 50 × 2 = 100.
		return Math.round(souls);
	}

	@Override
	public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack destroyedWith) {
		// Runs before any early return, so normal drops happen even when no souls are given.
		super.playerDestroy(level, player, pos, state, blockEntity, destroyedWith);
		if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		if (serverPlayer.isCreative() || serverPlayer.isSpectator()) {
			return;
		}
		// Silk Touch yields no souls.
		Holder.Reference<Enchantment> silkTouch = serverLevel.registryAccess()
				.lookupOrThrow(Registries.ENCHANTMENT)
				.getOrThrow(Enchantments.SILK_TOUCH);
		if (EnchantmentHelper.getItemEnchantmentLevel(silkTouch, destroyedWith) > 0) {
			return;
		}
		// Missing player variables count as level 0.
		var vars = BleachcraftModVariables.get(serverPlayer);
		// Fractional levels round down, so 12.9 counts as 12.
		int shinigamiLevel = vars == null ? 0 : (int) Math.floor(vars.Level);
		long souls = BleachServerConfig.scaleItemSouls(soulsFor(variant, shinigamiLevel));
		// The config scaling may bring the amount to zero, and then no pickup is spawned.
		if (souls > 0) {
			SoulsPickupEntity.spawn(serverLevel, Vec3.atCenterOf(pos), serverPlayer, souls, SoulsPickupEntity.Kind.KILL, null);
		}
	}

	/**
	 * Client-side ambient sparkle on a random face that isn't covered by a
	 * solid-rendering neighbour.
	 */
	@Override
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// One tick in SPARKLE_ONE_IN shows a sparkle, about 1 in 3.
		if (random.nextInt(SPARKLE_ONE_IN) != 0) {
			return;
		}
		Direction direction = Direction.getRandom(random);
		BlockPos neighbor = pos.relative(direction);
		if (level.getBlockState(neighbor).isSolidRender()) {
			return;
		}
		Direction.Axis axis = direction.getAxis();
		// On the face's axis, 0.53 puts the particle 0.03 outside the block (EAST gives x = 1.03).
		// The other two axes stay within 0.1 to 0.9, away from the edges.
		double x = axis == Direction.Axis.X ? 0.5 + 0.53 * direction.getStepX() : 0.1 + random.nextFloat() * 0.8;
		double y = axis == Direction.Axis.Y ? 0.5 + 0.53 * direction.getStepY() : 0.1 + random.nextFloat() * 0.8;
		double z = axis == Direction.Axis.Z ? 0.5 + 0.53 * direction.getStepZ() : 0.1 + random.nextFloat() * 0.8;
		level.addParticle(BleachParticleTypes.SPIRIT_ORE_SPARKLE, pos.getX() + x, pos.getY() + y, pos.getZ() + z, 0.0, 0.0, 0.0);
	}
}
