/*
 * Removes semantic duplicates among generated loading artifacts held in caller-owned maps, working
 * in small slices bounded by a deadline. A request stores the strategy, tool and mini-optimizer
 * maps plus the active strategy id. A pass copies each map's values into a list and then walks the
 * phases in enum order: it picks one winner per key among local strategies and marks the rest
 * SUPERSEDED, picks one winner per tool key and removes the rest, then removes mini-optimizers
 * whose strategy or tool is dead. Each retirement is appended to a tab-separated archive and ends
 * the slice. State is static, and the entry methods synchronize on the class.
 */
package org.renrelio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AdaptiveSemanticEvolution {
 private static Path retiredFile;
 private static AdaptiveLoadLearning.Identity identity;
 private static SessionDiagnostics diagnostics;
 /**
  * Latest requested maps; a later request overwrites them, so only the newest one feeds the next
  * pass.
  */
 private static Map<String,GeneratedLoadingArtifacts.Strategy> requestedStrategies;
 private static Map<String,GeneratedLoadingArtifacts.Tool> requestedTools;
 private static Map<String,GeneratedLoadingArtifacts.MiniOptimizer> requestedMinis;
 private static String requestedActiveId="";
 /**
  * Set when a request arrives while a pass runs, so that a single follow-up pass starts once the
  * current one finishes.
  */
 private static boolean rerunRequested;
 private static Pass pass;
 /**
  * Counts from the most recently finished pass, which reconcile returns.
  */
 private static Result lastCompletedResult=new Result(0,0,0);
 /**
  * Phases run in declaration order. The mini phase comes last so that it sees strategies
  * superseded and tools removed earlier in the same pass.
  */
 private enum Phase{STRATEGY_WINNERS,STRATEGY_RETIRE,TOOL_WINNERS,TOOL_RETIRE,MINI_RETIRE,COMPLETE}
 private AdaptiveSemanticEvolution(){}
 /**
  * Resets every field and drops any running pass. A null data directory disables archiving.
  */
 static synchronized void configure(Path dataDir,AdaptiveLoadLearning.Identity id,SessionDiagnostics diag){identity=id;diagnostics=diag;retiredFile=dataDir==null?null:dataDir.resolve("adaptive-intelligence-v1").resolve("cold").resolve("retired-artifacts-v1.tsv");requestedStrategies=null;requestedTools=null;requestedMinis=null;requestedActiveId="";rerunRequested=false;pass=null;lastCompletedResult=new Result(0,0,0);}

 static synchronized void requestReconcile(Map<String,GeneratedLoadingArtifacts.Strategy> strategies,Map<String,GeneratedLoadingArtifacts.Tool> tools,Map<String,GeneratedLoadingArtifacts.MiniOptimizer> minis,String activeStrategyId){
  // Null maps are ignored and the previous request is kept.
  if(strategies==null||tools==null||minis==null)return;
  requestedStrategies=strategies;
  requestedTools=tools;
  requestedMinis=minis;
  requestedActiveId=activeStrategyId==null?"":activeStrategyId;
  // Only one pass runs at a time, and requests made during it collapse into a single rerun flag.
  if(pass==null)startPass();else rerunRequested=true;
 }

 static synchronized boolean pending(){return pass!=null;}

 // Advances the current pass until the deadline; yields after every single mutation. Returns true once no pass is left.
 static synchronized boolean runSlice(long deadlineNs){
  if(pass==null)return true;
  // A deadline that has already passed returns false without doing any work.
  if(deadlineNs<=System.nanoTime())return false;
  while(pass!=null&&System.nanoTime()<deadlineNs){
   switch(pass.phase){
    case STRATEGY_WINNERS->{
     // strategyIndex is reset to zero here because both strategy phases walk the same snapshot.
     if(pass.strategyIndex>=pass.strategySnapshot.size()){pass.strategyIndex=0;pass.phase=Phase.STRATEGY_RETIRE;continue;}
     GeneratedLoadingArtifacts.Strategy s=pass.strategySnapshot.get(pass.strategyIndex++);
     // Only strategies from this installation and pack compete or get retired. Without a
     // configured identity, no strategy is local.
     if(!local(s))continue;
     String key=strategySemantic(s);GeneratedLoadingArtifacts.Strategy old=pass.strategyWinners.get(key);
     if(old==null||betterStrategy(s,old,pass.activeId))pass.strategyWinners.put(key,s);
    }
    case STRATEGY_RETIRE->{
     if(pass.strategyIndex>=pass.strategySnapshot.size()){pass.toolIndex=0;pass.phase=Phase.TOOL_WINNERS;continue;}
     GeneratedLoadingArtifacts.Strategy s=pass.strategySnapshot.get(pass.strategyIndex++);
     if(!local(s))continue;
     GeneratedLoadingArtifacts.Strategy keep=pass.strategyWinners.get(strategySemantic(s));
     // Skips the winner itself and the active strategy, so the active one is never superseded.
     if(keep==null||keep.identity().equals(s.identity())||s.identity().equals(pass.activeId))continue;
     GeneratedLoadingArtifacts.Strategy current=pass.strategies.get(s.identity());
     // Reads the live map rather than the snapshot, so an entry that was removed or already
     // superseded is not retired twice.
     if(current==null||current.lifecycle()==GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED)continue;
     // Stepping the cursor back makes the next slice revisit this item before it mutates anything.
     if(System.nanoTime()>=deadlineNs){pass.strategyIndex--;return false;}
     // The winner's identity is recorded as the replacement when the lifecycle is changed.
     GeneratedLoadingArtifacts.Strategy retired=current.withLifecycle(GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED,current.failures(),keep.identity());
     LoadingLifecycleJournal.event("SEMANTIC_RETIREMENT",current.identity(),current.parentIdentity(),"SUPERSEDED",current.authoritySide(),"semantic-equivalent-to="+keep.identity());
     pass.strategies.put(current.identity(),retired);
     archive("strategy",current.identity(),keep.identity(),current.authoritySide(),strategySemantic(current),"semantic-equivalent");
     // Returning after one mutation caps each slice at a single retirement, even with a deadline
     // of Long.MAX_VALUE.
     pass.strategiesSuperseded++;emitSlice("STRATEGY_RETIRE",1);return false;
    }
    case TOOL_WINNERS->{
     if(pass.toolIndex>=pass.toolSnapshot.size()){pass.toolIndex=0;pass.phase=Phase.TOOL_RETIRE;continue;}
     GeneratedLoadingArtifacts.Tool t=pass.toolSnapshot.get(pass.toolIndex++);
     String key=toolSemantic(t);GeneratedLoadingArtifacts.Tool old=pass.toolWinners.get(key);
     if(old==null||betterTool(t,old,pass.strategies,pass.activeId))pass.toolWinners.put(key,t);
    }
    case TOOL_RETIRE->{
     if(pass.toolIndex>=pass.toolSnapshot.size()){pass.miniIndex=0;pass.phase=Phase.MINI_RETIRE;continue;}
     GeneratedLoadingArtifacts.Tool t=pass.toolSnapshot.get(pass.toolIndex++);
     GeneratedLoadingArtifacts.Tool keep=pass.toolWinners.get(toolSemantic(t));
     // Tools are not filtered by locality. Tools derived from the active strategy are kept even
     // when they lose the comparison.
     if(keep==null||keep.identity().equals(t.identity())||t.sourceStrategyIdentity().equals(pass.activeId))continue;
     GeneratedLoadingArtifacts.Tool current=pass.tools.get(t.identity());if(current==null)continue;
     if(System.nanoTime()>=deadlineNs){pass.toolIndex--;return false;}
     // Removes from the caller's tools map. Iteration is unaffected because it runs over the
     // copied list.
     pass.tools.remove(current.identity());
     archive("tool",current.identity(),keep.identity(),current.authoritySide(),toolSemantic(current),"semantic-equivalent");
     pass.toolsRetired++;emitSlice("TOOL_RETIRE",1);return false;
    }
    case MINI_RETIRE->{
     if(pass.miniIndex>=pass.miniSnapshot.size()){pass.phase=Phase.COMPLETE;continue;}
     GeneratedLoadingArtifacts.MiniOptimizer m=pass.miniSnapshot.get(pass.miniIndex++);
     GeneratedLoadingArtifacts.MiniOptimizer current=pass.minis.get(m.identity());if(current==null)continue;
     // Looks the strategy up in the live map, so strategies superseded earlier in this pass count
     // as dead.
     GeneratedLoadingArtifacts.Strategy s=pass.strategies.get(current.currentStrategyIdentity());
     boolean deadStrategy=s==null||s.lifecycle()==GeneratedLoadingArtifacts.Lifecycle.QUARANTINED||s.lifecycle()==GeneratedLoadingArtifacts.Lifecycle.SUPERSEDED;
     boolean missingTool=!pass.tools.containsKey(current.toolIdentity());
     // A mini-optimizer is kept when both its strategy and its tool are alive, or when it points
     // at the active strategy.
     if((!deadStrategy&&!missingTool)||current.currentStrategyIdentity().equals(pass.activeId))continue;
     if(System.nanoTime()>=deadlineNs){pass.miniIndex--;return false;}
     pass.minis.remove(current.identity());
     // Minis have no replacement; their scope name stands in the semantic column.
     archive("mini",current.identity(),"",current.authoritySide(),current.scope().name(),deadStrategy?"retired-strategy":"retired-tool");
     pass.minisRetired++;emitSlice("MINI_RETIRE",1);return false;
    }
    // finishPass may start a queued rerun. In that case the loop keeps working on the new pass
    // while time remains.
    case COMPLETE->{finishPass();if(pass==null)return true;}
   }
  }
  // Reached when the deadline stops the loop. It returns true only if no pass is left.
  return pass==null;
 }

 /**
  * Runs slices until no pass remains, including any queued rerun. If the maps were null and no
  * pass was running, it returns the previous result unchanged.
  */
 static synchronized Result reconcile(Map<String,GeneratedLoadingArtifacts.Strategy> strategies,Map<String,GeneratedLoadingArtifacts.Tool> tools,Map<String,GeneratedLoadingArtifacts.MiniOptimizer> minis,String activeStrategyId){requestReconcile(strategies,tools,minis,activeStrategyId);while(pass!=null)runSlice(Long.MAX_VALUE);return lastCompletedResult;}

 private static void startPass(){if(requestedStrategies==null||requestedTools==null||requestedMinis==null)return;pass=new Pass(requestedStrategies,requestedTools,requestedMinis,requestedActiveId);rerunRequested=false;}
 /**
  * The summary event is sent only when something changed, while the COMPLETE slice event is sent
  * on every finish. The pass is cleared before the rerun check so that startPass can install a new
  * one.
  */
 private static void finishPass(){Pass done=pass;if(done==null)return;if(diagnostics!=null&&done.strategiesSuperseded+done.toolsRetired+done.minisRetired>0)diagnostics.eventDeferred("ADAPTIVE_SEMANTIC_EVOLUTION","strategiesSuperseded="+done.strategiesSuperseded+" toolsRetired="+done.toolsRetired+" minisRetired="+done.minisRetired+" mode=deadline-native");if(diagnostics!=null)diagnostics.eventDeferred("ADAPTIVE_SEMANTIC_EVOLUTION_SLICE","status=COMPLETE strategiesScanned="+done.strategySnapshot.size()+" toolsScanned="+done.toolSnapshot.size()+" minisScanned="+done.miniSnapshot.size()+" strategiesSuperseded="+done.strategiesSuperseded+" toolsRetired="+done.toolsRetired+" minisRetired="+done.minisRetired);lastCompletedResult=new Result(done.strategiesSuperseded,done.toolsRetired,done.minisRetired);pass=null;if(rerunRequested)startPass();}
 /**
  * Only the strategy phase writes to the lifecycle journal, so only that phase reports it as the
  * authority.
  */
 private static void emitSlice(String phase,int mutations){if(diagnostics==null||pass==null)return;diagnostics.eventDeferred("ADAPTIVE_SEMANTIC_EVOLUTION_SLICE","status=YIELD phase="+phase+" mutations="+mutations+" strategyCursor="+pass.strategyIndex+"/"+pass.strategySnapshot.size()+" toolCursor="+pass.toolIndex+"/"+pass.toolSnapshot.size()+" miniCursor="+pass.miniIndex+"/"+pass.miniSnapshot.size()+" authority="+("STRATEGY_RETIRE".equals(phase)?"CANONICAL_LIFECYCLE_JOURNAL":"NONE"));}
 private static String strategySemantic(GeneratedLoadingArtifacts.Strategy s){return s.authoritySide().name()+"|"+s.semanticFingerprint();}
 /**
  * Key is scope|side|capability|parameter|scale. The parameter is cleaned and lower-cased, so "
  * Foo\tBar " and "foo bar" give the same key. A null tool yields "".
  */
 static String toolSemantic(GeneratedLoadingArtifacts.Tool t){return t==null?"":String.join("|",t.scope().name(),t.authoritySide().name(),t.capability().name(),clean(t.parameter()).toLowerCase(Locale.ROOT),GeneratedLoadingArtifacts.fmt(t.scale()));}
 /**
  * Tie-break order is: active strategy first, then higher lifecycle rank, fewer failures, newer
  * generation, and later creation. For example, a TRUSTED strategy with 3 failures beats an
  * AVAILABLE one with 0 because 5>3. Full ties return false, so the first one seen stays the
  * winner.
  */
 private static boolean betterStrategy(GeneratedLoadingArtifacts.Strategy a,GeneratedLoadingArtifacts.Strategy b,String activeId){if(a.identity().equals(activeId)!=b.identity().equals(activeId))return a.identity().equals(activeId);int ar=rank(a.lifecycle()),br=rank(b.lifecycle());if(ar!=br)return ar>br;if(a.failures()!=b.failures())return a.failures()<b.failures();if(a.generation()!=b.generation())return a.generation()>b.generation();return a.createdEpochMs()>b.createdEpochMs();}
 /**
  * Prefers the tool whose source strategy is active, then the higher rank of its source strategy
  * (0 when that strategy is missing), then the later creation time.
  */
 private static boolean betterTool(GeneratedLoadingArtifacts.Tool a,GeneratedLoadingArtifacts.Tool b,Map<String,GeneratedLoadingArtifacts.Strategy> strategies,String activeId){boolean aa=a.sourceStrategyIdentity().equals(activeId),ba=b.sourceStrategyIdentity().equals(activeId);if(aa!=ba)return aa;GeneratedLoadingArtifacts.Strategy as=strategies.get(a.sourceStrategyIdentity()),bs=strategies.get(b.sourceStrategyIdentity());int ar=as==null?0:rank(as.lifecycle()),br=bs==null?0:rank(bs.lifecycle());if(ar!=br)return ar>br;return a.createdEpochMs()>b.createdEpochMs();}
 /**
  * Ranks run from TRUSTED 5 down to SUPERSEDED 1, with null as 0.
  */
 private static int rank(GeneratedLoadingArtifacts.Lifecycle l){if(l==null)return 0;return switch(l){case TRUSTED->5;case EXPERIMENTAL->4;case AVAILABLE->3;case QUARANTINED->2;case SUPERSEDED->1;};}
 private static boolean local(GeneratedLoadingArtifacts.Strategy s){return identity!=null&&s!=null&&identity.installationId().equals(s.sourceInstallationId())&&identity.packExactId().equals(s.sourcePackExactId());}
 // Appends a tab-separated record of the retired artifact; failures are ignored.
 private static void archive(String kind,String id,String replacement,AdaptiveAuthoritySide.Side side,String semantic,String reason){if(retiredFile==null)return;try{Files.createDirectories(retiredFile.getParent());String row=String.join("\t","renrelio-retired-artifact-v1",Long.toString(System.currentTimeMillis()),clean(kind),clean(id),clean(replacement),side==null?"COMMON":side.name(),clean(semantic),clean(reason))+"\n";Files.writeString(retiredFile,row,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.APPEND);}catch(Throwable ignored){}}
 /**
  * Replaces tabs and line breaks with spaces so that a value cannot split an archive row or
  * column, then trims the result.
  */
 private static String clean(String s){return s==null?"":s.replace('\t',' ').replace('\n',' ').replace('\r',' ').trim();}
 record Result(int strategiesSuperseded,int toolsRetired,int minisRetired){}
 /**
  * Holds the live maps, which the phases mutate, alongside lists of their values copied at
  * construction. The lists fix the order and count that each phase walks.
  */
 private static final class Pass{final Map<String,GeneratedLoadingArtifacts.Strategy>strategies,strategyWinners=new HashMap<>();final Map<String,GeneratedLoadingArtifacts.Tool>tools,toolWinners=new HashMap<>();final Map<String,GeneratedLoadingArtifacts.MiniOptimizer>minis;final String activeId;final List<GeneratedLoadingArtifacts.Strategy>strategySnapshot;final List<GeneratedLoadingArtifacts.Tool>toolSnapshot;final List<GeneratedLoadingArtifacts.MiniOptimizer>miniSnapshot;Phase phase=Phase.STRATEGY_WINNERS;int strategyIndex,toolIndex,miniIndex,strategiesSuperseded,toolsRetired,minisRetired;Pass(Map<String,GeneratedLoadingArtifacts.Strategy>strategies,Map<String,GeneratedLoadingArtifacts.Tool>tools,Map<String,GeneratedLoadingArtifacts.MiniOptimizer>minis,String activeId){this.strategies=strategies;this.tools=tools;this.minis=minis;this.activeId=activeId==null?"":activeId;strategySnapshot=new ArrayList<>(strategies.values());toolSnapshot=new ArrayList<>(tools.values());miniSnapshot=new ArrayList<>(minis.values());}}
}
