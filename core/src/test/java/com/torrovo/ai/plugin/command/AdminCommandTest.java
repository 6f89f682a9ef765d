package com.torrovo.ai.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.plugin.ServerTestBase;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTestBase {

    @Test
    void adminCodeTogglesAdminModeAndHelpShowsAdminLinesOnlyInIt() {
        server.run("join Alex");
        assertEquals("[to Alex] You do not have permission to use this command.", server.run("/ai admincode"));
        server.run("join Steve op");
        String code = plugin().getAdminActivationCode();
        assertTrue(server.run("/ai admincode").contains("[to Steve] Your Code: " + code));

        String help = server.run("/ai help");
        assertTrue(help.contains("/ai version (or /ai v)"), help);
        assertFalse(help.contains("/ai admin <code>") || help.contains("/ai reload") || help.contains("/ai data all"), help);

        // A wrong code changes nothing; the right one toggles on, then off.
        assertEquals("[to Steve] Invalid activation code.", server.run("/ai admin 1" + code));
        assertEquals("[to Steve] Admin mode is not enabled.", server.run("/ai disable"));
        assertEquals("[to Steve] Admin mode enabled.", server.run("/ai admin " + code));
        help = server.run("/ai");
        assertTrue(help.contains("/ai admin <code>") && help.contains("/ai reload [f|features|nsr-ai|k|knowledge|c|config]")
                && help.contains("/ai data all"), help);
        assertEquals("[to Steve] Admin mode disabled.", server.run("/ai admin " + code));
        assertFalse(server.run("/ai help").contains("/ai admin <code>"));

        // Admin mode is per player, and /ai disable leaves it without the code.
        server.run("/ai admin " + code);
        server.run("as Alex");
        assertEquals("[to Alex] Admin mode is not enabled.", server.run("/ai disable"));
        server.run("as Steve");
        assertEquals("[to Steve] Admin mode disabled.", server.run("/ai disable"));
        assertTrue(plugin().getAdminModePlayers().isEmpty());
    }
}
