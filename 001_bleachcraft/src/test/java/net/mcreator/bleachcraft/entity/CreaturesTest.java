package net.mcreator.bleachcraft.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** The mod's creatures (hollows, bosses, animals and the rest) in the running server's Hueco Mundo. */
class CreaturesTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void everyEntityTypeOfTheModSpawnsBesideAPlayerInHuecoMundoAndTicks() {
		if (host.player("Hunter") == null)
			host.join("Hunter", "Shinigami");
		host.type("/bcdim tp Hunter hueco_mundo");
		host.onServer(() -> {
			ServerPlayer hunter = host.player("Hunter");
			assertEquals(BleachDimensions.HUECO_MUNDO, hunter.level().dimension());
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
				Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
				if (!id.getNamespace().equals("bleachcraft"))
					continue;
				Entity entity = type.create(hunter.level(), EntitySpawnReason.COMMAND);
				assertNotNull(entity, id.toString());
				entity.setPos(hunter.getX() + 6, hunter.getY(), hunter.getZ() + 6);
				try {
					hunter.level().addFreshEntity(entity);
					for (int tick = 0; tick < 40; tick++)
						entity.tick();
				} catch (RuntimeException | Error failure) {
					throw new AssertionError(id + " failed to spawn or tick", failure);
				}
				entity.discard();
			}
		});
		host.ticks(5);
	}
}
