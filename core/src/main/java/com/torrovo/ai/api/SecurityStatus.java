/*
 * Three security levels; their declared order sets ordinal values and compareTo ordering.
 */
package com.torrovo.ai.api;

public enum SecurityStatus {
    ACTIVE, WARNING, CRITICAL
}
