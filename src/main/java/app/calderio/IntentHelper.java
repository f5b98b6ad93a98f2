/*
 * Resolves a service action to an explicit Intent and frames payloads for sending.
 * findServiceIntent asks PackageManager for the services that handle the action and targets the
 * sole match. buildFrame prefixes a two-byte length and appends an XOR check byte.
 */
package app.calderio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import sdk.comm.core.util.bytes.BytesUtils;

import java.util.List;

public class IntentHelper {

    public static Intent findServiceIntent(Context context, String action) {
        Intent iBase = new Intent(action);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> lstServices = pm.queryIntentServices(iBase, 0);
        // Zero matches and several matches both return null; only the log message differs.
        if (lstServices == null || lstServices.isEmpty()) {
            CaldeRioLogger.logErrorMessage("No servers found.");
            return null;
        }

        if (lstServices.size() > 1) {
            CaldeRioLogger.logErrorMessage("Multiple servers found.");
            return null;
        }

        // Simplest case, one service found
        ResolveInfo info = lstServices.get(0);
        // Copies the action from the implicit intent and pins it to the matched package and class.
        Intent iExplicit = new Intent(iBase);
        ComponentName cn = new ComponentName(info.serviceInfo.applicationInfo.packageName, info.serviceInfo.name);
        iExplicit.setComponent(cn);
        return iExplicit;
    }

    public static byte[] buildFrame(byte[] payload) {
        byte[] result;
        byte[] lengthBytes = new byte[2];
        // The short cast keeps only the low 16 bits of the payload length.
        BytesUtils.writeShort((short) payload.length, lengthBytes, 0, BytesUtils.Endian.BIG_ENDIAN);

        // The check byte XORs both length bytes and every payload byte: payload 01 02 gives length
        // 00 02, check 00^02^01^02 = 01, and frame 00 02 01 02 01.
        byte crc = (byte) (lengthBytes[0] ^ lengthBytes[1]);

        for (byte b : payload) {
            crc ^= b;
        }

        result = new byte[payload.length + 2 + 1];
        result[0] = lengthBytes[0];
        result[1] = lengthBytes[1];

        System.arraycopy(payload, 0, result, 2, payload.length);
        result[result.length - 1] = crc;

        return result;
    }
}
