/*
 * Maps each event code to a fixed name; codes it does not list give UNKNOWN followed by the code
 * in parentheses.
 */
package com.norvevia.c2c;

/**
 * Stand-in for the vendor's P2P SDK helper: names of the main events for logging.
 */
public final class C2CUtils {

    private C2CUtils() {
    }

    public static String getMainEventConstantName(int event) {
        switch (event) {
            case 1: return "INITIALIZED";
            case 3: return "REGISTER_DONE";
            case 4: return "REGISTER_FAIL";
            case 5: return "CUSTOM_INFO";
            case 6: return "CONNECT_FAIL";
            case 10: case 11: return "CONNECTED";
            case 12: return "NOT_FOUND";
            case 13: return "BUSY";
            case 14: return "NO_ANSWER";
            case 15: return "PACKET_LOSS";
            case 16: return "TERMINATED";
            case 21: case 40: return "MESSAGE_FAIL";
            case 22: return "MESSAGE_ACK";
            case 28: return "MESSAGE_RECEIVED";
            case 29: return "NOTIFICATION_OK";
            case 30: return "NOTIFICATION_FAIL";
            case 36: return "CANCELLED";
            default: return "UNKNOWN(" + event + ")";
        }
    }
}
