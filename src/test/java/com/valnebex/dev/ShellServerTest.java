/*
 * Tests the shell wrapper under Robolectric, so the app's Application object and Android build
 * constants exist. Each test builds a ShellServer on a temporary folder and collects every chunk
 * its callback receives. It then checks for expected lines of echoed input, output or errors. The
 * run helper fixes the order: start, append, exit, then a bounded join.
 */
package com.valnebex.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.miao.aide.application.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShellServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because chunks can arrive from more than one thread at once.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stores each chunk as a String so contains and equals compare by value.
     */
    private final ShellServer.Callback callback = text -> heard.add(text.toString());

    private ShellServer open() throws Exception {
        return new ShellServer(callback, "sh", folder.getRoot().getCanonicalPath());
    }

    /** Starts the shell, sends the commands, closes it and waits for the reader thread. */
    private void run(ShellServer shell, String... commands) throws InterruptedException {
        shell.start();
        shell.append(commands);
        shell.exit();
        // The ten-second bound keeps a shell that never ends from hanging the suite; the asserts
        // then fail instead.
        shell.join(10000);
    }

    @Test
    public void opensShellInFolderWithBuildToolEnvironment() throws Exception {
        run(open(), "pwd", "echo $AIDE_FILES", "echo $JAVA_HOME");
        assertTrue(heard.contains(folder.getRoot().getCanonicalPath() + "\n"));
        assertTrue(heard.contains(App.getApp().getFilesDir().getAbsolutePath() + "\n"));
        assertTrue(heard.contains("/data/data/com.aide.ui/files/framework/jdk\n"));
        // The environment setup is expected to run without its export lines being echoed to
        // callbacks.
        for (String chunk : heard)
            assertFalse(chunk, chunk.contains("export "));
    }

    @Test
    public void belowSdk30SetsUpBuildTools() throws Exception {
        // Lowering SDK_INT to 29 selects the older build-tool setup, whose JAVA_HOME differs from
        // the default case.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        run(open(), "echo $JAVA_HOME");
        assertTrue(heard.contains("/data/data/com.aide.ui/files/BuildTools/openjdk-11.0.1\n"));
    }

    @Test
    public void missingFolderReportsFullStackTraceToCallback() throws Exception {
        // The folder does not exist, so starting the process fails.
        ShellServer shell = new ShellServer(callback, "sh", folder.getRoot() + "/missing");
        List<Throwable> uncaught = new ArrayList<>();
        // Recording uncaught exceptions proves the failure reaches the callback as one chunk with
        // stack frames, not as a thread crash.
        shell.setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        shell.start();
        shell.join(10000);
        assertEquals(List.of(), uncaught);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).contains("Cannot run program"));
        assertTrue(heard.get(0).contains("\tat "));
    }

    @Test
    public void relaysEachLineToEveryCallback() throws Exception {
        List<String> other = Collections.synchronizedList(new ArrayList<>());
        List<String> removed = new ArrayList<>();
        ShellServer shell = open().addCallback(text -> other.add(text.toString()));
        ShellServer.Callback gone = text -> removed.add(text.toString());
        // Adding then removing the same instance should leave it unheard.
        shell.addCallback(gone).removeCallback(gone);
        run(shell, "echo out", "echo err >&2");
        assertTrue(heard.contains("out\n") && heard.contains("err\n"));
        // Echo and output come on two threads, so the two callbacks may hear them interleaved.
        Collections.sort(heard);
        Collections.sort(other);
        assertEquals(heard, other);
        assertTrue(removed.isEmpty());
    }

    @Test
    public void appendEchoesWithOneNewlineUnlessHidden() throws Exception {
        ShellServer shell = open();
        // A command that already ends in a newline is expected to be echoed without a second one.
        shell.append("echo a\n");
        // Passing false hides the echo but still runs the command, so only its output appears.
        shell.append("echo b", false);
        run(shell, "echo c");
        assertTrue(heard.containsAll(List.of("echo a\n", "a\n", "b\n", "echo c\n", "c\n")));
        assertFalse(heard.contains("echo a\n\n") || heard.contains("echo c\n\n") || heard.contains("echo b\n"));
    }

    @Test
    public void exitEndsShellAndThread() throws Exception {
        ShellServer shell = open();
        // With no commands, only the exit is sent; it is expected to be echoed and to end the
        // thread.
        run(shell);
        assertFalse(shell.isAlive());
        assertTrue(heard.contains("exit\n"));
    }
}
