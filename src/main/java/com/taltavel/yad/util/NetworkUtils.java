/*
 * Reports the carrier, the local IP address and the connection type, all read through AppUtils'
 * application context, so that context must be set before any call. The network type maps
 * ConnectivityManager's active network onto a coarse NetworkType, using the telephony subtype for
 * mobile links.
 */
package com.taltavel.yad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * SIM, address and connection type of the device, read through the application context.
 */
public class NetworkUtils {
    public enum NetworkType {
        NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G, ETHERNET, UNKNOWN
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) AppUtils.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getSIMOperatorName() {
        return telephony().getSimOperatorName();
    }

    public static String getSIMOperatorCode() {
        // The operator code from the SIM, the MCC followed by the MNC as one digit string.
        return telephony().getSimOperator();
    }

    /**
     * The first non-loopback address of the network interfaces, IPv4 or IPv6 as asked; "" when
     * there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the
            // first match wins. With several active interfaces, the result therefore depends on
            // that order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // The instanceof test picks the family. With useIPv4 false, any address that
                    // is not IPv4 matches, which means an IPv6 address.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        // For a scoped IPv6 address, the text can end in a "%" and the interface
                        // name.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to read.
        }
        return "";
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppUtils.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both give NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Only the five listed subtypes count as 2G, LTE as 4G and NR as 5G. Every other
                // subtype, including unknown ones, falls to MOBILE_3G.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NetworkType.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return NetworkType.MOBILE_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NetworkType.MOBILE_5G;
                    default:
                        return NetworkType.MOBILE_3G;
                }
            default:
                // Any transport other than wifi, ethernet or mobile, such as Bluetooth, maps to
                // UNKNOWN.
                return NetworkType.UNKNOWN;
        }
    }
}
