/*
 * Draws one cast at a tick; length defaults to the cast's defaultLength.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

public interface HollowArtsRenderer {
    void render(HollowArtsClient.Cast cast, double labTick, HollowArtsClient.Frame frame, HollowArtsDraw draw);

    default double length(HollowArtsClient.Cast cast) {
        return cast.defaultLength();
    }

}
