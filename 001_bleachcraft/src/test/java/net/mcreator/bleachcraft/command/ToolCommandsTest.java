/*
 * Types the world and tool commands as Dev and checks what they change: the Air Walk height of a
 * dimension, the weather, Dev's dimension, arenas, trees, VFX presets and world boss state. Tests
 * that move Dev run inside Typing.inPlace, so he ends where he began. Those that raise an arena or
 * start a fight lower or stop it again before they end.
 */
package net.mcreator.bleachcraft.command;

import static net.mcreator.bleachcraft.command.Typing.reply;
import static net.mcreator.bleachcraft.command.Typing.says;
import static net.mcreator.bleachcraft.command.Typing.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.movement.AirWalkDimensionHeightData;
import net.mcreator.bleachcraft.story.worldboss.WorldBossService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.arena.summon.SummonedArena;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The world and tool commands, typed at the console by Dev, and what they change. */
class ToolCommandsTest {
	private final ServerHost host = ServerHost.get();

	private ResourceKey<Level> where() {
		return host.onServer(() -> host.dev().level().dimension());
	}

	@Test
	void bcairwalkheightSetsThenResetsTheDimensionsHeight() {
		ResourceKey<Level> here = where();
		// Set to 100 first, so reading 85 after the reset shows the reset changed the value, not
		// that it was already 85.
		type("/bcairwalkheight set 100");
		assertEquals(100, (int) host.onServer(() -> AirWalkDimensionHeightData.get(host.dev().level(), here)));
		// The reset reply names the dimension's id and the height 85.
		says("/bcairwalkheight reset", "Reset Air Walk height for " + here.identifier() + " to 85");
		assertEquals(85, (int) host.onServer(() -> AirWalkDimensionHeightData.get(host.dev().level(), here)));
	}

	@Test
	void weatherSetsThunderThenClear() {
		says("/weather thunder", "Set the weather to rain & thunder");
		assertTrue(host.onServer(() -> host.overworld().isThundering()));
		type("/weather clear");
		// Reading isRaining alone shows that the clear took effect.
		assertFalse(host.onServer(() -> host.overworld().isRaining()));
	}

	@Test
	void bcdimMovesThePlayerBetweenDimensions() {
		ResourceKey<Level> from = where();
		Typing.inPlace(() -> {
			says("/bcdim tp Dev hueco_mundo", "Teleported Dev to hueco_mundo.");
			assertEquals(BleachDimensions.HUECO_MUNDO, where());
		});
		// Checked outside inPlace: Dev must be back in his starting dimension.
		assertEquals(from, where());
	}

	@Test
	void bctutorialVisitSendsThePlayerToTheIsland() {
		Typing.inPlace(() -> {
			says("/bctutorial visit", "Sent Dev to Tutorial Island.");
			assertEquals(BleachDimensions.TUTORIAL_ISLAND, where());
		});
	}

	/** Forgetting leaves the list empty, whatever another test placed (placing runs on for thousands of chunks). */
	@Test
	void bcinnerqaForgetsThePlacedArenas() {
		// Forgetting drops the list while the placed blocks stay, so the list must then report
		// none.
		says("/bcinnerqa forget", "Inner world QA: arenas forgotten (their blocks stay).");
		says("/bcinnerqa list", "Inner world QA: no arenas in this world.");
	}

	@Test
	void rerollClanRollsANewClanAndRemembersIt() {
		String before = host.onServer(() -> BleachcraftModVariables.get(host.dev()).Clan);
		String rolled = reply("/reroll clan", "Dev: Clan rerolled: ");
		String clan = host.onServer(() -> BleachcraftModVariables.get(host.dev()).Clan);
		// The reply names the clan now stored, followed by a space and an opening bracket.
		assertTrue(rolled.startsWith("Dev: Clan rerolled: " + clan + " ("), rolled + " / " + clan);
		// reroll last must record this roll with type clan, race shinigami and the same result.
		assertTrue(type("/reroll last").stream().anyMatch(line -> line.contains("type=clan, race=shinigami, result=" + clan + ",")));
		// Setting the old clan back leaves Dev's clan as it was found.
		type("/setclan " + before);
	}

	@Test
	void bctreeSpawnsThenClearsATree() {
		BlockPos at = host.onServer(() -> host.dev().blockPosition());
		// The only reply line expected is the placement, with height 5, at Dev's block position.
		assertEquals(List.of("Placed cherry tree (h=5) at " + at.getX() + " " + at.getY() + " " + at.getZ() + "."),
				type("/bctree spawn cherry 5"));
		// The block two above Dev's feet must no longer be air, which shows the tree stands there.
		assertFalse(host.onServer(() -> host.dev().level().getBlockState(at.above(2)).isAir()));
		// Clearing within 10 must empty that block again.
		reply("/bctree clear 10", "Cleared ");
		assertTrue(host.onServer(() -> host.dev().level().getBlockState(at.above(2)).isAir()));
	}

	@Test
	void bcvfxSavesListsAndDeletesAPreset() {
		says("/bcvfx preset save cmdtest flame 5 1 1 1 0.1", "Saved VFX preset: cmdtest");
		says("/bcvfx preset list", "  cmdtest");
		says("/bcvfx preset load cmdtest", "Loaded VFX preset 'cmdtest': 5x flame");
		says("/bcvfx preset delete cmdtest", "Deleted VFX preset: cmdtest");
		// Loading after the delete must report the preset missing.
		says("/bcvfx preset load cmdtest", "Preset not found: cmdtest");
	}

	@Test
	void bcvfxSpawnsAParticleByTheNamespacedNameItSuggests() {
		// The particle is given by its namespaced name, minecraft:flame.
		reply("/bcvfx spawn minecraft:flame 3", "Spawned 3x minecraft:flame ");
		reply("/bcvfx burst minecraft:flame 4 1", "Burst 4x minecraft:flame ");
	}

	@Test
	void bleachcraftBiomeCancelNeedsARunningSearch() {
		says("/bleachcraft biome cancel", "No biome search is running.");
	}

	@Test
	void bcarenaRaisesThenLowersTheArena() {
		says("/bcarena summon 5", "Raising the arena (5 s).");
		// active is checked by Dev's UUID right after the summon.
		assertTrue(SummonedArena.active(host.dev().getUUID()));
		// Cancelling lowers the arena again so it does not outlast the test.
		says("/bcarena cancel", "Lowering the arena.");
	}

	@Test
	void worldbossarenaSurveysThenPutsTheWorldBack() {
		says("/worldbossarena raise", "Surveying the world boss arena round you.");
		reply("/worldbossarena status", "Arena debug in ");
		says("/worldbossarena release", "Putting the world back.");
		says("/worldbossarena status", "No world boss arena is up.");
	}

	@Test
	void worldbossStartsThenStopsAFight() {
		reply("/worldboss start here", "Raising the world boss arena at ");
		// Any qaStatus other than none is taken here as a fight that is running.
		assertFalse(WorldBossService.qaStatus().equals("none"));
		reply("/worldboss status", "World boss worldboss_");
		says("/worldboss stop", "World boss stopped.");
		// After the stop the status must read none again.
		assertEquals("none", WorldBossService.qaStatus());
	}
}
