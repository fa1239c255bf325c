/*
 * Gives each test a fresh Console writing to an in-memory buffer, with System.err redirected to
 * that same stream for the test and restored afterwards. The game's error output and the console's
 * output therefore land in one log, which output() and assertCleanRun read. Tests drive the game
 * through script commands and poll screen() or look() with the wait helpers, which advance game
 * time in 0.1 s steps rather than real time.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import console.Console;

/** Starts the game on the console stand-in, as a player does; the run's output is kept to check. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConsoleTestBase {
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected Console console;
    private PrintStream err;

    @Before
    public void startConsole() {
        PrintStream stream = new PrintStream(output, true);
        // The previous stream is saved before the swap so restoreErr can put it back for the next
        // test.
        err = System.err;
        System.setErr(stream);
        console = new Console(stream);
    }

    @After
    public void restoreErr() {
        System.setErr(err);
        // The captured log is echoed to standard output after every test, so it appears in the
        // run's report even when all assertions pass.
        System.out.print(output);
    }

    protected String output() {
        return output.toString();
    }

    /** Runs script lines, one command each. */
    protected void script(String... lines) {
        for (String line : lines) {
            console.command(line);
        }
    }

    protected String screen() {
        Object screen = console.glove().getScreen();
        // A missing screen reads as "none", so comparing with a class's simple name never throws.
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    protected String look() {
        return String.join(" | ", console.look());
    }

    protected void waitForScreen(String name, double maxSeconds) {
        // waited counts game seconds. The check fails only once waited exceeds maxSeconds, so
        // about maxSeconds / 0.1 steps of game time pass first, and the message carries the
        // current screen and the whole log.
        for (double waited = 0; !screen().equals(name); waited += 0.1) {
            if (waited > maxSeconds) {
                fail("no " + name + " after " + maxSeconds + " s, screen " + screen() + "\n" + output());
            }
            console.waitSeconds(0.1);
        }
    }

    protected void waitForText(String text, double maxSeconds) {
        for (double waited = 0; !look().contains(text); waited += 0.1) {
            if (waited > maxSeconds) {
                fail("no \"" + text + "\" after " + maxSeconds + " s: " + look());
            }
            console.waitSeconds(0.1);
        }
    }

    protected static Object field(Class<?> type, Object target, String name) {
        return Console.getField(type, target, name);
    }

    protected static Object field(Object target, String name) {
        // Uses the object's runtime class, so a field declared in a superclass needs the
        // three-argument form naming the declaring class.
        return field(target.getClass(), target, name);
    }

    protected void assertCleanRun() {
        // Any "Exception" text in the log fails the run, including exceptions the game caught and
        // only printed.
        assertFalse(output(), output().contains("Exception"));
        assertFalse(output(), output().contains("Failed to load asset"));
    }
}
