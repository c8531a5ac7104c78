import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the programs as the README does: in a run folder that links the stand-ins in stubs/. */
class Programs {

    static void link(File dir, String... stubs) throws IOException {
        for (String stub : stubs) {
            // The target is resolved against the tests' working directory, so tests must run from
            // the folder that holds stubs/. A link already present makes this throw.
            Files.createSymbolicLink(new File(dir, stub).toPath(), new File("stubs", stub).getAbsoluteFile().toPath());
        }
    }

    static Process start(File dir, String... command) throws IOException {
        // Output is discarded so a program that writes a lot cannot stall on a full pipe.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start();
    }

    static Process java(File dir, String... args) throws IOException {
        // This uses the same JVM and class path as the tests, so the programs under test are
        // found.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return start(dir, command.toArray(new String[0]));
    }

    /** The lines of file once it holds n of them, or what it holds after a minute. */
    static List<String> lines(File file, int n) throws Exception {
        List<String> lines = List.of();
        // 600 polls of 100 ms make up the minute. While the file is missing, the last list read is
        // kept.
        for (int i = 0; i < 600 && lines.size() < n; i++) {
            Thread.sleep(100);
            lines = file.exists() ? Files.readAllLines(file.toPath()) : lines;
        }
        return lines;
    }
}
