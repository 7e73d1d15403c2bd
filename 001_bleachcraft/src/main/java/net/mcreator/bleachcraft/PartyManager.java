/*
 * Runs a server-side party system in which players create parties, invite others, accept or
 * decline invites, leave, and are kicked. Party records are kept in PartySavedData, while pending
 * invites are held only in a static in-memory map keyed by the invited player's UUID. A
 * party-changing action updates the saved record, then mirrorParty copies membership onto a
 * scoreboard team, then syncParty or syncSelf sends each affected online player a freshly built
 * ClientState through BleachNetwork. Several entry points first migrate a player found on a legacy
 * party-named scoreboard team into a saved party. Actions report their outcome through
 * ActionResult rather than exceptions.
 */
package net.mcreator.bleachcraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class PartyManager {

	/**
	 * Checked against members.size() both when an invite is sent and again when it is accepted,
	 * because several invites can be open at once and earlier accepts may fill the party.
	 */
	public static final int MAX_PARTY_SIZE = 6;
	/**
	 * Two minutes in milliseconds (2 * 60,000 = 120,000). It is added to
	 * System.currentTimeMillis() to form each Invite's expiresAt.
	 */
	private static final long INVITE_TTL_MS = 2 * 60_000L;

	/**
	 * Pending invites keyed by the invited player's UUID. Only this class touches it.
	 * pruneInvites, removeInvite and clearInvitesFromParty drop keys whose list becomes empty.
	 */
	private static final Map<UUID, List<Invite>> INVITES = new HashMap<>();

	private PartyManager() {
	}

	/**
	 * Makes the caller leader of a new one-member party, saves it, creates its scoreboard team and
	 * syncs the new state. A player already in a party, including one just migrated from a legacy
	 * team, gets a failure.
	 */
	public static ActionResult createParty(ServerPlayer player) {
		if (player == null)
			return ActionResult.fail("Invalid player.");

		PartySavedData data = data(player);
		migrateLegacyPartyIfNeeded(player);
		PartySavedData.PartyRecord existing = data.getPartyForPlayer(player.getUUID());
		if (existing != null) {
			// The existing party is resynced even though the request fails, so the client's view
			// is corrected.
			syncParty(server(player), existing.partyId, "You are already in a party.");
			return ActionResult.fail("You are already in a party.");
		}

		// The party id is the creator's UUID, or a random UUID if a party already uses that id. It
		// stays the same after the leader changes, so it does not always equal leaderId. It also
		// names the scoreboard team, through scoreboardTeamId.
		UUID partyId = data.getParty(player.getUUID()) == null ? player.getUUID() : UUID.randomUUID();
		PartySavedData.PartyRecord party = new PartySavedData.PartyRecord(partyId, player.getUUID());
		// The creator takes the next join order, which later decides leader succession in
		// oldestOnlineMember.
		party.addOrUpdate(player.getUUID(), playerName(player), data.nextJoinOrder());
		data.putParty(party);
		mirrorParty(server(player), party);

		syncParty(server(player), party.partyId, "Party created.");
		return ActionResult.ok("Party created.");
	}

	/**
	 * Resolves the UUID to an online player and delegates, so offline targets cannot be invited.
	 */
	public static ActionResult invite(ServerPlayer inviter, UUID targetId) {
		if (inviter == null || targetId == null)
			return ActionResult.fail("Invalid invite target.");
		ServerPlayer target = server(inviter).getPlayerList().getPlayer(targetId);
		if (target == null)
			return ActionResult.fail("That player is not online.");
		return invite(inviter, target);
	}

	public static ActionResult invite(ServerPlayer inviter, ServerPlayer target) {
		if (inviter == null || target == null)
			return ActionResult.fail("Invalid invite target.");
		if (inviter.getUUID().equals(target.getUUID()))
			return ActionResult.fail("You can't invite yourself.");

		// Both players are migrated first so that the party and contains checks below also see
		// legacy teams.
		migrateLegacyPartyIfNeeded(inviter);
		migrateLegacyPartyIfNeeded(target);

		PartySavedData data = data(inviter);
		PartySavedData.PartyRecord party = data.getPartyForPlayer(inviter.getUUID());
		// An inviter with no party gets one on the spot, with themselves as leader. createParty's
		// result is ignored and the record is looked up again, so any failure shows up as a null
		// party.
		if (party == null) {
			createParty(inviter);
			party = data.getPartyForPlayer(inviter.getUUID());
		}
		if (party == null)
			return ActionResult.fail("Could not create party.");
		if (!inviter.getUUID().equals(party.leaderId))
			return ActionResult.fail("Only the party leader can invite.");
		if (party.contains(target.getUUID()))
			return ActionResult.fail(target.getName().getString() + " is already in your party.");
		if (party.members.size() >= MAX_PARTY_SIZE)
			return ActionResult.fail("Party is full.");

		long now = System.currentTimeMillis();
		UUID invitePartyId = party.partyId;
		List<Invite> invites = INVITES.computeIfAbsent(target.getUUID(), key -> new ArrayList<>());
		// Drops any earlier invite from this same party and any expired one before adding the new
		// one. The target therefore holds at most one invite per party, and inviting again
		// restarts the two-minute timer.
		invites.removeIf(invite -> invite.partyId.equals(invitePartyId) || invite.expiresAt < now);
		invites.add(new Invite(invitePartyId, inviter.getUUID(), playerName(inviter), now + INVITE_TTL_MS));

		sendInviteMessage(inviter, target);
		sendChat(inviter, "Invite sent to " + playerName(target) + ".");
		// The target gets fresh state so the invite appears in pendingInvites. The party is
		// resynced with an empty message, which syncSelf sends without an action-bar line.
		syncSelf(target, "New party invite.");
		syncParty(server(inviter), party.partyId, "");
		return ActionResult.ok("Invite sent.");
	}

	/**
	 * The id may be the party id, as sent in ClientState.pendingInvites, or the inviter's UUID, as
	 * placed in the chat [ACCEPT] command. findInvite accepts either.
	 */
	public static ActionResult acceptInvite(ServerPlayer player, UUID inviterOrPartyId) {
		if (player == null || inviterOrPartyId == null)
			return ActionResult.fail("Invalid invite.");

		// Expired invites are purged first. findInvite would skip them anyway, but pruning keeps
		// INVITES from growing.
		pruneInvites();
		Invite invite = findInvite(player.getUUID(), inviterOrPartyId);
		if (invite == null) {
			syncSelf(player, "No valid invite found.");
			return ActionResult.fail("No valid invite found.");
		}

		PartySavedData data = data(player);
		PartySavedData.PartyRecord targetParty = data.getParty(invite.partyId);
		if (targetParty == null) {
			removeInvite(player.getUUID(), invite);
			syncSelf(player, "That party no longer exists.");
			return ActionResult.fail("That party no longer exists.");
		}
		// A player already in the target party is let through even when it is full, so accepting
		// again only refreshes their record.
		if (targetParty.members.size() >= MAX_PARTY_SIZE && !targetParty.contains(player.getUUID())) {
			syncSelf(player, "That party is full.");
			return ActionResult.fail("That party is full.");
		}

		PartySavedData.PartyRecord oldParty = data.getPartyForPlayer(player.getUUID());
		// The old party is left with clearScoreboard false, since mirrorParty below puts the
		// player on the new party's team.
		if (oldParty != null && !oldParty.partyId.equals(targetParty.partyId))
			removeFromParty(data, server(player), oldParty, player.getUUID(), false);

		// A fresh join order is passed, so a newly joined member ranks after existing members for
		// leader succession.
		targetParty.addOrUpdate(player.getUUID(), playerName(player), data.nextJoinOrder());
		data.putParty(targetParty);
		removeInvite(player.getUUID(), invite);
		// Any other invites the player still holds from this same party are dropped, since they
		// are now a member.
		clearInvitesFromParty(player.getUUID(), targetParty.partyId);
		mirrorParty(server(player), targetParty);

		syncParty(server(player), targetParty.partyId, playerName(player) + " joined the party.");
		return ActionResult.ok("Joined party.");
	}

	/**
	 * Unlike acceptInvite this does not prune first; findInvite already ignores expired entries.
	 */
	public static ActionResult declineInvite(ServerPlayer player, UUID inviterOrPartyId) {
		if (player == null || inviterOrPartyId == null)
			return ActionResult.fail("Invalid invite.");
		Invite invite = findInvite(player.getUUID(), inviterOrPartyId);
		if (invite == null) {
			syncSelf(player, "No valid invite found.");
			return ActionResult.fail("No valid invite found.");
		}

		removeInvite(player.getUUID(), invite);
		syncSelf(player, "Invite declined.");
		return ActionResult.ok("Invite declined.");
	}

	public static ActionResult leaveParty(ServerPlayer player) {
		if (player == null)
			return ActionResult.fail("Invalid player.");
		migrateLegacyPartyIfNeeded(player);

		PartySavedData data = data(player);
		PartySavedData.PartyRecord party = data.getPartyForPlayer(player.getUUID());
		if (party == null) {
			syncSelf(player, "You are not in a party.");
			return ActionResult.fail("You are not in a party.");
		}

		UUID partyId = party.partyId;
		removeFromParty(data, server(player), party, player.getUUID(), true);
		syncSelf(player, "You left the party.");
		// If the player was the last member, removeFromParty deleted the record and there is no
		// one left to notify.
		if (data.getParty(partyId) != null)
			syncParty(server(player), partyId, playerName(player) + " left the party.");
		return ActionResult.ok("You left the party.");
	}

	/**
	 * Only the leader may kick, and not themselves. The target is looked up in the saved member
	 * list, so an offline member can be kicked too.
	 */
	public static ActionResult kick(ServerPlayer leader, UUID targetId) {
		if (leader == null || targetId == null)
			return ActionResult.fail("Invalid target.");
		migrateLegacyPartyIfNeeded(leader);

		PartySavedData data = data(leader);
		PartySavedData.PartyRecord party = data.getPartyForPlayer(leader.getUUID());
		if (party == null)
			return ActionResult.fail("You are not in a party.");
		if (!leader.getUUID().equals(party.leaderId))
			return ActionResult.fail("Only the party leader can kick.");
		if (leader.getUUID().equals(targetId))
			return ActionResult.fail("Use leave instead.");
		PartySavedData.MemberRecord target = party.findMember(targetId);
		if (target == null)
			return ActionResult.fail("That player is not in your party.");

		// The name is read before removal because the member record is gone afterwards.
		String targetName = target.name;
		removeFromParty(data, server(leader), party, targetId, true);

		ServerPlayer onlineTarget = server(leader).getPlayerList().getPlayer(targetId);
		if (onlineTarget != null) {
			syncSelf(onlineTarget, "You were kicked from the party.");
			sendChat(onlineTarget, "You were kicked from the party by " + leader.getName().getString() + ".");
		}
		if (data.getParty(party.partyId) != null)
			syncParty(server(leader), party.partyId, targetName + " was kicked from the party.");
		return ActionResult.ok("Kicked " + targetName + ".");
	}

	/**
	 * Matches stored member names case-insensitively and takes the first match, then hands off to
	 * kick, which repeats the leader and self checks.
	 */
	public static ActionResult kickByName(ServerPlayer leader, String targetName) {
		if (leader == null || targetName == null)
			return ActionResult.fail("Invalid target.");
		PartySavedData.PartyRecord party = data(leader).getPartyForPlayer(leader.getUUID());
		if (party == null)
			return ActionResult.fail("You are not in a party.");
		for (PartySavedData.MemberRecord member : party.members) {
			if (member.name.equalsIgnoreCase(targetName))
				return kick(leader, member.uuid);
		}
		return ActionResult.fail("That player is not in your party.");
	}

	/**
	 * Passing the same player object twice returns false. The legacy team test lets players not
	 * yet migrated still count as partied.
	 */
	public static boolean areInSameParty(ServerPlayer first, ServerPlayer second) {
		if (first == null || second == null || first == second)
			return false;
		PartySavedData data = data(first);
		PartySavedData.PartyRecord a = data.getPartyForPlayer(first.getUUID());
		PartySavedData.PartyRecord b = data.getPartyForPlayer(second.getUUID());
		if (a != null && b != null && a.partyId.equals(b.partyId))
			return true;
		return areOnSameLegacyPartyTeam(first, second);
	}

	public static boolean isLeader(ServerPlayer player) {
		if (player == null)
			return false;
		PartySavedData.PartyRecord party = data(player).getPartyForPlayer(player.getUUID());
		return party != null && player.getUUID().equals(party.leaderId);
	}

	/**
	 * The four event handlers ignore non-server players. Dimension change and respawn only resend
	 * the player's own state.
	 */
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			handleLogin(player);
	}

	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			handleLogout(player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			syncSelf(player);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			syncSelf(player);
	}

	/**
	 * On login the stored name is refreshed and the join order kept. If the saved leader is not
	 * online, leadership moves to the earliest-joined online member before saving and mirroring.
	 */
	public static void handleLogin(ServerPlayer player) {
		if (player == null)
			return;
		migrateLegacyPartyIfNeeded(player);
		PartySavedData.PartyRecord party = data(player).getPartyForPlayer(player.getUUID());
		if (party != null) {
			PartySavedData.MemberRecord member = party.findMember(player.getUUID());
			// A new join order is issued only when the party has no member record for this player.
			long joinOrder = member == null ? data(player).nextJoinOrder() : member.joinOrder;
			party.addOrUpdate(player.getUUID(), playerName(player), joinOrder);
			promoteIfLeaderUnavailable(server(player), party);
			data(player).putParty(party);
			mirrorParty(server(player), party);
			syncParty(server(player), party.partyId, "");
		} else {
			syncSelf(player, "");
		}
	}

	/**
	 * Only a departing leader triggers work. Leadership passes to the online member with the
	 * lowest join order, excluding the leaving player. If no one else is online, leaderId is left
	 * unchanged.
	 */
	public static void handleLogout(ServerPlayer player) {
		if (player == null)
			return;
		PartySavedData data = data(player);
		PartySavedData.PartyRecord party = data.getPartyForPlayer(player.getUUID());
		if (party == null)
			return;

		if (player.getUUID().equals(party.leaderId)) {
			ServerPlayer replacement = oldestOnlineMember(server(player), party, player.getUUID());
			if (replacement != null) {
				party.leaderId = replacement.getUUID();
				data.putParty(party);
				mirrorParty(server(player), party);
				syncParty(server(player), party.partyId, replacement.getName().getString() + " is now party leader.");
			}
		}
	}

	public static void pruneInvites() {
		long now = System.currentTimeMillis();
		// Expired entries go first, then the second pass removes keys whose lists became empty.
		INVITES.values().forEach(list -> list.removeIf(invite -> invite.expiresAt < now));
		INVITES.entrySet().removeIf(entry -> entry.getValue().isEmpty());
	}

	public static void syncSelf(ServerPlayer player) {
		syncSelf(player, "");
	}

	/**
	 * A non-blank message is shown on the action bar (overlay true) and also carried in the state
	 * packet. A null or blank message sends only the state.
	 */
	public static void syncSelf(ServerPlayer player, String statusMessage) {
		if (player == null)
			return;
		if (statusMessage != null && !statusMessage.isBlank())
			player.sendSystemMessage(Component.literal(statusMessage), true);
		BleachNetwork.sendPartyStateTo(player, buildState(player, statusMessage));
	}

	/**
	 * Builds one player's view: their party and members with online flags, live invites, and every
	 * other online player who is not in their party. A null player yields a state holding only the
	 * message.
	 */
	public static ClientState buildState(ServerPlayer player, String statusMessage) {
		pruneInvites();
		ClientState state = new ClientState();
		if (player == null) {
			state.statusMessage = statusMessage == null ? "" : statusMessage;
			return state;
		}
		// Migration runs here too, so the first sync a legacy player receives already shows their
		// party.
		migrateLegacyPartyIfNeeded(player);

		MinecraftServer server = server(player);
		PartySavedData data = data(player);
		PartySavedData.PartyRecord party = data.getPartyForPlayer(player.getUUID());

		state.selfId = player.getUUID();
		state.selfName = playerName(player);
		state.maxSize = MAX_PARTY_SIZE;
		state.statusMessage = statusMessage == null ? "" : statusMessage;

		if (party != null) {
			state.inParty = true;
			state.partyId = party.partyId;
			state.leaderId = party.leaderId;
			PartySavedData.MemberRecord leader = party.findMember(party.leaderId);
			state.leaderName = leader == null ? "" : leader.name;
			state.isLeader = player.getUUID().equals(party.leaderId);
			for (PartySavedData.MemberRecord member : party.members) {
				ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(member.uuid);
				state.members.add(new PlayerEntry(member.uuid, member.name, member.uuid.equals(party.leaderId), online != null));
			}
		}

		// Invites whose party no longer exists are skipped. Each entry's id is the party id, which
		// acceptInvite and declineInvite accept.
		for (Invite invite : INVITES.getOrDefault(player.getUUID(), List.of())) {
			PartySavedData.PartyRecord invitedParty = data.getParty(invite.partyId);
			if (invitedParty == null)
				continue;
			PartySavedData.MemberRecord leader = invitedParty.findMember(invitedParty.leaderId);
			// The current leader's stored name is preferred over the inviter's name, so the entry
			// stays correct if leadership changed after the invite was sent.
			String name = leader == null || leader.name.isBlank() ? invite.inviterName : leader.name;
			state.pendingInvites.add(new PlayerEntry(invite.partyId, name, true, true));
		}

		// Players in other parties are still listed, since inviting them is allowed and accepting
		// moves them.
		if (server != null) {
			for (ServerPlayer other : server.getPlayerList().getPlayers()) {
				if (other.getUUID().equals(player.getUUID()))
					continue;
				if (party != null && party.contains(other.getUUID()))
					continue;
				state.availablePlayers.add(new PlayerEntry(other.getUUID(), playerName(other), false, true));
			}
		}

		return state;
	}

	/**
	 * Reads the party through the overworld's PartySavedData and sends each online member their
	 * own state. Offline members are skipped.
	 */
	private static void syncParty(MinecraftServer server, UUID partyId, String statusMessage) {
		if (server == null || partyId == null)
			return;
		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		if (overworld == null)
			return;
		PartySavedData data = PartySavedData.get(overworld);
		PartySavedData.PartyRecord party = data.getParty(partyId);
		if (party == null)
			return;
		for (PartySavedData.MemberRecord member : party.members) {
			ServerPlayer online = server.getPlayerList().getPlayer(member.uuid);
			if (online != null)
				syncSelf(online, statusMessage);
		}
	}

	/**
	 * Removes one member, deletes the party if it becomes empty, hands leadership on if needed,
	 * saves, optionally takes the player off this party's team, and re-mirrors.
	 */
	private static void removeFromParty(PartySavedData data, MinecraftServer server, PartySavedData.PartyRecord party, UUID playerId,
			boolean clearScoreboard) {
		if (party == null || playerId == null)
			return;
		party.remove(playerId);

		// With no members left, both the scoreboard team and the saved party are deleted. The
		// early return skips the leader and mirror steps, which would have nothing to act on.
		if (party.members.isEmpty()) {
			removeScoreboardTeam(server, party.partyId);
			data.removeParty(party.partyId);
			return;
		}

		// A departing leader is replaced by the first remaining entry in members, not by join
		// order.
		if (playerId.equals(party.leaderId))
			party.leaderId = party.members.get(0).uuid;
		data.putParty(party);

		// The player is taken off the team only if their current team is this party's team, so a
		// team set up elsewhere is left alone.
		if (clearScoreboard && server != null) {
			ServerPlayer player = server.getPlayerList().getPlayer(playerId);
			if (player != null) {
				PlayerTeam team = server.getScoreboard().getPlayersTeam(player.getScoreboardName());
				if (team != null && team.getName().equals(scoreboardTeamId(party.partyId)))
					server.getScoreboard().removePlayerFromTeam(player.getScoreboardName(), team);
			}
		}
		mirrorParty(server, party);
	}

	/**
	 * Changes leaderId in memory only; handleLogin saves the record right after.
	 */
	private static void promoteIfLeaderUnavailable(MinecraftServer server, PartySavedData.PartyRecord party) {
		if (server == null || party == null)
			return;
		if (server.getPlayerList().getPlayer(party.leaderId) != null)
			return;
		ServerPlayer replacement = oldestOnlineMember(server, party, null);
		if (replacement != null)
			party.leaderId = replacement.getUUID();
	}

	/**
	 * Returns the online member with the smallest joinOrder, skipping excluded, or null if none
	 * qualify. For example, with orders 3 (offline), 5 and 9 (both online), the member with 5 is
	 * returned.
	 */
	private static ServerPlayer oldestOnlineMember(MinecraftServer server, PartySavedData.PartyRecord party, UUID excluded) {
		ServerPlayer best = null;
		long bestOrder = Long.MAX_VALUE;
		for (PartySavedData.MemberRecord member : party.members) {
			if (excluded != null && excluded.equals(member.uuid))
				continue;
			ServerPlayer online = server.getPlayerList().getPlayer(member.uuid);
			if (online == null)
				continue;
			if (member.joinOrder < bestOrder) {
				best = online;
				bestOrder = member.joinOrder;
			}
		}
		return best;
	}

	/**
	 * Creates the team if needed, names it after the leader, disables friendly fire and shows
	 * invisible teammates. It then adds online members not already on it. It never removes
	 * players; removeFromParty and removeScoreboardTeam do that.
	 */
	private static void mirrorParty(MinecraftServer server, PartySavedData.PartyRecord party) {
		if (server == null || party == null)
			return;
		Scoreboard scoreboard = server.getScoreboard();
		String teamId = scoreboardTeamId(party.partyId);
		PlayerTeam team = scoreboard.getPlayerTeam(teamId);
		if (team == null)
			team = scoreboard.addPlayerTeam(teamId);

		PartySavedData.MemberRecord leader = party.findMember(party.leaderId);
		// Falls back to "Party" when the leader has no member record.
		team.setDisplayName(Component.literal(leader == null ? "Party" : leader.name));
		team.setAllowFriendlyFire(false);
		team.setSeeFriendlyInvisibles(true);

		for (PartySavedData.MemberRecord member : party.members) {
			ServerPlayer online = server.getPlayerList().getPlayer(member.uuid);
			if (online == null)
				continue;
			PlayerTeam current = scoreboard.getPlayersTeam(online.getScoreboardName());
			if (current != null && teamId.equals(current.getName()))
				continue;
			scoreboard.addPlayerToTeam(online.getScoreboardName(), team);
		}
	}

	private static void removeScoreboardTeam(MinecraftServer server, UUID partyId) {
		if (server == null || partyId == null)
			return;
		Scoreboard scoreboard = server.getScoreboard();
		PlayerTeam team = scoreboard.getPlayerTeam(scoreboardTeamId(partyId));
		if (team != null)
			scoreboard.removePlayerTeam(team);
	}

	/**
	 * Strips dashes and keeps "p" plus the first 15 hex digits, giving 16 characters. For example,
	 * 123e4567-e89b-12d3-a456-426614174000 gives p123e4567e89b12d.
	 */
	public static String scoreboardTeamId(UUID partyId) {
		String hex = partyId.toString().replace("-", "");
		return "p" + hex.substring(0, Math.min(15, hex.length()));
	}

	private static PartySavedData data(ServerPlayer player) {
		return PartySavedData.get(player.level());
	}

	/**
	 * Applies only to a player with no saved party whose scoreboard team name fits the party
	 * pattern. It builds a saved party from the online players on that team. Offline players on
	 * the team are not included.
	 */
	private static void migrateLegacyPartyIfNeeded(ServerPlayer player) {
		if (player == null || server(player) == null)
			return;
		PartySavedData data = data(player);
		if (data.getPartyForPlayer(player.getUUID()) != null)
			return;

		PlayerTeam team = server(player).getScoreboard().getPlayersTeam(player.getScoreboardName());
		if (team == null || !isPartyTeamName(team.getName()))
			return;

		List<ServerPlayer> onlineMembers = new ArrayList<>();
		for (ServerPlayer candidate : server(player).getPlayerList().getPlayers()) {
			PlayerTeam candidateTeam = server(player).getScoreboard().getPlayersTeam(candidate.getScoreboardName());
			if (candidateTeam != null && team.getName().equals(candidateTeam.getName()))
				onlineMembers.add(candidate);
		}
		if (onlineMembers.isEmpty())
			return;

		// The leader defaults to the first online team member in player-list order. A member whose
		// name matches the team's display name takes precedence, since mirrorParty sets the
		// display name to the leader's name.
		ServerPlayer leader = onlineMembers.get(0);
		String display = team.getDisplayName() == null ? "" : team.getDisplayName().getString();
		for (ServerPlayer candidate : onlineMembers) {
			if (candidate.getName().getString().equalsIgnoreCase(display)) {
				leader = candidate;
				break;
			}
		}

		// The new party's id is the chosen leader's UUID. mirrorParty then moves members onto the
		// team derived from that id, which may differ from the legacy team's name.
		PartySavedData.PartyRecord party = new PartySavedData.PartyRecord(leader.getUUID(), leader.getUUID());
		for (ServerPlayer member : onlineMembers)
			party.addOrUpdate(member.getUUID(), member.getName().getString(), data.nextJoinOrder());
		data.putParty(party);
		mirrorParty(server(player), party);
	}

	/**
	 * Compares the two team objects by reference and requires the party name pattern, so ordinary
	 * non-party teams never count.
	 */
	private static boolean areOnSameLegacyPartyTeam(ServerPlayer first, ServerPlayer second) {
		if (first == null || second == null || server(first) == null)
			return false;
		PlayerTeam a = server(first).getScoreboard().getPlayersTeam(first.getScoreboardName());
		PlayerTeam b = server(second).getScoreboard().getPlayersTeam(second.getScoreboardName());
		return a != null && a == b && isPartyTeamName(a.getName());
	}

	private static MinecraftServer server(ServerPlayer player) {
		return player == null || player.level() == null ? null : player.level().getServer();
	}

	private static String playerName(ServerPlayer player) {
		return player == null ? "Unknown" : player.getName().getString();
	}

	// Matches the "p" + 15 hex digit names produced by scoreboardTeamId.
	private static boolean isPartyTeamName(String teamName) {
		if (teamName == null || teamName.length() != 16 || !teamName.startsWith("p"))
			return false;
		for (int i = 1; i < teamName.length(); i++) {
			char c = Character.toLowerCase(teamName.charAt(i));
			if ((c < '0' || c > '9') && (c < 'a' || c > 'f'))
				return false;
		}
		return true;
	}

	/**
	 * Returns the first unexpired invite whose party id or inviter id equals the given id, without
	 * removing expired entries.
	 */
	private static Invite findInvite(UUID targetId, UUID inviterOrPartyId) {
		List<Invite> invites = INVITES.get(targetId);
		if (invites == null)
			return null;
		long now = System.currentTimeMillis();
		for (Invite invite : invites) {
			if (invite.expiresAt < now)
				continue;
			if (invite.partyId.equals(inviterOrPartyId) || invite.inviterId.equals(inviterOrPartyId))
				return invite;
		}
		return null;
	}

	/**
	 * Removal uses the Invite object's identity, since Invite does not override equals.
	 */
	private static void removeInvite(UUID targetId, Invite invite) {
		List<Invite> invites = INVITES.get(targetId);
		if (invites == null)
			return;
		invites.remove(invite);
		if (invites.isEmpty())
			INVITES.remove(targetId);
	}

	/**
	 * Drops every invite the target holds from the given party, not just the one accepted.
	 */
	private static void clearInvitesFromParty(UUID targetId, UUID partyId) {
		List<Invite> invites = INVITES.get(targetId);
		if (invites == null)
			return;
		invites.removeIf(invite -> invite.partyId.equals(partyId));
		if (invites.isEmpty())
			INVITES.remove(targetId);
	}

	private static void sendChat(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message));
	}

	/**
	 * Both click commands carry the inviter's UUID rather than the party id; findInvite matches
	 * either.
	 */
	private static void sendInviteMessage(ServerPlayer inviter, ServerPlayer target) {
		if (inviter == null || target == null)
			return;
		String inviterName = playerName(inviter);
		String inviterId = inviter.getUUID().toString();
		MutableComponent accept = Component.literal("[ACCEPT]")
				.withStyle(style -> style.withColor(ChatFormatting.GREEN)
						.withUnderlined(true)
						.withClickEvent(new ClickEvent.RunCommand("/party accept " + inviterId))
						.withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to join " + inviterName + "'s party"))));
		MutableComponent decline = Component.literal("[DECLINE]")
				.withStyle(style -> style.withColor(ChatFormatting.RED)
						.withUnderlined(true)
						.withClickEvent(new ClickEvent.RunCommand("/party decline " + inviterId))
						.withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to decline " + inviterName + "'s invite"))));
		target.sendSystemMessage(Component.literal(inviterName + " invited you to their party. ")
				.append(accept)
				.append(Component.literal(" "))
				.append(decline));
	}

	/**
	 * One pending invite, immutable after construction. A null inviter name becomes an empty
	 * string so buildState's fallback name is never null.
	 */
	private static final class Invite {
		final UUID partyId;
		final UUID inviterId;
		final String inviterName;
		final long expiresAt;

		Invite(UUID partyId, UUID inviterId, String inviterName, long expiresAt) {
			this.partyId = partyId;
			this.inviterId = inviterId;
			this.inviterName = inviterName == null ? "" : inviterName;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Outcome of a party action. A null message becomes an empty string.
	 */
	public static final class ActionResult {
		public final boolean success;
		public final String message;

		private ActionResult(boolean success, String message) {
			this.success = success;
			this.message = message == null ? "" : message;
		}

		public static ActionResult ok(String message) {
			return new ActionResult(true, message);
		}

		public static ActionResult fail(String message) {
			return new ActionResult(false, message);
		}
	}

	/**
	 * Snapshot sent to one client, built fresh by buildState on each sync. The three lists start
	 * empty and are filled only by buildState.
	 */
	public static final class ClientState {
		public UUID selfId;
		public String selfName = "";
		public boolean inParty;
		public boolean isLeader;
		public UUID partyId;
		public UUID leaderId;
		public String leaderName = "";
		public int maxSize = MAX_PARTY_SIZE;
		public String statusMessage = "";
		public final List<PlayerEntry> members = new ArrayList<>();
		public final List<PlayerEntry> pendingInvites = new ArrayList<>();
		public final List<PlayerEntry> availablePlayers = new ArrayList<>();
	}

	/**
	 * Used for members, pending invites (where id is the party id) and available players. A null
	 * or blank name becomes "Unknown".
	 */
	public static final class PlayerEntry {
		public final UUID id;
		public final String name;
		public final boolean leader;
		public final boolean online;

		public PlayerEntry(UUID id, String name, boolean leader, boolean online) {
			this.id = id;
			this.name = name == null || name.isBlank() ? "Unknown" : name;
			this.leader = leader;
			this.online = online;
		}
	}
}
