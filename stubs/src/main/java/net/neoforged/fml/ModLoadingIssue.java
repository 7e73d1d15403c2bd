// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** A problem found while loading, with the mod it concerns. */
public record ModLoadingIssue(String message, IModInfo affectedMod) {
    public static ModLoadingIssue error(String message) {
        return new ModLoadingIssue(message, null);
    }

    public ModLoadingIssue withAffectedMod(IModInfo mod) {
        return new ModLoadingIssue(message, mod);
    }
}
