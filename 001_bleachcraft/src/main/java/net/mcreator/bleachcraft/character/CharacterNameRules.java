/*
 * Decides whether a typed character name is acceptable and returns it in display case. validate
 * trims the input and checks its length and letters. It then builds three lowercase forms: plain,
 * with repeated letters collapsed, and with look-alike spellings mapped and collapsed. The name is
 * rejected if any form equals a whole-name entry or contains a fragment entry. isValidPartialInput
 * is a looser check for text still being typed, and results travel as a Validation holding either
 * the name or an error message.
 */
package net.mcreator.bleachcraft.character;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Character names are matched letter by letter in several normalized forms.
 */
public final class CharacterNameRules {
	public static final int MIN_LENGTH = 3;
	public static final int MAX_LENGTH = 10;

	/**
	 * Whole-name entries block only when a normalized form equals the entry, so a longer name that
	 * merely contains one passes this check.
	 */
	private static final Set<String> BLOCKED_EXACT = new HashSet<>(Arrays.asList(
			"cock", "dick", "pussy", "penis", "vagina", "sex", "cum", "jizz", "tits",
			"boobs", "staff"));

	/**
	 * Substring entries, mixing offensive terms with reserved words such as admin or server; a
	 * name containing one in any of its forms is rejected.
	 */
	private static final String[] BLOCKED_FRAGMENTS = {
			"fuck", "fuk", "shit", "bitch", "cunt", "asshole", "whore", "slut",
			"bastard", "nigger", "nigga", "faggot", "retard", "kike", "chink", "spic",
			"tranny", "rape", "rapist", "porn", "nazi", "hitler", "kkk", "dickhead",
			"cocksuck", "biatch", "beeyotch", "hentai", "incest", "pedo", "molest",
			"wetback", "secks", "seks", "pron", "admin", "administrator", "moderator",
			"owner", "server", "staff", "bleachcraft", "minecraft", "mojang"};

	private CharacterNameRules() {
	}

	public static Validation validate(String input) {
		// Null is treated as empty and so fails the length check; trimming means surrounding
		// spaces don't count toward the 3 to 10 letters.
		String value = input == null ? "" : input.trim();
		if (value.length() < MIN_LENGTH || value.length() > MAX_LENGTH)
			return Validation.invalid("NAME MUST BE " + MIN_LENGTH + "-" + MAX_LENGTH + " LETTERS.");
		if (!isAsciiLetters(value))
			return Validation.invalid("USE LETTERS A-Z ONLY.");

		// Example: " zEKE" trims to zEKE, lowers to zeke, collapses to zeke and maps to seke; if
		// none of these hits a list, the result is Zeke.
		String normalized = value.toLowerCase(Locale.ROOT);
		String collapsed = collapseRepeatedLetters(normalized);
		String evasionsNormalized = normalizeCommonEvasions(collapsed);
		if (isBlockedExact(normalized, collapsed)
				|| isBlockedExact(evasionsNormalized, collapseRepeatedLetters(evasionsNormalized))
				|| containsBlockedFragment(normalized)
				|| containsBlockedFragment(collapsed)
				|| containsBlockedFragment(evasionsNormalized))
			return Validation.invalid("THAT NAME IS NOT ALLOWED.");

		return Validation.valid(toDisplayCase(normalized));
	}

	/**
	 * Checks text that is still being typed: at most the maximum length and only
	 * ASCII letters, with the empty string allowed.
	 */
	public static boolean isValidPartialInput(String input) {
		if (input == null || input.length() > MAX_LENGTH)
			return false;
		return input.isEmpty() || isAsciiLetters(input);
	}

	private static boolean isAsciiLetters(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
				return false;
		}
		return true;
	}

	private static boolean containsBlockedFragment(String value) {
		for (String blocked : BLOCKED_FRAGMENTS) {
			String normalizedBlocked = normalizeCommonEvasions(blocked);
			// Each entry is also tried in its evasion-mapped spelling, so look-alike letters in a
			// name still hit it; a mapped entry under 3 letters, such as kkk collapsing to k, is
			// never used.
			if (value.contains(blocked) || normalizedBlocked.length() >= 3 && value.contains(normalizedBlocked))
				return true;
		}
		return false;
	}

	private static boolean isBlockedExact(String normalized, String collapsed) {
		for (String blocked : BLOCKED_EXACT) {
			String normalizedBlocked = normalizeCommonEvasions(blocked);
			if (normalized.equals(blocked) || collapsed.equals(blocked)
					|| normalizedBlocked.length() >= 3 && collapsed.equals(normalizedBlocked))
				return true;
		}
		return false;
	}

	/**
	 * Drops each letter equal to the one before it, e.g. aaron becomes aron and bbooss becomes
	 * bos; the start value 0 is never a letter, so the first letter is always kept.
	 */
	private static String collapseRepeatedLetters(String value) {
		StringBuilder out = new StringBuilder(value.length());
		char previous = 0;
		for (int i = 0; i < value.length(); i++) {
			char current = value.charAt(i);
			if (current != previous)
				out.append(current);
			previous = current;
		}
		return out.toString();
	}

	/**
	 * Each replacement runs over the whole result of the previous one, e.g. phyzz becomes fyzz,
	 * then fizz, then fiss, and collapses to fis.
	 */
	private static String normalizeCommonEvasions(String value) {
		// Maps common look-alike spellings onto one form, then collapses repeated letters.
		String normalized = value
				.replace("ph", "f")
				.replace("ck", "k")
				.replace("cks", "x")
				.replace('q', 'k')
				.replace('y', 'i')
				.replace('z', 's')
				.replace('v', 'u');
		return collapseRepeatedLetters(normalized);
	}

	private static String toDisplayCase(String normalized) {
		if (normalized.isEmpty())
			return "";
		return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
	}

	public static final class Validation {
		private final boolean valid;
		private final String value;
		private final String error;

		private Validation(boolean valid, String value, String error) {
			this.valid = valid;
			this.value = value;
			this.error = error;
		}

		public static Validation valid(String value) {
			return new Validation(true, value, "");
		}

		public static Validation invalid(String error) {
			return new Validation(false, "", error);
		}

		public boolean isValid() {
			return valid;
		}

		public String getValue() {
			return value;
		}

		public String getError() {
			return error;
		}
	}
}
