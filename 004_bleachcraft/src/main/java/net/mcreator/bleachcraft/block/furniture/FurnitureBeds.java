package net.mcreator.bleachcraft.block.furniture;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Bed furniture: two-block {@link TwinFurnitureBlock}s that can be slept in like vanilla beds, where nearby
 * monsters prevent sleeping.
 */
public final class FurnitureBeds {
	private FurnitureBeds() {}

	/** Design ids that can be slept in, matched against the design the clicked block instances. */
	public static final Set<String> IDS = Set.of(
			"seireitei_futon", "seireitei_bed_frame");

	public static boolean isBed(BlockState state) {
		return state.getBlock() instanceof TwinFurnitureBlock t && IDS.contains(t.design().id());
	}

	/** The bed's orientation: the opposite of the block's facing. */
	public static Direction direction(BlockState state) {
		return state.getValue(FacingFurnitureBlock.FACING).getOpposite();
	}

	/** The head half of the bed (vanilla {@code BedBlock.getHeadPos}). */
	public static BlockPos head(BlockState state, BlockPos pos) {
		TwinFurnitureBlock twin = (TwinFurnitureBlock) state.getBlock();
		// The BASE part is the head, so the other part resolves to its companion.
		return state.getValue(TwinFurnitureBlock.PART) == TwinFurnitureBlock.Part.BASE
				? pos : twin.companion(state, pos);
	}

	/** Where a sleeper rises (vanilla {@code BedBlock.findStandUpPosition}), or just above the bed. */
	public static Vec3 standUp(LivingEntity entity, BlockPos pos, BlockState state) {
		return BedBlock.findStandUpPosition(entity.getType(), entity.level(), pos, direction(state), entity.getYRot())
				.orElseGet(() -> Vec3.atBottomCenterOf(pos.above()).add(0.0, 0.1, 0.0));
	}

	/** Tries to put the player to sleep in the bed, following the vanilla bed checks. */
	public static InteractionResult sleep(BlockState state, ServerLevel level, BlockPos pos, Player player) {
		if (player.isSleeping() || !player.isAlive())
			return InteractionResult.PASS;
		BlockPos head = head(state, pos);
		BedRule rule = level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, head);
		if (!rule.canSleep(level)) {
			Player.BedSleepingProblem problem = rule.asProblem();
			if (problem != null && problem.message() != null)
				player.sendOverlayMessage(problem.message());
			return InteractionResult.SUCCESS;
		}
		// The bed counts as occupied when any sleeping living entity is in the head block.
		if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(head), LivingEntity::isSleeping).isEmpty()) {
			player.sendOverlayMessage(Component.translatable("block.minecraft.bed.occupied"));
			return InteractionResult.SUCCESS;
		}
		if (!player.isCreative()) {
			Vec3 c = Vec3.atBottomCenterOf(head);
			// The box reaches 8 blocks horizontally and 5 vertically around the head, giving 16 by
			// 10 by 16. Creative players skip this check.
			List<Monster> near = level.getEntitiesOfClass(Monster.class,
					new AABB(c.x - 8.0, c.y - 5.0, c.z - 8.0, c.x + 8.0, c.y + 5.0, c.z + 8.0),
					monster -> monster.isPreventingPlayerRest(level, player));
			if (!near.isEmpty()) {
				player.sendOverlayMessage(Player.BedSleepingProblem.NOT_SAFE.message());
				return InteractionResult.SUCCESS;
			}
		}
		player.startSleeping(head);
		if (player instanceof ServerPlayer serverPlayer) {
			serverPlayer.awardStat(Stats.SLEEP_IN_BED);
			serverPlayer.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
		}
		// The level's sleeping-player list is refreshed, since the player is now asleep.
		level.updateSleepingPlayerList();
		return InteractionResult.SUCCESS;
	}
}
