/*
 * Shares two tables with other peers through tab-separated files: intents that claim a scope and
 * an authority side until they expire, and evidence rows holding a target ratio and a confidence.
 * Every change edits the in-memory map or list first and then rewrites the whole file through a
 * temporary-file move. configure clears memory and reloads both files. canExecute asks winner
 * which claiming intent ranks highest for an overlapping side, and priorBias turns other peers'
 * evidence into a small multiplier. Expired intents and evidence are dropped, and both tables are
 * trimmed to their working-set budgets, before the state is read.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Coordinates execution intents and shared tuning evidence between peers through
 * files in the data directory. A primary or exclusive intent held by another peer
 * blocks local execution for an overlapping scope and side.
 */
final class AdaptivePeerCoordination {
    /**
     * OBSERVE and COOPERATIVE intents are stored and persisted but winner never picks them, so
     * they block nothing.
     */
    enum Mode { OBSERVE, COOPERATIVE, PRIMARY, EXCLUSIVE }

    /**
     * expiresEpochMs is an absolute wall-clock time; expire drops the intent once the clock
     * reaches it.
     */
    record Intent(String peerId, String intentId, GeneratedLoadingArtifacts.Scope scope,
                  AdaptiveAuthoritySide.Side side, int priority, Mode mode, long expiresEpochMs) { }

    record ExternalEvidence(String peerId, GeneratedLoadingArtifacts.Scope scope,
                            AdaptiveAuthoritySide.Side side, double targetRatio,
                            double confidence, String sourcePackExactId, long epochMs) { }

    /**
     * Keyed by key(peer, intent), so registering the same pair again replaces the row; insertion
     * order sets the row order of the file.
     */
    private static final Map<String, Intent> INTENTS = new LinkedHashMap<>();
    private static final List<ExternalEvidence> EVIDENCE = new ArrayList<>();
    private static Path intentFile;
    private static Path evidenceFile;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    /**
     * Intents and evidence carrying this id count as local, so they never block this process and
     * never feed its bias.
     */
    private static String localPeerId = "renrelio:unconfigured";
    /**
     * Blank until claimLocal runs; heartbeatLocal does nothing while it is blank.
     */
    private static String localIntentId = "";
    /**
     * Throttles heartbeatLocal to one refresh every 20 seconds.
     */
    private static long lastHeartbeat;
    private static long blockedExecutions;

    private AdaptivePeerCoordination() { }

    /**
     * Calling this again throws away the in-memory tables and reloads them from disk. With a null
     * data directory both paths are null, so reads find nothing and rewrites return at once.
     */
    static synchronized void configure(Path dataDir,
                                       AdaptiveLoadLearning.Identity id,
                                       SessionDiagnostics diag) {
        identity = id;
        diagnostics = diag;
        localPeerId = "renrelio:" + (id == null ? "unknown" : clean(id.installationId()));
        Path root = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1").resolve("peer");
        intentFile = root == null ? null : root.resolve("peer-intents-v1.tsv");
        evidenceFile = root == null ? null : root.resolve("peer-evidence-v1.tsv");
        INTENTS.clear();
        EVIDENCE.clear();
        localIntentId = "";
        lastHeartbeat = 0L;
        blockedExecutions = 0L;
        readIntents();
        readEvidence();
        expire();
    }

    /**
     * Claims the strategy's focus scope and side as PRIMARY with priority 50 and a 120 s lifetime.
     * The reply of registerIntent is not checked, so losing to another peer only shows later in
     * canExecute.
     */
    static synchronized void claimLocal(GeneratedLoadingArtifacts.Strategy strategy) {
        if (strategy == null || strategy.identity().isBlank()) return;
        localIntentId = "strategy:" + strategy.identity();
        registerIntent(localPeerId, localIntentId, strategy.focus().name(),
                strategy.authoritySide().name(), 50, "PRIMARY", 120_000L);
    }

    /**
     * Expiry and the local lease are refreshed first, so a lapsed foreign intent does not block
     * and the local claim stays alive while it is in use. It refuses only when another peer's
     * intent wins.
     */
    static synchronized boolean canExecute(GeneratedLoadingArtifacts.Scope scope,
                                           AdaptiveAuthoritySide.Side side) {
        expire();
        heartbeatLocal();
        Intent winner = winner(scope, side);
        if (winner != null && !localPeerId.equals(winner.peerId())) {
            blockedExecutions += 1L;
            return false;
        }
        return true;
    }

    /**
     * Weighted mean of (1 - ratio) over other peers' rows for this scope and an overlapping side,
     * times 0.25, kept within [0.92, 1.08]. One row with ratio 0.8 and confidence 1 gives 1 + 0.2
     * * 0.25 = 1.05. A ratio of 2.0 gives 0.75, which is raised to 0.92. Without weight it returns
     * exactly 1.0.
     */
    static synchronized double priorBias(GeneratedLoadingArtifacts.Scope scope,
                                         AdaptiveAuthoritySide.Side side) {
        expireEvidence();
        double total = 0.0;
        double weight = 0.0;
        for (ExternalEvidence e : EVIDENCE) {
            if (e.scope() == scope && sideOverlap(e.side(), side)
                    && !localPeerId.equals(e.peerId())) {
                double confidence = clamp(e.confidence(), 0.0, 1.0);
                double ratio = clamp(e.targetRatio(), 0.5, 2.0);
                total += (1.0 - ratio) * confidence;
                weight += confidence;
            }
        }
        if (weight <= 0.0001) return 1.0;
        return clamp(1.0 + (total / weight) * 0.25, 0.92, 1.08);
    }

    /**
     * Unknown scope or mode names make valueOf throw, so they end as REJECTED:invalid; side falls
     * back to COMMON. The TTL is held between 5 s and 10 min, so 1 s becomes 5 s, and priority is
     * held between -1000 and 1000. The reply is ACCEPTED when nothing wins (for example a lone
     * OBSERVE intent) and OWNED when this intent wins. Otherwise the reply names the winning peer.
     */
    static synchronized String registerIntent(String peerId, String intentId, String scope,
                                              String side, int priority, String mode,
                                              long ttlMs) {
        try {
            GeneratedLoadingArtifacts.Scope sc = GeneratedLoadingArtifacts.Scope.valueOf(clean(scope).toUpperCase());
            AdaptiveAuthoritySide.Side sd = AdaptiveAuthoritySide.parse(side, AdaptiveAuthoritySide.Side.COMMON);
            Mode md = Mode.valueOf(clean(mode).toUpperCase());
            String p = clean(peerId);
            String i = clean(intentId);
            // Checked after cleaning, so an id made only of whitespace or line breaks is rejected.
            if (p.isBlank() || i.isBlank()) return "REJECTED:missing-id";
            long ttl = Math.max(5_000L, Math.min(600_000L, ttlMs));
            Intent in = new Intent(p, i, sc, sd, Math.max(-1000, Math.min(1000, priority)),
                    md, System.currentTimeMillis() + ttl);
            INTENTS.put(key(p, i), in);
            rewriteIntents();
            Intent winner = winner(sc, sd);
            return winner == null ? "ACCEPTED" : winner.peerId().equals(p) && winner.intentId().equals(i)
                    ? "OWNED" : "COEXIST_OR_LOST:" + winner.peerId();
        } catch (Throwable t) {
            return "REJECTED:invalid";
        }
    }

    /**
     * Keeps every field except the expiry, which gets a new TTL clamped as in registerIntent; an
     * unknown pair returns false and creates nothing.
     */
    static synchronized boolean heartbeat(String peerId, String intentId, long ttlMs) {
        Intent old = INTENTS.get(key(peerId, intentId));
        if (old == null) return false;
        long ttl = Math.max(5_000L, Math.min(600_000L, ttlMs));
        INTENTS.put(key(peerId, intentId), new Intent(old.peerId(), old.intentId(), old.scope(),
                old.side(), old.priority(), old.mode(), System.currentTimeMillis() + ttl));
        rewriteIntents();
        return true;
    }

    static synchronized boolean release(String peerId, String intentId) {
        boolean removed = INTENTS.remove(key(peerId, intentId)) != null;
        if (removed) rewriteIntents();
        return removed;
    }

    /**
     * Non-finite numbers or an unknown scope return false. The row is stamped with the current
     * time, the list is trimmed to its budget and the file is rewritten.
     */
    static synchronized boolean publishEvidence(String peerId, String scope, String side,
                                                double targetRatio, double confidence,
                                                String sourcePackExactId) {
        try {
            GeneratedLoadingArtifacts.Scope sc = GeneratedLoadingArtifacts.Scope.valueOf(clean(scope).toUpperCase());
            AdaptiveAuthoritySide.Side sd = AdaptiveAuthoritySide.parse(side, AdaptiveAuthoritySide.Side.COMMON);
            if (!Double.isFinite(targetRatio) || !Double.isFinite(confidence)) return false;
            ExternalEvidence e = new ExternalEvidence(clean(peerId), sc, sd,
                    clamp(targetRatio, 0.25, 4.0), clamp(confidence, 0.0, 1.0),
                    clean(sourcePackExactId), System.currentTimeMillis());
            EVIDENCE.add(e);
            trimEvidence();
            rewriteEvidence();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Expires intents first so the count leaves out lapsed leases.
     */
    static synchronized String snapshot() {
        expire();
        return "peer=" + localPeerId + ";intents=" + INTENTS.size()
                + ";evidence=" + EVIDENCE.size() + ";blocked=" + blockedExecutions;
    }

    /**
     * Rewrites both files even if nothing changed, then logs the snapshot when diagnostics were
     * given.
     */
    static synchronized void finishClean() {
        expire();
        expireEvidence();
        rewriteIntents();
        rewriteEvidence();
        if (diagnostics != null) {
            diagnostics.event("ADAPTIVE_PEER_COORDINATION", snapshot());
        }
    }

    /**
     * Pushes the local intent's expiry to 120 s from now; the new value lives in the map until the
     * next rewrite of the file.
     */
    private static void heartbeatLocal() {
        if (localIntentId.isBlank()) return;
        long now = System.currentTimeMillis();
        if (now - lastHeartbeat < 20_000L) return;
        lastHeartbeat = now;
        Intent old = INTENTS.get(key(localPeerId, localIntentId));
        if (old != null) {
            INTENTS.put(key(localPeerId, localIntentId), new Intent(old.peerId(), old.intentId(),
                    old.scope(), old.side(), old.priority(), old.mode(), now + 120_000L));
        }
    }

    /**
     * Returns the highest-ranked PRIMARY or EXCLUSIVE intent for exactly this scope and an
     * overlapping side, or null.
     */
    private static Intent winner(GeneratedLoadingArtifacts.Scope scope,
                                 AdaptiveAuthoritySide.Side side) {
        Intent best = null;
        for (Intent in : INTENTS.values()) {
            if (in.scope() == scope && sideOverlap(in.side(), side)
                    && in.mode() != Mode.OBSERVE && in.mode() != Mode.COOPERATIVE
                    && (best == null || compare(in, best) < 0)) best = in;
        }
        return best;
    }

    /**
     * Higher priority ranks first; ties fall to the smaller peer id, then the smaller intent id,
     * so the pick does not depend on map order.
     */
    private static int compare(Intent a, Intent b) {
        int p = Integer.compare(b.priority(), a.priority());
        if (p != 0) return p;
        int peer = a.peerId().compareTo(b.peerId());
        return peer != 0 ? peer : a.intentId().compareTo(b.intentId());
    }

    /**
     * Two different sides are kept apart only when neither is CROSS_SIDE, COMMON or BOOTSTRAP.
     */
    private static boolean sideOverlap(AdaptiveAuthoritySide.Side a,
                                       AdaptiveAuthoritySide.Side b) {
        if (a == b) return true;
        if (a == AdaptiveAuthoritySide.Side.CROSS_SIDE || b == AdaptiveAuthoritySide.Side.CROSS_SIDE) return true;
        if (a == AdaptiveAuthoritySide.Side.COMMON || b == AdaptiveAuthoritySide.Side.COMMON) return true;
        return a == AdaptiveAuthoritySide.Side.BOOTSTRAP || b == AdaptiveAuthoritySide.Side.BOOTSTRAP;
    }

    /**
     * After time expiry, the rows over the budget are visited in order of soonest expiry. Six
     * intents against a budget of 4 visit the first two; a local intent among them is skipped, not
     * removed. The file is rewritten only when something was dropped.
     */
    private static void expire() {
        long now = System.currentTimeMillis();
        boolean changed = INTENTS.entrySet().removeIf(e -> e.getValue().expiresEpochMs() <= now);
        AdaptiveWorkingSetBudget.Budget b = AdaptiveWorkingSetBudget.current(identity);
        if (INTENTS.size() > b.peerIntents()) {
            ArrayList<Intent> rows = new ArrayList<>(INTENTS.values());
            rows.sort(Comparator.comparingLong(Intent::expiresEpochMs));
            int remove = INTENTS.size() - b.peerIntents();
            for (Intent in : rows) {
                if (remove-- <= 0) break;
                if (localPeerId.equals(in.peerId())) continue;
                INTENTS.remove(key(in.peerId(), in.intentId()));
                changed = true;
            }
        }
        if (changed) rewriteIntents();
    }

    /**
     * Cutoff is 30 days in milliseconds (30 * 24 * 3,600,000).
     */
    private static void expireEvidence() {
        long cutoff = System.currentTimeMillis() - 30L * 24L * 3_600_000L;
        EVIDENCE.removeIf(e -> e.epochMs() < cutoff);
        trimEvidence();
    }

    /**
     * Keeps the newest rows; 120 rows against a limit of 100 lose the 20 oldest.
     */
    private static void trimEvidence() {
        int historyLimit = AdaptiveWorkingSetBudget.historyRetention(identity).peerEvidenceRows();
        if (EVIDENCE.size() <= historyLimit) return;
        EVIDENCE.sort(Comparator.comparingLong(ExternalEvidence::epochMs));
        EVIDENCE.subList(0, EVIDENCE.size() - historyLimit).clear();
    }

    /**
     * Rows that are short or carry another tag are skipped. A row that fails to parse throws, and
     * then every intent loaded so far is discarded instead of a partial table being kept.
     */
    private static void readIntents() {
        if (intentFile == null || !Files.isRegularFile(intentFile)) return;
        try {
            for (String line : Files.readAllLines(intentFile, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\\t", -1);
                if (a.length < 8 || !"renrelio-peer-intent-v1".equals(a[0])) continue;
                Intent in = new Intent(a[1], a[2], GeneratedLoadingArtifacts.Scope.valueOf(a[3]),
                        AdaptiveAuthoritySide.parse(a[4], AdaptiveAuthoritySide.Side.COMMON),
                        Integer.parseInt(a[5]), Mode.valueOf(a[6]), Long.parseLong(a[7]));
                INTENTS.put(key(in.peerId(), in.intentId()), in);
            }
        } catch (Throwable ignored) {
            INTENTS.clear();
        }
    }

    /**
     * Follows the row rules of readIntents, and a parse failure empties the list. Values are
     * loaded without clamping; priorBias clamps them when it uses them.
     */
    private static void readEvidence() {
        if (evidenceFile == null || !Files.isRegularFile(evidenceFile)) return;
        try {
            for (String line : Files.readAllLines(evidenceFile, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] a = line.split("\\t", -1);
                if (a.length < 8 || !"renrelio-peer-evidence-v1".equals(a[0])) continue;
                EVIDENCE.add(new ExternalEvidence(a[1],
                        GeneratedLoadingArtifacts.Scope.valueOf(a[2]),
                        AdaptiveAuthoritySide.parse(a[3], AdaptiveAuthoritySide.Side.COMMON),
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]), a[6],
                        Long.parseLong(a[7])));
            }
            trimEvidence();
        } catch (Throwable ignored) {
            EVIDENCE.clear();
        }
    }

    /**
     * Ids are cleaned again so a tab or line break cannot split a row. Failures are ignored and
     * memory is left unchanged.
     */
    private static void rewriteIntents() {
        if (intentFile == null) return;
        try {
            Files.createDirectories(intentFile.getParent());
            StringBuilder b = new StringBuilder("#renrelio-peer-intent-v1\n");
            for (Intent in : INTENTS.values()) {
                b.append(String.join("\t", "renrelio-peer-intent-v1", clean(in.peerId()),
                        clean(in.intentId()), in.scope().name(), in.side().name(),
                        Integer.toString(in.priority()), in.mode().name(),
                        Long.toString(in.expiresEpochMs()))).append('\n');
            }
            atomicWrite(intentFile, b.toString());
        } catch (Throwable ignored) { }
    }

    private static void rewriteEvidence() {
        if (evidenceFile == null) return;
        try {
            Files.createDirectories(evidenceFile.getParent());
            StringBuilder b = new StringBuilder("#renrelio-peer-evidence-v1\n");
            for (ExternalEvidence e : EVIDENCE) {
                b.append(String.join("\t", "renrelio-peer-evidence-v1", clean(e.peerId()),
                        e.scope().name(), e.side().name(), Double.toString(e.targetRatio()),
                        Double.toString(e.confidence()), clean(e.sourcePackExactId()),
                        Long.toString(e.epochMs()))).append('\n');
            }
            atomicWrite(evidenceFile, b.toString());
        } catch (Throwable ignored) { }
    }

    /**
     * With the atomic move, readers see either the old file or the new one, never half of it; if
     * that move fails, a plain replacing move is tried.
     */
    private static void atomicWrite(Path file, String text) throws Exception {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String key(String peer, String intent) {
        return clean(peer) + "|" + clean(intent);
    }

    /**
     * Tabs and line breaks become spaces so a value stays in one column of one row; null becomes
     * empty.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
