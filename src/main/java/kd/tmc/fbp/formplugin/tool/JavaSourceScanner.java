package kd.tmc.fbp.formplugin.tool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Splits Java source into words, string literals and single-character symbols, leaving out
 * comments, white space and character literals. Each string literal knows the call whose argument
 * list directly holds it, its argument index there, and whether it sits inside a log call.
 */
final class JavaSourceScanner {

    static final char STRING = 's';
    static final char WORD = 'w';
    static final char SYMBOL = 'p';

    static final class Token {
        final char kind;
        /** A word or symbol as written; a string literal's text between the quotes, escapes kept. */
        final String text;
        /** Offsets in the source, the quotes included, and the 1-based line of the start. */
        final int start;
        final int end;
        final int line;
        String call;
        int arg;
        boolean inLog;

        Token(char kind, String text, int start, int end, int line) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
            this.line = line;
        }

        boolean is(char kind, String text) {
            return this.kind == kind && this.text.equals(text);
        }

        /** The first argument of a ResManager.loadKDString or loadResFormat call. */
        boolean isResText() {
            return arg == 0 && ("loadKDString".equals(call) || "loadResFormat".equals(call));
        }

        boolean hasChinese() {
            return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        }
    }

    /** An open bracket: the call it starts (null for none), the argument count so far, log or not. */
    private static final class Frame {
        String call;
        int arg;
        boolean log;
    }

    private JavaSourceScanner() {
    }

    static List<Token> scan(String src) {
        List<Token> tokens = new ArrayList<>();
        Deque<Frame> frames = new ArrayDeque<>();
        int line = 1;
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            int start = i;
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (src.startsWith("//", i)) {
                while (i < n && src.charAt(i) != '\n') {
                    i++;
                }
            } else if (src.startsWith("/*", i)) {
                int close = src.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
                line += countLines(src, start, i);
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < n && src.charAt(i) != c && src.charAt(i) != '\n') {
                    i += src.charAt(i) == '\\' ? 2 : 1;
                }
                int textEnd = i;
                if (i < n && src.charAt(i) == c) {
                    i++;
                }
                if (c == '"') {
                    Token token = new Token(STRING, src.substring(start + 1, textEnd), start, i, line);
                    Frame top = frames.peek();
                    if (top != null) {
                        token.call = top.call;
                        token.arg = top.arg;
                        token.inLog = top.log;
                    }
                    tokens.add(token);
                }
            } else if (Character.isJavaIdentifierPart(c)) {
                while (i < n && Character.isJavaIdentifierPart(src.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(WORD, src.substring(start, i), start, i, line));
            } else {
                i++;
                Token token = new Token(SYMBOL, String.valueOf(c), start, i, line);
                if (c == '(' || c == '[' || c == '{') {
                    frames.push(open(tokens, c, frames.peek()));
                } else if ((c == ')' || c == ']' || c == '}') && !frames.isEmpty()) {
                    frames.pop();
                } else if (c == ',' && !frames.isEmpty()) {
                    frames.peek().arg++;
                }
                tokens.add(token);
            }
        }
        return tokens;
    }

    /** A '(' right after a word starts that call; a call of info/error/... on log or logger is a log call. */
    private static Frame open(List<Token> tokens, char c, Frame outer) {
        Frame frame = new Frame();
        int last = tokens.size() - 1;
        if (c == '(' && last >= 0 && tokens.get(last).kind == WORD) {
            frame.call = tokens.get(last).text;
            frame.log = last >= 2 && tokens.get(last - 1).is(SYMBOL, ".")
                    && tokens.get(last - 2).text.toLowerCase().matches("log|logger")
                    && frame.call.matches("trace|debug|info|warn|error");
        }
        frame.log |= outer != null && outer.log;
        return frame;
    }

    private static int countLines(String src, int from, int to) {
        int lines = 0;
        for (int i = from; i < to; i++) {
            if (src.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }
}
