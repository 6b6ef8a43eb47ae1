// Stand-in for the UI layer's method channel (outside code, not served): only what this app and its host call.
package channel;

import java.util.Map;

// One method call: its name and its arguments.
public final class MethodCall {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
