/*
 * Empty class; AppData keeps one instance in its extras field.
 */
package com.velveza.callbreakmultiplayer.constants;

public class AppExtras {
}
