package net.mcreator.bleachcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.mcreator.bleachcraft.network.CharacterFlowActionPayload;
import net.mcreator.bleachcraft.network.CharacterFlowSnapshotPayload;
import net.mcreator.bleachcraft.network.PlayerVariablesSyncPayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.stats.RaceFoodPolicyAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The program as its server start runs it: one test a job the start joins. */
class ServerStartTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void theStartConstructsBothModsWithTheirRegistriesPayloadsConfigsAndMixins() {
		assertTrue(ModList.get().isLoaded("bleachcraft"));
		assertTrue(ModList.get().isLoaded("bleachcraft_blocks"));
		assertEquals(BleachItems.ASAUCHI.get(), BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("bleachcraft", "asauchi")));
		assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("bleachcraft", "karakura_maple_log")), "004's blocks");
		assertTrue(NetworkRegistry.hasChannel(null, ConnectionProtocol.PLAY, CharacterFlowActionPayload.TYPE.id()));
		assertTrue(Files.isRegularFile(host.gameDir().resolve("world/serverconfig/bleachcraft-server.toml")));
		assertInstanceOf(RaceFoodPolicyAccess.class, host.dev().getFoodData(), "the main mod's mixins");
	}

	@Test
	void loginSyncsDevAndHisClientCreatesHisCharacterThroughTheScreensPayloads() {
		ServerPlayer dev = host.dev();
		assertTrue(host.printedSince(0).contains("[to Dev] payload bleachcraft:player_variables_sync"));
		CharacterFlowSnapshotPayload shown = NetworkRegistry.lastSent(dev, CharacterFlowSnapshotPayload.TYPE);
		assertEquals(CharacterFlowSnapshotPayload.Stage.COMPLETE, shown.stage());
		assertEquals("CHARACTER CREATION COMPLETE.", shown.status());
		BleachcraftModVariables.PlayerVariables variables = host.onServer(() -> BleachcraftModVariables.get(dev));
		assertEquals("Shinigami", variables.Race);
		assertEquals("Dev", variables.CharacterName);
	}

	@Test
	void ticksRunTheModsPlayerTickHandlers() {
		host.onServer(() -> BleachcraftModVariables.get(host.dev()).CurrentReiryoku = 0);
		host.ticks(25);
		assertTrue(host.onServer(() -> BleachcraftModVariables.get(host.dev()).CurrentReiryoku) > 0, "reiryoku regenerates");
		assertTrue(NetworkRegistry.lastSent(host.dev(), PlayerVariablesSyncPayload.TYPE) != null);
	}

	@Test
	void aCommandTypedAtTheConsoleReachesTheModsCommandTree() {
		assertEquals(List.of("You are not in a party."), ServerHost.chat(host.type("/party")));
		assertEquals(List.of("Unknown command at position 6: nosuch<--[HERE]"), ServerHost.chat(host.type("/nosuch")));
	}

	@Test
	void damageHealAndDeathGoThroughTheModsListeners() {
		float full = host.onServer(() -> host.dev().getMaxHealth());
		float unhurt = host.onServer(() -> host.dev().getHealth());
		host.onServer(() -> host.dev().hurtServer(host.overworld(), host.dev().damageSources().generic(), 5f));
		assertTrue(host.onServer(() -> host.dev().getHealth()) < unhurt);
		host.onServer(() -> host.dev().heal(100f));
		assertEquals(full, host.onServer(() -> host.dev().getHealth()), 0.001f);

		ServerPlayer before = host.dev();
		BleachServerConfig.RESPAWN_PROTECTION.set(5);
		try {
			host.onServer(() -> before.hurtServer(host.overworld(), before.damageSources().generic(), Float.MAX_VALUE));
			host.awaitTicks(() -> host.dev() != before, "Dev did not respawn");
			ServerPlayer respawned = host.dev();
			assertNotSame(before, respawned);
			float health = host.onServer(respawned::getHealth);
			assertFalse(host.onServer(() -> respawned.hurtServer(host.overworld(), respawned.damageSources().generic(), 5f)),
					"respawn protection");
			assertEquals(health, host.onServer(respawned::getHealth), 0.001f);
		} finally {
			BleachServerConfig.RESPAWN_PROTECTION.set(0);
		}
	}
}
