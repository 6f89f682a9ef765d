package com.torrovo.ai.plugin.api;

/**
 * Service for reporting the current security status.
 */
public interface SecurityService {
    /**
     * Reports the current level as one of ACTIVE, WARNING or CRITICAL.
     */
    SecurityStatus getSecurityStatus();
}
