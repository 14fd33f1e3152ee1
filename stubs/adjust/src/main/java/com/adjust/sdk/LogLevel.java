// Stand-in for the Adjust SDK (not the real library): log levels.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
