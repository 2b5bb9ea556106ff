/*
 * Runs one interactive shell process and relays everything it prints to a set of listeners. The
 * constructor starts the command in the given directory with stderr merged into stdout, then
 * silently writes a block of environment setup lines to the shell's stdin. Which block it sends
 * depends on whether the device runs API level R or later. Callers then start the thread, so run()
 * reads output line by line and fans each line out through output(), while append() sends further
 * commands and exit() sends "exit" to end the shell. The listener list is shared between the
 * reader thread and the calling threads.
 */
package com.valnebex.dev;

import android.os.Build;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ThrowableUtils;
import com.miao.aide.application.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShellServer extends Thread {

    /**
     * Synchronized because the reader thread walks it through output() while other threads may add
     * or remove listeners.
     */
    private final List<Callback> callbacks = Collections.synchronizedList(new ArrayList<>());
    private BufferedReader output;
    /**
     * Stays null if the process fails to start; run() then returns at once, and append() catches
     * the resulting NullPointerException and reports it to listeners.
     */
    private Process process;

    /**
     * cmd is one program name with no argument splitting, so the whole string is looked up as a
     * single executable.
     */
    public ShellServer(Callback callback, String cmd, String pwd) {
        addCallback(callback);

        ProcessBuilder p = new ProcessBuilder(cmd);
        p.directory(new File(pwd));
        // Merging stderr into stdout lets run() read a single stream, so error messages keep their
        // order relative to normal output.
        p.redirectErrorStream(true);
        try {
            process = p.start();
            output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Set up the build tool environment silently in the new shell
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                StringBuilder sb = new StringBuilder();
                sb.append(
                        "export HOME=/data/data/com.aide.ui/files/framework && cd\n" +
                                "export TMPDIR=/data/data/com.aide.ui/files/framework/tmp\n" +
                                "export JAVA_HOME=/data/data/com.aide.ui/files/framework/jdk\n" +
                                "export ANDROID_HOME=/data/data/com.aide.ui/files/framework/android-sdk\n" +
                                "export GRADLE_USER_HOME=$HOME/.gradle\n" +
                                "export PATH=$PATH:$HOME/bin\n" +
                                "export PATH=$PATH:/data/data/com.aide.ui/files/framework/jdk/bin\n" +
                                "export PATH=$PATH:/data/data/com.aide.ui/files/framework/gradle-7.1.1/bin\n" +
                                "export PATH=$PATH:/data/data/com.aide.ui/files/framework/android-sdk/cmdline-tools/latest/bin\n" +
                                "export PATH=$PATH:/data/data/com.aide.ui/files/framework/android-sdk/cmake/bin\n" +
                                "export JLS_HOME=/data/data/com.aide.ui/files/framework/jls\n" +
                                "export LD_LIBRARY_PATH=/data/data/com.aide.ui/files/usr/lib\n" +
                                "export LD_PRELOAD=/data/data/com.aide.ui/files/usr/lib/libhook.so\n" +
                                "ln -sf /apex/com.android.runtime/lib64/bionic/libc.so /data/data/com.aide.ui/files/usr/lib/librt.so && ln -sf /apex/com.android.runtime/lib64/bionic/libc.so /data/data/com.aide.ui/files/usr/lib/libpthread.so\n" +
                                "export BUSYBOX=/data/data/com.aide.ui/files/bin/busybox\n" +
                                "chmod 777 -R /data/user/0/com.aide.ui/files/framework/\n");
                sb.append(String.format("export AIDE_DATA=%s\n", App.getApp().getFilesDir().getParentFile().getAbsolutePath()));
                sb.append(String.format("export AIDE_FILES=%s\n", App.getApp().getFilesDir().getAbsolutePath()));
                sb.append(String.format("export AIDE_EDATA=%s\n", App.getApp().getExternalFilesDir("").getParentFile().getAbsolutePath()));
                sb.append(String.format("export AIDE_EFILES=%s\n", App.getApp().getExternalFilesDir("").getAbsolutePath()));
                // show is false, so the setup script reaches the shell but is not echoed to
                // listeners.
                append(sb.toString(), false);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(
                        "mkdir /data/data/com.aide.ui/files/BuildTools\n" +
                                "export HOME=/data/data/com.aide.ui/files/BuildTools && cd\n" +
                                "export TMPDIR=$HOME/tmp\n" +
                                "export JAVA_HOME=$HOME/openjdk-11.0.1\n" +
                                "export ANDROID_HOME=$HOME/android-sdk\n" +
                                "export PATH=$PATH:$HOME/bin\n" +
                                "export PATH=$PATH:$HOME/openjdk-11.0.1/bin\n" +
                                "export PATH=$PATH:$HOME/gradle-6.6.1/bin\n" +
                                "export PATH=$PATH:$HOME/android-sdk/cmdline-tools/latest/bin\n" +
                                "export PATH=$PATH:$HOME/android-sdk/cmake/bin\n" +
                                "chmod 777 -R /data/data/com.aide.ui/files/BuildTools/\n");
                sb.append(String.format("export AIDE_DATA=%s\n", App.getApp().getFilesDir().getParentFile().getAbsolutePath()));
                sb.append(String.format("export AIDE_FILES=%s\n", App.getApp().getFilesDir().getAbsolutePath()));
                sb.append(String.format("export AIDE_EDATA=%s\n", App.getApp().getExternalFilesDir("").getParentFile().getAbsolutePath()));
                sb.append(String.format("export AIDE_EFILES=%s\n", App.getApp().getExternalFilesDir("").getAbsolutePath()));
                append(sb.toString(), false);
            }
        } catch (Throwable e) {
            LogUtils.eTag("ShellServer", e);
            if (callback != null)
                callback.output(ThrowableUtils.getFullStackTrace(e) + "\n");
        }
    }

    public ShellServer addCallback(Callback callback) {
        if (callback != null)
            callbacks.add(callback);
        return this;
    }

    public void append(String text) {
        append(text, true);
    }

    /**
     * With show set, listeners receive the text ending in exactly one newline. The shell always
     * gets the text plus an added "\n", so "ls" becomes "ls\n" and text already ending in a
     * newline also sends an empty line. Bytes use the platform default charset.
     */
    public void append(String text, boolean show) {
        try {
            if (show)
                if (text.endsWith("\n"))
                    output(text);
                else
                    output(text + "\n");
            process.getOutputStream().write(text.concat("\n").getBytes());
            process.getOutputStream().flush();
        } catch (Throwable e) {
            output(e.toString() + "\n");
        }
    }

    /**
     * Each text is echoed and written as its own command line, in array order.
     */
    public void append(String... texts) {
        for (int i = 0; i < texts.length; i++) {
            append(texts[i]);
        }
    }

    /**
     * When the shell exits, it closes its stdout, which lets run()'s read loop end.
     */
    public void exit() {
        append("exit");
    }

    public void output(String text) {
        if (callbacks == null || callbacks.size() == 0)
            return;
        // Copying to an array lets a callback remove itself during delivery without disturbing the
        // iteration.
        Callback[] arr = callbacks.toArray(new Callback[0]);
        for (int i = 0; i < arr.length; i++) {
            arr[i].output(text);
        }
    }

    public ShellServer removeCallback(Callback callback) {
        if (callback != null)
            callbacks.remove(callback);
        return this;
    }

    /**
     * Blocks on readLine until the shell closes its output. readLine strips line terminators, so
     * "\n" is added back for each line.
     */
    @Override
    public void run() {
        if (process == null)
            return;
        try {
            String line;
            while ((line = output.readLine()) != null) {
                output(line + "\n");
            }
        } catch (Throwable e) {
            output(e.toString() + "\n");
            LogUtils.eTag("Run error", e);
        }
        // Both normal end of stream and a read error reach this cleanup, which closes all streams
        // and then destroys the process.
        CloseUtils.closeIOQuietly(output, process.getInputStream(), process.getErrorStream(), process.getOutputStream());
        process.destroy();
    }

    /**
     * Called with newline-terminated chunks, on the reader thread for shell output or on the
     * caller's thread for echoes and errors.
     */
    public interface Callback {
        void output(CharSequence text);
    }
}
