/*
 * Three security levels reported by SecurityService: ACTIVE, WARNING and CRITICAL.
 */
package com.torrovo.ai.plugin.api;

public enum SecurityStatus {
    ACTIVE, WARNING, CRITICAL
}
