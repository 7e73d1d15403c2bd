/*
 * Defines the server-to-client message that opens or closes the dialogue banner, along with its
 * wire format. The compact constructor turns a null kind into CLOSE and null lists into empty
 * lists, so write never meets a null. write and read follow the same field order: a kind byte,
 * then token, framing and maxLines, then the lines, replies and family entries, each list led by
 * its count. On the client, handle forwards the payload on the game thread to a class looked up by
 * name.
 */
package net.mcreator.bleachcraft.story.core;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * SERVER → CLIENT: opens or closes the dialogue banner, carrying the lines, replies and
 * family entries to show. List sizes are capped on both write and read.
 *
 * @param kind     whether to open or close.
 * @param token    identifies the dialogue the segment belongs to.
 * @param framing  how the banner is framed.
 * @param maxLines how many lines the banner shows.
 */
public record DialogueSegmentPayload(
		Kind kind,
		int token,
		int framing,
		int maxLines,
		List<Line> lines,
		List<Reply> replies,
		List<FamilyLine> family
) implements CustomPacketPayload {

	/**
	 * Counts above these limits are cut on both write and read; for example, 70 lines are sent as
	 * 64 and the rest are dropped.
	 */
	static final int MAX_LINES = 64;
	static final int MAX_REPLIES = 16;
	static final int MAX_FAMILY = 512;

	public enum Kind { OPEN, CLOSE }

	/** Who speaks a line; sent by ordinal. */
	public enum Who { NPC, PLAYER, NARRATOR, VOICE }

	/** One family entry, as literal text or a translation key. */
	public record FamilyLine(String text, boolean literal, int maxLines) {
	}

	/** One spoken line. */
	public record Line(Who who, String name, boolean nameLiteral, String title,
			String text, boolean literal, int portrait) {
	}

	/** One reply, as literal text or a translation key. */
	public record Reply(String text, boolean literal) {
	}

	public static final CustomPacketPayload.Type<DialogueSegmentPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dialogue_segment"));

	public static final StreamCodec<RegistryFriendlyByteBuf, DialogueSegmentPayload> STREAM_CODEC =
			CustomPacketPayload.codec(DialogueSegmentPayload::write, DialogueSegmentPayload::read);

	/**
	 * List.copyOf returns unmodifiable copies, so later changes to the caller's lists do not reach
	 * the payload.
	 */
	public DialogueSegmentPayload {
		kind = kind == null ? Kind.CLOSE : kind;
		lines = lines == null ? List.of() : List.copyOf(lines);
		replies = replies == null ? List.of() : List.copyOf(replies);
		family = family == null ? List.of() : List.copyOf(family);
	}

	public static DialogueSegmentPayload close(int token) {
		// The close segment sends framing 0, maxLines 2 and no lines, replies or family entries,
		// so it carries only its token.
		return new DialogueSegmentPayload(Kind.CLOSE, token, 0, 2, List.of(), List.of(), List.of());
	}

	private static DialogueSegmentPayload read(RegistryFriendlyByteBuf buffer) {
		// Out-of-range enum bytes wrap around instead of throwing.
		Kind kind = Kind.values()[Math.floorMod(buffer.readByte(), Kind.values().length)];
		int token = buffer.readVarInt();
		int framing = buffer.readVarInt();
		int maxLines = buffer.readVarInt();
		// The count is capped before the list is sized, so a large count from the wire cannot
		// allocate a large list.
		int lineCount = Math.min(MAX_LINES, buffer.readVarInt());
		List<Line> lines = new ArrayList<>(lineCount);
		for (int i = 0; i < lineCount; i++) {
			// Who wraps the same way as kind: byte 6 gives 6 mod 4 = 2, which is NARRATOR, and
			// byte -1 gives 3, which is VOICE.
			Who who = Who.values()[Math.floorMod(buffer.readByte(), Who.values().length)];
			// Arguments are evaluated left to right, so the reads run in the order write sends
			// them: name, its literal flag, title, text, text literal flag, then portrait.
			lines.add(new Line(who, buffer.readUtf(), buffer.readBoolean(),
					buffer.readUtf(), buffer.readUtf(), buffer.readBoolean(), buffer.readVarInt()));
		}
		int replyCount = Math.min(MAX_REPLIES, buffer.readVarInt());
		List<Reply> replies = new ArrayList<>(replyCount);
		for (int i = 0; i < replyCount; i++) {
			replies.add(new Reply(buffer.readUtf(), buffer.readBoolean()));
		}
		int familyCount = Math.min(MAX_FAMILY, buffer.readVarInt());
		List<FamilyLine> family = new ArrayList<>(familyCount);
		for (int i = 0; i < familyCount; i++) {
			family.add(new FamilyLine(buffer.readUtf(), buffer.readBoolean(), buffer.readVarInt()));
		}
		return new DialogueSegmentPayload(kind, token, framing, maxLines, lines, replies, family);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeByte(kind.ordinal());
		buffer.writeVarInt(token);
		buffer.writeVarInt(framing);
		buffer.writeVarInt(maxLines);

		// Only the first min(64, size) lines are sent, and the count written matches them, so read
		// consumes exactly what was written.
		int sent = Math.min(MAX_LINES, lines.size());
		buffer.writeVarInt(sent);
		for (int i = 0; i < sent; i++) {
			Line line = lines.get(i);
			buffer.writeByte(line.who().ordinal());
			buffer.writeUtf(line.name());
			buffer.writeBoolean(line.nameLiteral());
			buffer.writeUtf(line.title());
			buffer.writeUtf(line.text());
			buffer.writeBoolean(line.literal());
			buffer.writeVarInt(line.portrait());
		}
		int sentReplies = Math.min(MAX_REPLIES, replies.size());
		buffer.writeVarInt(sentReplies);
		for (int i = 0; i < sentReplies; i++) {
			buffer.writeUtf(replies.get(i).text());
			buffer.writeBoolean(replies.get(i).literal());
		}
		// Each family entry is written as its text, its literal flag and its own maxLines, which
		// is the order read expects.
		int sentFamily = Math.min(MAX_FAMILY, family.size());
		buffer.writeVarInt(sentFamily);
		for (int i = 0; i < sentFamily; i++) {
			buffer.writeUtf(family.get(i).text());
			buffer.writeBoolean(family.get(i).literal());
			buffer.writeVarInt(family.get(i).maxLines());
		}
	}

	public static void handle(DialogueSegmentPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// The client class is found by name at run time, so this type does not refer to it
				// directly; accept is invoked as a static method with the payload.
				Class.forName("net.mcreator.bleachcraft.client.story.DialogueClient")
						.getMethod("accept", DialogueSegmentPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					| InvocationTargetException e) {
				// A missing class or method, or an exception thrown inside accept, is logged as a
				// warning and the segment is not applied.
				BleachcraftMod.LOGGER.warn("Failed to apply a dialogue segment", e);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
