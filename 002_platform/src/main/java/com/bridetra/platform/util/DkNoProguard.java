package com.bridetra.platform.util;

/**
 * Marker for the SDK's public classes, whose names must survive obfuscation.
 */
public interface DkNoProguard {
}
