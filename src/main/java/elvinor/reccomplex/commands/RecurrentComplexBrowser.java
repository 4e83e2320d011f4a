/*
 * Filters and pages lists of structure ids for browsing. Ids are matched by a case-insensitive
 * substring and sorted without regard to case. They are then cut into 1-based pages whose size and
 * number are clamped into range.
 */
package elvinor.reccomplex.commands;

import java.util.List;
import java.util.Locale;

public final class RecurrentComplexBrowser {
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final int MAX_PAGE_SIZE = 100;

    private RecurrentComplexBrowser() {
    }

    public static List<String> filter(List<String> ids, String filter) {
        // A null or blank filter matches every id.
        String normalized = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        return ids.stream()
                .filter(id -> normalized.isEmpty() || id.toLowerCase(Locale.ROOT).contains(normalized))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public static Page page(List<String> ids, int requestedPage) {
        return page(ids, requestedPage, DEFAULT_PAGE_SIZE);
    }

    public static Page page(List<String> ids, int requestedPage, int requestedPageSize) {
        // The page size is clamped to between 1 and 100, e.g. 0 becomes 1 and 500 becomes 100.
        int pageSize = Math.max(1, Math.min(requestedPageSize, MAX_PAGE_SIZE));
        int total = ids.size();
        // This is ceiling division, and an empty list still counts as one page.
        int pageCount = Math.max(1, (total + pageSize - 1) / pageSize);
        // Example with 45 ids at size 20: there are 3 pages. Requesting page 7 gives page 3, from
        // 40 and to 45.
        int page = Math.max(1, Math.min(requestedPage, pageCount));
        // With no ids, from and to are both 0, so the page holds an empty sublist.
        int from = total == 0 ? 0 : (page - 1) * pageSize;
        int to = Math.min(total, from + pageSize);
        // subList is a view backed by ids, not a separate list.
        return new Page(page, pageCount, total, from, to, ids.subList(from, to));
    }

    public static String normalizeFilterLabel(String filter) {
        String trimmed = filter == null ? "" : filter.trim();
        return trimmed.isEmpty() ? "all structures" : "filter '" + trimmed + "'";
    }

    public record Page(int page, int pageCount, int total, int from, int to, List<String> ids) {
        public boolean empty() {
            return total <= 0;
        }

        public String rangeText() {
            // Shows a 1-based inclusive range, e.g. "41-45 of 45".
            return empty() ? "0 of 0" : (from + 1) + "-" + to + " of " + total;
        }
    }
}
