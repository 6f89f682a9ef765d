/*
 * Seeds a system knowledge map with a fixed set of built-in prose entries. The entries describe
 * the plugin, its release notes, its companion add-ons, its developer API and its license terms. A
 * single static method writes each entry with put under its own lowercase key, so the class keeps
 * no state and needs no instance. Callers pass in a map they already own. After the call, that map
 * holds every default key, each replacing any value stored earlier under the same key, while keys
 * outside this set are left as they were.
 */
package com.torrovo.ai.plugin.managers;

import java.util.Map;

/**
 * Has no fields and no instance behaviour; it only groups the one static method, so there is
 * nothing to construct or share between calls.
 */
public class DefaultKnowledgeRegistry {

    /**
     * Makes seventeen put calls on systemKnowledgeBase, one per distinct key, in source order.
     * Because put replaces values, calling this twice leaves the same seventeen values, and any
     * value already stored under one of these exact keys is overwritten. With a LinkedHashMap, new
     * keys land in the order below, but a key that was already present keeps its old position. The
     * map must be non-null and mutable. A null map throws NullPointerException at the first put,
     * and an unmodifiable map throws UnsupportedOperationException. Each value is one string
     * joined from literals with +.
     */
    public static void injectDefaults(Map<String, String> knowledgeBase, Map<String, String> systemKnowledgeBase) {
        // Overview background context
        systemKnowledgeBase.put("nsr-ai plugin/overview and key features", 
            "NSR-AI (New Server Runtime - Artificial Intelligence) is a high-performance, asynchronous AI middleware " +
            "designed by Emberline Labs for Minecraft servers (versions 1.16 to 1.21.11, JAR size 3.5 MB), " +
            "first released on August 6, 2025. It integrates Gemini, Claude, " +
            "and OpenAI models into servers with very minimal TPS impact. Key features include a 24/7 Intelligent Support " +
            "Agent using RAG (Retrieval Augmented Generation), an AI Pet Emotional System, dynamic lore content generation, " +
            "triple-layer key encryption (AES-256-GCM), and a developer framework via the /aia command portal. " +
            "Setup involves downloading the JAR, placing it in /plugins/, starting the server to generate configuration files, " +
            "adding your API key in config.yml, and reloading. Support, documentation, and downloads are available at SpigotMC: https://www.spigotmc.org/resources/nsr-ai.127717");

        // Version 1.0.1
        systemKnowledgeBase.put("nsr-ai 1.0.1/changelog overview", 
            "NSR-AI v1.0.1 (Gemini Chat Integration) was released by emberline on August 6, 2025. " +
            "This update introduced several core improvements: 1) Persistent local knowledge base, allowing admins to teach custom " +
            "facts locally via commands that trigger on keyword matches independently of the external API; " +
            "2) Fine-tuned 10-second API call timeouts to reduce lag and speed up replies; " +
            "3) Enhanced error reporting to console/admin chat for simpler Gemini API troubleshooting; " +
            "4) Predefined self-awareness responses (answering questions like 'Who are you?'); " +
            "5) Customizable prefixes for player, normal, and admin chat modes; and " +
            "6) Crouch/sneaking shortcuts for admins to instantly exit admin mode. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=605258");

        // Version 1.0.2
        systemKnowledgeBase.put("nsr-ai 1.0.2/changelog overview", 
            "NSR-AI v1.0.2 was released by emberline on August 28, 2025, bringing major extensibility and performance features: " +
            "1) Multi-API Support, allowing server owners to configure Claude and OpenAI alongside Gemini in config.yml; " +
            "2) Code Blocker, a configurable security mechanism preventing the AI from outputting code blocks to avoid malicious script generation; " +
            "3) Modular Addon Support, enabling custom extensions placed under plugins/NSR-AI/addons/; and " +
            "4) Advanced Player Stats Addon, introducing playtime/stats tracking, per-player privacy settings, AFK alerts, natural language command input, and player name autocorrect. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=608341");

        // Version 1.1-pre1
        systemKnowledgeBase.put("nsr-ai 1.1-pre1/changelog overview", 
            "NSR-AI v1.1-pre1 was released by emberline on August 29, 2025. " +
            "This pre-release introduced player name awareness, enabling personalized greetings and contextual responses that " +
            "use the player's name (for example, when asking 'What is my name?'). " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=608449");

        // Version 1.1-pre2
        systemKnowledgeBase.put("nsr-ai 1.1-pre2/changelog overview", 
            "NSR-AI v1.1-pre2 was released by emberline on September 3, 2025. " +
            "This update provided a detailed feature map, command structure guidelines, and instructions for managing the knowledge base: " +
            "1) Core commands (/ai for chat, /ai data for query, /ai admin for admin mode); " +
            "2) Advanced features (AI-generated headings, enhanced fuzzy matching, 6-digit confirmation codes, automatic reloading, async API calls, and clean chat logs); and " +
            "3) Step-by-step usage guide (admin activation -> add -> confirm -> query). " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=609113");

        // Version 1.1
        systemKnowledgeBase.put("nsr-ai 1.1/changelog overview", 
            "NSR-AI v1.1 was released by emberline on September 14, 2025. " +
            "This comprehensive update introduced: 1) Configuration Split, separating core settings (API keys and models in config.yml) " +
            "from feature settings (prefixes, prompts, and chat colors in features.yml) for easier administration; " +
            "2) Caching & Memory Systems: simple session caching (/ai cache clear/refresh) resets or restores active sessions instantly, " +
            "while AI-powered memory (/ai memory clear/refresh) leverages the AI to summarize long conversations, allowing for infinite memory " +
            "context while optimizing performance and API token costs; " +
            "3) Enhanced Controls: introduces granular toggles in features.yml for all commands, expands the /ai reload command to target specific " +
            "modules, and adds new version and help commands; and " +
            "4) Async Chat Logging to minimize disk write lag. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=610466");

        // Version 1.2-pre
        systemKnowledgeBase.put("nsr-ai 1.2-pre/changelog overview", 
            "NSR-AI v1.2-pre was released by emberline on October 15, 2025. " +
            "This major update introduced: 1) Pet Emotional Communication System, allowing players to link named pets (/ai pet tame) " +
            "and chat with them (/ai pet nickname), featuring AI-driven dialogue, species-specific emojis/sounds, mood/bond levels, and farewell messages; " +
            "2) Per-Player API Keys (Bring Your Own Key), enabling players to set session-only, secure API keys (/ai apikey) that override " +
            "global keys without being stored on disk; and " +
            "3) Automatic Security & Bug Fixer Downloader, which runs in the background to automatically download security updates and patches, " +
            "tracking state via bug.txt. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=614210");

        // Version 1.2
        systemKnowledgeBase.put("nsr-ai 1.2/changelog overview", 
            "NSR-AI v1.2 was released by emberline on November 16, 2025. " +
            "This massive update introduced: 1) Advanced API Key Manager (/ai apikey) featuring 3-layer AES-256-GCM encryption, rotation, " +
            "automatic fallbacks, status tracking (Active, Using, Overloaded, Limit Reached, Inactive), stats counters, manual timer clearing, " +
            "and per-player global key fallback toggling; " +
            "2) Open-Source Addon API to interact with admin mode, GUIs, history, and reload configs; " +
            "3) Enhanced Pet System, supporting horses/parrots/pigs (Technoblade Pig death message), inventory access (/ai pet inv), " +
            "stats decay/regen, and a Shareable Pet Link System (/ai pet share) to manage friends/relationships; " +
            "4) Hybrid AI Knowledge Search (RAG), re-engineering /ai data into a Retrieval-Augmented Generation pipeline that retrieves facts, " +
            "builds context, and responds naturally; and " +
            "5) Automatic config encryption and daily log rotation with 5-minute reconnect sessions. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=617801");

        // Version 1.2.1
        systemKnowledgeBase.put("nsr-ai 1.2.1/changelog overview", 
            "NSR-AI v1.2.1 was released by emberline on December 2, 2025. " +
            "This critical patch update resolved two main issues: 1) AI Response Handler Bug, fixing delayed or incomplete AI replies " +
            "with optimized pipeline handling; and 2) AI Message Sender Error, stabilizing outgoing message dispatches under specific player data states. " +
            "The auto-update policy applies this bug-fix update automatically to v1.2 users, while earlier versions remain unaffected. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=619570");

        // Version 1.3
        systemKnowledgeBase.put("nsr-ai 1.3/changelog overview", 
            "NSR-AI v1.3 was released by emberline on February 1, 2026. " +
            "This major update established NSR-AI as a high-performance middleware engine: " +
            "1) Interactive Control Pipeline, introducing granular display stream controls like [Stop] to interrupt output, " +
            "[Edit] to retrieve last prompt for typos, and [Regenerate] to query in different Brain Modes (Detailed, Simple, Default, Creative, Concise); " +
            "2) Advanced Conversation Chronicles (/ai chat), adding /ai chat save <name> to persist memory states and a checkpoint system " +
            "(/ai chat resume) to rewind conversation paths; " +
            "3) Memory Distillation, implementing auto-summarization to compact history into a single entry (optimizing token limits, API costs, and speeds) " +
            "and a Context Meter HUD; and " +
            "4) Unified Addon Portal (/aia), offering a micro-kernel command center to manage AFK/stats/economy addons. " +
            "For more details, refer to: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=627408");

        // Version 1.4
        systemKnowledgeBase.put("nsr-ai 1.4/changelog overview",
            "NSR-AI v1.4 (The Developer Empowerment Update) was released by emberline on May 2, 2026. " +
            "This major release established NSR-AI as a robust development platform: " +
            "1) Asynchronous High Performance, fully decoupling the AI engine (using CompletableFutures) and file operations from the main game thread for 20 TPS gameplay; " +
            "2) Chat Interception System, introducing middleware (AIInterceptor) for addons to read/edit/cancel inputs and outputs; " +
            "3) Integrated Pet System API, exposing data models to programmatically check or modify a pet's level, mood, bond, and hunger; " +
            "4) Advanced API (v3.0-pre) & Command Routing (/aia), offering dynamic overrides for temperature, Top-P, and models, alongside namespace isolation; " +
            "5) Privacy & Anonymization, adding '/ai opt <in|out>' to replace player names and IPs with random codes; and " +
            "6) Auto-encryption, github-hosted update checker transition, and thread-safety hardening. " +
            "For more details, refer to SpigotMC: https://www.spigotmc.org/resources/nsr-ai.127717/update?update=638486 " +
            "and the API GitHub: https://git.emberline.example/NSR-AI-API");

        // Version 1.5
        systemKnowledgeBase.put("nsr-ai 1.5/changelog overview",
            "NSR-AI v1.5 is the Definitive Gold Standard Optimization update focusing on performance, speed, and security. " +
            "Key updates include: " +
            "1) Zero-Allocation Regex and DateTimeFormatter integration to guarantee zero-lag execution; " +
            "2) Dual Management Architecture separating internal addons (/aia addon) and external API hook integrations (/aia plugin); " +
            "3) Human-Resonant In-build System Prompts with strict anti-prompt-override security guards; " +
            "4) Open-Source API v3.5 Upgrade supporting dynamic pet stat modification (Bond, Mood, Hunger, Level, Health), chat interceptors, error catchers, and a live memory bridge; " +
            "5) Claude system role and Gemini empty candidates bug fixes; and " +
            "6) Secured chat key entry and owner-only OS encryption files permissions. " +
            "For details, visit: https://www.spigotmc.org/resources/nsr-ai.127717");

        // Ecosystem and Stats
        systemKnowledgeBase.put("nsr-ai ecosystem/advanced player stats and chatbuddy combo",
            "The Emberline Labs AI Ecosystem Combo turns servers into an interactive, breathing, and responsive world: " +
            "1) NSR-AI Core Engine: The brain featuring multi-API support and RAG knowledge base; " +
            "2) Advanced Player Stats 3.0 (APS): A standalone analytics engine that hooks into the NSR-AI API, enabling the AI " +
            "to use Recursive AI Reasoning to retrieve player stats (playtime, kills, bow accuracy, chat length, active inventory scanning) to answer player queries; " +
            "3) ChatBuddy 1.0: A spontaneous companion that autonomously jumps into chats using fuzzy matching and Levenshtein distance, " +
            "integrated with player stats and deaths. Get the combo on Modrinth: https://modrinth.com/plugin/nsr-ai");

        // Open-Source API Details v3.0-pre
        systemKnowledgeBase.put("nsr-ai open-source api v3.0-pre details",
            "NSR-AI Open-Source API v3.0-pre allows developers to interact with core NSR-AI functionalities natively. " +
            "Repository structure includes AddonInfo.java, AIAddon.java, AIInterceptor.java, AIMessage.java, AIPet.java, AIResponse.java, " +
            "AskAI.java, CustomGUIProvider.java, GUIBuilder.java, GUIListener.java, NPCListener.java, NSRAI.java, NSRaiAPI.java, " +
            "PetDataSnapshot.java, PetListener.java, SaveMsg.java, SecurityStatus.java, SendChat.java, SimpleAddon.java, " +
            "and events/AIChatEvent.java. Installation via Maven requires adding the dependency from pom.xml: " +
            "<dependency><groupId>com.torrovo-ai</groupId><artifactId>nsr-ai-api</artifactId><version>3.0-pre</version>" +
            "<scope>provided</scope></dependency>. Key features include RAG Knowledge Bridge, Pet AI System, Universal Command Routing, " +
            "Chat Interceptors, and async persistence using SaveMsg. For more details, see the official README: " +
            "https://git.emberline.example/NSR-AI-API/blob/main/README.md and pom.xml: " +
            "https://git.emberline.example/NSR-AI-API/blob/main/pom.xml");

        // Open-Source API Details v3.5
        systemKnowledgeBase.put("nsr-ai open-source api v3.5 details",
            "NSR-AI Open-Source API v3.5 allows developers to interact with core NSR-AI functionalities natively. " +
            "Repository structure includes AddonInfo.java, AIAddon.java, AIInterceptor.java, AIMessage.java, AIPet.java, AIResponse.java, " +
            "AskAI.java, CustomGUIProvider.java, GUIListener.java, NPCListener.java, NSRAI.java, NSRaiAPI.java, " +
            "PetDataSnapshot.java, PetListener.java, SaveMsg.java, SendChat.java, SimpleAddon.java, " +
            "and events/AIChatEvent.java. Installation via Maven requires adding the dependency from pom.xml: " +
            "<dependency><groupId>com.torrovo-ai</groupId><artifactId>nsr-ai-api</artifactId><version>3.5</version>" +
            "<scope>provided</scope></dependency>. Key features include RAG Knowledge Bridge, Pet AI System (including bond, mood, " +
            "hunger, level, and health manipulation), Universal Command Routing, Chat Interceptors, Error Catchers, and async persistence using SaveMsg. " +
            "For more details, see the official README: https://git.emberline.example/NSR-AI-API/blob/main/README.md " +
            "and pom.xml: https://git.emberline.example/NSR-AI-API/blob/main/pom.xml");

        // Developer Guide
        systemKnowledgeBase.put("nsr-ai api/developer guide and code examples",
            "NSR-AI API developers can integrate via two methods: " +
            "1) The modern Spigot/Bukkit Plugin approach (recommended), registering via " +
            "NSRaiAPI.registerPlugin(this, new SimpleAddon(\"Name\", \"1.0\", \"Author\", \"Desc\")" +
            ".setAlias(\"alias\")" +
            ".addCommand(\"cmd\", \"desc\")" +
            ".onCommandExecution((player, args) -> { player.sendMessage(\"Executed!\"); return \"Handled\"; })" +
            ".onTabCompleteHandler((player, args) -> Arrays.asList(\"subcmd\"))); placing JAR in /plugins/. " +
            "2) The standalone Addon approach (legacy), implementing AIAddon interface directly and using " +
            "NSRaiAPI.registerPlugin(this, this) or NSRaiAPI.registerAddon(addon), placing JAR in /plugins/NSR-AI/addons/ along with addon.yml. " +
            "Core commands (/ai) are strictly reserved; addon commands must start with /aia <alias>. " +
            "For detailed documentation, see the Developer Guide: " +
            "https://git.emberline.example/NSR-AI-API/blob/main/DEVELOPER.md");

        // Licenses, Security & Rules
        systemKnowledgeBase.put("nsr-ai api/licenses, security, and usage rules",
            "The NSR-AI Open-Source API is licensed under the MIT License with a Commons Clause. " +
            "The Commons Clause strictly prohibits: " +
            "1) Creating or redistributing offline AI integrations (e.g., Ollama, LLaMA); " +
            "2) Adding direct API key expansions for external services (Gemini, OpenAI, Claude); " +
            "3) Creating scripted/canned response systems; " +
            "4) Bypassing NSR-AI's core monetization model. " +
            "Addons must respect user privacy, never store/transmit sensitive data, and respect AIInterceptor permissions. " +
            "Security updates are applied dynamically without restarts, and non-compliant or malicious addons are subject to dynamic detaching and bans. " +
            "For full license and security terms, see LICENSE: https://git.emberline.example/NSR-AI-API/blob/main/LICENSE.txt " +
            "and SECURITY: https://git.emberline.example/NSR-AI-API/blob/main/SECURITY.md");
    }
}
