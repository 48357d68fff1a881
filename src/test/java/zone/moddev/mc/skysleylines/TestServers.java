package zone.moddev.mc.skysleylines;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ExampleServer;

/** Boots the example server in-process on a game directory holding the given files. */
public final class TestServers {
    /**
     * x and z may be fractional and y is whole. nearestNexus floors the first two.
     */
    public static final Pattern NEAREST = Pattern.compile("Nearest nexus at (-?[0-9.]+) (-?[0-9]+) (-?[0-9.]+)");

    private TestServers() {}

    public static ExampleServer start(Path game, Map<String, String> files, ByteArrayOutputStream log) throws Exception {
        for (var file : files.entrySet()) {
            Path path = game.resolve(file.getKey());
            // Keys may be nested paths such as "kubejs/startup_scripts/currencies.js", so their
            // directories are made first.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        // Autoflush makes each printed line reach the byte stream at once.
        return ExampleServer.start(game, new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    public static ExampleServer start(Path game, Map<String, String> files) throws Exception {
        return start(game, files, new ByteArrayOutputStream());
    }

    /** Runs the example server in its own JVM (a separate load of the mod) on the lines, and returns what it printed. */
    public static String runElsewhere(Path game, String... lines) throws Exception {
        // Uses the same java binary as this JVM, falling back to "java" on the PATH.
        String java = ProcessHandle.current().info().command().orElse("java");
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "host.ExampleServer", game.toString())
            .redirectErrorStream(true).start();
        try (var input = process.getOutputStream()) {
            // The trailing "stop" ends the server. Closing its input lets readAllBytes below
            // return once the process exits.
            input.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        // Output is drained before waitFor so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    public static Map<String, String> flat() {
        return Map.of("server.properties", "level-seed=12345\nlevel-type=flat\nflat-height=64\n");
    }

    /** The block coordinates "x y z" of the nearest nexus to the command's source. */
    public static String nearestNexus(ExampleServer server, String as) throws IOException {
        // `as` is prefixed to the command, "" running it from the console.
        Matcher match = NEAREST.matcher(server.run(as + "/skysleylines nearest"));
        if (!match.find()) throw new AssertionError("no nexus found");
        // Floors x and z to block coordinates and takes the block above the reported y, e.g.
        // "-549.5 64 192.5" becomes "-550 65 192".
        return (int) Math.floor(Double.parseDouble(match.group(1))) + " " + (Integer.parseInt(match.group(2)) + 1) + " "
            + (int) Math.floor(Double.parseDouble(match.group(3)));
    }
}
