package net.mcreator.bleachcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.world.tutorial.TutorialDirector;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** A new player who answers the character screen's tutorial question with yes, as his client sends it. */
class TutorialIslandTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void answeringYesTakesTheNewPlayerToTutorialIslandAtTheTutorialsStart() {
		String name = "Islander";
		host.onServer(() -> {
			GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
			ServerPlayer player = new ServerPlayer(host.server(), host.overworld(), profile, ClientInformation.createDefault());
			host.server().getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
					CommonListenerCookie.createInitial(profile, false));
		});
		host.awaitTicks(() -> {
			CharacterFlowSnapshotPayload shown = NetworkRegistry.lastSent(host.player(name), CharacterFlowSnapshotPayload.TYPE);
			return shown != null && shown.stage() == CharacterFlowSnapshotPayload.Stage.TUTORIAL_CHOICE;
		}, "no tutorial question");
		CharacterFlowSnapshotPayload question = host.onServer(() -> NetworkRegistry.lastSent(host.player(name), CharacterFlowSnapshotPayload.TYPE));
		NetworkRegistry.receiveFromClient(host.player(name), new CharacterFlowActionPayload(question.sessionNonce(), 1,
				CharacterFlowActionPayload.Action.CHOOSE_TUTORIAL, question.activeSlot(), "yes", 0L));
		host.awaitTicks(() -> TutorialIslandService.isOnIsland(host.player(name)), name + " is not on Tutorial Island");
		assertEquals(TutorialDirector.Step.WEAPON_TALK.name(),
				host.onServer(() -> host.player(name).getPersistentData().getStringOr(TutorialDirector.STEP_KEY, "not begun")));
	}
}
