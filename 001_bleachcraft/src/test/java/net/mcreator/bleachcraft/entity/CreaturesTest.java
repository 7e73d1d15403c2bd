/*
 * Runs creature checks on the live server. Each entity type in the bleachcraft namespace is
 * created next to a player sent to Hueco Mundo and ticked by hand. A target dummy takes more
 * player damage in total than its cap. A dying Bawa Bawa is saved and loaded to compare its
 * animation time. The entities added are discarded afterwards.
 */
package net.mcreator.bleachcraft.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

/** The mod's creatures (hollows, bosses, animals and the rest) in the running server's Hueco Mundo. */
class CreaturesTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void everyEntityTypeOfTheModSpawnsBesideAPlayerInHuecoMundoAndTicks() {
		// Hunter joins only if absent, so the test can run again in the same server.
		if (host.player("Hunter") == null)
			host.join("Hunter", "Shinigami");
		host.type("/bcdim tp Hunter hueco_mundo");
		host.onServer(() -> {
			ServerPlayer hunter = host.player("Hunter");
			assertEquals(BleachDimensions.HUECO_MUNDO, hunter.level().dimension());
			// Walks the whole entity registry and skips any type outside the mod's namespace.
			for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
				Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
				if (!id.getNamespace().equals("bleachcraft"))
					continue;
				// A null from create fails with the type's id as the message.
				Entity entity = type.create(hunter.level(), EntitySpawnReason.COMMAND);
				assertNotNull(entity, id.toString());
				// Six blocks off on both x and z, beside the player rather than inside him.
				entity.setPos(hunter.getX() + 6, hunter.getY(), hunter.getZ() + 6);
				try {
					hunter.level().addFreshEntity(entity);
					// Forty ticks are called directly on the server thread, on top of the server's
					// own ticking.
					for (int tick = 0; tick < 40; tick++)
						entity.tick();
				} catch (RuntimeException | Error failure) {
					// Both runtime exceptions and errors are wrapped, so the failure names the
					// type that broke.
					throw new AssertionError(id + " failed to spawn or tick", failure);
				}
				entity.discard();
			}
		});
		host.ticks(5);
	}

	@Test
	void aTrainingDummyStillStandsAfterAPlayersHitsAddUpToMoreThanTheMaxHealthCap() {
		ServerLevel level = host.overworld();
		// Trainee is reused if already joined, otherwise joined fresh.
		ServerPlayer trainee = host.player("Trainee") != null ? host.player("Trainee") : host.join("Trainee", "Shinigami");
		TargetDummyEntity dummy = host.onServer(() -> {
			TargetDummyEntity placed = BleachEntities.TARGET_DUMMY.get().create(level, EntitySpawnReason.COMMAND);
			// Forty blocks along x from Dev, on the side away from the Bawa Bawa test's spot.
			placed.setPos(host.dev().getX() - 40, host.dev().getY(), host.dev().getZ());
			level.addFreshEntity(placed);
			return placed;
		});
		try {
			// four hits of 300, each after the last one's invulnerable ticks: 1200 in all, over the cap of 1024
			for (int hit = 0; hit < 4; hit++) {
				host.onServer(() -> dummy.hurtServer(level, trainee.damageSources().playerAttack(trainee), 300.0F));
				host.ticks(11);
			}
			// The dummy must still be alive once the four hits total 1200.
			assertTrue(host.onServer(dummy::isAlive), "the dummy died");
		} finally {
			host.onServer(dummy::discard);
		}
	}

	@Test
	void aDyingBawaBawaSavedAndLoadedAgainResumesItsDeathClipWhereItWas() {
		ServerLevel level = host.overworld();
		BawaBawaEntity dying = host.onServer(() -> {
			BawaBawaEntity bawa = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.COMMAND);
			bawa.setPos(host.dev().getX() + 40, host.dev().getY(), host.dev().getZ());
			level.addFreshEntity(bawa);
			// Ten thousand generic-kill damage starts the death on the spot.
			bawa.hurtServer(level, bawa.damageSources().genericKill(), 10_000.0F);
			return bawa;
		});
		try {
			// Waits until the death has run at least 20 ticks, so there is clip progress to save.
			host.awaitTicks(() -> dying.deathTime >= 20, "the Bawa Bawa did not die");
			host.onServer(() -> {
				// Problems during save and load go to a reporter that drops them; registry access
				// is needed to write and read the entity.
				TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
				dying.saveWithoutId(saved);
				BawaBawaEntity loaded = BleachEntities.BAWA_BAWA.get().create(level, EntitySpawnReason.LOAD);
				loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
				// Once the clip is a second or more in, the loaded copy must report the same time
				// within a millionth of a second.
				assertTrue(dying.animationSeconds(0.0F) >= 1.0);
				assertEquals(dying.animationSeconds(0.0F), loaded.animationSeconds(0.0F), 1.0E-6);
			});
		} finally {
			host.onServer(dying::discard);
		}
	}
}
