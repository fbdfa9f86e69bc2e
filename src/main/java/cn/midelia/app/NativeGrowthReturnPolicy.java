/*
 * Checks return links against two exact shapes of the custom scheme: a bare points link and an
 * invite link carrying a single code.
 */
package cn.midelia.app;

import java.net.URI;

final class NativeGrowthReturnPolicy {
    static boolean points(String value) {
        try {
            URI uri = new URI(value);
            // User info, a port, a query, a fragment or any path other than empty or "/" makes the
            // link fail.
            return "manhuiai".equals(uri.getScheme())
                    && "points".equals(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && uri.getPort() == -1
                    && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (Exception ignore) {
            // Parse errors, including those from a null value, give false.
            return false;
        }
    }

    static String invite(String value) {
        try {
            // Values over 128 characters are refused before parsing.
            if (value == null || value.length() > 128) return "";
            URI uri = new URI(value);
            String query = uri.getRawQuery();
            if (!"manhuiai".equals(uri.getScheme())
                    || !"invite".equals(uri.getHost())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getRawFragment() != null
                    || !(uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))
                    || query == null
                    || !query.startsWith("code=")
                    || query.indexOf('&') >= 0) {
                // The query must be exactly one code parameter; a second parameter joined with &
                // is refused.
                return "";
            }
            String code = NativeInviteFlow.normalizeCode(query.substring(5));
            // The code is returned only when NativeInviteFlow.normalizeCode leaves the raw text
            // unchanged; otherwise the result is empty.
            return code.equals(query.substring(5)) ? code : "";
        } catch (Exception ignore) {
            return "";
        }
    }
}
