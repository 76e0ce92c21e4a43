// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * java -jar standin-server-1.0.0-server.jar --plugin PLUGIN.jar [--dir run]
 * [--with Vault,PlaceholderAPI,LuckPerms | none]: reads console lines from standard input, echoes
 * each as "> line" and prints its output; stops at "stop" or at the end of the input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String plugin = null;
        String dir = "run";
        String with = "Vault,PlaceholderAPI,LuckPerms";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--plugin" -> plugin = args[i + 1];
                case "--dir" -> dir = args[i + 1];
                case "--with" -> with = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (plugin == null || args.length % 2 != 0) {
            System.err.println("Usage: java -jar standin-server-1.0.0-server.jar --plugin PLUGIN.jar [--dir run]"
                    + " [--with Vault,Economy,PlaceholderAPI,LuckPerms|none]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Set<String> standIns = new HashSet<>();
        if (!with.equalsIgnoreCase("none")) {
            standIns.addAll(Arrays.asList(with.trim().split("\\s*,\\s*")));
            standIns.remove("");
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(plugin).toURI().toURL()},
                Main.class.getClassLoader());
        StandInServer server = StandInServer.start(new File(dir), standIns, loader);
        Console console = server.console();
        print(out, console.drain());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.isStopped() && (line = in.readLine()) != null; ) {
            out.println("> " + line);
            print(out, console.run(line));
        }
        if (!server.isStopped()) {
            out.println("> stop");
            print(out, console.run("stop"));
        }
        out.flush();
        System.exit(0);
    }

    private static void print(PrintStream out, List<String> lines) {
        lines.forEach(out::println);
    }
}
