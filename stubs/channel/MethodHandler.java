// Stand-in for the UI layer's method channel (outside code, not served): only what this app and its host call.
package channel;

public interface MethodHandler {
    void onMethodCall(MethodCall call, Reply reply);
}
