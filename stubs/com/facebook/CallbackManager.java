// Stand-in for the Facebook SDK's CallbackManager (a sign-in service, not had here): it keeps the
// activity results handed to it, as the real one hands them to its registered callbacks.
package com.facebook;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public interface CallbackManager {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  class Factory {
    public static CallbackManager create() {
      return new Results();
    }
  }

  /** The results received, each as {requestCode, resultCode, data}. */
  class Results implements CallbackManager {
    public final List<Object[]> received = new ArrayList<>();

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
      received.add(new Object[] {requestCode, resultCode, data});
      return false;
    }
  }
}
