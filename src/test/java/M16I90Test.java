/*
 * Tests the program by starting it as a separate JVM in a temporary directory, typing menu entries
 * on its standard input, and checking what it printed, its exit code and its log file. The drawer
 * is a plain file whose path goes to the child through the USBQF_DRAWER variable. Each test writes
 * "0" to that file, and a kick is expected to leave "1" in it. The shared run helper collects
 * output on a reader thread while the test thread types each entry only after enough prompts have
 * appeared.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs M16I90 as its own process, as a user does at the console, against the stand-in drawer of
 * stubs/.
 */
@Timeout(60)
class M16I90Test {

    /**
     * The tests count occurrences of this exact text to decide when the program is ready for the
     * next entry.
     */
    private static final String PROMPT = "Type your choice and press <Enter> -->";

    @TempDir
    Path dir;

    /**
     * What a run printed, its exit code and its log
     */
    record Ran(String output, int exitCode, String log) {
    }

    /* Runs the program in dir, typing each entry only after the prompt has come back */
    private Ran run(String drawer, String... entries) throws Exception {
        // Uses the directory or jar that holds the compiled M16I90 class as the child's classpath,
        // so the child runs the same build as the test.
        String classes = Paths.get(M16I90.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes, "M16I90").directory(dir.toFile()).redirectErrorStream(true);
        // Clears any value inherited from the test's own environment, so a null drawer really
        // means the variable is unset.
        builder.environment().remove("USBQF_DRAWER");
        if (drawer != null) {
            builder.environment().put("USBQF_DRAWER", drawer);
        }
        Process process = builder.start();
        // A StringBuffer is used because the reader thread appends to it while the test thread
        // reads it.
        StringBuffer printed = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream())) {
                for (int c; (c = in.read()) != -1;) {
                    printed.append((char) c);
                }
            } catch (IOException e) {
                printed.append(e);
            }
        });
        reader.start();
        try {
            // Closing the writer at the end of the block closes the child's standard input, so the
            // program sees end of input after the last entry.
            try (Writer typed = new OutputStreamWriter(process.getOutputStream())) {
                for (int i = 0; i < entries.length; i++) {
                    // With limit -1, split keeps trailing empty pieces, so one printed prompt
                    // gives 2 pieces. Entry 0 therefore waits until the length exceeds 1, meaning
                    // one prompt, and entry 1 waits for two prompts.
                    while (printed.toString().split(PROMPT, -1).length <= i + 1) {
                        // If the child exits before the expected prompt appears, the test fails
                        // with the output so far instead of polling until the timeout.
                        assertTrue(process.isAlive(), printed::toString);
                        Thread.sleep(20);
                    }
                    typed.write(entries[i] + "\n");
                    typed.flush();
                }
            }
            process.waitFor();
        } finally {
            // Runs even when an assertion fails, so no child process is left running.
            process.destroyForcibly();
        }
        // Waiting for the reader thread ensures every byte the child printed is in the buffer
        // before it is returned.
        reader.join();
        return new Ran(printed.toString(), process.exitValue(), Files.readString(dir.resolve("Logs/M16I90_APGUSBCD.log")));
    }

    private Path closedDrawer() throws IOException {
        return Files.writeString(dir.resolve("drawer"), "0\n");
    }

    @Test
    void openKicksTheDrawer() throws Exception {
        Path drawer = closedDrawer();
        Ran ran = run(drawer.toString(), "1", "00");
        assertTrue(ran.output().contains("Successful Open Drawer Instruction"), ran.output());
        assertEquals("1", Files.readString(drawer).trim());
        assertTrue(ran.log().contains("DRAWER_KICK_SUCCESS"), ran.log());
    }

    @Test
    void statusReportsClosedThenOpen() throws Exception {
        Ran ran = run(closedDrawer().toString(), "2", "1", "2", "00");
        int closed = ran.output().indexOf("The cash drawer is closed");
        assertTrue(closed >= 0 && ran.output().indexOf("The cash drawer is open") > closed, ran.output());
        assertTrue(ran.log().contains("DRAWER_CLOSED") && ran.log().contains("DRAWER_OPEN"), ran.log());
    }

    @Test
    void startShowsTheMenuAndExitCloses() throws Exception {
        Ran ran = run(closedDrawer().toString(), "00");
        for (String shown : new String[] {"[ M-16I-90 Java Demo v1.0.3.1 ]", "  00. Exit",
                "  1.  Open Model 554A USB Cash Drawer...", "  2.  Report the Cash Drawer's Open/Closed Status..."}) {
            assertTrue(ran.output().contains(shown), shown);
        }
        assertTrue(ran.log().contains("DLL_64_LOADED") && ran.log().contains("PROGRAM_CLOSED"), ran.log());
        assertEquals(0, ran.exitCode());
        // Sends two lines as one entry after the first prompt, to check that input typed ahead is
        // still read and handled.
        Ran typedAhead = run(closedDrawer().toString(), "2\n00");
        assertTrue(typedAhead.output().contains("The cash drawer is closed"), typedAhead.output());
        assertEquals(0, typedAhead.exitCode(), typedAhead.output());
    }

    @Test
    void wrongEntryShowsTheMenuAgain() throws Exception {
        Ran ran = run(closedDrawer().toString(), "0", "00");
        int invalid = ran.output().indexOf("Invalid entry. Please try again");
        assertTrue(invalid >= 0 && ran.output().indexOf("  00. Exit", invalid) > invalid, ran.output());
    }

    @Test
    void errorsWithoutADrawerAndOnAFailedKick() throws Exception {
        Ran none = run(null, "1", "2", "00");
        assertTrue(none.output().contains("Error while opening drawer:") && none.output().contains("Error while checking status:")
                && none.output().contains("No Hardware Found"), none.output());
        // On Linux, writes to /dev/full fail, so the kick cannot record an open drawer.
        Ran failed = run("/dev/full", "1", "00");
        assertTrue(failed.output().contains("Error while opening drawer:")
                && failed.output().contains("Open Drawer error: 554A USB Device USB1."), failed.output());
    }
}
