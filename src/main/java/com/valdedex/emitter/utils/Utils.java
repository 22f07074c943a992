/*
 * Static helpers shared by the push and emitter code: loading parameter rows by name through
 * R1PushDBParameter with an optional cache from the caller, hashing strings to lowercase hex with
 * MD5 or SHA-1, flagging a fixed set of stored parameters as changed, and checking Google Play
 * Services. The parameter getters never return null: a name with no row yields a new unsaved
 * object marked changed, which the caller must save itself. The hash methods return an empty
 * string on null input or failure instead of throwing.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;

public class Utils {

    private static R1PushDBParameter findParameter(R1PushDBHelper dbHelper, String name) {
        String where = "parameter_name=?";
        String[] args = new String[]{name};
        // Queries by exact name; the last argument is passed through to R1PushDBParameter.query as
        // 0.
        return R1PushDBParameter.query(dbHelper, where, args, 0);
    }

    /**
     * A cache hit skips the database; a miss queries it and stores the result, new or found, so
     * later calls with the same map return the same object.
     */
    public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Map<String, R1PushDBParameter> cache, String name) {
        R1PushDBParameter result = null;
        if (cache != null) {
            result = cache.get(name);
        }
        if (result == null) {
            result = findParameter(dbHelper, name);
            if (result == null) {
                // A brand-new parameter is marked changed, so it reads as changed even before any
                // value is set.
                result = new R1PushDBParameter();
                result.setChanged(true);
                result.setName(name);
            }
            if (cache != null) {
                cache.put(name, result);
            }
        }
        return result;
    }

    public static R1PushDBParameter getParameterWithDefault(R1PushDBHelper dbHelper, Map<String, R1PushDBParameter> cache, String name, String defaultValue) {
        R1PushDBParameter result = null;
        if (cache != null) {
            result = cache.get(name);
        }
        if (result == null) {
            result = findParameter(dbHelper, name);
            if (result == null) {
                result = new R1PushDBParameter();
                result.setChanged(true);
                result.setName(name);
            }
            // The default fills an empty or null value only on a cache miss; a cached object is
            // returned as it is, and the default is set on the object without marking it changed
            // or saving it.
            if (TextUtils.isEmpty(result.getValue())) {
                result.setValue(defaultValue);
            }
            if (cache != null) {
                cache.put(name, result);
            }
        }
        return result;
    }

    /**
     * Get md5 from string
     *
     * @param stringToHash
     * @return md5 representation from string
     */
    public static synchronized String md5(String stringToHash) {
        // Synchronized on the Utils class, so md5 and sha1 never run at the same time on different
        // threads.
        if (stringToHash == null) {
            return "";
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            ThrowableExtension.printStackTrace(nsae);
            return "";
        }
        byte[] bytes;
        try {
            bytes = stringToHash.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is unsupported.
            bytes = stringToHash.getBytes();
        }
        if (bytes == null) {
            return "";
        }
        if (messageDigest == null) {
            return "";
        }
        messageDigest.reset();
        messageDigest.update(bytes, 0, bytes.length);
        byte[] md5sum = messageDigest.digest();
        StringBuffer digestString = new StringBuffer();
        for (int i = 0; i < md5sum.length; i++) {
            // Masking with 0xFF turns a signed byte into 0 to 255, so -1 becomes 255 and "ff"; the
            // loop pads one-digit results, turning 0x0A's "a" into "0a", for 32 characters in all.
            String hexString = Integer.toHexString(0xFF & md5sum[i]);
            while (hexString.length() < 2) {
                hexString = "0" + hexString;
            }
            digestString.append(hexString);
        }
        return digestString.toString();
    }

    /**
     * Get sha1 hash from String
     * @param stringToEncode string for encode
     * @return sha1 hash of string
     */
    public static synchronized String sha1(String stringToEncode) {
        if (stringToEncode == null) {
            return "";
        }
  	   try {
           MessageDigest digest = MessageDigest.getInstance("SHA-1");
           digest.reset();
             byte[] hashBytes  = digest.digest(stringToEncode.getBytes("UTF-8"));
             Formatter formatter = new Formatter();
             for (byte byteFromHash : hashBytes) {
                // %02x on a Byte treats negative values as unsigned, so each byte gives two
                // lowercase digits and the result is 40 characters, in the same style as md5.
                formatter.format("%02x", byteFromHash);
             }
             String result = formatter.toString();
             formatter.close();
             return result;
  	   } catch (Exception e) {
  		   ThrowableExtension.printStackTrace(e);
  		   return "";
  	   }
     }

    /**
     * Request update all the parameters
     * @param context application context
     */
    public static void resetParameters(Context context) {
        // The array is sized for exactly the 18 names assigned below; adding a name means raising
        // the size too, or the assignment throws ArrayIndexOutOfBoundsException.
        String[] changedParameters = new String[18];
        int index = 0;
        changedParameters[index++] = "ptype";
        changedParameters[index++] = "os";
        changedParameters[index++] = "model";
        changedParameters[index++] = "advertiser_id";
        changedParameters[index++] = "app_id";
        changedParameters[index++] = "bunble_id";
        changedParameters[index++] = "client_key";
        changedParameters[index++] = "country";
        changedParameters[index++] = "user_id";
        changedParameters[index++] = "timezone";
        changedParameters[index++] = "tags";
        changedParameters[index++] = "sdk_ver";
        changedParameters[index++] = "push_id";
        changedParameters[index++] = "ptype";
        changedParameters[index++] = "os_ver";
        changedParameters[index++] = "model";
        changedParameters[index++] = "location";
        changedParameters[index++] = "language";

        R1PushDBHelper dbHelper = R1PushDBHelper.getInstance(context);
        // Only names that already have a row are flagged and saved; a name with no row is skipped,
        // not created.
        for (String param : changedParameters) {
            R1PushDBParameter p = findParameter(dbHelper, param);
            if (p != null) {
                p.setChanged(true);
                p.save(dbHelper);
            }
        }
    }

    /**
     * @param context
     * @return true if Google Play Services is installed and enabled on this device, and false otherwise.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
    	try {
    		// Only SUCCESS counts, so statuses such as a service that needs an update return
    		// false.
    		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    	} catch (Throwable t) {
    		return false;
    	}
    }
}
