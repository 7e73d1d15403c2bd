/*
 * Gives Quincy players a Schrift letter, chosen from the UUID hash among the three implemented
 * letters D, E and V. The result is stored in player variables, synced to the client, and
 * announced in chat. assign always overwrites, while migrateBlankCurrentSchrift acts only when the
 * Schrift flag is set and the current letter is blank.
 */
package net.mcreator.bleachcraft.quincy;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SchriftAssignment {
	private static final String[] IMPLEMENTED_LETTERS = {"D","E","V"};

	private SchriftAssignment() {}

	public static boolean assign(ServerPlayer p) { return assignIfNeeded(p,true); }
	/**
	 * The reason argument is not used; this call assigns only when needsCurrentSchriftAssignment
	 * holds.
	 */
	public static boolean migrateBlankCurrentSchrift(ServerPlayer p,String reason) { return assignIfNeeded(p,false); }

	public static String selectDeterministicLetter(UUID id) {
		if(id==null) return IMPLEMENTED_LETTERS[0];
		// floorMod keeps the index in 0..2 even for a negative hash, so the same UUID always gets
		// the same letter.
		return IMPLEMENTED_LETTERS[Math.floorMod(id.hashCode(),IMPLEMENTED_LETTERS.length)];
	}

	public static boolean needsCurrentSchriftAssignment(BleachcraftModVariables.PlayerVariables v) {
		return v!=null && v.Schrift && isBlankSchrift(v.CurrentSchrift);
	}

	public static void applyAssignment(BleachcraftModVariables.PlayerVariables v,String letter) {
		if(v==null) return;
		String normalized=normalizeLetter(letter);
		// Any letter that is not implemented, including a blank one, falls back to D.
		if(!isImplementedLetter(normalized)) normalized = IMPLEMENTED_LETTERS[0];
		v.Schrift = true;
		v.CurrentSchrift = normalized;
	}

	public static String nameForLetter(String l) {
		return switch(normalizeLetter(l)) {
			case "A"->"The Antithesis"; case "B"->"The Balance"; case "C"->"The Compulsory"; case "D"->"The Deathdealing"; case "E"->"The Explode"; case "F"->"The Fear"; case "G"->"The Glutton"; case "H"->"The Heat"; case "I"->"The Iron"; case "J"->"The Jail"; case "K"->"The Knowledge"; case "L"->"The Love"; case "M"->"The Miracle"; case "N","U"->"The Underbelly"; case "O"->"The Overkill"; case "P"->"The Power"; case "Q"->"The Question"; case "R"->"The Roar"; case "S"->"The Superstar"; case "T"->"The Thunderbolt"; case "V"->"The Visionary"; case "W"->"The Wind"; case "X"->"The X-axis"; case "Y"->"The Yourself"; case "Z"->"The Zombie"; default -> null;};
	}

	private static boolean assignIfNeeded(ServerPlayer player,boolean always) {
		// When always is false, a player who already has a Schrift letter keeps it and nothing is
		// sent.
		if(player==null) return false; BleachcraftModVariables.PlayerVariables v=BleachcraftModVariables.get(player); if(v==null) return false; if(!always&&!needsCurrentSchriftAssignment(v)) return false;
		String assigned=selectDeterministicLetter(player.getUUID()); applyAssignment(v,assigned); v.syncPlayerVariables(player); notifyPlayer(player,assigned); return true;
	}
	/**
	 * When no name is known, the bare letter is shown, as in "You have obtained your Schrift: Q!"
	 * for an unmapped value.
	 */
	private static void notifyPlayer(ServerPlayer p,String l){String name=nameForLetter(l);String display=name==null?l:l+" - "+name;p.sendSystemMessage(Component.literal("You have obtained your Schrift: "+display+"!"));}
	private static boolean isBlankSchrift(String raw){String l=normalizeLetter(raw);return l.isEmpty();}
	/**
	 * Trims, strips one pair of surrounding double quotes and upper-cases, so "\" e \"" becomes E;
	 * null becomes the empty string.
	 */
	private static String normalizeLetter(String raw){if(raw==null)return"";String value=raw.trim();if(value.length()>=2&&value.startsWith("\"")&&value.endsWith("\""))value=value.substring(1,value.length()-1).trim();return value.toUpperCase(Locale.ROOT);}
	private static boolean isImplementedLetter(String letter){for(String implementedLetter:IMPLEMENTED_LETTERS)if(implementedLetter.equals(letter))return true;return false;}
}
