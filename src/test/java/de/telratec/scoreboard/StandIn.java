package de.telratec.scoreboard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/**
 * Starts the stand-in server of stubs/ in a run folder, as the README's start command does, and
 * collects what it prints. Tests drive it with the same console lines.
 */
final class StandIn implements AutoCloseable {
    final Path folder;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private StandInServer server;

    StandIn(Path folder, String... without) throws Exception {
        this.folder = folder;
        start(without);
    }

    /** Starts with the given data files in place of the bundled ones (name, YAML, name, YAML, ...). */
    static StandIn with(Path folder, String... files) throws Exception {
        for (int index = 0; index + 1 < files.length; index += 2) write(folder, files[index], files[index + 1]);
        return new StandIn(folder);
    }

    void start(String... without) throws Exception {
        server = StandInServer.start(folder.toFile(), Set.of(without), output::add);
    }

    void restart(String... without) throws Exception {
        server.stop();
        start(without);
    }

    VScoreboardPlugin plugin() { return (VScoreboardPlugin) server.plugin(); }

    /** Carries out the console lines and returns what they printed. */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) server.handle(line);
        return String.join("\n", output.subList(from, output.size()));
    }

    /** Lets ticks pass until the output holds the text, at most 200 ticks; returns all output. */
    String waitFor(String text) {
        for (int tick = 0; tick < 200 && !all().contains(text); tick++) run("wait 1");
        return all();
    }

    String all() { return String.join("\n", output); }

    Path data(String name) { return folder.resolve("plugins/VScoreboard/" + name); }

    String read(String name) throws IOException { return Files.readString(data(name)); }

    static void write(Path folder, String name, String yaml) throws IOException {
        Path file = folder.resolve("plugins/VScoreboard/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml, StandardCharsets.UTF_8);
    }

    void write(String name, String yaml) throws IOException { write(folder, name, yaml); }

    @Override public void close() { server.stop(); }
}
