/*
 * Maps a player race string to the portal icon the battle HUD shows.
 */
package net.mcreator.bleachcraft.client.hotbar;

import java.util.Locale;

final class BattlePortalHudMapping {

    private BattlePortalHudMapping() {
    }

    enum PortalIcon {
        NONE,
        SENKAIMON,
        SHADOWS,
        GARGANTA
    }

    /**
     * Quotes are stripped and case ignored, so a quoted Quincy gives SHADOWS; null or unknown
     * races give NONE.
     */
    static PortalIcon forRace(String race) {
        String r = race == null
                ? ""
                : race.replace("\"", "").trim().toLowerCase(Locale.ROOT);
        return switch (r) {
            case "shinigami", "vizard" -> PortalIcon.SENKAIMON;
            case "quincy" -> PortalIcon.SHADOWS;
            case "hollow", "arrancar" -> PortalIcon.GARGANTA;
            default -> PortalIcon.NONE;
        };
    }
}
