/*
 * Holds a fixed, read-only catalogue of kido skills with lookups by trimmed, lower-cased id or by
 * list position. Each entry carries an id, a display title, a required kido value, a description
 * and a passive flag. Hado entries come first, then Bakudo, and positions stay stable only while
 * that order is kept. The exclusivity check always allows an unlock, and passivity is decided by
 * one fixed id rather than by an entry's own flag.
 */
package net.mcreator.bleachcraft.ability.kido;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ShinigamiKidoSkills {
	private ShinigamiKidoSkills() {}

	/**
	 * Immutable entry; all fields are final and set once in the constructor.
	 */
	public static final class Skill {
		public final String id;
		public final String title;
		/**
		 * In LIST the values run from 2 to 60 and never decrease within either school.
		 */
		public final int reqKido;
		public final String desc;
		/**
		 * Every entry in LIST sets this to false, and isPassive does not read it.
		 */
		public final boolean passive;

		/**
		 * The constructor is package-private, so entries can only be built inside this package.
		 */
		Skill(String id, String title, int reqKido, String desc, boolean passive) {
			this.id = id;
			this.title = title;
			this.reqKido = reqKido;
			this.desc = desc;
			this.passive = passive;
		}
	}

	/**
	 * There are 23 entries in an unmodifiable list: twelve Hado at indices 0 to 11 (sho to
	 * goryutenmetsu), then eleven Bakudo at 12 to 22 (sai to danku). Inserting or reordering
	 * shifts the indices that byIndex and indexOf hand out. Ids must stay lower-case because
	 * lookups normalise the input before comparing. The bracketed cooldowns are part of the
	 * description text.
	 */
	public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
			// Hado
			new Skill("sho","Hado 1 Sho",2,"Dispel a short burst of energy from your hand, damaging and pushing back the target. [14s CD]",false),
			new Skill("byakurai","Hado 4 Byakurai",5,"Dash forward, stun the target, then pierce them with a quick beam of pale lightning. [20s CD]",false),
			new Skill("fushibi","Hado 12 Fushibi",8,"Charge and release an orange Kido web around yourself, slowing enemies for 5s. Recast to detonate it. [1s arm / 28s detonation CD]",false),
			new Skill("shakkaho","Hado 31 Shakkaho",12,"Conjure a red orb of Reishi in your palm, then launch it forward. [16s CD]",false),
			new Skill("sokatsui","Hado 33 Sokatsui",16,"Charge and fire a large cone-like Reishi blast in front of you. [28s CD]",false),
			new Skill("haien","Hado 54 Haien",22,"Launch a light-purple arcing fireball that burns enemies and leaves purple flames at the impact point. [30s CD]",false),
			new Skill("tenran","Hado 58 Tenran",27,"Conjure a large wind blast that knocks opponents away from you. [36s CD]",false),
			new Skill("zangerin","Hado 78 Zangerin",34,"Create a yellow energy slash circling you, then expand it outward to cut nearby opponents. [45s CD]",false),
			new Skill("kurohitsugi","Hado 90 Kurohitsugi",42,"Hold to aim and gather the dark, release to seal the area: a second later the black coffin erupts, trapping and stunning everything inside (no one gets in or out) until the crosses stab through for 100 damage and it dissolves. [180s CD]",false),
			new Skill("senju_koten_taiho","Hado 91 Senju Koten Taiho",50,"Charge ten reiatsu-tinted spheres around yourself, then send them converging on your crosshair. Each impact deals AOE damage. [75s CD]",false),
			new Skill("itto_kaso","Hado 96 Itto Kaso",55,"Hold to aim, release to dash in and tackle the target, rooting them; the ground splits and a towering blade of fire burns everything over it for 80 damage. Costs you 50 health; enemy players hit lose their abilities for 7s. [120s CD]",false),
			new Skill("goryutenmetsu","Hado 99 Goryutenmetsu",60,"Hold to aim, release to raise five dragons. Rooted, you steer where they dive; each impact deals 20 damage and roots every enemy within 24 blocks for 1.75s. [90s CD]",false),
			// Bakudo
			new Skill("sai","Bakudo 1 Sai",2,"Restrain your target with binding Kido, heavily limiting movement and actions. [22s CD]",false),
			new Skill("hainawa","Bakudo 4 Hainawa",5,"Conjure a glowing yellow rope that binds and reels your target toward you. [24s CD]",false),
			new Skill("horin","Bakudo 9 Horin",8,"Grab two nearby targets with electrified ropes and slam them together. [30s CD]",false),
			new Skill("sekienton","Bakudo 21 Sekienton",12,"Place your palms down and burst red smoke around you, obscuring movement. [28s CD]",false),
			new Skill("shitotsu_sansen","Bakudo 30 Shitotsu Sansen",16,"Draw an inverted triangle, then fire three binding triangles that pin the target. [38s CD]",false),
			new Skill("enkosen","Bakudo 39 Enkosen",22,"Generate a spinning yellow Reiatsu disk in front of you to block incoming attacks. [32s CD]",false),
			new Skill("rikujokoro","Bakudo 61 Rikujokoro",27,"Summon six yellow beams that lock a target in place. Stronger setup after Hainawa. [44s CD]",false),
			new Skill("hyapporankan","Bakudo 62 Hyapporankan",34,"Throw a blue-white energy rod that multiplies into binding rods over the target. [40s CD]",false),
			new Skill("tozansho","Bakudo 73 Tozansho",42,"Raise a blue inverted pyramid barrier around yourself or the aimed target area. [44s CD]",false),
			new Skill("kuyo_shibari","Bakudo 79 Kuyo Shibari",50,"Manifest eight black holes around the target and a ninth at the chest to immobilize them. [48s CD]",false),
			new Skill("danku","Bakudo 81 Danku",60,"Create a large translucent wall in front of you to defend against enemy attacks. [42s CD]",false)
	));

	public static Skill byId(String id) {
		// Null input gives null instead of throwing.
		if (id == null) return null;
		// Input is normalised, so " Hainawa " finds the hainawa entry. The search is linear over
		// all 23 entries.
		String s = id.trim().toLowerCase(Locale.ROOT);
		for (Skill x : LIST) if (x.id.equals(s)) return x;
		return null;
	}

	public static Skill byIndex(int idx) {
		// Negative or too-large indices give null rather than an exception.
		if (idx >= 0 && idx < LIST.size()) return LIST.get(idx);
		return null;
	}

	public static int indexOf(String id) {
		if (id == null) return -1;
		String s = id.trim().toLowerCase(Locale.ROOT);
		// For example, indexOf("danku") returns 22, and an unknown id returns -1.
		for (int i = 0; i < LIST.size(); i++) if (LIST.get(i).id.equals(s)) return i;
		return -1;
	}

	/** No exclusivity rules; always false. */
	public static boolean violatesExclusivity(Set<String> unlocked, String toUnlockId) { return false; }

	/** Only "kido_mastery" counts as passive. */
	public static boolean isPassive(String id) {
		if (id == null) return false;
		// The kido_mastery id has no entry in LIST, so byId returns null for it even though this
		// returns true.
		return "kido_mastery".equals(id.trim().toLowerCase(Locale.ROOT));
	}
}
