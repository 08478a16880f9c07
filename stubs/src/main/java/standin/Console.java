// The stand-in server's console: reads one line at a time from standard input until "stop" or the
// end of input, prints what happens, then disables the plugin and exits.
// Usage: Console [--folder run] [--without PlaceholderAPI] [--without MiniPlaceholders]
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        Set<String> without = new HashSet<>();
        for (int index = 0; index + 1 < args.length; index += 2) {
            if (args[index].equals("--folder")) folder = new File(args[index + 1]);
            else if (args[index].equals("--without")) without.add(args[index + 1]);
            else throw new IllegalArgumentException("Unknown option " + args[index]);
        }
        StandInServer server = StandInServer.start(folder, without, System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !server.stopped(); line = input.readLine()) {
            if (!line.isBlank()) server.print("> " + line);
            server.handle(line);
        }
        server.stop();
        System.out.flush();
        System.exit(0);
    }
}
