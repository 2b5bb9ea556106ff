package com.valnebex.dev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a caller's part, run under Robolectric as the Android host. Runs the
 * commands given in -Dcommands (separated by ';') in a shell opened in the folder -Ddir.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellServerExample {

    @Test
    public void run() throws InterruptedException {
        ShellServer shell = new ShellServer(System.out::print, "sh", System.getProperty("dir"));
        shell.start();
        shell.append(System.getProperty("commands").split(";"));
        shell.exit();
        shell.join();
    }
}
