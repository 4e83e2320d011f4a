/*
 * Turns a legacy block expression into a matcher that can be evaluated again and again.
 * compileSource lower-cases the text and hands it to a recursive-descent Parser, which builds a
 * tree of Node records. Any parse error becomes an UnsupportedSource, which never matches. When
 * the parse succeeds, CompiledSource normalizes each queried id the same way the parser normalized
 * the ids in the expression, and then evaluates the tree. The parse methods share one cursor in
 * Parser and advance it left to right.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;

/**
 * Compiles the subset of legacy block expressions that only look at the legacy block id and
 * metadata: block ids (optionally "id=..."), "#N" or "metadata=N", "!", "&", "|" and parentheses.
 * Anything that needs the placed world, such as "is:air" or "$[type]=oak", is unsupported.
 */
public final class LegacySimpleBlockExpression {
    private LegacySimpleBlockExpression() {
    }

    /**
     * Never throws: a blank or unparsable expression gives an unsupported matcher with the reason.
     * For example, "!(air | reccomplex:generic_space)" matches any id other than those two.
     */
    public static SourceMatcher compileSource(String expression) {
        // A null expression becomes empty here, so the blank check below rejects null and
        // whitespace-only input alike.
        String source = expression == null ? "" : expression;
        if (source.isBlank()) {
            return SourceMatcher.unsupported(source, "empty expression");
        }
        try {
            // Lower-casing the whole text means "ID=Stone" and "#3" parse the same way as their
            // lower-case forms, and block ids come out lower case as normalizeBlockId expects.
            Parser parser = new Parser(source.toLowerCase(Locale.ROOT));
            Node node = parser.parseOr();
            // parseOr returns at the first character it cannot use. For "stone dirt" it stops
            // after "stone", and the leftover "dirt" makes the matcher unsupported below.
            parser.skipSpaces();
            if (!parser.atEnd()) {
                return SourceMatcher.unsupported(source, "unexpected '" + parser.rest() + "'");
            }
            return new CompiledSource(source, node);
        } catch (IllegalArgumentException e) {
            return SourceMatcher.unsupported(source, e.getMessage());
        }
    }

    public interface SourceMatcher {
        boolean matches(String legacyBlockId, int metadata);

        boolean supported();

        String expression();

        String unsupportedReason();

        static SourceMatcher unsupported(String expression, String reason) {
            return new UnsupportedSource(expression, reason);
        }
    }

    private record CompiledSource(String expression, Node node) implements SourceMatcher {
        @Override
        public boolean matches(String legacyBlockId, int metadata) {
            // The queried id is normalized here, while the ids in the tree were normalized at
            // parse time. So "STONE" and "minecraft:stone" both match an expression written as
            // "stone".
            return node.matches(normalizeBlockId(legacyBlockId), metadata);
        }

        @Override
        public boolean supported() {
            return true;
        }

        @Override
        public String unsupportedReason() {
            return "";
        }
    }

    private record UnsupportedSource(String expression, String unsupportedReason) implements SourceMatcher {
        @Override
        public boolean matches(String legacyBlockId, int metadata) {
            // Always false, so a rule built on an unsupported expression never fires even if the
            // caller skips the supported check.
            return false;
        }

        @Override
        public boolean supported() {
            return false;
        }
    }

    /**
     * Block ids are compared normalized: lower case, "minecraft:" added when there is no
     * namespace, and the old reccomplex:naturalfloor / negativespace names read as generic_solid /
     * generic_space.
     */
    private static String normalizeBlockId(String blockId) {
        String normalized = blockId == null ? "" : blockId.trim().toLowerCase(Locale.ROOT);
        // Any id without a colon gets the vanilla namespace, so a bare "naturalfloor" becomes
        // "minecraft:naturalfloor" and is not renamed. Only "reccomplex:naturalfloor" is.
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return switch (normalized) {
            case "reccomplex:naturalfloor" -> "reccomplex:generic_solid";
            case "reccomplex:negativespace" -> "reccomplex:generic_space";
            default -> normalized;
        };
    }

    private interface Node {
        boolean matches(String normalizedBlockId, int metadata);
    }

    private record BlockNode(String blockId) implements Node {
        @Override
        public boolean matches(String normalizedBlockId, int metadata) {
            return blockId.equals(normalizedBlockId);
        }
    }

    private record MetadataNode(int metadata) implements Node {
        @Override
        public boolean matches(String normalizedBlockId, int metadata) {
            // Only metadata is compared, so "#1" alone matches every block with metadata 1. Write
            // "wool & #1" to restrict it to one block.
            return this.metadata == metadata;
        }
    }

    private record NotNode(Node node) implements Node {
        @Override
        public boolean matches(String normalizedBlockId, int metadata) {
            return !node.matches(normalizedBlockId, metadata);
        }
    }

    private record AndNode(Node left, Node right) implements Node {
        @Override
        public boolean matches(String normalizedBlockId, int metadata) {
            return left.matches(normalizedBlockId, metadata) && right.matches(normalizedBlockId, metadata);
        }
    }

    private record OrNode(Node left, Node right) implements Node {
        @Override
        public boolean matches(String normalizedBlockId, int metadata) {
            return left.matches(normalizedBlockId, metadata) || right.matches(normalizedBlockId, metadata);
        }
    }

    /**
     * "&" binds tighter than "|", so "a | b & #1" reads as "a | (b & #1)". Errors are thrown as
     * IllegalArgumentException and turned into an unsupported matcher by compileSource.
     */
    private static final class Parser {
        private final String text;
        /**
         * Index of the next unread character. It only moves forward, through accept, word and
         * skipSpaces.
         */
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        private Node parseOr() {
            Node node = parseAnd();
            // Builds left-nested nodes, so "a | b | c" becomes Or(Or(a, b), c). Evaluation
            // short-circuits from the left.
            while (accept('|')) {
                node = new OrNode(node, parseAnd());
            }
            return node;
        }

        private Node parseAnd() {
            Node node = parseUnary();
            while (accept('&')) {
                node = new AndNode(node, parseUnary());
            }
            return node;
        }

        private Node parseUnary() {
            // The operand is read with parseUnary, so "!a & b" reads as "(!a) & b" and "!!a" nests
            // two NotNodes.
            if (accept('!')) {
                return new NotNode(parseUnary());
            }
            if (accept('(')) {
                Node node = parseOr();
                if (!accept(')')) {
                    throw new IllegalArgumentException("missing ')'");
                }
                return node;
            }
            if (accept('#')) {
                return new MetadataNode(parseMetadata());
            }
            String word = word();
            // If "metadata" is not followed by '=', it falls through and is read as the block id
            // "minecraft:metadata".
            if (word.equals("metadata") && accept('=')) {
                return new MetadataNode(parseMetadata());
            }
            // "id=stone" reads the next word, so it yields the same BlockNode as "stone".
            if (word.equals("id") && accept('=')) {
                word = word();
            }
            // An empty word means the next character cannot start a word. For "stone &" the text
            // has ended early; for "$[type]=oak" the reported token is the whole rest.
            if (word.isEmpty()) {
                throw new IllegalArgumentException(atEnd() ? "expression ends early" : "unsupported token '" + rest() + "'");
            }
            // Namespaced words like is:air or sustains.trees test the world, not the legacy id.
            if (word.startsWith("is:") || word.startsWith("is.") || word.startsWith("sustains")) {
                throw new IllegalArgumentException("world test '" + word + "' is not a legacy id test");
            }
            return new BlockNode(normalizeBlockId(word));
        }

        private int parseMetadata() {
            // An empty word, as in "#" or "# )", reaches parseInt as "" and is reported as invalid
            // metadata. Since word accepts '-', "#-1" parses to -1.
            String digits = word();
            try {
                return Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("invalid metadata '" + digits + "'");
            }
        }

        private String word() {
            skipSpaces();
            int start = pos;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                // Colons and dots count as word characters, so "minecraft:stone" and "is:air" stay
                // one word. Other punctuation ends the word and is left for accept or an error.
                if (!(Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '.' || c == '-')) {
                    break;
                }
                pos++;
            }
            return text.substring(start, pos);
        }

        private boolean accept(char c) {
            // Spaces are skipped before each operator check, so "a|b" and "a | b" parse alike.
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean atEnd() {
            return pos >= text.length();
        }

        private String rest() {
            return text.substring(pos);
        }
    }
}
