// Stand-in for the React Native Firebase messaging service (its npm package ships only as source for
// React Native's Gradle build): Firebase's own messaging service, which the app's service extends.
package io.invertase.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ReactNativeFirebaseMessagingService extends FirebaseMessagingService {}
