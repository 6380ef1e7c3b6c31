/*
 * Sorts a version-check reply into UNAVAILABLE when unusable, otherwise ALLOWED or UPDATE_REQUIRED
 * depending on whether it names exactly the installed build.
 */
package com.talvolor.group;

public enum ReleaseCheckResult { ALLOWED, UPDATE_REQUIRED, UNAVAILABLE;

    /** Compares a version-check response with the installed build; malformed responses are UNAVAILABLE. */
    public static ReleaseCheckResult classify(int statusCode, String contentType,
                                              String latestName, Integer latestCode,
                                              String installedName, int installedCode) {
        // Drops media-type parameters, so "application/json; charset=utf-8" yields
        // "application/json"; a null header becomes empty and fails below.
        String mime = contentType == null ? "" : contentType.split(";", 2)[0].trim();
        if (statusCode != 200 || !"application/json".equalsIgnoreCase(mime)
                || latestName == null || latestName.trim().isEmpty()
                || latestCode == null || latestCode <= 0) {
            return UNAVAILABLE;
        }
        // Name and code must both match, so an older latest release also gives UPDATE_REQUIRED;
        // only the response name is trimmed.
        return latestName.trim().equals(installedName) && latestCode == installedCode
                ? ALLOWED : UPDATE_REQUIRED;
    }
}
