// Stand-in for the host (net.minecraft): the members the mods call; not the real library.
package net.minecraft;

/** The game build's version facts: network protocol, whether it is a release, and its data version. */
public record WorldVersion(int protocolVersion, boolean stable, DataVersion dataVersion) {
    /** The save format version and the series it belongs to ("main", or a side series). */
    public record DataVersion(int version, String series) {
        public boolean isSideSeries() {
            return !series.equals("main");
        }
    }
}
