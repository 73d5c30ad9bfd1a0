/*
 * Prints false, since the string "test" has no "3t" in it.
 */
package com.torvilia;

public class Test {
    public static void main(String[] args) {
        System.out.println("test".contains("3t"));
    }
}
