// Stand-in for the Flutter engine's MethodCall (v1 embedding): called members only.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A JSONObject argument throws here, unlike Flutter's, which reads it.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return ((Map<?, T>) arguments).get(key);
        }
        throw new ClassCastException();
    }
}
