package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IToJSON;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves how one DataSource reaches others through foreignKey declarations (direct, inverse,
 * indirect through intermediate DataSources, or many-to-many through a join DataSource), caches
 * the result per path, and exposes its raw configuration and field inheritance.
 */
public class DataSource extends Base
implements Committable, IType, IToJSON, FreeResourcesHandler, Serializable {

	private static Logger log = new Logger(DataSource.class.getName());
    protected String dsName;
    protected DataTypeMap<String, Object> dsConfig;


    public Relation getRelation(DataSource[] relatedDSArray,
                                String includeVia,
                                String queryFK,
                                boolean logProblems,
                                DSRequest dsRequest) throws Exception {
        String includePath = "";
        for(DataSource ds : relatedDSArray) {
            if (!"".equals(includePath)) {
                includePath += ".";
            }
            includePath += ds.getBaseName();
        }
        // Example: includePath "A.B" with includeVia "x" gives "A.B*iv*x". The suffixes keep
        // lookups with a different includeVia or queryFK from sharing a cache entry.
        String cachedRelationKey = includePath +
            (includeVia != null ? "*iv*" + includeVia : "") +
            (queryFK != null ? "*qfk*" + queryFK : "");

		HashMap<String,DataSource> inInitState = getInInitState();
        // Copied so that DataSources loaded during an indirect search go into this map, not into
        // the map returned by getInInitState.
        Map<String,DataSource> dsObjectsMap = new HashMap<String,DataSource>(inInitState);

        if (getCachedRelationInfo(cachedRelationKey) != null && dsObjectsMap != null) {
            log.debug("Returning cached relation for " + getName() + " -> " + includePath + " (the relation is not necessarily direct)");
            // The cached RelationInfo is turned back into a Relation against this call's copy of
            // the DataSource map.
            return Relation.create(getCachedRelationInfo(cachedRelationKey), dsObjectsMap, dsRequest);
        }

        // Try getting a relationship trying context first, and direct field if any issues.
        Relation relation = null;

        // A non-blank includeVia seeds the context; otherwise queryFK does. The backward pass
        // rebuilds it with the boolean flipped in each case.
        RelationContext ctx = (includeVia != null && !includeVia.trim().isEmpty() ? RelationContext.instance(includeVia, false) : RelationContext.instance(queryFK, true));

        // First, try mapping from this ds to the related ds.
        if (relatedDSArray.length == 1) {
            relation = _getRelation(this,
                                    relatedDSArray[0],
                                    logProblems,
                                    dsObjectsMap,
                                    null,
                                    false,
                                    ctx);
        } else if (relatedDSArray.length == 2 && _matchesM2MFK(relatedDSArray[0], relatedDSArray[1])) {
            // Special case for relatedProperty fields in M2M joins.  The DataSource chain for this is
            // like:  thisDS -> joinDS -> relatedDS.  But since the relatedProperty specifies the
            // target and the joinTable directly, as relatedProperty="joinDS.relatedDS", we simply map
            // directly.
            relation = _getRelation(this,
                                    relatedDSArray[1],
                                    logProblems,
                                    dsObjectsMap,
                                    null,
                                    false,
                                    ctx);
        } else {
            List<Relation> relations = new ArrayList<Relation>();
            // i starts at -1 so that the first hop runs from this to relatedDSArray[0]. Each later
            // hop links consecutive entries.
            for(int i = -1; i < relatedDSArray.length-1; i++) {
                DataSource baseDS = (i >= 0) ? relatedDSArray[i] : this;
                DataSource relatedDS = relatedDSArray[i+1];
                Relation r = _getRelation(baseDS,
                                          relatedDS,
                                          logProblems,
                                          dsObjectsMap,
                                          null,
                                          false,
                                          ctx);
                // One unresolved hop empties the list, so a partial chain is never returned.
                if (r == null || !r.isValid()) {
                    relations.clear();
                    break;
                }
                relations.add(r);
            }
            Relation r = null;
            for(Relation x : relations) {
                if (relation == null) {
                    relation = x;
                } else {
                    // r is the previous hop, which may already be a multi-step chain from an
                    // indirect or many-to-many lookup, so the next hop goes at its tail rather
                    // than right after r. Example: this->A resolved as this->J->A, so A->B is
                    // attached after J->A.
                    Relation last = r;
                    while(last.getNextRelation() != null) {
                        last = last.getNextRelation();
                    }
                    last.setNextRelation(x);
                }
                r = x;
            }
        }

        // If we weren't able to go forward, try mapping from the related ds to this ds.
        if (relation == null || !relation.isValid() || (ctx != null && !ctx.finished())) {

            // The forward result is also discarded when it left the context unfinished. The
            // context is rebuilt because the forward pass advanced it.
            relation = null;
            ctx = (includeVia != null && !includeVia.trim().isEmpty() ? RelationContext.instance(includeVia, true) : RelationContext.instance(queryFK, false));

            if (relatedDSArray.length != 1) {
                List<Relation> relations = new ArrayList<Relation>();
                // Walks from the last DataSource back to this one, so the hops come out in reverse
                // order.
                for(int i = relatedDSArray.length-1; i >= 0; i--) {
                    DataSource baseDS = relatedDSArray[i];
                    DataSource relatedDS = (i > 0) ? relatedDSArray[i-1] : this;
                    Relation r = _getRelation(baseDS,
                                              relatedDS,
                                              logProblems,
                                              dsObjectsMap,
                                              null,
                                              false,
                                              ctx);
                    if (r == null || !r.isValid()) {
                        relations.clear();
                        break;
                    }
                    relations.add(r);
                }
                Relation r = null;
                for(Relation x : relations) {
                    if (relation == null) {
                        relation = x;
                    } else {
                        Relation last = r;
                        while(last.getNextRelation() != null) {
                            last = last.getNextRelation();
                        }
                        last.setNextRelation(x);
                    }
                    r = x;
                }
            } else {
                relation = _getRelation(relatedDSArray[0],
                                        this,
                                        logProblems,
                                        dsObjectsMap,
                                        null,
                                        false,
                                        ctx);
            }

            if (relation != null) {
                // Only the head is marked, and inverseRelation reads only the head.
                relation.setInverse();
            }
        }




        String nextDS = "";
        // A path counts only if the context, when present, has been used up.
        if (relation != null && relation.isValid() && (ctx == null || ctx.finished())) {
            // A backward-pass chain runs from the related DataSources toward this one; reversing
            // it makes the returned path start at this DataSource.
            relation = inverseRelation(relation);
            String msg = "Path selected from " + getName() + " to " + DataTools.escapeHTML(includePath) + ": ";
            for(Relation r = relation; r != null; r = r.getNextRelation()) {
                msg += " -> " + r.getFromDataSource().getName();
                nextDS = r.getToDataSource().getName();
            }
            msg += " -> " + nextDS;
            log.debug(msg);
            // Only successes are cached, so a failed path is searched again on every call.
            addCachedRelationInfo(cachedRelationKey, RelationInfo.create(relation));
            return relation;
        }
        String message =
            "DataSource " + getName() + " includes fields from DataSource " + DataTools.escapeHTML(includePath) +
            " but we cannot establish a direct or indirect relation between those DataSources.  " +
            "You must specify foreignKey field(s) on the including DataSource (" + getName() + ") that " +
            "either express a direct relationship to " + DataTools.escapeHTML(includePath) + ", or express an indirect relationship via " +
            "one or more intervening tables";

        if (logProblems) {
            log.warn(message);
        }
        return null;
    }


    /**
     * Only the head's inverse flag is checked. When it is set, the whole chain is rebuilt in
     * reverse, with from and to swapped on every link and otherFK negated. Example: X->Y, Y->Z
     * becomes Z->Y, Y->X. When it is unset, the same object is returned.
     */
    public static Relation inverseRelation(Relation relation) {

        if (!relation.getInverse()) {
            return relation;
        }

        List<Relation> listFrom = new ArrayList<Relation>();
        Relation r = relation;
        while(r != null) {
            listFrom.add(r);
            r = r.getNextRelation();
        }
        Relation result = new Relation();
        Relation work = null;
        for(int i = listFrom.size()-1; i >= 0; i--) {
            if (work == null) {
                work = result;
            } else {
                Relation previous = work;
                work = new Relation();
                previous.setNextRelation(work);
            }
            r = listFrom.get(i);
            work.setFromDataSource(r.getToDataSource());
            work.setFromAlias(r.getToAlias());
            work.setFromFields(r.getToFields());
            work.setToDataSource(r.getFromDataSource());
            work.setToAlias(r.getFromAlias());
            work.setToFields(r.getFromFields());
            work.setJoinType(r.getJoinType());
            work.setOtherFK(!r.getOtherFK());
        }
        return result;
    }

    public static Relation _getRelation(DataSource baseDS,
                                        DataSource relatedDS,
                                        boolean logProblems,
                                        Map<String,DataSource> dsObjectsMap,
                                        Map seenBefore,
                                        boolean directOnly,
                                        RelationContext ctx)
    throws Exception {

        Relation relation = new Relation();
        relation.setFromDataSource(baseDS);
        relation.setToDataSource(relatedDS);

        boolean foundLink = false;

        // 1 - See if baseDS has a direct relation defintion for relatedDS

        // The fkSets structure is a Map of Lists.  The key is the dataSource name which is
        // related to baseDS.  The values are a List of DSFields which are involved.
        Map<String,List<DSField>> fkSets = new LinkedHashMap<String,List<DSField>>();
        foundLink = _findDirectFK(baseDS, relatedDS, false, relation, ctx, fkSets);

        if (!directOnly) {
            // A link found while the context is still pending (non-empty, unfinished, not drafted,
            // not in use, naming a DataSource) did not consume it, so the link is dropped to keep
            // the search going. Direct-only lookups skip this check and keep the forward link.
            if (foundLink && ctx != null && !ctx.empty() && !ctx.finished() && !ctx.drafted() && !ctx.inUse() && ctx.ds() != null) {
                foundLink = false;
                relation = new Relation();
                relation.setFromDataSource(baseDS);
                relation.setToDataSource(relatedDS);
            }
        }

        // See if relatedDS has a direct relation definition for baseDS (this defines an inverse relation)
        if (!foundLink) {
            // No fkSets is passed, so only baseDS's own foreign keys feed the indirect search
            // below.
            foundLink = _findDirectFK(relatedDS, baseDS, true, relation, ctx, null);
        }

        if (directOnly) {
            // Direct-only callers get the relation back even without a link and test isValid
            // themselves.
            return relation;
        }

        // A link that doesn't satisfy a pending context is discarded before looking further
        if (foundLink && ctx != null && !ctx.empty() && !ctx.finished() && !ctx.drafted() && !ctx.inUse() && ctx.ds() != null) {
            foundLink = false;
            relation = new Relation();
            relation.setFromDataSource(baseDS);
            relation.setToDataSource(relatedDS);
        }

        if (!foundLink && dsObjectsMap != null) {
            foundLink = _findIndirectRelation(relation, baseDS, relatedDS, fkSets, dsObjectsMap, logProblems, seenBefore, ctx);
        }


        // Remaining possibility: a many-to-many link declared on a field as
        // "joinDS.relatedDS.field", reached through a join DataSource.
        if (!foundLink && dsObjectsMap != null) {
            for(Iterator i = baseDS.getFields().iterator(); i.hasNext() && !foundLink;) {
                DSField field = (DSField) i.next();
                List<String> allMultiFKs = field.getAllFKs(true, false);
                if (allMultiFKs.isEmpty()) {
                    continue;
                }
                boolean otherFK = false;
                List<String> pks = baseDS.getPrimaryKeys();
                List<String> pksUsed = new ArrayList<String>();

                String joinDSName = null;
                DataSource joinDS = null;

                for(String fk : allMultiFKs) {

                    // Split the fk into its three parts.

                    String[] parsed = fk.split("\\.");
                    String dsName = null;
                    if (parsed.length != 3) {
                        // This is invalid, but we'll just move on.
                        continue;
                    }
                    // parsed[1] names the target DataSource. Entries aimed at any other DataSource
                    // are skipped.
                    dsName = parsed[1];
                    if (!relatedDS.getBaseName().equals(dsName)) {
                        continue;
                    }
                    // We have a candidate - grab the joinDS and look for a foreignKey on it
                    // that points back to one of baseDS's primary keys.

                    joinDSName = parsed[0];
                    joinDS = DataSourceManager.get(joinDSName);

                    if (joinDS == null) {
                        log.warn("Looking for relation " + fk + " declared for field " + field.getName() +
                                 " in DataSource " + baseDS.getName() + ", the join dataSource (" + joinDSName +
                                 ") does not exist");
                        continue;
                    }

                    for(Iterator j = joinDS.getFields().iterator(); j.hasNext();) {
                        DSField joinField = (DSField) j.next();
                        String joinFK = joinField.getForeignKey();
                        if (joinFK == null || joinFK.isEmpty()) {
                            continue;
                        }

                        String[] joinParsed = joinFK.split("\\.");
                        if (joinParsed.length != 2) {
                            continue;
                        }
                        if (!baseDS.getBaseName().equals(joinParsed[0])) {
                            continue;
                        }
                        // At this point, we found a foreignKey that points to baseDS from our
                        // join table.  Now all we have to do is make sure its primary key
                        // is different from all other foreignKeys we used on our join table
                        // and we have a node in our chain.

                        if (pks.contains(joinParsed[1]) && !pksUsed.contains(joinParsed[1])) {

                            // pksUsed pairs each primary key of baseDS at most once per field. The
                            // outer loop keeps running after a match, so further entries naming
                            // relatedDS can add more key pairs.
                            relation.addFromField(baseDS.getField(joinParsed[1]));
                            relation.addToField(joinField);
                            pksUsed.add(joinParsed[1]);

                            foundLink = true;
                            break;
                        }
                    }
                }
                if (foundLink) {
                    relation.setToDataSource(joinDS);
                    int joinType = field.getJoinType(false);
                    // A join type of -1 on the field falls back to 1.
                    relation.setJoinType(joinType == -1 ? 1 : joinType);
                    relation.setOtherFK(false);

                    // The join table is only an intermediate step, so chain another
                    // relation from it to the DataSource we actually want.

                    Relation nextRelation = _getRelation(joinDS,
                                                         relatedDS,
                                                         logProblems,
                                                         dsObjectsMap,
                                                         seenBefore,
                                                         false,
                                                         ctx);
                    if (nextRelation == null) {
                        log.warn("Looking for relation " + DataTools.prettyPrint(allMultiFKs) +
                                 " declared for field " + field.getName() +
                                 " in DataSource " + baseDS.getName() + ", join DataSource '" + joinDSName +
                                 "' is not related to the target DataSource '" + relatedDS.getName() + "'");
                        continue;
                    }

                    // The second hop takes its join type from its first from-field, which lives on
                    // joinDS, with the same fallback from -1 to 1.
                    joinType = ((DSField) nextRelation.getFromFields().get(0)).getJoinType(false);
                    nextRelation.setJoinType(joinType == -1 ? 1 : joinType);
                    relation.setNextRelation(nextRelation);

                }
                if (!foundLink) {
                    log.warn("Unable to discover relation " + allMultiFKs +
                             " declared for field '" + field.getName() +
                             "' in DataSource " + baseDS.getName() + " after looking for a many-many link using a join dataSource");
                }
            }
        }
        return relation;
    }

    private static boolean _findDirectFK(DataSource sourceDS, DataSource targetDS, boolean inverse, Relation relation, RelationContext ctx,
                                         Map<String,List<DSField>> fkSets) {
        boolean foundLink = false;
        // Context fields are tried only while the context has fields left. The all-fields pass
        // runs only when there is no context, the context is not in use, or it has finished.
        boolean checkCtxFields = (ctx != null && !ctx.empty() && !ctx.finished());
        boolean checkDSFields = (ctx == null || !ctx.inUse() || ctx.finished());

        // First pass checks only the context's fields, a second pass all fields of sourceDS
        while (checkCtxFields || checkDSFields) {
            List<DSField> fields = null;
            // Context fields apply only when the context names no DataSource or names sourceDS.
            // Every named field must exist on sourceDS; otherwise the context is ignored for this
            // pass.
            if (checkCtxFields && (ctx.ds() == null || sourceDS.getBaseName().equals(ctx.ds()))) {
                List<String> ctxFields = ctx.fields();
                if (ctxFields != null && !ctxFields.isEmpty()) {
                    for(DSField f : sourceDS.getFields()) {
                        if (ctxFields.contains(f.getName())) {
                            if (fields == null) fields = new ArrayList<DSField>();
                            fields.add(f);
                        }
                    }
                    if (fields == null || ctxFields == null || fields.size() != ctxFields.size()) {
                        fields = null;
                    }
                }
            }
            if (fields == null) {
                // A context that is in use but unfinished forbids falling back to all fields, so
                // no link is found.
                if (!checkDSFields) {
                    break;
                }
                checkCtxFields = false;
                fields = sourceDS.getFields();
            }

            for(Iterator i = fields.iterator(); i.hasNext();) {
                DSField field = (DSField) i.next();

                List<String> allFKs = field.getAllFKs(false, true);
                if (allFKs.isEmpty()) {
                    continue;
                }

                // The first foreign key of a field keeps the caller's orientation. Every later one
                // on the same field is flagged otherFK.
                boolean otherFK = inverse;
                for(String fk : allFKs) {
                    String[] parsed = fk.split("\\.");
                    String dsName = null;
                    if (parsed.length == 1) {
                        // Unqualified foreignKey: it names a field of the same DataSource
                        dsName = sourceDS.getBaseName();

                        // validateField is consulted whenever a context is present
                        if (sourceDS.getBaseName().equals(targetDS.getBaseName()) &&
                            (ctx == null || ctx.validateField(dsName, field.getName()))) {
                            // An unqualified key links only when source and target share a base
                            // name. The to-field is the sourceDS field named by the foreignKey.
                            relation.addFromField(field);
                            relation.addToField(sourceDS.getField(parsed[0]));
                            relation.setJoinType(field.getJoinType());
                            relation.setOtherFK(otherFK);
                            foundLink = true;
                        }
                    } else {
                        // Qualified foreignKey: "dataSource.field"
                        dsName = parsed[0];
                        if (parsed.length == 2 && targetDS.getBaseName().equals(parsed[0])) {

                            DataSource fromDS = relation.getFromDataSource();
                            DataSource toDS = relation.getToDataSource();

                            // validateField is consulted whenever a context is present
                            if ((relation.getToFields() == null || !relation.getToFields().contains(toDS.getField(parsed[1]))) &&
                                (relation.getFromFields() == null || !relation.getFromFields().contains(fromDS.getField(parsed[1]))) &&
                                (ctx == null || ctx.validateField(sourceDS.getBaseName(), field.getName()))) {

                                DSField fromField, toField;

                                // In the inverse lookup, field belongs to relatedDS and points at
                                // baseDS. From and to are swapped so the relation still reads from
                                // baseDS to relatedDS.
                                if (!inverse ) {
                                    fromField = field;
                                    toField = targetDS.getField(parsed[1]);
                                } else {
                                    fromField = targetDS.getField(parsed[1]);
                                    toField = field;
                                }

                                relation.addFromField(fromField);
                                relation.addToField(toField);

                                if (inverse) {
                                    // The inverse side falls back to 1 when the field reports -1.
                                    // The forward side uses the field's no-argument join type.
                                    int jt = field.getJoinType(false);
                                    relation.setJoinType(jt != -1 ? jt : 1);
                                } else {
                                    relation.setJoinType(field.getJoinType());
                                }
                                relation.setOtherFK(otherFK);
                                foundLink = true;
                            }
                        }
                    }

                    // Record every foreignKey field by the DataSource it references
                    if (fkSets != null && dsName != null) {
                        // Recorded whether or not the key matched targetDS. Unqualified keys are
                        // filed under sourceDS's own name.
                        List<DSField> fks = fkSets.get(dsName);
                        if (fks == null) {
                            fks = new ArrayList<DSField>();
                            fkSets.put(dsName, fks);
                        }
                        fks.add(field);
                    }
                    otherFK = true;
                }

                // foundLink is cumulative, so once any field has matched, every later field in
                // this pass is confirmed as well.
                if (ctx != null && !ctx.finished() && ctx.drafted()) {
                    if (foundLink) {
                        ctx.confirmField(field.getName());
                    } else {
                        ctx.cancelField(field.getName());
                    }
                }
            }

            if (ctx != null && !ctx.empty() && !ctx.finished() &&  ctx.drafted()) {
                // A valid draft advances the context and ends the search. Otherwise the draft is
                // dropped and the all-fields pass may still run.
                if (ctx.validDraft()) {
                    ctx.next();
                    break;
                }
                ctx.cancel();
            }
            if (!checkCtxFields && checkDSFields) {
                break;
            }
            checkCtxFields = false;
        }


        return foundLink;
    }

    private static boolean _findIndirectRelation(Relation relation,
                                                 DataSource baseDS, DataSource relatedDS,
                                                 Map<String,List<DSField>> fkSets,
                                                 Map<String,DataSource> dsObjectsMap,
                                                 boolean logProblems,
                                                 Map seenBefore,
                                                 RelationContext ctx)
        throws Exception {
        // A top-level call gives each referenced DataSource a fresh seenBefore map, so one
        // candidate branch cannot hide DataSources from its siblings. Nested calls share their
        // caller's map, which stops foreign key cycles from recursing forever.
        boolean topLevelLookup = (seenBefore == null);

		List<Map> candidates = new ArrayList<Map>();

		dsloop: for(Iterator<String> i=fkSets.keySet().iterator();i.hasNext();) {

			String dsName = i.next();

			if (topLevelLookup) seenBefore = new HashMap();

			if(seenBefore.containsKey(dsName)) continue dsloop;
			DataSource ds = dsObjectsMap.get(dsName);

			if(ds == null) {

				// DataSources outside the map are loaded and kept in it for the rest of this
				// lookup. A foreignKey to an unknown DataSource aborts with an exception rather
				// than being skipped.
				ds = DataSourceManager.get(dsName, null);

				if(ds == null) {
					throw new Exception("DataSource '" + baseDS.getName() +
                                        "' declares a foreignKey relation to DataSource '" +
                                        DataTools.escapeHTML(dsName) + "', which does not exist.");
				}

				dsObjectsMap.put(dsName, ds);
			}

			seenBefore.put(dsName, ds);

			// Composite foreign keys: if several fields reference this dataSource and no two of
			// them share the same foreignKey value, they are treated together as one composite key.
			List<DSField> fks = fkSets.get(dsName);

			// Example: fields a -> "X.id" and b -> "X.code" form one composite candidate. Fields a
			// -> "X.id" and b -> "X.id" repeat a value, so each is tried alone. A single field
			// always takes the per-field branch.
			boolean compositeFK = true;
			List seenFKValues = new ArrayList();
			for(DSField fk : fks) {
				if (seenFKValues.contains(fk.getForeignKey())) {
					compositeFK = false;
					break;
				}
				seenFKValues.add(fk.getForeignKey());
			}

			if (compositeFK && fks.size() > 1) {
                // Each candidate works on its own copy of the context, so failed attempts do not
                // advance the caller's context. Only the winner's state is copied back below.
                RelationContext localCtx = RelationContext.instance(ctx);

                Relation rootRelation = null;
                if (localCtx != null) {
                    // With a context, the link from baseDS to ds must itself be a direct
                    // relation; otherwise this path is skipped.

                    rootRelation = _getRelation(baseDS,
                                                ds,
                                                logProblems,
                                                dsObjectsMap,
                                                seenBefore,
                                                true,
                                                localCtx);
                    if (rootRelation == null || !rootRelation.isValid()) {
                        continue;
                    }
                }

				// Only a valid relation from ds to relatedDS becomes a candidate.
				Relation candidate = _getRelation(ds,
                                                  relatedDS,
                                                  logProblems,
                                                  dsObjectsMap,
                                                  seenBefore,
                                                  false,
                                                  localCtx);
				if (candidate != null && candidate.isValid()) {
					Map map = new HashMap();
                    map.put("rootRelation", rootRelation);
					map.put("relation", candidate);
					map.put("ds", ds);
					map.put("fks", fks);
                    map.put("ctx", localCtx);
					candidates.add(map);
				}
			} else {
				for(DSField fkField : fks) {

                    // Each foreignKey field is tried as its own path to ds.

                    RelationContext localCtx = RelationContext.instance(ctx);

                    Relation rootRelation = null;
                    if (localCtx != null) {
                        rootRelation = _getRelation(baseDS,
                                                    ds,
                                                    logProblems,
                                                    dsObjectsMap,
                                                    seenBefore,
                                                    true,
                                                    localCtx);
                        if (rootRelation == null || !rootRelation.isValid()) {
                            continue;
                        }
					}

					// Only a valid relation from ds to relatedDS becomes a candidate.
					Relation candidate = _getRelation(ds,
                                                      relatedDS,
                                                      logProblems,
                                                      dsObjectsMap,
                                                      seenBefore,
                                                      false,
                                                      localCtx);
					if(candidate != null && candidate.isValid()) {
						Map map = new HashMap();
                        map.put("rootRelation", rootRelation);
						map.put("relation", candidate);
						map.put("ds", ds);
                        map.put("ctx", localCtx);
						map.put("fks", new ArrayList() {{
                            add(fkField);
                        }});

                        candidates.add(map);
					}
				}
			}
		}

		// The candidate list now contains only candidates with a valid relation
		// and we should select the one with the fewest 'hops'.
		int shortest = java.lang.Integer.MAX_VALUE;
		int index = -1;

		for(int i=0;i<candidates.size();i++) {
			Relation r = ((Relation)candidates.get(i).get("relation"));
			// Counts the links in the chain from ds onward. The hop from baseDS to ds is the same
			// for every candidate and is not counted.
			int length = 1;
			while(r.getNextRelation()!=null) {
				r = r.getNextRelation();
				length++;
			}

			// Strict less-than keeps the first of equally short paths. fkSets is a LinkedHashMap,
			// so that is the first referenced DataSource in field declaration order.
			if(length < shortest) {
				shortest = length;
				index = i;
				String msg = "Found new shortest path from " + baseDS.getName() + " to " +
							 relatedDS.getName() + ".  Path is: " +
							 baseDS.getName();
				r = ((Relation)candidates.get(i).get("relation"));
				String nextDS = "";
				while(r != null) {
					msg += " -> " + r.getFromDataSource().getName();
					nextDS = r.getToDataSource().getName();
					r = r.getNextRelation();
				}
				msg += " -> " + nextDS;
				log.debug(msg);

			} else {
				String nextDS = "";
				String msg = "Ignoring a path from " + baseDS.getName() + " to " +
							 relatedDS.getName() + " - we already know of one at least " +
							 "as as short.  The ignored path is: " + baseDS.getName();
				r = ((Relation)candidates.get(i).get("relation"));
				while(r != null) {
					msg += " -> " + r.getFromDataSource().getName();
					nextDS = r.getToDataSource().getName();
					r = r.getNextRelation();
				}
				msg += " -> " + nextDS;
				log.debug(msg);
			}

		}

		// Okay - at this point if index isn't -1, we selected a valid path.
		if(index != -1) {
			DataSource ds = (DataSource) candidates.get(index).get("ds");
			List<DSField> fks = (List) candidates.get(index).get("fks");
			Relation selected = (Relation) candidates.get(index).get("relation");
			relation.setToDataSource(ds);

            RelationContext localCtx = (RelationContext) candidates.get(index).get("ctx");
            if (localCtx != null) {
                ctx.setState(localCtx);
            }

            Relation root = (Relation) candidates.get(index).get("rootRelation");
            if (root != null) {
                // With a context, the root relation already holds key pairs validated by a direct
                // lookup, so they are used instead of being rebuilt from fks.
                relation.setFromFields(root.getFromFields());
                relation.setToFields(root.getToFields());
                relation.setJoinType(root.getJoinType());
            } else {
                for(Iterator j = fks.iterator(); j.hasNext();) {
                    DSField field = (DSField) j.next();

                    String[] parsed = field.getForeignKey().split("\\.");

                    if (parsed.length == 1) {
                        relation.addToField(field);
                        relation.setJoinType(field.getJoinType());
                    } else if (parsed.length == 2 && ds.getName().equals(parsed[0]) &&
                               (relation.getToFields() == null || !relation.getToFields().contains(ds.getField(parsed[1]))) &&
                               (relation.getFromFields() == null || !relation.getFromFields().contains(field))) {
                        relation.addFromField(field);
                        relation.addToField(ds.getField(parsed[1]));
                        relation.setJoinType(field.getJoinType());
                    }
                }
            }

			relation.setNextRelation(selected);
		}

		return index != -1 ? true : false;
    }


    public String getProperty(String key) {
        return dsConfig.getString(key, null);
    }

    public Object getObjectProperty(String key) {
        return dsConfig.get(key);
    }

    public List getListProperty(String key) {
        return (List) dsConfig.get(key);
    }

    public DataTypeMap getMapProperty(String key) {
        return dsConfig.getMap(key);
    }

    public boolean canJoinIncludedFields() {
        return false;
    }

    public boolean inheritsParent() {
        return false;
    }

    public List getLocalFieldNames() {
        // Returns a new list on each call, empty when there are no raw fields.
        Map fields = getRawFields();
        if (fields == null) {
            return new ArrayList();
        }
        return new ArrayList(fields.keySet());
    }

    public List getLocalFields() {
        List fieldNames = getLocalFieldNames();
        List fields = new ArrayList();
        if ( fieldNames != null ) {
            for (Iterator i = fieldNames.iterator(); i.hasNext();) {
                fields.add(getField((String) i.next()));
            }
        }
        return fields;
    }

    public boolean isInherited(DSField field) {
        String name = field.getName();
        for(DataSource ds = getSuper(); ds != null; ds = ds.getSuper()) {
            List locals = ds.getLocalFieldNames();
            if (locals.contains(name)) {
                return true;
            }
            // A DataSource that is its own super would loop forever, so the walk stops there.
            if ( ds == ds.getSuper() ) {
                break;
            }
        }
        return false;
    }

    /**
     * True only for a field that is not declared locally but is declared by some ancestor.
     */
    public boolean isPureInherited(DSField field) {
        List locals = getLocalFieldNames();
        String name = field.getName();
        if (locals.contains(name)) {
            return false;
        }
        return isInherited(field);
    }

    public boolean isAutoDerived(DSField field) {
        DataSource autoDerive = getAutoDeriveDS();
        if (autoDerive == null) {
            return false;
        }
        List fields = autoDerive.getLocalFieldNames();
        String name = field.getName();
        return fields.contains(name);
    }
}
