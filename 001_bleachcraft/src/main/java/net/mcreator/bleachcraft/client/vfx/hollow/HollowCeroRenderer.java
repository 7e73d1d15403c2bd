/*
 * Renders the cero moves listed in MOVES. Each call first submits the cast's effect at time t to
 * the draw target, then calls inFrame with the frame's feet position and yaw.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

public final class HollowCeroRenderer implements HollowArtsRenderer {

	public static final HollowArtsMath.Move[] MOVES = {
			HollowArtsMath.Move.CERO, HollowArtsMath.Move.GRAN_REY,
			HollowArtsMath.Move.ESCALON_1, HollowArtsMath.Move.ESCALON_2, HollowArtsMath.Move.ESCALON_3,
	};

	@Override
	public void render(HollowArtsClient.Cast c, double t, HollowArtsClient.Frame frame, HollowArtsDraw out) {
		HollowArtsCeros.submit(out, c, t);
		out.inFrame(frame.feet(), frame.yaw());
	}
}
