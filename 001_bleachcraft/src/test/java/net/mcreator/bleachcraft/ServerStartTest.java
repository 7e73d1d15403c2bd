/*
 * Checks the server that ServerHost starts, one area per test: mods and registries loaded, login
 * and character creation, player tick handlers, console commands and damage events. All tests
 * share the same running server and Dev, so each one restores what it changes, such as reiryoku,
 * health and the respawn-protection setting.
 */
package net.mcreator.bleachcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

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
		// The second mod id stands for 004, whose block is registered under the bleachcraft
		// namespace, as the block check below shows.
		assertTrue(ModList.get().isLoaded("bleachcraft"));
		assertTrue(ModList.get().isLoaded("bleachcraft_blocks"));
		assertEquals(BleachItems.ASAUCHI.get(), BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("bleachcraft", "asauchi")));
		assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("bleachcraft", "karakura_maple_log")), "004's blocks");
		assertTrue(NetworkRegistry.hasChannel(null, ConnectionProtocol.PLAY, CharacterFlowActionPayload.TYPE.id()));
		// The server config file sits under the world folder, so its presence shows that the world
		// loaded too.
		assertTrue(Files.isRegularFile(host.gameDir().resolve("world/serverconfig/bleachcraft-server.toml")));
		// The food data being a RaceFoodPolicyAccess shows that a mixin was applied to the game's
		// class.
		assertInstanceOf(RaceFoodPolicyAccess.class, host.dev().getFoodData(), "the main mod's mixins");
	}

	@Test
	void loginSyncsAPlayerAndHisClientCreatesHisCharacterThroughTheScreensPayloads() {
		// Dev joined during start, so his sync line is searched for from offset 0 of the log.
		assertTrue(host.printedSince(0).contains("[to Dev] payload bleachcraft:player_variables_sync"));
		ServerPlayer starter = host.join("Starter", "Shinigami");
		assertTrue(host.printedSince(0).contains("[to Starter] payload bleachcraft:player_variables_sync"));
		// join returns only once creation has finished, so the last snapshot sent must be the
		// COMPLETE stage.
		CharacterFlowSnapshotPayload shown = NetworkRegistry.lastSent(starter, CharacterFlowSnapshotPayload.TYPE);
		assertEquals(CharacterFlowSnapshotPayload.Stage.COMPLETE, shown.stage());
		assertEquals("CHARACTER CREATION COMPLETE.", shown.status());
		BleachcraftModVariables.PlayerVariables variables = host.onServer(() -> BleachcraftModVariables.get(starter));
		assertEquals("Shinigami", variables.Race);
		assertEquals("Starter", variables.CharacterName);
	}

	@Test
	void ticksRunTheModsPlayerTickHandlers() {
		// Starting from zero, any positive value after 25 ticks shows that the regeneration
		// handler ran on its own.
		host.onServer(() -> BleachcraftModVariables.get(host.dev()).CurrentReiryoku = 0);
		host.ticks(25);
		assertTrue(host.onServer(() -> BleachcraftModVariables.get(host.dev()).CurrentReiryoku) > 0, "reiryoku regenerates");
		assertTrue(NetworkRegistry.lastSent(host.dev(), PlayerVariablesSyncPayload.TYPE) != null);
	}

	@Test
	void aCommandTypedAtTheConsoleReachesTheModsCommandTree() {
		// other systems may send Dev theirs meanwhile
		assertTrue(ServerHost.chat(host.type("/party")).contains("You are not in a party."));
		// An unknown command still reaches Dev as the game's parse error, sent as chat.
		assertTrue(ServerHost.chat(host.type("/nosuch")).contains("Unknown command at position 6: nosuch<--[HERE]"));
	}

	@Test
	void damageHealAndDeathGoThroughTheModsListeners() {
		float full = host.onServer(() -> host.dev().getMaxHealth());
		// in one server call, out of the hurt ticks of any earlier hit: no tick heals between the hit and the reading
		String hit = host.onServer(() -> {
			ServerPlayer dev = host.dev();
			dev.invulnerableTime = 0;
			float unhurt = dev.getHealth();
			dev.hurtServer(host.overworld(), dev.damageSources().generic(), 5f);
			// On failure it returns the health, dimension and persistent data, so the assertion
			// message shows why the hit was stopped.
			return dev.getHealth() < unhurt ? "hurt" : unhurt + " in " + dev.level().dimension() + " " + dev.getPersistentData();
		});
		assertEquals("hurt", hit);
		host.onServer(() -> host.dev().heal(100f));
		assertEquals(full, host.onServer(() -> host.dev().getHealth()), 0.001f);

		ServerPlayer before = host.dev();
		// Respawn protection is on only for this test; finally sets it back to 0 so hits in other
		// tests still land.
		BleachServerConfig.RESPAWN_PROTECTION.set(5);
		try {
			// Float.MAX_VALUE kills Dev outright, whatever his health.
			host.onServer(() -> before.hurtServer(host.overworld(), before.damageSources().generic(), Float.MAX_VALUE));
			// A respawn replaces the ServerPlayer object, so the wait compares object identity.
			host.awaitTicks(() -> host.dev() != before, "Dev did not respawn");
			ServerPlayer respawned = host.dev();
			assertNotSame(before, respawned);
			float health = host.onServer(respawned::getHealth);
			// hurtServer returns false when the hit is refused, and the health check below
			// confirms that nothing was taken.
			assertFalse(host.onServer(() -> respawned.hurtServer(host.overworld(), respawned.damageSources().generic(), 5f)),
					"respawn protection");
			assertEquals(health, host.onServer(respawned::getHealth), 0.001f);
		} finally {
			BleachServerConfig.RESPAWN_PROTECTION.set(0);
		}
	}
}
