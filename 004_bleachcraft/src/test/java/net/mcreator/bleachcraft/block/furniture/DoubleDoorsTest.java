package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class DoubleDoorsTest {
	private static void door(ServerLevel level, BlockPos pos, DoorHingeSide hinge) {
		BlockState lower = BlocksHost.block("karakura_entrance_door").defaultBlockState()
				.setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HINGE, hinge);
		level.setBlock(pos, lower, 2 | 16);
		level.setBlock(pos.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2 | 16);
	}

	@Test
	void usingOneOfTwoMirroredDoorsOpensTheOtherUnlessTheRuleIsOff() {
		BlocksHost.bus();
		ServerLevel level = BlocksHost.level();
		BlockPos left = new BlockPos(550, 70, 0), right = left.east();
		door(level, left, DoorHingeSide.LEFT);
		door(level, right, DoorHingeSide.RIGHT);
		ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(left.north(2)));

		// The mod's listener on the game bus runs before the door itself toggles.
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, left, Direction.NORTH));
		assertTrue(level.getBlockState(right).getValue(DoorBlock.OPEN));

		level.getGameRules().set(DoubleDoors.RULE, false, level.getServer());
		assertFalse(DoubleDoors.payload(level.getServer()).enabled());
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, right, Direction.NORTH));
		assertFalse(level.getBlockState(left).getValue(DoorBlock.OPEN));
		level.getGameRules().set(DoubleDoors.RULE, true, level.getServer());
	}
}
