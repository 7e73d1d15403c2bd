/*
 * Checks the carried souls of the player Mortal on the shared server. A level-up request made away
 * from a Soulweaver must print a refusal and change nothing. A death must leave a souls pickup
 * near the body holding part of the carried souls, tell the client how many, and give them back
 * when the respawned player stands on it.
 */
package net.mcreator.bleachcraft.souls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** A player's carried Souls in the running server: through his death, and spent on a level. */
class SoulsDeathTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void aLevelBoughtAwayFromTheSoulweaverIsRefusedAndCostsNothing() {
		ServerPlayer buyer = mortal();
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(buyer));
		host.onServer(() -> vars.CarriedSouls += 100_000);
		long souls = vars.CarriedSouls;
		double level = vars.Level;
		int from = host.printedLength();
		NetworkRegistry.receiveFromClient(buyer, new SoulsLevelUpPayload("zanjutsu"));
		host.ticks(5);
		assertTrue(host.printedSince(from).contains("[overlay] Souls can only be converted by a Soulweaver"));
		assertEquals(souls, vars.CarriedSouls);
		assertEquals(level, vars.Level);
	}

	@Test
	void aDeathLeavesAShareOfTheCarriedSoulsWhereTheBodyFellAndTheOwnerTakesThemBack() {
		ServerPlayer mortal = mortal();
		// The spot is a block center at x -40.5, z 0.5, and the pickup is searched for within 3
		// blocks of it.
		Vec3 fell = new Vec3(-40.5, mortal.getY(), 0.5);
		host.onServer(() -> mortal.setPos(fell));
		host.ticks(5);
		long carried = host.onServer(() -> {
			BleachcraftModVariables.get(mortal).CarriedSouls += 1000;
			long before = BleachcraftModVariables.get(mortal).CarriedSouls;
			// Float.MAX_VALUE damage kills whatever his health, and the total is read before the
			// hit, 1 000 souls higher than before.
			mortal.hurtServer(host.overworld(), mortal.damageSources().generic(), Float.MAX_VALUE);
			return before;
		});
		// A respawn replaces the ServerPlayer, so the wait ends when the name resolves to a new
		// object.
		host.awaitTicks(() -> host.player("Mortal") != mortal, "Mortal did not respawn");
		ServerPlayer back = host.player("Mortal");
		SoulsPickupEntity remnant = host.onServer(() -> back.level().getEntitiesOfClass(SoulsPickupEntity.class, new AABB(fell, fell).inflate(3)).getFirst());
		long dropped = remnant.amount();
		assertTrue(dropped > 0 && dropped <= carried, "dropped " + dropped + " of " + carried);
		long kept = host.onServer(() -> BleachcraftModVariables.get(back).CarriedSouls);
		// The dropped amount leaves the carried total: with carried c and a pickup of d, c - d
		// remain.
		assertEquals(carried - dropped, kept);
		assertEquals(dropped, NetworkRegistry.lastSent(back, SoulsDeathPayload.TYPE).dropped());

		host.onServer(() -> back.setPos(remnant.position()));
		// Standing on the pickup must bring the total back to kept plus dropped.
		host.awaitTicks(() -> BleachcraftModVariables.get(back).CarriedSouls == kept + dropped, "Mortal did not take his remnant back");
	}

	private ServerPlayer mortal() {
		return host.player("Mortal") != null ? host.player("Mortal") : host.join("Mortal", "Shinigami");
	}
}
