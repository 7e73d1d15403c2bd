package net.mcreator.bleachcraft.client.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.bleachcraft.client.menu.QuestUiPaint;
import net.mcreator.bleachcraft.story.quest.QuestSyncPayload;

import org.jspecify.annotations.Nullable;

/**
 * One story arc <b>laid out for drawing</b> — each quest a {@linkplain Node node}, grouped
 * into <b>chapters</b>: a chapter's quests chain along the middle row (its first quest the
 * large hub), a choice's routes sit one above the other in the same span, and the
 * <b>loyalty</b> line runs on its own row.
 */
final class QuestMapLayout {


    // --- slot model -------------------------------------------------------------------
    /** The half-size of a chapter's first (hub) node. */
    static final int R_BIG = 33;
    /** The half-size of every other node. */
    static final int R_SMALL = 17;
    /** Gap between the edges of two neighbouring nodes. */
    static final int GAP = 30;
    /** The extra gap before the first node of every chapter after the first. */
    static final int CH_GAP = 64;
    /** The loyalty line's y. */
    static final int LOYALTY_Y = -190;

    /** Vertical spacing between the routes of a choice: 72 for two routes, 84 otherwise. */
    static int choiceY(int n) {
        // Two routes sit at ±36; three sit at −84, 0 and +84, so the middle route stays on the
        // main row.
        return n == 2 ? 72 : 84;
    }

    // --- read-only view the menu consumes ---------------------------------------------

    /** One quest task as drawn — its text, type, progress and whether it's current/done. */
    record Task(String text, String type, int count, int progress, boolean current, boolean done) {}

    /** One quest node on the map — its world position, size, state and tasks. */
    static final class Node {

        final String id;
        final QuestSyncPayload.@Nullable Quest quest; // absent = a quest not yet received (locked)
        final String state;     // done · active · ready · locked
        final String title;
        final List<Task> tasks;
        int x, y, r;            // world centre + half-size
        Group group;
        String side = "below";  // the side its label goes on
        boolean onRow;          // rides a main row (vs a choice route)
        @Nullable String branch; // the route name when this node is on a choice's route
        boolean hideName;       // its chapter's sub-title already names it — the name is omitted
        float vis = 1;          // visibility factor (0 hidden → 1 shown)

        Node(String id, QuestSyncPayload.@Nullable Quest quest) {
            this.id = id;
            this.quest = quest;
            // Any server state other than COMPLETE or READY is shown as active; only a quest that
            // has not been received is locked.
            this.state = quest == null ? "locked" : switch (quest.state()) {
                case "COMPLETE" -> "done";
                case "READY" -> "ready";
                default -> "active";
            };
            this.title = quest == null ? "" : QuestUiText.tr(quest.title());
            List<Task> tasks = new ArrayList<>();
            if (quest != null)
                for (QuestSyncPayload.Line l : quest.lines())
                    tasks.add(new Task(QuestUiText.tr(l.text()), l.type(), l.count(), l.progress(),
                            l.current() && !state.equals("done"), l.done() || state.equals("done")));
            this.tasks = List.copyOf(tasks);
        }

        /** The accomplished portion — done tasks ÷ all tasks, 0–1; 0 when there are no tasks. Cached. */
        double share() {
            // NaN marks the share as not yet worked out; tasks never changes, so the value is
            // worked out once.
            if (!Double.isNaN(shareValue)) return shareValue;
            if (tasks.isEmpty()) return shareValue = 0;
            int done = 0; for (Task t : tasks) if (t.done()) done++;
            return shareValue = done / (double) tasks.size();
        }
        private double shareValue = Double.NaN;

        // Cache keys for the baked orb and badge sprites, rebuilt when the radius or race changes.
        private String orbKey, badgeKey;
        private int keyR = Integer.MIN_VALUE; private String keyRace;
        String orbKey(String raceId) { refreshKeys(raceId); return orbKey; }
        String badgeKey(String raceId, double br) { refreshKeys(raceId); return badgeKey; }
        private void refreshKeys(String raceId) {
            // Keys are rebuilt only when the radius or race changes; state and share are fixed for
            // the node's lifetime, so they do not need checking here.
            if (orbKey != null && keyR == r && raceId.equals(keyRace)) return;
            keyR = r; keyRace = raceId;
            orbKey = "orb/" + raceId + "/" + state + "/" + r + "/" + share();
            badgeKey = "badge/" + state + "/" + share() + "/" + QuestMapPaint.badgeR(r);
        }

        /** The short (tracker) name. */
        String shortName() { return QuestUiPaint.splitTitle(title)[1]; }

        /** Index of the first current task, else 0. */
        int currentTask() {
            for (int i = 0; i < tasks.size(); i++) if (tasks.get(i).current()) return i;
            return 0;
        }
    }

    /** A chapter — a named page of the story: its translated titles and its laid-out nodes. */
    static final class Chapter {
        final String name, head, sub;
        final Group group;
        final boolean known, anyOrder;
        final List<Node> nodes;
        Chapter(String name, String head, String sub, Group group, boolean known, boolean anyOrder, List<Node> nodes) {
            this.name = name; this.head = head; this.sub = sub; this.group = group;
            this.known = known; this.anyOrder = anyOrder; this.nodes = nodes;
        }
        /** A chapter of the story (as opposed to the loyalty line). */
        boolean story() { return group.story; }
    }

    /** A group of nodes — the story or the loyalty line — in one colour. */
    static final class Group {
        final String name;
        final boolean story;
        final int tint;                       // its aura colour
        final List<Node> nodes = new ArrayList<>();
        QuestMapPaint.@Nullable Aura aura;          // the group's aura, tinted by {@link #tint}
        Group(String name, boolean story, int tint) { this.name = name; this.story = story; this.tint = tint; }
    }

    /** A trail segment. */
    record Edge(Node a, Node b) {}

    // --- fields -----------------------------------------------------------------------
    /** The laid-out arc, or null for an empty map. */
    final QuestMapData.@Nullable Arc arc;
    /** The paint race — the arc's, or the player's when there is no arc. */
    final QuestMapPaint.Race race;
    final List<Node> nodes = new ArrayList<>();
    final List<Edge> edges = new ArrayList<>();
    final List<Chapter> chapters = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    /** The tracked quest to open on. */
    final String tracked;

    private QuestMapLayout(QuestMapData.@Nullable Arc arc, QuestMapPaint.Race race, String tracked) {
        this.arc = arc;
        this.race = race;
        this.tracked = tracked;
    }

    /**
     * Build the map from the synced view. The arc is whichever the {@code tracked} quest is
     * in; else one holding an unfinished quest; else one holding any received quest;
     * otherwise the player's own race's arc, so a fresh map still shows a path.
     */
    static QuestMapLayout build(QuestSyncPayload view, String playerRace) {
        Map<String, QuestSyncPayload.Quest> received = new HashMap<>();
        for (QuestSyncPayload.Quest q : view.quests()) received.put(q.id(), q);

        List<QuestMapData.Arc> arcs = QuestMapData.arcs();
        QuestMapData.Arc arc = null;
        // No break, so when several arcs hold the tracked quest the last one in file order wins;
        // the two fallbacks below likewise keep the last match.
        for (QuestMapData.Arc a : arcs) if (a.has(view.tracked())) { arc = a; }                      // tracked quest's arc
        if (arc == null) for (QuestMapData.Arc a : arcs)                                               // else an unfinished quest's
                for (QuestSyncPayload.Quest q : view.quests()) if (a.has(q.id()) && !q.state().equals("COMPLETE")) arc = a;
        if (arc == null) for (QuestMapData.Arc a : arcs)                                               // else any received quest's
                for (String id : received.keySet()) if (a.has(id)) arc = a;
        // Final fallback: the player's own race's arc — and if there is none, the map is empty.
        if (arc == null) {
            // A null or empty race falls back to "shinigami"; if no arc has that race, the map
            // stays empty.
            String race = playerRace == null || playerRace.isEmpty() ? "shinigami" : playerRace;
            for (QuestMapData.Arc a : arcs) if (a.race().equals(race)) { arc = a; break; }
        }

        // With no arc, the paint race comes from playerRace exactly as given, which may be null or
        // empty.
        QuestMapPaint.Race race = QuestMapPaint.of(arc == null ? playerRace : arc.race());
        QuestMapLayout map = new QuestMapLayout(arc, race, view.tracked());
        if (arc != null) map.lay(arc, received);
        return map;
    }

    // --- layout -----------------------------------------------------------------------

    private Node add(String id, Map<String, QuestSyncPayload.Quest> received, int x, int y, int r, Group group) {
        Node n = new Node(id, received.get(id));
        n.x = x; n.y = y; n.r = r; n.group = group;
        nodes.add(n);
        group.nodes.add(n);
        return n;
    }

    private static int round(double v) { return (int) Math.floor(v + 0.5); }

    /** Lay the arc's story (chapters of chained quests, choices forking) and loyalty line, then build each chapter's titles. */
    private void lay(QuestMapData.Arc arc, Map<String, QuestSyncPayload.Quest> received) {
        Group story = new Group(QuestUiText.tr(arc.name()), true, race.storyAura());
        Group line = new Group(QuestUiText.screen("map.loyalty"), false, race.lineAura());
        // Every node of the main row sits at y=0; a choice's routes sit one above the other in the same span.
        int x = 0, prevR = 0;                 // rightmost slot of the chain so far
        boolean first = true;
        List<Node> tails = new ArrayList<>();
        boolean reached = true;                 // the first chapter is reachable
        // One continuous chain: each item links from all the previous item's ends.
        for (int ci = 0; ci < arc.chapters().size(); ci++) {
            QuestMapData.Chapter ch = arc.chapters().get(ci);
            List<Node> members = new ArrayList<>();
            for (int ii = 0; ii < ch.items().size(); ii++) {
                QuestMapData.Item item = ch.items().get(ii);
                // CH_GAP is added only before the first item of a chapter after the first.
                int extra = ii == 0 && ci > 0 ? CH_GAP : 0;
                if (item.choice()) {
                    List<QuestMapData.Option> opts = item.options();
                    int spread = choiceY(opts.size());
                    List<Node> ends = new ArrayList<>();
                    int lastX = x, lastR = prevR;
                    for (int k = 0; k < opts.size(); k++) {
                        QuestMapData.Option o = opts.get(k);
                        int ox = x, or = prevR;
                        List<Node> prev = tails;
                        // Routes are centred on y = 0: with two routes at spread 72, k = 0 gives
                        // −36 and k = 1 gives +36.
                        double oy = (k - (opts.size() - 1) / 2.0) * spread;
                        for (int j = 0; j < o.items().size(); j++) {
                            // Each centre lies at the previous centre + previous half-size + GAP +
                            // own half-size. Example: after a hub at 0, the first small node is at
                            // 0 + 33 + 30 + 17 = 80.
                            ox += or + GAP + (j == 0 ? extra : 0) + R_SMALL;   // clear the previous node's edge by GAP
                            Node node = add(o.items().get(j), received, ox, round(oy), R_SMALL, story);
                            node.side = oy < 0 ? "above" : "below";
                            node.branch = QuestUiText.tr(o.name());
                            members.add(node);
                            for (Node t : prev) edges.add(new Edge(t, node));
                            prev = List.of(node);
                            or = R_SMALL;
                            // The chain continues after the longest route, so the next item clears
                            // every route's last node.
                            if (ox > lastX) { lastX = ox; lastR = R_SMALL; }
                        }
                        ends.addAll(prev);   // each route ends at its own node; never joined
                    }
                    // Every route end links to the next item, so the routes fan out and join
                    // again.
                    tails = ends;   // the next chain starts from ALL the route ends
                    x = lastX;
                    prevR = lastR;
                    first = false;
                    continue;
                }
                // A chapter's first item sits on the main row as a large hub; a chapter that opens
                // with a choice gets no hub.
                boolean big = members.isEmpty();   // a chapter's first node is the large hub
                int r = big ? R_BIG : R_SMALL;
                // The first chain node sits at the origin; every later gap is measured from the
                // previous node's edge.
                int cx = first ? 0 : x + prevR + GAP + extra + r;   // the very first node sits at the origin
                first = false;
                Node node = add(item.id(), received, cx, 0, r, story);
                node.side = "below";
                node.onRow = true;
                members.add(node);
                for (Node t : tails) edges.add(new Edge(t, node));
                tails = List.of(node);
                x = cx;
                prevR = r;
            }
            // A chapter is known when one of its nodes is unlocked, or when the previous chapter had one.
            boolean known = false;
            // A chapter counts as known when it has an unlocked node or the chapter before it had
            // one; the first chapter is always known.
            for (Node m : members) if (!m.state.equals("locked")) known = true;
            chapters.add(new Chapter(QuestUiText.tr(ch.name()), QuestUiText.tr(ch.head()), QuestUiText.tr(ch.sub()),
                    story, known || reached, ch.anyOrder(), members));
            reached = known;
        }

        // The loyalty line starts at the leftmost active or ready node's x (0 when there is none).
        List<Node> current = new ArrayList<>();
        for (Node n : nodes) if (n.state.equals("active") || n.state.equals("ready")) current.add(n);
        int lx = 0, lr = 0;
        // Starting at the leftmost active or ready node keeps the loyalty line next to the
        // player's current progress.
        if (!current.isEmpty()) { lx = Integer.MAX_VALUE; for (Node n : current) lx = Math.min(lx, n.x); }
        List<Node> loyal = new ArrayList<>();
        for (int i = 0; i < arc.loyalty().size(); i++) {
            int r = i > 0 ? R_SMALL : R_BIG;
            // The loyalty line begins with a large node; the rest follow GAP apart, edge to edge.
            lx = i > 0 ? lx + lr + GAP + r : lx;     // the first node is big; the rest follow GAP apart
            Node node = add(arc.loyalty().get(i), received, lx, LOYALTY_Y, r, line);
            node.side = "above";
            node.onRow = true;
            if (!loyal.isEmpty()) edges.add(new Edge(loyal.get(loyal.size() - 1), node));
            loyal.add(node);
            lr = r;
        }
        // The loyalty line IS one chapter, titled "Loyalty".
        String loyalty = QuestUiText.screen("map.loyalty");
        // A loyalty chapter is always known and has no sub-title, so the name-hiding rule below
        // never applies to it.
        if (!loyal.isEmpty()) chapters.add(new Chapter(loyalty, loyalty, "", line, true, false, loyal));

        // A chapter whose sub-title merely repeats its only node's short name drops the
        // node's redundant name.
        for (Chapter c : chapters)
            if (c.nodes.size() == 1 && !c.sub.isEmpty()
                    && c.sub.toLowerCase(Locale.ROOT).equals(c.nodes.get(0).shortName().toLowerCase(Locale.ROOT)))
                c.nodes.get(0).hideName = true;

        if (!story.nodes.isEmpty()) groups.add(story);
        if (!line.nodes.isEmpty()) groups.add(line);
    }

    /** The node to open on: the tracked quest, else the first active or ready one, else the first node. */
    @Nullable Node initial() {
        // The tracked quest takes precedence, even when it is completed or locked.
        for (Node n : nodes) if (n.id.equals(tracked)) return n;
        for (Node n : nodes) if (n.state.equals("active") || n.state.equals("ready")) return n;
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The chapter owning {@code n}, or {@code null} if none does. */
    @Nullable Chapter chapterOf(Node n) {
        for (Chapter c : chapters) if (c.nodes.contains(n)) return c;
        return null;
    }

    /** The node with this id, or {@code null} if not on this map. */
    @Nullable Node byId(String id) {
        for (Node n : nodes) if (n.id.equals(id)) return n;
        return null;
    }

}
