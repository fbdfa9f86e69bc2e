/*
 * Picks which download record to focus: first by an exact source match, then by a normalized file
 * name. choose returns an index into the candidate list or -1. name builds the comparison key, and
 * rank makes in-progress records win over finished ones.
 */
package cn.midelia.app;

import android.app.DownloadManager;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

final class DownloadFocusPolicy {

    static final class Candidate {
        final String source;
        final String name;
        final int status;

        Candidate(String source, String name, int status) {
            this.source = source;
            this.name = name;
            this.status = status;
        }
    }

    /**
     * NFKC folds width and compatibility forms, control and format characters are stripped, runs
     * of whitespace collapse to one space and case is lowered. Null or over 512 characters gives
     * an empty key, which choose never matches.
     */
    static String name(String value) {
        if (value == null || value.length() > 512) {
            return "";
        }
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .replaceAll("[\\p{Cc}\\p{Cf}]", "")
                .trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Lower wins: running, pending or paused is 0, successful is 1, anything else is 2.
     */
    private static int rank(int status) {
        return status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_PAUSED
                ? 0 : status == DownloadManager.STATUS_SUCCESSFUL ? 1 : 2;
    }

    static int choose(String expectedSource, String expectedName,
            List<Candidate> candidates) {
        int source = -1;
        boolean linked = expectedSource != null && !expectedSource.isEmpty();
        if (linked) {
            for (int index = 0; index < candidates.size(); index++) {
                Candidate candidate = candidates.get(index);
                if (!expectedSource.equals(candidate.source)) {
                    continue;
                }
                // Strict less-than keeps the earliest index among equal ranks. For example,
                // statuses failed, running, running pick index 1.
                if (source < 0 || rank(candidate.status)
                        < rank(candidates.get(source).status)) {
                    source = index;
                }
            }
            if (source >= 0) {
                return source;
            }
        }
        String expected = name(expectedName);
        if (expected.isEmpty()) {
            return -1;
        }
        int byName = -1;
        for (int index = 0; index < candidates.size(); index++) {
            Candidate candidate = candidates.get(index);
            // When a source was given but nothing matched it, records carrying their own source
            // are skipped, so only unlinked records are matched by name.
            if (linked && candidate.source != null && !candidate.source.isEmpty()) {
                continue;
            }
            if (!expected.equals(name(candidate.name))) {
                continue;
            }
            // A second name match makes the choice ambiguous, so -1 is returned rather than
            // picking one.
            if (byName >= 0) {
                return -1;
            }
            byName = index;
        }
        return byName;
    }
}
