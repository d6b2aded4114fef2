/*
 * Tests that MainNotificationService passes new push tokens and Intercom pushes on to
 * IntercomModule, whose static lists record each call. The lists are cleared before every test
 * because static state outlives a test.
 */
package com.selnezo.companycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import com.intercom.reactnative.IntercomModule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainNotificationServiceTest {
  private MainNotificationService service;

  @Before
  public void setUp() {
    IntercomModule.tokens.clear();
    IntercomModule.handledPushes.clear();
    service = Robolectric.buildService(MainNotificationService.class).create().get();
  }

  /**
   * The "receiver" data key marks where a push comes from. "intercom_sdk" is the value that routes
   * it to Intercom.
   */
  private static RemoteMessage push(String receiver) {
    Bundle bundle = new Bundle();
    bundle.putString("receiver", receiver);
    return new RemoteMessage(bundle);
  }

  @Test
  public void newTokensGoToIntercom() {
    service.onNewToken("token-1");
    assertEquals("token-1", IntercomModule.tokens.get(0));
  }

  @Test
  public void onlyIntercomPushesAreHandled() {
    RemoteMessage intercom = push("intercom_sdk");
    service.onMessageReceived(push("other"));
    service.onMessageReceived(intercom);
    assertEquals(1, IntercomModule.handledPushes.size());
    // Checking identity shows the same RemoteMessage object is handed on, while the "other" push
    // is dropped.
    assertTrue(IntercomModule.handledPushes.get(0) == intercom);
  }
}
