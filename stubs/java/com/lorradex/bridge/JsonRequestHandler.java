// Stand-in for the bridge library (not served here): com.lorradex.bridge.JsonRequestHandler.
// This is a stand-in written from its caller (dialog.DownloadDialogInteractionHandler).
package com.lorradex.bridge;

/**
 * 桥接请求处理器（替身）。
 *
 * @param <Q> request type
 * @param <R> answer type
 */
public abstract class JsonRequestHandler<Q, R> {

    public abstract R handle(Q request, RequestContext ctx) throws Exception;
}
