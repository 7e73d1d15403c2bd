/*
 * Holds fixed appearance and voice data for the named fighter kits, all as static constants built
 * once when the class loads. Looks are NpcLook values whose slot strings come from the shared
 * SHIHAKUSHO string or the garb and uniform helpers. voice maps a kit id to its Voice by checking
 * id prefixes in a fixed order, and spentLine gives a line only for ids starting with "uryu".
 * Unmatched ids get null from voice and an empty string from spentLine.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;

import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;

import org.jspecify.annotations.Nullable;

/**
 * Looks and voice lines of the named fighter kits. Kits without a match here get neither.
 */
final class NamedFighters
{
	/**
	 * The class only holds static data, so it is never instantiated.
	 */
	private NamedFighters() {}

	// --- Fighter looks ---------------------------------------------

	private static final int UNSET = -1;
	/**
	 * Slot strings start with "slots|" and list key=value pairs split by ';', so other looks
	 * extend this one by appending ";key=value", as the captain looks do with torso_outer.
	 */
	private static final String SHIHAKUSHO = "slots|torso=shihakusho_kimono;legs=shihakusho_hakama";

	static final NpcLook ICHIGO_LOOK = new NpcLook(false, 0, 0x00F0862C, 0, 0x005E3A20, 16, UNSET, 1.0, 0x00E9C6A2, SHIHAKUSHO, Maiden.Look.Weapon.GREATSWORD, "Shinigami", "", 0, 0, 0x003D8BFF, UNSET, UNSET, UNSET, List.of(), 0, 0);

	static final NpcLook BYAKUYA_LOOK = new NpcLook(false, 1, 0x0016161C, 1, 0x004A5264, 12, UNSET, 1.0, 0x00F0D8C4, SHIHAKUSHO + ";torso_outer=sixth_div_captain", Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 0x00F4F2FF, 0x0024242A, 0x009A8C64, UNSET, List.of(), 0, 6);

	static final NpcLook HITSUGAYA_LOOK = new NpcLook(false, 0, 0x00E8EEF2, 0, 0x002EA6A0, 12, UNSET, 1.0, 0x00F2D8C0, SHIHAKUSHO + ";torso_outer=fifth_div_captain", Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 0x00C8F2FF, 0x001E3438, 0x00A9ADB5, UNSET, List.of(), 0, 10);

	/**
	 * The Arrancar looks pass one argument fewer than the Shinigami looks above. Calling garb here
	 * is fine even though it is declared further down, because it reads no static field.
	 */
	static final NpcLook GRIMMJOW_LOOK = new NpcLook(false, 16, 0x0047B5E6, 11, 0x0037B8D8, 25, UNSET, 1.0, 0x00F0D2B6, garb("grimmjow"), Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "", 2, 3, 0x002FA8FF, 0x009FD8F0, UNSET, 0x009FD8F0, List.of(), 0);

	static final NpcLook STARRK_LOOK = new NpcLook(false, 32, 0x003B2A20, 15, 0x007C8FA6, 28, 10, 1.0, 0x00E8C9A8, garb("starrk"), Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "", 1, 8, 0x005F8DFF, UNSET, UNSET, UNSET, List.of(), 0);

	static final NpcLook HARRIBEL_LOOK = new NpcLook(true, 3, 0x00E8C860, 7, 0x003E9E6E, 18, UNSET, 1.0, 0x009C6B4A, garb("harribel"), Maiden.Look.Weapon.ZANPAKUTO, "Arrancar", "", 7, 0, 0x00FFC93C, UNSET, UNSET, UNSET, List.of(), 0);

	/**
	 * Each look that carries QUINCY_BOW also chains withBackBow. Its slot string is the same text
	 * uniform("uryu") would build.
	 */
	static final NpcLook URYU_LOOK = new NpcLook(false, 29, 0x001C2030, 1, 0x0034507A, 12, UNSET, 1.0, 0x00F2DCC6, "slots|torso=uryu_uniform_shirt;legs=uryu_uniform_pants", Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x008FD0FF, UNSET, UNSET, UNSET, List.of(), 0).withBackBow();

	/** Arrancar garb slots for the given kit name. */
	private static String garb(final String who)
	{
		// Example: garb("grimmjow") gives
		// "slots|torso=arrancar_garb_grimmjow_torso;legs=arrancar_garb_grimmjow_pants".
		return "slots|torso=arrancar_garb_" + who + "_torso;legs=arrancar_garb_" + who + "_pants";
	}

	/**
	 * The hat slot is appended after the uniform's torso and legs pairs.
	 */
	static final NpcLook BAMBIETTA_LOOK = new NpcLook(true, 9, 0x0017151E, 7, 0x006B4A8C, 22, UNSET, 1.0, 0x00F4DCC8, uniform("bambietta") + ";head=quincy_hat", Maiden.Look.Weapon.ZANPAKUTO, "Quincy", "", 0, 0, 0x00FF5A48, UNSET, UNSET, UNSET, List.of(), 0);

	/** Quincy uniform slots for the given kit name. */
	private static String uniform(final String who)
	{
		// Example: uniform("askin") gives
		// "slots|torso=askin_uniform_shirt;legs=askin_uniform_pants".
		return "slots|torso=" + who + "_uniform_shirt;legs=" + who + "_uniform_pants";
	}

	static final NpcLook ASKIN_LOOK = new NpcLook(false, 12, 0x002B2622, 10, 0x008A6C40, 21, 7, 1.0, 0x00EAC8A8, uniform("askin"), Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x009B6BFF, UNSET, UNSET, UNSET, List.of(), 0).withBackBow();

	static final NpcLook GREMMY_LOOK = new NpcLook(false, 11, 0x00D9D2EA, 8, 0x007A88C8, 24, UNSET, 1.0, 0x00F6E2D4, uniform("gremmy"), Maiden.Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0, 0x00BFD8FF, UNSET, UNSET, UNSET, List.of(), 0).withBackBow();

	/**
	 * The slot text spelled out here equals SHIHAKUSHO + ";torso_outer=fifth_div_captain", the
	 * same outfit as HITSUGAYA_LOOK.
	 */
	static final NpcLook AIZEN_LOOK = new NpcLook(false, 5, 0x005C3A22, 5, 0x006B4A2E, 20, UNSET, 1.0, 0x00EED3B8, "slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=fifth_div_captain", Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "Captain", 0, 0, 0x00B89CFF, 0x0024242A, 0x009A8C64, UNSET, List.of(), 0, 5);

	/**
	 * The slot text equals garb("starrk"), so this look shares Starrk's garb.
	 */
	static final NpcLook GIN_LOOK = new NpcLook(false, 30, 0x00C9BEE0, 34, 0x004A8AC0, 36, UNSET, 1.0, 0x00F6EBE7, "slots|torso=arrancar_garb_starrk_torso;legs=arrancar_garb_starrk_pants", Maiden.Look.Weapon.ZANPAKUTO, "Shinigami", "", 0, 0, 0x009DB8FF, UNSET, UNSET, UNSET, List.of(), 0);

	/**
	 * One fighter's lines: on engaging, when surging, when yielding, and when winning.
	 */
	record Voice(List<String> engage, List<String> surge, String yield, String wins)
	{
		/** The line dealt when this fighter yields. */
		public String yieldLine()
		{
			// Gives callers a plainly named accessor. The generated yield() accessor must be
			// qualified when called, because yield is a contextual keyword in Java.
			return yield;
		}
	}

	/**
	 * surge may be an empty list, as it is for BYAKUYA and several others; engage always holds at
	 * least one line here.
	 */
	static final Voice ICHIGO = new Voice(List.of("Alright. Show me what you've got.", "Don't hold back on my account."), List.of("I'm just getting started.", "I can see it now.", "I'm not going to lose here!"), "...You're good. That's enough for today.", "Get up when you're ready. We'll go again.");

	static final Voice BYAKUYA = new Voice(List.of("You will not touch me.", "Come, then."), List.of(), "Enough. You have shown me what you are.", "Your stance is careless. Correct it.");

	static final Voice HITSUGAYA = new Voice(List.of("Let's see what you can do.", "Keep your guard up."), List.of(), "That'll do. You read my Kido well.", "You're predictable. Fix that and come back.");

	static final Voice STARRK = new Voice(List.of("What a pain... Can't we just pretend?", "If you're not going all out, neither am I."), List.of("...Fine. I'll take this seriously.", "I've seen that one already.", "Don't make me do this."), "Go home. I won't chase you.", "Stay down. It's easier.");

	static final Voice HARRIBEL = new Voice(List.of("Draw.", "Show me your resolve."), List.of(), "Enough.", "Your guard wavered. That is all it took.");

	static final Voice GRIMMJOW = new Voice(List.of("Finally, someone worth killing!", "Come on! Show me everything!"), List.of("That's more like it!", "Now you're worth my time!", "I'm the king!"), "Tch... next time I'll crush you.", "Is that all? Pathetic.");

	static final Voice URYU = new Voice(List.of("You picked the wrong Quincy to fight.", "Hirenkyaku. Try to keep up.", "A Quincy needs nothing but his bow."), List.of(), "That's enough. You've made your point.", "Stay down. I have no reason to finish you.");

	static final Voice BAMBIETTA = new Voice(List.of("Ooh, a new toy. Try not to break too fast.", "You showed up too early. Now you get to explode."), List.of("Don't you dare look down on me!", "I'll blow this whole place apart!", "No... I don't lose! Not to you!"), "Tch. Go on, run.", "Pathetic. Stay down there.");

	static final Voice ASKIN = new Voice(List.of("Askin Nakk Le Vaar. Pleasure. Let's keep this short.", "Hm. You're not going to be a pain, are you?"), List.of("I've had a taste of that one already.", "You keep doing that. That's fatal, you know."), "Alright, alright. I give.", "See? Fatal. I did warn you.");

	static final Voice GREMMY = new Voice(List.of("Welcome to my stage. Shall we begin?", "I won't even lift a finger."), List.of(), "Hm. I imagined that differently.", "You were never going to win. I imagined it.");

	/**
	 * A single engage line, so any pick from it always returns the same text.
	 */
	static final Voice AIZEN = new Voice(List.of("Show me."), List.of(), "Enough.", "Again.");

	/**
	 * The yield and wins lines are the same string.
	 */
	static final Voice GIN = new Voice(List.of("Let's see what that release of yours can do.", "Don't disappoint me now."), List.of(), "Bye-bye.", "Bye-bye.");

	/** The line for a spent final form; empty for kits that have none. */
	static String spentLine(final String kitId)
	{
		// Never returns null. Example: "uryu_final" returns the line, while "ichigo" returns "".
		return kitId.startsWith("uryu") ? "...So this is the price of the Final Form." : "";
	}

	/** The voice lines for a kit, or null when the kit has none. */
	static @Nullable Voice voice(final String kitId)
	{
		// Prefixes are tested top to bottom and the first match wins, so "ichigo_bankai" returns
		// ICHIGO. kitId must not be null, since startsWith is called on it directly.
		if (kitId.startsWith("ichigo"))
		{
			return ICHIGO;
		}
		if (kitId.startsWith("byakuya"))
		{
			return BYAKUYA;
		}
		if (kitId.startsWith("hitsugaya"))
		{
			return HITSUGAYA;
		}
		if (kitId.startsWith("starrk"))
		{
			return STARRK;
		}
		if (kitId.startsWith("harribel"))
		{
			return HARRIBEL;
		}
		if (kitId.startsWith("grimmjow"))
		{
			return GRIMMJOW;
		}
		if (kitId.startsWith("uryu"))
		{
			return URYU;
		}
		if (kitId.startsWith("bambietta"))
		{
			return BAMBIETTA;
		}
		if (kitId.startsWith("askin"))
		{
			return ASKIN;
		}
		if (kitId.startsWith("gremmy"))
		{
			return GREMMY;
		}
		if (kitId.startsWith("aizen"))
		{
			return AIZEN;
		}
		// The trailing underscore means "gin" alone does not match, while "gin_shikai" does.
		if (kitId.startsWith("gin_"))
		{
			return GIN;
		}
		// Reached for any id matching none of the prefixes above.
		return null;
	}
}
