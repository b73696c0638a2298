package com.gartatro.worldrumblelite.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

/**
 * The real plug-in (target/classes) on the stand-in server in a run folder, with every output line
 * collected. A mark is the number of lines so far; awaiting looks at the lines after a mark.
 */
final class PluginRun implements AutoCloseable {
    private static final Path CLASSES = Path.of("target/classes");
    private static final long TIMEOUT_MILLIS = 30_000;

    final Path dir;
    final Path data;
    private final List<String> lines = new ArrayList<>();
    private StandInServer server;

    PluginRun(Path dir) {
        this.dir = dir;
        this.data = dir.resolve("plugins/WorldRumbleLite");
    }

    /**
     * Sets dotted keys ("zone.radius", 500, ...) in a data-folder YAML file, starting from the
     * bundled file when the folder has none yet.
     */
    @SuppressWarnings("unchecked")
    PluginRun set(String file, Object... keysAndValues) throws IOException {
        Path target = data.resolve(file);
        Path source = Files.exists(target) ? target : CLASSES.resolve(file);
        Map<String, Object> root = new Yaml().load(Files.readString(source));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String[] path = ((String) keysAndValues[i]).split("\\.");
            Map<String, Object> at = root;
            for (int k = 0; k < path.length - 1; k++) {
                at = (Map<String, Object>) at.computeIfAbsent(path[k], key -> new LinkedHashMap<>());
            }
            at.put(path[path.length - 1], keysAndValues[i + 1]);
        }
        DumperOptions block = new DumperOptions();
        block.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return write(file, new Yaml(block).dump(root));
    }

    PluginRun write(String file, String text) throws IOException {
        Files.createDirectories(data.resolve(file).getParent());
        Files.writeString(data.resolve(file), text);
        return this;
    }

    PluginRun start() throws Exception {
        return start(false);
    }

    PluginRun start(boolean folia) throws Exception {
        server = new StandInServer(dir, folia, line -> {
            synchronized (lines) {
                lines.add(line);
            }
        });
        server.loadPlugin(CLASSES);
        server.start();
        return this;
    }

    /** Stops the server, which disables the plug-in. */
    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Stops, and fails on any SEVERE line or task exception seen during the run. */
    @Override
    public void close() {
        stop();
        List<String> bad = since(0).stream()
                .filter(l -> l.startsWith("[SEVERE]") || l.contains("threw an exception")).toList();
        assertTrue(bad.isEmpty(), "errors in the output: " + bad);
    }

    int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    List<String> since(int mark) {
        synchronized (lines) {
            return List.copyOf(lines.subList(mark, lines.size()));
        }
    }

    /** Runs console lines in order; returns the mark before them. Fails on a console mistake. */
    int run(String... commands) {
        int mark = mark();
        for (String command : commands) {
            int before = mark();
            server.run(command);
            since(before).stream().filter(l -> l.startsWith("[console] ")).findFirst()
                    .ifPresent(l -> fail("'" + command + "' gave " + l));
        }
        return mark;
    }

    /** The first line after the mark that contains the text, waiting for it until the timeout. */
    String await(int mark, String text) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            for (String line : since(mark)) {
                if (line.contains(text)) return line;
            }
            if (System.currentTimeMillis() > end) {
                fail("no line with '" + text + "' after line " + mark + "; got:\n" + tail(mark));
            }
            pause(20);
        }
    }

    /** Runs a console line again and again until its output holds the text; returns that output. */
    String poll(String command, String text) {
        return pollUntil(command, out -> out.contains(text));
    }

    /** Runs a console line again and again until its output, lines joined by newlines, passes. */
    String pollUntil(String command, Predicate<String> done) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            String out = out(command);
            if (done.test(out)) return out;
            if (System.currentTimeMillis() > end) fail("'" + command + "' never printed what was awaited; last:\n" + out);
            pause(100);
        }
    }

    /** The output of console lines that answer at once, lines joined by newlines. */
    String out(String... commands) {
        return String.join("\n", since(run(commands)));
    }

    /** Fails if a line after the mark contains the text. */
    void assertNone(int mark, String text) {
        since(mark).stream().filter(l -> l.contains(text)).findFirst()
                .ifPresent(l -> fail("unexpected line: " + l));
    }

    /** The uuid of the first entity, as listed by the entities line, whose line holds every part. */
    String entity(String... parts) {
        for (String line : since(run("entities"))) {
            if (line.startsWith("[entity] ") && Arrays.stream(parts).allMatch(line::contains)) {
                return line.split(" ")[2];
            }
        }
        return fail("no entity with " + List.of(parts) + " in:\n" + tail(mark() - 60));
    }

    private String tail(int mark) {
        List<String> after = since(Math.max(0, mark));
        return String.join("\n", after.subList(Math.max(0, after.size() - 60), after.size()));
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
