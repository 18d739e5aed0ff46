package de.renrator.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start (README): runs Screen under Robolectric, which launches MainActivity and prints what it shows. */
public class Launcher
{
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(Screen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
