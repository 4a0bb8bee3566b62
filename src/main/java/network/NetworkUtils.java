/*
 * Static helpers that test whether a network's capabilities include Wi-Fi or Ethernet transport.
 */
package network;

import android.net.NetworkCapabilities;

/**
 * Transport tests on a network's capabilities.
 */
public final class NetworkUtils {

    /**
     * The private constructor means no instance is ever made; only the static methods are used.
     */
    private NetworkUtils() {
    }

    public static boolean hasWifiTransport(NetworkCapabilities capabilities) {
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean hasEthernetTransport(NetworkCapabilities capabilities) {
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }
}
