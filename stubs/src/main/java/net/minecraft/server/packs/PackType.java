// Stand-in for the host (net.minecraft.server.packs): the members the mods call; not the real library.
package net.minecraft.server.packs;

/** Client resources (under assets/) or server data (under data/). */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
