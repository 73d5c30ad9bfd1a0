/*
 * Runs com.torvilia.Test.main with System.out redirected into a buffer, and checks that it printed
 * only "false" once surrounding whitespace is trimmed.
 */
package com.torvilia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestTest {
    @Test
    void mainPrintsFalse() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            com.torvilia.Test.main(new String[0]);
        } finally {
            // System.out is restored in finally, so a main that throws still leaves later tests
            // printing to the real console.
            System.setOut(out);
        }
        assertEquals("false", printed.toString().trim());
    }
}
