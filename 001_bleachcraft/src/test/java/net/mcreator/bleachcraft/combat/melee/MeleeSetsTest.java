/*
 * Checks the shipped melee data: every listed profile resolves in MeleeProfiles, the staff's
 * timings are scaled by its speed of 2, and lookups map a slash or parry back to its set. It also
 * checks ZanpakutoRootMotion.Clip validation, which needs at least two keys and a hit tick inside
 * the clip, and its sampling between keys.
 */
package net.mcreator.bleachcraft.combat.melee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The shipped melee sets and root motions, as the melee profiles read them. */
class MeleeSetsTest {
	@Test
	void everySetBuildsItsProfileAndTheStaffPlaysAtDoubleSpeed() {
		for (String profile : List.of("bleachcraft:katana_combo", "bleachcraft:greatsword_combo", MeleeProfiles.STAFF,
				MeleeProfiles.HOZUKI_SPEAR, MeleeProfiles.HOZUKI_BANKAI, MeleeProfiles.SHINSO_SHIKAI, MeleeProfiles.SHINSO_BANKAI))
			assertNotNull(MeleeProfiles.get(profile), profile);
		// The twirl is the staff's last slash.
		KatanaMelee.Slash twirl = KatanaMelee.STAFF.slashes().getLast();
		assertEquals(16, twirl.durationTicks(), "32 authored ticks at speed 2");
		// Each authored hit tick is halved: 10, 16, 22 and 28 become 5, 8, 11 and 14.
		assertEquals(List.of(5, 8, 11, 14), twirl.hitTicks(), "10, 16, 22, 28 authored, rounded half up");
		// setOf maps a slash found by name back to the set that owns it.
		assertEquals(KatanaMelee.KATANA, KatanaMelee.setOf(KatanaMelee.anySlash("katana_slash_dash")));
		assertEquals(KatanaMelee.STAFF, KatanaMelee.parriedSet(KatanaMelee.STAFF.parried()));
	}

	@Test
	void aTrajectoryNeedsTwoKeysAndAHitInsideItsLength() {
		List<ZanpakutoRootMotion.Key> two = List.of(new ZanpakutoRootMotion.Key(0, new ZanpakutoRootMotion.Vector(0, 0, 0)),
				new ZanpakutoRootMotion.Key(0.5, new ZanpakutoRootMotion.Vector(0, 0, -1)));
		// A clip of length 0.5 accepts hit tick 10 and rejects 11.
		assertEquals(10, new ZanpakutoRootMotion.Clip(0.5, 10, two).hitTick());
		assertThrows(IllegalArgumentException.class, () -> new ZanpakutoRootMotion.Clip(0.5, 11, two));
		// A single key is rejected even when the hit tick is in range.
		assertThrows(IllegalArgumentException.class, () -> new ZanpakutoRootMotion.Clip(0.5, 5, two.subList(0, 1)));
		// Sampling at 0.25, halfway between keys at z 0 and z -1, gives -0.5.
		assertEquals(-0.5, new ZanpakutoRootMotion.Clip(0.5, 5, two).sample(0.25).z(), 1e-9);
	}
}
