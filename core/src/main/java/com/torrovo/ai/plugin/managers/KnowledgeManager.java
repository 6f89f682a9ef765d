/*
 * Keeps a question-to-answer store in two insertion-ordered maps, one for public entries and one
 * for system entries, and persists both to a JSON file in the plugin data folder.
 * loadKnowledgeBase rebuilds the maps from built-in defaults and the file, and each add or remove
 * rewrites the file. Lookups check the system map before the public map, and searches score
 * entries by word matches. The AI helpers build prompts, and the add flow turns a model reply into
 * a pending confirmation instead of writing the entry directly. Each map is guarded by its own
 * monitor, and file writes are serialized on saveLock.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.lib.gson.Gson;
import com.torrovo.ai.lib.gson.GsonBuilder;
import com.torrovo.ai.lib.gson.JsonObject;
import com.torrovo.ai.lib.gson.JsonParser;
import com.torrovo.ai.lib.gson.reflect.TypeToken;
import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class KnowledgeManager {

    private final NSRAIPlugin plugin;
    private File knowledgeFile;
    /**
     * Pretty printing makes the saved file indented JSON, which keeps it readable for edits by
     * hand.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Public entries, keyed by lower-cased question; every access synchronizes on the map itself.
     */
    private final Map<String, String> knowledgeBase = new LinkedHashMap<>();
    /**
     * System entries, keyed the same way; lookups and answers prefer this map whenever a key
     * exists in both.
     */
    private final Map<String, String> systemKnowledgeBase = new LinkedHashMap<>();

    /**
     * Loads at construction, so the maps and the file reference are ready before any other method
     * is called.
     */
    public KnowledgeManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        loadKnowledgeBase();
    }

    /**
     * Rebuilds both maps from scratch in a fixed order: defaults first, then file entries. Public
     * entries from the file use put and so replace a default with the same key. System and legacy
     * admin entries are added only when their key is absent, so defaults win. The file name comes
     * from config and is re-read on every call.
     */
    public void loadKnowledgeBase() {
        String fileName = plugin.getConfig().getString("knowledge-file", "knowledge.json");
        this.knowledgeFile = new File(plugin.getDataFolder(), fileName);

        synchronized (knowledgeBase) {
            knowledgeBase.clear();
        }
        synchronized (systemKnowledgeBase) {
            systemKnowledgeBase.clear();
        }

        // The same system-then-public lock order is used here and nowhere else in this class, so
        // no other path takes the two locks in reverse.
        synchronized (systemKnowledgeBase) {
            synchronized (knowledgeBase) {
                DefaultKnowledgeRegistry.injectDefaults(knowledgeBase, systemKnowledgeBase);
            }
        }

        boolean isNewFile = false;
        if (!knowledgeFile.exists()) {
            try {
                File parent = knowledgeFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // A freshly created file is empty, so parsing is skipped below and the save seeds
                // it with the defaults instead.
                knowledgeFile.createNewFile();
                isNewFile = true;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create knowledge file: " + e.getMessage());
                // Returning here leaves the maps holding only the defaults, with no save
                // attempted.
                return;
            }
        }

        if (!isNewFile && knowledgeFile.length() != 0) {
            try (FileReader reader = new FileReader(knowledgeFile)) {
                // A file whose root is not a JSON object throws here and goes to the catch block
                // below.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                Type mapType = new TypeToken<Map<String, String>>(){}.getType();

                // Load Public Knowledge
                if (root.has("knowledge")) {
                    Map<String, String> publicKnowledge = gson.fromJson(root.get("knowledge"), mapType);
                    if (publicKnowledge != null) {
                        synchronized (knowledgeBase) {
                            // File keys are lower-cased so they match the lower-cased lookups; two
                            // keys differing only in case collapse to the later one.
                            publicKnowledge.forEach((k, v) -> knowledgeBase.put(k.toLowerCase(), v));
                        }
                    }
                }

                // Default Knowledge registries are loaded independently via DefaultKnowledgeRegistry.

                // Upgrade Detection
                String savedVersion = root.has("version") ? root.get("version").getAsString() : "unknown";
                String currentVersion = plugin.getDescription().getVersion();
                // A missing version field reads as "unknown", which never equals a real plugin
                // version, so such a file counts as a mismatch.
                boolean versionMismatch = !currentVersion.equals(savedVersion);

                if (versionMismatch) {
                    plugin.getLogger().info("NSR-AI version change detected (Saved: " + savedVersion + ", Current: " + currentVersion + "). Resetting system knowledge to new defaults.");
                    // Do nothing as system entries are loaded/merged in-memory via DefaultKnowledgeRegistry
                } else {
                    // Load saved system knowledge when the version is unchanged
                    if (root.has("system-knowledge")) {
                        // Runs only when the saved version equals the running one, so after an
                        // upgrade the saved system entries are dropped and only the fresh defaults
                        // remain.
                        Map<String, String> systemKnowledge = gson.fromJson(root.get("system-knowledge"), mapType);
                        if (systemKnowledge != null) {
                            synchronized (systemKnowledgeBase) {
                                systemKnowledge.forEach((k, v) -> {
                                    // The containsKey guard means a default with the same key is
                                    // never replaced by the saved copy.
                                    if (!systemKnowledgeBase.containsKey(k.toLowerCase())) {
                                        systemKnowledgeBase.put(k.toLowerCase(), v);
                                    }
                                });
                            }
                        }
                    }
                }

                // Merge legacy admin-knowledge keys that are not already present
                if (root.has("admin-knowledge")) {
                    // Older files stored system entries under this name; they are merged
                    // regardless of version, but only for keys not already present.
                    Map<String, String> adminKnowledge = gson.fromJson(root.get("admin-knowledge"), mapType);
                    if (adminKnowledge != null) {
                        synchronized (systemKnowledgeBase) {
                            adminKnowledge.forEach((k, v) -> {
                                if (!systemKnowledgeBase.containsKey(k.toLowerCase())) {
                                    systemKnowledgeBase.put(k.toLowerCase(), v);
                                }
                            });
                        }
                    }
                }

            } catch (Exception e) {
                // A malformed file is logged and whatever was loaded before the failure is kept.
                // The file itself is kept beside as .broken before the save below writes the
                // in-memory state, so its entries can be mended by hand.
                plugin.getLogger().warning("Could not load knowledge.json. It might be empty or malformed (kept as " + knowledgeFile.getName() + ".broken): " + e.getMessage());
                // The return value of the rename is not checked, so the save below writes to the
                // original path either way.
                knowledgeFile.renameTo(new File(knowledgeFile.getPath() + ".broken"));
            }
            // Rewrite the file in the current format
            saveKnowledgeBase();
        } else {
            // If the file is new or empty, seed it
            saveKnowledgeBase();
        }
    }

    /**
     * Imports an older YAML store into the JSON maps. The executor may be null, in which case the
     * result is only logged.
     */
    public void migrateYmlToJson(Player executor) {
        File oldYml = new File(plugin.getDataFolder(), "knowledge.yml");
        if (!oldYml.exists()) {
            if(executor != null) executor.sendMessage(ChatColor.RED + "knowledge.yml not found. Nothing to migrate.");
            return;
        }

        try {
            YamlConfiguration oldConfig = YamlConfiguration.loadConfiguration(oldYml);
            
            if (oldConfig.isConfigurationSection("knowledge")) {
                synchronized (knowledgeBase) {
                    // getKeys(true) walks nested sections, so a nested path such as "a.b" becomes
                    // a single key; the isString check then skips section nodes and non-string
                    // values.
                    for (String key : oldConfig.getConfigurationSection("knowledge").getKeys(true)) {
                        if (oldConfig.isString("knowledge." + key)) {
                            // Unlike file loading, migration uses plain put, so YAML entries
                            // replace existing entries that have the same key.
                            knowledgeBase.put(key.toLowerCase(), oldConfig.getString("knowledge." + key));
                        }
                    }
                }
            }
            
            if (oldConfig.isConfigurationSection("admin-knowledge")) {
                synchronized (systemKnowledgeBase) {
                    for (String key : oldConfig.getConfigurationSection("admin-knowledge").getKeys(true)) {
                        if (oldConfig.isString("admin-knowledge." + key)) {
                            systemKnowledgeBase.put(key.toLowerCase(), oldConfig.getString("admin-knowledge." + key));
                        }
                    }
                }
            }

            // The save may run asynchronously, so the rename that follows can finish before the
            // JSON file is written.
            saveKnowledgeBase();
            oldYml.renameTo(new File(plugin.getDataFolder(), "knowledge.yml.backup"));
            
            if(executor != null) executor.sendMessage(ChatColor.GREEN + "Successfully migrated knowledge.yml to knowledge.json and backed up old file!");
            
        } catch (Exception e) {
            if(executor != null) executor.sendMessage(ChatColor.RED + "Failed to migrate: " + e.getMessage());
            plugin.getLogger().severe("Failed to migrate knowledge.yml: " + e.getMessage());
        }
    }

    /**
     * Serializes the asynchronous save task and saveOnDisable, so two writers never interleave
     * output in the same file.
     */
    private final Object saveLock = new Object();

    /**
     * Copies both maps under their own locks on the calling thread, then writes the copies.
     * Because of this, later changes made before the write runs do not leak into the file. Each
     * call fully overwrites the file with a version field, system entries and public entries.
     */
    public void saveKnowledgeBase() {
        Map<String, String> knowledgeSnapshot;
        synchronized (knowledgeBase) {
            knowledgeSnapshot = new LinkedHashMap<>(knowledgeBase);
        }
        Map<String, String> systemKnowledgeSnapshot;
        synchronized (systemKnowledgeBase) {
            systemKnowledgeSnapshot = new LinkedHashMap<>(systemKnowledgeBase);
        }

        Runnable saveTask = () -> {
            synchronized (saveLock) {
                // knowledgeFile is set at the start of loadKnowledgeBase, so it is null only if a
                // save runs before the first load has begun.
                if (knowledgeFile == null) return;
                File parent = knowledgeFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                JsonObject root = new JsonObject();
                Type mapType = new TypeToken<Map<String, String>>(){}.getType();

                root.addProperty("version", plugin.getDescription().getVersion());
                // Write system knowledge up top as it is the default system info
                root.add("system-knowledge", gson.toJsonTree(systemKnowledgeSnapshot, mapType));
                // Write learnt/player-contributed knowledge below
                root.add("knowledge", gson.toJsonTree(knowledgeSnapshot, mapType));

                try (FileWriter writer = new FileWriter(knowledgeFile)) {
                    gson.toJson(root, writer);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save knowledge file: " + e.getMessage());
                }
            }
        };

        // Bukkit refuses to schedule tasks for a disabled plugin, so while disabled the write runs
        // inline on the caller's thread.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, saveTask);
        } else {
            saveTask.run();
        }
    }

    /**
     * Shutdown path: writes synchronously, then empties both maps in the finally block, even when
     * the write fails or is skipped. If the file no longer exists, nothing is written. Taking
     * saveLock makes this wait for any asynchronous save that is still writing.
     */
    public void saveOnDisable() {
        try {
            if (knowledgeFile == null || !knowledgeFile.exists()) {
                return;
            }

            Map<String, String> knowledgeSnapshot;
            synchronized (knowledgeBase) {
                knowledgeSnapshot = new LinkedHashMap<>(knowledgeBase);
            }
            Map<String, String> systemKnowledgeSnapshot;
            synchronized (systemKnowledgeBase) {
                systemKnowledgeSnapshot = new LinkedHashMap<>(systemKnowledgeBase);
            }

            synchronized (saveLock) {
                JsonObject root = new JsonObject();
                Type mapType = new TypeToken<Map<String, String>>(){}.getType();

                root.addProperty("version", plugin.getDescription().getVersion());
                root.add("system-knowledge", gson.toJsonTree(systemKnowledgeSnapshot, mapType));
                root.add("knowledge", gson.toJsonTree(knowledgeSnapshot, mapType));

                try (FileWriter writer = new FileWriter(knowledgeFile)) {
                    gson.toJson(root, writer);
                } catch (IOException e) {
                    plugin.getLogger().severe("Could not save knowledge file on disable: " + e.getMessage());
                }
            }
        } finally {
            synchronized (knowledgeBase) {
                knowledgeBase.clear();
            }
            synchronized (systemKnowledgeBase) {
                systemKnowledgeBase.clear();
            }
        }
    }

    /**
     * Lower-cases the question and overwrites any existing answer under that key. Every call
     * triggers a full file save.
     */
    public void addKnowledge(String question, String answer, boolean isSystemKnowledge) {
        if (isSystemKnowledge) {
            synchronized (systemKnowledgeBase) {
                systemKnowledgeBase.put(question.toLowerCase(), answer);
            }
        } else {
            synchronized (knowledgeBase) {
                knowledgeBase.put(question.toLowerCase(), answer);
            }
        }
        saveKnowledgeBase();
    }

    /**
     * Tries the public map first and touches the system map only if nothing was removed there. As
     * a result, a key present in both maps loses only its public entry per call. Returns null, and
     * skips the save, when the key is in neither map.
     */
    public String removeKnowledge(String key) {
        String removedValue;
        synchronized (knowledgeBase) {
            removedValue = knowledgeBase.remove(key.toLowerCase());
        }
        if (removedValue == null) {
            synchronized (systemKnowledgeBase) {
                removedValue = systemKnowledgeBase.remove(key.toLowerCase());
            }
        }
        if (removedValue != null) {
            saveKnowledgeBase();
        }
        return removedValue;
    }

    /**
     * The system answer shadows a public answer with the same key. The lookup is an exact match on
     * the lower-cased question and returns null if neither map has it.
     */
    public String getAnswer(String question, boolean isAdmin) {
        String systemAnswer;
        synchronized (systemKnowledgeBase) {
            systemAnswer = systemKnowledgeBase.get(question.toLowerCase());
        }
        if (systemAnswer != null) {
            return systemAnswer;
        } else {
            synchronized (knowledgeBase) {
                return knowledgeBase.get(question.toLowerCase());
            }
        }
    }

    /**
     * Returns up to three entries ranked by score. Scores are summed when the same key appears in
     * both maps. Entries with equal scores come out in HashMap iteration order, not insertion
     * order. Example: for the query "spawn command", a system entry keyed "spawn" with the answer
     * "use the spawn command" scores 1*3 for the key plus 2 for the answer, which totals 5.
     */
    public Map<String, String> searchKnowledge(String query, boolean isAdmin) {
        Map<String, Integer> relevanceScores = new HashMap<>();
        String[] queryWords = query.toLowerCase().split("\\s+");

        // Search public knowledge
        scoreEntries(knowledgeBase, queryWords, relevanceScores, 2);

        // Search system knowledge
        scoreEntries(systemKnowledgeBase, queryWords, relevanceScores, 3);

        // Sort by relevance and get top 3
        Map<String, String> topResults = new LinkedHashMap<>();
        // The sort is descending by score, and limit(3) keeps only the top three.
        relevanceScores.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .forEach(entry -> {
                    String key = entry.getKey();
                    String answer;
                    synchronized (systemKnowledgeBase) {
                        // For a key present in both maps, the system answer is the one returned,
                        // in line with getAnswer.
                        answer = systemKnowledgeBase.get(key);
                    }
                    if (answer == null) {
                        synchronized (knowledgeBase) {
                            answer = knowledgeBase.get(key);
                        }
                    }
                    // A key removed from both maps between scoring and this lookup yields null and
                    // is left out.
                    if (answer != null) {
                        topResults.put(key, answer);
                    }
                });

        return topResults;
    }

    /**
     * Key matches are multiplied by headingWeight, so a word in a key counts two or three times as
     * much as the same word in the answer. Only positive totals are recorded, so entries with no
     * matches never appear in the results.
     */
    private void scoreEntries(Map<String, String> base, String[] queryWords, Map<String, Integer> scores, int headingWeight) {
        synchronized (base) {
            for (Map.Entry<String, String> entry : base.entrySet()) {
                int totalScore = (calculateRelevanceWithWords(entry.getKey(), queryWords) * headingWeight) +
                        calculateRelevanceWithWords(entry.getValue(), queryWords);
                if (totalScore > 0) {
                    scores.merge(entry.getKey(), totalScore, Integer::sum);
                }
            }
        }
    }

    /**
     * Counts query words found anywhere in the text as substrings. Each word counts at most once,
     * however many times it occurs, and "art" matches inside "start".
     */
    private int calculateRelevanceWithWords(String text, String[] queryWords) {
        int score = 0;
        String lowerCaseText = text.toLowerCase();
        for (String word : queryWords) {
            if (lowerCaseText.contains(word)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Public entries are inserted first; a system entry with the same key replaces the value but
     * keeps the public entry's position in the order. System-only keys follow after all public
     * ones.
     */
    public Map<String, String> getAllKnowledge(boolean isAdmin) {
        Map<String, String> allKnowledge = new LinkedHashMap<>();
        synchronized (knowledgeBase) {
            allKnowledge.putAll(knowledgeBase);
        }
        synchronized (systemKnowledgeBase) {
            allKnowledge.putAll(systemKnowledgeBase);
        }
        return allKnowledge;
    }

    public void displayOfflineResults(Player player, Map<String, String> knowledgeResults, boolean wasApiError) {
        // Messages to the player are sent from a task on the server's main thread, so this method
        // can be called from an asynchronous thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.sendMessage(plugin.colorize(wasApiError ?
                    "&cAPI key failed. No natural response was generated. Searching locally..." :
                    "&eNo API key was available, so no natural response was generated. Searching locally..."));

            if (knowledgeResults.isEmpty()) {
                player.sendMessage(plugin.colorize("&7No relevant information found in the local knowledge base."));
            } else {
                player.sendMessage(plugin.colorize(plugin.getKnowledgeBaseColor() + "--- Information Found ---"));
                for (Map.Entry<String, String> entry : knowledgeResults.entrySet()) {
                    boolean isSystem;
                    synchronized (systemKnowledgeBase) {
                        // The system label is decided by the current contents of the system map,
                        // not by which map the result came from, so a key present in both maps is
                        // shown as system.
                        isSystem = systemKnowledgeBase.containsKey(entry.getKey());
                    }
                    if (isSystem) {
                        player.sendMessage(plugin.colorize("&b[System] &6" + entry.getKey() + ": &f" + entry.getValue()));
                    } else {
                        player.sendMessage(plugin.colorize("&6" + entry.getKey() + ": &f" + entry.getValue()));
                    }
                }
                player.sendMessage(plugin.colorize(plugin.getKnowledgeBaseColor() + "-------------------------"));
            }
        });
    }

    // Generate the 6-9 word AI heading (used for the keyword/heading key format)
    public String generateAIHeading(String originalContent, String aiResponse, String keyword) {
        // The keyword, the original content and the AI response are inserted into the template as
        // they are, without escaping.
        String prompt = """
                You are an elite knowledge base architect. Generate a perfectly optimized, highly searchable heading for this entry.

                Requirements:
                - Maximum 10 words, ideally 6-9
                - Extremely clear, specific and descriptive
                - Use title case
                - Focus on the core subject/topic/entity
                - Make it natural yet keyword-rich for future searches
                - Never use quotes, colons, dashes, or explanations
                - Output ONLY the heading, nothing else

                Keyword: %s
                Original Content: %s
                AI Response: %s

                Heading:""".formatted(keyword, originalContent, aiResponse);

        String heading = plugin.internalSimpleAsk(prompt, 100);
        // Falls back to the keyword when the model returns null or only whitespace, so a heading
        // is always available.
        return (heading != null && !heading.isBlank()) ? heading.trim() : keyword;
    }

    // Extract core actionable question from user message
    public String extractCoreQuestion(String message) {
        String prompt = """
                You are an expert at distilling user intent. Extract ONLY the single most important, clear, and searchable core question from the message that requires factual knowledge or lookup.

                Rules:
                - Remove all greetings, small talk, and filler
                - Keep essential details and context
                - Make it grammatically perfect and concise
                - Focus on the primary informational need
                - Respond with absolutely nothing except the cleaned question

                Examples:
                User: "hey ai how are you tell me who is the owner of the nsr-ai"
                Core: "Who is the owner of the NSR-AI plugin?"

                User: "yo what's the spawn command and how does permission work"
                Core: "What is the spawn command and how do permissions work in NSR-AI?"

                Message: "%s"

                Core Question:""".formatted(message);

        String response = plugin.internalSimpleAsk(prompt, 100);
        // Only a null reply falls back to the message; a blank reply is trimmed and returned as an
        // empty string.
        return response != null ? response.trim() : message;
    }

    // Add a public knowledge entry under a keyword/heading key
    public void addKnowledgeEntry(String keyword, String aiGeneratedHeading, String aiResponse) {
        // Both parts are lower-cased and joined with a slash; for example, "Spawn" and "How To Use
        // Spawn" give "spawn/how to use spawn". The entry always goes to the public map.
        String compositeKey = keyword.toLowerCase() + "/" + aiGeneratedHeading.toLowerCase();
        plugin.getLogger().info("Adding to knowledgeBase map: " + compositeKey);
        addKnowledge(compositeKey, aiResponse, false);
    }

    // Build a prompt that includes the matching knowledge entries
    public String buildKnowledgeContext(String message, Map<String, String> knowledgeResults, String coreQuestion) {
        // With no matches, the raw message is passed on unchanged with no added context.
        if (knowledgeResults.isEmpty()) {
            return message;
        }

        StringBuilder context = new StringBuilder();
        context.append("Based on the following information: \n");

        for (Map.Entry<String, String> entry : knowledgeResults.entrySet()) {
            // Each entry becomes a line of the form "- key: value", listed in the iteration order
            // of the map passed in.
            context.append("- ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }

        context.append("\nAnswer the user's question naturally, incorporating the above information. The user's original message was: \n");
        context.append(message);
        return context.toString();
    }

    /**
     * Runs the model call off the main thread, parses its reply into a heading and content, and
     * registers a confirmation for them. It only previews the entry to the player and does not add
     * it to the maps itself.
     */
    public void processAndAddKnowledgeEntry(Player player, String keyword, String messageContent) {
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String prompt = "You are a professional knowledge base generator. The user has provided raw information: '" + messageContent + "' about the topic '" + keyword + "'.\n"
                    + "You MUST output exactly two lines in this strict format with no other text, no markdown, and no bolding:\n"
                    + "Heading: <write a concise 6-9 word title in title case>\n"
                    + "Content: <write the detailed, highly accurate, and helpful knowledge base entry>";

            String aiGeneratedResponse = plugin.internalSimpleAsk(prompt, 500);

            String finalHeading = keyword;
            String finalContent = messageContent;
            boolean isFallback = false;

            if (aiGeneratedResponse != null && !aiGeneratedResponse.trim().isEmpty()) {
                // Bold markers are removed first, so a reply such as "**Heading:** X" still
                // matches the prefix checks below.
                String[] lines = aiGeneratedResponse.replace("**", "").split("\n");
                String parsedHeading = null;
                String parsedContent = null;
                
                for (String line : lines) {
                    String cleanLine = line.trim();
                    if (cleanLine.toLowerCase().startsWith("heading:")) {
                        // Both prefixes are eight characters long, so substring(8) drops exactly
                        // the label; the prefix match ignores case.
                        parsedHeading = cleanLine.substring(8).trim();
                    } else if (cleanLine.toLowerCase().startsWith("content:")) {
                        parsedContent = cleanLine.substring(8).trim();
                    } else if (parsedContent != null && !cleanLine.isEmpty()) {
                        parsedContent += "\n" + cleanLine;
                    }
                }
                
                if (parsedHeading != null && !parsedHeading.isEmpty()) finalHeading = parsedHeading;
                if (parsedContent != null && !parsedContent.isEmpty()) finalContent = parsedContent;
                
                // Any part that was parsed is still used, but a reply missing either label is
                // flagged as a fallback so the player is warned.
                if (parsedHeading == null || parsedContent == null) isFallback = true;
            } else {
                isFallback = true;
            }

            // This key is not lower-cased here, unlike the key built in addKnowledgeEntry.
            String confirmationKey = keyword + "/" + finalHeading;
            String code = plugin.getConfirmationManager().createConfirmation(player.getUniqueId(), "add", confirmationKey, finalContent);

            // Lambdas capture only effectively final locals, so the reassigned values are copied
            // into final variables first.
            String fHeading = finalHeading;
            String fContent = finalContent;
            boolean fFallback = isFallback;
            
            // Chat output goes back to the main thread, while the model call and the confirmation
            // were created on the async thread.
            org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.colorize(plugin.getKnowledgeBaseColor() + "--- Knowledge Entry Preview ---"));
                player.sendMessage(plugin.colorize(plugin.getKnowledgeBaseColor() + "Heading: " + fHeading));
                player.sendMessage(plugin.colorize(plugin.getKnowledgeBaseColor() + "Content: " + fContent));
                player.sendMessage(plugin.colorize(plugin.getKnowledgeBaseColor() + "-------------------------------"));

                if (fFallback) {
                    player.sendMessage(plugin.colorize("&e[Fallback] No API key available or format failed. Using exact input."));
                }
                
                // Which confirm command is shown depends on the plugin's simple-approval setting:
                // a fixed "yes" or the generated code.
                if (plugin.isSimpleKnowledgeYmlApprove()) {
                     player.sendMessage(ChatColor.YELLOW + "Please confirm adding this knowledge entry by typing: " + ChatColor.GREEN + "/ai confirm yes");
                } else {
                     player.sendMessage(ChatColor.YELLOW + "Please confirm adding this knowledge entry by typing: " + ChatColor.GREEN + "/ai confirm " + code);
                }
            });
        });
    }
}
