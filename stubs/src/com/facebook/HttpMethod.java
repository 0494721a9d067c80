package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph API request method.
 */
public enum HttpMethod {
    GET
}
