// Stand-in for the Facebook SDK (sign-in and ads, not had here): initializing reads the app id
// from the manifest's meta-data, as the SDK does, and contacts nobody.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {
  private static String applicationId;

  private FacebookSdk() {}

  public static synchronized void sdkInitialize(Context context) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      applicationId = metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
    } catch (PackageManager.NameNotFoundException e) {
      applicationId = null;
    }
    if (applicationId == null) {
      throw new IllegalStateException("No com.facebook.sdk.ApplicationId in the manifest");
    }
  }

  public static synchronized String getApplicationId() {
    return applicationId;
  }
}
