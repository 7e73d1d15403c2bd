// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

/** The result of the loader's update check; the stand-in host checks nothing online. */
public class VersionChecker {
    /**
     * NeoForge's Status also has PENDING, FAILED, AHEAD and BETA.
     */
    public enum Status {
        UP_TO_DATE(false),
        OUTDATED(true);

        private final boolean draw;

        Status(boolean draw) {
            this.draw = draw;
        }

        /** Whether a notice of a newer version is shown. */
        public boolean shouldDraw() {
            return draw;
        }
    }
}
