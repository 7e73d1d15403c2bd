package net.mcreator.bleachcraft.client.deathdealing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HassheinImprintTest {
    @Test
    void theGatheringSparksKeepTheirOwnFadeBetweenTheFadeInAndTheFadeOut() {
        HassheinCutscene data = HassheinCutscene.get();
        HassheinImprint.begin();
        // Half way between the end of the 0.3 s fade-in and gather1, where the gather's fade is 1.
        HassheinImprint.gather(data, new HassheinImprint.Frame(0, 64, 0, 0), (data.gather0 + 0.3 + data.gather1) / 2,
                0, 64, 0);
        HassheinImprint.Batch sparks = HassheinImprint.GLITTER;
        int opaque = 0;
        for (int i = 0; i < sparks.n; i++)
            if (sparks.v[i * 9 + 8] >= 0.999F) opaque++;
        // Each spark fades by the sine of its own phase, so only the few near its peak are fully opaque.
        assertTrue(sparks.n > 0 && opaque * 4 < sparks.n, opaque + " of " + sparks.n + " spark vertices are fully opaque");
    }
}
