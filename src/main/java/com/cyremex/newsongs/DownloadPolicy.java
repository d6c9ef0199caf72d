package com.cyremex.newsongs;

final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
