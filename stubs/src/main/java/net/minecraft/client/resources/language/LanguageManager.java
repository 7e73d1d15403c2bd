// Stand-in for the host (net.minecraft.client.resources.language): the members the mods call; not the real library.
package net.minecraft.client.resources.language;

/** The language the client shows text in. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() { return selected; }

    public void setSelected(String code) { this.selected = code; }
}
