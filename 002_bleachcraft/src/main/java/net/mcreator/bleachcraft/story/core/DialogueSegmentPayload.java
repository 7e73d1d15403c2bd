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
 * One page of a dialogue conversation (server → client). The client applies it
 * through {@code DialogueClient}, looked up by reflection; a reply goes back as
 * a {@link DialogueReplyPayload}.
 */
public record DialogueSegmentPayload(DialogueSegmentPayload.Kind kind, int token, int framing, int maxLines,
		List<DialogueSegmentPayload.Line> lines, List<DialogueSegmentPayload.Reply> replies,
		List<DialogueSegmentPayload.FamilyLine> family, boolean locked) implements CustomPacketPayload {

	/** Caps on the list sizes that are written and read. */
	static final int MAX_LINES = 64, MAX_REPLIES = 16, MAX_FAMILY = 512;

	/** OPEN shows a page; CLOSE ends the conversation. */
	public enum Kind { OPEN, CLOSE }

	/** Who is speaking. */
	public enum Who { NPC, PLAYER, NARRATOR, VOICE }

	/** One dialogue line; {@code text} may be a literal or a translation key ({@code literal} discriminates). */
	public record Line(Who who, String name, boolean nameLiteral, String title, String text, boolean literal, int portrait) {}

	/** One reply; {@code literal} tells a literal from a translation key. */
	public record Reply(String text, boolean literal) {}

	/** One family entry with its own line limit. */
	public record FamilyLine(String text, boolean literal, int maxLines) {}

	public static final Type<DialogueSegmentPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dialogue_segment"));
	public static final StreamCodec<RegistryFriendlyByteBuf, DialogueSegmentPayload> STREAM_CODEC = CustomPacketPayload.codec(DialogueSegmentPayload::write, DialogueSegmentPayload::read);

	/** A CLOSE payload with no page. */
	public static DialogueSegmentPayload close(int token) {
		// An empty, unlocked page with maxLines 2.
		return new DialogueSegmentPayload(Kind.CLOSE, token, 0, 2, List.of(), List.of(), List.of());
	}

	/** An unlocked segment. */
	public DialogueSegmentPayload(Kind kind, int token, int framing, int maxLines, List<Line> lines, List<Reply> replies, List<FamilyLine> family) {
		this(kind, token, framing, maxLines, lines, replies, family, false);
	}

	/** A null kind becomes CLOSE; null lists become empty, and lists are copied. */
	public DialogueSegmentPayload {
		kind = kind == null ? Kind.CLOSE : kind;
		// List.copyOf rejects null elements, so every list entry must be non-null.
		lines = lines == null ? List.of() : List.copyOf(lines);
		replies = replies == null ? List.of() : List.copyOf(replies);
		family = family == null ? List.of() : List.copyOf(family);
	}

	private static DialogueSegmentPayload read(RegistryFriendlyByteBuf buf) {
		// floorMod maps any byte onto a valid ordinal, so a bad byte cannot throw. With two kinds,
		// 3 and -1 both give CLOSE.
		Kind kind = Kind.values()[Math.floorMod(buf.readByte(), Kind.values().length)];
		int token = buf.readVarInt();
		int framing = buf.readVarInt();
		int maxLines = buf.readVarInt();
		// The count is capped with the same limits write() applies.
		int n = Math.min(MAX_LINES, buf.readVarInt());
		List<Line> lines = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			lines.add(new Line(Who.values()[Math.floorMod(buf.readByte(), Who.values().length)],
					buf.readUtf(), buf.readBoolean(), buf.readUtf(), buf.readUtf(), buf.readBoolean(), buf.readVarInt()));
		int r = Math.min(MAX_REPLIES, buf.readVarInt());
		List<Reply> replies = new ArrayList<>(r);
		for (int i = 0; i < r; i++)
			replies.add(new Reply(buf.readUtf(), buf.readBoolean()));
		int f = Math.min(MAX_FAMILY, buf.readVarInt());
		List<FamilyLine> family = new ArrayList<>(f);
		for (int i = 0; i < f; i++)
			family.add(new FamilyLine(buf.readUtf(), buf.readBoolean(), buf.readVarInt()));
		// Read last to match write().
		boolean locked = buf.readBoolean();
		return new DialogueSegmentPayload(kind, token, framing, maxLines, lines, replies, family, locked);
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeByte(this.kind.ordinal());
		buf.writeVarInt(this.token);
		buf.writeVarInt(this.framing);
		buf.writeVarInt(this.maxLines);
		// Entries past the cap are dropped when sending; 70 lines send only the first 64.
		int n = Math.min(MAX_LINES, this.lines.size());
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) {
			Line l = this.lines.get(i);
			buf.writeByte(l.who().ordinal());
			buf.writeUtf(l.name());
			buf.writeBoolean(l.nameLiteral());
			buf.writeUtf(l.title());
			buf.writeUtf(l.text());
			buf.writeBoolean(l.literal());
			buf.writeVarInt(l.portrait());
		}
		int r = Math.min(MAX_REPLIES, this.replies.size());
		buf.writeVarInt(r);
		for (int i = 0; i < r; i++) {
			buf.writeUtf(this.replies.get(i).text());
			buf.writeBoolean(this.replies.get(i).literal());
		}
		int f = Math.min(MAX_FAMILY, this.family.size());
		buf.writeVarInt(f);
		for (int i = 0; i < f; i++) {
			buf.writeUtf(this.family.get(i).text());
			buf.writeBoolean(this.family.get(i).literal());
			buf.writeVarInt(this.family.get(i).maxLines());
		}
		buf.writeBoolean(this.locked);
	}

	public static void handle(DialogueSegmentPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				// Looked up by name, so this class holds no compile-time reference to the client
				// class. Lookup or invocation failures are logged, not thrown.
				Class.forName("net.mcreator.bleachcraft.client.story.DialogueClient")
						.getMethod("accept", DialogueSegmentPayload.class).invoke(null, payload);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
					 | InvocationTargetException e) {
				BleachcraftMod.LOGGER.warn("Failed to apply a dialogue segment", e);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
