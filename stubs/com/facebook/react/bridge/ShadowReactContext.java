package com.facebook.react.bridge;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for React Native's JS engine on the calls from native code into JavaScript modules
 * (RCTEventEmitter.receiveEvent, RCTDeviceEventEmitter.emit, ...): there is no JavaScript here,
 * so each call is recorded, to be read back or printed.
 */
@Implements(ReactContext.class)
public class ShadowReactContext {

  /** One call into a JavaScript module. */
  public static final class JsCall {
    public final String module;
    public final String method;
    public final List<Object> args;

    JsCall(String module, String method, Object[] args) {
      this.module = module;
      this.method = method;
      this.args = args == null ? Collections.emptyList() : Arrays.asList(args);
    }

    /** The event name: emit(name, data) and receiveEvent(tag, name, data) both carry one. */
    public String eventName() {
      for (Object arg : args) {
        if (arg instanceof String) return (String) arg;
      }
      return method;
    }

    /** The event's data: the last argument. */
    public Object data() {
      return args.isEmpty() ? null : args.get(args.size() - 1);
    }

    @Override
    public String toString() {
      return module + "." + method + args;
    }
  }

  private static final List<JsCall> calls = Collections.synchronizedList(new ArrayList<>());

  @Implementation
  protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (self, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("toString") ? jsInterface.getSimpleName()
                : method.getName().equals("hashCode") ? System.identityHashCode(self)
                : Boolean.valueOf(self == args[0]);
          }
          calls.add(new JsCall(jsInterface.getSimpleName(), method.getName(), args));
          return null;
        });
    return jsInterface.cast(proxy);
  }

  /** Every call into JavaScript so far, oldest first. */
  public static List<JsCall> jsCalls() {
    synchronized (calls) {
      return new ArrayList<>(calls);
    }
  }

  /** The calls that carry the given event name. */
  public static List<JsCall> events(String name) {
    List<JsCall> found = new ArrayList<>();
    for (JsCall call : jsCalls()) {
      if (name.equals(call.eventName())) found.add(call);
    }
    return found;
  }

  @Resetter
  public static void reset() {
    calls.clear();
  }
}
