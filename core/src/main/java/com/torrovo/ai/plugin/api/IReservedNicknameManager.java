package com.torrovo.ai.plugin.api;

import java.util.List;

/**
 * Editable list of reserved nicknames that can be checked one at a time.
 */
public interface IReservedNicknameManager {
    boolean isNicknameReserved(String nickname);
    void addReservedNickname(String nickname);
    void removeReservedNickname(String nickname);
    List<String> getReservedNicknames();
}
