// Stand-in for the UI layer's method channel (outside code, not served): only what this app and its host call.
package channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// One named channel between the app and the UI side. Calls and events are delivered at once,
// on the caller's thread.
public final class EventBridge {
    private static final Map<String, EventBridge> channels = new ConcurrentHashMap<>();

    public final String name;
    private volatile MethodHandler appHandler;
    private volatile MethodHandler uiHandler;

    public EventBridge(String name) {
        this.name = name;
        channels.put(name, this);
    }

    // The UI side looks a channel up by its name.
    public static EventBridge find(String name) {
        return channels.get(name);
    }

    // The app's side: it answers the UI's calls.
    public void setMethodCallHandler(MethodHandler handler) {
        appHandler = handler;
    }

    // The UI's side: it receives the app's events.
    public void setEventHandler(MethodHandler handler) {
        uiHandler = handler;
    }

    // A call from the UI to the app; with no handler set it is not implemented.
    public void call(String method, Map<String, Object> arguments, Reply reply) {
        MethodHandler handler = appHandler;
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    // An event from the app to the UI; dropped while the UI listens to none.
    @SuppressWarnings("unchecked")
    public void send(String method, Object arguments, Reply reply) {
        MethodHandler handler = uiHandler;
        if (handler != null) handler.onMethodCall(new MethodCall(method, (Map<String, Object>) arguments), reply);
    }
}
