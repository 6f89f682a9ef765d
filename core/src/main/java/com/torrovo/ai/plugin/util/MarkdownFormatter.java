/*
 * Turns Markdown in AI replies into Minecraft & color codes. Each styled span ends with &r
 * followed by the AI chat color, so the text after it goes back to the normal reply color; &b is
 * used when no color is given.
 */
package com.torrovo.ai.plugin.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownFormatter {

    /**
     * Matches a fenced block with an optional language tag after the opening backticks; group 1 is
     * the body without its trailing newline.
     */
    private static final Pattern CODE_BLOCK_PATTERN = Pattern.compile("(?s)```(?:[a-zA-Z0-9_-]+)?\\n(.*?)\\n?```");

    public static String format(String text, String aiChatColor) {
        if (text == null) return null;

        if (aiChatColor == null || aiChatColor.isEmpty()) {
            aiChatColor = "&b";
        }

        String formatted = text;

        formatted = formatted.replaceAll("(?m)^### (.*)$", "&a&l$1&r" + aiChatColor);
        formatted = formatted.replaceAll("(?m)^## (.*)$", "&a&l$1&r" + aiChatColor);
        formatted = formatted.replaceAll("(?m)^# (.*)$", "&a&l$1&r" + aiChatColor);

        // Fenced blocks are handled before inline code so their backticks are not read as inline
        // spans; each line of the body gets its own gray italic codes.
        Matcher codeBlockMatcher = CODE_BLOCK_PATTERN.matcher(formatted);
        StringBuilder sb = new StringBuilder();
        while (codeBlockMatcher.find()) {
            String code = codeBlockMatcher.group(1);
            String formattedBlock = "\n&8&m----------------------------------------&r\n&7&o" +
                    code.replace("\n", "\n&7&o") +
                    "\n&8&m----------------------------------------&r\n" + aiChatColor;
            // quoteReplacement stops $ and \ in the code from being read as group references.
            codeBlockMatcher.appendReplacement(sb, Matcher.quoteReplacement(formattedBlock));
        }
        codeBlockMatcher.appendTail(sb);
        formatted = sb.toString();

        formatted = formatted.replaceAll("`([^`]+)`", "&7&o$1&r" + aiChatColor);
        // Bold is handled before single-star italics so that ** is not taken as two italic
        // markers.
        formatted = formatted.replaceAll("\\*\\*(.+?)\\*\\*", "&l$1&r" + aiChatColor);
        formatted = formatted.replaceAll("__(.+?)__", "&l$1&r" + aiChatColor);
        // A star followed by a space (a list bullet) opens no italics.
        formatted = formatted.replaceAll("\\*(?!\\s)(.+?)\\*", "&o$1&r" + aiChatColor);
        // An underscore next to a word character opens nothing, so a name like my_var_name is left
        // as it is.
        formatted = formatted.replaceAll("(?<![\\w])_(.+?)_(?![\\w])", "&o$1&r" + aiChatColor);
        formatted = formatted.replaceAll("~~([^~]+)~~", "&m$1&r" + aiChatColor);
        formatted = formatted.replaceAll("(?m)^[\\-*+]\\s+", "&e\ufffd &f"); // list bullet points

        return formatted;
    }
}
