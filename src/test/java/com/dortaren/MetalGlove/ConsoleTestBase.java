package com.dortaren.MetalGlove;

import static org.junit.Assert.assertFalse;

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
        err = System.err;
        System.setErr(stream);
        console = new Console(stream);
    }

    @After
    public void restoreErr() {
        System.setErr(err);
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

    protected void assertCleanRun() {
        assertFalse(output(), output().contains("Exception"));
        assertFalse(output(), output().contains("Failed to load asset"));
    }
}
