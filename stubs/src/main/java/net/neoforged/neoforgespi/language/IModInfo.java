// Stand-in for the host (net.neoforged.neoforgespi.language): the members the mods call; not the real library.
package net.neoforged.neoforgespi.language;

import java.util.Map;

/** One mod's entry in its neoforge.mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    /**
     * NeoForge's IModInfo returns the version as an ArtifactVersion; this stub returns a String.
     */
    String getVersion();

    /** The table [modproperties.&lt;modId&gt;]. */
    Map<String, Object> getModProperties();

    IModFileInfo getOwningFile();
}
