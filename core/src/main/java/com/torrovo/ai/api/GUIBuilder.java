/*
 * Marker interface with no methods; implementations share only the type itself.
 */
package com.torrovo.ai.api;

public interface GUIBuilder {
}
