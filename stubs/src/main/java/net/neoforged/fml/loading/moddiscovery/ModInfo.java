// Stand-in for the host (net.neoforged.fml.loading.moddiscovery): the members the mods call; not the real library.
package net.neoforged.fml.loading.moddiscovery;

import java.util.Map;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/** One [[mods]] entry of a neoforge.mods.toml, with its [modproperties.&lt;modId&gt;] table. */
public class ModInfo implements IModInfo {
    private final ModFileInfo owningFile;
    private final String modId;
    private final String displayName;
    private final String version;
    private final Map<String, Object> properties;

    ModInfo(ModFileInfo owningFile, String modId, String displayName, String version, Map<String, Object> properties) {
        this.owningFile = owningFile;
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
        this.properties = properties;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        // The version text is returned as written, where the loader's IModInfo gives an
        // ArtifactVersion.
        return version;
    }

    @Override
    public Map<String, Object> getModProperties() {
        return properties;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owningFile;
    }
}
