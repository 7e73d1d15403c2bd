/*
 * Carries one player's party view from server to client: the party flags, the member list,
 * outgoing and incoming invites, an optional roster, and a status note with its argument and a
 * failure flag. write and read walk the fields in the same order with the same string limits. read
 * caps each list's count before allocating. handle passes the decoded payload to PartyClientState
 * on the client's main thread.
 */
package net.mcreator.bleachcraft.party;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.client.party.PartyClientState;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client copy of one players slice of the party system, with display
 * names already resolved server side so every client can stay dumb.
 *
 * Receivers are clamped on decode so a hostile server cannot balloon a list.
 */
public record PartySnapshotPayload(boolean inParty, UUID leader, boolean friendlyFire, List<Member> members, List<Pending> outgoing, List<Incoming> incoming, List<Roster> roster, String note,
		String noteArg, boolean noteBad) implements CustomPacketPayload {

	public record Member(UUID id, String name, String race) {

	}

	public record Pending(UUID id, String name, int ticksLeft) {

	}

	public record Incoming(UUID party, UUID inviter, String inviterName, String race, int ticksLeft) {

	}

	public record Roster(UUID id, String name, String username, String race, int state) {

	}

	/**
	 * Shared by the server, which stops adding roster rows at this size, and by read, which caps
	 * the decoded count.
	 */
	public static final int MAX_ROSTER = 200;
	/**
	 * Longest string accepted for display names and the note argument, on both write and read.
	 */
	private static final int MAX_NAME = 64;

	public static final CustomPacketPayload.Type<PartySnapshotPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "party/snapshot"));

	public static final StreamCodec<RegistryFriendlyByteBuf, PartySnapshotPayload> STREAM_CODEC = CustomPacketPayload.codec(PartySnapshotPayload::write, buf -> PartySnapshotPayload.read(buf));

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeBoolean(inParty);
		UUIDUtil.STREAM_CODEC.encode(buf, leader);
		buf.writeBoolean(friendlyFire);
		// Each list is preceded by its count as a VarInt, which read uses to know how many entries
		// follow.
		buf.writeVarInt(members.size());
		for (Member m : members) {
			UUIDUtil.STREAM_CODEC.encode(buf, m.id());
			buf.writeUtf(m.name(), MAX_NAME);
			// Race and username strings use a 16-character limit, matched by readUtf(16) in read.
			buf.writeUtf(m.race(), 16);
		}
		buf.writeVarInt(outgoing.size());
		for (Pending p : outgoing) {
			UUIDUtil.STREAM_CODEC.encode(buf, p.id());
			buf.writeUtf(p.name(), MAX_NAME);
			buf.writeVarInt(p.ticksLeft());
		}
		buf.writeVarInt(incoming.size());
		for (Incoming i : incoming) {
			UUIDUtil.STREAM_CODEC.encode(buf, i.party());
			UUIDUtil.STREAM_CODEC.encode(buf, i.inviter());
			buf.writeUtf(i.inviterName(), MAX_NAME);
			buf.writeUtf(i.race(), 16);
			buf.writeVarInt(i.ticksLeft());
		}
		buf.writeVarInt(roster.size());
		for (Roster r : roster) {
			UUIDUtil.STREAM_CODEC.encode(buf, r.id());
			buf.writeUtf(r.name(), MAX_NAME);
			buf.writeUtf(r.username(), 16);
			buf.writeUtf(r.race(), 16);
			// Written as a single byte; snapshot produces values 0 to 2.
			buf.writeByte(r.state());
		}
		// The 96-character note limit must match readUtf(96) in read.
		buf.writeUtf(note, 96);
		buf.writeUtf(noteArg, MAX_NAME);
		buf.writeBoolean(noteBad);
	}

	private static PartySnapshotPayload read(RegistryFriendlyByteBuf buf) {
		boolean inParty = buf.readBoolean();
		UUID leader = UUIDUtil.STREAM_CODEC.decode(buf);
		boolean ff = buf.readBoolean();
		// Decoded counts are capped before allocating: members and outgoing at 6, incoming at 5,
		// roster at MAX_ROSTER.
		int n = Math.min(6, buf.readVarInt());
		List<Member> members = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			members.add(new Member(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(MAX_NAME), buf.readUtf(16)));
		}
		n = Math.min(6, buf.readVarInt());
		List<Pending> outgoing = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			outgoing.add(new Pending(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(MAX_NAME), buf.readVarInt()));
		}
		n = Math.min(5, buf.readVarInt());
		List<Incoming> incoming = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			incoming.add(new Incoming(UUIDUtil.STREAM_CODEC.decode(buf), UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(MAX_NAME), buf.readUtf(16), buf.readVarInt()));
		}
		n = Math.min(MAX_ROSTER, buf.readVarInt());
		List<Roster> roster = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			roster.add(new Roster(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(MAX_NAME), buf.readUtf(16), buf.readUtf(16), buf.readByte()));
		}
		// The note, its argument and the flag are read last, in the same order write puts them.
		return new PartySnapshotPayload(inParty, leader, ff, members, outgoing, incoming, roster, buf.readUtf(96), buf.readUtf(MAX_NAME), buf.readBoolean());
	}

	public static void handle(PartySnapshotPayload payload, IPayloadContext context) {
		// Deferred to the client's main thread so PartyClientState is not changed from the network
		// thread.
		context.enqueueWork(() -> PartyClientState.apply(payload));
	}
}
