/*
 * Builds clickable chat lines for a conversation with the AI: the player's own message, the reply,
 * a menu of regeneration styles, a waiting status, and the notice shown when a reply is stopped.
 * Two button builders produce bold, colored components with optional hover and click actions, and
 * the send methods attach them after the message text. The [Regenerate] and [Stop] buttons carry
 * command strings that include a UUID, so a click runs a command naming that message or
 * conversation, while [Edit] only fills the chat box. A wait is shown by calling
 * sendThinkingMessage with frame index 0 first, which posts the [Stop] line once. Higher indexes
 * then only cycle the action bar text, until sendCancelledMessage or clearMessage blanks it.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.entity.Player;

public class InteractiveMessageManager {

    /**
     * Source of the color translation and of the prefix and chat-color settings, read anew on
     * every send rather than cached here.
     */
    private final NSRAIPlugin plugin;
    /**
     * Four status texts written with & color codes, shown one after another; colorize runs only
     * when a frame is sent. The index wraps with modulo, so the list length sets the length of the
     * cycle.
     */
    private final List<String> thinkingFrames = Arrays.asList("&7◐ Thinking...", "&7◓ Processing...", "&7◑ Preparing...", "&7◒ Analyzing...");

    public InteractiveMessageManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Click and hover are both optional: a null command or null hover text leaves that event off,
     * which gives plain bold colored text.
     */
    public TextComponent createButton(String text, String command, String hoverText, ChatColor color, ClickEvent.Action action) {
        TextComponent button = new TextComponent(text);
        button.setColor(color);
        button.setBold(true);
        if (command != null) {
            button.setClickEvent(new ClickEvent(action, command));
        }
        if (hoverText != null) {
            button.setHoverEvent(new HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hoverText)}));
        }
        return button;
    }

    /**
     * Renders as [text] with only the brackets bold. Click and hover are set on the empty parent,
     * which its three children inherit, so clicking a bracket or the label triggers the same
     * action.
     */
    public TextComponent createStyledButton(String text, String command, String hoverText, ChatColor color, ClickEvent.Action action) {
        TextComponent mainComponent = new TextComponent("");
        
        TextComponent openBracket = new TextComponent("[");
        openBracket.setColor(color);
        openBracket.setBold(true);

        TextComponent buttonText = new TextComponent(text);
        buttonText.setColor(color);
        buttonText.setBold(false);

        TextComponent closeBracket = new TextComponent("]");
        closeBracket.setColor(color);
        closeBracket.setBold(true);

        mainComponent.addExtra(openBracket);
        mainComponent.addExtra(buttonText);
        mainComponent.addExtra(closeBracket);

        if (command != null) {
            mainComponent.setClickEvent(new ClickEvent(action, command));
        }
        if (hoverText != null) {
            mainComponent.setHoverEvent(new HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hoverText)}));
        }

        return mainComponent;
    }

    public void sendUserMessage(Player player, String message, UUID messageId) {
        // The trailing space separates the prefix from the message; the player name is put in
        // before colorize runs.
        TextComponent userPrefix = new TextComponent(plugin.colorize(plugin.getUserPrefix().replace("%player_name%", player.getName()) + " "));
        TextComponent messageComponent = new TextComponent(plugin.colorize(plugin.getUserChatColor() + message));

        // SUGGEST_COMMAND only places the command in the player's chat input for editing, and
        // nothing runs until they send it; for example, message hello suggests "/ai hello".
        String commandToSuggest = "/ai " + message;
        TextComponent editButton = createButton("[Edit]", commandToSuggest, "Click to edit your message", ChatColor.YELLOW, ClickEvent.Action.SUGGEST_COMMAND);

        player.spigot().sendMessage(new BaseComponent[]{userPrefix, messageComponent, new TextComponent(" "), editButton});
    }

    public void sendAiResponseMessage(Player player, String message, UUID messageId, String originalUserMessage) {
        TextComponent aiPrefix = new TextComponent(plugin.colorize(plugin.getAiPrefix() + " "));
        TextComponent messageComponent = new TextComponent(plugin.colorize(plugin.getAiChatColor() + message));

        // Edit reuses the user's original prompt rather than the AI text, so the player can resend
        // or change what they asked.
        String commandToSuggest = "/ai " + originalUserMessage;
        TextComponent editButton = createButton("[Edit]", commandToSuggest, "Click to re-use your original message", ChatColor.YELLOW, ClickEvent.Action.SUGGEST_COMMAND);
        
        // RUN_COMMAND makes the player send this command at once on click; messageId must be
        // non-null here because toString is called on it.
        String regenerateCommand = "/nsr-ai-hidden-regenerate " + messageId.toString();
        TextComponent regenerateButton = createButton("[Regenerate]", regenerateCommand, "Click to regenerate the AI's response", ChatColor.GOLD, ClickEvent.Action.RUN_COMMAND);

        player.spigot().sendMessage(new BaseComponent[]{aiPrefix, messageComponent, new TextComponent(" "), editButton, new TextComponent(" "), regenerateButton});
    }
    
    /**
     * The modes of HelpCommand's [Regenerate] menu, each a button that runs the hidden command
     * with the mode's word.
     */
    public void sendRegenerateMenu(Player player, UUID messageId) {
        // Sent as one chat line: the prefix label followed by five buttons, each preceded by a
        // space.
        TextComponent menu = new TextComponent(plugin.colorize(plugin.getAiPrefix() + " Regenerate as:"));
        // Each pair is {label shown, word appended to the command}; for example, the second pair
        // yields "/nsr-ai-hidden-regenerate <uuid> simple" labelled Simple/Direct.
        String[][] modes = {{"More Details", "details"}, {"Simple/Direct", "simple"}, {"Default", "default"}, {"Creative", "creative"}, {"Concise", "concise"}};
        for (String[] mode : modes) {
            menu.addExtra(" ");
            menu.addExtra(createStyledButton(mode[0], "/nsr-ai-hidden-regenerate " + messageId + " " + mode[1], "Click to regenerate: " + mode[0], ChatColor.GOLD, ClickEvent.Action.RUN_COMMAND));
        }
        player.spigot().sendMessage(menu);
    }

    public void sendThinkingMessage(Player player, UUID conversationId, int frameIndex) {
        // Modulo cycles the four frames: index 5 gives 5 % 4 = 1, the Processing frame. A negative
        // index leaves a negative remainder, which get rejects, so indexes must be zero or above.
        String frame = thinkingFrames.get(frameIndex % thinkingFrames.size());
        
        // Only the first frame posts the chat line with [Stop], so repeated calls do not flood
        // chat; later frames only replace the action bar.
        if (frameIndex == 0) {
            TextComponent aiPrefix = new TextComponent(plugin.colorize(plugin.getAiPrefix() + " "));
            TextComponent statusText = new TextComponent(plugin.colorize("&7Thinking... "));
            TextComponent stopButton = createButton("[Stop]", "/nsr-ai-hidden-cancel " + conversationId, "Click to stop the AI", ChatColor.RED, ClickEvent.Action.RUN_COMMAND);
            player.spigot().sendMessage(new BaseComponent[]{aiPrefix, statusText, stopButton});
        }
        
        TextComponent actionText = new TextComponent(plugin.colorize(frame));
        // The action bar holds one message at a time, so each call overwrites the previous frame
        // and the text appears to animate.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, actionText);
    }
    
    public void sendCancelledMessage(Player player) {
        TextComponent aiPrefix = new TextComponent(plugin.colorize(plugin.getAiPrefix() + " "));
        TextComponent cancelledText = new TextComponent(ChatColor.RED + "AI response stopped.");
        player.spigot().sendMessage(new BaseComponent[]{aiPrefix, cancelledText});
        // Empty action bar text overwrites the last thinking frame left by sendThinkingMessage.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
    }
    
     public void clearMessage(Player player) {
        // Sends an empty component to chat and another to the action bar; the second removes any
        // thinking frame still showing.
        player.spigot().sendMessage(new TextComponent(""));
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
    }
}
