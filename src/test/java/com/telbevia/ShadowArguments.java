/*
 * Robolectric shadow whose static factories replace those of React Native's Arguments, giving
 * Java-only maps and arrays that need no native library on the JVM.
 */
package com.telbevia;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's Arguments build native maps through JNI; on the JVM they are Java-only ones. */
@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  @Implementation
  public static WritableArray fromList(List<?> list) {
    // fromList also yields a Java-only array, like createArray.
    return JavaOnlyArray.from(list);
  }
}
