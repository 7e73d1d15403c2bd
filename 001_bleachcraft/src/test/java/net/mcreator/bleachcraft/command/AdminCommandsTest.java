package net.mcreator.bleachcraft.command;

import static net.mcreator.bleachcraft.command.Typing.says;
import static net.mcreator.bleachcraft.command.Typing.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ServerHost;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.merchant.MerchantService;
import net.mcreator.bleachcraft.souls.Souls;

import org.junit.jupiter.api.Test;

/** The admin commands, typed at the console by Dev (the server's owner), and what they change. */
class AdminCommandsTest {
	private final ServerHost host = ServerHost.get();

	private BleachcraftModVariables.PlayerVariables vars() {
		return host.onServer(() -> BleachcraftModVariables.get(host.dev()));
	}

	@Test
	void setlevelSetsTheLevel() {
		says("/setlevel 7", "Dev is now level 7");
		assertEquals(7.0, vars().Level);
	}

	@Test
	void setstatSetsTheNamedStat() {
		says("/setstat speed 4", "Set Speed for Dev to 4");
		assertEquals(4.0, vars().Speed);
	}

	@Test
	void setsoulsAndAddsoulsSetThenAdd() {
		type("/setsouls 100");
		says("/addsouls 50", "Dev now carries 150 souls");
		assertEquals(150L, (long) host.onServer(() -> Souls.get(host.dev())));
	}

	@Test
	void setsquadPutsThePlayerInADivision() {
		says("/setsquad 3", "You now serve in the 3rd Division.", "Set squad 3 for 1 player(s).");
		assertEquals(3, vars().Squad);
	}

	@Test
	void setclanSetsTheClanByAnyCase() {
		says("/setclan kuchiki", "Set Dev's clan to Kuchiki");
		assertEquals("Kuchiki", vars().Clan);
	}

	@Test
	void reiatsuPresetChangesTheProfileShown() {
		type("/reiatsu preset default");
		String before = type("/reiatsu show").getFirst();
		says("/reiatsu preset fierce", "Updated Dev's Reiatsu preset fierce.");
		String after = type("/reiatsu show").getFirst();
		assertTrue(after.startsWith("Dev's Reiatsu: ") && !after.equals(before), after);
	}

	@Test
	void setgearEquipsThenRemovesGear() {
		says("/setgear askin", "Equipped askin gear on Dev");
		assertTrue(gear().contains("askin"), gear());
		says("/setgear none", "Removed gear from Dev");
		assertTrue(gear().isEmpty(), gear());
	}

	private String gear() {
		return host.onServer(() -> String.join(",", BleachInventoryService.getData(host.dev()).getGearSlots().values()));
	}

	@Test
	void setgeardamageTearsTheEquippedGear() {
		type("/setgear askin");
		assertTrue(type("/setgeardamage 2").getFirst().startsWith("Set gear damage stage of Dev to 2 [askin_"));
		assertTrue(vars().GearDamageStages.contains("askin"), vars().GearDamageStages);
		type("/setgear none");
	}

	@Test
	void bcadminGivesVirtualItems() {
		int before = host.onServer(() -> BleachInventoryService.getVirtualItemCount(host.dev(), "clan_reroll"));
		type("/bcadmin inventory givevirtual Dev clan_reroll 2");
		assertEquals(before + 2, (int) host.onServer(() -> BleachInventoryService.getVirtualItemCount(host.dev(), "clan_reroll")));
	}

	@Test
	void setrerollsSetsTheRerollCount() {
		says("/setrerolls element 3", "Dev: Set item:element_reroll to 3.");
		assertEquals(3, (int) host.onServer(() -> BleachInventoryService.getVirtualItemCount(host.dev(), "item:element_reroll")));
	}

	@Test
	void resetcooldownsClearsTheAbilityState() {
		host.onServer(() -> host.dev().getPersistentData().putInt("CombatTicks", 40));
		says("/rcd", "All ability cooldowns have been reset.");
		assertEquals(0, (int) host.onServer(() -> host.dev().getPersistentData().getIntOr("CombatTicks", -1)));
	}

	@Test
	void terrainrebuildReportsTheQueue() {
		says("/terrainrebuild status", "0 destroyed blocks waiting to rebuild here.");
	}

	@Test
	void flyspeedSetsTheFlightSpeed() {
		says("/flyspeed 2", "Flight speed set to 2.0x for Dev");
	}

	@Test
	void bcmerchantShiftsTheStockDay() {
		says("/bcmerchant day 2", "Merchant stock day shifted by 2");
		assertEquals(2L, MerchantService.dayShift());
		type("/bcmerchant day 0");
	}

	@Test
	void bclasnochesReportsItsState() {
		assertTrue(type("/bclasnoches status").getFirst().startsWith("Las Noches: "));
	}
}
