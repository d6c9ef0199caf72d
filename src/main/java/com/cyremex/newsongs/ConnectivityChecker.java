package com.cyremex.newsongs;

final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        return true;
    }
}
