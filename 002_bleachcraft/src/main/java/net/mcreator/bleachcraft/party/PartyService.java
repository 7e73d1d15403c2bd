/*
 * Turns player party requests into changes on one static PartyBook, then reports the outcome as
 * chat lines and snapshot packets. Requests enter through act, are rate-limited per player, and go
 * to one action method that calls the book. On success the action tells the party in chat and
 * calls sync; on failure refuse sends the actor a snapshot whose note names the result. sync sends
 * a fresh snapshot to every online player the book reports as touched and to every current viewer,
 * and only the actor's snapshot carries the note. Server events prune invites once a second, clear
 * leftover scoreboard teams on start and reset all state on stop.
 */
package net.mcreator.bleachcraft.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the party system. Every party change goes through {@link #book}.
 *
 * All chat lines go out as translatable components so they follow the reader
 * language.
 */
public final class PartyService {

	/**
	 * Replaced with a fresh instance on server stop, so code outside this class should fetch it
	 * through book() each time rather than keep a reference across server sessions.
	 */
	private static PartyBook book = new PartyBook();
	/** Who has the screen open right now. They get roster pushes. */
	private static final Set<UUID> VIEWERS = new HashSet<>();
	/** Tiny per player action rate window so clients cannot flood the book. */
	private static final Map<UUID, int[]> RATE = new HashMap<>();

	private static final String KEY = "party.bleachcraft.";
	/**
	 * The sixth action within one 20-tick second still passes; the seventh and later are dropped
	 * until the next second starts.
	 */
	private static final int ACTIONS_PER_SECOND = 6;

	private PartyService() {
	}

	public static PartyBook book() {
		return book;
	}

	public static void register(IEventBus bus) {
		bus.addListener(PartyService::onLoggedIn);
		bus.addListener(PartyService::onLoggedOut);
		bus.addListener(PartyService::onServerTick);
		bus.addListener(PartyService::onServerStarted);
		bus.addListener(PartyService::onServerStopped);
		// HIGH priority makes the ally damage check run before NORMAL-priority listeners of the
		// same event.
		bus.addListener(EventPriority.HIGH, AllyDamageGate::onIncomingDamage);
	}

	// Lifecycle

	private static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// A new player changes the online roster, so anyone with the screen open gets a new
			// snapshot.
			refreshViewers(player.level().getServer());
		}
	}

	private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		UUID id = player.getUUID();
		VIEWERS.remove(id);
		RATE.remove(id);
		Allies.endFight(id);
		Party party = book.partyOf(id);
		// Online members are captured before book.logout runs, so the notice below reaches the
		// party as it stood when the player left.
		List<ServerPlayer> told = party == null ? List.of() : members(player.level().getServer(), party);
		book.logout(id);
		for (ServerPlayer m : told) {
			if (m != player) {
				m.sendSystemMessage(Component.translatable("party.bleachcraft.left_game", name(player))
						.withStyle(ChatFormatting.GRAY));
			}
		}
		// No actor is passed, so every touched or viewing player gets a snapshot with no note.
		sync(player.level().getServer(), book.touched(), null);
		refreshViewers(player.level().getServer());
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Work happens only every 20th tick and only while invites exist; e.g. with one pending
		// invite, tick 40 prunes and tick 41 does not.
		if (!book.hasInvites() || server.getTickCount() % 20 != 0)
			return;
		book.prune(server.getTickCount());
		// Pruning may remove nothing, and an empty touched set skips the push entirely.
		if (!book.touched().isEmpty()) {
			sync(server, book.touched(), null);
		}
	}

	private static void onServerStarted(ServerStartedEvent event) {
		// Removes scoreboard teams whose names match the ones the old party system created.
		Scoreboard scoreboard = event.getServer().getScoreboard();
		int removed = 0;
		// Iterates over a copy because removePlayerTeam changes the scoreboard's team collection
		// during the loop.
		for (PlayerTeam team : List.copyOf(scoreboard.getPlayerTeams())) {
			if (LEGACY_TEAM.matcher(team.getName()).matches()) {
				scoreboard.removePlayerTeam(team);
				removed++;
			}
		}
		if (removed > 0) {
			BleachcraftMod.LOGGER.info("Removed {} scoreboard teams left by the old party system", removed);
		}
	}

	private static final java.util.regex.Pattern LEGACY_TEAM = java.util.regex.Pattern.compile("^p[0-9a-f]{15}$");

	private static void onServerStopped(ServerStoppedEvent event) {
		// Fresh book, viewer set and rate table keep one server session's parties and invites from
		// carrying into the next session in the same process.
		book = new PartyBook();
		VIEWERS.clear();
		RATE.clear();
	}

	// Action entry point shared by the packet receiver

	public static void act(ServerPlayer player, PartyActionPayload.Action action, UUID target) {
		// Requests over the rate limit are dropped with no reply to the client.
		if (!allowed(player))
			return;
		MinecraftServer server = player.level().getServer();
		switch (action) {
			case OPEN -> {
				VIEWERS.add(player.getUUID());
				// Empty note: opening the screen just returns the current snapshot, which now
				// includes the roster because the player is in VIEWERS.
				send(player, "", "", false);
			}
			case CLOSE -> VIEWERS.remove(player.getUUID());
			case INVITE -> {
				// Only online players are looked up; an offline or unknown id gets the offline
				// result note and the book is not consulted.
				ServerPlayer other = server.getPlayerList().getPlayer(target);
				if (other == null) {
					send(player, "party.bleachcraft.result.offline", "", true);
				} else {
					invite(player, other);
				}
			}
			case ACCEPT -> accept(player, target);
			case DECLINE -> decline(player, target);
			case LEAVE -> leave(player);
			case KICK -> kick(player, target);
			case PROMOTE -> promote(player, target);
			case DISBAND -> disband(player);
			// Both buttons share one handler, and the action itself picks the new friendly-fire
			// state.
			case FF_ON, FF_OFF -> friendlyFire(player, action == PartyActionPayload.Action.FF_ON);
			default -> {
			}
		}
	}

	// Party actions, each one validates, mutates, then tells the right people

	public static PartyBook.Result invite(ServerPlayer inviter, ServerPlayer target) {
		MinecraftServer server = inviter.level().getServer();
		// The inviter's display name goes into the book with the invite, so incoming-invite lists
		// can show it even when the inviter is offline.
		PartyBook.Result result = book.invite(inviter.getUUID(), name(inviter), target.getUUID(), server.getTickCount());
		if (result.ok()) {
			// The clickable chat invite goes only to the target, and the inviter gets the
			// invite_sent note through sync.
			sendInviteMessage(inviter, target);
			sync(server, book.touched(), inviter, "party.bleachcraft.invite_sent", name(target), false);
		} else {
			refuse(inviter, result, name(target));
		}
		return result;
	}

	public static PartyBook.Result accept(ServerPlayer player, @Nullable UUID from) {
		MinecraftServer server = player.level().getServer();
		// A from id with both halves zero is passed on as null, the same as a missing one.
		PartyBook.Result result = book.accept(player.getUUID(), name(player), from == null || (from.getLeastSignificantBits() == 0L && from.getMostSignificantBits() == 0L) ? null : from, server.getTickCount());
		if (result.ok()) {
			// Read after the accept so it is the party just joined.
			Party party = book.partyOf(player.getUUID());
			tellParty(server, party, player,
					Component.translatable("party.bleachcraft.joined", name(player)).withStyle(ChatFormatting.GREEN));
			// The you_joined note names the leader, resolved live or from the stored member name
			// if the leader is offline.
			sync(server, book.touched(), player, "party.bleachcraft.you_joined",
					party == null ? "" : leaderName(server, party), false);
		} else {
			refuse(player, result, "");
		}
		return result;
	}

	public static PartyBook.Result decline(ServerPlayer player, @Nullable UUID from) {
		MinecraftServer server = player.level().getServer();
		PartyBook.Result result = book.decline(player.getUUID(), from == null || (from.getLeastSignificantBits() == 0L && from.getMostSignificantBits() == 0L) ? null : from, server.getTickCount());
		if (result.ok()) {
			sync(server, book.touched(), player, "party.bleachcraft.declined", "", false);
		} else {
			refuse(player, result, "");
		}
		return result;
	}

	public static PartyBook.Result leave(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// Captured before book.leave runs so the remaining members can still be told.
		Party party = book.partyOf(player.getUUID());
		PartyBook.Result result = book.leave(player.getUUID());
		if (result.ok()) {
			tellParty(server, party, player,
					Component.translatable("party.bleachcraft.left", name(player)).withStyle(ChatFormatting.GRAY));
			sync(server, book.touched(), player, "party.bleachcraft.you_left", "", false);
		} else {
			refuse(player, result, "");
		}
		return result;
	}

	public static PartyBook.Result kick(ServerPlayer leader, UUID member) {
		MinecraftServer server = leader.level().getServer();
		Party party = book.partyOf(leader.getUUID());
		ServerPlayer kicked = server.getPlayerList().getPlayer(member);
		// Resolved before the kick so an offline member can still be named from the party's stored
		// member list.
		String kickedName = kicked != null ? name(kicked) : memberName(party, member);
		PartyBook.Result result = book.kick(leader.getUUID(), member);
		if (result.ok()) {
			if (kicked != null) {
				// The kicked player gets a personal notice here, separate from the line sent to
				// the party.
				kicked.sendSystemMessage(Component.translatable("party.bleachcraft.you_were_removed")
						.withStyle(ChatFormatting.GRAY));
			}
			tellParty(server, party, leader,
					Component.translatable("party.bleachcraft.removed", kickedName).withStyle(ChatFormatting.GRAY));
			sync(server, book.touched(), leader, "party.bleachcraft.removed", kickedName, false);
		} else {
			refuse(leader, result, kickedName);
		}
		return result;
	}

	public static PartyBook.Result promote(ServerPlayer leader, UUID member) {
		MinecraftServer server = leader.level().getServer();
		ServerPlayer promoted = server.getPlayerList().getPlayer(member);
		// Resolved before promote so an offline member can still be named from the party's stored
		// entry.
		String promotedName = promoted != null ? name(promoted) : memberName(book.partyOf(leader.getUUID()), member);
		PartyBook.Result result = book.promote(leader.getUUID(), member);
		if (result.ok()) {
			// Re-read through the promoted member after the change.
			Party party = book.partyOf(member);
			tellParty(server, party, leader,
					Component.translatable("party.bleachcraft.leads", promotedName).withStyle(ChatFormatting.GOLD));
			sync(server, book.touched(), leader, "party.bleachcraft.leads", promotedName, false);
		} else {
			refuse(leader, result, promotedName);
		}
		return result;
	}

	public static PartyBook.Result disband(ServerPlayer leader) {
		MinecraftServer server = leader.level().getServer();
		Party party = book.partyOf(leader.getUUID());
		// Online members are captured before book.disband runs so the notice can still reach them.
		List<ServerPlayer> told = party == null ? List.of() : members(server, party);
		PartyBook.Result result = book.disband(leader.getUUID());
		if (result.ok()) {
			for (ServerPlayer m : told) {
				if (m != leader) {
					m.sendSystemMessage(Component.translatable("party.bleachcraft.disbanded")
							.withStyle(ChatFormatting.GRAY));
				}
			}
			sync(server, book.touched(), leader, "party.bleachcraft.disbanded", "", false);
		} else {
			refuse(leader, result, "");
		}
		return result;
	}

	public static PartyBook.Result friendlyFire(ServerPlayer leader, boolean on) {
		MinecraftServer server = leader.level().getServer();
		PartyBook.Result result = book.setFriendlyFire(leader.getUUID(), on);
		if (result.ok()) {
			Party party = book.partyOf(leader.getUUID());
			Component line = Component.translatable("party.bleachcraft." + (on ? "ff_on" : "ff_off"))
					.withStyle(on ? ChatFormatting.RED : ChatFormatting.GREEN);
			tellParty(server, party, leader, line);
			// bad is true when friendly fire is turned on, so the leader's note is flagged like
			// the red chat line.
			sync(server, book.touched(), leader, "party.bleachcraft." + (on ? "ff_on" : "ff_off"), "", on);
		} else {
			refuse(leader, result, "");
		}
		return result;
	}

	private static void refuse(ServerPlayer player, PartyBook.Result result, String arg) {
		// Result names become keys by lowercasing; e.g. a constant named SOME_CASE gives
		// party.bleachcraft.result.some_case.
		send(player, "party.bleachcraft.result." + result.name().toLowerCase(Locale.ROOT), arg, true);
	}

	// Minecraft chat invite. Clicking a button runs the matching /party command.

	private static void sendInviteMessage(ServerPlayer inviter, ServerPlayer target) {
		// Uses the account name, not name(), so the clickable commands carry the login name rather
		// than the character name.
		String by = inviter.getGameProfile().name();
		MutableComponent accept = Component.translatable("party.bleachcraft.chat.accept")
				.withStyle(style -> style.withColor(ChatFormatting.GREEN).withUnderlined(true)
						.withClickEvent(new ClickEvent.RunCommand("/party accept " + by)));
		MutableComponent decline = Component.translatable("party.bleachcraft.chat.decline")
				.withStyle(style -> style.withColor(ChatFormatting.GRAY).withUnderlined(true)
						.withClickEvent(new ClickEvent.RunCommand("/party decline " + by)));
		target.sendSystemMessage(Component.translatable("party.bleachcraft.chat.invited", name(inviter))
				.append(" ").append(accept).append(" ").append(decline));
	}

	// Pushes

	private static void tellParty(MinecraftServer server, @Nullable Party party, @Nullable ServerPlayer except, Component line) {
		// A null party makes this a no-op.
		if (party == null)
			return;
		for (ServerPlayer m : members(server, party)) {
			if (m != except) {
				m.sendSystemMessage(line);
			}
		}
	}

	private static void sync(MinecraftServer server, Set<UUID> affected, @Nullable ServerPlayer actor) {
		sync(server, affected, actor, "", "", false);
	}

	private static void sync(MinecraftServer server, Set<UUID> affected, @Nullable ServerPlayer actor, String note, String arg, boolean bad) {
		// Copies affected before adding viewers so the caller's set is left unchanged.
		Set<UUID> targets = new HashSet<>(affected);
		targets.addAll(VIEWERS);
		for (UUID id : targets) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			// The actor is skipped here and sent exactly one snapshot below, the only one carrying
			// the note.
			if (player != null && player != actor) {
				PacketDistributor.sendToPlayer(player, snapshot(player, "", "", false));
			}
		}
		if (actor != null) {
			PacketDistributor.sendToPlayer(actor, snapshot(actor, note, arg, bad));
		}
	}

	private static void send(ServerPlayer player, String note, String arg, boolean bad) {
		PacketDistributor.sendToPlayer(player, snapshot(player, note, arg, bad));
	}

	private static void refreshViewers(MinecraftServer server) {
		if (!VIEWERS.isEmpty()) {
			// An empty affected set means only viewers are refreshed.
			sync(server, Set.of(), null);
		}
	}

	/**
	 * Builds one player's view: their party members, up to six outgoing invites to online players,
	 * every invite addressed to them, and the online roster only if they are a viewer.
	 */
	static PartySnapshotPayload snapshot(ServerPlayer player, String note, String arg, boolean bad) {
		MinecraftServer server = player.level().getServer();
		long now = server.getTickCount();
		Party party = book.partyOf(player.getUUID());
		List<PartySnapshotPayload.Member> members = new ArrayList<>();
		List<PartySnapshotPayload.Pending> outgoing = new ArrayList<>();
		if (party != null) {
			for (Party.Member member : party.members()) {
				// Offline members fall back to the name stored in the party and the race human.
				ServerPlayer online = server.getPlayerList().getPlayer(member.id());
				members.add(new PartySnapshotPayload.Member(member.id(),
						online == null ? member.name() : name(online),
						online == null ? "human" : race(online)));
			}
			for (PartyBook.Invite invite : book.invitesFrom(party.id(), now)) {
				ServerPlayer target = server.getPlayerList().getPlayer(invite.target());
				// Invites to offline targets are skipped, and at most six are listed.
				if (target != null && outgoing.size() < 6) {
					outgoing.add(new PartySnapshotPayload.Pending(target.getUUID(), name(target),
							(int) (invite.expiresAt() - now)));
				}
			}
		}
		List<PartySnapshotPayload.Incoming> incoming = new ArrayList<>();
		for (PartyBook.Invite invite : book.invitesFor(player.getUUID(), now)) {
			ServerPlayer inviter = server.getPlayerList().getPlayer(invite.inviter());
			incoming.add(new PartySnapshotPayload.Incoming(invite.party(), invite.inviter(), invite.inviterName(),
					inviter == null ? "human" : race(inviter), (int) (invite.expiresAt() - now)));
		}
		List<PartySnapshotPayload.Roster> roster = new ArrayList<>();
		if (VIEWERS.contains(player.getUUID())) {
			for (ServerPlayer other : server.getPlayerList().getPlayers()) {
				if (roster.size() >= PartySnapshotPayload.MAX_ROSTER)
					break;
				if (other.hasDisconnected())
					continue;
				Party theirs = book.partyOf(other.getUUID());
				// 1 means same party as this player, 2 another party with more than one member, 0
				// no party or a party of one; e.g. a player alone in their own party shows 0.
				int state = theirs == null ? 0 : theirs == party ? 1 : theirs.size() > 1 ? 2 : 0;
				roster.add(new PartySnapshotPayload.Roster(other.getUUID(), name(other),
						other.getGameProfile().name(), race(other), state));
			}
		}
		// With no party the player's own id fills the leader field, since the codec always writes
		// a UUID there.
		return new PartySnapshotPayload(party != null, party == null ? player.getUUID() : party.leader(),
				party != null && party.friendlyFire(), members, outgoing, incoming, roster,
				note == null ? "" : note, arg == null ? "" : arg, bad);
	}

	// Identity helpers, the canonical display name is the character plus clan rule

	public static String name(ServerPlayer player) {
		// Character name plus clan, e.g. character Ren with clan Sora gives Ren Sora; a blank
		// character name falls back to the account name, and a blank clan or none in any case
		// gives the character name alone.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		String first = vars == null || vars.CharacterName == null ? "" : vars.CharacterName.trim();
		String clan = vars == null || vars.Clan == null ? "" : vars.Clan.trim();
		if (first.isEmpty())
			return player.getGameProfile().name();
		if (clan.isEmpty() || clan.equalsIgnoreCase("none"))
			return first;
		return first + " " + clan;
	}

	public static String race(ServerPlayer player) {
		FactionIdentity identity = Factions.ofPlayer(player);
		// No main faction, or any faction outside the three listed, reports human.
		if (identity.main() == null)
			return "human";
		return switch (identity.main()) {
			case SHINIGAMI -> "shini";
			case QUINCY -> "quincy";
			case HOLLOW -> "hollow";
			default -> "human";
		};
	}

	private static String leaderName(MinecraftServer server, Party party) {
		ServerPlayer leader = server.getPlayerList().getPlayer(party.leader());
		// An offline leader falls back to the stored member name, or an empty string if none is
		// found.
		return leader != null ? name(leader) : memberName(party, party.leader());
	}

	private static String memberName(@Nullable Party party, UUID id) {
		if (party != null) {
			for (Party.Member member : party.members()) {
				if (member.id().equals(id))
					return member.name();
			}
		}
		// Empty when there is no party or the id is not a member.
		return "";
	}

	private static List<ServerPlayer> members(MinecraftServer server, Party party) {
		// Only online members are returned; offline ones are left out.
		List<ServerPlayer> out = new ArrayList<>(party.size());
		for (Party.Member member : party.members()) {
			ServerPlayer player = server.getPlayerList().getPlayer(member.id());
			if (player != null)
				out.add(player);
		}
		return out;
	}

	private static boolean allowed(ServerPlayer player) {
		// The window is a 20-tick server second; e.g. ticks 40 to 59 all fall in second 2.
		int second = player.level().getServer().getTickCount() / 20;
		int[] slot = RATE.computeIfAbsent(player.getUUID(), k -> new int[] {second, 0});
		// A new second resets the count, so the slot keeps no history beyond the current second.
		if (slot[0] != second) {
			slot[0] = second;
			slot[1] = 0;
		}
		// The count keeps rising past the limit within the same second and only resets at the next
		// one.
		return ++slot[1] <= ACTIONS_PER_SECOND;
	}
}
