/*
 * Converts chat text written in a small Markdown subset into styled Android spans. render walks
 * the text line by line and tracks whether it is inside a ``` fence. Fenced lines get a monospace
 * font and a background, # headings get bold enlarged text, and lines starting with "> " get a
 * quote bar in the accent colour. Other lines turn a leading -, * or + into a bullet and pass
 * through inline, which styles backtick code, bold, italic and http(s) links. paragraphs works on
 * its own and shrinks each blank line to a fixed height.
 */
package com.rallefen.android.validation;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatMarkdown {
    /**
     * A heading is one to six # at column 0, then whitespace, then non-empty text. Group 1 gives
     * the level and group 2 the text.
     */
    private static final Pattern BLOCK =
            Pattern.compile("^(#{1,6})\\s+(.+)$");
    /**
     * At each position the alternatives are tried left to right, so **a** matches as bold rather
     * than as an italic *. Links need an http or https URL with no whitespace or ')', with group 2
     * holding the label and group 3 the URL.
     */
    private static final Pattern INLINE =
            Pattern.compile(
                    "(`[^`]+`|\\*\\*[^*]+\\*\\*|__[^_]+__|\\*[^*]+\\*|\\[([^\\]]+)\\]\\((https?://[^\\s)]+)\\))");

    public ChatMarkdown() {}

    public static CharSequence paragraphs(CharSequence source, int gap) {
        SpannableStringBuilder output = new SpannableStringBuilder(source);
        // Starting at 1 keeps i-1 valid. Each second newline in a run gets a span, so a run of
        // three newlines shrinks two lines.
        for (int i = 1; i < output.length(); i++) {
            if (output.charAt(i) != '\n' || output.charAt(i - 1) != '\n') {
                continue;
            }
            // Collapses the blank line between paragraphs to a fixed gap.
            output.setSpan(
                    (LineHeightSpan) (text, start, end, spanStart, lineHeight, fm) -> {
                        // With the ascent at -gap and the descent at 0, the line is exactly gap
                        // pixels tall, whatever the font metrics are.
                        fm.top = fm.ascent = -gap;
                        fm.descent = 0;
                        fm.bottom = 0;
                    },
                    i,
                    i + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return output;
    }

    public static CharSequence render(String text, int accent, int codeBackground) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        // The -1 limit keeps trailing empty strings, so text that ends in a newline still yields a
        // final empty line.
        String[] lines = text.split("\n", -1);
        boolean code = false;
        for (String raw : lines) {
            String clean = raw.stripLeading();
            // Fence lines themselves produce no output. stripLeading lets indented fences count
            // too.
            if (clean.startsWith("```")) {
                code = !code;
                continue;
            }
            int start = output.length();
            if (code) {
                // Code lines keep their indentation, and the newline falls inside the spans, so
                // the background covers the whole line.
                output.append(raw).append('\n');
                span(output, new TypefaceSpan("monospace"), start, output.length());
                span(output, new BackgroundColorSpan(codeBackground), start, output.length());
                continue;
            }
            Matcher heading = BLOCK.matcher(raw);
            boolean quote = raw.startsWith("> ");
            if (heading.matches()) {
                inline(output, heading.group(2), codeBackground);
                span(output, new StyleSpan(Typeface.BOLD), start, output.length());
                // Levels 1 and 2 scale by 1.28 and levels 3 to 6 by 1.12. For example, "## Title"
                // is drawn at 1.28 times the base size.
                span(
                        output,
                        new RelativeSizeSpan(heading.group(1).length() < 3 ? 1.28f : 1.12f),
                        start,
                        output.length());
            } else {
                // Only "> " at column 0 counts as a quote, and that prefix is removed before
                // inline styling.
                if (quote) raw = raw.substring(2);
                // A -, * or + followed by a space, after any indentation, becomes "•  ". For
                // example, "  - item" becomes "•  item".
                inline(output, raw.replaceFirst("^\\s*[-*+] ", "•  "), codeBackground);
                if (quote) {
                    span(output, new QuoteSpan(accent), start, output.length());
                    span(output, new ForegroundColorSpan(accent), start, output.length());
                }
            }
            output.append('\n');
        }
        // Drops the newline appended after the last emitted line. For example, an empty input
        // returns an empty result.
        if (output.length() > 0) output.delete(output.length() - 1, output.length());
        return output;
    }

    public static void inline(
            SpannableStringBuilder output, String source, int codeBackground) {
        Matcher match = INLINE.matcher(source);
        // plain marks where the previous match ended, so the text between matches is copied
        // without styling.
        int plain = 0;
        while (match.find()) {
            output.append(source, plain, match.start());
            String token = match.group();
            int start = output.length();
            if (token.startsWith("`")) {
                output.append(token.substring(1, token.length() - 1));
                span(output, new TypefaceSpan("monospace"), start, output.length());
                span(output, new BackgroundColorSpan(codeBackground), start, output.length());
            } else if (token.startsWith("[")) {
                // Only the label is shown. The URL is carried in the URLSpan.
                output.append(match.group(2));
                span(output, new URLSpan(match.group(3)), start, output.length());
            } else {
                // ** and __ make bold text and a single * makes italic text. A lone _ is not in
                // the pattern, so _x_ stays plain.
                int width = token.startsWith("**") || token.startsWith("__") ? 2 : 1;
                output.append(token.substring(width, token.length() - width));
                int style = width == 2 ? Typeface.BOLD : Typeface.ITALIC;
                span(output, new StyleSpan(style), start, output.length());
            }
            plain = match.end();
        }
        output.append(source, plain, source.length());
    }

    public static void span(
            SpannableStringBuilder output, Object object, int start, int end) {
        // SpannableStringBuilder rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans. An empty
        // range can occur here, for example on a bare "> " line.
        if (end > start) {
            output.setSpan(object, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
