package com.torrovo.ai.addon.advancedstats.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Fuzzy lookups by Levenshtein distance, and durations as text.
 */
public final class StringUtil {

    private StringUtil() {}

    /**
     * The player whose name is nearest to the given one, ignoring case, within maxDistance edits;
     * null if none is. Online players come first, so on a tie the online Player is returned.
     */
    public static OfflinePlayer findBestPlayerMatch(String name, int maxDistance) {
        // Online players are listed first; with the strict less-than below, ties keep the earlier
        // entry.
        List<OfflinePlayer> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.addAll(Arrays.asList(Bukkit.getOfflinePlayers()));
        OfflinePlayer best = null;
        // Only distances up to maxDistance can win. A negative maxDistance therefore always gives
        // null.
        int bestDistance = maxDistance + 1;
        for (OfflinePlayer p : players) {
            // Players with no known name are skipped.
            if (p.getName() == null) continue;
            int d = levenshteinDistance(name.toLowerCase(), p.getName().toLowerCase());
            if (d < bestDistance) { best = p; bestDistance = d; }
        }
        return best;
    }

    /**
     * The option nearest to the input as a whole or to any one of its words, ignoring case; an
     * option matches within a third of its length in edits (so "hp" and "kd" only exactly). Null
     * if no option matches.
     */
    public static String findBestMatch(String input, List<String> options) {
        List<String> candidates = new ArrayList<>(Arrays.asList(input.toLowerCase().split("\\s+")));
        // The whole input goes first, so on equal distance it beats a single word. The earlier
        // option also wins a tie.
        candidates.add(0, input.toLowerCase());
        String best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (String option : options) {
            for (String candidate : candidates) {
                int d = levenshteinDistance(candidate, option.toLowerCase());
                // Integer division: "kills" allows 1 edit and "deaths" 2, so "deth" (2 edits)
                // matches "deaths".
                if (d <= option.length() / 3 && d < bestDistance) { best = option; bestDistance = d; }
            }
        }
        return best;
    }

    /**
     * Seconds as days, hours, minutes and seconds, leaving out leading zero parts, e.g. 3725 gives
     * "1h 2m 5s".
     */
    public static String formatDuration(long seconds) {
        long d = seconds / 86400, h = seconds % 86400 / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return (d > 0 ? d + "d " : "") + (d > 0 || h > 0 ? h + "h " : "") + (d > 0 || h > 0 || m > 0 ? m + "m " : "") + s + "s";
    }

    private static int levenshteinDistance(String s1, String s2) {
        // A single row stands in for the full table; nw holds the diagonal cell from the previous
        // row.
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i < costs.length; i++) costs[i] = i;
        for (int i = 1; i <= s1.length(); i++) {
            costs[0] = i;
            int nw = i - 1;
            for (int j = 1; j <= s2.length(); j++) {
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), s1.charAt(i - 1) == s2.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j]; costs[j] = cj;
            }
        }
        return costs[s2.length()];
    }
}
