// Stand-in for the bridge library (not served here): com.lorradex.bridge.BridgeRouter.
// This is a stand-in written from its caller (dialog.DownloadDialogInteractionHandler.register):
// handlers by name, and route() to call one.
package com.lorradex.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * 桥接路由（替身）：按名称登记处理器并转发调用。
 */
public class BridgeRouter {

    private final Map<String, JsonRequestHandler<?, ?>> handlers = new HashMap<>();

    public synchronized void addHandler(String name, JsonRequestHandler<?, ?> handler) {
        handlers.put(name, handler);
    }

    /**
     * Calls the handler registered under name and returns its answer.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    @SuppressWarnings("unchecked")
    public Object route(String name, Object request, RequestContext ctx) throws Exception {
        JsonRequestHandler<Object, ?> handler;
        synchronized (this) {
            handler = (JsonRequestHandler<Object, ?>) handlers.get(name);
        }
        if (handler == null) {
            throw new IllegalArgumentException("no handler named " + name);
        }
        return handler.handle(request, ctx);
    }
}
