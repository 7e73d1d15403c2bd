/*
 * Places an arrival bonfire on the overworld surface, moves the player beside it and uses it with
 * an empty hand, which must sit him down. The test then waits for the opening dialogue with its
 * three replies and sends the third, after which the rest must end.
 */
package net.mcreator.bleachcraft.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.story.core.DialogueReplyPayload;
import net.mcreator.bleachcraft.story.core.DialogueSegmentPayload;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** A rest at a Reishi bonfire: the player sits, his race's Soulweaver comes and talks, and his client's "Leave" stands him up. */
class BonfireRestTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void restingBringsTheSoulweaverWhoseLeaveEndsTheRest() {
		ServerPlayer rester = host.player("Rester") != null ? host.player("Rester") : host.join("Rester", "Shinigami");
		host.onServer(() -> {
			ServerLevel level = host.overworld();
			// The fire goes on the surface at x -2000, z 2000, and the second argument given is
			// the block north of it.
			BlockPos fire = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(-2000, 0, 2000));
			ArrivalBonfire.placeExact(level, fire, fire.north());
			// He stands two blocks east of the fire, facing west at yaw 90, which matches the east
			// face in the hit below.
			rester.teleportTo(level, fire.getX() + 2.5, fire.getY(), fire.getZ() + 0.5, Set.of(), 90.0F, 0.0F, false);
			rester.gameMode.useItemOn(rester, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(fire), Direction.EAST, fire, false));
		});
		assertTrue(host.onServer(() -> MaidenMeeting.resting(rester)), "the plain use did not sit him down");
		host.awaitTicks(() -> {
			DialogueSegmentPayload shown = NetworkRegistry.lastSent(rester, DialogueSegmentPayload.TYPE);
			return shown != null && shown.kind() == DialogueSegmentPayload.Kind.OPEN && shown.replies().size() == 3;
		}, "the Soulweaver did not talk");
		int token = host.onServer(() -> NetworkRegistry.lastSent(rester, DialogueSegmentPayload.TYPE).token());
		// Reply index 2 is the last of the three replies, sent with the token of the dialogue just
		// shown.
		NetworkRegistry.receiveFromClient(rester, new DialogueReplyPayload(token, 2));
		host.awaitTicks(() -> !MaidenMeeting.resting(rester), "Leave did not end the rest");
	}
}
