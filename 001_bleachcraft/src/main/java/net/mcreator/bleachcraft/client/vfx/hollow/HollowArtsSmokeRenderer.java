/*
 * Draws a beam from the fist to the target, or to a fixed point ahead without one, as a wide dark
 * strip under a glowing strip, then an explosion at the end point.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

import java.util.List;

import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;

final class HollowArtsSmokeRenderer implements HollowArtsRenderer {
    @Override
    public void render(HollowArtsClient.Cast cast, double labTick, HollowArtsClient.Frame frame,
            HollowArtsDraw draw) {
        double[] to = cast.hasTarget() ? cast.targetInFrame() : new double[]{0, 1.2, -10};
        double[] from = cast.fist(labTick, true).ahead(0.2);
        double heat = HollowArtsMath.smooth(0, 10, labTick - cast.move.labOffset);

        // Twelve points of five values each: position, width 0.35, and intensity falling from heat
        // at the fist to half of it at the end.
        double[] line = new double[12 * 5];
        for (int i = 0; i < 12; i++) {
            double f = i / 11.0;
            line[i * 5] = from[0] + (to[0] - from[0]) * f;
            line[i * 5 + 1] = from[1] + (to[1] - from[1]) * f;
            line[i * 5 + 2] = from[2] + (to[2] - from[2]) * f;
            line[i * 5 + 3] = 0.35;
            line[i * 5 + 4] = heat * (1 - 0.5 * f);
        }
        draw.strips(HollowArtsStrips.Style.dark(0x020205).soft(0.8), List.of(scaleWidth(line, 1.6)));
        draw.strips(HollowArtsStrips.Style.glow(cast.rgb).soft(1.1), List.of(line));

        // Ticks since the move's offset minus 14, in units of 20 ticks, so the explosion's age is
        // negative before tick 14.
        double age = (labTick - cast.move.labOffset - 14.0) / 20.0;
        double[] body = HollowArtsPixelFx.tint(cast.rgb, 1.0);
        HollowArtsImpacts.explosion(draw.pfx(), to, age, 1.6, new HollowArtsImpacts.Opts()
                .seed(cast.castId).tint(body).groundY(0));
    }

    /**
     * Multiplies every width, the fourth value of each five, by k on a copy.
     */
    private static double[] scaleWidth(double[] line, double k) {
        double[] out = line.clone();
        for (int i = 3; i < out.length; i += 5)
            out[i] *= k;
        return out;
    }
}
