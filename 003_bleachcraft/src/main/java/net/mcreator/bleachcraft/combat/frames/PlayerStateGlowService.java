/*
 * Makes combat states visible by turning on an entity's glowing flag and sending every online
 * player client-only scoreboard team packets, so the outline takes a color chosen per state. On
 * each update, updateLiving picks the highest-priority state, compares it with the state stored in
 * the entity's persistent NBT, and calls sendMembership for ADD or REMOVE. sendMembership records
 * what each receiver was told in SENT_MEMBERSHIP, so a REMOVE reaches only receivers that got the
 * matching ADD. Teams are named per receiver with a random suffix, and ensureTeams must define
 * them on a client before any membership packet. When the glow ends, the color is kept for
 * COLOR_CLEAR_DELAY_TICKS through a pending-removal entry, then the entity's real scoreboard team
 * is sent again.
 */
package net.mcreator.bleachcraft.combat.frames;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PlayerStateGlowService {
    /**
     * State and pending keys are stored on the glowing entity, while NBT_TEAMS_SENT and
     * NBT_TEAM_SUFFIX are stored on each receiving player. STATUS_SET_GLOWING_KEY is only read
     * here: when it is true, the glowing flag is never switched off by this class.
     */
    private static final String NBT_STATE = "bc_state_glow";
    private static final String NBT_PENDING_REMOVE_STATE = "bc_state_glow_pending_remove";
    private static final String NBT_PENDING_REMOVE_AT = "bc_state_glow_pending_remove_at";
    private static final String NBT_TEAMS_SENT = "bc_state_glow_teams_sent";
    private static final String NBT_TEAM_SUFFIX = "bc_state_glow_team_suffix";
    private static final String NBT_LAST_ENTITY_REFRESH = "bc_state_glow_last_entity_refresh";
    private static final String STATUS_SET_GLOWING_KEY = "bc_status_set_glowing";

    // Keep membership for a few ticks after the glow is removed before dropping the team color.
    private static final int COLOR_CLEAR_DELAY_TICKS = 3;
    /**
     * Once the first ADD for a non-player entity has gone out, it is sent again at most every 20
     * ticks while the state holds, which reaches players who came online after that first ADD.
     */
    private static final int ENTITY_MEMBERSHIP_REFRESH_TICKS = 20;
    /**
     * Maps a receiver's UUID to a map from member scoreboard name to the fake team name last added
     * for that receiver. The entry is dropped at logout and reset at login.
     */
    private static final Map<UUID, Map<String, String>> SENT_MEMBERSHIP = new ConcurrentHashMap<>();

    private PlayerStateGlowService() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide())
            update(player);
    }

    /**
     * The order matters. The session reset drops stale membership and picks a fresh suffix. The
     * team definitions go out next. Removing NBT_STATE makes update see the state as new and
     * broadcast an ADD. refreshExistingStatesFor gives the joining player the colors other players
     * already show.
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resetTeamSession(player);
            ensureTeams(player);
            player.getPersistentData().remove(NBT_STATE);
            refreshExistingStatesFor(player);
            update(player);
        }
    }

    /**
     * NBT_TEAMS_SENT is kept, so ensureTeams sends nothing if the teams were already defined.
     * Removing NBT_STATE forces the current state to be added again.
     */
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ensureTeams(player);
            player.getPersistentData().remove(NBT_STATE);
            update(player);
        }
    }

    /**
     * clear tells the other receivers to remove this player's fake membership before this
     * receiver's own map is discarded.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
            SENT_MEMBERSHIP.remove(player.getUUID());
        }
    }

    /**
     * Passing true enables the PARRY state and the throttled membership refresh, which players
     * never get.
     */
    public static void updateNonPlayer(LivingEntity entity) {
        if (entity != null && !(entity instanceof ServerPlayer) && !entity.level().isClientSide())
            updateLiving(entity, true);
    }

    public static void clearNonPlayer(LivingEntity entity) {
        if (entity != null && !(entity instanceof ServerPlayer))
            clear(entity);
    }

    private static void update(ServerPlayer player) {
        updateLiving(player, false);
    }

    /**
     * Example: previous CONTROL, now NONE, no status glow. The glowing flag is turned off at once
     * and a REMOVE is scheduled for gameTime+3, so the yellow color lasts three more ticks. If the
     * status glow is set, the entity keeps glowing, so the REMOVE and the real team are sent at
     * once instead of showing the old color.
     */
    private static void updateLiving(LivingEntity entity, boolean includeNpcParry) {
        if (!isCombatStateGlowEnabled(entity)) {
            clear(entity);
            return;
        }
        VisualState state = resolveState(entity, includeNpcParry);
        CompoundTag nbt = entity.getPersistentData();
        // This runs before the comparison below. While a removal is pending, NBT_STATE is already
        // gone, so a new active state cancels the removal and is then sent as a fresh ADD.
        clearPendingRemovalIfReady(entity, nbt, state);
        VisualState previous = fromName(nbt.getStringOr(NBT_STATE, ""));

        // Check if setGlowing status is active
        boolean desiredGlow = state != VisualState.NONE || nbt.getBooleanOr(STATUS_SET_GLOWING_KEY, false);
        // With the state and glow flag unchanged, nothing is sent except the throttled refresh for
        // non-player entities.
        if (state == previous && entity.hasGlowingTag() == desiredGlow) {
            maybeRefreshEntityMembership(entity, state, includeNpcParry);
            return;
        }

        // The ADD overwrites the receiver's recorded team for this member, so a later REMOVE for
        // the old state's team matches nothing and is skipped.
        if (state != VisualState.NONE && previous != state) {
            clearPendingRemoval(nbt);
            sendMembership(entity, state, ClientboundSetPlayerTeamPacket.Action.ADD);
        }

        if (state == VisualState.NONE) {
            nbt.remove(NBT_STATE);
            if (previous != VisualState.NONE && nbt.getBooleanOr(STATUS_SET_GLOWING_KEY, false)) {
                // If there's a status glow handle via real team
                sendMembership(entity, previous, ClientboundSetPlayerTeamPacket.Action.REMOVE);
                restoreRealTeam(entity);
            } else if (!nbt.getBooleanOr(STATUS_SET_GLOWING_KEY, false)) {
                entity.setGlowingTag(false);
                if (previous != VisualState.NONE)
                    scheduleRemoval(nbt, previous, entity.level().getGameTime() + COLOR_CLEAR_DELAY_TICKS);
            }
        } else {
            nbt.putString(NBT_STATE, state.name());
            entity.setGlowingTag(true);
        }
    }

    /**
     * Unlike the normal path, the REMOVE here is immediate with no delay, and any pending removal
     * is discarded.
     */
    private static void clear(LivingEntity entity) {
        if (entity == null)
            return;
        CompoundTag nbt = entity.getPersistentData();
        VisualState previous = fromName(nbt.getStringOr(NBT_STATE, ""));
        if (previous != VisualState.NONE) {
            sendMembership(entity, previous, ClientboundSetPlayerTeamPacket.Action.REMOVE);
            restoreRealTeam(entity);
        }
        nbt.remove(NBT_STATE);
        nbt.remove(NBT_LAST_ENTITY_REFRESH);
        clearPendingRemoval(nbt);
        if (!nbt.getBooleanOr(STATUS_SET_GLOWING_KEY, false))
            entity.setGlowingTag(false);
    }

    /**
     * The removal fires once game time reaches the stored tick. A missing timestamp reads as 0, so
     * it fires on the first check.
     */
    private static void clearPendingRemovalIfReady(LivingEntity entity, CompoundTag nbt, VisualState activeState) {
        VisualState pending = fromName(nbt.getStringOr(NBT_PENDING_REMOVE_STATE, ""));
        if (pending == VisualState.NONE)
            return;
        if (activeState != VisualState.NONE) {
            clearPendingRemoval(nbt);
            return;
        }
        if (entity.level().getGameTime() < nbt.getLongOr(NBT_PENDING_REMOVE_AT, 0L))
            return;
        sendMembership(entity, pending, ClientboundSetPlayerTeamPacket.Action.REMOVE);
        restoreRealTeam(entity);
        clearPendingRemoval(nbt);
    }

    /**
     * Removal is deferred through NBT rather than sent now, so it survives between ticks.
     */
    private static void scheduleRemoval(CompoundTag nbt, VisualState state, long removeAt) {
        nbt.putString(NBT_PENDING_REMOVE_STATE, state.name());
        nbt.putLong(NBT_PENDING_REMOVE_AT, removeAt);
    }

    private static void clearPendingRemoval(CompoundTag nbt) {
        nbt.remove(NBT_PENDING_REMOVE_STATE);
        nbt.remove(NBT_PENDING_REMOVE_AT);
    }

    /**
     * The checks run in priority order and the first match wins. For example, an entity with super
     * armor that is also in hitstun shows SUPER_ARMOR (gold), not CONTROL.
     */
    private static VisualState resolveState(LivingEntity entity, boolean includeNpcParry) {
        if (CombatArmorService.hasSuperArmor(entity))
            return VisualState.SUPER_ARMOR;
        if (CombatControlService.isControlled(entity, CombatControlType.HARD_CC) || CombatControlService.isHardCc(entity))
            return VisualState.HARD_CC;
        if (CombatControlService.isControlled(entity, CombatControlType.HITSTUN)
                || CombatControlService.isControlled(entity, CombatControlType.STAGGER)
                || CombatControlService.isControlled(entity, CombatControlType.SOFT_CC))
            return VisualState.CONTROL;
        if (includeNpcParry && ParryService.isNpcParryActive(entity))
            return VisualState.PARRY;
        if (InvincibilityFrameService.hasIFrames(entity))
            return VisualState.IFRAMES;
        if (CombatArmorService.hasHyperArmor(entity))
            return VisualState.HYPER_ARMOR;
        if (CombatArmorService.hasArmor(entity))
            return VisualState.ARMOR;
        return VisualState.NONE;
    }

    /**
     * The glow stays enabled when there is no level or the game rule is missing or unbound. When
     * the rule is bound, a non-server level or a false value disables it.
     */
    private static boolean isCombatStateGlowEnabled(LivingEntity entity) {
        if (entity == null || entity.level() == null)
            return true;
        var gameRule = BleachcraftGameRules.SHOW_COMBAT_STATE_GLOW;
        if (gameRule == null || !gameRule.isBound())
            return true;
        return entity.level() instanceof ServerLevel serverLevel
                && Boolean.TRUE.equals(serverLevel.getGameRules().get(gameRule.get()));
    }

    /**
     * Sends one team definition for each state except NONE, once per receiver until
     * resetTeamSession clears the flag at login.
     */
    private static void ensureTeams(ServerPlayer receiver) {
        CompoundTag nbt = receiver.getPersistentData();
        if (nbt.getBooleanOr(NBT_TEAMS_SENT, false))
            return;
        for (VisualState state : VisualState.values()) {
            if (state == VisualState.NONE)
                continue;
            receiver.connection.send(ClientboundSetPlayerTeamPacket.createAddOrModifyPacket(makeTeam(state, receiver), true));
        }
        nbt.putBoolean(NBT_TEAMS_SENT, true);
    }

    /**
     * ensureTeams runs for each receiver so the team exists on that client before the membership
     * packet. A REMOVE is sent only if the receiver's recorded team for this member equals this
     * state's team.
     */
    private static void sendMembership(LivingEntity entity, VisualState state, ClientboundSetPlayerTeamPacket.Action action) {
        MinecraftServer server = server(entity);
        if (state == VisualState.NONE || server == null)
            return;
        String member = entity.getScoreboardName();
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) {
            ensureTeams(receiver);
            String team = teamName(state, receiver);
            Map<String, String> sent = SENT_MEMBERSHIP.computeIfAbsent(receiver.getUUID(), id -> new HashMap<>());
            if (action == ClientboundSetPlayerTeamPacket.Action.REMOVE) {
                if (!team.equals(sent.get(member)))
                    continue;
                sent.remove(member);
            } else {
                sent.put(member, team);
            }
            receiver.connection.send(ClientboundSetPlayerTeamPacket.createPlayerPacket(makeTeam(state, receiver), member, action));
        }
    }

    /**
     * For each receiver, clears the recorded fake membership and re-adds the member to its real
     * server team. If the entity has no real team, nothing is sent and the recorded entries stay
     * as they are.
     */
    private static void restoreRealTeam(LivingEntity entity) {
        MinecraftServer server = server(entity);
        if (server == null)
            return;
        PlayerTeam realTeam = server.getScoreboard().getPlayersTeam(entity.getScoreboardName());
        if (realTeam == null)
            return;
        for (ServerPlayer receiver : server.getPlayerList().getPlayers()) {
            Map<String, String> sent = SENT_MEMBERSHIP.get(receiver.getUUID());
            if (sent != null)
                sent.remove(entity.getScoreboardName());
            receiver.connection.send(ClientboundSetPlayerTeamPacket.createPlayerPacket(realTeam, entity.getScoreboardName(), ClientboundSetPlayerTeamPacket.Action.ADD));
        }
    }

    /**
     * Only players are covered here, using each player's stored NBT_STATE. Non-player entities
     * reach the new player through the 20-tick refresh.
     */
    private static void refreshExistingStatesFor(ServerPlayer receiver) {
        MinecraftServer server = receiver.level() instanceof ServerLevel level ? level.getServer() : null;
        if (server == null)
            return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            VisualState state = fromName(player.getPersistentData().getStringOr(NBT_STATE, ""));
            if (state == VisualState.NONE)
                continue;
            SENT_MEMBERSHIP.computeIfAbsent(receiver.getUUID(), id -> new HashMap<>()).put(player.getScoreboardName(), teamName(state, receiver));
            receiver.connection.send(ClientboundSetPlayerTeamPacket.createPlayerPacket(makeTeam(state, receiver), player.getScoreboardName(), ClientboundSetPlayerTeamPacket.Action.ADD));
        }
    }

    /**
     * A missing timestamp reads as 0, so the first call after a state is set sends immediately.
     * Later calls wait until 20 ticks have passed.
     */
    private static void maybeRefreshEntityMembership(LivingEntity entity, VisualState state, boolean entityRefreshEnabled) {
        if (!entityRefreshEnabled || state == VisualState.NONE || entity.level() == null)
            return;
        CompoundTag nbt = entity.getPersistentData();
        long now = entity.level().getGameTime();
        if (now - nbt.getLongOr(NBT_LAST_ENTITY_REFRESH, 0L) < ENTITY_MEMBERSHIP_REFRESH_TICKS)
            return;
        nbt.putLong(NBT_LAST_ENTITY_REFRESH, now);
        sendMembership(entity, state, ClientboundSetPlayerTeamPacket.Action.ADD);
    }

    /**
     * A new suffix gives this session's team names fresh values, and clearing NBT_TEAMS_SENT makes
     * ensureTeams define them again.
     */
    private static void resetTeamSession(ServerPlayer receiver) {
        SENT_MEMBERSHIP.remove(receiver.getUUID());
        CompoundTag nbt = receiver.getPersistentData();
        nbt.remove(NBT_TEAMS_SENT);
        nbt.putString(NBT_TEAM_SUFFIX, createTeamSuffix(receiver));
    }

    /**
     * Keeps the low 20 bits as hex, so the result has at most five digits. Example: a seed of
     * 0x12345678 masks to 0x45678, which gives "45678".
     */
    private static String createTeamSuffix(ServerPlayer receiver) {
        int seed = (int) (System.nanoTime() ^ (receiver.getUUID().getLeastSignificantBits() >>> 32) ^ receiver.getId());
        return Integer.toHexString(seed & 0xFFFFF);
    }

    /**
     * Example: CONTROL with suffix "45678" becomes "bcsg_ctl_45678". A blank suffix is generated
     * and stored on first use.
     */
    private static String teamName(VisualState state, ServerPlayer receiver) {
        CompoundTag nbt = receiver.getPersistentData();
        String suffix = nbt.getStringOr(NBT_TEAM_SUFFIX, "");
        if (suffix.isBlank()) {
            suffix = createTeamSuffix(receiver);
            nbt.putString(NBT_TEAM_SUFFIX, suffix);
        }
        return state.teamName + "_" + suffix;
    }

    /**
     * The team belongs to a throwaway Scoreboard, so it is never registered on the server. It
     * exists only to build packets, with its color taken from the state.
     */
    private static PlayerTeam makeTeam(VisualState state, ServerPlayer receiver) {
        PlayerTeam team = new PlayerTeam(new Scoreboard(), teamName(state, receiver));
        team.setDisplayName(Component.literal(state.teamName));
        team.setColor(Optional.of(state.color));
        team.setAllowFriendlyFire(true);
        team.setSeeFriendlyInvisibles(false);
        return team;
    }

    /**
     * Blank or unknown names, such as an empty NBT value, give NONE.
     */
    private static VisualState fromName(String name) {
        if (name == null || name.isBlank())
            return VisualState.NONE;
        try {
            return VisualState.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return VisualState.NONE;
        }
    }

    private static MinecraftServer server(LivingEntity entity) {
        return entity == null || entity.level() == null ? null : entity.level().getServer();
    }

    /**
     * teamName is the prefix for each receiver's team name. NONE has an empty prefix and is never
     * sent, because sendMembership and ensureTeams skip it.
     */
    private enum VisualState {
        NONE("", TeamColor.WHITE),
        IFRAMES("bcsg_ifr", TeamColor.WHITE),
        CONTROL("bcsg_ctl", TeamColor.YELLOW),
        HARD_CC("bcsg_hcc", TeamColor.RED),
        ARMOR("bcsg_arm", TeamColor.AQUA),
        HYPER_ARMOR("bcsg_hyp", TeamColor.LIGHT_PURPLE),
        SUPER_ARMOR("bcsg_sup", TeamColor.GOLD),
        PARRY("bcsg_par", TeamColor.GREEN);

        private final String teamName;
        private final TeamColor color;

        VisualState(String teamName, TeamColor color) {
            this.teamName = teamName;
            this.color = color;
        }
    }
}
