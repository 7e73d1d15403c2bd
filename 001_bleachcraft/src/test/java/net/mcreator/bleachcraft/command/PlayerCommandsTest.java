/*
 * Types the commands open to every player, as Dev or, where the command must come from another
 * player, as that player, and checks the chat lines and the state they leave. Tests that change
 * Dev save his old values and restore them. The submarine test swaps the ground for water and puts
 * every block back in a finally. The taming test removes both the mount record and the entity it
 * spawned, even when the check fails.
 */
package net.mcreator.bleachcraft.command;

import static net.mcreator.bleachcraft.command.Typing.says;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountSavedData;
import net.mcreator.bleachcraft.entity.bawa.mount.BawaMountService;
import net.mcreator.bleachcraft.network.TravelSelectorOpenPayload;
import net.mcreator.bleachcraft.party.PartyService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The commands any player may type, typed at the console by Dev, and what they do for him. */
class PlayerCommandsTest {
	private final ServerHost host = ServerHost.get();

	@Test
	void noobprotectionTurnsOffOnceBelowTheReikakuCap() {
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(host.dev()));
		double reikaku = vars.Reikaku;
		boolean disabled = vars.NoobProtectionDisabled;
		host.onServer(() -> {
			// Reikaku 0 puts Dev under the cap, and protection must start on for the first disable
			// to be allowed.
			vars.Reikaku = 0.0;
			vars.NoobProtectionDisabled = false;
		});
		says("/noobprotection", "Noob Protection disabled.");
		assertTrue(vars.NoobProtectionDisabled);
		// A second try is refused once protection is already off.
		says("/noobprotection", "DENIED!");
		host.onServer(() -> {
			vars.Reikaku = reikaku;
			vars.NoobProtectionDisabled = disabled;
		});
	}

	@Test
	void senkaimonOpensTheTravelSelectorAndSetsExits() {
		// Resetting cooldowns first leaves Dev out of combat.
		Typing.type("/rcd"); // out of combat, as a cast needs
		// The last payload sent before the command is kept, so assertNotSame can show that a new
		// one was sent.
		TravelSelectorOpenPayload before = host.onServer(() -> NetworkRegistry.lastSent(host.dev(), TravelSelectorOpenPayload.TYPE));
		Typing.type("/senkaimon");
		TravelSelectorOpenPayload opened = host.onServer(() -> NetworkRegistry.lastSent(host.dev(), TravelSelectorOpenPayload.TYPE));
		assertNotSame(before, opened);
		assertTrue(opened.segments().stream().anyMatch(segment -> segment.id().equals("soul_society")), opened.toString());
		BlockPos at = host.onServer(() -> host.dev().blockPosition());
		// The expected reply is built from Dev's dimension id and block position, so it holds
		// wherever Dev stands.
		says("/senkaimon set exit 2", "Set Senkaimon exit 2 in " + host.dev().level().dimension().identifier() + " at " + at.getX() + " "
				+ at.getY() + " " + at.getZ());
	}

	@Test
	void submarineSummonRisesFromOpenWater() {
		ServerLevel level = host.onServer(() -> host.dev().level());
		BlockPos feet = host.onServer(() -> host.dev().blockPosition());
		Map<BlockPos, BlockState> dug = new HashMap<>();
		host.onServer(() -> {
			// Fills the box from 2 to 14 blocks along X, 1 to 4 blocks down and up to 8 blocks
			// either side along Z from Dev's feet, 13 by 4 by 17 blocks, or 884, with water,
			// saving each state first.
			for (BlockPos pos : BlockPos.betweenClosed(feet.offset(2, -4, -8), feet.offset(14, -1, 8))) {
				// immutable is needed because betweenClosed hands out one mutable position that
				// moves each step, so without it every key would be the same moving position.
				dug.put(pos.immutable(), level.getBlockState(pos));
				level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
			}
		});
		try {
			says("/submarine summon", "Submarine summoned. Right-click to pilot; W/S forward/reverse, A/D strafe, Space rise, Ctrl dive, Shift exit.");
			List<SubmarineEntity> subs = host.onServer(() -> level.getEntitiesOfClass(SubmarineEntity.class, host.dev().getBoundingBox().inflate(32.0)));
			assertEquals(1, subs.size());
			host.onServer(() -> subs.forEach(Entity::discard));
		} finally {
			// Restores each saved block state, even if the summon check failed.
			host.onServer(() -> dug.forEach(level::setBlockAndUpdate));
		}
	}

	/** Dev invites Tester, who accepts as he types it himself; both leave again. */
	@Test
	void partyInviteThenAcceptPutsBothInOneParty() {
		ServerPlayer tester = Typing.player("Tester", "Shinigami");
		Typing.type("/party invite Tester");
		// Typed through typeAs as Tester, the invited player.
		host.typeAs(tester, "/party accept");
		assertTrue(host.onServer(() -> PartyService.book().sameParty(host.dev().getUUID(), tester.getUUID())));
		// Both leave, so later party tests start with neither of them in a party.
		Typing.type("/party leave");
		host.typeAs(tester, "/party leave");
	}

	@Test
	void tameBondsTheBawaBawaBesideThePlayerToHisCharacter() {
		ServerPlayer tamer = host.player("Tamer") != null ? host.player("Tamer") : host.join("Tamer", "Shinigami");
		BawaBawaEntity bawa = host.onServer(() -> {
			BawaBawaEntity spawned = BleachEntities.BAWA_BAWA.get().create(tamer.level(), EntitySpawnReason.COMMAND);
			// Placed five blocks east of the tamer.
			spawned.setPos(tamer.getX() + 5, tamer.getY(), tamer.getZ());
			tamer.level().addFreshEntity(spawned);
			return spawned;
		});
		try {
			host.typeAs(tamer, "/tame bawa_bawa");
			// The bawa's mountOwnerPlayerId must equal the tamer's UUID after the command.
			assertEquals(tamer.getUUID(), bawa.mountOwnerPlayerId());
		} finally {
			host.onServer(() -> {
				// Any saved mount record for the tamer is removed along with the entity, so a
				// later run starts with no bond.
				BawaMountService.activeOwner(tamer).ifPresent(BawaMountSavedData.get(tamer.level())::remove);
				bawa.discard();
			});
		}
	}
}
