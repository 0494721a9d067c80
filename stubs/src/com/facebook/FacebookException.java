package com.facebook;

/**
 * Stand-in for the Facebook SDK's error type. The stand-in login does not fail, so nothing here
 * raises it; it is the type of FacebookCallback.onError.
 */
public class FacebookException extends RuntimeException {
}
