/*
 * Maps runtime identity and loading scope onto the Side enum, and decides whether work claimed by
 * one side may run, be held locally or be transferred on another. Each side except CROSS_SIDE owns
 * one proof bit, and CROSS_SIDE is expressed as the CLIENT and INTEGRATED_SERVER bits together.
 * Masks live in five-bit slots per scope inside a long, so bit, packProof, proofFor,
 * proofSatisfied and proofText all share the same bit layout. Every method is static and holds no
 * state.
 */
package org.renrelio;

import java.util.EnumSet;
import java.util.Locale;

final class AdaptiveAuthoritySide {
    enum Side { CLIENT, INTEGRATED_SERVER, DEDICATED_SERVER, CROSS_SIDE, BOOTSTRAP, COMMON }

    /**
     * All five bits fit under 31, which is why a scope's slot is five bits wide.
     */
    private static final int CLIENT_BIT = 1;
    private static final int INTEGRATED_BIT = 2;
    private static final int DEDICATED_BIT = 4;
    private static final int BOOTSTRAP_BIT = 8;
    private static final int COMMON_BIT = 16;

    private AdaptiveAuthoritySide() {
    }

    /**
     * A null identity counts as a client runtime.
     */
    static Side runtime(AdaptiveLoadLearning.Identity id) {
        if (id == null) {
            return Side.CLIENT;
        }
        return parse(id.runtimeSide(), Side.CLIENT);
    }

    static Side parse(String value, Side fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            // Names are matched case-insensitively after trimming, so " dedicated_server " gives
            // DEDICATED_SERVER; an unknown name throws from valueOf and falls back instead.
            return Side.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    static Side preferredFor(GeneratedLoadingArtifacts.Scope scope, AdaptiveLoadLearning.Identity id) {
        Side runtime = runtime(id);
        // Any server or cross-side runtime wins over the scope; only client, bootstrap and common
        // runtimes reach the scope switch.
        if (runtime == Side.DEDICATED_SERVER) {
            return Side.DEDICATED_SERVER;
        }
        if (runtime == Side.INTEGRATED_SERVER) {
            return Side.INTEGRATED_SERVER;
        }
        if (runtime == Side.CROSS_SIDE) {
            return Side.CROSS_SIDE;
        }
        if (scope == null) {
            return runtime;
        }
        return switch (scope) {
            case RESOURCES, SERVER_JOIN -> Side.CLIENT;
            case WORLD_ENTRY, DIMENSION, WORLD_EXIT -> Side.CROSS_SIDE;
            // The result here is just the runtime, which at this point is CLIENT, BOOTSTRAP or
            // COMMON.
            case DISCOVERY, SELF_OVERHEAD -> runtime == Side.CLIENT ? Side.CLIENT : runtime;
        };
    }

    /**
     * Not symmetric: CROSS_SIDE authority runs on a client, integrated server or cross-side
     * execution but not a dedicated one, and a BOOTSTRAP authority runs elsewhere only during
     * DISCOVERY.
     */
    static boolean canExecute(Side authority, Side execution, GeneratedLoadingArtifacts.Scope scope) {
        if (authority == null || execution == null) {
            return false;
        }
        if (authority == execution) {
            return true;
        }
        if (authority == Side.COMMON) {
            return true;
        }
        if (authority == Side.BOOTSTRAP) {
            return scope == GeneratedLoadingArtifacts.Scope.DISCOVERY;
        }
        if (authority == Side.CROSS_SIDE) {
            return execution == Side.CLIENT || execution == Side.INTEGRATED_SERVER || execution == Side.CROSS_SIDE;
        }
        return false;
    }

    static boolean canBeLocalAuthority(Side authority,
                                       AdaptiveLoadLearning.Identity id,
                                       GeneratedLoadingArtifacts.Scope scope) {
        Side runtime = runtime(id);
        if (authority == runtime) {
            return true;
        }
        if (authority == Side.COMMON) {
            return true;
        }
        if (authority == Side.BOOTSTRAP) {
            return scope == GeneratedLoadingArtifacts.Scope.DISCOVERY;
        }
        // A cross-side authority is held locally only by a client runtime inside a world entry,
        // dimension or world exit scope.
        return authority == Side.CROSS_SIDE
                && runtime == Side.CLIENT
                && crossSideCapable(scope);
    }

    static boolean transferCompatible(Side source, Side target) {
        if (source == null || target == null) {
            return false;
        }
        if (source == target) {
            return true;
        }
        // COMMON on either end makes any pairing compatible; otherwise only an identical side
        // qualifies.
        if (source == Side.COMMON || target == Side.COMMON) {
            return true;
        }
        return false;
    }

    /**
     * For CROSS_SIDE at WORLD_ENTRY, mask 1 fails and mask 3 passes because both the client and
     * integrated bits are required; COMMON accepts any non-zero mask.
     */
    static boolean proofSatisfied(Side authority, int proofMask, GeneratedLoadingArtifacts.Scope scope) {
        if (authority == null) {
            return false;
        }
        return switch (authority) {
            case CLIENT -> (proofMask & CLIENT_BIT) != 0;
            case INTEGRATED_SERVER -> (proofMask & INTEGRATED_BIT) != 0;
            case DEDICATED_SERVER -> (proofMask & DEDICATED_BIT) != 0;
            case BOOTSTRAP -> (proofMask & BOOTSTRAP_BIT) != 0
                    || (proofMask & CLIENT_BIT) != 0
                    || (proofMask & DEDICATED_BIT) != 0;
            case COMMON -> proofMask != 0;
            case CROSS_SIDE -> crossSideCapable(scope)
                    && (proofMask & CLIENT_BIT) != 0
                    && (proofMask & INTEGRATED_BIT) != 0;
        };
    }

    static int bit(Side side) {
        if (side == null) {
            return 0;
        }
        return switch (side) {
            case CLIENT -> CLIENT_BIT;
            case INTEGRATED_SERVER -> INTEGRATED_BIT;
            case DEDICATED_SERVER -> DEDICATED_BIT;
            case BOOTSTRAP -> BOOTSTRAP_BIT;
            case COMMON -> COMMON_BIT;
            case CROSS_SIDE -> CLIENT_BIT | INTEGRATED_BIT;
        };
    }

    // Each scope owns a 5-bit slot in the packed proof word.
    static long packProof(GeneratedLoadingArtifacts.Scope scope, int mask) {
        // Bits above the fifth are dropped; for a scope with ordinal 2 and mask 5, the shift is 10
        // and the result is 5120.
        if (scope == null) {
            return 0L;
        }
        int shift = scope.ordinal() * 5;
        return ((long) (mask & 31)) << shift;
    }

    static int proofFor(long packed, GeneratedLoadingArtifacts.Scope scope) {
        if (scope == null) {
            return 0;
        }
        int shift = scope.ordinal() * 5;
        // Reverses packProof, so proofFor(5120, that scope) returns 5 and other scopes' slots are
        // ignored.
        return (int) ((packed >>> shift) & 31L);
    }

    /**
     * Mask 3 prints as [CLIENT, INTEGRATED_SERVER]; CROSS_SIDE never appears because it has no bit
     * of its own.
     */
    static String proofText(int mask) {
        EnumSet<Side> out = EnumSet.noneOf(Side.class);
        if ((mask & CLIENT_BIT) != 0) {
            out.add(Side.CLIENT);
        }
        if ((mask & INTEGRATED_BIT) != 0) {
            out.add(Side.INTEGRATED_SERVER);
        }
        if ((mask & DEDICATED_BIT) != 0) {
            out.add(Side.DEDICATED_SERVER);
        }
        if ((mask & BOOTSTRAP_BIT) != 0) {
            out.add(Side.BOOTSTRAP);
        }
        if ((mask & COMMON_BIT) != 0) {
            out.add(Side.COMMON);
        }
        return out.toString();
    }

    static boolean crossSideCapable(GeneratedLoadingArtifacts.Scope scope) {
        return scope == GeneratedLoadingArtifacts.Scope.WORLD_ENTRY
                || scope == GeneratedLoadingArtifacts.Scope.DIMENSION
                || scope == GeneratedLoadingArtifacts.Scope.WORLD_EXIT;
    }
}
