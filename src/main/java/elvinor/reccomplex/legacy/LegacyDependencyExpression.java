/*
 * Decides whether a legacy structure's dependency expression is satisfied. A recursive-descent
 * parser reads "|", "&", "!", parentheses and mod tokens, checking each token against a mod-loaded
 * predicate as it goes. Every problem becomes a deduplicated warning, and any warning marks the
 * expression unsupported and stops it from matching.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.neoforged.fml.ModList;

/**
 * Evaluator for the dependency expressions stored in legacy structure metadata.
 * <p>
 * The parser only understands boolean operators plus mod dependency tokens. Registry and
 * structure tokens are reported as unsupported.
 */
public final class LegacyDependencyExpression {
    private LegacyDependencyExpression() {
    }

    public static Evaluation evaluate(LegacyStructure structure) {
        return evaluate(LegacyStructureMetadataEditor.dependencyExpression(structure));
    }

    public static Evaluation evaluate(String expression) {
        // Uses the running mod list as the predicate; the two-argument form accepts any other
        // predicate.
        return evaluate(expression, modId -> ModList.get().isLoaded(modId));
    }

    /**
     * Null or blank input counts as no dependency, which is both supported and matching. Trailing
     * text the grammar cannot consume, such as a stray ")" after a complete expression, adds a
     * warning. For "mod:a & !$b | c" with only a loaded, a & !b is true, so the whole expression
     * is true.
     */
    public static Evaluation evaluate(String expression, Predicate<String> modLoaded) {
        String normalized = expression == null ? "" : expression.trim();
        if (normalized.isBlank()) {
            return new Evaluation("", true, true, List.of());
        }

        Parser parser = new Parser(normalized, modLoaded);
        boolean matches = parser.parseExpression();
        parser.skipWhitespace();
        if (!parser.atEnd()) {
            parser.warning("unexpected token near '" + parser.remaining() + "'");
        }

        // The returned matches value is already combined with supported, so an unsupported
        // expression never reports a match.
        boolean supported = parser.warnings().isEmpty();
        boolean valid = supported && matches;
        return new Evaluation(normalized, supported, valid, parser.warnings());
    }

    /**
     * The compact constructor trims the expression and takes an immutable copy of the warnings,
     * treating null as empty.
     */
    public record Evaluation(String expression, boolean supported, boolean matches, List<String> warnings) {
        public Evaluation {
            expression = expression == null ? "" : expression.trim();
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }

        public String summary() {
            if (expression.isBlank()) {
                return "dependency: none (matches)";
            }
            return "dependency: '" + expression + "', supported=" + supported + ", matches=" + matches;
        }
    }

    private static final class Parser {
        private final String input;
        private final Predicate<String> modLoaded;
        private final List<String> warnings = new ArrayList<>();
        private int cursor;

        private Parser(String input, Predicate<String> modLoaded) {
            this.input = input;
            this.modLoaded = modLoaded;
        }

        /**
         * Precedence: "!" binds tightest, then "&", then "|"; both binary operators associate to
         * the left.
         */
        private boolean parseExpression() {
            return parseOr();
        }

        private boolean parseOr() {
            boolean value = parseAnd();
            while (true) {
                skipWhitespace();
                if (!consume('|')) {
                    return value;
                }
                // The right operand is parsed before the "||" so the cursor moves past it even
                // when the left side is already true. Writing value || parseAnd() would skip that
                // parse and leave the rest as an unexpected token.
                value = parseAnd() || value;
            }
        }

        private boolean parseAnd() {
            boolean value = parseUnary();
            while (true) {
                skipWhitespace();
                if (!consume('&')) {
                    return value;
                }
                // Same ordering reason as in parseOr: the operand must be consumed even once value
                // is false.
                value = parseUnary() && value;
            }
        }

        private boolean parseUnary() {
            skipWhitespace();
            if (consume('!')) {
                return !parseUnary();
            }
            if (consume('(')) {
                boolean value = parseExpression();
                skipWhitespace();
                // A missing ")" is tolerated with a warning, and the inner value is still used.
                if (!consume(')')) {
                    warning("missing closing ')'");
                }
                return value;
            }
            return parseAtom();
        }

        /**
         * A token runs until whitespace or an operator character. When none is read, the offending
         * character is consumed so the enclosing loops keep advancing; e.g. "a & )" warns and
         * skips the ")".
         */
        private boolean parseAtom() {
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
                warning("expected mod dependency token");
                if (!atEnd()) {
                    cursor++;
                }
                return false;
            }
            return evaluateToken(input.substring(start, cursor));
        }

        /**
         * Registry, structure and "#" tokens are rejected as unsupported. Otherwise an optional
         * "mod:" or "$" prefix is removed, and the lowercased rest must consist of letters,
         * digits, "_", "." or "-". For example, "$Forge" is tested as "forge", while
         * "minecraft:stone" is malformed. Failing tokens evaluate to false.
         */
        private boolean evaluateToken(String token) {
            String normalized = token.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith("registry:")
                    || lower.startsWith("reg:")
                    || lower.startsWith("structure:")
                    || lower.startsWith("strc:")
                    || lower.startsWith("#")) {
                warning("unsupported dependency token '" + token + "'; only mod dependencies are supported");
                return false;
            }

            String modId = lower;
            if (modId.startsWith("mod:")) {
                modId = modId.substring("mod:".length());
            } else if (modId.startsWith("$")) {
                modId = modId.substring(1);
            }
            if (modId.isBlank() || !modId.matches("[a-z0-9_.-]+")) {
                warning("malformed mod dependency token '" + token + "'");
                return false;
            }
            return modLoaded.test(modId);
        }

        private boolean consume(char expected) {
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

        private String remaining() {
            return input.substring(Math.min(cursor, input.length()));
        }

        /**
         * Duplicate messages are dropped, so the same bad token repeated in one expression is
         * reported once.
         */
        private void warning(String warning) {
            if (!warnings.contains(warning)) {
                warnings.add(warning);
            }
        }

        private List<String> warnings() {
            return List.copyOf(warnings);
        }
    }
}
