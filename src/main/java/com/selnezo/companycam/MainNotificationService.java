/*
 * Receives Firebase push events and passes them to Intercom: each new token is registered with
 * Intercom, and only messages that Intercom recognizes are handled.
 */
package com.selnezo.companycam;

import com.google.firebase.messaging.RemoteMessage;
import com.intercom.reactnative.IntercomModule;

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;

public class MainNotificationService extends ReactNativeFirebaseMessagingService {

  @Override
  public void onNewToken(String s) {
    // Intercom needs the current device token to send pushes to this install.
    IntercomModule.sendTokenToIntercom(getApplication(), s);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Only Intercom push messages are handled here.
    if (IntercomModule.isIntercomPush(remoteMessage)) {
      IntercomModule.handleRemotePushMessage(getApplication(), remoteMessage);
    }
  }

}
