// Stand-in for the bridge library (not served here): com.lorradex.bridge.RequestContext.
// This is a stand-in written from its caller (dialog.DownloadDialogInteractionHandler): a plain class.
package com.lorradex.bridge;

/**
 * 桥接调用上下文（替身）。
 */
public class RequestContext {
}
