/*
 * Captures System.out while Version.main runs and checks the exact output: one NAME=VALUE line per
 * field, in a fixed order. The trailing empty string makes the expected text end with a line
 * separator. The finally restores the real stream even if main throws.
 */
package com.bradetec.esbx.servicetype.wmq;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void mainPrintsTheVersionFields() throws Exception
    {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(String.join(System.lineSeparator(), "MAJOR_VERSION=10", "MINOR_VERSION=0", "POINT_VERSION=8",
                "BUILD_NUMBER=123", "REVISION=00000000-0000-0000-0000-000000000000", ""), printed.toString("UTF-8"));
    }
}
