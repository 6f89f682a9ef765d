package com.torrovo.ai.plugin.api;

/**
 * One chat turn, held as a role label plus its text content.
 */
public interface IMessage {
    String getRole();
    String getContent();
}
