/*
 * Declares an empty public class; it has no fields or methods.
 */
package com.velveza.callbreakmultiplayer.constants;

public class ConstantsHolder {
}
