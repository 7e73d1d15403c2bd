package net.mcreator.bleachcraft.block.furniture;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;

import org.jspecify.annotations.Nullable;

/**
 * Linked double doors: when two hand-openable door halves stand side by side
 * with the same facing and mirrored hinges, using one also opens or closes the
 * other. Controlled by the {@code linked_double_doors} game rule (default on);
 * the client learns its value through {@link RulePayload} so client prediction
 * only runs where the server follows too.
 */
public final class DoubleDoors {
	public static final String RULE_ID = "linked_double_doors";
	/**
	 * Boolean rule that defaults to true.
	 */
	public static final GameRule<Boolean> RULE = new GameRule<>(GameRuleCategory.MISC, GameRuleType.BOOL,
			BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true,
			FeatureFlagSet.of());

	private DoubleDoors() {
	}

	/** Whether double doors follow each other in this world (client-known too). */
	public static boolean enabled(Level level) {
		if (level instanceof ServerLevel server) {
			return server.getGameRules().get(RULE);
		}
		// A client level uses the synced value. A level that is neither server nor client never
		// links doors.
		return level.isClientSide() && clientRule;
	}

	/**
	 * Volatile because the payload handler writes it and game code reads it. It starts true,
	 * matching the rule's default, until the server sends a value.
	 */
	private static volatile boolean clientRule = true;

	/** Client-known value, updated by {@link RulePayload}. */
	public static boolean clientRule() {
		return clientRule;
	}

	public static void clientRule(boolean on) {
		clientRule = on;
	}

	/** Client-sync payload for the game rule. */
	public record RulePayload(boolean enabled) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<RulePayload> TYPE =
				new CustomPacketPayload.Type<>(FurnitureBlockFactory.id(RULE_ID));
		/**
		 * The payload carries a single boolean.
		 */
		public static final StreamCodec<ByteBuf, RulePayload> CODEC =
				ByteBufCodecs.BOOL.map(RulePayload::new, RulePayload::enabled);

		public Type<RulePayload> type() {
			return TYPE;
		}

		public void apply() {
			clientRule(enabled);
		}
	}

	public static RulePayload payload(MinecraftServer server) {
		return new RulePayload(server.getGameRules().get(RULE));
	}

	/** The position beside a door half where its mirrored partner would stand. */
	public static BlockPos partnerPos(BlockPos pos, Direction facing, DoorHingeSide hinge) {
		// The partner stands on the side away from the hinge. A north-facing door hinged LEFT
		// pairs with the block clockwise, which is east.
		return pos.relative(hinge == DoorHingeSide.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
	}

	/** Two halves form a double door: same facing, mirrored hinge sides. */
	static boolean mirrored(BlockState a, BlockState b) {
		return a.getValue(BlockStateProperties.HORIZONTAL_FACING)
				== b.getValue(BlockStateProperties.HORIZONTAL_FACING)
				&& a.getValue(BlockStateProperties.DOOR_HINGE) != b.getValue(BlockStateProperties.DOOR_HINGE);
	}

	/** The paired door half, or null when the block behaves as a single door. */
	public static @Nullable BlockPos doorPartner(Level level, BlockPos pos, BlockState state) {
		// Doors that cannot be opened by hand never pair.
		if (!(state.getBlock() instanceof DoorBlock door) || !door.type().canOpenByHand()) {
			return null;
		}
		BlockPos at = partnerPos(pos, state.getValue(DoorBlock.FACING),
				state.getValue(DoorBlock.HINGE));
		BlockState other = level.getBlockState(at);
		// The halves must also match, so lower halves pair only with lower halves.
		return other.getBlock() instanceof DoorBlock d && d.type().canOpenByHand()
				&& mirrored(state, other)
				&& other.getValue(DoorBlock.HALF) == state.getValue(DoorBlock.HALF) ? at : null;
	}

	/**
	 * Hook on door use, before the toggle: unless the player is a spectator or
	 * sneaking, the partner half follows when the rule is enabled.
	 */
	public static void beforeUse(Player player, Level level, BlockPos pos) {
		// Sneaking opens just the clicked door.
		if (player.isSpectator() || player.isSecondaryUseActive() || !enabled(level)) {
			return;
		}
		follow(player, level, pos, level.isClientSide());
	}

	/**
	 * Flips the paired half the same way. The server opens it properly; the client
	 * (prediction) only sets its own level copy so the follower animates as well.
	 */
	public static boolean follow(@Nullable Player player, Level level, BlockPos pos, boolean predict) {
		BlockState state = level.getBlockState(pos);
		BlockPos at = doorPartner(level, pos, state);
		if (at == null) {
			return false;
		}
		BlockState other = level.getBlockState(at);
		// This runs before the clicked door toggles, so its OPEN is still the old value and the
		// partner takes the opposite.
		boolean open = !state.getValue(DoorBlock.OPEN);
		// The server goes through setOpen. The client writes the state directly, and only when it
		// differs.
		if (!predict) {
			((DoorBlock) other.getBlock()).setOpen(player, level, other, at, open);
		} else if (other.getValue(DoorBlock.OPEN) != open) {
			// UPDATE_IMMEDIATE makes the predicted partner redraw at once.
			level.setBlock(at, other.setValue(DoorBlock.OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
		}
		// True whenever a partner exists, even if its state was already right.
		return true;
	}

}
