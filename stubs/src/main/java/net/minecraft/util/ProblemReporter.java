// Stand-in for the host (net.minecraft.util): the members the mods call; not the real library.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;

/** Collects problems met while reading saved data, each under the path where it happened. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    /** One problem, described. */
    @FunctionalInterface
    interface Problem {
        String description();
    }

    /** One step of the path to a problem. */
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    /** Collects problems and logs them, with their paths, when closed. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final Logger logger;
        private final String path;
        private final List<String> problems;

        public ScopedCollector(Logger logger) {
            this(logger, "", new ArrayList<>());
        }

        private ScopedCollector(Logger logger, String path, List<String> problems) {
            this.logger = logger;
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new ScopedCollector(logger, path + child.get(), problems);
        }

        @Override
        public void report(Problem problem) {
            problems.add((path.isEmpty() ? "" : path + ": ") + problem.description());
        }

        public boolean isEmpty() {
            return problems.isEmpty();
        }

        @Override
        public void close() {
            if (!problems.isEmpty()) {
                logger.warn("Problems found:\n{}", String.join("\n", problems));
            }
        }
    }
}
