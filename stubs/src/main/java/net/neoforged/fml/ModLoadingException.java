// Stand-in for the host (net.neoforged.fml): the members the mods call; not the real library.
package net.neoforged.fml;

/** Stops loading with the issue's message. */
public class ModLoadingException extends RuntimeException {
    private final ModLoadingIssue issue;

    public ModLoadingException(ModLoadingIssue issue) {
        super((issue.affectedMod() == null ? "" : issue.affectedMod().getModId() + ": ") + issue.message());
        this.issue = issue;
    }

    public ModLoadingIssue getIssue() {
        return issue;
    }
}
