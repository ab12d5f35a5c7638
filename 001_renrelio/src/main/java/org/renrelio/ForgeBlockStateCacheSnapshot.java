/*
 * Computes SHA-256 digests of the structure of the cache object held inside a BlockState, so
 * states whose caches hold equal shapes, flags and numbers get equal digests. snapshot hashes a
 * cache in one blocking pass through appendValue and the recursive appendGraph. snapshotStep does
 * the same work in deadline-bounded slices by keeping one SnapshotCursor across calls, which
 * drives a ValueDigestCursor per field over an explicit stack of frames. Both paths find the cache
 * field and a sorted field layout by reflection and memoize them per class, while finished results
 * are memoized per cache object and per shape between beginScan and endScan. Every non-private
 * method is synchronized on the class, which guards the shared memo maps, the active cursor and
 * the counters.
 */
package org.renrelio;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * SHA-256 structural identity for Forge/Minecraft BlockState caches.
 *
 * <p>The snapshot covers the object graph reachable from Minecraft's generated cache: fields, arrays,
 * boxed values, bit sets, and nested voxel/fastutil objects. Other object graphs fail closed.</p>
 */
final class ForgeBlockStateCacheSnapshot {
    /**
     * Outcome of a snapshot. When supported, digest is "sha256:" plus lowercase hex; otherwise it
     * is empty. fields is the number of layout fields hashed, shapes is the VoxelShape count, and
     * reason holds either a failure code or a label for the encoding used.
     */
    record Result(boolean supported, String digest, int fields, int shapes, String reason) {
        /**
         * Unsupported results carry no digest and zero counts; the reason goes through clean so it
         * stays on one line.
         */
        static Result unsupported(String reason) {
            return new Result(false, "", 0, 0, clean(reason));
        }
    }

    /**
     * Progress report from snapshotStep. complete=false means the deadline cut the work short, and
     * the caller must call again with the same state to resume. complete=true means supported,
     * digest and counts are final, whether they describe a result or a failure.
     */
    record Step(boolean complete, boolean supported, String digest, int fields, int shapes, String reason) {
        static Step pending(String reason) { return new Step(false, false, "", 0, 0, clean(reason)); }
        static Step unsupported(String reason) { return new Step(true, false, "", 0, 0, clean(reason)); }
        static Step complete(Result r) { return new Step(true, r.supported(), r.digest(), r.fields(), r.shapes(), r.reason()); }
    }

    /**
     * Resumable walk over one cache object. fieldIndex points at the next layout field,
     * valueCursor holds the in-progress digest of the current field's value, and md gathers each
     * field's tag followed by the 32-byte digest of its value. Its seed strings differ from
     * snapshot's, so digests from the two paths are not comparable.
     */
    private static final class SnapshotCursor {
        final Object cache; final Layout layout; final MessageDigest md = newDigest(); int fieldIndex; int shapes; ValueDigestCursor valueCursor; String failure;
        SnapshotCursor(Object cache, Layout layout) { this.cache=cache; this.layout=layout; update(md, "renrelio-blockstate-cache-snapshot-v3-resumable"); update(md, "cacheClass=" + cache.getClass().getName()); }
        /**
         * Loops until the deadline. When a field's value cursor finishes, its digest and shape
         * count are folded in and fieldIndex moves on; otherwise the next field's tag is written
         * and a new value cursor starts on its value. fieldIndex only advances after a value
         * completes and the cursor is kept between calls, so each field's tag is written once
         * however many slices it takes. A deadline that has already passed returns pending without
         * touching any field, and any exception ends the walk as unsupported.
         */
        Step advance(long deadlineNs) {
            try { while(!deadlineExceeded(deadlineNs)) { if(valueCursor!=null) { ValueDigestCursor.Status status=valueCursor.advance(deadlineNs); if(status==ValueDigestCursor.Status.PENDING) return Step.pending("structural-resume"); if(status==ValueDigestCursor.Status.UNSUPPORTED) { failure=valueCursor.failure; return Step.unsupported(failure); } md.update(valueCursor.digest()); shapes += valueCursor.shapes; valueCursor=null; fieldIndex++; } else { if(fieldIndex>=layout.fields().size()) { Result result=new Result(true, "sha256:"+java.util.HexFormat.of().formatHex(md.digest()), layout.fields().size(), shapes, "cache-snapshot-v3-resumable"); return Step.complete(result); } Accessor a=layout.fields().get(fieldIndex); md.update(a.tag()); valueCursor=new ValueDigestCursor(a.field().get(cache)); } } return Step.pending("structural-resume"); } catch(Throwable t) { return Step.unsupported("snapshot-cursor-"+t.getClass().getSimpleName()); }
        }
    }
    /**
     * One unit of work on a ValueDigestCursor's stack; each frame pops itself when done and may
     * push child frames, which run first.
     */
    private interface Frame { void run(ValueDigestCursor cursor) throws IllegalAccessException; }
    /**
     * Depth-first digest of one value graph, run one frame at a time so it can stop at a deadline
     * and resume. seen maps each visited object to its 1-based id for back-references. objects and
     * fields are running totals checked against MAX_GRAPH_OBJECTS and MAX_GRAPH_FIELDS, and shapes
     * counts the VoxelShape instances met.
     */
    private static final class ValueDigestCursor {
        enum Status { PENDING, COMPLETE, UNSUPPORTED }
        final MessageDigest md = newDigest(); final Deque<Frame> stack = new ArrayDeque<>(); final IdentityHashMap<Object,Integer> seen = new IdentityHashMap<>(); int objects; int fields; int shapes; String failure=""; byte[] finishedDigest;
        ValueDigestCursor(Object root) { update(md, "renrelio-cache-field-value-v3-resumable"); stack.push(new ValueFrame(root,0)); }
        /**
         * Runs the top frame repeatedly, checking the deadline before each one. A frame that calls
         * fail clears the stack, and the non-empty failure turns that into UNSUPPORTED. The digest
         * is finished once and kept in finishedDigest, because MessageDigest.digest resets the
         * hasher and a second call would return the digest of no input.
         */
        Status advance(long deadlineNs) { try { while(!stack.isEmpty()) { if(deadlineExceeded(deadlineNs)) return Status.PENDING; Frame frame=stack.peek(); frame.run(this); if(!failure.isEmpty()) return Status.UNSUPPORTED; } if(finishedDigest==null) finishedDigest=md.digest(); return Status.COMPLETE; } catch(Throwable t) { failure="incremental-"+t.getClass().getSimpleName(); return Status.UNSUPPORTED; } }
        /**
         * Empty until advance has returned COMPLETE.
         */
        byte[] digest() { return finishedDigest==null? new byte[0]: finishedDigest; }
        /**
         * Only the first failure reason is kept; clearing the stack stops the walk at the next
         * loop check.
         */
        void fail(String why) { if(failure.isEmpty()) failure=clean(why); stack.clear(); }
    }
    // Frames keep the explicit traversal out of recursive JVM calls.
    private static final class ValueFrame implements Frame {
        /**
         * depth counts the fields and array elements between this value and the root field value;
         * above MAX_GRAPH_DEPTH the walk fails.
         */
        final Object value; final int depth; ValueFrame(Object value,int depth){this.value=value;this.depth=depth;}
        /**
         * Pops itself first, so any frame it pushes runs next. Scalars are written inline behind a
         * one-byte kind tag (0 null, 1 string, 2 enum, 3 boolean, 4 char, 5 integral, 6 floating);
         * numbers also get their boxed class name, so Integer 1 and Long 1 differ. Arrays and bit
         * sets get their own frames. Any other object must be in an allowed package. A repeat
         * visit writes tag 8 and the earlier id instead of walking the object again, which also
         * stops cycles. A VoxelShape is counted and then hashed like any other object.
         */
        public void run(ValueDigestCursor c) throws IllegalAccessException { c.stack.pop(); if(depth>MAX_GRAPH_DEPTH){c.fail("graph-depth");return;} if(value==null){c.md.update((byte)0);return;} Class<?> type=value.getClass(); if(value instanceof VoxelShape){ c.shapes++; } if(value instanceof String s){c.md.update((byte)1); update(c.md,s); return;} if(value instanceof Enum<?> e){c.md.update((byte)2); update(c.md,type.getName()); update(c.md,e.name());return;} if(value instanceof Boolean b){c.md.update((byte)3);c.md.update((byte)(b?1:0));return;} if(value instanceof Character ch){c.md.update((byte)4); putInt(c.md,ch);return;} if(value instanceof Byte||value instanceof Short||value instanceof Integer||value instanceof Long){c.md.update((byte)5); update(c.md,type.getName()); putLong(c.md,((Number)value).longValue());return;} if(value instanceof Float||value instanceof Double){c.md.update((byte)6); update(c.md,type.getName()); putLong(c.md,Double.doubleToLongBits(((Number)value).doubleValue()));return;} if(type.isArray()){ c.stack.push(new ArrayFrame(value,depth)); return;} if(value instanceof BitSet bits){ c.stack.push(new BitSetFrame(bits)); return;} if(!allowedGraphType(type)){c.fail("unsupported-graph:"+type.getName());return;} Integer prior=c.seen.get(value); if(prior!=null){c.md.update((byte)8);putInt(c.md,prior);return;} if(++c.objects>MAX_GRAPH_OBJECTS){c.fail("graph-objects");return;} int id=c.objects; c.seen.put(value,id); c.md.update((byte)9); putInt(c.md,id); update(c.md,type.getName()); List<java.lang.reflect.Field> fs=GRAPH_LAYOUTS.computeIfAbsent(type,ForgeBlockStateCacheSnapshot::graphFields); if(fs==null||fs.isEmpty()){c.fail("graph-layout:"+type.getName());return;} if(c.fields+fs.size()>MAX_GRAPH_FIELDS){c.fail("graph-fields");return;} c.fields+=fs.size(); putInt(c.md,fs.size()); c.stack.push(new ObjectFieldsFrame(value,fs,depth,0)); }
    }
    private static final class BitSetFrame implements Frame {
        /**
         * wordLength is the number of 64-bit words needed for bits up to length(). For length 130
         * it is ((130-1)>>>6)+1 = 2+1 = 3 words.
         */
        final BitSet bits; final int bitLength, wordLength; int wordIndex; boolean header;
        BitSetFrame(BitSet b){bits=b;bitLength=b.length();wordLength=bitLength==0?0:(((bitLength-1)>>>6)+1);}
        /**
         * The first run writes a header (tag 10, the long[] class name and the word count) and
         * updates the scan-wide bit-set counters, which only change while snapshotStep holds the
         * class lock. Every run, including that first one, then writes one word rebuilt from get,
         * where bit k of word w is bit 64*w+k. The header matches what ArrayFrame writes for a
         * long[], so here a BitSet and a long[] holding the same words feed the same bytes.
         */
        public void run(ValueDigestCursor c){if(!header){header=true;if(wordLength>MAX_ARRAY_ITEMS){c.fail("array-items");return;}c.md.update((byte)10);update(c.md,long[].class.getName());putInt(c.md,wordLength);bitSetCursors++;maxBitSetWords=Math.max(maxBitSetWords,wordLength);}if(wordIndex>=wordLength){c.stack.pop();return;}int baseBit=wordIndex<<6;int endBit=Math.min(bitLength,baseBit+64);long word=0;for(int bit=baseBit;bit<endBit;bit++)if(bits.get(bit))word|=1L<<(bit-baseBit);putLong(c.md,word);wordIndex++;bitSetWordsProcessed++;}
    }
    private static final class ObjectFieldsFrame implements Frame {
        final Object object; final List<java.lang.reflect.Field> fields; final int depth; int index; ObjectFieldsFrame(Object o,List<java.lang.reflect.Field> fs,int d,int i){object=o;fields=fs;depth=d;index=i;}
        /**
         * Each run writes one field's descriptor (declaring class, name and type) and pushes a
         * frame for its value. That value's whole subtree is therefore hashed before the next
         * field's descriptor. When index passes the last field, the frame pops.
         */
        public void run(ValueDigestCursor c)throws IllegalAccessException{if(index>=fields.size()){c.stack.pop();return;}java.lang.reflect.Field f=fields.get(index++);update(c.md,f.getDeclaringClass().getName()+"#"+f.getName()+":"+f.getType().getName());c.stack.push(new ValueFrame(f.get(object),depth+1));}
    }
    private static final class ArrayFrame implements Frame {
        /**
         * length and component are read once at construction; index is the next element to hash,
         * and header records whether the prefix has been written.
         */
        final Object array; final int depth, length; final Class<?> component; int index; boolean header; ArrayFrame(Object a,int d){array=a;depth=d;length=Array.getLength(a);component=a.getClass().getComponentType();}
        /**
         * The first run checks MAX_ARRAY_ITEMS and writes tag 10, the array class name and the
         * length, then goes on into the first batch. A run hashes 256 bytes of a byte[] or 32
         * elements of another primitive array. For a reference array it pushes a frame for one
         * element and returns, so that element is walked first. Shorts are widened to 8 bytes and
         * chars to 4, the same encoding appendGraphArray uses.
         */
        public void run(ValueDigestCursor c){if(!header){header=true;if(length>MAX_ARRAY_ITEMS){c.fail("array-items");return;}c.md.update((byte)10);update(c.md,array.getClass().getName());putInt(c.md,length);} if(index>=length){c.stack.pop();return;} int end=Math.min(length,index+(component==byte.class?256:(component.isPrimitive()?32:1))); if(component==byte.class) { byte[] a=(byte[])array; c.md.update(a,index,end-index); index=end; return; } for(;index<end;){int i=index++; if(component==boolean.class){c.md.update((byte)(((boolean[])array)[i]?1:0));}else if(component==short.class)putLong(c.md,((short[])array)[i]); else if(component==int.class)putInt(c.md,((int[])array)[i]); else if(component==long.class)putLong(c.md,((long[])array)[i]); else if(component==float.class)putInt(c.md,Float.floatToIntBits(((float[])array)[i])); else if(component==double.class)putLong(c.md,Double.doubleToLongBits(((double[])array)[i])); else if(component==char.class)putInt(c.md,((char[])array)[i]); else{c.stack.push(new ValueFrame(Array.get(array,i),depth+1));return;} } }
    }
    /**
     * tag holds the precomputed UTF-8 bytes of "field=<name>:<type>" with a trailing NUL. It is
     * written before each field's value, so renaming or retyping a field changes the digest.
     */
    private record Accessor(java.lang.reflect.Field field, byte[] tag){}
    /**
     * fields is sorted by name, then by type name; an invalid layout has an empty list and a
     * reason code.
     */
    private record Layout(List<Accessor> fields, boolean valid, String reason){}
    private record ShapeResult(boolean supported, byte[] digest, String reason){}
    /**
     * Per-shape state for the recursive walk. A deadline of zero or below means no limit. expired
     * latches, so once the deadline has passed every later check fails without reading the clock
     * again, and shapeResult can tell a timeout apart from an unsupported graph.
     */
    private static final class GraphState { final IdentityHashMap<Object,Integer> seen=new IdentityHashMap<>(); final long deadlineNs; int objects; int fields; boolean deadlineExceeded; GraphState(long d){deadlineNs=d<=0L?Long.MAX_VALUE:d;} boolean expired(){ if(deadlineExceeded) return true; if(deadlineNs!=Long.MAX_VALUE&&System.nanoTime()>=deadlineNs){deadlineExceeded=true;return true;} return false; }}
    /**
     * Limits shared by both walks: nesting depth of fields or elements, distinct objects per walk,
     * total fields across those objects, and elements per array or words per bit set.
     */
    private static final int MAX_GRAPH_DEPTH = 10, MAX_GRAPH_OBJECTS = 512, MAX_GRAPH_FIELDS = 4096, MAX_ARRAY_ITEMS = 65_536, DEADLINE_CHECK_STRIDE = 64;
    /**
     * Maps each BlockState class to the field that holds its cache. computeIfAbsent stores nothing
     * when findCacheField returns null, so a class without such a field is searched again on each
     * call.
     */
    private static final Map<Class<?>,java.lang.reflect.Field> STATE_CACHE_FIELDS=new ConcurrentHashMap<>();
    private static final Map<Class<?>,Layout> CACHE_LAYOUTS=new ConcurrentHashMap<>();
    private static final Map<Class<?>,List<java.lang.reflect.Field>> GRAPH_LAYOUTS=new ConcurrentHashMap<>();
    /**
     * Results keyed by object identity rather than equals, kept only between beginScan and
     * endScan. They are only read and written inside methods synchronized on the class, including
     * shapeResult's callers.
     */
    private static final IdentityHashMap<Object,Result> CACHE_RESULTS=new IdentityHashMap<>();
    private static final IdentityHashMap<VoxelShape,ShapeResult> SHAPE_RESULTS=new IdentityHashMap<>();
    /**
     * The cursor of the single cache being hashed in slices, plus scan counters that beginScan
     * resets and endScan leaves in place for reading.
     */
    private static SnapshotCursor ACTIVE_CURSOR; private static int structuralResumeSlices, structuralPreflightRejects, structuralDeadlineRejects; private static long bitSetCursors, bitSetWordsProcessed; private static int maxBitSetWords;
    /**
     * One reusable hasher per thread for each blocking path. Each use starts with reset, so bytes
     * left by a failed walk are not carried into the next digest.
     */
    private static final ThreadLocal<MessageDigest> STATE_DIGEST=ThreadLocal.withInitial(ForgeBlockStateCacheSnapshot::newDigest);
    private static final ThreadLocal<MessageDigest> SHAPE_DIGEST=ThreadLocal.withInitial(ForgeBlockStateCacheSnapshot::newDigest);
    private ForgeBlockStateCacheSnapshot(){}
    /**
     * Starts a scan: empties both result memos, drops any half-done cursor and zeroes every
     * counter.
     */
    static synchronized void beginScan(){CACHE_RESULTS.clear();SHAPE_RESULTS.clear();ACTIVE_CURSOR=null;structuralResumeSlices=structuralPreflightRejects=structuralDeadlineRejects=0;bitSetCursors=bitSetWordsProcessed=0;maxBitSetWords=0;}
    /**
     * Ends a scan: the memos and the cursor are dropped, and the counters are kept for the getters
     * below.
     */
    static synchronized void endScan(){CACHE_RESULTS.clear();SHAPE_RESULTS.clear();ACTIVE_CURSOR=null;}
    static synchronized int structuralPreflightRejects(){return structuralPreflightRejects;}
    static synchronized int structuralDeadlineRejects(){return structuralDeadlineRejects;}
    static synchronized int structuralResumeSlices(){return structuralResumeSlices;}
    static synchronized long bitSetCursors(){return bitSetCursors;}
    static synchronized long bitSetWordsProcessed(){return bitSetWordsProcessed;}
    static synchronized int maxBitSetWords(){return maxBitSetWords;}
    /**
     * Resumable variant. It finds the cache and returns the memoized result when this exact cache
     * object was finished earlier in the scan; otherwise it advances ACTIVE_CURSOR until the
     * deadline. Only one cursor is kept, so interleaving calls for states with different cache
     * objects restarts the walk each time. A pending step counts as both a deadline reject and a
     * resume slice. Supported results are memoized and failures are not, so a failing cache is
     * walked again on every call.
     */
    static synchronized Step snapshotStep(BlockState state,long deadlineNs){ if(state==null)return Step.unsupported("null-state"); try{ java.lang.reflect.Field cacheField=STATE_CACHE_FIELDS.computeIfAbsent(state.getClass(),ForgeBlockStateCacheSnapshot::findCacheField); if(cacheField==null)return Step.unsupported("cache-field-unavailable"); Object cache=cacheField.get(state); if(cache==null)return Step.unsupported("cache-null"); Result reused=CACHE_RESULTS.get(cache); if(reused!=null)return Step.complete(reused); Layout layout=CACHE_LAYOUTS.computeIfAbsent(cache.getClass(),ForgeBlockStateCacheSnapshot::buildLayout); if(layout==null||!layout.valid()){ACTIVE_CURSOR=null; return Step.unsupported(layout==null?"layout-unavailable":layout.reason());} if(ACTIVE_CURSOR==null||ACTIVE_CURSOR.cache!=cache)ACTIVE_CURSOR=new SnapshotCursor(cache,layout); Step step=ACTIVE_CURSOR.advance(deadlineNs); if(!step.complete()){structuralDeadlineRejects++;structuralResumeSlices++;return step;} SnapshotCursor finished=ACTIVE_CURSOR;ACTIVE_CURSOR=null; if(step.supported()){Result result=new Result(true,step.digest(),step.fields(),step.shapes(),step.reason()); CACHE_RESULTS.put(cache,result); return Step.complete(result);} return Step.unsupported(step.reason()); }catch(Throwable t){ACTIVE_CURSOR=null;return Step.unsupported("snapshot-step-"+t.getClass().getSimpleName());}
    }
    static synchronized Result snapshot(BlockState state){return snapshot(state,Long.MAX_VALUE);} 
    /**
     * Blocking variant with its own v2 encoding: each sorted field writes its tag and then its
     * value through appendValue, with the deadline checked before each value. CACHE_RESULTS is
     * shared with snapshotStep, so within a scan whichever path finishes a cache first decides the
     * result both paths return. A value that can't be encoded makes the whole result unsupported,
     * naming that field's type.
     */
    static synchronized Result snapshot(BlockState state,long deadlineNs){ if(state==null)return Result.unsupported("null-state"); try{ java.lang.reflect.Field cacheField=STATE_CACHE_FIELDS.computeIfAbsent(state.getClass(),ForgeBlockStateCacheSnapshot::findCacheField); if(cacheField==null)return Result.unsupported("cache-field-unavailable"); Object cache=cacheField.get(state); if(cache==null)return Result.unsupported("cache-null"); Result reused=CACHE_RESULTS.get(cache); if(reused!=null)return reused; Layout layout=CACHE_LAYOUTS.computeIfAbsent(cache.getClass(),ForgeBlockStateCacheSnapshot::buildLayout); if(layout==null||!layout.valid())return Result.unsupported(layout==null?"layout-unavailable":layout.reason()); MessageDigest md=STATE_DIGEST.get(); md.reset(); update(md,"renrelio-blockstate-cache-snapshot-v2"); update(md,"cacheClass="+cache.getClass().getName()); int shapes=0; for(Accessor accessor:layout.fields()){ md.update(accessor.tag()); Object value=accessor.field().get(cache); if(deadlineExceeded(deadlineNs)){structuralDeadlineRejects++;return Result.unsupported("snapshot-deadline");} int count=appendValue(md,value,deadlineNs); if(count<0)return Result.unsupported("unsupported-field:"+accessor.field().getType().getName()); shapes+=count; } Result result=new Result(true,"sha256:"+java.util.HexFormat.of().formatHex(md.digest()),layout.fields().size(),shapes,"cache-snapshot-v2-structural-shapes"); CACHE_RESULTS.put(cache,result); return result; }catch(Throwable t){return Result.unsupported("snapshot-"+t.getClass().getSimpleName());}
    }

    /**
     * Digest of one shape outside a cache walk, limited to 250,000 ns (0.25 ms); when the addition
     * would overflow, no deadline is set instead. A null shape hashes a fixed string, and an
     * unsupported or timed-out shape yields an empty string.
     */
    static synchronized String structuralShapeDigest(VoxelShape shape){ if(shape==null)return "sha256:"+GeneratedLoadingArtifacts.sha256("shape:null"); long now=System.nanoTime(); long deadline=now>Long.MAX_VALUE-250_000L?Long.MAX_VALUE:now+250_000L; ShapeResult result=shapeResult(shape,deadline); return result.supported()? "sha256:"+java.util.HexFormat.of().formatHex(result.digest()):""; }

    private static java.lang.reflect.Field findCacheField(Class<?> stateClass){
        // Walks from the state's class up toward Object and returns the first non-static,
        // non-primitive field, in getDeclaredFields order, whose type passes looksLikeCacheType
        // and can be made accessible.
        for(Class<?> cursor=stateClass; cursor!=null && cursor!=Object.class; cursor=cursor.getSuperclass()) for(java.lang.reflect.Field field:cursor.getDeclaredFields()) if(!Modifier.isStatic(field.getModifiers())&&!field.getType().isPrimitive()){ Class<?> type=field.getType(); if(looksLikeCacheType(type)){try{if(!field.trySetAccessible())continue; return field;}catch(Throwable ignored){}}}
        return null;
    }
    /**
     * Judges a type only by its own declared instance fields. It needs 5 to 24 of them, at least
     * one VoxelShape or VoxelShape[] field, at least one boolean[] and at least one int. A
     * reflection failure counts as no match.
     */
    private static boolean looksLikeCacheType(Class<?> type){
        if(type==null||type.isArray()||type.isPrimitive()||type.isEnum()) return false;
        int shapeFields=0,boolArrays=0,ints=0,instanceFields=0; try{ for(java.lang.reflect.Field f:type.getDeclaredFields()) if(!Modifier.isStatic(f.getModifiers())){instanceFields++; Class<?> ft=f.getType(); if(VoxelShape.class.isAssignableFrom(ft)||ft.isArray()&&VoxelShape.class.isAssignableFrom(ft.getComponentType()))shapeFields++; if(ft==boolean[].class)boolArrays++; if(ft==int.class)ints++;}}catch(Throwable ignored){return false;}
        return instanceFields>=5&&instanceFields<=24&&shapeFields>=1&&boolArrays>=1&&ints>=1;
    }
    /**
     * Builds the cache layout. Every declared instance field must have a supported type and be
     * accessible, otherwise the whole layout is invalid with a reason. The same 5-to-24 field test
     * as looksLikeCacheType is then applied to this class. Fields are sorted by name and type so
     * the digest does not depend on reflection order. Invalid layouts are non-null, so
     * computeIfAbsent caches them too and each class is checked once.
     */
    private static Layout buildLayout(Class<?> cacheClass){try{ ArrayList<java.lang.reflect.Field> raw=new ArrayList<>();int shapeFields=0,boolArrays=0,ints=0; for(java.lang.reflect.Field field:cacheClass.getDeclaredFields()) if(!Modifier.isStatic(field.getModifiers())){ if(!supportedFieldType(field.getType()))return new Layout(List.of(),false,"unsupported-layout-field:"+field.getType().getName()); if(!field.trySetAccessible())return new Layout(List.of(),false,"inaccessible-layout-field"); if(VoxelShape.class.isAssignableFrom(field.getType())||field.getType().isArray()&&VoxelShape.class.isAssignableFrom(field.getType().getComponentType()))shapeFields++; if(field.getType()==boolean[].class)boolArrays++; if(field.getType()==int.class)ints++; raw.add(field);} raw.sort(Comparator.comparing(java.lang.reflect.Field::getName).thenComparing(f->f.getType().getName())); boolean valid=raw.size()>=5&&raw.size()<=24&&shapeFields>=1&&boolArrays>=1&&ints>=1; if(!valid)return new Layout(List.of(),false,"layout-shape-mismatch"); ArrayList<Accessor> fields=new ArrayList<>(raw.size()); for(java.lang.reflect.Field field:raw)fields.add(new Accessor(field,bytes("field="+field.getName()+":"+field.getType().getName()+"\0"))); return new Layout(List.copyOf(fields),true,""); }catch(Throwable t){return new Layout(List.of(),false,"layout-"+t.getClass().getSimpleName());}}
    /**
     * Accepts primitives, enums, strings, boxed numbers, Boolean, Character and VoxelShape
     * subtypes, and one-level arrays of these; an array of arrays fails because its component is
     * itself an array.
     */
    private static boolean supportedFieldType(Class<?> type){ if(type==null)return false; if(type.isPrimitive()||type.isEnum()||type==String.class||Number.class.isAssignableFrom(type)||type==Boolean.class||type==Character.class||VoxelShape.class.isAssignableFrom(type))return true; return type.isArray()&&supportedArrayComponent(type.getComponentType()); }
    private static boolean supportedArrayComponent(Class<?> component){ return component!=null&&(component.isPrimitive()||component.isEnum()||component==String.class||Number.class.isAssignableFrom(component)||component==Boolean.class||component==Character.class||VoxelShape.class.isAssignableFrom(component)); }

    /**
     * Writes one cache field value and returns the number of VoxelShapes it holds, or -1 when the
     * value can't be encoded or the deadline passes. A shape adds tag 1 plus its 32-byte digest
     * from shapeResult. Primitive arrays write their length, then each element, checking the
     * deadline every 64 elements ((i&63)==0) or every 1024 bytes. Object arrays recurse and sum
     * the shape counts. int fields arrive boxed from Field.get, so they take the Number branch
     * with their class name. Enums write only their constant name.
     */
    private static int appendValue(MessageDigest md,Object value,long deadlineNs){ if(deadlineExceeded(deadlineNs))return -1; if(value==null){md.update((byte)0);return 0;} if(value instanceof VoxelShape shape){ShapeResult result=shapeResult(shape,deadlineNs);if(!result.supported())return -1;md.update((byte)1);md.update(result.digest());return 1;} Class<?> type=value.getClass(); if(type==boolean[].class){boolean[] a=(boolean[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;md.update((byte)(a[i]?1:0));}return 0;} if(type==byte[].class){byte[] a=(byte[])value;putInt(md,a.length);for(int i=0;i<a.length;i+=1024){if(deadlineExceeded(deadlineNs))return -1;md.update(a,i,Math.min(1024,a.length-i));}return 0;} if(type==short[].class){short[] a=(short[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;putLong(md,a[i]);}return 0;} if(type==int[].class){int[] a=(int[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;putInt(md,a[i]);}return 0;} if(type==long[].class){long[] a=(long[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;putLong(md,a[i]);}return 0;} if(type==float[].class){float[] a=(float[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;putInt(md,Float.floatToIntBits(a[i]));}return 0;} if(type==double[].class){double[] a=(double[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;putLong(md,Double.doubleToLongBits(a[i]));}return 0;} if(type==char[].class){char[] a=(char[])value;putInt(md,a.length);for(int i=0;i<a.length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;putInt(md,a[i]);}return 0;} if(type.isArray()){int length=Array.getLength(value);putInt(md,length);int shapes=0;for(int i=0;i<length;i++){if((i&63)==0&&deadlineExceeded(deadlineNs))return -1;int nested=appendValue(md,Array.get(value,i),deadlineNs);if(nested<0)return -1;shapes+=nested;}return shapes;} if(type.isEnum()){update(md,"enum="+((Enum<?>)value).name());return 0;} if(value instanceof Number n){update(md,type.getName()); if(n instanceof Double||n instanceof Float)putLong(md,Double.doubleToLongBits(n.doubleValue()));else putLong(md,n.longValue());return 0;} if(value instanceof Boolean b){md.update((byte)(b?1:0));return 0;} if(value instanceof Character c){putInt(md,c);return 0;} if(value instanceof String s){update(md,s);return 0;} return -1; }

    /**
     * Memoized per shape object. A timeout, found either before starting or during appendGraph,
     * returns a failure without memoizing it, so a later call with more time can retry. An
     * unsupported graph counts as a preflight reject and is memoized for the rest of the scan, as
     * is an exception. Each shape gets a fresh GraphState, so object ids and limits restart per
     * shape.
     */
    private static ShapeResult shapeResult(VoxelShape shape,long deadlineNs){ShapeResult cached=SHAPE_RESULTS.get(shape);if(cached!=null)return cached; if(deadlineExceeded(deadlineNs)){structuralDeadlineRejects++;return new ShapeResult(false,new byte[0],"deadline");} try{MessageDigest md=SHAPE_DIGEST.get();md.reset();update(md,"renrelio-voxelshape-structural-v2-deadline");GraphState graph=new GraphState(deadlineNs);boolean ok=appendGraph(md,shape,graph,0);if(!ok&&graph.deadlineExceeded){structuralDeadlineRejects++;return new ShapeResult(false,new byte[0],"deadline");}ShapeResult result=ok?new ShapeResult(true,md.digest(),"structural-v2-deadline"):new ShapeResult(false,new byte[0],"unsupported-shape-graph");if(!ok)structuralPreflightRejects++;SHAPE_RESULTS.put(shape,result);return result;}catch(Throwable t){ShapeResult result=new ShapeResult(false,new byte[0],"shape-"+t.getClass().getSimpleName());SHAPE_RESULTS.put(shape,result);return result;} }

    /**
     * Recursive form of the ValueFrame encoding with the same kind tags, except that a BitSet
     * writes tag 7 and its words directly. It returns false on timeout, excess depth, a disallowed
     * type, an empty field list or any exceeded limit. Objects get a 1-based id on first visit,
     * and later visits write tag 8 with that id, so shared nodes and cycles are walked once. Each
     * field writes its declaring class, name and type, then its value at depth+1, with the
     * deadline checked before each field.
     */
    private static boolean appendGraph(MessageDigest md,Object value,GraphState state,int depth) throws IllegalAccessException { if(state.expired())return false; if(depth>MAX_GRAPH_DEPTH)return false; if(value==null){md.update((byte)0);return true;} Class<?> type=value.getClass(); if(value instanceof String s){md.update((byte)1);update(md,s);return true;} if(value instanceof Enum<?> e){md.update((byte)2);update(md,type.getName());update(md,e.name());return true;} if(value instanceof Boolean b){md.update((byte)3);md.update((byte)(b?1:0));return true;} if(value instanceof Character c){md.update((byte)4);putInt(md,c);return true;} if(value instanceof Byte||value instanceof Short||value instanceof Integer||value instanceof Long){md.update((byte)5);update(md,type.getName());putLong(md,((Number)value).longValue());return true;} if(value instanceof Float||value instanceof Double){md.update((byte)6);update(md,type.getName());putLong(md,Double.doubleToLongBits(((Number)value).doubleValue()));return true;} if(type.isArray())return appendGraphArray(md,value,state,depth); if(value instanceof BitSet bits){md.update((byte)7);int bitLength=bits.length();int wordLength=bitLength==0?0:(((bitLength-1)>>>6)+1); if(wordLength>MAX_ARRAY_ITEMS)return false; putInt(md,wordLength); for(int wordIndex=0;wordIndex<wordLength;wordIndex++){if(state.expired())return false;int baseBit=wordIndex<<6;int endBit=Math.min(bitLength,baseBit+64);long word=0L;for(int bit=baseBit;bit<endBit;bit++)if(bits.get(bit))word|=1L<<(bit-baseBit);putLong(md,word);}return true;} if(!allowedGraphType(type))return false; Integer prior=state.seen.get(value); if(prior!=null){md.update((byte)8);putInt(md,prior);return true;} if(++state.objects>MAX_GRAPH_OBJECTS)return false; int id=state.objects; state.seen.put(value,id); md.update((byte)9); putInt(md,id); update(md,type.getName()); List<java.lang.reflect.Field> fields=GRAPH_LAYOUTS.computeIfAbsent(type,ForgeBlockStateCacheSnapshot::graphFields); if(fields==null||fields.isEmpty())return false; if(state.fields+fields.size()>MAX_GRAPH_FIELDS)return false; state.fields+=fields.size(); putInt(md,fields.size()); for(java.lang.reflect.Field field:fields){ if(state.expired())return false; update(md,field.getDeclaringClass().getName()+"#"+field.getName()+":"+field.getType().getName()); Object fieldValue=field.get(value); if(!appendGraph(md,fieldValue,state,depth+1))return false; } return true; }
    /**
     * Writes tag 10, the array class name and the length, then the elements. Byte arrays go in
     * 1024-byte blocks. Other primitive arrays go element by element, reading the deadline every
     * 64 elements. Reference arrays recurse at depth+1, checking the deadline before each element.
     * Arrays over MAX_ARRAY_ITEMS fail before their header is written.
     */
    private static boolean appendGraphArray(MessageDigest md,Object array,GraphState state,int depth)throws IllegalAccessException{if(state.expired())return false;int length=Array.getLength(array);if(length>MAX_ARRAY_ITEMS)return false;md.update((byte)10);update(md,array.getClass().getName());putInt(md,length);Class<?> component=array.getClass().getComponentType();if(component==byte.class){byte[] a=(byte[])array;for(int i=0;i<a.length;i+=1024){if(state.expired())return false;md.update(a,i,Math.min(1024,a.length-i));}return true;} if(component==boolean.class){boolean[] a=(boolean[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;md.update((byte)(a[i]?1:0));}return true;} if(component==short.class){short[] a=(short[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;putLong(md,a[i]);}return true;} if(component==int.class){int[] a=(int[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;putInt(md,a[i]);}return true;} if(component==long.class){long[] a=(long[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;putLong(md,a[i]);}return true;} if(component==float.class){float[] a=(float[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;putInt(md,Float.floatToIntBits(a[i]));}return true;} if(component==double.class){double[] a=(double[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;putLong(md,Double.doubleToLongBits(a[i]));}return true;} if(component==char.class){char[] a=(char[])array;for(int i=0;i<a.length;i++){if((i&63)==0&&state.expired())return false;putInt(md,a[i]);}return true;} for(int i=0;i<length;i++){if(state.expired())return false;if(!appendGraph(md,Array.get(array,i),state,depth+1))return false;}return true;}
    /**
     * Collects non-static, non-synthetic fields from the class and each superclass below Object,
     * sorted by declaring class, name and type so the walk order is stable. A single inaccessible
     * field or a reflection error yields an empty list. Both walks treat that as unsupported, and
     * it stays cached for the class.
     */
    private static List<java.lang.reflect.Field> graphFields(Class<?> type){try{ArrayList<java.lang.reflect.Field> fields=new ArrayList<>();for(Class<?> cursor=type;cursor!=null&&cursor!=Object.class;cursor=cursor.getSuperclass())for(java.lang.reflect.Field field:cursor.getDeclaredFields()){if(Modifier.isStatic(field.getModifiers())||field.isSynthetic())continue;if(!field.trySetAccessible())return List.of();fields.add(field);}fields.sort(Comparator.comparing((java.lang.reflect.Field f)->f.getDeclaringClass().getName()).thenComparing(java.lang.reflect.Field::getName).thenComparing(f->f.getType().getName()));return List.copyOf(fields);}catch(Throwable t){return List.of();}}
    /**
     * Only classes in the shapes package and the fastutil doubles package may be walked field by
     * field; any other object ends the walk as unsupported.
     */
    private static boolean allowedGraphType(Class<?> type){if(type==null)return false;String name=type.getName();return name.startsWith("net.minecraft.world.phys.shapes.")||name.startsWith("it.unimi.dsi.fastutil.doubles.");}
    /**
     * Long.MAX_VALUE, zero and negative values all mean no deadline; otherwise the deadline counts
     * as reached once System.nanoTime() reaches it.
     */
    private static boolean deadlineExceeded(long deadlineNs){return deadlineNs!=Long.MAX_VALUE&&deadlineNs>0&&System.nanoTime()>=deadlineNs;}
    /**
     * Wraps the checked lookup failure, so field initializers and ThreadLocal suppliers can call
     * this directly.
     */
    private static MessageDigest newDigest(){try{return MessageDigest.getInstance("SHA-256");}catch(Throwable t){throw new IllegalStateException(t);}}
    /**
     * Big-endian: 258 is written as 00 00 01 02.
     */
    private static void putInt(MessageDigest md,int value){md.update((byte)(value>>>24));md.update((byte)(value>>>16));md.update((byte)(value>>>8));md.update((byte)value);}
    private static void putLong(MessageDigest md,long value){md.update((byte)(value>>>56));md.update((byte)(value>>>48));md.update((byte)(value>>>40));md.update((byte)(value>>>32));md.update((byte)(value>>>24));md.update((byte)(value>>>16));md.update((byte)(value>>>8));md.update((byte)value);} 
    private static byte[] bytes(String value){return (value==null?"":value).getBytes(StandardCharsets.UTF_8);}
    /**
     * A NUL follows each string so adjacent strings keep their boundaries: "ab","c" and "a","bc"
     * feed different bytes.
     */
    private static void update(MessageDigest md,String value){md.update(bytes(value));md.update((byte)0);}
    /**
     * Reason strings have tabs and line breaks replaced by spaces and are trimmed; null becomes
     * empty.
     */
    private static String clean(String s){return s==null?"":s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim();}
}
