/*
 * Reads the app's own version from the package manager and turns it into headers for HTTPS
 * requests. read falls back to an identity whose name and code are both "unknown" in these cases:
 * the context is null, the package name differs, the version fields fail their checks, or the
 * lookup throws. apply sets the User-Agent and two version headers; it must run before the
 * connection connects, as setRequestProperty requires.
 */
package cn.midelia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.net.ssl.HttpsURLConnection;

final class NativeClientIdentity {
  private static final String PACKAGE = "cn.midelia.app";

  final String versionName;
  final String versionCode;
  final String userAgent;

  private NativeClientIdentity(String versionName, String versionCode) {
    this.versionName = versionName;
    this.versionCode = versionCode;
    userAgent = "ManhuiAndroid/" + versionName + " SecureTransport";
  }

  static NativeClientIdentity read(Context context) {
    if (context == null) return unknown();
    try {
      Context application = context.getApplicationContext();
      // The application context is preferred, with the given context as the fallback.
      Context source = application == null ? context : application;
      if (!PACKAGE.equals(source.getPackageName())) return unknown();
      PackageInfo info = source.getPackageManager().getPackageInfo(PACKAGE, 0);
      // The version name must start with a letter or digit and have at most 40 characters, all
      // letters, digits, dots or hyphens; the version code must be at least 1.
      if (info == null || !PACKAGE.equals(info.packageName) || info.versionName == null
          || !info.versionName.matches("[0-9A-Za-z][0-9A-Za-z.-]{0,39}")
          || info.getLongVersionCode() < 1) return unknown();
      return new NativeClientIdentity(info.versionName, Long.toString(info.getLongVersionCode()));
    } catch (PackageManager.NameNotFoundException | RuntimeException failed) {
      return unknown();
    }
  }

  private static NativeClientIdentity unknown() {
    return new NativeClientIdentity("unknown", "unknown");
  }

  void apply(HttpsURLConnection connection) {
    connection.setRequestProperty("User-Agent", userAgent);
    connection.setRequestProperty("X-Manhui-App-Version-Code", versionCode);
    connection.setRequestProperty("X-Manhui-App-Version-Name", versionName);
  }
}
