package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ShopManager {
    private final NSRAIPlugin plugin;
    private File shopPricesFile;
    private FileConfiguration shopPricesConfig;
    /**
     * Keys are stored lower-cased so lookups ignore case; a concurrent map lets reads run while
     * prices load.
     */
    private final Map<String, Double> prices = new ConcurrentHashMap<>();

    // Pre-compile regex pattern for shop queries
    private static final Pattern SHOP_QUERY_PATTERN = Pattern.compile("cost of (\\d+) (.+?)[\\p{Punct}\\s]*$");

    public ShopManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        loadShopPrices();
    }

    private void loadShopPrices() {
        String fileName = plugin.getConfig().getString("shop-prices-file", "shop_prices.yml");
        shopPricesFile = new File(plugin.getDataFolder(), fileName);
        if (!shopPricesFile.exists() && plugin.getResource(fileName) != null) {
            // Copies the bundled default out of the plugin jar only when no file exists, so edits
            // by server owners are never overwritten; a name the jar doesn't bundle starts empty.
            plugin.saveResource(fileName, false);
        }
        shopPricesConfig = YamlConfiguration.loadConfiguration(shopPricesFile);

        // Load all prices into the map
        if (shopPricesConfig.isConfigurationSection("prices")) {
            for (String key : shopPricesConfig.getConfigurationSection("prices").getKeys(false)) {
                // Lower-casing can merge keys that differ only in case, in which case the last one
                // read wins.
                prices.put(key.toLowerCase(), shopPricesConfig.getDouble("prices." + key));
            }
        }
    }

    /**
     * Gets the price for a specific item
     * @param item Item name (case-insensitive)
     * @return Price as Double, or null if not found
     */
    public Double getPrice(String item) {
        return prices.get(item.toLowerCase());
    }

    public String handleShopQuery(String userMessage) {
        if (!plugin.getConfig().getBoolean("enable-shop-prices", false)) {
            return null;
        }

        // The message is lower-cased before matching, so the item text already fits the
        // lower-cased price keys; punctuation ending the message is not part of it.
        Matcher matcher = SHOP_QUERY_PATTERN.matcher(userMessage.toLowerCase());
        if (!matcher.find()) {
            return null;
        }

        try {
            // Digits that overflow an int throw here and the query is treated as not a shop
            // question.
            int quantity = Integer.parseInt(matcher.group(1));
            String item = matcher.group(2).trim();
            Double price = getPrice(item);

            if (price != null) {
                // For example 3 of an item priced 1.5 gives 4.5, shown as "4.50".
                double total = quantity * price;
                return "The cost of " + quantity + " " + item + " is " + String.format("%.2f", total) + ".";
            } else {
                return "I don't have price information for " + item + ".";
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
