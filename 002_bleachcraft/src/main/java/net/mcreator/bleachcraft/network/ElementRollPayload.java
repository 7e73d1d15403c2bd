/*
 * Carries one reroll result, or a refusal, from the server to the client, where it opens the roll
 * screen. The compact constructor normalizes every instance, whether built or decoded: an empty
 * race becomes shinigami, an empty rarity becomes common, null ids and message become empty,
 * negative rerolls become zero and the message is cut to 256 characters. labRace folds raw race
 * state into three wheels. labId turns a raw element name into the id those wheels use and returns
 * empty for anything unknown; ElementOddsPayload relies on that empty result to skip entries. On
 * the client the screen is opened by reflection, so this class has no compile-time reference to
 * the client class.
 */
package net.mcreator.bleachcraft.network;

import java.lang.reflect.Method;
import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client grant for the race-element reroll.
 */
public record ElementRollPayload(String race, String elementId, String rarity, long seed, int rerollsLeft,
		String previousId, String message, boolean resumed) implements CustomPacketPayload {

	/**
	 * These text caps are used twice: write clips fields to them before writeUtf, and the buffer
	 * constructor passes the same caps to readUtf.
	 */
	private static final int MAX_TEXT = 64;
	private static final int MAX_MESSAGE = 256;

	public static final Type<ElementRollPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "element_roll"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ElementRollPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ElementRollPayload::write, ElementRollPayload::new);

	public ElementRollPayload {
		// This also runs for the buffer constructor, so a blank race on the wire arrives as
		// shinigami.
		race = race == null || race.isEmpty() ? "shinigami" : race;
		elementId = elementId == null ? "" : elementId;
		rarity = rarity == null || rarity.isEmpty() ? "common" : rarity;
		rerollsLeft = Math.max(0, rerollsLeft);
		previousId = previousId == null ? "" : previousId;
		message = message == null ? "" : clip(message, MAX_MESSAGE);
	}

	/**
	 * Builds a reply with no grant: empty element id, common rarity, seed 0 and resumed false.
	 */
	public static ElementRollPayload refused(String race, int rerollsLeft, String previousId,
			String message) {
		return new ElementRollPayload(race, "", "common", 0L, rerollsLeft, previousId, message,
				false);
	}

	/**
	 * Maps the raw race state to the shinigami, quincy or hollow wheel. Any race id containing
	 * "vizard" (in any case) maps to shinigami.
	 */
	public static String labRace(String rawRace, String rawRank, double arrancarStage) {
		// The vizard check runs on the raw id before the resolver, so "Vizard_Captain" gives
		// shinigami whatever the resolver would return for it.
		String raw = rawRace == null ? "" : rawRace.toLowerCase(Locale.ROOT);
		if (raw.contains("vizard"))
			return "shinigami";
		// Only quincy, arrancar or hollow from the resolver change the wheel. Any other result,
		// null included, falls through to shinigami.
		String race = RaceStateResolver.resolveEffectiveRace(rawRace, rawRank, arrancarStage);
		if ("quincy".equals(race))
			return "quincy";
		if ("arrancar".equals(race) || "hollow".equals(race))
			return "hollow";
		return "shinigami";
	}

	public static String labId(String race, String raw) {
		// Quotes are stripped and whitespace trimmed before lowercasing and replacing separators,
		// so a quoted, padded "Los Lobos" becomes los_lobos.
		String value = raw == null ? "" : raw.replace("\"", "").trim();
		if (value.isEmpty())
			return "";
		String id = value.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
		// Quincy names map to single uppercase letters, and both the long name and the lowercase
		// letter are accepted; for example, eromiel, underbelly and u all give U. The other races
		// share one allowlist, and matches are returned as their lowercase id.
		if ("quincy".equals(race))
			return switch (id) {
			case "visionary", "v" -> "V";
			case "deathdealing", "d" -> "D";
			case "explode", "e" -> "E";
			case "underbelly", "eromiel", "u" -> "U";
			case "zombie", "azhalbiora", "z" -> "Z";
			default -> "";
		};
		return switch (id) {
		case "senbonzakura", "zangetsu", "nozarashi", "sakanade", "hyorinmaru", "hozukimaru",
				"shinso", "pantera", "tiburon", "los_lobos", "tigre", "giralda", "murcielago" -> id;
		default -> "";
		};
	}

	public static void handle(ElementRollPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyOnClient(payload));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(clip(race, MAX_TEXT), MAX_TEXT);
		buffer.writeUtf(clip(elementId, MAX_TEXT), MAX_TEXT);
		buffer.writeUtf(clip(rarity, MAX_TEXT), MAX_TEXT);
		buffer.writeLong(seed);
		buffer.writeVarInt(rerollsLeft);
		buffer.writeUtf(clip(previousId, MAX_TEXT), MAX_TEXT);
		// The message is already capped at 256 by the compact constructor, so it is written
		// without clip.
		buffer.writeUtf(message, MAX_MESSAGE);
		buffer.writeBoolean(resumed);
	}

	public ElementRollPayload(RegistryFriendlyByteBuf buffer) {
		// The argument order must match write field by field. The result passes through the
		// compact constructor, so decoded values are normalized again.
		this(buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT), buffer.readUtf(MAX_TEXT),
				buffer.readLong(), buffer.readVarInt(), buffer.readUtf(MAX_TEXT),
				buffer.readUtf(MAX_MESSAGE), buffer.readBoolean());
	}

	private static String clip(String value, int max) {
		// This does not accept null; every field passed here was made non-null by the compact
		// constructor.
		return value.length() <= max ? value : value.substring(0, max);
	}

	private static void applyOnClient(ElementRollPayload payload) {
		// Looks up the client open method by its eight parameter types in field order. A missing
		// class or method, or an exception thrown inside open, is logged as a warning and not
		// rethrown.
		try {
			Class<?> client = Class.forName("net.mcreator.bleachcraft.client.menu.ElementRollClient");
			Method method = client.getMethod("open", String.class, String.class, String.class,
					long.class, int.class, String.class, String.class, boolean.class);
			method.invoke(null, payload.race(), payload.elementId(), payload.rarity(), payload.seed(),
					payload.rerollsLeft(), payload.previousId(), payload.message(), payload.resumed());
		} catch (ReflectiveOperationException e) {
			BleachcraftMod.LOGGER.warn("Failed to open the element roll screen.", e);
		}
	}
}
