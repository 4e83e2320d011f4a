package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Evaluates the environment matchers of world scripts and maze exits against the variables a
 * placement carries. Matchers are boolean expressions with "&", "|", "!" and parentheses; a token
 * "var:name", "variable:name" or a bare "name" is true when that variable is set. Tokens with any
 * other prefix ("biome:", "dimension:", ...) test what a script placement does not know here, so
 * they do not restrict it and read as true.
 */
public final class LegacyWorldScriptEnvironment {
    private LegacyWorldScriptEnvironment() {
    }

    /**
     * A null or blank matcher matches. For example, with variables {"open"}, "open & !var:locked"
     * matches and "(open) & (closed)" does not.
     */
    public static boolean matches(String expression, Set<String> variables) {
        Set<String> safeVariables = variables == null ? Set.of() : variables;
        return evaluate(expression, token -> {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.startsWith("var:")) {
                return safeVariables.contains(token.substring("var:".length()));
            }
            if (lower.startsWith("variable:")) {
                return safeVariables.contains(token.substring("variable:".length()));
            }
            return token.contains(":") || safeVariables.contains(token);
        });
    }

    /**
     * Shared by the environment matchers: blank is true, a malformed expression (missing ')',
     * empty operand, trailing text) is false, and each token is decided by tokenTest.
     */
    public static boolean evaluate(String expression, Predicate<String> tokenTest) {
        String normalized = expression == null ? "" : expression.trim();
        if (normalized.isEmpty()) {
            return true;
        }
        Parser parser = new Parser(normalized, tokenTest);
        boolean value = parser.parseOr();
        parser.skipWhitespace();
        return value && parser.valid && parser.atEnd();
    }

    /**
     * "|" binds looser than "&", which binds looser than "!" and parentheses. Both operands are
     * always parsed, so the cursor never stops in front of an unevaluated operand.
     */
    private static final class Parser {
        private final String input;
        private final Predicate<String> tokenTest;
        private int cursor;
        private boolean valid = true;

        private Parser(String input, Predicate<String> tokenTest) {
            this.input = input;
            this.tokenTest = tokenTest;
        }

        private boolean parseOr() {
            boolean value = parseAnd();
            while (consume('|')) {
                value = parseAnd() || value;
            }
            return value;
        }

        private boolean parseAnd() {
            boolean value = parseUnary();
            while (consume('&')) {
                value = parseUnary() && value;
            }
            return value;
        }

        private boolean parseUnary() {
            if (consume('!')) {
                return !parseUnary();
            }
            if (consume('(')) {
                boolean value = parseOr();
                if (!consume(')')) {
                    valid = false;
                }
                return value;
            }
            skipWhitespace();
            int start = cursor;
            while (!atEnd()) {
                char c = input.charAt(cursor);
                if (Character.isWhitespace(c) || c == '&' || c == '|' || c == '!' || c == '(' || c == ')') {
                    break;
                }
                cursor++;
            }
            if (start == cursor) {
                valid = false;
                return false;
            }
            return tokenTest.test(input.substring(start, cursor));
        }

        private boolean consume(char expected) {
            skipWhitespace();
            if (!atEnd() && input.charAt(cursor) == expected) {
                cursor++;
                return true;
            }
            return false;
        }

        private void skipWhitespace() {
            while (!atEnd() && Character.isWhitespace(input.charAt(cursor))) {
                cursor++;
            }
        }

        private boolean atEnd() {
            return cursor >= input.length();
        }
    }
}
