/*
 * Handles the /ai command for players. onCommand first offers the arguments to loaded addons, then
 * sends the first word to a handler for admin mode, knowledge entries, sessions, API keys, saved
 * chats or pets, and passes any other text to the AI as a conversation message. API key entry
 * spans two calls: a bare /ai apikey records a pending request in apiKeyEntryMode, and
 * onPlayerChat takes the player's next chat line as the key. Pet sharing also spans calls, through
 * codes in the pet manager's active-link map that share creates and that link use, accept and deny
 * remove. onTabComplete builds suggestions from the same managers.
 */
package com.torrovo.ai.plugin.command;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.managers.PlayerApiKeyManager;
import com.torrovo.ai.plugin.managers.SaveChatManager;
import com.torrovo.ai.plugin.managers.SavedChatEntry;
import com.torrovo.ai.plugin.pet.Pet;
import com.torrovo.ai.plugin.pet.PetCommand;
import com.torrovo.ai.plugin.pet.data.PetFriendData;
import com.torrovo.ai.plugin.pet.data.SharedPetLink;
import com.torrovo.ai.plugin.util.ConfirmationEntry;
import com.torrovo.ai.plugin.util.MessageFormatter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.jetbrains.annotations.NotNull;

/**
 * One object serves as command executor, tab completer and chat listener, so the pending API key
 * requests in apiKeyEntryMode are visible both to the command handlers and to onPlayerChat. The
 * constructor registers only the listener side; this class does not set itself as the command's
 * executor or tab completer.
 */
public class CommandManager implements CommandExecutor, TabCompleter, Listener {

    private final NSRAIPlugin plugin;
    /**
     * Built once in the constructor and reused by every pet subcommand that this class does not
     * handle itself. It receives the pet manager that the plugin returns at construction time.
     */
    private final PetCommand petCommand;

    /**
     * A pending "paste your key in chat" request for one player. The mode decides what
     * onPlayerChat does with the next line. projectId matters only for STORED, and the time of
     * creation is recorded in milliseconds from System.currentTimeMillis.
     */
    private static class KeyCreationRequest {
        final StorageMode mode;
        final String projectId;
        final long timestamp;

        KeyCreationRequest(StorageMode mode, String projectId) {
            this.mode = mode;
            this.projectId = projectId;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * SESSION makes the next chat line a new session key. STORED instead converts the player's
     * most recent session key into a stored key with the request's project ID.
     */
    private enum StorageMode {
        SESSION, STORED
    }

    /**
     * At most one pending request per player, keyed by UUID. handleApiKeyCommand puts an entry,
     * and onPlayerChat removes it on "cancel", on the next message, or on a "store-" line. A new
     * /ai apikey replaces any earlier request for the same player.
     */
    private final Map<UUID, KeyCreationRequest> apiKeyEntryMode = new HashMap<>();

    /**
     * The plugin must already return its pet manager here, because PetCommand is built from it at
     * this point.
     */
    public CommandManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.petCommand = new PetCommand(plugin, plugin.getPetManager());
        // Registering here is what lets onPlayerChat see chat at all. A second CommandManager
        // would add a second listener with its own, separate request map.
        Bukkit.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text.
     * Errors are reported by the handlers' own messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get this single message. None of the handlers below has to
        // deal with a sender that is not a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        Player player = (Player) sender;

        // A bare /ai shows this class's own help text. "/ai help" goes through
        // plugin.getHelpCommand() instead, so the two can print different output.
        if (args.length == 0) {
            handleHelpCommand(player);
            return true;
        }

        // Only the first word is lowercased for the switch, so "/ai PET" matches "pet". Later
        // arguments keep their case, and handlers compare them with equalsIgnoreCase where case
        // should not matter.
        String subCommand = args[0].toLowerCase();
        // Includes the first word. In the default case "/ai hello there" sends "hello there" to
        // the AI, because an unknown first word is part of the message.
        String fullMessage = String.join(" ", args);

        // Addons are asked before any built-in subcommand. The first addon that returns a non-null
        // string handles the command, and the switch below is skipped. An addon can therefore take
        // over a name such as "pet" or "apikey". Plugins registered through NSRaiAPI are reached
        // through /aia <alias> and their own commands instead.
        if (plugin.getAddonManager() != null) {
            for (AIAddon addon : plugin.getAddonManager().getAddons()) {
                if (plugin.getRegisteredPluginIntegrations().containsValue(addon)) continue;
                String result = addon.onCommand(player, args);
                if (result != null) {
                    // Only null means "not handled". An addon that returns an empty string still
                    // ends processing here and sends an empty line.
                    player.sendMessage(result);
                    return true;
                }
            }
        }

        switch (subCommand) {
            case "admin":
                handleAdminCommand(player, args);
                break;
            case "admincode":
                handleAdminCodeCommand(player);
                break;
            case "cache":
                handleCacheCommand(player, args);
                break;
            case "memory":
                handleMemoryCommand(player, args);
                break;
            case "version":
            case "v":
                handleVersionCommand(player, args);
                break;
            // Only the second word is checked, so "/ai data all about spawn" also lists the whole
            // knowledge base rather than running a query.
            case "data":
                if (args.length > 1 && args[1].equalsIgnoreCase("all")) {
                    handleDataAllCommand(player);
                } else {
                    handleDataCommand(player, args);
                }
                break;
            case "add":
                handleAddCommand(player, args);
                break;
            case "remove":
                handleRemoveCommand(player, args);
                break;
            case "reload":
                handleReloadCommand(player, args);
                break;
            case "confirm":
                handleConfirmCommand(player, args);
                break;
            case "disable":
                handleDisableCommand(player);
                break;
            // This path uses the plugin's help command object, not handleHelpCommand below.
            case "help":
                plugin.getHelpCommand().handleHelpCommand(player);
                break;
            case "pet":
                handlePetCommand(player, command, label, args);
                break;
            case "apikey":
                handleApiKeyCommand(player, args);
                break;
            case "chat":
                handleChatCommand(player, args);
                break;
            default:
                // Admin mode is read from the shared map, where a missing entry counts as false.
                // The player's full line goes with the plugin's default provider and the "AI_ONLY"
                // mode string.
                plugin.handleAIConversation(player, fullMessage, plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false), plugin.getDefaultApiProvider(), "AI_ONLY");
                break;
        }
        return true;
    }

    /**
     * args[0] is "apikey" and args[1] is the action. Each case checks its own argument count
     * before reading further indexes, and a wrong count prints that case's usage line.
     */
    private void handleApiKeyCommand(Player player, String[] args) {
        // Only the bare command arms paste mode. The SESSION request stays until the player's next
        // chat line, a "cancel", or a later /ai apikey that replaces it.
        if (args.length == 1) {
            player.sendMessage(ChatColor.AQUA + "--- API Key Management ---");
            player.sendMessage(ChatColor.YELLOW + "To add a session-based key (temporary): Directly paste your API key in chat.");
            player.sendMessage(ChatColor.YELLOW + "To store the session based key (permanent): Type /ai apikey store <projectId>.");
            player.sendMessage(ChatColor.YELLOW + "To store a new API key from starting (permanent): Paste like this: store-<your_api_key> in chat.");
            player.sendMessage(ChatColor.AQUA + "--------------------------");
            apiKeyEntryMode.put(player.getUniqueId(), new KeyCreationRequest(StorageMode.SESSION, null));
            return;
        }

        String subCommand = args[1].toLowerCase();
        switch (subCommand) {
            // The project ID is taken exactly as typed in args[2]. The key to convert is not
            // chosen by the player: it is always the most recent session key.
            case "store": {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey store <projectId>");
                    return;
                }
                String projectId = args[2];

                PlayerApiKeyManager.ApiKey sessionKey = plugin.getPlayerApiKeyManager().getMostRecentSessionKey(player.getUniqueId());
                if (sessionKey == null) {
                    player.sendMessage(ChatColor.RED + "No active session key found to store. Please add a key first by typing /ai apikey and then pasting your key.");
                    return;
                }

                // A null result means the manager refused the conversion, so the failure message
                // is sent and nothing else changes.
                PlayerApiKeyManager.ApiKey storedKey = plugin.getPlayerApiKeyManager().convertSessionKeyToStored(player.getUniqueId(), sessionKey.getKeyId(), projectId);

                if (storedKey != null) {
                    player.sendMessage(ChatColor.AQUA + "Session key '" + sessionKey.getKeyId() + "' (" + sessionKey.getMaskedKey() + ") was successfully converted and stored with Project ID: " + ChatColor.WHITE + storedKey.getProjectId());
                } else {
                    player.sendMessage(ChatColor.RED + "Failed to store the session key. It might not be a valid session key.");
                }
                break;
            }
            case "fallback": {
                // Needs at least four words and the literal "global" in third place.
                // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" set
                // the fallback to false.
                if (args.length >= 4 && args[2].equalsIgnoreCase("global")) {
                    boolean fallbackValue = Boolean.parseBoolean(args[3]);
                    plugin.getPlayerApiKeyManager().setFallbackEnabled(player.getUniqueId(), fallbackValue);
                    player.sendMessage(ChatColor.GREEN + "Global API key fallback has been set to: " + ChatColor.YELLOW + fallbackValue);
                } else {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey fallback global <true|false>");
                }
                break;
            }
            case "info": {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey info [all|key-id]");
                    return;
                }
                // "all" lists each of the player's keys with one formatted message per key. A
                // player without keys gets no output at all. For this reason a key whose ID is
                // literally "all" cannot be shown on its own.
                if (args[2].equalsIgnoreCase("all")) {
                    for (PlayerApiKeyManager.ApiKey key : plugin.getPlayerApiKeyManager().getAllKeys(player)) {
                        player.sendMessage(MessageFormatter.formatKeyInfo(key));
                    }
                } else {
                    PlayerApiKeyManager.ApiKey key = plugin.getPlayerApiKeyManager().getKey(player, args[2]);
                    if (key != null) {
                        player.sendMessage(MessageFormatter.formatKeyInfo(key));
                    } else {
                        player.sendMessage(ChatColor.RED + "API key with ID '" + args[2] + "' not found.");
                    }
                }
                break;
            }
            case "model": {
                if (args.length < 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey model <key-id> <new-model>");
                    return;
                }
                PlayerApiKeyManager.ApiKey existingKey = plugin.getPlayerApiKeyManager().getKey(player, args[2]);
                if (existingKey == null) {
                    player.sendMessage(ChatColor.RED + "API key with ID '" + args[2] + "' not found.");
                    return;
                }
                // The old model is read before updateModel runs, so the confirmation can show both
                // the previous and the new model.
                String oldModel = existingKey.getModel();
                PlayerApiKeyManager.ApiKey updatedKey = plugin.getPlayerApiKeyManager().updateModel(player, args[2], args[3]);
                if (updatedKey != null) {
                    player.sendMessage(MessageFormatter.formatModelUpdated(updatedKey, oldModel));
                } else {
                    player.sendMessage(ChatColor.RED + "API key with ID '" + args[2] + "' not found.");
                }
                break;
            }
            case "list":
                player.sendMessage(MessageFormatter.formatKeyList(plugin.getPlayerApiKeyManager().getAllKeys(player)));
                break;
            case "clear": {
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey clear [all|key-id]");
                    return;
                }
                if (args[2].equalsIgnoreCase("all")) {
                    // The cleared count comes from the manager. An empty list goes with it because
                    // the individual deleted keys are not collected in this case.
                    int count = plugin.getPlayerApiKeyManager().deleteAllKeys(player);
                    player.sendMessage(MessageFormatter.formatKeysCleared(count, new ArrayList<>()));
                } else {
                    PlayerApiKeyManager.ApiKey deletedKey = plugin.getPlayerApiKeyManager().deleteKey(player, args[2]);
                    if (deletedKey != null) {
                        // A single deletion is reported with a count of 1 and the deleted key in a
                        // one-element list.
                        player.sendMessage(MessageFormatter.formatKeysCleared(1, Arrays.asList(deletedKey)));
                    } else {
                        player.sendMessage(ChatColor.RED + "API key with ID '" + args[2] + "' not found.");
                    }
                }
                break;
            }
            case "timer":
                handleApiKeyTimerCommand(player, args);
                break;
            case "msg":
                handleApiKeyMsgCommand(player, args);
                break;
            case "context": {
                // The context limit is per player (PlayerSettingsManager), so <projectid|all> only has
                // to name one of the player's keys.
                if (args.length < 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey context <projectid|all> <limit>");
                    return;
                }
                // "all" skips the key check. Any other word must name one of the player's keys,
                // even though only the per-player setting is changed.
                if (!args[2].equalsIgnoreCase("all") && plugin.getPlayerApiKeyManager().getKey(player, args[2]) == null) {
                    player.sendMessage(ChatColor.RED + "API key with ID '" + args[2] + "' not found.");
                    return;
                }
                try {
                    // "k" means thousands, so 32k is 32000 tokens.
                    String value = args[3].toLowerCase();
                    // "32k" drops the k and gives 32 * 1000 = 32000, while "32000" parses
                    // directly. "1.5k" or a bare "k" makes parseInt throw. The multiplication is
                    // done in int, so a product above Integer.MAX_VALUE wraps around: "3000000k"
                    // becomes negative and is rejected by the check below.
                    int limit = value.endsWith("k") ? Integer.parseInt(value.substring(0, value.length() - 1)) * 1000 : Integer.parseInt(value);
                    // Zero and negative limits are sent to the same catch block as unparseable
                    // text, so both give a single error message.
                    if (limit <= 0) throw new NumberFormatException();
                    plugin.getPlayerSettingsManager().setPlayerMaxContext(player, limit);
                    player.sendMessage(ChatColor.GREEN + "Maximum context has been set to: " + ChatColor.YELLOW + limit + " tokens");
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Invalid limit '" + args[3] + "'. Use a number of tokens, e.g. 32000 or 32k.");
                }
                break;
            }
            case "autosummary": {
                // The limit is kept on the keys; the on/off switch is per player (PlayerSettingsManager),
                // so there <projectid|all> only has to name one of the player's keys.
                if (args.length > 2 && args[2].equalsIgnoreCase("limit")) {
                    // A whole percentage of free context; -1 gives the keys the server's limit again.
                    if (args.length < 5 || !args[4].matches("-1|100|\\d\\d?")) {
                        player.sendMessage(ChatColor.RED + "Usage: /ai apikey autosummary limit <projectid|all> <percentage>");
                    } else if (plugin.getPlayerApiKeyManager().setAutoSummaryLimit(player, args[3], Integer.parseInt(args[4])) == 0) {
                        player.sendMessage(ChatColor.RED + "API key with ID '" + args[3] + "' not found.");
                    } else {
                        // -1 is shown as "Default". Any other value is shown as typed plus a
                        // percent sign, so "05" appears as "05%".
                        player.sendMessage(ChatColor.GREEN + "Auto-summary limit has been set to: " + ChatColor.YELLOW + (args[4].equals("-1") ? "Default" : args[4] + "%"));
                    }
                    return;
                }
                // A missing fourth word becomes an empty string, which fails the on/off check and
                // prints the usage line.
                String value = args.length < 4 ? "" : args[3].toLowerCase();
                if (!value.equals("on") && !value.equals("off")) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey autosummary <projectid|all> <on|off>");
                    return;
                }
                if (!args[2].equalsIgnoreCase("all") && plugin.getPlayerApiKeyManager().getKey(player, args[2]) == null) {
                    player.sendMessage(ChatColor.RED + "API key with ID '" + args[2] + "' not found.");
                    return;
                }
                // The settings manager only offers a toggle. Calling it only when the current
                // state differs turns that toggle into an explicit set, so "on" twice leaves the
                // setting on.
                if (plugin.getPlayerSettingsManager().isAutoSummaryEnabled(player) != value.equals("on")) {
                    plugin.getPlayerSettingsManager().toggleAutoSummary(player);
                }
                player.sendMessage(ChatColor.GREEN + "Auto-summary has been set to: " + ChatColor.YELLOW + value);
                break;
            }
            default:
                player.sendMessage(ChatColor.RED + "Unknown apikey command. Usage: /ai apikey [store|info|model|list|clear|timer|msg|context|autosummary]");
                break;
        }
    }

    /**
     * args[2] is the msg action, and "save" is the only one. The setting applies to the player's
     * active key, not to a key named on the command line.
     */
    private void handleApiKeyMsgCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /ai apikey msg <save> <true|false>");
            return;
        }

        String msgSubCommand = args[2].toLowerCase();
        switch (msgSubCommand) {
            case "save": {
                if (args.length < 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai apikey msg save <true|false>");
                    return;
                }
                // Same parsing as fallback: only "true", in any case, enables saving, and every
                // other word disables it.
                boolean saveChatHistory = Boolean.parseBoolean(args[3]);
                PlayerApiKeyManager.ApiKey activeKey = plugin.getPlayerApiKeyManager().getActiveKey(player.getUniqueId());
                if (activeKey != null) {
                    plugin.getPlayerApiKeyManager().setSaveChatHistory(player.getUniqueId(), activeKey.getKeyId(), saveChatHistory);
                    player.sendMessage(ChatColor.GREEN + "Chat history saving for your active API key has been set to: " + ChatColor.YELLOW + saveChatHistory);
                } else {
                    player.sendMessage(ChatColor.RED + "You do not have an active API key. Please add one first.");
                }
                break;
            }
            default:
                player.sendMessage(ChatColor.RED + "Unknown apikey msg command. Usage: /ai apikey msg <save>");
                break;
        }
    }

    /**
     * Takes the form "/ai apikey timer <key-id> remove". Any other fourth word, or a missing one,
     * prints usage before the key is looked up.
     */
    private void handleApiKeyTimerCommand(Player player, String[] args) {
        if (args.length < 4 || !args[3].equalsIgnoreCase("remove")) {
            player.sendMessage(ChatColor.RED + "Usage: /ai apikey timer <key-id> remove");
            return;
        }

        String keyId = args[2];
        PlayerApiKeyManager.ApiKey apiKey = plugin.getPlayerApiKeyManager().getKey(player, keyId);

        if (apiKey != null) {
            // Any status other than INVALID is set to ACTIVE. updateModel is then called with the
            // key's own unchanged model, so the model itself stays the same.
            if (apiKey.getStatus() != PlayerApiKeyManager.ApiKey.KeyStatus.INVALID) {
                apiKey.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.ACTIVE);
                plugin.getPlayerApiKeyManager().updateModel(player, keyId, apiKey.getModel());
                player.sendMessage(ChatColor.GREEN + "API key '" + keyId + "' has been activated.");
            } else {
                player.sendMessage(ChatColor.RED + "Cannot activate an invalid API key.");
            }
        } else {
            player.sendMessage(ChatColor.RED + "API key with ID '" + keyId + "' not found.");
        }
    }

    /**
     * Listens for every chat line. It cancels a line only when the line is used as an API key or
     * as a cancel of a pending request. Any other line passes through untouched.
     */
    @EventHandler
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();
        KeyCreationRequest request = apiKeyEntryMode.get(player.getUniqueId());
        String message = event.getMessage();

        // "cancel" is matched ignoring case and only as the whole message. Without a pending
        // request it is not cancelled and goes to chat as normal. Either way it never reaches the
        // key branches below.
        if (message.equalsIgnoreCase("cancel")) {
            if (request != null) {
                apiKeyEntryMode.remove(player.getUniqueId());
                player.sendMessage(ChatColor.YELLOW + "API key entry cancelled.");
                event.setCancelled(true);
            }
            return;
        }

        // The pending entry is removed before the key is processed. Exactly one message is
        // consumed even if adding the key fails, and the player must run "/ai apikey" again to
        // retry. A "store-" line, as "/ai apikey" tells the player to paste, is stored below instead.
        if (request != null && !message.toLowerCase().startsWith("store-")) {
            // Cancelling the event keeps the pasted key out of other players' chat.
            event.setCancelled(true);
            apiKeyEntryMode.remove(player.getUniqueId());
            if (request.mode == StorageMode.SESSION) {
                // A null key from the manager produces no message here. Whatever the manager
                // reported is all the player sees.
                PlayerApiKeyManager.ApiKey key = plugin.getPlayerApiKeyManager().addSessionKey(player, message);
                if (key != null) {
                    player.sendMessage(MessageFormatter.formatKeyAdded(key));
                }
            } else if (request.mode == StorageMode.STORED) {
                // The STORED path ignores the pasted text. It only converts the newest session
                // key, using the project ID saved in the request.
                PlayerApiKeyManager.ApiKey sessionKey = plugin.getPlayerApiKeyManager().getMostRecentSessionKey(player.getUniqueId());
                if (sessionKey == null) {
                    player.sendMessage(ChatColor.RED + "You need to add a session-based API key first before storing it. Type /ai apikey and then paste your key.");
                    return;
                }
                PlayerApiKeyManager.ApiKey storedKey = plugin.getPlayerApiKeyManager().convertSessionKeyToStored(player.getUniqueId(), sessionKey.getKeyId(), request.projectId);
                if (storedKey != null) {
                    player.sendMessage(ChatColor.AQUA + "Session key '" + sessionKey.getKeyId() + "' converted and stored as '" + storedKey.getKeyId() + "' with Project ID: " + storedKey.getProjectId());
                } else {
                    player.sendMessage(ChatColor.RED + "Failed to store the session key. It might no longer exist or is not a session key.");
                }
            }
        } else if (message.toLowerCase().startsWith("store-")) {
            event.setCancelled(true); // Cancel the message from being broadcast
            apiKeyEntryMode.remove(player.getUniqueId());
            // The prefix is matched on the lowercased message but cut from the original, so
            // "STORE-AbC" yields the key "AbC" with its case kept.
            String apiKey = message.substring("store-".length());
            // A stored key gets a random six-character project ID here, because the player
            // supplies no ID in this form.
            String generatedProjectId = generateRandomAlphanumeric(6);
            PlayerApiKeyManager.ApiKey key = plugin.getPlayerApiKeyManager().addStoredKey(player, apiKey, generatedProjectId);
            player.sendMessage(MessageFormatter.formatKeyStored(key));
        }
    }

    /**
     * Each position is drawn with SecureRandom.nextInt over the 62 letters and digits, so a
     * six-character result has 62^6 = 56,800,235,584 possible values. This method does not check
     * for collisions with existing IDs.
     */
    private String generateRandomAlphanumeric(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * args[0] is "pet" and args[1] is the pet action. petArgs drops "pet", so for "/ai pet share
     * Rex allow" it holds ["share", "Rex", "allow"] and the handlers below read parameters from
     * index 1.
     */
    private void handlePetCommand(Player player, Command cmd, String label, String[] args) {
        if (args.length < 2) {
            petCommand.sendUsage(player);
            return;
        }

        String petSubCommand = args[1].toLowerCase();
        String[] petArgs = Arrays.copyOfRange(args, 1, args.length);

        switch (petSubCommand) {
            case "share":
                handlePetShareCommand(player, petArgs);
                break;
            case "accept_request":
                handleAcceptRequestCommand(player, petArgs);
                break;
            case "deny_request":
                handleDenyRequestCommand(player, petArgs);
                break;
            case "removefriend":
                handlePetRemoveFriendCommand(player, petArgs);
                break;
            case "relation":
                handlePetRelationCommand(player, petArgs);
                break;
            case "link":
                handlePetLinkListCommand(player, petArgs);
                break;
            case "linked":
                handlePetLinkedListCommand(player, petArgs);
                break;
            case "unlink":
                handlePetUnlinkCommand(player, petArgs);
                break;
            // For inv, only "allow" and "disallow" are handled here. Anything else, including a
            // pet name, goes to PetCommand with the original arguments.
            case "inv": {
                if (args.length > 2) {
                    if (args[2].equalsIgnoreCase("allow")) {
                        handlePetInvAllowCommand(player, petArgs);
                    } else if (args[2].equalsIgnoreCase("disallow")) {
                        handlePetInvDisallowCommand(player, petArgs);
                    } else {
                        // PetCommand receives the original args, still starting with "pet", not
                        // petArgs.
                        petCommand.onCommand(player, cmd, label, args);
                    }
                } else {
                    petCommand.onCommand(player, cmd, label, args);
                }
                break;
            }
            default:
                // Any other action of exactly six characters is taken as a share-link code before
                // it can be a pet name or a PetCommand action. For example, "/ai pet Shadow" is
                // looked up as a link, not as a pet.
                if (petSubCommand.length() == 6) {
                    handlePetLinkUsageCommand(player, petSubCommand);
                } else {
                    if (args.length > 1) {
                        String petName = args[1];
                        // Blocks only pets that are found and that the player may not interact
                        // with. Unknown names still go on to PetCommand, which decides how to
                        // answer.
                        Pet pet = plugin.getPetManager().findPetByName(petName);
                        if (pet != null && !plugin.getPetManager().canInteract(pet, player.getUniqueId())) {
                            player.sendMessage(ChatColor.RED + "You do not have permission to interact with this pet.");
                            return;
                        }
                    }
                    petCommand.onCommand(player, cmd, label, args);
                }
                break;
        }
    }

    /**
     * Uses a code that another player shared. The link either asks the owner to accept or adds the
     * friend directly, depending on how the link was created.
     */
    private void handlePetLinkUsageCommand(Player player, String linkCode) {
        // Codes are looked up lowercased, so the link is found only if it was stored under a
        // lowercase key.
        linkCode = linkCode.toLowerCase();
        SharedPetLink link = plugin.getPetManager().getActiveLinks().get(linkCode);

        // An expired link is rejected here but stays in the active-link map.
        if (link == null || link.isExpired()) {
            player.sendMessage(ChatColor.RED + "Invalid or expired pet share link.");
            return;
        }

        if (link.getOwnerUUID().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You cannot use your own pet share link.");
            return;
        }

        // Bukkit.getPlayer returns null when the owner is offline. What getPet returns then
        // decides the branches below.
        Pet pet = plugin.getPetManager().getPet(Bukkit.getPlayer(link.getOwnerUUID()), link.getPetName());
        // A requester who is already a friend uses up the code: the link is removed, so it cannot
        // be tried again.
        if (pet != null && pet.getPetFriends().containsKey(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You are already a friend of this pet.");
            plugin.getPetManager().getActiveLinks().remove(linkCode);
            return;
        }

        // The requester is recorded on the link before the owner is asked, and accept or deny
        // later compare against it. A second player using the same code overwrites it, and the
        // first player's buttons then fail that check.
        link.setRequesterUUID(player.getUniqueId());

        if (link.isRequiresAcceptance()) {
            Player owner = Bukkit.getPlayer(link.getOwnerUUID());
            if (owner != null) {
                TextComponent message = new TextComponent(plugin.colorize("&aPlayer &f" + player.getName() + "&a wants to be &f" + link.getRequestedRelationship() + "&a with your pet &f" + link.getPetName() + "&a. "));

                TextComponent acceptButton = new TextComponent(plugin.colorize("&a[&2Accept&a]"));
                // Each button runs a command as the owner. That command comes back through
                // onCommand and handlePetCommand as petArgs ["accept_request", code, uuid] or the
                // deny equivalent.
                acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ai pet accept_request " + linkCode + " " + player.getUniqueId()));

                TextComponent denyButton = new TextComponent(plugin.colorize(" &a[&cDeny&a]"));
                denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ai pet deny_request " + linkCode + " " + player.getUniqueId()));

                message.addExtra(acceptButton);
                message.addExtra(denyButton);
                owner.spigot().sendMessage(message);

                player.sendMessage(plugin.colorize("&aRequest sent to &f" + owner.getName() + "&a for pet &f" + link.getPetName() + "&a."));
            } else {
                // With the owner offline, the request cannot be answered, so the link is removed
                // and the code is spent.
                player.sendMessage(ChatColor.RED + "The pet owner is offline. They need to be online to accept your request.");
                plugin.getPetManager().getActiveLinks().remove(linkCode);
            }
        } else {
            // With a direct link the friend is added at once and the link removed, so a direct link
            // works only once. While the owner is offline the pet is not found and the link is kept.
            if (pet != null) {
                plugin.getPetManager().addPetFriend(pet, player.getUniqueId(), link.getRequestedRelationship());
                player.sendMessage(plugin.colorize("&aYou are now &f" + link.getRequestedRelationship() + "&a with pet &f" + pet.getPetName() + "&a!"));
                Player owner = Bukkit.getPlayer(link.getOwnerUUID());
                if (owner != null) {
                    owner.sendMessage(plugin.colorize("&f" + player.getName() + "&a is now &f" + link.getRequestedRelationship() + "&a with your pet &f" + pet.getPetName() + "&a (via direct link)."));
                }
            } else {
                player.sendMessage(ChatColor.RED + "Pet '" + link.getPetName() + "' was not found. Its owner needs to be online for this link to work.");
                return;
            }
            plugin.getPetManager().getActiveLinks().remove(linkCode);
        }
    }

    /**
     * Called from the owner's Accept button with petArgs [action, code, requester UUID]. Malformed
     * UUID text makes UUID.fromString throw IllegalArgumentException, and this method does not
     * catch it.
     */
    private void handleAcceptRequestCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Error: Invalid accept request command usage.");
            return;
        }

        String linkCode = args[1].toLowerCase();
        UUID requesterUUID = UUID.fromString(args[2]);
        SharedPetLink link = plugin.getPetManager().getActiveLinks().get(linkCode);

        // All four conditions must hold: the link exists, it has not expired, the caller owns it,
        // and the UUID matches the requester recorded by handlePetLinkUsageCommand.
        if (link == null || link.isExpired() || !link.getOwnerUUID().equals(player.getUniqueId()) || !link.getRequesterUUID().equals(requesterUUID)) {
            player.sendMessage(ChatColor.RED + "Invalid or expired request.");
            return;
        }

        // The pet is looked up under the accepting owner by the name saved on the link. If it is
        // gone, the link is dropped so the code cannot be retried.
        Pet pet = plugin.getPetManager().getPet(player, link.getPetName());
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "Error: Pet not found.");
            plugin.getPetManager().getActiveLinks().remove(linkCode);
            return;
        }

        plugin.getPetManager().addPetFriend(pet, requesterUUID, link.getRequestedRelationship());
        player.sendMessage(plugin.colorize("&aYou accepted &f" + Bukkit.getOfflinePlayer(requesterUUID).getName() + "&a as &f" + link.getRequestedRelationship() + "&a for pet &f" + pet.getPetName() + "&a."));

        Player requester = Bukkit.getPlayer(requesterUUID);
        if (requester != null) {
            requester.sendMessage(plugin.colorize("&aYour request to be &f" + link.getRequestedRelationship() + "&a with pet &f" + pet.getPetName() + "&a was accepted by &f" + player.getName() + "&a!"));
        }

        // The link is removed after a successful accept, so each request grants friendship once.
        plugin.getPetManager().getActiveLinks().remove(linkCode);
    }

    /**
     * Checked the same way as an accept, but no friendship is changed.
     */
    private void handleDenyRequestCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Error: Invalid deny request command usage.");
            return;
        }

        String linkCode = args[1].toLowerCase();
        UUID requesterUUID = UUID.fromString(args[2]);
        SharedPetLink link = plugin.getPetManager().getActiveLinks().get(linkCode);

        if (link == null || link.isExpired() || !link.getOwnerUUID().equals(player.getUniqueId()) || !link.getRequesterUUID().equals(requesterUUID)) {
            player.sendMessage(ChatColor.RED + "Invalid or expired request.");
            return;
        }

        player.sendMessage(plugin.colorize("&cYou denied &f" + Bukkit.getOfflinePlayer(requesterUUID).getName() + "&c's request for pet &f" + link.getPetName() + "&c."));

        Player requester = Bukkit.getPlayer(requesterUUID);
        if (requester != null) {
            requester.sendMessage(plugin.colorize("&cYour request for pet &f" + link.getPetName() + "&c was denied by &f" + player.getName() + "&c."));
        }

        // Removing the link after a deny means the same code cannot be used for a new request.
        plugin.getPetManager().getActiveLinks().remove(linkCode);
    }

    /**
     * petArgs are [removefriend, player name, pet name], so the player name comes before the pet
     * name here.
     */
    private void handlePetRemoveFriendCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet removefriend <player_name> <pet_name>");
            return;
        }
        String targetPlayerName = args[1];
        String petName = args[2];

        Pet pet = plugin.getPetManager().getPet(player, petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "Pet '" + petName + "' not found or you don't own it.");
            return;
        }

        // The name is resolved with getOfflinePlayer, so friends who are offline can be removed
        // too. The removed player is told only if they are online.
        UUID targetPlayerUUID = Bukkit.getOfflinePlayer(targetPlayerName).getUniqueId();
        if (!pet.getPetFriends().containsKey(targetPlayerUUID)) {
            player.sendMessage(ChatColor.RED + "Player '" + targetPlayerName + "' is not a friend of pet '" + petName + "'.");
            return;
        }

        plugin.getPetManager().removePetFriend(pet, targetPlayerUUID);
        player.sendMessage(plugin.colorize("&aSuccessfully removed &f" + targetPlayerName + "&a from pet '&f" + petName + "&a's friends."));
        Player removedPlayer = Bukkit.getPlayer(targetPlayerUUID);
        if (removedPlayer != null) {
            removedPlayer.sendMessage(plugin.colorize("&cYou have been removed from pet '&f" + petName + "&c's friends by &f" + player.getName() + "&c."));
        }
    }

    /**
     * petArgs are [relation, pet, player, relationship]. Only the single word in args[3] is used,
     * so "best friend" sets "best". The share command, by contrast, joins several words.
     */
    private void handlePetRelationCommand(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet relation <pet_name> <player_name> <new_relationship>");
            return;
        }
        String petName = args[1];
        String targetPlayerName = args[2];
        String newRelationship = args[3];

        Pet pet = plugin.getPetManager().getPet(player, petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "Pet '" + petName + "' not found or you don't own it.");
            return;
        }

        UUID targetPlayerUUID = Bukkit.getOfflinePlayer(targetPlayerName).getUniqueId();
        PetFriendData friendData = pet.getPetFriends().get(targetPlayerUUID);
        if (friendData == null) {
            player.sendMessage(ChatColor.RED + "Player '" + targetPlayerName + "' is not a friend of pet '" + petName + "'.");
            return;
        }

        String oldRelationship = friendData.getRelationship();
        // The friend entry is changed in place, and savePet is then called with the whole pet.
        friendData.setRelationship(newRelationship);
        plugin.getPetManager().savePet(pet);

        player.sendMessage(plugin.colorize("&aRelationship for &f" + targetPlayerName + "&a with pet '&f" + petName + "&a' changed from &f" + oldRelationship + "&a to &f" + newRelationship + "&a."));
        Player targetPlayer = Bukkit.getPlayer(targetPlayerUUID);
        if (targetPlayer != null) {
            targetPlayer.sendMessage(plugin.colorize("&aYour relationship with pet '&f" + petName + "&a' has been changed to &f" + newRelationship + "&a by &f" + player.getName() + "&a."));
        }
    }

    /**
     * The word "list" is optional: "/ai pet link" alone also lists. Only the caller's own loaded
     * pets that have at least one friend are shown.
     */
    private void handlePetLinkListCommand(Player player, String[] args) {
        if (args.length > 1 && !args[1].equalsIgnoreCase("list")) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet link list");
            return;
        }
        player.sendMessage(plugin.colorize("&a--- Your Pets Shared with Others ---"));
        boolean found = false;
        Map<String, Pet> ownedPets = plugin.getPetManager().getLoadedPets().get(player.getUniqueId());
        if (ownedPets != null) {
            for (Pet pet : ownedPets.values()) {
                if (!pet.getPetFriends().isEmpty()) {
                    player.sendMessage(plugin.colorize("&fPet: &b" + pet.getPetName()));
                    for (PetFriendData friendData : pet.getPetFriends().values()) {
                        player.sendMessage(plugin.colorize("  &7- &f" + Bukkit.getOfflinePlayer(friendData.getFriendUUID()).getName() + " &7(&f" + friendData.getRelationship() + "&7)"));
                    }
                    found = true;
                }
            }
        }
        if (!found) player.sendMessage(ChatColor.GRAY + "  No pets shared with others.");
        player.sendMessage(plugin.colorize("&a----------------------------------"));
    }

    private void handlePetLinkedListCommand(Player player, String[] args) {
        if (args.length > 1 && !args[1].equalsIgnoreCase("list")) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet linked list");
            return;
        }
        player.sendMessage(plugin.colorize("&a--- Pets You Are Linked With ---"));
        boolean found = false;
        // Scans every loaded pet of every owner for the caller's UUID, so the work grows with all
        // loaded pets.
        for (Map<String, Pet> ownerPetsMap : plugin.getPetManager().getLoadedPets().values()) {
            for (Pet pet : ownerPetsMap.values()) {
                if (pet.getPetFriends().containsKey(player.getUniqueId())) {
                    PetFriendData friendData = pet.getPetFriends().get(player.getUniqueId());
                    player.sendMessage(plugin.colorize("&fPet: &b" + pet.getPetName() + " &7(Owner: &f" + pet.getOwnerName() + "&7, Relationship: &f" + friendData.getRelationship() + "&7)"));
                    found = true;
                }
            }
        }
        if (!found) player.sendMessage(ChatColor.GRAY + "  Not linked with any pets.");
        player.sendMessage(plugin.colorize("&a--------------------------------"));
    }

    /**
     * Finds a pet by name among those where the caller is a friend. Its owner is told only if
     * online.
     */
    private void handlePetUnlinkCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet unlink <pet_name>");
            return;
        }
        String petName = args[1];

        Pet targetPet = plugin.getPetManager().findPetByFriendAndName(player.getUniqueId(), petName);
        Player owner = null;
        if (targetPet != null) {
            owner = Bukkit.getPlayer(targetPet.getOwnerUuid());
        }

        if (targetPet == null) {
            player.sendMessage(ChatColor.RED + "You are not linked with a pet named '" + petName + "'.");
            return;
        }
        plugin.getPetManager().removePetFriend(targetPet, player.getUniqueId());
        player.sendMessage(plugin.colorize("&aYou have successfully unlinked from pet '&f" + petName + "&a'."));
        if (owner != null) owner.sendMessage(plugin.colorize("&f" + player.getName() + "&a has unlinked from your pet '&f" + petName + "&a'."));
    }

    /**
     * petArgs are [inv, allow, pet, player], so four elements are needed. The target must be
     * online, because it is found with Bukkit.getPlayer by name.
     */
    private void handlePetInvAllowCommand(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet inv allow <pet_name> <player_name>");
            return;
        }
        String petName = args[2];
        String targetPlayerName = args[3];
        Pet pet = plugin.getPetManager().getPet(player, petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "Pet '" + petName + "' not found or you don't own it.");
            return;
        }
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            player.sendMessage(ChatColor.RED + "Player '" + targetPlayerName + "' not found or is offline.");
            return;
        }
        plugin.getPetManager().allowInventoryAccess(pet, targetPlayer.getUniqueId());
        player.sendMessage(plugin.colorize("&aSuccessfully allowed &f" + targetPlayerName + "&a to access &f" + petName + "&a's inventory."));
        targetPlayer.sendMessage(plugin.colorize("&aYou have been granted access to &f" + petName + "&a's inventory by &f" + player.getName() + "&a. Use /ai pet inv " + petName + " to open it."));
    }

    /**
     * Same layout as allow. Besides requiring getPet to find the pet under the caller, this path
     * also compares the pet's owner UUID with the caller's.
     */
    private void handlePetInvDisallowCommand(Player player, String[] args) {
        if (args.length < 4) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet inv disallow <pet_name> <player_name>");
            return;
        }
        String petName = args[2];
        String targetPlayerName = args[3];
        Pet pet = plugin.getPetManager().getPet(player, petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "Pet '" + petName + "' not found or you don't own it.");
            return;
        }
        if (!pet.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You must be the owner of this pet to change its permissions.");
            return;
        }
        Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
        if (targetPlayer == null) {
            player.sendMessage(ChatColor.RED + "Player '" + targetPlayerName + "' not found or is offline.");
            return;
        }
        plugin.getPetManager().removeInventoryAccess(pet, targetPlayer.getUniqueId());
        player.sendMessage(plugin.colorize("&aSuccessfully revoked &f" + targetPlayerName + "&a's access to &f" + petName + "&a's inventory."));
        targetPlayer.sendMessage(plugin.colorize("&cYour access to &f" + petName + "&a's inventory has been revoked by &f" + player.getName() + "&c."));
    }

    /**
     * petArgs are [share, pet, words...]. Every "allow", at any position and in any case, turns
     * off acceptance. All other words are joined with spaces as the relationship, so "best allow
     * friend" gives an instant link for "best friend".
     */
    private void handlePetShareCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /ai pet share <pet_name> [allow] [relationship]");
            player.sendMessage(ChatColor.YELLOW + "  [allow]: Use 'allow' if you want requests for this link to be instantly accepted without your approval.");
            player.sendMessage(ChatColor.YELLOW + "  [relationship]: A custom string (e.g., 'friend', 'brother', 'ally'). Defaults to 'friend'.");
            return;
        }

        String petName = args[1];
        boolean requiresAcceptance = true;
        String relationship = "friend";
        List<String> relationshipWords = new ArrayList<>();

        if (args.length > 2) {
            for (int i = 2; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("allow")) {
                    requiresAcceptance = false;
                } else {
                    relationshipWords.add(args[i]);
                }
            }
        }

        if (!relationshipWords.isEmpty()) {
            relationship = String.join(" ", relationshipWords);
        }

        Pet pet = plugin.getPetManager().getPet(player, petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "Pet '" + petName + "' not found or you don't own it.");
            return;
        }

        // The code is used later as "/ai pet <code>". Only a six-character code reaches
        // handlePetLinkUsageCommand through that route.
        String linkCode = plugin.getPetManager().generateShareLink(pet, player.getUniqueId(), requiresAcceptance, relationship);
        player.sendMessage(plugin.colorize("&aPet share link generated for pet &f" + pet.getPetName() + "&a: &b" + linkCode));
        if (requiresAcceptance) {
            player.sendMessage(ChatColor.YELLOW + "This link requires your acceptance for the requester to be linked.");
        } else {
            player.sendMessage(ChatColor.YELLOW + "This link will grant immediate access upon use.");
        }
        // The ten minutes is fixed text here. Expiry itself is decided by SharedPetLink.isExpired
        // when the code is used.
        player.sendMessage(ChatColor.YELLOW + "Link expires in 10 minutes.");
    }

    /**
     * "security"/"s" and "bug"/"b" print one value and return. Everything else prints the plugin
     * version from its plugin description, plus update details when an update checker exists.
     */
    private void handleVersionCommand(Player player, String[] args) {
        if (!plugin.isVersionCommandEnabled()) {
            player.sendMessage(ChatColor.RED + "This command is currently disabled.");
            return;
        }

        if (args.length > 1 && (args[1].equalsIgnoreCase("security") || args[1].equalsIgnoreCase("s"))) {
            String effectiveSecurityVersion = plugin.getSecurityManager().getSecurityVersion();
            player.sendMessage(ChatColor.AQUA + "NSR-AI Security Version: " + ChatColor.WHITE + effectiveSecurityVersion);
            return;
        }

        if (args.length > 1 && (args[1].equalsIgnoreCase("bug") || args[1].equalsIgnoreCase("b"))) {
            String internalBugFixVersion = plugin.getBugFixManager().getCurrentBugFixVersion();
            player.sendMessage(ChatColor.AQUA + "NSR-AI Bug Fix Version: " + ChatColor.WHITE + internalBugFixVersion);
            return;
        }

        String currentVersion = plugin.getDescription().getVersion();
        String message = ChatColor.AQUA + "NSR-AI Plugin Version: " + ChatColor.WHITE + currentVersion;

        if (plugin.getUpdateChecker() != null) {
            boolean outdated = plugin.getUpdateChecker().isOutdated();
            // An outdated version shows the latest version number. Players in admin mode also get
            // the download lines. The feature header names the latest version instead of the
            // current one.
            if (outdated) {
                message += ChatColor.RED + " (Outdated)";
                player.sendMessage(message);
                player.sendMessage(ChatColor.RED + "Latest version available: " + plugin.getUpdateChecker().getLatestVersion());
                if (plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false)) {
                    player.sendMessage(ChatColor.RED + "Download from:");
                    player.sendMessage(ChatColor.RED + "  Modrinth: https://modrinth.com/plugin/nsr-ai");
                    player.sendMessage(ChatColor.RED + "  SpigotMC: https://www.spigotmc.org/resources/nsr-ai.127717/");
                    player.sendMessage(ChatColor.RED + "  Polymart: https://polymart.org/product/8380/nsr-ai");
                }
                player.sendMessage(ChatColor.YELLOW + "--- Features of Latest Version (" + plugin.getUpdateChecker().getLatestVersion() + ") ---");
            } else {
                message += ChatColor.GREEN + " (Latest)";
                player.sendMessage(message);
                player.sendMessage(ChatColor.YELLOW + "--- Current Version Features ---");
            }

            // The feature list is printed only when it is non-null and non-empty, and the closing
            // line is printed only then too.
            if (plugin.getUpdateChecker().getLatestFeatures() != null && !plugin.getUpdateChecker().getLatestFeatures().isEmpty()) {
                for (String feature : plugin.getUpdateChecker().getLatestFeatures()) {
                    player.sendMessage(ChatColor.GRAY + "- " + feature);
                }
                player.sendMessage(ChatColor.YELLOW + "-----------------------");
            }

        } else {
            player.sendMessage(message + ChatColor.YELLOW + " (Update checker not initialized)");
        }
    }

    /**
     * Governed by the same switch as /ai disable. The code must match the plugin's activation code
     * exactly, case included. A correct code toggles admin mode by removing or adding the player's
     * map entry.
     */
    private void handleAdminCommand(Player player, String[] args) {
        if (!plugin.isAdminDisableCommandEnabled()) {
            player.sendMessage(ChatColor.RED + "This command is currently disabled.");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /ai admin <activation_code>");
            return;
        }

        String activationCode = args[1];
        if (activationCode.equals(plugin.getAdminActivationCode())) {
            boolean isAdmin = plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false);
            if (isAdmin) {
                plugin.getAdminModePlayers().remove(player.getUniqueId());
                player.sendMessage(ChatColor.GREEN + "Admin mode disabled.");
            } else {
                plugin.getAdminModePlayers().put(player.getUniqueId(), true);
                player.sendMessage(ChatColor.GREEN + "Admin mode enabled.");
            }
        } else {
            player.sendMessage(ChatColor.RED + "Invalid activation code.");
        }
    }

    /**
     * Only server operators can see the activation code that /ai admin expects, and it is printed
     * in their chat.
     */
    private void handleAdminCodeCommand(Player player) {
        if (!player.isOp()) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        player.sendMessage(ChatColor.RED + "---------------------------------");
        player.sendMessage(ChatColor.YELLOW + "[WARNING] This is your private admin activation code.");
        player.sendMessage(ChatColor.YELLOW + "DO NOT SHARE IT WITH ANYONE.");
        player.sendMessage(ChatColor.WHITE + "Your Code: " + plugin.getAdminActivationCode());
        player.sendMessage(ChatColor.RED + "---------------------------------");
    }

    /**
     * The query is every word after "data". It is echoed back using the plugin's user prefix, with
     * %player_name% replaced by the name in yellow followed by gray, before the knowledge lookup
     * starts.
     */
    private void handleDataCommand(Player player, String[] args) {
        if (!plugin.isDataCommandEnabled()) {
            player.sendMessage(ChatColor.RED + "This command is currently disabled.");
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /ai data <query>");
            return;
        }

        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        String rawUserMessage = plugin.getUserPrefix().replace("%player_name%", "&e" + player.getName() + "&7") + plugin.getUserChatColor() + message;
        player.sendMessage(plugin.colorize(rawUserMessage));

        plugin.handleKnowledgeBasedConversation(player, message);
    }

    /**
     * Needs both the data command switch and admin mode. Each entry is printed as heading and
     * content followed by an empty line.
     */
    private void handleDataAllCommand(Player player) {
        if (!plugin.isDataCommandEnabled()) {
            player.sendMessage(ChatColor.RED + "This command is currently disabled.");
            return;
        }

        if (!plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false)) {
            player.sendMessage(plugin.getPermissionDeniedMessage());
            return;
        }

        Map<String, String> allKnowledge = plugin.getKnowledgeManager().getAllKnowledge(true);

        if (allKnowledge.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "The knowledge base is empty.");
            return;
        }

        player.sendMessage(ChatColor.YELLOW + "--- All Knowledge Base Entries ---");
        for (Map.Entry<String, String> entry : allKnowledge.entrySet()) {
            player.sendMessage(ChatColor.GOLD + "Heading: " + ChatColor.WHITE + entry.getKey());
            player.sendMessage(ChatColor.GRAY + "Content: " + ChatColor.WHITE + entry.getValue());
            player.sendMessage("");
        }
        player.sendMessage(ChatColor.YELLOW + "----------------------------------");
    }

    /**
     * Admin mode only. The text before the first comma is the keyword and the text after it is the
     * content.
     */
    private void handleAddCommand(Player player, String[] args) {
        if (!plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false)) {
            player.sendMessage(plugin.getPermissionDeniedMessage());
            return;
        }

        String fullCommand = String.join(" ", args);
        int firstCommaIndex = fullCommand.indexOf(',');
        if (firstCommaIndex == -1 || firstCommaIndex == fullCommand.length() - 1) {
            player.sendMessage(ChatColor.RED + "Usage: /ai add <keyword>, <message_content>");
            return;
        }

        // "/ai add Spawn, The spawn is at 0 64 0" joins to "add Spawn, The spawn is at 0 64 0".
        // The keyword starts after "add " at index 4 and runs to the comma at index 9, giving
        // "Spawn", and the content is "The spawn is at 0 64 0".
        String keyword = fullCommand.substring(fullCommand.indexOf("add ") + 4, firstCommaIndex).trim();
        String messageContent = fullCommand.substring(firstCommaIndex + 1).trim();

        if (keyword.isEmpty() || messageContent.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Usage: /ai add <keyword>, <message_content>");
            return;
        }

        // With confirmation on, the plugin's own add flow runs. Otherwise a heading is generated
        // from the content and the entry is added at once.
        if (plugin.isAddConfirmCommandEnabled()) {
            plugin.processAndAddKnowledgeEntry(player, keyword, messageContent);
        } else {
            String aiGeneratedHeading = plugin.generateAIHeading(messageContent, "", keyword);
            plugin.addKnowledgeEntry(keyword, aiGeneratedHeading, messageContent);
            player.sendMessage(ChatColor.GREEN + "Knowledge entry added successfully!");
        }
    }

    /**
     * Admin mode only. The entry is removed at once, or a confirmation code is issued that /ai
     * confirm later acts on.
     */
    private void handleRemoveCommand(Player player, String[] args) {
        if (!plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false)) {
            player.sendMessage(plugin.getPermissionDeniedMessage());
            return;
        }

        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /ai remove <keyword>");
            return;
        }

        // The rest of the line is the key, in the form "/ai data all" shows.
        String key = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        if (plugin.isRemoveConfirmCommandEnabled()) {
            // The key is stored as the confirmation's original content, which handleConfirmCommand
            // later passes to removeKnowledgeEntry.
            String code = plugin.getConfirmationManager().createConfirmation(player.getUniqueId(), "remove", key, null);
            player.sendMessage(ChatColor.YELLOW + "Please confirm removing this knowledge entry by typing: /ai confirm " + code);
        } else {
            String removedEntry = plugin.removeKnowledgeEntry(key);
            if (removedEntry != null) {
                player.sendMessage(ChatColor.GREEN + "Knowledge entry removed successfully!");
                player.sendMessage(ChatColor.GRAY + "Removed content: " + removedEntry);
            } else {
                player.sendMessage(ChatColor.RED + "Knowledge entry not found.");
            }
        }
    }

    /**
     * Finds a pending confirmation, checks it belongs to the caller, carries out its add or
     * remove, and then deletes it. Each code can be used once.
     */
    private void handleConfirmCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.RED + "Usage: /ai confirm <code>");
            return;
        }

        String code = args[1];
        ConfirmationEntry entry = null;
        String entryCode = null;

        // In simple-approve mode, "yes" picks the caller's first pending "add" confirmation in the
        // map's iteration order. It never picks a "remove" confirmation.
        if (plugin.isSimpleKnowledgeYmlApprove() && code.equalsIgnoreCase("yes")) {
            for (Map.Entry<String, ConfirmationEntry> mapEntry : plugin.getConfirmationManager().getPendingConfirmations().entrySet()) {
                if (mapEntry.getValue().getPlayerId().equals(player.getUniqueId()) && mapEntry.getValue().getActionType().equals("add")) {
                    entry = mapEntry.getValue();
                    entryCode = mapEntry.getKey();
                    break;
                }
            }
        } else {
            entry = plugin.getConfirmationManager().getConfirmation(code);
            entryCode = code;
        }

        // A code owned by another player is reported as invalid and left in place, so its owner
        // can still confirm it.
        if (entry == null || !entry.getPlayerId().equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "Invalid or expired confirmation code.");
            return;
        }

        if (entry.getActionType().equals("add")) {
            // The original content must contain a "/", since parts[1] is read. It splits at the
            // first one, so "Spawn/Spawn point/area" gives keyword "Spawn" and heading "Spawn
            // point/area".
            String[] parts = entry.getOriginalContent().split("/", 2);
            plugin.addKnowledgeEntry(parts[0], parts[1], entry.getAiResponse());
            player.sendMessage(ChatColor.GREEN + "Knowledge entry added successfully!");
        } else if (entry.getActionType().equals("remove")) {
            String removedEntry = plugin.removeKnowledgeEntry(entry.getOriginalContent());
            if (removedEntry != null) {
                player.sendMessage(ChatColor.GREEN + "Knowledge entry removed successfully!");
                player.sendMessage(ChatColor.GRAY + "Removed content: " + removedEntry);
            } else {
                player.sendMessage(ChatColor.RED + "Knowledge entry not found.");
            }
        }
        // An action type other than add or remove does nothing, but its confirmation is still
        // removed.
        if (entryCode != null) {
            plugin.getConfirmationManager().removeConfirmation(entryCode);
        }
    }

    /**
     * Leaves admin mode without the activation code. It shares its on/off switch with /ai admin.
     */
    private void handleDisableCommand(Player player) {
        if (!plugin.isAdminDisableCommandEnabled()) {
            player.sendMessage(ChatColor.RED + "This command is currently disabled.");
            return;
        }
        if (plugin.getAdminModePlayers().containsKey(player.getUniqueId())) {
            plugin.getAdminModePlayers().remove(player.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Admin mode disabled.");
        } else {
            player.sendMessage(ChatColor.YELLOW + "Admin mode is not enabled.");
        }
    }

    private void handleReloadCommand(Player player, String[] args) {
        if (!plugin.isReloadCommandEnabled()) {
            player.sendMessage(ChatColor.RED + "This command is currently disabled.");
            return;
        }

        if (!plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false)) {
            player.sendMessage(plugin.getPermissionDeniedMessage());
            return;
        }

        // Bukkit's reloadConfig re-reads the config file from disk first, so the plugin's
        // loadConfig then reads the new values.
        if (args.length == 1) {
            plugin.reloadConfig();
            plugin.loadConfig();
            player.sendMessage(ChatColor.GREEN + "NSR-AI main configuration reloaded.");
        } else if (args.length == 2) {
            String subCommand = args[1].toLowerCase();
            if (subCommand.equals("f") || subCommand.equals("features")) {
                plugin.reloadFeaturesConfig();
                player.sendMessage(ChatColor.GREEN + "NSR-AI features configuration reloaded.");
            } else if (subCommand.equals("nsr-ai")) {
                plugin.reloadNSR_AIPlugin();
                player.sendMessage(ChatColor.GREEN + "NSR-AI plugin (configs and knowledge base) reloaded.");
            } else if (subCommand.equals("k") || subCommand.equals("knowledge")) {
                plugin.reloadKnowledgeBase();
                player.sendMessage(ChatColor.GREEN + "NSR-AI knowledge base reloaded.");
            } else if (subCommand.equals("c") || subCommand.equals("config")) {
                plugin.reloadConfig();
                plugin.loadConfig();
                player.sendMessage(ChatColor.GREEN + "NSR-AI main configuration reloaded.");
            }
        } else {
            player.sendMessage(ChatColor.RED + "Usage: /ai reload [f|features|nsr-ai|k|knowledge|c|config]");
        }
    }

    /**
     * The action is checked before its feature switch, so a disabled action still gets the usage
     * line if it is misspelled. clear wipes only this player's conversation history.
     */
    private void handleCacheCommand(Player player, String[] args) {
        if (args.length < 2 || (!args[1].equalsIgnoreCase("clear") && !args[1].equalsIgnoreCase("refresh"))) {
            player.sendMessage(ChatColor.RED + "Usage: /ai cache <clear|refresh>");
            return;
        }

        String action = args[1].toLowerCase();
        if (action.equals("clear")) {
            if (!plugin.isCacheClearEnabled()) {
                player.sendMessage(ChatColor.RED + "The /ai cache clear command is currently disabled.");
                return;
            }
            plugin.getConversationManager().clearHistory(player.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Your session has been cleared. A new session will begin with your next message.");
        } else if (action.equals("refresh")) {
            if (!plugin.isCacheRefreshEnabled()) {
                player.sendMessage(ChatColor.RED + "The /ai cache refresh command is currently disabled.");
                return;
            }
            plugin.reloadPlayerSession(player);
        }
    }

    /**
     * Same layout as cache. Both actions hand the session to the plugin, which summarizes it
     * before clearing or refreshing.
     */
    private void handleMemoryCommand(Player player, String[] args) {
        if (args.length < 2 || (!args[1].equalsIgnoreCase("clear") && !args[1].equalsIgnoreCase("refresh"))) {
            player.sendMessage(ChatColor.RED + "Usage: /ai memory <clear|refresh>");
            return;
        }

        String action = args[1].toLowerCase();
        if (action.equals("clear")) {
            if (!plugin.isMemoryClearEnabled()) {
                player.sendMessage(ChatColor.RED + "The /ai memory clear command is currently disabled.");
                return;
            }
            plugin.summarizeAndClearSession(player);
        } else if (action.equals("refresh")) {
            if (!plugin.isMemoryRefreshEnabled()) {
                player.sendMessage(ChatColor.RED + "The /ai memory refresh command is currently disabled.");
                return;
            }
            plugin.summarizeAndRefreshSession(player);
        }
    }

    private void handleDefaultCommand(Player player, String[] args) {
        handleHelpCommand(player);
    }

    /**
     * "/ai chat save|resume|delete <name> [checkpoint]" and "/ai chat list", kept by SaveChatManager.
     */
    private void handleChatCommand(Player player, String[] args) {
        // list works with any number of extra words. Every other action needs a chat name in
        // args[2].
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (action.equals("list")) {
            Map<String, List<SavedChatEntry>> chats = plugin.getSaveChatManager().getSavedChats(player.getUniqueId());
            player.sendMessage(ChatColor.AQUA + "--- Saved Chats ---");
            if (chats.isEmpty()) player.sendMessage(ChatColor.GRAY + "You have no saved chats.");
            // Tombstones are excluded by reference comparison, so only that exact shared object is
            // skipped. For example, three versions with one tombstone show "2 checkpoints".
            chats.forEach((name, versions) -> player.sendMessage(ChatColor.YELLOW + name + ChatColor.GRAY + " (" + versions.stream().filter(v -> v != SaveChatManager.DELETED_TOMBSTONE).count() + " checkpoints)"));
            return;
        }
        if (args.length < 3 || !List.of("save", "resume", "delete").contains(action)) {
            player.sendMessage(ChatColor.RED + "Usage: /ai chat <save|list|resume|delete> <chat-name> [checkpoint]");
            return;
        }
        Integer checkpoint = null;
        // The checkpoint is parsed before the switch, so a non-numeric fourth word stops even
        // save, which does not pass it on.
        if (args.length > 3) {
            try {
                checkpoint = Integer.parseInt(args[3]);
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "The checkpoint must be a number.");
                return;
            }
        }
        switch (action) {
            case "save":
                plugin.getSaveChatManager().saveCurrentChat(player, args[2]);
                break;
            case "resume":
                plugin.getSaveChatManager().loadChat(player, args[2], checkpoint);
                break;
            // Only save, resume and delete pass the check above, so this default handles only
            // delete.
            default:
                plugin.getSaveChatManager().deleteChat(player, args[2], checkpoint);
                break;
        }
    }

    /**
     * Builds the whole help text as one string with newlines. Sections are included according to
     * the plugin's feature switches and whether the player is in admin mode.
     */
    private void handleHelpCommand(Player player) {
        boolean isAdmin = plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false);
        StringBuilder helpMessage = new StringBuilder();

        helpMessage.append(ChatColor.AQUA).append("--- NSR-AI Commands ---").append("\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai <message>").append(ChatColor.GRAY).append(" - Engage in a conversation with the AI. The AI will respond based on its knowledge and context.\n");

        if (plugin.isDataCommandEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai data <query>").append(ChatColor.GRAY).append(" - Query the AI's knowledge base for information. Get instant answers on various topics.\n");
            if (isAdmin) {
                helpMessage.append(ChatColor.YELLOW).append("/ai data all").append(ChatColor.GRAY).append(" - View all entries currently stored in the AI's knowledge base. Requires admin mode.\n");
            }
        }
        // The /ai admin line is shown only to players who are already in admin mode.
        if (isAdmin && plugin.isAdminDisableCommandEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai admin <code>").append(ChatColor.GRAY).append(" - Toggle administrator mode for advanced plugin management. Requires a valid activation code.\n");
        }
        if (isAdmin && plugin.isAdminDisableCommandEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai disable").append(ChatColor.GRAY).append(" - Disable your current admin mode session. Only available when admin mode is active.\n");
        }
        if (plugin.isVersionCommandEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai version (or /ai v)").append(ChatColor.GRAY).append(" - Display the current plugin version and check for available updates.\n");
            helpMessage.append(ChatColor.YELLOW).append("/ai version security (or /ai v s)").append(ChatColor.GRAY).append(" - Show the version of the security library used by the plugin.\n");
            helpMessage.append(ChatColor.YELLOW).append("/ai version bug (or /ai v b)").append(ChatColor.GRAY).append(" - Display the current internal bug fix version of the plugin.\n");
        }

        if (isAdmin) {
            if (plugin.isAddConfirmCommandEnabled()) {
                helpMessage.append(ChatColor.YELLOW).append("/ai add <keyword>, <message_content>").append(ChatColor.GRAY).append(" - Add new knowledge entries to the AI's database. Requires confirmation.\n");
            } else {
                helpMessage.append(ChatColor.YELLOW).append("/ai add <keyword>, <message_content>").append(ChatColor.GRAY).append(" - Add new knowledge entries to the AI's database. No confirmation needed.\n");
            }
        }

        if (isAdmin) {
            if (plugin.isRemoveConfirmCommandEnabled()) {
                helpMessage.append(ChatColor.YELLOW).append("/ai remove <keyword>").append(ChatColor.GRAY).append(" - Remove existing knowledge entries from the AI's database. Requires confirmation.\n");
            } else {
                helpMessage.append(ChatColor.YELLOW).append("/ai remove <keyword>").append(ChatColor.GRAY).append(" - Remove existing knowledge entries from the AI's database. No confirmation needed.\n");
            }
        }
        helpMessage.append(ChatColor.YELLOW).append("/ai confirm <code>").append(ChatColor.GRAY).append(" - Confirm a pending action, such as adding or removing knowledge entries.\n");

        if (isAdmin && plugin.isReloadCommandEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai reload [f|features|nsr-ai|k|knowledge|c|config]").append(ChatColor.GRAY).append(" - Reload plugin configurations (main, features, knowledge base) without restarting the server.\n");
        }
        // shop is not in onCommand's switch, so it is handled only if an addon returns a result.
        // Otherwise it goes to the AI as conversation text.
        helpMessage.append(ChatColor.YELLOW).append("/ai shop <item_name>").append(ChatColor.GRAY).append(" - Search for prices of items in the server's economy shop.\n");

        if (isAdmin && plugin.isCacheClearEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai cache clear").append(ChatColor.GRAY).append(" - Clear your current AI conversation cache, starting a new session.\n");
        }
        if (isAdmin && plugin.isCacheRefreshEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai cache refresh").append(ChatColor.GRAY).append(" - Refresh your conversation cache from logs, restoring previous context.\n");
        }
        if (isAdmin && plugin.isMemoryClearEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai memory clear").append(ChatColor.GRAY).append(" - Summarize and clear your AI conversation memory, freeing up resources.\n");
        }
        if (isAdmin && plugin.isMemoryRefreshEnabled()) {
            helpMessage.append(ChatColor.YELLOW).append("/ai memory refresh").append(ChatColor.GRAY).append(" - Summarize and refresh your AI conversation memory from logs.\n");
        }

        helpMessage.append(ChatColor.AQUA).append("--- API Key Management ---").append("\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey").append(ChatColor.GRAY).append(" - Manage your personal API keys for AI services. Shows key management options.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey store <projectId>").append(ChatColor.GRAY).append(" - Convert your active session key into a permanent stored key with a project ID.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey fallback global <true|false>").append(ChatColor.GRAY).append(" - Enable or disable global API key fallback if your personal key fails.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey info [all|key-id]").append(ChatColor.GRAY).append(" - View detailed information and statistics for your API keys.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey model <key-id> <new-model>").append(ChatColor.GRAY).append(" - Change the AI model used by a specific API key.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey list").append(ChatColor.GRAY).append(" - List all your stored and session-based API keys.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey clear [all|key-id]").append(ChatColor.GRAY).append(" - Delete specific or all API keys from your account.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey timer <key-id> remove").append(ChatColor.GRAY).append(" - Manually clear the overloaded status of an API key.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai apikey msg save <true|false>").append(ChatColor.GRAY).append(" - Control whether your AI chat history is saved to plugin logs.\n");

        helpMessage.append(ChatColor.AQUA).append("--- Pet Commands ---").append("\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet").append(ChatColor.GRAY).append(" - View details about your active pet. If no pet is active, shows general pet commands.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet tame").append(ChatColor.GRAY).append(" - Tame a new pet. (Usage may vary based on pet type and configuration.)\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet inv").append(ChatColor.GRAY).append(" - Access your pet's inventory.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet info").append(ChatColor.GRAY).append(" - Display detailed information about your pet, including stats and mood.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet share <pet_name> [allow] [relationship]").append(ChatColor.GRAY).append(" - Generate a shareable link for your pet, allowing others to interact with it.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet removefriend <player_name> <pet_name>").append(ChatColor.GRAY).append(" - Remove a friend's access to your pet.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet relation <pet_name> <player_name> <new_relationship>").append(ChatColor.GRAY).append(" - Change a friend's relationship status with your pet.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet link list").append(ChatColor.GRAY).append(" - List your pets that are shared with other players.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet linked list").append(ChatColor.GRAY).append(" - List pets owned by other players that you are linked with.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet unlink <pet_name>").append(ChatColor.GRAY).append(" - Remove your link to another player's pet.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet nickname <new_nickname>").append(ChatColor.GRAY).append(" - Set a new nickname for your pet.\n");
        helpMessage.append(ChatColor.YELLOW).append("/ai pet inv allow <pet_name> <player_name>").append(ChatColor.GRAY).append(" - Grant another player access to your pet's inventory.\n");

        // The privacy section depends on an addon with this exact name being loaded. Like shop,
        // the privacy commands reach a handler only through the addon loop in onCommand.
        boolean isAdvancedPlayerStatsAddonLoaded = false;
        if (plugin.getAddonManager() != null) {
            for (AIAddon addon : plugin.getAddonManager().getAddons()) {
                if (addon.getName().equals("NSR-AI-Advanced-Player-Stats")) {
                    isAdvancedPlayerStatsAddonLoaded = true;
                    break;
                }
            }
        }
        if (isAdvancedPlayerStatsAddonLoaded) {
            helpMessage.append(ChatColor.AQUA).append("--- Privacy Commands ---").append("\n");
            if (isAdmin) {
                helpMessage.append(ChatColor.YELLOW).append("/ai privacy <player> <feature> [on|off]").append(ChatColor.GRAY).append(" - Manage privacy settings for a specific player and feature. Requires admin mode.\n");
            } else {
                helpMessage.append(ChatColor.YELLOW).append("/ai privacy <feature> [on|off]").append(ChatColor.GRAY).append(" - Manage your own privacy settings for a specific feature.\n");
            }
        }

        helpMessage.append(ChatColor.AQUA).append("-------------------------\n");
        helpMessage.append(ChatColor.GRAY).append("Note: Some commands may not be present, misconfigured, or have incorrect descriptions based on server settings.\n");
        player.sendMessage(helpMessage.toString());
    }

    /**
     * Suggestions depend on how many words are typed. Each list is filtered by a prefix match
     * against the lowercased word, and the method never returns null.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }

        Player player = (Player) sender;

        if (args.length == 1) {
            List<String> subcommands = Arrays.asList(
                    "admin", "admincode", "cache", "memory", "version", "data",
                    "add", "remove", "reload", "confirm", "disable", "help", "pet", "apikey"
            );
            return subcommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Every pet completion returns from inside this block, with an empty list at the end. Pet
        // input therefore never reaches the apikey and other branches below.
        if (args.length >= 2 && args[0].equalsIgnoreCase("pet")) {
            List<String> petSubCommands = Arrays.asList("tame", "inv", "info", "share", "removefriend", "relation", "link", "linked", "unlink", "nickname");
            if (args.length == 2) {
                return petSubCommands.stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }

            if (args[1].equalsIgnoreCase("share")) {
                if (args.length == 3) { // /ai pet share <pet_name>
                    return getOwnedPetNames(player).stream()
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 4) { // /ai pet share <pet_name> allow
                    List<String> suggestions = new ArrayList<>();
                    suggestions.add("allow");
                    return suggestions.stream()
                            .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
                }
            } else if (args[1].equalsIgnoreCase("info")) {
                if (args.length == 3) {
                    return getRelevantPetNames(player).stream()
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                }
            } else if (args[1].equalsIgnoreCase("removefriend")) {
                if (args.length == 3) { // /ai pet removefriend <player_name>
                    List<String> friendNames = new ArrayList<>();
                    Map<String, Pet> ownedPets = plugin.getPetManager().getLoadedPets().get(player.getUniqueId());
                    if (ownedPets != null) {
                        for (Pet pet : ownedPets.values()) {
                            for (UUID friendUuid : pet.getPetFriends().keySet()) {
                                friendNames.add(Bukkit.getOfflinePlayer(friendUuid).getName());
                            }
                        }
                    }
                    // A player who is friends with several pets appears once per pet, so
                    // duplicates are removed. Names Bukkit cannot resolve come back null and are
                    // dropped.
                    return friendNames.stream()
                            .distinct()
                            .filter(name -> name != null && name.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 4) { // /ai pet removefriend <player_name> <pet_name>
                    return getOwnedPetNames(player).stream()
                            .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
                }
            } else if (args[1].equalsIgnoreCase("relation")) {
                if (args.length == 3) { // /ai pet relation <pet_name>
                    return getOwnedPetNames(player).stream()
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 4) { // /ai pet relation <pet_name> <player_name>
                    String petName = args[2];
                    Pet pet = plugin.getPetManager().getPet(player, petName);
                    if (pet != null) {
                        return pet.getPetFriends().keySet().stream()
                                .map(uuid -> Bukkit.getOfflinePlayer(uuid).getName())
                                .filter(name -> name != null && name.toLowerCase().startsWith(args[3].toLowerCase()))
                                .collect(Collectors.toList());
                    }
                }
            } else if (args[1].equalsIgnoreCase("link") || args[1].equalsIgnoreCase("linked")) {
                if (args.length == 3) { // /ai pet link list | /ai pet linked list
                    return Arrays.asList("list").stream()
                            .filter(s -> s.startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                }
            } else if (args[1].equalsIgnoreCase("unlink")) {
                if (args.length == 3) { // /ai pet unlink <pet_name>
                    return getRelevantPetNames(player).stream()
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                }
            } else if (args[1].equalsIgnoreCase("inv")) {
                if (args.length == 3) {
                    List<String> suggestions = new ArrayList<>();
                    suggestions.add("allow");
                    suggestions.add("disallow");
                    suggestions.addAll(getRelevantPetNames(player));
                    return suggestions.stream()
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 4 && (args[2].equalsIgnoreCase("allow") || args[2].equalsIgnoreCase("disallow"))) {
                    // Offers only pets the caller owns and has loaded, matching the pets that the
                    // allow and disallow handlers accept.
                    return plugin.getPetManager().getLoadedPets().getOrDefault(player.getUniqueId(), new HashMap<>()).values().stream()
                            .map(Pet::getPetName)
                            .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args.length == 5 && (args[2].equalsIgnoreCase("allow") || args[2].equalsIgnoreCase("disallow"))) {
                    // Only online players are offered, since both inv handlers reject players who
                    // are offline.
                    return Bukkit.getOnlinePlayers().stream()
                            .map(OfflinePlayer::getName)
                            .filter(s -> s.toLowerCase().startsWith(args[4].toLowerCase()))
                            .collect(Collectors.toList());
                }
            }
            return new ArrayList<>();
        }

        if (args.length == 2 && !args[0].equalsIgnoreCase("pet")) {
            if (args[0].equalsIgnoreCase("apikey")) {
                // The second word after apikey is completed from this fixed list of key actions.
                List<String> subcommands = new ArrayList<>(Arrays.asList("store", "info", "model", "list", "clear", "fallback", "timer", "msg"));

                return subcommands.stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("cache")) {
                return Arrays.asList("clear", "refresh").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("memory")) {
                return Arrays.asList("clear", "refresh").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("reload")) {
                return Arrays.asList("f", "features", "nsr-ai", "k", "knowledge", "c", "config").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("version") || args[0].equalsIgnoreCase("v")) {
                return Arrays.asList("security", "s", "bug", "b").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("apikey")) {
                if (args[1].equalsIgnoreCase("store")) {
                    // Offers the IDs of the player's session keys only, dropping stored keys.
                    return plugin.getPlayerApiKeyManager().getAllKeys(player).stream()
                            .filter(key -> key.getStorageMode() == PlayerApiKeyManager.ApiKey.StorageMode.SESSION)
                            .map(PlayerApiKeyManager.ApiKey::getKeyId)
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[1].equalsIgnoreCase("info") || args[1].equalsIgnoreCase("clear") || args[1].equalsIgnoreCase("timer")) {
                    // Key IDs plus "all", filtered by prefix, in the order returned by getAllKeys,
                    // with "all" last.
                    List<String> suggestions = plugin.getPlayerApiKeyManager().getAllKeys(player).stream()
                            .map(PlayerApiKeyManager.ApiKey::getKeyId)
                            .collect(Collectors.toList());
                    suggestions.add("all");
                    return suggestions.stream()
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[1].equalsIgnoreCase("model")) {
                    return plugin.getPlayerApiKeyManager().getAllKeys(player).stream()
                            .map(PlayerApiKeyManager.ApiKey::getKeyId)
                            .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[1].equalsIgnoreCase("msg")) {
                    return Arrays.asList("save").stream()
                            .filter(s -> s.startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[1].equalsIgnoreCase("fallback")) {
                    return Arrays.asList("global").stream()
                            .filter(s -> s.startsWith(args[2].toLowerCase()))
                            .collect(Collectors.toList());
                }
            }
        } else if (args.length == 4) {
            if (args[0].equalsIgnoreCase("apikey")) {
                if (args[1].equalsIgnoreCase("fallback") && args[2].equalsIgnoreCase("global")) {
                    return Arrays.asList("true", "false").stream()
                            .filter(s -> s.startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[1].equalsIgnoreCase("timer")) {
                    return Arrays.asList("remove").stream()
                            .filter(s -> s.startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
                } else if (args[1].equalsIgnoreCase("msg") && args[2].equalsIgnoreCase("save")) {
                    return Arrays.asList("true", "false").stream()
                            .filter(s -> s.startsWith(args[3].toLowerCase()))
                            .collect(Collectors.toList());
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Only pets loaded in the pet manager for this player are included. A player with none gets an
     * empty list instead of null through getOrDefault.
     */
    private List<String> getOwnedPetNames(Player player) {
        return plugin.getPetManager().getLoadedPets().getOrDefault(player.getUniqueId(), new HashMap<>()).values().stream()
                .map(Pet::getPetName)
                .collect(Collectors.toList());
    }

    /**
     * Scans every owner's loaded pets and collects those whose friend map contains the player. The
     * same name can appear more than once if different owners use it.
     */
    private List<String> getLinkedPetNames(Player player) {
        List<String> petNames = new ArrayList<>();
        for (Map<String, Pet> ownerPetsMap : plugin.getPetManager().getLoadedPets().values()) {
            for (Pet pet : ownerPetsMap.values()) {
                if (pet.getPetFriends().containsKey(player.getUniqueId())) {
                    petNames.add(pet.getPetName());
                }
            }
        }
        return petNames;
    }

    /**
     * Owned names come first, then linked names. distinct keeps the first occurrence, so a linked
     * pet with the same name as an owned one is listed once.
     */
    private List<String> getRelevantPetNames(Player player) {
        List<String> petNames = new ArrayList<>();
        petNames.addAll(getOwnedPetNames(player));
        petNames.addAll(getLinkedPetNames(player));
        return petNames.stream().distinct().collect(Collectors.toList());
    }
}
