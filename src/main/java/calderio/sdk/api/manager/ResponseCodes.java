/*
 * Maps a result code from the SDK's calls to a fixed English message.
 */
package calderio.sdk.api.manager;

/**
 * Messages for the result codes of the SDK calls: 0 and 1001 from connect, 9001 to 9004 from the
 * SDK's checks, negative codes from the link and its protocol.
 */
public class ResponseCodes {

    public static String getMessage(int code) {
        switch (code) {
            case 0:
                return "Success";
            case 1001:
                return "Already connected";
            case 9001:
                return "Invalid parameter";
            case 9002:
                return "Connection failed";
            case 9004:
                return "Device not connected";
            case -1:
                return "Disconnect failed";
            case -100:
                return "Link is not open";
            case -101:
            // -101 and -108 share one message.
            case -108:
                return "Synchronisation with the POS failed";
            case -102:
                return "No answer from the POS after retries";
            case -103:
                return "Data too long for one package";
            case -104:
                return "Receive timed out";
            case -105:
                return "Checksum error";
            case -106:
                return "Malformed frame";
            case -107:
                return "Malformed reply";
            // Any other code, 9003 included, reads as "Error " followed by the number, for example
            // "Error 9003".
            default:
                return "Error " + code;
        }
    }
}
