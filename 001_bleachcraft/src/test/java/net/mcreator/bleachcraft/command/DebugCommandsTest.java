/*
 * Types the debug commands as Dev and checks their effect on his Mode meter and on the entities
 * and telegraphs around him. Entities are found by class within 24 blocks of Dev. Tests that spawn
 * something remove it again, and the meter tests put back the value they found.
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
import net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** The debug commands, typed at the console by Dev, and what they change in the world. */
class DebugCommandsTest {
	private final ServerHost host = ServerHost.get();

	private <T extends Entity> List<T> near(Class<T> kind) {
		// Inflating Dev's bounding box by 24 blocks on each side gives the search area for spawned
		// dummies and hollows.
		return host.onServer(() -> host.dev().level().getEntitiesOfClass(kind, host.dev().getBoundingBox().inflate(24.0)));
	}

	@Test
	void bankaihealFillsTheModeMeter() {
		double meter = modeMeter();
		// The meter is emptied first, so reaching 500 shows that bankaiheal filled it.
		host.onServer(() -> BleachcraftModVariables.get(host.dev()).ModeMeter = 0.0);
		reply("/bankaiheal", "Set your Mode meter to 500");
		assertEquals(500.0, modeMeter());
		host.onServer(() -> BleachcraftModVariables.get(host.dev()).ModeMeter = meter);
	}

	@Test
	void bankaiMeterFillsTheModeMeterToItsFloor() {
		double meter = modeMeter();
		// Starting from 123, below the floor, the meter must end at 500.
		host.onServer(() -> BleachcraftModVariables.get(host.dev()).ModeMeter = 123.0);
		says("/bankai meter", "Bankai meter: 500");
		assertEquals(500.0, modeMeter());
		host.onServer(() -> BleachcraftModVariables.get(host.dev()).ModeMeter = meter);
	}

	private double modeMeter() {
		return host.onServer(() -> BleachcraftModVariables.get(host.dev()).ModeMeter);
	}

	@Test
	void spawndummySpawnsThenDespawnsADummy() {
		// Clears any dummy within 64 blocks first, so exactly one is counted after spawning.
		type("/spawndummy despawn 64");
		says("/spawndummy armor_light", "Spawned target dummy: armor_light");
		List<TargetDummyEntity> dummies = near(TargetDummyEntity.class);
		assertEquals(1, dummies.size());
		assertEquals("armor_light", dummies.getFirst().getDummyType().getId());
		says("/spawndummy despawn", "Despawned nearest target dummy.");
		assertTrue(near(TargetDummyEntity.class).isEmpty());
	}

	@Test
	void spawnhollowSpawnsTheTiersHollow() {
		List<Mob> before = near(Mob.class);
		says("/spawnhollow Menos", "Spawned Hollow: Menos (Gillian)");
		// Only mobs absent from the earlier list count, so other mobs nearby do not change the
		// result.
		List<Mob> spawned = near(Mob.class).stream().filter(mob -> !before.contains(mob)).toList();
		assertEquals(1, spawned.size());
		host.onServer(() -> spawned.forEach(Entity::discard));
	}

	@Test
	void bctelegraphShowsThenCancelsATelegraph() {
		String shown = reply("/bctelegraph ring 6 10 5", "Telegraph #");
		assertTrue(shown.matches("Telegraph #\\d+: ring 6\\.0, red, hit in 10 ticks, held 5\\."), shown);
		// For a reply such as "Telegraph #12: ring ...", the id is the text between # and the
		// colon, here 12.
		long id = Long.parseLong(shown.substring(shown.indexOf('#') + 1, shown.indexOf(':')));
		assertTrue(GroundTelegraph.isLive(id));
		says("/bctelegraph cancel", "Telegraph #" + id + " cancelled.");
		// Two ticks pass before the check, giving the cancel time to take the telegraph down.
		host.ticks(2);
		assertFalse(GroundTelegraph.isLive(id));
	}

	@Test
	void performanceReportsTheTickRate() {
		List<String> report = type("/performance tps");
		// The report passes when it holds the heading line and any line starting with two spaces
		// and then TPS:.
		assertTrue(report.contains("=== TPS Statistics ===") && report.stream().anyMatch(line -> line.startsWith("  TPS: ")), report.toString());
	}
}
