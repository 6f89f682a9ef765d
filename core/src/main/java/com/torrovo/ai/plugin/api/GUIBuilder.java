/*
 * Empty type with no methods, passed to GuiService to open GUIs.
 */
package com.torrovo.ai.plugin.api;

public interface GUIBuilder {
}
