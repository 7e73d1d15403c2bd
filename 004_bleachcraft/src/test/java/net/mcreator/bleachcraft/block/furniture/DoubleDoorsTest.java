/*
 * Sets two doors with mirrored hinges side by side, opens one as a player, and checks that the
 * other opens too. It then turns the game rule off and checks that the next click moves only the
 * clicked door. It also reads the last rule payload sent to Dev, which checks both the sync on
 * joining and the broadcast on change. The rule is set back on at the end, since the whole run
 * shares the level.
 */
package net.mcreator.bleachcraft.block.furniture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class DoubleDoorsTest {
	private static void door(ServerLevel level, BlockPos pos, DoorHingeSide hinge) {
		BlockState lower = BlocksHost.block("karakura_entrance_door").defaultBlockState()
				.setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HINGE, hinge);
		// Flags 2 | 16 tell clients but skip neighbour shape updates, so the lower half is not
		// undone before its upper half is set on the next line.
		level.setBlock(pos, lower, 2 | 16);
		level.setBlock(pos.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2 | 16);
	}

	@Test
	void usingOneOfTwoMirroredDoorsOpensTheOtherUnlessTheRuleIsOff() {
		BlocksHost.onServer(() -> {
			ServerLevel level = BlocksHost.level();
			BlockPos left = new BlockPos(550, 70, 0), right = left.east();
			door(level, left, DoorHingeSide.LEFT);
			door(level, right, DoorHingeSide.RIGHT);
			ServerPlayer player = BlocksHost.player(Vec3.atBottomCenterOf(left.north(2)));
			// Dev's client got the rule when he joined.
			assertTrue(NetworkRegistry.lastSent(BlocksHost.dev(), DoubleDoors.RulePayload.TYPE).enabled());

			// The player opens one door; the mod's listener opens its partner with it.
			BlocksHost.use(player, left, Direction.NORTH, Vec3.atCenterOf(left));
			assertTrue(level.getBlockState(left).getValue(DoorBlock.OPEN) && level.getBlockState(right).getValue(DoorBlock.OPEN));

			// Turning the rule off reaches the players online and stops the pairing.
			level.getGameRules().set(DoubleDoors.RULE, false, level.getServer());
			assertFalse(NetworkRegistry.lastSent(BlocksHost.dev(), DoubleDoors.RulePayload.TYPE).enabled());
			// Both doors are open at this point, so this click closes right alone.
			BlocksHost.use(player, right, Direction.NORTH, Vec3.atCenterOf(right));
			assertFalse(level.getBlockState(right).getValue(DoorBlock.OPEN));
			assertTrue(level.getBlockState(left).getValue(DoorBlock.OPEN));
			level.getGameRules().set(DoubleDoors.RULE, true, level.getServer());
		});
	}
}
