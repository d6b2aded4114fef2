// Stand-in for the Intercom React Native module (a support-chat service whose npm package ships only
// as source for React Native's Gradle build): it keeps what it is handed and contacts nobody.
package com.intercom.reactnative;

import android.app.Application;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;

public final class IntercomModule {
  public static String apiKey;
  public static String appId;
  public static final List<String> tokens = new ArrayList<>();
  public static final List<RemoteMessage> handledPushes = new ArrayList<>();

  private IntercomModule() {}

  public static void initialize(Application application, String apiKey, String appId) {
    IntercomModule.apiKey = apiKey;
    IntercomModule.appId = appId;
  }

  public static void sendTokenToIntercom(Application application, String token) {
    tokens.add(token);
  }

  /** Intercom's pushes name Intercom's SDK as their receiver. */
  public static boolean isIntercomPush(RemoteMessage message) {
    return "intercom_sdk".equals(message.getData().get("receiver"));
  }

  public static void handleRemotePushMessage(Application application, RemoteMessage message) {
    handledPushes.add(message);
  }
}
