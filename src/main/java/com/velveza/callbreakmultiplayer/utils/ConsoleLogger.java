/*
 * Prints a message as one plain line on standard output, with no tag.
 */
package com.velveza.callbreakmultiplayer.utils;

public class ConsoleLogger {
    public static final void log(String message){
        System.out.println(message);
    }
}
