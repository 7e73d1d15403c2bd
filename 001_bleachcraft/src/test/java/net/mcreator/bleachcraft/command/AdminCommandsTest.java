/*
 * Checks each admin command by typing it at the console as Dev, then reading the chat lines sent
 * back and the player variables afterwards. Commands that change a character for good act on
 * Tester or on a player joined for that one test, so Dev's own state is left as found. Where a
 * test does touch shared state, such as Dev's clan or the merchant day shift, it types the command
 * again to put the old value back. Tester's variables are fetched through vars(), which looks him
 * up by name on every call.
 */
package net.mcreator.bleachcraft.command;

import static net.mcreator.bleachcraft.command.Typing.reply;
import static net.mcreator.bleachcraft.command.Typing.says;
import static net.mcreator.bleachcraft.command.Typing.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.merchant.MerchantService;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.arcs.inner.ArrancarInnerWorlds;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The admin commands, typed at the console by Dev (the server's owner) for another Shinigami, and what they change. */
class AdminCommandsTest {
	private final ServerHost host = ServerHost.get();
	/**
	 * Made through Typing.player, which reuses a Tester already logged in rather than joining a
	 * second one.
	 */
	private final ServerPlayer tester = Typing.player("Tester", "Shinigami");

	private BleachcraftModVariables.PlayerVariables vars() {
		// Looks Tester up by name on each call instead of using the tester field, and returns the
		// variables object kept for him.
		return host.onServer(() -> BleachcraftModVariables.get(host.player("Tester")));
	}

	@Test
	void setlevelSetsTheLevel() {
		says("/setlevel 7 Tester", "Tester is now level 7");
		assertEquals(7.0, vars().Level);
	}

	@Test
	void setlevelRefusesAnUnknownPlayerAndALevelOutOfBounds() {
		// Sets a known level of 7 first, so the later checks can show that the refused commands
		// left it unchanged.
		type("/setlevel 7 Tester");
		// Dev's level is read before the refused commands, so the test can check that neither of
		// them changed the typist's own level instead.
		double devs = host.onServer(() -> BleachcraftModVariables.get(host.dev()).Level);
		says("/setlevel 5 Nobody", "No player was found");
		// Level 0 lies outside the accepted range, so Tester keeps 7.
		type("/setlevel 0 Tester");
		assertEquals(7.0, vars().Level);
		assertEquals(devs, host.onServer(() -> BleachcraftModVariables.get(host.dev()).Level));
	}

	/** A player who is not an operator (permission level 0): the admin trees are hidden from him, the players' trees are not. */
	@Test
	void aLevelZeroPlayerIsRefusedTheAdminCommandsButNotThePlayersOnes() {
		ServerPlayer plain = Typing.player("Plain", "Shinigami");
		// The same variables object is read again after the commands, so each assertion sees the
		// state they left.
		BleachcraftModVariables.PlayerVariables his = host.onServer(() -> BleachcraftModVariables.get(plain));
		double level = his.Level;
		// Typed by Plain himself without a target, so if the admin commands were allowed they
		// would change his own level.
		host.typeAs(plain, "/setlevel 50");
		host.typeAs(plain, "/unlockall");
		assertEquals(level, his.Level);
		// Protection is set back on first, so the true read afterwards shows that the player
		// command ran for a level-zero player.
		host.onServer(() -> his.NoobProtectionDisabled = false);
		host.typeAs(plain, "/noobprotection");
		assertTrue(his.NoobProtectionDisabled);
	}

	@Test
	void unknownNamesAreRefusedWithTheChoices() {
		// The reply lists every accepted stat name, so adding a stat means updating this expected
		// text.
		says("/setstat bogus Tester 4", "Unknown stat 'bogus'. Use: reiryoku, currentreiryoku, defense, zanjutsu, speed, kido, kendostat, "
				+ "kidostat, spiritualpressure, reikaku");
		says("/setclan Nope", "Unknown clan: \"Nope\". Try tab-complete for valid names.");
		says("/setrerolls bogus 3", "Unknown reroll kind: bogus. Use one of clan, character_customization, element, color, "
				+ "zanpakuto_customization, spirit_weapon.");
		says("/spawnhollow Bogus", "Invalid hollow tier. Use Demi, Menos, Adjuchas, VastoLorde, or BossDemon.");
	}

	@Test
	void setstatSetsTheNamedStat() {
		// Two lines are expected: one for Dev as the typist, and one telling Tester who changed
		// his stat.
		says("/setstat speed Tester 4", "Set Speed for Tester to 4", "Speed set to 4 by Dev");
		assertEquals(4.0, vars().Speed);
	}

	@Test
	void setsoulsAndAddsoulsSetThenAdd() {
		type("/setsouls Tester 100");
		// From the 100 set just before, adding 50 gives 150, the figure both the reply and the
		// Souls count must show.
		says("/addsouls Tester 50", "Tester now carries 150 souls");
		assertEquals(150L, (long) host.onServer(() -> Souls.get(tester)));
	}

	@Test
	void setsquadPutsThePlayerInADivision() {
		// The first line goes to the changed player, the second, with a player count, to the
		// typist.
		says("/setsquad Tester 3", "You now serve in the 3rd Division.", "Set squad 3 for 1 player(s).");
		assertEquals(3, vars().Squad);
	}

	/** Dev's own clan, set back afterwards. */
	@Test
	void setclanSetsTheClanByAnyCase() {
		// Dev's clan is read first and typed back at the end, since the untargeted form changes
		// the typist's own clan.
		String clan = host.onServer(() -> BleachcraftModVariables.get(host.dev()).Clan);
		// Lower-case input is matched and reported under its capitalised name, Kuchiki.
		says("/setclan kuchiki", "Set Dev's clan to Kuchiki");
		assertEquals("Kuchiki", host.onServer(() -> BleachcraftModVariables.get(host.dev()).Clan));
		type("/setclan " + clan);
	}

	/** The targeted form: the name before the clan is the player whose clan is set, not part of the clan's name. */
	@Test
	void setclanSetsTheNamedPlayersClan() {
		says("/setclan Tester kuchiki", "Set Tester's clan to Kuchiki");
		assertEquals("Kuchiki", vars().Clan);
	}

	@Test
	void reiatsuPresetChangesTheProfileShown() {
		type("/reiatsu player Tester preset default");
		// Resetting to default first means the comparison does not depend on what earlier runs
		// left; the whole reply line is kept and compared as a string.
		String before = reply("/reiatsu player Tester show", "Tester's Reiatsu: ");
		says("/reiatsu player Tester preset fierce", "Updated Tester's Reiatsu preset fierce.");
		assertNotEquals(before, reply("/reiatsu player Tester show", "Tester's Reiatsu: "));
	}

	@Test
	void setgearEquipsThenRemovesGear() {
		says("/setgear Tester askin", "Equipped askin gear on Tester");
		assertTrue(gear().contains("askin"), gear());
		says("/setgear Tester none", "Removed gear from Tester");
		assertTrue(gear().isEmpty(), gear());
	}

	private String gear() {
		// Joins the gear slot values with commas, so an empty string means no slot holds anything.
		return host.onServer(() -> String.join(",", BleachInventoryService.getData(tester).getGearSlots().values()));
	}

	@Test
	void setgeardamageTearsTheEquippedGear() {
		type("/setgear Tester askin");
		// The reply is matched only up to askin_, leaving the rest of the stage key open.
		reply("/setgeardamage Tester 2", "Set gear damage stage of Tester to 2 [askin_");
		assertTrue(vars().GearDamageStages.contains("askin"), vars().GearDamageStages);
	}

	@Test
	void setzanpakutobaseSetsTheSealedBase() {
		says("/setzanpakutobase zangetsu shikai Tester", "Tester: Set Shikai Zanpakuto base to Zangetsu.");
	}

	@Test
	void bcadminGivesVirtualItems() {
		// Counted before and after, so the check holds whatever clan rerolls Tester already had.
		int before = host.onServer(() -> BleachInventoryService.getVirtualItemCount(tester, "clan_reroll"));
		type("/bcadmin inventory givevirtual Tester clan_reroll 2");
		assertEquals(before + 2, (int) host.onServer(() -> BleachInventoryService.getVirtualItemCount(tester, "clan_reroll")));
	}

	@Test
	void setrerollsSetsTheRerollCount() {
		says("/setrerolls element 3 Tester", "Tester: Set item:element_reroll to 3.");
		// The stored key carries the item: prefix, while the command takes the bare kind, element.
		assertEquals(3, (int) host.onServer(() -> BleachInventoryService.getVirtualItemCount(tester, "item:element_reroll")));
	}

	/** On a player of his own, since everything stays unlocked for him. */
	@Test
	void unlockallUnlocksTheRacesRanksAndStats() {
		ServerPlayer unlocked = Typing.player("Unlocked", "Shinigami");
		says("/unlockall Unlocked", "Unlocked everything for 1 player(s).");
		// A level above 50 is the sign used here that everything was unlocked.
		assertTrue(host.onServer(() -> BleachcraftModVariables.get(unlocked).Level) > 50);
	}

	@Test
	void unlockshikaiUnlocksTheFirstRelease() {
		// Shikai is cleared first, so the true read afterwards can only come from the command.
		host.onServer(() -> vars().Shikai = false);
		says("/unlockshikai Tester", "Unlocked Shikai-tier for 1 player(s).");
		assertTrue(vars().Shikai, "shikai");
	}

	@Test
	void unlockbankaiUnlocksTheSecondRelease() {
		// ModeUnlocked is the flag the bankai-tier unlock is checked against.
		host.onServer(() -> vars().ModeUnlocked = false);
		says("/unlockbankai Tester", "Unlocked Bankai-tier for 1 player(s).");
		assertTrue(vars().ModeUnlocked, "bankai");
	}

	/** On a Hollow of his own, since the torn mask is for good; Adaptations are for Arrancar alone. */
	@Test
	void evolutionSkipMakesAHollowAnArrancarWithAdaptations() {
		ServerPlayer hollow = Typing.player("Hollo", "Hollow");
		// Asked before the skip, the command refuses because Hollo is still a Hollow; the same
		// command answers differently after the skip.
		says("/bcadaptations show Hollo", "Hollo is not an Arrancar.");
		// Only the start of the mask line is matched, since the rest of it is not fixed.
		assertTrue(type("/evolution skip Hollo").stream().anyMatch(line -> line.startsWith("Mask torn for Hollo: ")));
		assertTrue(host.onServer(() -> ArrancarInnerWorlds.isArrancar(hollow)));
		says("/bcadaptations show Hollo", "Adaptations shown to Hollo.");
	}

	@Test
	void resetcooldownsClearsTheAbilityState() {
		// A non-zero CombatTicks is planted so that reading 0 back shows /rcd cleared it; getIntOr
		// returns -1 for a missing key, so a removed key fails the check just as a leftover 40
		// would.
		host.onServer(() -> host.dev().getPersistentData().putInt("CombatTicks", 40));
		says("/rcd", "All ability cooldowns have been reset.");
		assertEquals(0, (int) host.onServer(() -> host.dev().getPersistentData().getIntOr("CombatTicks", -1)));
	}

	@Test
	void terrainrebuildReportsTheQueue() {
		// Zero destroyed blocks are expected waiting around Dev's spot.
		says("/terrainrebuild status", "0 destroyed blocks waiting to rebuild here.");
	}

	@Test
	void flyspeedSetsTheFlightSpeed() {
		says("/flyspeed 2 Tester", "Flight speed set to 2.0x for Tester");
	}

	@Test
	void bcmerchantShiftsTheStockDay() {
		says("/bcmerchant day 2", "Merchant stock day shifted by 2");
		// dayShift is read directly, and typing day 0 afterwards puts the shift back for later
		// tests.
		assertEquals(2L, MerchantService.dayShift());
		type("/bcmerchant day 0");
	}

	@Test
	void bclasnochesReportsItsState() {
		// Only the prefix is checked, since the state after it depends on the world.
		reply("/bclasnoches status", "Las Noches: ");
	}
}
