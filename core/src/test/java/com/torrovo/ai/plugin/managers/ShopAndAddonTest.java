package com.torrovo.ai.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.torrovo.ai.plugin.AiTestBase;

class ShopAndAddonTest extends AiTestBase {

    @Override
    protected String extraConfig() {
        // Turns on shop price answers for this test only.
        return "enable-shop-prices: true\n";
    }

    @Test
    void shopPricesAndAddonFeaturesAnswerBeforeTheModel() {
        server.run("join Steve op");
        // Totals are quantity times unit price: 3 bread at 1.50 is 4.50, and 2 iron ingot at 10.00
        // is 20.00.
        assertEquals("[to Steve] [AI] The cost of 3 bread is 4.50.", server.run("/ai cost of 3 bread"));
        assertEquals("[to Steve] [AI] The cost of 2 iron ingot is 20.00.", server.run("/ai what's the cost of 2 iron ingot?"));
        assertEquals("[to Steve] [AI] I don't have price information for gold.", server.run("/ai what is the cost of 2 gold"));
        String addon = server.run("/ai show me the leaderboard");
        // The lack of a "Thinking" line shows the add-on reply came without a model call.
        assertTrue(addon.startsWith("[to Steve] That’s in the Advanced Player Stats Add-on.") && !addon.contains("Thinking"), addon);
    }
}
