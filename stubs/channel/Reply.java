// Stand-in for the UI layer's method channel (outside code, not served): only what this app and its host call.
package channel;

public interface Reply {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
