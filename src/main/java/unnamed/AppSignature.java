package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppSignature {
	
	public final static byte[] salt = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * Gets the signature digest of the APK.
	 * @param context application context
	 * @return signature digest of the APK
	 */
	private static String getSignatureDigest(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
			Signature[] signatures = packageInfo.signatures;
			String hash = "";
			// Each pass overwrites hash, so with several signatures only the last one's digest is
			// kept.
			for(Signature signature : signatures) {
				// "SHA" is the standard name for SHA-1, which gives a 20-byte digest, 28 Base64
				// characters.
				MessageDigest digest = MessageDigest.getInstance("SHA");
				digest.update(signature.toByteArray());
				hash = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
			}
			// Base64.DEFAULT appends a newline. trim removes it, so expected must be given without
			// one.
			return hash.trim();
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		} catch(NoSuchAlgorithmException e) {
			return "";
		}
	}
	
	/**
	 * Checks if the APK signature matches the one specified by developer.
	 * @param context application context
	 * @param expected expected APK signature specified by developer
	 */
	public static boolean matchesSignature(Context context, String expected) {
		// The comparison is exact and case-sensitive.
		return getSignatureDigest(context).equals(expected);
	}
	
}
