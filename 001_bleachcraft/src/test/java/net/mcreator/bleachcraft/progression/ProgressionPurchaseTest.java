/*
 * Drives two purchases through client payloads on the shared server. A Beast Hollow first tries to
 * buy a trait with no points and is refused with an overlay line, then succeeds once points are
 * added. A Shinigami uses a newly placed bonfire and answers the Soulweaver's opening dialogue to
 * reach the stat sheet. He then buys a level whose price is checked against SoulsCurve.
 */
package net.mcreator.bleachcraft.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.network.HollowEvolutionPayload;
import net.mcreator.bleachcraft.souls.SoulsCurve;
import net.mcreator.bleachcraft.souls.SoulsLevelUpPayload;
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

/** What a player buys with what he has earned: a Beast Hollow's evolution trait, and a level at the Soulweaver. */
class ProgressionPurchaseTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void aBeastHollowShapesATraitOnlyOnceHeHasAnEvolutionPointToSpend() {
		// The setup runs only on the first join, since a reused Shaper already has the beast
		// evolution.
		if (host.player("Shaper") == null) {
			host.join("Shaper", "Hollow");
			host.type("/unlockhollow setevolution beast Shaper");
		}
		ServerPlayer hollow = host.player("Shaper");
		// The progress object is fetched once and read again later, so the checks see the server's
		// later changes to that same object.
		BeastEvolutionProgress progress = host.onServer(() -> BeastEvolutionCapability.get(hollow));
		// The printed output's length marks where this test's lines begin, so printedSince reads
		// only what the refused purchase printed.
		int from = host.printedLength();
		NetworkRegistry.receiveFromClient(hollow, new HollowEvolutionPayload(HollowEvolutionPayload.Action.PURCHASE, "p1_body"));
		host.ticks(5);
		assertTrue(host.printedSince(from).contains("[overlay] No Beast evolution points are available."));
		assertFalse(progress.purchasedNodes.contains("p1_body"));
		host.onServer(() -> progress.addEarnedPoints(2));
		NetworkRegistry.receiveFromClient(hollow, new HollowEvolutionPayload(HollowEvolutionPayload.Action.PURCHASE, "p1_body"));
		host.awaitTicks(() -> progress.purchasedNodes.contains("p1_body"), "the trait was not shaped: " + progress.purchasedNodes);
		// Two points were added and one trait was bought, which leaves one point unspent.
		assertEquals(1, progress.getUnspentPoints());
	}

	@Test
	void aLevelBoughtOnTheSoulweaversStatSheetTakesItsPriceAndRaisesTheStat() {
		ServerPlayer buyer = host.player("Spender") != null ? host.player("Spender") : host.join("Spender", "Shinigami");
		host.onServer(() -> {
			ServerLevel level = host.overworld();
			// The bonfire goes on the surface at x -2100, z 2100, away from the spot
			// BonfireRestTest uses.
			BlockPos fire = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(-2100, 0, 2100));
			ArrivalBonfire.placeExact(level, fire, fire.north());
			// He stands two blocks east of the fire, facing west toward it, and uses it with an
			// empty hand on its east face.
			buyer.teleportTo(level, fire.getX() + 2.5, fire.getY(), fire.getZ() + 0.5, Set.of(), 90.0F, 0.0F, false);
			buyer.gameMode.useItemOn(buyer, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(fire), Direction.EAST, fire, false));
		});
		host.awaitTicks(() -> {
			DialogueSegmentPayload shown = NetworkRegistry.lastSent(buyer, DialogueSegmentPayload.TYPE);
			return shown != null && shown.kind() == DialogueSegmentPayload.Kind.OPEN && shown.replies().size() == 3;
		}, "the Soulweaver did not talk");
		int token = host.onServer(() -> NetworkRegistry.lastSent(buyer, DialogueSegmentPayload.TYPE).token());
		// Reply 0 answers the dialogue named by the token just sent, and its effect is awaited
		// through mayLevel.
		NetworkRegistry.receiveFromClient(buyer, new DialogueReplyPayload(token, 0));
		host.awaitTicks(() -> MaidenMeeting.mayLevel(buyer), "\"Grow stronger\" did not open the stat sheet");

		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(buyer));
		// Souls are added on the server thread and the starting values are read afterwards, so the
		// price check below starts from what the server holds.
		host.onServer(() -> vars.CarriedSouls += 100_000);
		long souls = vars.CarriedSouls;
		int level = (int) vars.Level;
		double zanjutsu = vars.Zanjutsu;
		NetworkRegistry.receiveFromClient(buyer, new SoulsLevelUpPayload("zanjutsu"));
		host.awaitTicks(() -> vars.Level == level + 1, "no level was bought");
		// The cost is that of the level he stood at before the buy: at level n, his souls drop by
		// levelCost(n).
		assertEquals(souls - SoulsCurve.levelCost(level), vars.CarriedSouls);
		assertTrue(vars.Zanjutsu > zanjutsu, "Zanjutsu stayed at " + zanjutsu);
	}
}
