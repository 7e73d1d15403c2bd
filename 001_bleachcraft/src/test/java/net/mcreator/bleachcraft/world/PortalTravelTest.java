package net.mcreator.bleachcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.entity.DimensionalPortalEntity;
import net.mcreator.bleachcraft.network.TravelChoicePayload;
import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/**
 * Each race's way between worlds as the player casts it (/senkaimon): the travel menu, his client's pick, the opening
 * (a Senkaimon, a Garganta, the Shadows), and the step into it.
 */
class PortalTravelTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void aShinigamisSenkaimonTakesHimToSoulSociety() {
		travel(player("Gatekeeper", "Shinigami"), 200.5, "soul_society", BleachDimensions.SOUL_SOCIETY);
	}

	@Test
	void aHollowsGargantaTakesHimToHuecoMundo() {
		travel(player("GateHollow", "Hollow"), 400.5, "hueco_mundo", BleachDimensions.HUECO_MUNDO);
	}

	@Test
	void aQuincysShadowsTakeHimToSilbern() {
		travel(player("GateQuincy", "Quincy"), 500.5, "silbern", BleachDimensions.SILBERN);
	}

	@Test
	void aLockedDestinationOpensNothing() {
		ServerPlayer wayfarer = player("Wayfarer", "Shinigami");
		TravelSelectorOpenPayload menu = cast(wayfarer, 300.5, "hueco_mundo");
		assertEquals(1, menu.segments().stream().filter(segment -> segment.id().equals("hueco_mundo")).findFirst().orElseThrow().state(),
				"shown locked");
		host.ticks(20);
		assertTrue(portals(wayfarer).isEmpty());
	}

	private ServerPlayer player(String name, String race) {
		return host.player(name) != null ? host.player(name) : host.join(name, race);
	}

	/** Casts, picks the destination, steps into the opening once it admits him, and waits to arrive. */
	private void travel(ServerPlayer player, double x, String destination, ResourceKey<Level> arrival) {
		String name = player.getGameProfile().name();
		cast(player, x, destination);
		host.awaitTicks(() -> portals(host.player(name)).stream().anyMatch(DimensionalPortalEntity::isEnterable), "nothing opened");
		host.onServer(() -> {
			DimensionalPortalEntity gate = portals(host.player(name)).getFirst();
			host.player(name).teleportTo(host.overworld(), gate.getX(), gate.getY() + 0.2, gate.getZ(), Set.of(),
					host.player(name).getYRot(), 0.0F, false);
		});
		host.awaitTicks(() -> host.player(name).level().dimension().equals(arrival), "the opening did not take " + name + " there");
	}

	/** The player stands in the overworld at x and types /senkaimon; his client answers the menu with the destination. */
	private TravelSelectorOpenPayload cast(ServerPlayer player, double x, String destination) {
		host.onServer(() -> player.teleportTo(host.overworld(), x, -60.0, 200.5, Set.of(), 0.0F, 0.0F, false));
		TravelSelectorOpenPayload before = host.onServer(() -> NetworkRegistry.lastSent(player, TravelSelectorOpenPayload.TYPE));
		host.typeAs(player, "senkaimon");
		TravelSelectorOpenPayload menu = host.onServer(() -> NetworkRegistry.lastSent(player, TravelSelectorOpenPayload.TYPE));
		assertTrue(menu != null && menu != before, "no travel menu");
		NetworkRegistry.receiveFromClient(player, new TravelChoicePayload(menu.token(), destination));
		return menu;
	}

	private List<DimensionalPortalEntity> portals(ServerPlayer player) {
		return host.onServer(() -> player.level().getEntities((Entity) null, player.getBoundingBox().inflate(12.0),
				entity -> entity instanceof DimensionalPortalEntity).stream().map(DimensionalPortalEntity.class::cast).toList());
	}
}
