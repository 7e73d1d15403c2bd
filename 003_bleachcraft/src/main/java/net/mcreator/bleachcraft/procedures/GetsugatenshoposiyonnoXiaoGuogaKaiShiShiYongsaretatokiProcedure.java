/*
 * Starts the keyframe animation getuga2 for a player, and the world's m_5776_ result decides which
 * half of the work one call does. When it is true and the entity is an AbstractClientPlayer, the
 * animation is set on that player's bleachcraft:player_animation layer. When it is false and the
 * world is a ServerLevel, an animation message is sent to each connection that passes two checks.
 * The message holds the name getuga2, the entity's m_19879_ value and false.
 */
package net.mcreator.bleachcraft.procedures;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.NetworkDirection;

public class GetsugatenshoposiyonnoXiaoGuogaKaiShiShiYongsaretatokiProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		// Only an AbstractClientPlayer carries the layered animation data, so any other entity
		// skips local playback.
		if (world.m_5776_() && entity instanceof AbstractClientPlayer player) {
			ModifierLayer<IAnimation> animation = (ModifierLayer<IAnimation>) PlayerAnimationAccess.getPlayerAssociatedData(player)
					.get(new ResourceLocation("bleachcraft", "player_animation"));
			if (animation != null) {
				// An animation that is already running is left alone, so a second trigger does not
				// restart getuga2 from its first frame.
				if (!animation.isActive()) {
					animation.setAnimation(new KeyframeAnimationPlayer(PlayerAnimationRegistry.getAnimation(new ResourceLocation("bleachcraft", "getuga2"))));
				}
			}
		}
		if (!world.m_5776_()) {
			if (entity instanceof Player && world instanceof ServerLevel _level) {
				// broadcast the animation to every remote, connected client
				List<Connection> _conns = _level.m_7654_().m_129919_().m_184193_();
				// The loop holds the connection list's monitor for the whole iteration.
				synchronized (_conns) {
					Iterator<Connection> _iterator = _conns.iterator();
					while (_iterator.hasNext()) {
						Connection _conn = _iterator.next();
						// A connection gets the message only when m_129537_ is false and m_129536_
						// is true; any other connection gets nothing.
						if (!_conn.m_129537_() && _conn.m_129536_()) {
							BleachcraftMod.PACKET_HANDLER.sendTo(new SetupanimationProcedure.BleachcraftModAnimationMessage(Component.m_237113_("getuga2"), entity.m_19879_(), false),
									_conn, NetworkDirection.PLAY_TO_CLIENT);
						}
					}
				}
			}
		}
	}
}
