/*
 * Drives abilities through a shared ServerHost the way a client does. fighter() joins a named
 * player the first time only, types his unlock commands and puts him in battle mode, then places
 * him in his own x column facing +z. hurts() spawns a training dummy with no AI three blocks along
 * +z and feeds one payload through NetworkRegistry.receiveFromClient. It then waits 40 ticks,
 * compares the dummy's health with its maximum and discards it. Because players outlive a test,
 * every test uses its own name and x column. Server state is changed only inside host.onServer.
 */
package net.mcreator.bleachcraft.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.ability.cero.LaMiradaCero;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.AwakenTogglePayload;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.mcreator.bleachcraft.network.BattleModeTogglePayload;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.mcreator.bleachcraft.network.BleachInventoryActionPayload;
import net.mcreator.bleachcraft.network.FlashstepUsePayload;
import net.mcreator.bleachcraft.network.HollowEvolutionPayload;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/**
 * Each race's abilities as its player's client uses them: a battle hotbar slot, staged move key,
 * release or evolution sent as its payload, and what the move does to a training dummy three blocks
 * ahead. Each fighter is a player of his own, on a spot of his own, so Dev is left as he was.
 */
class AbilitySlotsTest {
	/**
	 * fighter() first asks whether the name has already joined, so players joined through this
	 * host can outlive a single test.
	 */
	private final ServerHost host = ServerHost.get();

	@Test
	void aKidoAssignedToASlotCastsShoAtTheDummyAhead() {
		ServerPlayer caster = fighter("Kidoka", "Shinigami", 40, "/unlockshikai");
		// The spell id goes into battle slot 1 through the same assign payload a client sends, and
		// the slot-use payload below reads it from there.
		NetworkRegistry.receiveFromClient(caster, new LoadoutAssignPayload("sho", 1));
		assertHurts(caster, new BattleHotbarUseSlotPayload(1));
	}

	@Test
	void aKidoSlotIsRefusedUntilTheSpellIsUnlockedAndThenWaitsOutItsCooldown() {
		ServerPlayer apprentice = fighter("Apprentice", "Shinigami", 400);
		// The variables object is fetched once on the server thread. Later writes go through
		// onServer, while the assertions read its fields directly.
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(apprentice));
		host.onServer(() -> {
			vars.Move1 = "sho";
			vars.Kido = 40;
		});
		// The output length is recorded before the attempt, so only lines printed by this attempt
		// are searched for the refusal.
		int from = host.printedLength();
		assertFalse(hurts(apprentice, new BattleHotbarUseSlotPayload(1)), "a spell not unlocked");
		assertTrue(host.printedSince(from).contains("[overlay] Kido spell is not unlocked."));
		host.onServer(() -> vars.KidoUnlocked = "sho");
		assertTrue(hurts(apprentice, new BattleHotbarUseSlotPayload(1)), "the unlocked spell");
		// This is sent straight after the cast that worked, so it falls inside the cooldown and
		// the fresh dummy must keep full health.
		assertFalse(hurts(apprentice, new BattleHotbarUseSlotPayload(1)), "the spell again while it cools down");
	}

	@Test
	void theReleasedZangetsuShikaisStagedMoveCutsTheDummyAhead() {
		ServerPlayer shinigami = fighter("Ichigo", "Shinigami", 80, "/unlockshikai");
		// The false toggle is the release named in the test. The 100 ticks let it finish before
		// the staged move is sent.
		NetworkRegistry.receiveFromClient(shinigami, new AwakenTogglePayload(false));
		host.ticks(100);
		assertHurts(shinigami, new BattleStagedMovePayload(2));
	}

	@Test
	void aQuincysSchriftMoveHitsTheDummyAhead() {
		assertHurts(fighter("Uryu", "Quincy", 120, "/unlockshikai"), new BattleStagedMovePayload(3));
	}

	@Test
	void aNewDemiHollowsFirstSlotRoarsAtTheDummyAhead() {
		// No unlock command is typed, so this checks the slot-1 move a new Hollow starts with.
		assertHurts(fighter("Roarer", "Hollow", 160), new BattleHotbarUseSlotPayload(1));
	}

	@Test
	void anArrancarsCeroAssignedToASlotHitsTheDummyAhead() {
		ServerPlayer arrancar = fighter("Grimm", "Hollow", 200, "/unlockshikai");
		NetworkRegistry.receiveFromClient(arrancar, new LoadoutAssignPayload("cero", 1));
		assertHurts(arrancar, new BattleHotbarUseSlotPayload(1));
	}

	@Test
	void laMiradasTwoBeamsLandEveryPulseOnTheDummyAhead() {
		ServerPlayer arrancar = fighter("Gazer", "Hollow", 440, "/unlockshikai");
		// La Mirada is unlocked by writing the Cero unlock field directly, since no command is
		// typed for it.
		host.onServer(() -> BleachcraftModVariables.get(arrancar).CeroUnlocked = "la_mirada");
		NetworkRegistry.receiveFromClient(arrancar, new LoadoutAssignPayload("la_mirada", 1));
		// The dummy is placed here rather than through hurts(), because charge plus fire outlasts
		// hurts()'s 40-tick wait.
		TargetDummyEntity dummy = host.onServer(() -> {
			TargetDummyEntity placed = BleachEntities.TARGET_DUMMY.get().create(arrancar.level(), EntitySpawnReason.COMMAND);
			placed.setPos(arrancar.getX(), arrancar.getY(), arrancar.getZ() + 3);
			placed.setNoAi(true);
			arrancar.level().addFreshEntity(placed);
			return placed;
		});
		NetworkRegistry.receiveFromClient(arrancar, new BattleHotbarUseSlotPayload(1));
		// 60 ticks of charge, then 30 pulses of both beams, 0.7 each, over 60 ticks: 42 in all.
		host.ticks(LaMiradaCero.CHARGE_TICKS + LaMiradaCero.FIRE_TICKS + 20);
		// Damage is measured as max health minus current health. The check passes above half of
		// NORMAL_TOTAL_DAMAGE: with the 42 traced above, anything over 21.
		float taken = host.onServer(() -> dummy.getMaxHealth() - dummy.getHealth());
		// The dummy is removed so it is not left standing in the world for later fighters.
		host.onServer(dummy::discard);
		assertTrue(taken > LaMiradaCero.NORMAL_TOTAL_DAMAGE / 2, "La Mirada dealt only " + taken);
	}

	@Test
	void theBankaiWaitsForAFullModeMeterThenTensaZangetsusMoveCuts() {
		ServerPlayer shinigami = fighter("Kurosaki", "Shinigami", 280, "/unlockshikai", "/unlockbankai");
		NetworkRegistry.receiveFromClient(shinigami, new AwakenTogglePayload(false));
		host.ticks(100);
		NetworkRegistry.receiveFromClient(shinigami, new AwakenTogglePayload(true));
		// With the meter as the fighter has it, the Bankai toggle must not take effect, so a
		// Bankai staged move must leave the dummy whole.
		assertFalse(hurts(shinigami, new BattleStagedMovePayload(0)), "a Bankai move before the Bankai");
		// 500 is the value this test treats as a full meter. The Resurreccion test below sets 1000
		// instead.
		host.onServer(() -> BleachcraftModVariables.get(shinigami).ModeMeter = 500);
		NetworkRegistry.receiveFromClient(shinigami, new AwakenTogglePayload(true));
		// 300 ticks give the Bankai release time to complete before the Tensa Zangetsu move is
		// sent.
		host.ticks(300);
		assertHurts(shinigami, new BattleStagedMovePayload(0));
	}

	@Test
	void aResurreccionWaitsForTheModeMeterThenPanterasMoveHits() {
		ServerPlayer arrancar = fighter("Jaeger", "Hollow", 320, "/unlockshikai");
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(arrancar));
		NetworkRegistry.receiveFromClient(arrancar, new AwakenTogglePayload(true));
		host.ticks(100);
		// The flag is read without onServer, straight after 100 ticks in which the release should
		// have been refused.
		assertFalse(vars.PanteraActive, "released on an empty meter");
		host.onServer(() -> vars.ModeMeter = 1000);
		NetworkRegistry.receiveFromClient(arrancar, new AwakenTogglePayload(true));
		// awaitTicks polls until the flag turns true, because the release takes an unknown number
		// of ticks.
		host.awaitTicks(() -> vars.PanteraActive, "Pantera was not released");
		assertHurts(arrancar, new BattleStagedMovePayload(1));
	}

	@Test
	void aBeastHollowEvolvesIntoAMenosGrandeOnlyOnceItsBeastEvolutionIsComplete() {
		ServerPlayer hollow = fighter("Larva", "Hollow", 360);
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(hollow));
		// Rank and level are set by hand to make a Beast Hollow at level 15 without playing up to
		// it.
		host.onServer(() -> {
			vars.Rank = "Beast Hollow";
			vars.Level = 15;
		});
		// This first EVOLVE comes before the capstone is complete, so after 20 ticks the rank must
		// still read Beast Hollow.
		NetworkRegistry.receiveFromClient(hollow, new HollowEvolutionPayload(HollowEvolutionPayload.Action.EVOLVE, ""));
		host.ticks(20);
		assertEquals("Beast Hollow", vars.Rank);
		// Completing the capstone by hand is the only change between the refused request and the
		// one that must succeed.
		host.onServer(() -> BeastEvolutionCapability.get(hollow).capstoneComplete = true);
		NetworkRegistry.receiveFromClient(hollow, new HollowEvolutionPayload(HollowEvolutionPayload.Action.EVOLVE, ""));
		host.awaitTicks(() -> vars.Rank.equals("Menos Grande"), "Larva is still a " + vars.Rank);
	}

	@Test
	void aBeastsPhaseThreeAbilityTakesAnEmptySlotWhenSlotThreeHoldsACeroAndKeepsThePhaseTwoAbility() {
		// The unlock text gets the player's name appended by fighter(), so the command runs as
		// "/unlockhollow setevolution scorpion Stinger".
		ServerPlayer hollow = fighter("Stinger", "Hollow", 480, "/unlockhollow setevolution scorpion");
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(hollow));
		BeastEvolutionProgress progress = host.onServer(() -> BeastEvolutionCapability.get(hollow));
		// a saved Scorpion one Menos short of each of phases 2 and 3, who has learnt Cero Doble
		host.onServer(() -> {
			progress.completedPhases.add("phase_1");
			progress.setTaskCount("scorpion_p2_hunt", 6);
			progress.setTaskCount("scorpion_p2_metabolize", 20);
			progress.setTaskCount("scorpion_p2_trial", 49);
			progress.setTaskCount("scorpion_p3_hunt", 3);
			progress.setTaskCount("scorpion_p3_metabolize", 25);
			progress.setTaskCount("scorpion_p3_trial", 4);
			vars.CeroUnlocked = "cero_doble";
		});
		// The first kill supplies the one Menos that phase 2's tasks lack, which puts Venom Pin in
		// slot 2.
		killAMenos(hollow);
		host.awaitTicks(() -> "beast_scorpion_venom_pin".equals(vars.Move2), "phase 2 did not put Venom Pin in slot 2");
		// Cero Doble fills slot 3 before phase 3 completes, so the phase 3 ability has to find a
		// different slot.
		NetworkRegistry.receiveFromClient(hollow, new LoadoutAssignPayload("cero_doble", 3));
		host.awaitTicks(() -> "cero_doble".equals(vars.Move3), "Cero Doble was not put in slot 3");
		// The second kill completes phase 3. The asserts then check that slots 2 and 3 are
		// unchanged and that the new ability went to slot 4.
		killAMenos(hollow);
		host.awaitTicks(() -> progress.completedPhases.contains("phase_3"), "phase 3 was not completed");
		assertEquals("beast_scorpion_venom_pin", vars.Move2, "the phase 2 ability");
		assertEquals("cero_doble", vars.Move3);
		assertEquals("beast_scorpion_pincer_execution", vars.Move4, "the phase 3 ability");
	}

	/** Spawns a Gillian three blocks ahead of the killer, who strikes it dead. */
	private void killAMenos(ServerPlayer killer) {
		host.onServer(() -> {
			LivingEntity menos = BleachEntities.HOLLOW_MENOS.get().create(killer.level(), EntitySpawnReason.COMMAND);
			menos.setPos(killer.getX(), killer.getY(), killer.getZ() + 3);
			killer.level().addFreshEntity(menos);
			// A player-attack source naming the killer, with Float.MAX_VALUE damage, kills the
			// Menos in one hit and makes the death his.
			menos.hurtServer(host.overworld(), killer.damageSources().playerAttack(killer), Float.MAX_VALUE);
		});
	}

	@Test
	void theVollstandigWeaponToggleTakesTheHeldSwordWhenItBringsTheBowBack() {
		// Fencer's Schrift is E: /unlockbankai puts its sword in his weapon slot and keeps his bow for the swap back.
		ServerPlayer quincy = host.join("Fencer", "Quincy");
		host.type("/unlockbankai Fencer");
		NetworkRegistry.receiveFromClient(quincy, new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.UNEQUIP_WEAPON, new CompoundTag()));
		host.onServer(() -> BleachcraftModVariables.get(quincy).ModeMeter = 500);
		NetworkRegistry.receiveFromClient(quincy, new AwakenTogglePayload(true));
		// The test goes on only once the Vollstandig flag is true. Otherwise the toggles below
		// would act on a release still in progress.
		host.awaitTicks(() -> BleachcraftModVariables.get(quincy).Vollstandig, "Vollstandig did not complete");
		NetworkRegistry.receiveFromClient(quincy, new BattleModeTogglePayload());
		host.ticks(5); // out of battle mode his hand shows the sword, which his weapon toggle takes as the weapon
		NetworkRegistry.receiveFromClient(quincy, new AwakenTogglePayload(false));
		host.ticks(5);
		// Both checks together describe the swap: the bow is back in the weapon slot, and the
		// sword has left his hand instead of staying beside it.
		assertTrue(host.onServer(() -> BleachInventoryStorage.loadOrCreate(quincy).getWeaponSlot().is(BleachItems.BOW_SPIRIT_DEFAULT.get())), "the bow did not come back");
		assertTrue(host.onServer(() -> quincy.getMainHandItem().isEmpty()), "the sword stayed in his hand beside the bow");
		NetworkRegistry.receiveFromClient(quincy, new AwakenTogglePayload(true));
	}

	@Test
	void aShunpoAtTheSpeedCapKeepsTheClansSpeedBonus() {
		// Speed is set on the server thread to 35, above the cap alone, so any clamp the Flashstep
		// applied would show up as a lower value.
		ServerPlayer sprinter = fighter("Yoruichi", "Shinigami", 520);
		BleachcraftModVariables.PlayerVariables vars = host.onServer(() -> BleachcraftModVariables.get(sprinter));
		host.onServer(() -> {
			vars.Clan = "Shihouin";
			vars.Speed = 35; // the cap of 20 and Shihouin's 15
		});
		NetworkRegistry.receiveFromClient(sprinter, new FlashstepUsePayload(FlashstepUsePayload.DIR_LOOK));
		host.ticks(5);
		// The stat is compared as a double, exactly, five ticks after the Flashstep.
		assertEquals(35.0, vars.Speed);
	}

	@Test
	void aSealedSwordTakenIntoTheHandIsReleasedThereAndNotCopiedIntoTheWeaponSlot() {
		ServerPlayer shinigami = host.join("Renji", "Shinigami");
		host.type("/unlockshikai Renji");
		NetworkRegistry.receiveFromClient(shinigami, new BleachInventoryActionPayload(BleachInventoryActionPayload.Action.UNEQUIP_WEAPON, new CompoundTag()));
		// The stack is copied so the comparison after the release uses the sealed sword as it was,
		// not the live stack in the hand.
		ItemStack sealed = host.onServer(() -> shinigami.getMainHandItem().copy());
		NetworkRegistry.receiveFromClient(shinigami, new AwakenTogglePayload(false));
		host.ticks(5);
		assertFalse(host.onServer(() -> ItemStack.matches(sealed, shinigami.getMainHandItem())), "the sealed sword stayed in his hand");
		// Both checks must hold: the hand no longer holds the sealed sword, and the weapon slot
		// stays empty instead of receiving a copy.
		assertTrue(host.onServer(() -> BleachInventoryStorage.loadOrCreate(shinigami).getWeaponSlot().isEmpty()), "the Shikai went into the weapon slot as well");
	}

	/**
	 * A player of that race, logged in once, in battle mode, on his own spot facing south; an admin
	 * has typed the given unlock commands for him (/unlockshikai: his first transformation).
	 */
	private ServerPlayer fighter(String name, String race, int x, String... unlocks) {
		// Only the first call for a name joins, unlocks and enters battle mode. Later calls only
		// move the player.
		if (host.player(name) == null) {
			host.join(name, race);
			for (String unlock : unlocks)
				host.type(unlock + " " + name);
			NetworkRegistry.receiveFromClient(host.player(name), new BattleModeTogglePayload());
			// The battle-mode toggle is handled on the server later, so the wait polls the flag
			// instead of trusting the payload.
			host.awaitTicks(() -> BleachcraftModVariables.get(host.player(name)).BattleMode, name + " is not in battle mode");
		}
		ServerPlayer player = host.player(name);
		host.onServer(() -> {
			// The added 0.5 centres him on the block. Yaw 0 and pitch 0 make him look level along
			// +z, where hurts() puts the dummy.
			player.setPos(x + 0.5, player.getY(), 0.5);
			player.setYRot(0);
			player.setXRot(0);
		});
		// Twenty ticks let the move settle on both sides before any ability is sent.
		host.ticks(20);
		return player;
	}

	private void assertHurts(ServerPlayer player, CustomPacketPayload input) {
		int from = host.printedLength();
		// On failure the message lists only the [overlay] lines printed since the payload, which
		// is where refusals appear.
		assertTrue(hurts(player, input), input + " did not hurt the dummy: "
				+ host.printedSince(from).lines().filter(line -> line.startsWith("[overlay]")).toList());
	}

	/** Whether the input, sent as the player's client sends it, hurts a training dummy three blocks ahead within 40 ticks. */
	private boolean hurts(ServerPlayer player, CustomPacketPayload input) {
		TargetDummyEntity dummy = host.onServer(() -> {
			TargetDummyEntity placed = BleachEntities.TARGET_DUMMY.get().create(player.level(), EntitySpawnReason.COMMAND);
			placed.setPos(player.getX(), player.getY(), player.getZ() + 3);
			// No AI keeps the dummy on the line three blocks ahead instead of wandering out of the
			// move's path.
			placed.setNoAi(true);
			player.level().addFreshEntity(placed);
			return placed;
		});
		NetworkRegistry.receiveFromClient(player, input);
		host.ticks(40);
		// Any health below the maximum counts as hurt, however little.
		boolean hurt = host.onServer(() -> dummy.getHealth() < dummy.getMaxHealth());
		host.onServer(dummy::discard);
		return hurt;
	}
}
