// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import java.net.URI;

/** Web links the game shows; the stand-in host only reports them when opened. */
public final class CommonLinks {
    public static final URI PRIVACY_AND_ONLINE_SETTINGS = link("privacy");
    public static final URI SNAPSHOT_FEEDBACK = link("snapshot-feedback");
    public static final URI SNAPSHOT_BUGS_FEEDBACK = link("snapshot-bugs");
    public static final URI RELEASE_FEEDBACK = link("release-feedback");
    public static final URI LICENSES = link("licenses");
    public static final URI ATTRIBUTION = link("attribution");
    public static final URI ACCESSIBILITY_HELP = link("accessibility");

    private CommonLinks() {
    }

    private static URI link(String page) {
        // Every link here points at localhost, unlike the game, whose links open its public web
        // pages.
        return URI.create("http://localhost/" + page);
    }
}
