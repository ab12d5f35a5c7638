/*
 * Computes a short identifier for one kind of work by hashing a schema string, the work's enum
 * name and the class-file bytes of a fixed list of classes chosen for that kind. forWork gets the
 * list from implementationClasses and passes each class to hashClass, and every string goes
 * through update, which puts a length in front of it. The result is "impl:" followed by the first
 * 12 digest bytes as 24 hex characters. A class whose resource is absent or unreadable adds a
 * marker string instead of its bytes. Any failure in forWork falls back to a plain string hash of
 * schema and name.
 */
package org.renrelio;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Fingerprint of the implementation classes behind one owned work item, so a
 * change to one implementation does not inherit what was learned for an
 * unrelated one.
 */
final class AdaptiveImplementationFingerprint {
    /**
     * Hashed before everything else, so changing this value changes every fingerprint at once.
     */
    private static final String SCHEMA = "renrelio-owned-work-impl-v3";

    private AdaptiveImplementationFingerprint() {
    }

    /**
     * A null work gets the fixed value "impl:unknown" and no hashing is done.
     */
    static String forWork(AdaptiveSelfLagGovernor.Work work) {
        if (work == null) {
            return "impl:unknown";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, SCHEMA);
            update(digest, work.name());
            for (Class<?> type : implementationClasses(work)) {
                hashClass(digest, type);
            }
            // Only the first 12 of the 32 SHA-256 bytes are kept, giving 24 hex characters after
            // the prefix.
            return "impl:" + HexFormat.of().formatHex(digest.digest(), 0, 12);
        } catch (Throwable ignored) {
            // This fallback depends only on schema and name, not on class bytes, and is the hex of
            // a 32-bit String hash, at most 8 characters.
            return "impl:" + Integer.toHexString((SCHEMA + "|" + work.name()).hashCode());
        }
    }

    /**
     * The switch expression has no default, so every Work constant needs a case here or
     * compilation fails. Classes are hashed in array order, and a class listed under several
     * constants, such as AdaptiveLoadingIntelligence, changes all of their fingerprints when its
     * bytes change.
     */
    private static Class<?>[] implementationClasses(AdaptiveSelfLagGovernor.Work work) {
        return switch (work) {
            case COLD_ARCHIVE -> new Class<?>[]{
                    AdaptiveKnowledgeStorage.class
            };
            case WORKING_SET_COMPACT -> new Class<?>[]{
                    AdaptiveKnowledgeStorage.class,
                    AdaptiveWorkingSetBudget.class
            };
            case SEMANTIC_RECONCILE -> new Class<?>[]{
                    AdaptiveLoadingIntelligence.class,
                    AdaptiveSemanticEvolution.class
            };
            case PEER_MAINTENANCE -> new Class<?>[]{
                    AdaptivePeerCoordination.class
            };
            case DERIVED_CACHE_MAINTENANCE -> new Class<?>[]{
                    DerivedCacheBudget.class
            };
            case STORE_MAINTENANCE -> new Class<?>[]{
                    AdaptiveStoreMaintenance.class,
                    DurableSemanticProbeLedger.class,
                    AdaptiveWorkingSetBudget.class
            };
            case SURGICAL_REPAIR_OPEN -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveSurgicalOpportunityRegistry.class
            };
            case SURGICAL_REPAIR_BIND -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    AdaptiveSurgicalOpportunityRegistry.class
            };
            // Both constants share one class list, so their fingerprints differ only through the
            // work name hashed in forWork.
            case SURGICAL_REPAIR_STRATEGY,
                    SURGICAL_REPAIR_MINI -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    GeneratedLoadingArtifacts.class,
                    LoadingProvenanceLedger.class
            };
            case SURGICAL_REPAIR_TOOL -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    GeneratedLoadingArtifacts.class,
                    AdaptiveSafeToolSynthesis.class,
                    LoadingProvenanceLedger.class
            };
            case SURGICAL_REPAIR_PLAN -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    AdaptiveLoadingPlanRuntime.class
            };
            case SURGICAL_REPAIR_CAPABILITY -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    AdaptivePhysicalCapabilitySynthesis.class
            };
            case SURGICAL_REPAIR_PRIMITIVE -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    AdaptiveSafePrimitiveSynthesis.class,
                    AdaptivePrimitiveQualification.class
            };
            case SURGICAL_REPAIR_RESEARCH -> new Class<?>[]{
                    AdaptiveSurgicalSelfRepair.class,
                    AdaptiveLoadingIntelligence.class,
                    AdaptiveResearchToolRuntime.class,
                    AdaptiveSafeToolSynthesis.class
            };
        };
    }

    private static void hashClass(MessageDigest digest, Class<?> type) {
        if (type == null) {
            return;
        }
        // The class name goes in before its bytes, so a missing class still contributes its name
        // along with the marker.
        update(digest, type.getName());
        // This is an absolute resource path. For example, org.renrelio.Foo becomes
        // "/org/renrelio/Foo.class".
        String resource = "/" + type.getName().replace('.', '/') + ".class";
        // The leading slash makes the lookup absolute, resolved through the class's own loader
        // rather than relative to its package.
        try (InputStream in = type.getResourceAsStream(resource)) {
            if (in == null) {
                update(digest, "missing");
                return;
            }
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; reads that return zero bytes are skipped rather
            // than hashed.
            while ((read = in.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        } catch (Throwable ignored) {
            // The marker is added after whatever bytes were already hashed before the failure.
            update(digest, "unreadable");
        }
    }

    /**
     * Each value is preceded by its UTF-8 length as 4 big-endian bytes, so "ab" then "c" hashes
     * differently from "a" then "bc". A null value is hashed the same as an empty string.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
