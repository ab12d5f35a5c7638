/*
 * Checks, on the client, whether every registered block state gives the same hashed behaviour
 * before and after a registry rebake, and records how often that has held. configure sets the
 * phase, ensureBaseline starts a baseline scan and scanSlice advances the current scan in slices
 * bounded by a deadline. onServerStopping arms the wait for a rebake, and onIdMapping starts the
 * post scan. Each state becomes a durable ledger unit, built either from one cache snapshot or
 * from a chain of per-component hashes committed one component at a time, so a scan can resume
 * across slices and boots. Unit digests fold into one aggregate SHA-256 per scan, and
 * completeProof compares the two aggregates, appends a TSV history row and reports the result. All
 * state is static and the entry points are synchronized, so the private helpers run under that
 * lock.
 */
package org.renrelio;

import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cannot be instantiated; all state lives in static fields guarded by the class lock that the
 * synchronized entry points take.
 */
final class ForgeBlockStateRebakeEquivalenceProbe {

    /**
     * Hashed first into every aggregate, component and seed digest, and written as the first
     * column of each history row, so changing it changes every digest and separates new rows from
     * old ones.
     */
    private static final String SCHEMA = "renrelio-forge-blockstate-rebake-equivalence-v10";
    /**
     * Older row tags that countPriorEquivalent still accepts, so history written under these tags
     * keeps counting toward repeated proofs.
     */
    private static final String LEGACY_SCHEMA_V9 = "renrelio-forge-blockstate-rebake-equivalence-v9";
    private static final String LEGACY_SCHEMA_V8 = "renrelio-forge-blockstate-rebake-equivalence-v8";
    private static final String LEGACY_SCHEMA_V7 = "renrelio-forge-blockstate-rebake-equivalence-v7";
    private static final String LEGACY_SCHEMA_V6 = "renrelio-forge-blockstate-rebake-equivalence-v6";
    private static final String LEGACY_SCHEMA_V5 = "renrelio-forge-blockstate-rebake-equivalence-v5";
    private static final String LEGACY_SCHEMA_V4 = "renrelio-forge-blockstate-rebake-equivalence-v4";
    private static final String LEGACY_SCHEMA_V3 = "renrelio-forge-blockstate-rebake-equivalence-v3";
    private static final String LEGACY_SCHEMA_V2 = "renrelio-forge-blockstate-rebake-equivalence-v2";
    /**
     * Ledger phase names that keep baseline units and post-rebake units apart in the durable
     * ledger.
     */
    private static final String BASELINE_LEDGER_PHASE = "BASELINE_STATEDEF_ORDER_V8";
    private static final String POST_LEDGER_PHASE = "POST_STATEDEF_ORDER_V8";
    static final String RUNTIME_PROBE_ID = "forge-blockstate-rebake-cache";
    private static final String PROBE_ID = "forge-blockstate-rebake-cache";
    /**
     * Surface name passed to the discovery and opportunity registries and hashed into the proof
     * ticket; completeProof appends /equivalent or /mismatch to it for discovery.
     */
    private static final String SURFACE = "forge-registry-rebake/blockstate-cache";
    /**
     * Every state query below uses the empty block getter at this fixed position, so the hashed
     * values depend on the state alone and not on any loaded world.
     */
    private static final BlockPos ORIGIN = BlockPos.f_121853_;
    private static final EmptyBlockGetter EMPTY = EmptyBlockGetter.INSTANCE;

    /**
     * DISABLED on a non-client side, IDLE until ensureBaseline, BASELINE while scanning,
     * BASELINE_READY after a clean baseline, AWAITING_REBAKE once the server stops, POST while
     * rescanning after id mapping, RESULT when a scan finished, failed or was dropped.
     */
    private enum Phase { DISABLED, IDLE, BASELINE, BASELINE_READY, AWAITING_REBAKE, POST, RESULT }
    /**
     * Summary of one finished scan; digest is the aggregate with a sha256: prefix, and states and
     * failures include units resumed from the ledger.
     */
    private record ScanResult(String digest, int blocks, int states, int failures, long scanNanos) {}
    /**
     * One history row; persist writes these fields in declaration order after the schema tag, so
     * epochMs lands in column 1 and failures in column 10.
     */
    private record Stored(
            long epochMs,
            String packExact,
            String transform,
            String side,
            int blocks,
            int states,
            boolean equivalent,
            boolean transformComplete,
            boolean externalOwner,
            int failures
    ) {}
    /**
     * Resume point of a state hashed component by component: the next component index, the rolling
     * hash so far and the failures summed so far.
     */
    private record PartialProgress(int nextComponent, String rollingHash, int failures) {}
    /**
     * Digest of a single component, with failures 1 when computing it threw and 0 otherwise.
     */
    private record ComponentResult(String digest, int failures) {}

    /**
     * History TSV path; null when configure got no data directory, which turns persistence and
     * prior-proof counting into no-ops.
     */
    private static Path file;
    private static AdaptiveLoadLearning.Identity identity;
    private static SessionDiagnostics diagnostics;
    private static boolean client;
    private static boolean externalOwner;
    private static Phase phase = Phase.DISABLED;
    /**
     * Registry snapshot sorted by block key; blockIndex and stateIndex are the cursor into it and
     * into the current block's state list, kept between slices.
     */
    private static ArrayList<Block> blocks = new ArrayList<>();
    private static int blockIndex;
    private static int stateIndex;
    /**
     * Last fetched state list and the key of its block, so statesFor fetches each block's list
     * once even though scanSlice asks for it once per state.
     */
    private static String currentStatesBlock = "";
    private static List<BlockState> currentStates = List.of();
    /**
     * Running aggregate of the current scan; null outside a scan, which makes appendAggregate and
     * update do nothing.
     */
    private static MessageDigest aggregateDigest;
    /**
     * Units of the current ledger phase keyed by unit key, seeded from the ledger at scan start
     * and replaced after each commit; a unit with items above zero is a finished state.
     */
    private static Map<String, DurableSemanticProbeLedger.Unit> completedUnits = new LinkedHashMap<>();
    /**
     * scannedStates and failures include units resumed from the ledger, which startScan counts
     * once.
     */
    private static int scannedBlocks;
    private static int scannedStates;
    private static int failures;
    private static long scanNanos;
    /**
     * How fresh states split between the cache snapshot fast path and the per-component fallback.
     */
    private static int cacheSnapshotStates;
    private static int semanticFallbackStates;
    private static int cacheSnapshotMisses;
    /**
     * Timing totals and maxima for diagnostics; resetScan leaves them untouched, so finishScan can
     * still report them after its reset.
     */
    private static long stateListPrepNanos;
    private static long maxStateListPrepNanos;
    private static String maxStateListPrepBlock = "";
    private static long stateIdentityNanos;
    private static long maxStateIdentityNanos;
    private static String maxStateIdentityBlock = "";
    /**
     * True only from configure on a client until the first world load, so a baseline can only
     * start before a world is joined.
     */
    private static boolean baselineAllowedThisBoot;
    private static ScanResult baseline;
    private static ScanResult post;
    /**
     * Taken from the id mapping call and only reported in the equivalence event.
     */
    private static boolean mappingFrozen;

    private ForgeBlockStateRebakeEquivalenceProbe() {}

    /**
     * Rebinds all inputs and resets the phase, both results and the scan state, so calling it
     * again drops any scan in progress; on a non-client side the phase stays DISABLED and every
     * other entry point returns early.
     */
    static synchronized void configure(Path dataDir, AdaptiveLoadLearning.Identity id, SessionDiagnostics diag, boolean isClient) {
        identity = id;
        diagnostics = diag;
        client = isClient;
        // A null directory leaves file null and turns off history reads and writes.
        file = dataDir == null ? null : dataDir.resolve("adaptive-intelligence-v1")
                .resolve("forge-blockstate-rebake-equivalence-v1.tsv");
        externalOwner = detectExternalOwner();
        DurableSemanticProbeLedger.configure(dataDir, id);
        baselineAllowedThisBoot = client;
        phase = client ? Phase.IDLE : Phase.DISABLED;
        baseline = null;
        post = null;
        resetScan();
        if (client) {
            // Client sides register the surface with the discovery and opportunity registries on
            // each configure call.
            AdaptiveDiscoverySurfaceRegistry.discover(
                    GeneratedLoadingArtifacts.Scope.WORLD_EXIT, SURFACE, "fl194-forge-rebake-equivalence");
            AdaptiveSurgicalOpportunityRegistry.observe(
                    GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                    SURFACE,
                    AdaptiveSurgicalOpportunityRegistry.Family.DERIVED_RESULT_REUSE,
                    "HIGH",
                    -1.0d,
                    "forge-blockstate-rebake");
        }
        if (diagnostics != null) {
            diagnostics.event(
                    "FORGE_BLOCKSTATE_REBAKE_PROBE",
                    "status=" + phase
                            + " externalOwner=" + externalOwner
                            + " transformComplete=" + TransformationEnvironmentFingerprint.complete()
                            + " executionAllowed=false"
                            + " authority=NONE");
        }
    }

    /**
     * Starts a baseline from IDLE, or restarts one from RESULT, only while no world has been
     * loaded this boot; in any other phase the call has no effect.
     */
    static synchronized void ensureBaseline() {
        if (!client || !baselineAllowedThisBoot) {
            return;
        }
        if (phase == Phase.IDLE || phase == Phase.RESULT) {
            startScan(Phase.BASELINE);
        }
    }

    /**
     * A world load closes baseline starts for the rest of the boot and drops a scan in progress;
     * other phases, including AWAITING_REBAKE, are left as they are.
     */
    static synchronized void onClientWorldLoad() {
        if (!client) {
            return;
        }
        baselineAllowedThisBoot = false;
        if (phase == Phase.BASELINE) {
            if (diagnostics != null) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=BASELINE_DEFERRED_TO_NEXT_SAFE_START"
                                + " scannedStates=" + scannedStates
                                + " durableUnits=" + DurableSemanticProbeLedger.count(PROBE_ID, BASELINE_LEDGER_PHASE)
                                + " cacheSnapshotStates=" + cacheSnapshotStates
                                + " semanticFallbackStates=" + semanticFallbackStates
                                + " cacheSnapshotMisses=" + cacheSnapshotMisses
                                + " structuralPreflightRejects=" + ForgeBlockStateCacheSnapshot.structuralPreflightRejects()
                                + " structuralDeadlineRejects=" + ForgeBlockStateCacheSnapshot.structuralDeadlineRejects()
                                + " structuralResumeSlices=" + ForgeBlockStateCacheSnapshot.structuralResumeSlices()
                                + " bitSetCursors=" + ForgeBlockStateCacheSnapshot.bitSetCursors()
                                + " bitSetWords=" + ForgeBlockStateCacheSnapshot.bitSetWordsProcessed()
                                + " maxBitSetWords=" + ForgeBlockStateCacheSnapshot.maxBitSetWords()
                                + " stateListPrepUs=" + (stateListPrepNanos / 1_000L)
                                + " maxStateListPrepUs=" + (maxStateListPrepNanos / 1_000L)
                                + " maxStateListPrepBlock=" + clean(maxStateListPrepBlock)
                                + " stateIdentityUs=" + (stateIdentityNanos / 1_000L)
                                + " maxStateIdentityUs=" + (maxStateIdentityNanos / 1_000L)
                                + " maxStateIdentityBlock=" + clean(maxStateIdentityBlock)
                                + " executionAllowed=false");
            }
            // The durable baseline ledger is kept; only the in-memory scan is dropped.
            phase = Phase.RESULT;
            baseline = null;
            resetScan();
        } else if (phase == Phase.POST) {
            if (diagnostics != null) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=POST_SCAN_ABORTED_WORLD_LOAD"
                                + " scannedStates=" + scannedStates
                                + " executionAllowed=false");
            }
            // Post units are cleared so a later post scan starts from nothing, and the baseline is
            // discarded, so a new baseline must finish before another rebake check.
            DurableSemanticProbeLedger.clear(PROBE_ID, POST_LEDGER_PHASE);
            phase = Phase.RESULT;
            baseline = null;
            post = null;
            resetScan();
        }
    }

    /**
     * Only a finished baseline with no failures arms the rebake wait; a baseline still scanning is
     * dropped from memory, but its ledger units are not cleared, so a later baseline scan resumes
     * from them.
     */
    static synchronized void onServerStopping() {
        if (!client) {
            return;
        }
        if (phase == Phase.BASELINE_READY && baseline != null && baseline.failures() == 0) {
            phase = Phase.AWAITING_REBAKE;
            if (diagnostics != null) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=AWAITING_REBAKE"
                                + " baselineStates=" + baseline.states()
                                + " baselineDigest=" + shortId(baseline.digest()));
            }
        } else if (phase == Phase.BASELINE) {
            if (diagnostics != null) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=BASELINE_INCOMPLETE scannedStates=" + scannedStates + " executionAllowed=false");
            }
            phase = Phase.RESULT;
            baseline = null;
            resetScan();
        }
    }

    /**
     * Begins the post-rebake scan only when a clean baseline is waiting; a second call during POST
     * returns early because the phase is no longer AWAITING_REBAKE.
     */
    static synchronized void onIdMapping(boolean isFrozen) {
        if (!client || phase != Phase.AWAITING_REBAKE || baseline == null) {
            return;
        }
        mappingFrozen = isFrozen;
        startScan(Phase.POST);
        if (diagnostics != null) {
            diagnostics.event(
                    "FORGE_BLOCKSTATE_REBAKE_PROBE",
                    "status=POST_REBAKE_SCAN mappingFrozen=" + isFrozen + " executionAllowed=false");
        }
    }

    /**
     * True while a scan still needs slices, telling the caller to keep calling scanSlice.
     */
    static synchronized boolean backgroundPending() {
        return client && (phase == Phase.BASELINE || phase == Phase.POST);
    }

    /**
     * Advances the active scan until the System.nanoTime deadline and returns true when nothing is
     * left to do: no scan is active or this slice finished it. Each loop pass handles at most one
     * state, or one component of a state, and keeps its cursor in static fields, so the next call
     * continues where this one stopped.
     */
    static synchronized boolean scanSlice(long deadlineNs) {
        if (!client || (phase != Phase.BASELINE && phase != Phase.POST)) {
            return true;
        }
        // A deadline that has already passed does no work and reports work still pending.
        if (deadlineNs <= System.nanoTime()) {
            return false;
        }
        long sliceStart = System.nanoTime();
        try {
        while (System.nanoTime() < deadlineNs && blockIndex < blocks.size()) {
            Block block = blocks.get(blockIndex);
            String blockKey = blockKey(block);
            List<BlockState> states;
            // A block whose state list cannot be fetched becomes one finished failed unit under a
            // #state-definition key, counts as scanned, and the scan moves to the next block.
            try {
                AdaptiveSurgicalProbeRuntime.markStep(PROBE_ID, "state-list-prep");
                states = statesFor(block, blockKey);
            } catch (Throwable t) {
                String failedKey = blockKey + "#state-definition";
                var failed = commitFailedFinalUnit(failedKey, t);
                completedUnits.put(failedKey, failed);
                appendAggregate(failedKey, failed);
                failures += failed.failures();
                scannedBlocks++;
                blockIndex++;
                stateIndex = 0;
                currentStatesBlock = "";
                currentStates = List.of();
                continue;
            }
            // A block with no states still leaves a marker in the aggregate, so adding or removing
            // such a block changes the digest.
            if (states.isEmpty()) {
                update(aggregateDigest, "EMPTY_BLOCK=" + blockKey);
                scannedBlocks++;
                blockIndex++;
                stateIndex = 0;
                currentStatesBlock = "";
                currentStates = List.of();
                continue;
            }
            // The cursor is past the last state, so the block is done: advance to the next block
            // and drop the cached list.
            if (stateIndex >= states.size()) {
                scannedBlocks++;
                blockIndex++;
                stateIndex = 0;
                currentStatesBlock = "";
                currentStates = List.of();
                continue;
            }
            BlockState state = states.get(stateIndex);
            AdaptiveSurgicalProbeRuntime.markStep(PROBE_ID, "state-identity");
            long stateIdentityStartedNs = System.nanoTime();
            // The key is timed because it hashes the state's text form; the block with the slowest
            // key is kept for diagnostics.
            String stateKey = stateUnitKey(blockKey, state);
            long stateIdentityCostNs = Math.max(0L, System.nanoTime() - stateIdentityStartedNs);
            AdaptiveSurgicalProbeRuntime.observeAtomicStep(PROBE_ID, "state-identity", stateIdentityCostNs);
            stateIdentityNanos += stateIdentityCostNs;
            if (stateIdentityCostNs > maxStateIdentityNanos) {
                maxStateIdentityNanos = stateIdentityCostNs;
                maxStateIdentityBlock = blockKey;
            }
            // A finished unit, resumed from the ledger or done earlier, is only folded into the
            // aggregate; its states and failures were already counted.
            var stateUnit = completedUnits.get(stateKey);
            if (stateUnit != null && stateUnit.items() > 0) {
                appendAggregate(stateKey, stateUnit);
                stateIndex++;
                continue;
            }
            // A partial or missing unit resumes from its stored component; each call below commits
            // at most one step, so a fallback state takes several loop passes with stateIndex
            // unchanged until its items becomes 1.
            PartialProgress progress = partialProgress(stateKey, stateUnit);
            var updated = computeAndCommitNextComponent(stateKey, block, state, progress, deadlineNs);
            // null means the cache snapshot ran out of time; breaking leaves the cursor on this
            // state so the next slice retries it.
            if (updated == null) {
                break;
            }
            completedUnits.put(stateKey, updated);
            // Only a finished unit is counted and moves the cursor; a partial one stays in
            // completedUnits for the next pass.
            if (updated.items() > 0) {
                appendAggregate(stateKey, updated);
                scannedStates += updated.items();
                failures += Math.max(0, updated.failures());
                stateIndex++;
            }
            if (System.nanoTime() >= deadlineNs) {
                break;
            }
        }
        } finally {
            // Slice time accrues even when the loop exits by exception.
            scanNanos += Math.max(0L, System.nanoTime() - sliceStart);
        }
        // finishScan always leaves a phase other than BASELINE or POST, so this returns true once
        // the last block is done.
        if (blockIndex >= blocks.size()) {
            finishScan();
            return phase != Phase.BASELINE && phase != Phase.POST;
        }
        return false;
    }

    /**
     * Snapshots and sorts the block registry, resets the counters, seeds the aggregate with a
     * header and loads durable units of the target ledger phase so finished states are not
     * recomputed. The phase is set last, so a failure anywhere leaves RESULT instead of a
     * half-started scan.
     */
    private static void startScan(Phase next) {
        try {
            ArrayList<Block> snapshot = new ArrayList<>();
            for (Block block : BuiltInRegistries.f_256975_) {
                if (block != null) {
                    snapshot.add(block);
                }
            }
            // Sorting by registry key gives the same visit order in baseline and post scans, which
            // the order-sensitive aggregate needs in order to match.
            snapshot.sort(Comparator.comparing(ForgeBlockStateRebakeEquivalenceProbe::blockKey));
            blocks = snapshot;
            stateIndex = 0;
            blockIndex = 0;
            failures = 0;
            scannedStates = 0;
            scannedBlocks = 0;
            cacheSnapshotMisses = 0;
            semanticFallbackStates = 0;
            cacheSnapshotStates = 0;
            maxStateListPrepNanos = 0L;
            stateListPrepNanos = 0L;
            maxStateListPrepBlock = "";
            maxStateIdentityNanos = 0L;
            stateIdentityNanos = 0L;
            maxStateIdentityBlock = "";
            scanNanos = 0L;
            currentStatesBlock = "";
            currentStates = List.of();
            ForgeBlockStateCacheSnapshot.beginScan();
            aggregateDigest = MessageDigest.getInstance("SHA-256");
            // The header binds the aggregate to the schema, pack identity, transform fingerprint
            // and block count, so a change in any of them makes baseline and post digests differ.
            update(aggregateDigest, SCHEMA);
            update(aggregateDigest, "pack=" + (identity == null ? "" : identity.packExactId()));
            update(aggregateDigest, "transform=" + TransformationEnvironmentFingerprint.fingerprint());
            update(aggregateDigest, "blocks=" + blocks.size());
            String ledgerPhase = ledgerPhase(next);
            // A post scan never resumes old post units; only baseline units are reused across
            // boots.
            if (next == Phase.POST) {
                DurableSemanticProbeLedger.clear(PROBE_ID, POST_LEDGER_PHASE);
            }
            completedUnits = new LinkedHashMap<>(DurableSemanticProbeLedger.units(PROBE_ID, ledgerPhase));
            // Resumed finished units are counted here once; scanSlice folds them into the
            // aggregate without counting them again.
            for (var unit : completedUnits.values()) {
                if (unit.items() > 0) {
                    scannedStates += unit.items();
                    failures += Math.max(0, unit.failures());
                }
            }
            phase = next;
            if (diagnostics != null && !completedUnits.isEmpty()) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=" + next + "_RESUMED"
                                + " durableUnits=" + completedUnits.size()
                                + " states=" + scannedStates
                                + " cacheSnapshotFastPath=true"
                                + " componentFallback=true"
                                + " executionAllowed=false");
            }
        } catch (Throwable t) {
            phase = Phase.RESULT;
            resetScan();
            if (diagnostics != null) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=SCAN_START_FAILED error=" + t.getClass().getSimpleName()
                                + " executionAllowed=false");
            }
        }
    }

    /**
     * Returns the cached list when the same block is asked again and times only real fetches,
     * including ones that throw; a throwing fetch leaves the cache on the previous block. A null
     * list is treated as empty.
     */
    private static List<BlockState> statesFor(Block block, String blockKey) {
        if (blockKey.equals(currentStatesBlock)) {
            return currentStates;
        }
        long startedNs = System.nanoTime();
        try {
            ImmutableList<BlockState> list = block.m_49965_().m_61056_();
            currentStatesBlock = blockKey;
            currentStates = list == null ? List.of() : list;
            return currentStates;
        } finally {
            long cost = Math.max(0L, System.nanoTime() - startedNs);
            AdaptiveSurgicalProbeRuntime.observeAtomicStep(PROBE_ID, "state-list-prep", cost);
            stateListPrepNanos += cost;
            if (cost > maxStateListPrepNanos) {
                maxStateListPrepNanos = cost;
                maxStateListPrepBlock = blockKey;
            }
        }
    }

    /**
     * The key is the block key plus the SHA-256 of the state's string form, so it is the same
     * across boots as long as that text is; a state of block a:b maps to "a:b#" followed by the
     * hex hash.
     */
    private static String stateUnitKey(String blockKey, BlockState state) {
        String semantic = String.valueOf(state);
        return blockKey + "#" + GeneratedLoadingArtifacts.sha256(semantic);
    }

    /**
     * Layout: 8 fixed components, one face-occlusion entry per direction, then one sturdy check
     * per direction and support type; with six directions and three support types that is 8 + 6 +
     * 18 = 32.
     */
    private static int componentCount() {
        return 8 + Direction.values().length + (Direction.values().length * SupportType.values().length);
    }

    /**
     * Maps an index in that layout to a label that goes into both the component digest and the
     * rolling hash, so labels must stay stable for stored partial units to resume correctly.
     */
    private static String componentLabel(int index) {
        return switch (index) {
            case 0 -> "identity";
            case 1 -> "light";
            case 2 -> "sky";
            case 3 -> "solid";
            case 4 -> "full-collision";
            case 5 -> "large-collision";
            case 6 -> "collision-shape";
            case 7 -> "occlusion-shape";
            default -> {
                int fixedComponents = 8;
                int faces = Direction.values().length;
                if (index < fixedComponents + faces) {
                    yield "face-occlusion:" + Direction.values()[index - fixedComponents].name();
                }
                // Sturdy indices run direction-major: with six directions and three support types,
                // index 20 gives sturdyIndex 20 - 8 - 6 = 6, so direction 6 / 3 = 2 and support 6
                // % 3 = 0.
                int sturdyIndex = index - fixedComponents - faces;
                Direction[] directions = Direction.values();
                SupportType[] supports = SupportType.values();
                int dir = sturdyIndex / supports.length;
                int support = sturdyIndex % supports.length;
                yield "sturdy:" + directions[dir].name() + ":" + supports[support].name();
            }
        };
    }

    /**
     * Reads a resume point from a stored digest of the form partial-v2:<next>:<rolling>; a
     * missing, finished or unreadable unit, or a next index outside 0 to componentCount, restarts
     * at component 0 with a fresh seed. Example: partial-v2:5:abc resumes at component 5 with
     * rolling hash abc.
     */
    private static PartialProgress partialProgress(String stateKey, DurableSemanticProbeLedger.Unit unit) {
        if (unit == null || unit.items() > 0) return new PartialProgress(0, seedRollingHash(stateKey), 0);
        try {
            String digest = unit.digest();
            if (digest == null || !digest.startsWith("partial-v2:")) return new PartialProgress(0, seedRollingHash(stateKey), 0);
            // The limit of 3 keeps everything after the second colon as the hash; a digest without
            // a third part fails on parts[2] and falls to the catch.
            String[] parts = digest.split(":", 3);
            int next = Integer.parseInt(parts[1]);
            if (next < 0 || next > componentCount() || parts[2] == null || parts[2].isBlank()) {
                return new PartialProgress(0, seedRollingHash(stateKey), 0);
            }
            return new PartialProgress(next, parts[2], Math.max(0, unit.failures()));
        } catch (Throwable ignored) {
            return new PartialProgress(0, seedRollingHash(stateKey), 0);
        }
    }

    /**
     * Commits the next step of one state to the ledger and returns the new unit, or null when the
     * structural snapshot did not finish before its deadline. A fresh state first tries the cache
     * snapshot, which finishes the unit in one step; otherwise exactly one component is computed
     * and the rolling hash is committed as partial or final.
     */
    private static DurableSemanticProbeLedger.Unit computeAndCommitNextComponent(
            String stateKey,
            Block block,
            BlockState state,
            PartialProgress progress,
            long deadlineNs
    ) {
        String ledgerPhase = ledgerPhase(phase);
        // Zero marks a fresh state; a resumed partial state skips the snapshot attempt and goes
        // straight to its next component.
        if (progress.nextComponent() <= 0) {
            long nowNs = System.nanoTime();
            long remainingNs = deadlineNs > nowNs ? deadlineNs - nowNs : 0L;
            // The snapshot gets three fifths of the remaining time, held between 75 and 400
            // microseconds and never past the deadline. Example: 1,000,000 ns left gives 600,000,
            // capped to 400,000; 100,000 left gives 60,000, raised to 75,000; 50,000 left gives
            // 75,000, cut to 50,000.
            long structuralAllowanceNs = Math.min(
                    400_000L,
                    Math.max(75_000L, remainingNs * 3L / 5L));
            // With no time left, the structural deadline is the current time.
            long structuralDeadlineNs = remainingNs <= 0L ? nowNs : nowNs + Math.min(remainingNs, structuralAllowanceNs);
            AdaptiveSurgicalProbeRuntime.markStep(PROBE_ID, "cache-structural-snapshot");
            long structuralStartedNs = System.nanoTime();
            ForgeBlockStateCacheSnapshot.Step snapshot =
                    ForgeBlockStateCacheSnapshot.snapshotStep(state, structuralDeadlineNs);
            AdaptiveSurgicalProbeRuntime.observeAtomicStep(
                    PROBE_ID,
                    "cache-structural-snapshot",
                    Math.max(0L, System.nanoTime() - structuralStartedNs));
            if (!snapshot.complete()) return null;
            // A supported snapshot finishes the state as one item with no failures; its digest
            // mixes a fixed tag, the state key and the snapshot digest.
            if (snapshot.supported()) {
                String digest = "sha256:" + GeneratedLoadingArtifacts.sha256(String.join(
                        "|",
                        "renrelio-cache-snapshot-state-v3-resumable",
                        stateKey,
                        snapshot.digest()));
                AdaptiveSurgicalProbeRuntime.markStep(PROBE_ID, "durable-ledger-commit");
                long ledgerStartedNs = System.nanoTime();
                DurableSemanticProbeLedger.put(PROBE_ID, ledgerPhase, stateKey, digest, 1, 0);
                AdaptiveSurgicalProbeRuntime.observeAtomicStep(
                        PROBE_ID,
                        "durable-ledger-commit",
                        Math.max(0L, System.nanoTime() - ledgerStartedNs));
                cacheSnapshotStates++;
                return new DurableSemanticProbeLedger.Unit(
                        PROBE_ID, ledgerPhase, stateKey, digest, 1, 0, System.currentTimeMillis());
            }
            // An unsupported snapshot counts as a miss, and the state falls through to component 0
            // of the fallback.
            cacheSnapshotMisses++;
            semanticFallbackStates++;
        }
        // Clamping keeps the index inside the layout; a resume point equal to componentCount is
        // computed as the last component.
        int component = Math.max(0, Math.min(componentCount() - 1, progress.nextComponent()));
        String label = componentLabel(component);
        String repairStep = "semantic-component:" + label;
        AdaptiveSurgicalProbeRuntime.markStep(PROBE_ID, repairStep);
        long componentStartedNs = System.nanoTime();
        // The component itself is not bound by the deadline; scanSlice checks the deadline only
        // after this returns.
        ComponentResult result = computeComponent(label, block, state, component);
        AdaptiveSurgicalProbeRuntime.observeAtomicStep(
                PROBE_ID,
                repairStep,
                Math.max(0L, System.nanoTime() - componentStartedNs));
        int cumulativeFailures = Math.max(0, progress.failures()) + Math.max(0, result.failures());
        // Each component extends the chain with its label, digest and failure count, so a failing
        // component still advances and still shapes the final digest.
        String rolling = roll(progress.rollingHash(), label, result.digest(), result.failures());
        // After the last component the unit becomes final with a sha256: digest and one item;
        // before that it is stored as partial-v2 with the next index. With 32 components,
        // finishing component 31 completes it, while finishing component 4 stores
        // partial-v2:5:<hash>.
        boolean complete = component + 1 >= componentCount();
        String digest = complete
                ? "sha256:" + rolling
                : "partial-v2:" + (component + 1) + ":" + rolling;
        int items = complete ? 1 : 0;
        AdaptiveSurgicalProbeRuntime.markStep(PROBE_ID, "durable-ledger-commit");
        long ledgerStartedNs = System.nanoTime();
        // Committing after every component lets the scan resume at the next component after a
        // slice break or a restart.
        DurableSemanticProbeLedger.put(PROBE_ID, ledgerPhase, stateKey, digest, items, cumulativeFailures);
        AdaptiveSurgicalProbeRuntime.observeAtomicStep(
                PROBE_ID,
                "durable-ledger-commit",
                Math.max(0L, System.nanoTime() - ledgerStartedNs));
        return new DurableSemanticProbeLedger.Unit(
                PROBE_ID, ledgerPhase, stateKey, digest, items, cumulativeFailures, System.currentTimeMillis());
    }

    /**
     * Hashes one component under the schema and its label; any throwable becomes an error digest
     * of the label and exception class with one failure, so the state keeps advancing.
     */
    private static ComponentResult computeComponent(String label, Block block, BlockState state, int componentIndex) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            update(md, SCHEMA);
            update(md, "COMPONENT=" + label);
            updateComponent(md, block, state, componentIndex);
            return new ComponentResult("sha256:" + HexFormat.of().formatHex(md.digest()), 0);
        } catch (Throwable t) {
            return new ComponentResult("error:" + GeneratedLoadingArtifacts.sha256(label + "|" + t.getClass().getName()), 1);
        }
    }

    /**
     * Start of a state's hash chain, tied to the schema and the state key so equal component
     * results under different states still give different chains.
     */
    private static String seedRollingHash(String stateKey) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            update(md, SCHEMA);
            update(md, "STATE_UNIT=" + stateKey);
            return HexFormat.of().formatHex(md.digest());
        } catch (Throwable t) {
            return GeneratedLoadingArtifacts.sha256(SCHEMA + "|" + stateKey);
        }
    }

    /**
     * One link of the chain: SHA-256 over the previous hex hash and a label|digest|failures line,
     * returned as hex.
     */
    private static String roll(String previous, String label, String componentDigest, int componentFailures) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            update(md, previous);
            update(md, label + "|" + componentDigest + "|" + componentFailures);
            return HexFormat.of().formatHex(md.digest());
        } catch (Throwable t) {
            return GeneratedLoadingArtifacts.sha256(previous + "|" + label + "|" + componentDigest + "|" + componentFailures);
        }
    }

    /**
     * Stores a finished unit with one item and one failure, whose error digest hashes the unit key
     * and the exception class name.
     */
    private static DurableSemanticProbeLedger.Unit commitFailedFinalUnit(String unitKey, Throwable t) {
        String ledgerPhase = ledgerPhase(phase);
        String digest = "error:" + GeneratedLoadingArtifacts.sha256(
                unitKey + "|" + (t == null ? "unknown" : t.getClass().getName()));
        DurableSemanticProbeLedger.put(PROBE_ID, ledgerPhase, unitKey, digest, 1, 1);
        return new DurableSemanticProbeLedger.Unit(
                PROBE_ID, ledgerPhase, unitKey, digest, 1, 1, System.currentTimeMillis());
    }

    /**
     * Adds one UNIT=key|digest|items|failures line to the aggregate; does nothing when no scan is
     * active.
     */
    private static void appendAggregate(String unitKey, DurableSemanticProbeLedger.Unit unit) {
        if (aggregateDigest == null || unit == null) {
            return;
        }
        update(aggregateDigest,
                "UNIT=" + unitKey
                        + "|" + unit.digest()
                        + "|" + unit.items()
                        + "|" + unit.failures());
    }

    /**
     * Every phase except POST maps to the baseline ledger, so commits made during a baseline scan
     * land there.
     */
    private static String ledgerPhase(Phase p) {
        return p == Phase.POST ? POST_LEDGER_PHASE : BASELINE_LEDGER_PHASE;
    }

    /**
     * Seals the aggregate into a ScanResult and routes it by the phase that produced it: a
     * baseline becomes BASELINE_READY only with zero failures, a post scan goes to completeProof,
     * and anything else or any throw ends in RESULT.
     */
    private static void finishScan() {
        try {
            if (aggregateDigest == null) {
                throw new IllegalStateException("missing aggregate digest");
            }
            String hex = "sha256:" + HexFormat.of().formatHex(aggregateDigest.digest());
            ScanResult result = new ScanResult(hex, blocks.size(), scannedStates, failures, scanNanos);
            Phase completed = phase;
            // The counters are copied before resetScan zeroes them, because the diagnostics below
            // report them after the reset.
            int snapshotStates = cacheSnapshotStates, fallbackStates = semanticFallbackStates, snapshotMisses = cacheSnapshotMisses;
            resetScan();
            if (completed == Phase.BASELINE) {
                baseline = result;
                phase = failuresFor(result) == 0 ? Phase.BASELINE_READY : Phase.RESULT;
                if (diagnostics != null) {
                    diagnostics.event(
                            "FORGE_BLOCKSTATE_REBAKE_PROBE",
                            "status=" + phase
                                    + " blocks=" + result.blocks()
                                    + " states=" + result.states()
                                    + " failures=" + result.failures()
                                    + " scanUs=" + (result.scanNanos() / 1_000L)
                                    + " digest=" + shortId(result.digest())
                                    + " cacheSnapshotStates=" + snapshotStates
                                    + " semanticFallbackStates=" + fallbackStates
                                    + " cacheSnapshotMisses=" + snapshotMisses
                                    + " structuralPreflightRejects=" + ForgeBlockStateCacheSnapshot.structuralPreflightRejects()
                                    + " structuralDeadlineRejects=" + ForgeBlockStateCacheSnapshot.structuralDeadlineRejects()
                                    + " structuralResumeSlices=" + ForgeBlockStateCacheSnapshot.structuralResumeSlices()
                                    + " bitSetCursors=" + ForgeBlockStateCacheSnapshot.bitSetCursors()
                                    + " bitSetWords=" + ForgeBlockStateCacheSnapshot.bitSetWordsProcessed()
                                    + " maxBitSetWords=" + ForgeBlockStateCacheSnapshot.maxBitSetWords()
                                    + " stateListPrepUs=" + (stateListPrepNanos / 1_000L)
                                    + " maxStateListPrepUs=" + (maxStateListPrepNanos / 1_000L)
                                    + " maxStateListPrepBlock=" + clean(maxStateListPrepBlock)
                                    + " stateIdentityUs=" + (stateIdentityNanos / 1_000L)
                                    + " maxStateIdentityUs=" + (maxStateIdentityNanos / 1_000L)
                                    + " maxStateIdentityBlock=" + clean(maxStateIdentityBlock)
                                    + " durable=true"
                                    + " cacheSnapshotFastPath=true"
                                    + " componentFallback=true"
                                    + " executionAllowed=false");
                }
            } else if (completed == Phase.POST) {
                post = result;
                completeProof();
            } else {
                phase = Phase.RESULT;
            }
        } catch (Throwable t) {
            phase = Phase.RESULT;
            resetScan();
            if (diagnostics != null) {
                diagnostics.event(
                        "FORGE_BLOCKSTATE_REBAKE_PROBE",
                        "status=SCAN_FINISH_FAILED error=" + t.getClass().getSimpleName()
                                + " executionAllowed=false");
            }
        }
    }

    /**
     * Registry name of the block, or unknown when it has none or the lookup throws.
     */
    private static String blockKey(Block block) {
        try {
            ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
            return key == null ? "unknown" : key.toString();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * A missing result counts as failed, so it can never yield BASELINE_READY.
     */
    private static int failuresFor(ScanResult r) {
        return r == null ? Integer.MAX_VALUE : r.failures();
    }

    /**
     * Compares baseline and post, counts earlier matching proofs in the history file, appends this
     * run's row, publishes the result to the discovery and opportunity registries, clears both
     * ledger phases so the next check starts from scratch, and ends in RESULT.
     */
    private static void completeProof() {
        ScanResult before = baseline;
        ScanResult after = post;
        boolean transformComplete = TransformationEnvironmentFingerprint.complete();
        // Equivalence needs both scans present and without failures, equal block and state counts,
        // and equal, non-blank aggregate digests.
        boolean equivalent = before != null
                && after != null
                && before.failures() == 0
                && after.failures() == 0
                && before.blocks() == after.blocks()
                && before.states() == after.states()
                && !before.digest().isBlank()
                && before.digest().equals(after.digest());
        String pack = identity == null ? "" : clean(identity.packExactId());
        String side = identity == null ? "UNKNOWN" : clean(identity.runtimeSide());
        String transform = clean(TransformationEnvironmentFingerprint.fingerprint());
        // Counting happens before persist, so this run's own row is not included.
        int priorEquivalent = countPriorEquivalent(pack, transform, side);
        // Example: two earlier matching rows give repeated 3; a non-equivalent run or an
        // incomplete transform gives 0.
        int repeated = equivalent && transformComplete ? priorEquivalent + 1 : 0;
        // Requires at least one earlier matching proof (repeated of 2 or more), a complete
        // transform fingerprint and no external owner.
        boolean futureCandidateEligible = equivalent && transformComplete && !externalOwner && repeated >= 2;
        // A missing scan counts as one failure in the stored total, so such a row never counts as
        // a prior proof.
        persist(new Stored(
                System.currentTimeMillis(), pack, transform, side,
                after == null ? 0 : after.blocks(),
                after == null ? 0 : after.states(),
                equivalent, transformComplete, externalOwner,
                (before == null ? 1 : before.failures()) + (after == null ? 1 : after.failures())));
        AdaptiveDiscoverySurfaceRegistry.discover(
                GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                SURFACE + (equivalent ? "/equivalent" : "/mismatch"),
                "fl194-equivalence-result");
        // The ticket is empty unless equivalent; otherwise it hashes the surface, identity fields,
        // both digests and the state count.
        String proofTicket = equivalent && before != null && after != null
                ? "flproof:" + GeneratedLoadingArtifacts.sha256(String.join(
                        "|", SURFACE, pack, transform, side, before.digest(), after.digest(),
                        Integer.toString(after.states())))
                : "";
        AdaptiveSurgicalOpportunityRegistry.recordEquivalenceProof(
                GeneratedLoadingArtifacts.Scope.WORLD_EXIT,
                SURFACE,
                AdaptiveSurgicalOpportunityRegistry.Family.DERIVED_RESULT_REUSE,
                equivalent,
                repeated,
                proofTicket,
                externalOwner,
                "fl194-equivalence-proof");
        DurableSemanticProbeLedger.clear(PROBE_ID, BASELINE_LEDGER_PHASE);
        DurableSemanticProbeLedger.clear(PROBE_ID, POST_LEDGER_PHASE);
        if (diagnostics != null) {
            diagnostics.event(
                    "FORGE_BLOCKSTATE_REBAKE_EQUIVALENCE",
                    "equivalent=" + equivalent
                            + " repeatedProofs=" + repeated
                            + " blocks=" + (after == null ? 0 : after.blocks())
                            + " states=" + (after == null ? 0 : after.states())
                            + " baseline=" + shortId(before == null ? "" : before.digest())
                            + " post=" + shortId(after == null ? "" : after.digest())
                            + " mappingFrozen=" + mappingFrozen
                            + " transformComplete=" + transformComplete
                            + " externalOwner=" + externalOwner
                            + " futureCandidateEligible=" + futureCandidateEligible
                            + " proofTicket=" + shortId(proofTicket)
                            + " executionAllowed=false"
                            + " authority=NONE");
        }
        phase = Phase.RESULT;
    }

    /**
     * Hashes the single component at index, using the same layout as componentLabel: indices 1 to
     * 7 hash one queried value or shape each, then face occlusion per direction, then sturdy
     * checks in direction-major order.
     */
    private static void updateComponent(MessageDigest md, Block block, BlockState state, int index) {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
        // Component 0 hashes the registry key and the state's text, so a renamed block or changed
        // property alters the chain from its start.
        if (index == 0) {
            update(md, "STATE=" + (key == null ? "unknown" : key) + "|" + state);
        } else if (index == 1) {
            update(md, "light=" + state.m_60739_(EMPTY, ORIGIN));
        } else if (index == 2) {
            update(md, "sky=" + state.m_60631_(EMPTY, ORIGIN));
        } else if (index == 3) {
            update(md, "solid=" + state.m_60804_(EMPTY, ORIGIN));
        } else if (index == 4) {
            update(md, "fullCollision=" + state.m_60838_(EMPTY, ORIGIN));
        } else if (index == 5) {
            update(md, "largeCollision=" + state.m_60779_());
        } else if (index == 6) {
            updateShape(md, "collision", state.m_60812_(EMPTY, ORIGIN));
        } else if (index == 7) {
            updateShape(md, "occlusion", state.m_60768_(EMPTY, ORIGIN));
        } else if (index < 8 + Direction.values().length) {
            Direction direction = Direction.values()[index - 8];
            updateShape(md, "faceOcclusion:" + direction.name(), state.m_60655_(EMPTY, ORIGIN, direction));
        } else {
            SupportType[] supports = SupportType.values();
            int sturdyIndex = index - 8 - Direction.values().length;
            int dir = sturdyIndex / supports.length;
            int support = sturdyIndex % supports.length;
            Direction direction = Direction.values()[dir];
            SupportType type = supports[support];
            update(md, "sturdy:" + direction.name() + ":" + type.name()
                    + "=" + state.m_60659_(EMPTY, ORIGIN, direction, type));
        }
    }

    private static void updateState(MessageDigest md, Block block, BlockState state) {
        ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(block);
        update(md, "STATE=" + (key == null ? "unknown" : key) + "|" + state);
        update(md, "light=" + state.m_60739_(EMPTY, ORIGIN));
        update(md, "sky=" + state.m_60631_(EMPTY, ORIGIN));
        update(md, "solid=" + state.m_60804_(EMPTY, ORIGIN));
        update(md, "fullCollision=" + state.m_60838_(EMPTY, ORIGIN));
        update(md, "largeCollision=" + state.m_60779_());
        updateShape(md, "collision", state.m_60812_(EMPTY, ORIGIN));
        updateShape(md, "occlusion", state.m_60768_(EMPTY, ORIGIN));
        for (Direction direction : Direction.values()) {
            updateShape(md, "faceOcclusion:" + direction.name(), state.m_60655_(EMPTY, ORIGIN, direction));
            for (SupportType support : SupportType.values()) {
                update(md, "sturdy:" + direction.name() + ":" + support.name()
                        + "=" + state.m_60659_(EMPTY, ORIGIN, direction, support));
            }
        }
    }

    /**
     * Hashes a shape as a null flag followed by either its structural digest or, when none is
     * available, the box count and each box's six coordinates as raw bits.
     */
    private static void updateShape(MessageDigest md, String label, VoxelShape shape) {
        // The null flag comes first, so a null shape and a shape with no boxes hash differently.
        update(md, label + ":null=" + (shape == null));
        if (shape == null) {
            return;
        }
        String structural = ForgeBlockStateCacheSnapshot.structuralShapeDigest(shape);
        if (structural != null && !structural.isBlank()) {
            update(md, label + ":structural=" + structural);
            return;
        }
        // Without a structural digest, hash the raw bits of every collision box.
        List<AABB> boxes = shape.m_83299_();
        update(md, label + ":boxes=" + boxes.size());
        for (AABB box : boxes) {
            update(md, label + ":"
                    + bits(box.f_82288_) + "," + bits(box.f_82289_) + "," + bits(box.f_82290_) + ","
                    + bits(box.f_82291_) + "," + bits(box.f_82292_) + "," + bits(box.f_82293_));
        }
    }

    /**
     * Exact bit pattern as unsigned hex, so values that compare equal but differ in bits stay
     * distinct: 1.0 gives 3ff0000000000000, 0.0 gives 0 and -0.0 gives 8000000000000000.
     */
    private static String bits(double v) {
        return Long.toUnsignedString(Double.doubleToLongBits(v), 16);
    }

    /**
     * Each value is followed by a newline, so splitting text differently between calls changes the
     * hash ("ab" then "c" differs from "a" then "bc"); null is hashed as empty and a null digest
     * is ignored.
     */
    private static void update(MessageDigest md, String value) {
        if (md == null) {
            return;
        }
        md.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        md.update((byte) '\n');
    }

    /**
     * Counts history rows for this pack, transform and side that record an equivalent run with a
     * complete transform and zero failures, under the current or a listed older schema tag; column
     * 9 is not checked. Any read or parse error stops the count and returns the rows counted so
     * far.
     */
    private static int countPriorEquivalent(String pack, String transform, String side) {
        if (file == null || !Files.isRegularFile(file)) {
            return 0;
        }
        int count = 0;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // The limit of -1 keeps trailing empty columns, so a row with blank last fields
                // still has 11 columns.
                String[] fields = line.split("\\t", -1);
                if (fields.length < 11
                        || !(SCHEMA.equals(fields[0])
                                || LEGACY_SCHEMA_V9.equals(fields[0])
                                || LEGACY_SCHEMA_V8.equals(fields[0])
                                || LEGACY_SCHEMA_V7.equals(fields[0])
                                || LEGACY_SCHEMA_V6.equals(fields[0])
                                || LEGACY_SCHEMA_V5.equals(fields[0])
                                || LEGACY_SCHEMA_V4.equals(fields[0])
                                || LEGACY_SCHEMA_V3.equals(fields[0])
                                || LEGACY_SCHEMA_V2.equals(fields[0]))
                        || !pack.equals(fields[2]) || !transform.equals(fields[3]) || !side.equals(fields[4])
                        || !Boolean.parseBoolean(fields[7]) || !Boolean.parseBoolean(fields[8])
                        || Integer.parseInt(fields[10]) != 0) {
                    continue;
                }
                count++;
            }
        } catch (Throwable ignored) {
            return count;
        }
        return count;
    }

    /**
     * Rewrites the history file with its earlier data rows plus this one, trimmed to the newest
     * rows the retention budget allows (at least one), under a single #schema header. The text
     * goes to a .tmp sibling that then replaces the file; all errors are swallowed.
     */
    private static void persist(Stored row) {
        if (file == null || row == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            ArrayList<String> rows = new ArrayList<>();
            if (Files.isRegularFile(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // Existing header and comment lines are dropped; one fresh header is written
                    // above the rows.
                    if (line != null && !line.isBlank() && !line.startsWith("#")) {
                        rows.add(line);
                    }
                }
            }
            rows.add(String.join("\t",
                    SCHEMA,
                    Long.toString(row.epochMs()),
                    clean(row.packExact()),
                    clean(row.transform()),
                    clean(row.side()),
                    Integer.toString(row.blocks()),
                    Integer.toString(row.states()),
                    Boolean.toString(row.equivalent()),
                    Boolean.toString(row.transformComplete()),
                    Boolean.toString(row.externalOwner()),
                    Integer.toString(row.failures())));
            // Example: with a budget of 50 and 51 rows after the append, subList(1, 51) keeps the
            // newest 50 and drops the oldest.
            int keep = Math.max(1, AdaptiveWorkingSetBudget.historyRetention(identity).worldExitRows());
            if (rows.size() > keep) {
                rows = new ArrayList<>(rows.subList(rows.size() - keep, rows.size()));
            }
            StringBuilder out = new StringBuilder("#").append(SCHEMA).append('\n');
            for (String line : rows) {
                out.append(line).append('\n');
            }
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // If the file system refuses an atomic move, a plain replacing move is tried.
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable noAtomic) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asks Forge's ModList by reflection whether one fixed mod id is loaded, so there is no
     * compile-time link to ModList; any failure, such as the class being absent, reads as not
     * loaded.
     */
    private static boolean detectExternalOwner() {
        try {
            Class<?> modList = Class.forName("net.minecraftforge.fml.ModList");
            Object instance = modList.getMethod("get").invoke(null);
            Object loaded = modList.getMethod("isLoaded", String.class).invoke(instance, "modernfix");
            return Boolean.TRUE.equals(loaded);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Drops the in-memory scan state and ends the snapshot scan; the durable ledger, baseline,
     * post and the timing totals are left as they are. Clearing the aggregate makes later
     * appendAggregate calls do nothing.
     */
    private static void resetScan() {
        blocks = new ArrayList<>();
        completedUnits = new LinkedHashMap<>();
        failures = 0;
        scannedStates = 0;
        scannedBlocks = 0;
        stateIndex = 0;
        blockIndex = 0;
        cacheSnapshotMisses = 0;
        semanticFallbackStates = 0;
        cacheSnapshotStates = 0;
        currentStatesBlock = "";
        currentStates = List.of();
        aggregateDigest = null;
        ForgeBlockStateCacheSnapshot.endScan();
        scanNanos = 0L;
    }

    /**
     * Keeps the first 22 characters, which for a sha256: digest is the prefix plus 15 hex digits;
     * null or blank gives none.
     */
    private static String shortId(String s) {
        return s == null || s.isBlank() ? "none" : s.length() <= 22 ? s : s.substring(0, 22);
    }

    /**
     * Turns tabs and line breaks into spaces and trims, so a value cannot split a TSV column or
     * row or a diagnostics line.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }
}
