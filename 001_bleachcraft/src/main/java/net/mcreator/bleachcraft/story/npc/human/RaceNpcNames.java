/*
 * Keeps six fixed, immutable name pools, three Japanese-style and three German-style for Quincy
 * NPCs, each split into male given names, female given names and surnames. Four static pickers
 * draw one entry with a uniform index from the generator the caller passes in. The class holds no
 * generator or mutable state, so a seeded generator always gives the same name for the same
 * sequence of calls. A full name takes two calls, one for the given name and one for the surname,
 * and their order shifts which values the generator yields.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Пулы имён для NPC: общие и Квинси.
 */
public final class RaceNpcNames {
    /** Мужские имена. */
    public static final List<String> MALE_GIVEN = List.of(
            "Kenta", "Daiki", "Shota", "Ryota", "Yuto", "Haruto", "Sota", "Takumi", "Kaito", "Riku",
            "Hayato", "Yusuke", "Tatsuya", "Kazuki", "Naoki", "Shun", "Taiga", "Itsuki", "Akira",
            "Hiroshi", "Makoto", "Satoshi", "Tomoya", "Kosuke", "Junpei", "Genta", "Tetsuo",
            "Noboru", "Masato", "Ryuji", "Koji", "Yoshiro", "Atsushi", "Kenichi", "Daisuke", "Hideo",
            "Minoru", "Shingo", "Takeshi", "Yuji");

    /** Женские имена. */
    public static final List<String> FEMALE_GIVEN = List.of(
            "Yui", "Aoi", "Hina", "Mei", "Sakura", "Rin", "Akari", "Mio", "Saki", "Haruka",
            "Nanami", "Ayaka", "Misaki", "Kaede", "Chiaki", "Natsuki", "Emi", "Kana", "Asuka",
            "Hikari", "Yuna", "Sora", "Miyu", "Chihiro", "Tomoe", "Ayane", "Koharu", "Suzu",
            "Mai", "Reina", "Fumiko", "Noriko", "Sayuri", "Kazumi", "Midori", "Yoko", "Keiko",
            "Asami", "Shiori", "Wakana");

    /** Фамилии. */
    public static final List<String> SURNAMES = List.of(
            "Sato", "Suzuki", "Takahashi", "Tanaka", "Watanabe", "Ito", "Nakamura", "Kobayashi",
            "Kato", "Yoshida", "Sasaki", "Yamaguchi", "Kimura", "Hayashi", "Shimizu", "Yamazaki",
            "Mori", "Abe", "Ikeda", "Hashimoto", "Ishikawa", "Ogawa", "Okada", "Goto", "Hasegawa",
            "Murakami", "Kondo", "Saito", "Sakamoto", "Endo", "Aoki", "Fujii", "Nishimura", "Fukuda",
            "Ota", "Miura", "Okamoto", "Matsuda", "Nakagawa", "Harada", "Ono", "Tamura", "Takeuchi",
            "Kaneko", "Wada", "Nakano", "Ueda", "Morita", "Hara", "Shibata", "Sakai", "Kudo",
            "Yokoyama", "Miyazaki", "Uchida", "Takagi", "Ando", "Taniguchi", "Maruyama", "Imai",
            "Fujita", "Murata", "Arai", "Sugiyama", "Noguchi", "Chiba", "Matsui", "Iwasaki",
            "Kinoshita", "Nomura");

    /** Мужские имена Квинси NPC. */
    public static final List<String> QUINCY_MALE_GIVEN = List.of(
            "Lukas", "Felix", "Jonas", "Matthias", "Tobias", "Florian", "Stefan", "Dominik", "Kilian",
            "Anton", "Henrik", "Konrad", "Wilhelm", "Friedrich", "Ernst", "Gustav", "Otto", "Emil",
            "Rainer", "Dieter", "Volker", "Jurgen", "Klaus", "Bernd", "Armin", "Lorenz", "Ulrich",
            "Severin", "Moritz", "Benedikt");

    /** Женские имена Квинси NPC. */
    public static final List<String> QUINCY_FEMALE_GIVEN = List.of(
            "Anna", "Lena", "Klara", "Greta", "Johanna", "Frieda", "Ida", "Marlene", "Hanna", "Lotte",
            "Ilse", "Ingrid", "Helga", "Gerda", "Elke", "Sabine", "Ursula", "Wiebke", "Theresa",
            "Mathilde", "Agathe", "Henrike", "Leonie", "Svenja", "Annika", "Carla", "Luise", "Gisela",
            "Dorothea", "Edith");

    /** Фамилии Квинси NPC. */
    public static final List<String> QUINCY_SURNAMES = List.of(
            "Muller", "Schmidt", "Schneider", "Fischer", "Weber", "Meyer", "Wagner", "Becker",
            "Schulz", "Hoffmann", "Koch", "Richter", "Klein", "Wolf", "Neumann", "Schwarz",
            "Zimmermann", "Kruger", "Hartmann", "Lange", "Werner", "Krause", "Lehmann", "Kohler",
            "Kaiser", "Fuchs", "Peters", "Scholz", "Moller", "Weiss", "Jung", "Hahn", "Vogel",
            "Friedrich", "Keller", "Gunther", "Frank", "Berger", "Winkler", "Roth", "Beck", "Lorenz",
            "Baumann", "Franke", "Albrecht", "Schuster", "Simon", "Ludwig", "Bohm", "Winter");

    /**
     * Only static pools and pickers live here, so the private constructor keeps the class from
     * being instantiated.
     */
    private RaceNpcNames() {
    }

    /** Случайное имя Квинси нужного пола. */
    public static String quincyGiven(RandomGenerator random, boolean female) {
        // The boolean alone picks the pool: true means the female list, false the male list.
        List<String> pool = female ? QUINCY_FEMALE_GIVEN : QUINCY_MALE_GIVEN;
        // nextInt(bound) returns 0 to bound minus 1, so the index is always valid; with 30 Quincy
        // male names it falls in 0..29. An empty pool would make nextInt throw, and none of the
        // lists are empty.
        return pool.get(random.nextInt(pool.size()));
    }

    /** Случайная фамилия Квинси. */
    public static String quincySurname(RandomGenerator random) {
        // With 50 Quincy surnames the index falls in 0..49, so each surname has a 1-in-50 chance.
        return QUINCY_SURNAMES.get(random.nextInt(QUINCY_SURNAMES.size()));
    }

    /** Случайное имя нужного пола. */
    public static String given(RandomGenerator random, boolean female) {
        // The pool is chosen the same way as in quincyGiven, but from the Japanese-style lists.
        List<String> pool = female ? FEMALE_GIVEN : MALE_GIVEN;
        // The draw is uniform over the chosen list's size, so each name in that list is equally
        // likely.
        return pool.get(random.nextInt(pool.size()));
    }

    /** Случайная фамилия. */
    public static String surname(RandomGenerator random) {
        // Draws from the general surname list, which is independent of sex; call it after given()
        // if names must repeat under one seed.
        return SURNAMES.get(random.nextInt(SURNAMES.size()));
    }
}
