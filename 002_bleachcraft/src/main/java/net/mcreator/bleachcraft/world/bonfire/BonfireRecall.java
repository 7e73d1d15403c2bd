package net.mcreator.bleachcraft.world.bonfire;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Travel back to the player's last bonfire in a dimension. The last bonfire is stored per
/// dimension in the player's persistent data and re-checked on every offer, so a fire that is
/// gone is forgotten instead of travelled to. The actual landing is done by [BonfireTravel].
public final class BonfireRecall {
    private BonfireRecall() {
    }

    /// Persistent-data compound: dimension id -> packed position of the last bonfire.
    public static final String KEY = "bc_bonfire_last";

    /// Delay handed to [SitePreload#afterLoaded] before landing.
    private static final int DELAY = 10;

    /// Records [pos] as [level]'s last bonfire for [player].
    static void note(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // getCompoundOrEmpty may hand back a new detached tag, so the put below is needed for the
        // write to stick.
        CompoundTag all = player.getPersistentData().getCompoundOrEmpty(KEY);
        // Keyed by dimension id, so each dimension keeps one last bonfire and a new note
        // overwrites the old one.
        all.putLong(BonfireTravel.dimensionId(level), pos.asLong());
        player.getPersistentData().put(KEY, all);
    }

    /// The travel offer for [dim]: a label for the saved last bonfire, or "" when the game rule
    /// is off, nothing is saved, or the saved fire no longer stands (which also forgets it).
    public static String offer(ServerPlayer player, ResourceKey<Level> dim) {
        // An unknown dimension yields a null level, which means no offer.
        ServerLevel level = player.level().getServer().getLevel(dim);
        if (level == null || !level.getGameRules().get(BleachcraftGameRules.BONFIRE_RECALL.get())) return "";
        BlockPos pos = last(player, level);
        if (pos == null) return "";
        // A saved fire that no longer stands is dropped so later offers stop pointing at it.
        if (!BonfireTravel.standing(level, pos)) {
            forget(player, level);
            return "";
        }
        BonfireNetwork.Waypoint wp = BonfireNetwork.at(level, pos);
        // The position stands but is not a network node, so there is no name to show.
        if (wp == null) return "Last bonfire";
        return "Last bonfire: " + BonfireNames.display(player, level, pos, wp.name());
    }

    /// Where a crossing to [dim] lands: two blocks south of the saved last bonfire, or null when
    /// there is no offer.
    public static @Nullable Vec3 crossing(ServerPlayer player, ResourceKey<Level> dim) {
        // offer() validates and may forget the saved fire, so it runs before the position is read.
        if (offer(player, dim).isEmpty()) return null;
        BlockPos pos = last(player, player.level().getServer().getLevel(dim));
        // south(2) is +2 on z; a bonfire at (10, 64, 10) gives a landing at (10.5, 64, 12.5).
        return pos == null ? null : Vec3.atBottomCenterOf(pos.south(2));
    }

    /// Starts travel to the saved last bonfire once its site is loaded; false when there is
    /// nothing to travel to.
    public static boolean travel(ServerPlayer player, ResourceKey<Level> dim) {
        if (offer(player, dim).isEmpty()) {
            player.sendOverlayMessage(Component.literal("That bonfire has gone out."));
            return false;
        }
        // Non-null here, because a non-empty offer already needed both the level and a saved
        // position.
        ServerLevel level = player.level().getServer().getLevel(dim);
        BlockPos pos = last(player, level);
        // Captured now so arrive can tell whether the player changed level during the wait.
        ServerLevel from = player.level();
        // Leaving ends a Maiden rest.
        if (MaidenMeeting.resting(player)) {
            MaidenMeeting.interrupt(player);
        }
        // Departure sound in the dimension being left.
        from.playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.0F, 1.2F);
        // The facing at request time is what the landing uses.
        float yaw = player.getYRot();
        SitePreload.afterLoaded(player, level, pos, DELAY, p -> arrive(p,
                from, level, pos, yaw));
        return true;
    }

    /// Lands the player if they are still in the level they left and alive, not in combat, and
    /// the fire still stands; a fire gone in the meantime is forgotten.
    private static void arrive(ServerPlayer player, ServerLevel from, ServerLevel level, BlockPos pos, float yaw) {
        // A dimension change or death during the wait cancels the trip without a message.
        if (player.level() != from || player.isDeadOrDying()) return;
        if (BonfireTravel.inCombat(player)) {
            player.sendOverlayMessage(Component.literal("You cannot travel in combat."));
            return;
        }
        // The fire can be broken during the wait, so the block is checked again right before
        // landing.
        if (!level.getBlockState(pos).is(ReishiBonfires.BLOCK.get())) {
            forget(player, level);
            player.sendOverlayMessage(Component.literal("That bonfire has gone out."));
            return;
        }
        BonfireTravel.land(player, level, pos, yaw);
    }

    /// The saved last bonfire's position in [level], or null when none is saved.
    private static @Nullable BlockPos last(ServerPlayer player, ServerLevel level) {
        // A missing entry gives an empty Optional, which maps to null.
        return player.getPersistentData().getCompoundOrEmpty(KEY)
                .getLong(BonfireTravel.dimensionId(level)).map(BlockPos::of).orElse(null);
    }

    /// Drops the saved last bonfire for [level].
    private static void forget(ServerPlayer player, ServerLevel level) {
        // Same put-back as in note(), since the compound read may be a detached empty one.
        CompoundTag all = player.getPersistentData().getCompoundOrEmpty(KEY);
        all.remove(BonfireTravel.dimensionId(level));
        player.getPersistentData().put(KEY, all);
    }
}
