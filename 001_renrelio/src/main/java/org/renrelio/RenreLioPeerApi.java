/*
 * Static pass-through for companion mods: each method forwards its arguments unchanged to the
 * matching AdaptivePeerCoordination method and returns that method's result, and the private
 * constructor prevents instances.
 */
package org.renrelio;

/** Public façade for companion mods to publish peer intents and evidence without depending on private classes. */
public final class RenreLioPeerApi {
    private RenreLioPeerApi() {}
    /**
     * Returns the coordination layer's string result unchanged; heartbeat and release identify an
     * intent by the same peerId and intentId pair.
     */
    public static String submitIntent(String peerId, String intentId, String scope, String side, int priority, String mode, long ttlMillis) {
        return AdaptivePeerCoordination.registerIntent(peerId, intentId, scope, side, priority, mode, ttlMillis);
    }
    public static boolean heartbeat(String peerId, String intentId, long ttlMillis) {
        return AdaptivePeerCoordination.heartbeat(peerId, intentId, ttlMillis);
    }
    public static boolean release(String peerId, String intentId) {
        return AdaptivePeerCoordination.release(peerId, intentId);
    }
    public static boolean publishEvidence(String peerId, String scope, String side, double targetRatio, double confidence, String sourcePackExactId) {
        return AdaptivePeerCoordination.publishEvidence(peerId, scope, side, targetRatio, confidence, sourcePackExactId);
    }
    public static String snapshot() { return AdaptivePeerCoordination.snapshot(); }
}
