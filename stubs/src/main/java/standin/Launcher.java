// Stand-in for the server's API: the launcher, java -jar paper-standin-1.0.0-all.jar <plug-in jar> [--folia].
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        boolean folia = false;
        String jar = null;
        for (String a : args) {
            if (a.equals("--folia")) folia = true;
            else jar = a;
        }
        if (jar == null) {
            System.err.println("usage: java -jar paper-standin-1.0.0-all.jar <plug-in jar> [--folia]");
            System.exit(2);
        }
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(Path.of("run"), folia, line -> {
            synchronized (stdout) {
                stdout.println(line);
            }
        });
        server.loadPlugin(Path.of(jar));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
