package com.evtator.support.util.diff;

import com.evtator.model.corpus.impl.AssetCacheKey;
import com.evtator.support.promise.ListUpdates;
import com.evtator.support.promise.ListUpdates.UpdateKind;
import com.evtator.support.promise.impl.ListUpdatesImpl;
import com.evtator.support.util.logging.ContextLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Lists are diffed by doc ID only. CCNs are compared afterwards, to turn retained items with a
 * changed CCN into updates and to match moves.
 */
public class AssetCacheKeysDiff extends Diff {

	/**
	 * Calculates an edit distance transformation script to transform "old list"
	 * into "new list" and translates this script into an object model {@link ListUpdates}. 
	 * Expects the doc IDs and CCNs representing the old list as well as the new list. 
	 */
	public static ListUpdates<AssetCacheKey> diff(long[] oldDocIDs, int[] oldCCNs, long[] newDocIDs, int[] newCCNs) {
		if (oldDocIDs == null || oldCCNs == null || newDocIDs == null || newCCNs == null) {
			throw new NullPointerException("Diff requires non null arguments:"
					+ (oldDocIDs == null ? " oldDocIDs" : "")
					+ (oldCCNs == null ? " oldCCNs" : "")
					+ (newDocIDs == null ? " newDocIDs" : "")
					+ (newCCNs == null ? " newCCNs" : "") + " are/is null.");
		}
		if (oldDocIDs.length != oldCCNs.length || newDocIDs.length != newCCNs.length) {
			throw new IllegalArgumentException("Cannot perform diff when docID and CCN arrays have different length:" 
					+ (oldDocIDs.length != oldCCNs.length ? " oldDocIDs[" + oldDocIDs.length + "]/oldCCNs[" + oldCCNs.length +"]" : "")
					+ (newDocIDs.length != newCCNs.length ? " newDocIDs[" + newDocIDs.length + "]/newCCNs[" + newCCNs.length +"]" : ""));
		}
		
		try {
			DiffEdit[] diffEdits = diffStunted(oldDocIDs, newDocIDs);
		
			return getListUpdatesResult(diffEdits, oldDocIDs, oldCCNs, newDocIDs, newCCNs);
		
		} catch (TooManyDiffNodesException x) {
			
			// A script too large to compute falls back to deleting the whole old list
			// (0..length-1) and inserting the whole new list at index 0.
			ContextLogger.getLogger(AssetCacheKeysDiff.class).info("Raised exception while calculating Diff. Will return a 'delete-all/insert-all' update: " + x.getLocalizedMessage());
			
			ListUpdatesImpl<AssetCacheKey> result = new ListUpdatesImpl<>();
			
			List<AssetCacheKey> newList = new ArrayList<>(newDocIDs.length);
			for (int i = 0; i < newDocIDs.length; i++) {
				newList.add(new AssetCacheKey(newDocIDs[i], 0, 0, newCCNs[i]));
			}
			
			result.appendDeletionUpdate(0, oldDocIDs.length - 1);
			result.appendAdditionUpdate(newList, 0, 0);
		
			return result;
			
		} catch (RuntimeException x) {
			// Each list is dumped with at most 250 entries to bound the message; for 300 entries
			// it prints 250 and "{50more}". The exception is then rethrown unchanged.
			StringBuilder sb = new StringBuilder();
			sb.append("Exception ").append(x).append(" raised when invoking AssetCacheKeysDiff.diff(old=");
			sb.append("[").append(oldDocIDs.length).append("]{");
			int n = 0;
			for (int i = 0; i < oldDocIDs.length; i++) {
				sb.append(oldDocIDs[i]).append(";c=").append(oldCCNs[i]).append(" ");
				if (++n >= 250) {
					sb.append("{").append(oldDocIDs.length - n).append("more}");
					break;
				}
			}
			sb.append("}");
			sb.append("; new=");
			sb.append("[").append(newDocIDs.length).append("]{");
			n = 0;
			for (int i = 0; i < newDocIDs.length; i++) {
				sb.append(newDocIDs[i]).append(";c=").append(newCCNs[i]).append(" ");
				if (++n >= 250) {
					sb.append("{").append(newDocIDs.length - n).append("more}");
					break;
				}
			}
			sb.append("}");
			ContextLogger.getLogger(AssetCacheKeysDiff.class).log(Level.WARNING, sb.toString(), x);
			throw x;
		}
	}
	
	/**
	 * Temporarily holds one change to the list before it is translated into the object model {@link ListUpdates}.
	 * This class holds the (from-to) indices for the old list as well as the (from-to) indices for the new list.
	 * The meaning depends on the {@link #kind} of change.
	 *  
	 * ADDITION :
	 *   Items added to the "new list" are indexed with (fromNewIdx, toNewIdx) for the new list and added at
	 *   position (insertOrMoveIdx) into the resulting list.
	 * 
	 * DELETION :
	 *   Items deleted from the "old list" are indexed with (fromIdx, toIdx) for the old list.
	 * 
	 * MOVE :
	 *   Moved items are indexed with (fromIdx, toIdx) for the old list and moved to position (insertOrMoveIdx)
	 *   in the resulting list. A move is represented by two linked UpdateResult objects of kind MOVE, referencing
	 *   each other with {@link #idxLinkedUpdateResult}; together they form one move update.
	 * 
	 * UPDATE :
	 *   Matched items with a changed CCN are indexed with (fromIdx, toIdx) for the old list and
	 *   (fromNewIdx, toNewIdx) for the new list.
	 */
	private static class UpdateResult {
		
		UpdateKind kind;
		
		/**
		 * -1 means not set for this kind.
		 */
		int fromIdx = -1;
		int toIdx = -1;
		int insertOrMoveIdx = -1;	// the insert index for additions and the insert index for moved items.
		int fromNewIdx = -1;
		int toNewIdx = -1;
		
		int idxLinkedUpdateResult = -1;	// reference to the other linked update result of a move
		

		public UpdateResult(UpdateKind kind) {
			this.kind = kind;
		}


		@Override
		public String toString() {
			return "{ "
					+ (kind == UpdateKind.ADDITION ? "ADD" : (kind == UpdateKind.DELETION ? "DEL" : (kind == UpdateKind.UPDATE ? "UPD" : "MOV")))
					+ " [" + fromIdx + ":" + toIdx + "]; insert/move idx: " + insertOrMoveIdx 
					+ (kind == UpdateKind.MOVE ? "\tlinkedUR: " + idxLinkedUpdateResult + "newIdx:[" + fromNewIdx + ".." + toNewIdx + "]" : "") + " }";  
		}
		
	}
	
	/**
	 * Appends a deletion of the old list items fromOldIdx..toOldIdx, merging it into the last
	 * update result if that is an adjacent deletion.
	 */
	private static void appendOrMergeDeletionResult(List<UpdateResult> updates, int fromOldIdx, int toOldIdx) {
		// Indices are still raw old-list indices here. Example: a last deletion 3..5 followed by
		// 6..8 becomes 3..8.
		UpdateResult lastUpdate = updates.isEmpty() ? null : updates.get(updates.size() - 1);
		if (lastUpdate != null && lastUpdate.kind == UpdateKind.DELETION && lastUpdate.toIdx + 1 == fromOldIdx) {
			lastUpdate.toIdx = toOldIdx;
		} else {
			UpdateResult newUpdate = new UpdateResult(UpdateKind.DELETION);
			newUpdate.fromIdx = fromOldIdx;
			newUpdate.toIdx = toOldIdx;
			updates.add(newUpdate);
		}
	}

	/**
	 * Adds an addition action at the given insertion index where the added items are indexed (fromNewIdx..toNewIdx) from 
	 * the 'new' list. The addition is merged into the last update result if that is an addition at the same index
	 * with adjacent new list indices.
	 */
	private static void appendOrMergeInsertionResult(List<UpdateResult> updates, int insertedAtIdx, int fromNewIdx, int toNewIdx) {
		UpdateResult lastUpdate = updates.isEmpty() ? null : updates.get(updates.size() - 1);
		// Merges only at the same insert index with consecutive new-list indices; for example, new
		// 4..5 then 6..7 at index 2 becomes 4..7.
		if (lastUpdate != null && lastUpdate.kind == UpdateKind.ADDITION && lastUpdate.insertOrMoveIdx == insertedAtIdx && lastUpdate.toNewIdx + 1 == fromNewIdx) {
			lastUpdate.toNewIdx = toNewIdx;
		} else {
			UpdateResult newUpdate = new UpdateResult(UpdateKind.ADDITION);
			newUpdate.fromNewIdx = fromNewIdx;
			newUpdate.toNewIdx = toNewIdx;
			newUpdate.insertOrMoveIdx = insertedAtIdx;			
			updates.add(newUpdate);
		}
	}

	/**
	 * @param updates
	 * @param oldIndex	old list index of item whose properties (e.g. CCN) changed
	 * @param newIndex	new list index corresponding to the changed item
	 */
	private static void appendOrMergeUpdateResult(List<UpdateResult> updates, int oldIndex, int newIndex) {
		UpdateResult lastUpdate = updates.isEmpty() ? null : updates.get(updates.size() - 1);
		// Only old-index adjacency is checked. Retained items advance old and new indices
		// together, so the new index follows.
		if (lastUpdate != null && lastUpdate.kind == UpdateKind.UPDATE && lastUpdate.toIdx + 1 == oldIndex) {
			lastUpdate.toIdx = oldIndex;
			lastUpdate.toNewIdx = newIndex;
		} else {
			UpdateResult newUpdate = new UpdateResult(UpdateKind.UPDATE);
			newUpdate.fromIdx = oldIndex;
			newUpdate.toIdx = oldIndex;
			newUpdate.fromNewIdx = newIndex;
			newUpdate.toNewIdx = newIndex;
			updates.add(newUpdate);
		}
	}
	
	/**
	 * Adds a MOVE action to the current list of updates. It is merged into the last update result if that is
	 * a move with the same linked update result and adjacent old and new list indices.
	 */
	private static void appendOrMergeMoveResult(List<UpdateResult> updates, DiffEditMove diffEdit, int idxLinkedUpdateResult) {

		UpdateResult newUpdate = new UpdateResult(UpdateKind.MOVE);
		newUpdate.fromIdx = diffEdit.getFromOldIdx();
		newUpdate.toIdx = diffEdit.getToOldIdx();
		newUpdate.fromNewIdx = diffEdit.getFromNewIdx();
		newUpdate.toNewIdx = diffEdit.getToNewIdx();
		newUpdate.insertOrMoveIdx = diffEdit.getMovedAtOldIdx();
		
		newUpdate.idxLinkedUpdateResult = idxLinkedUpdateResult;

		// try to aggregate subsequent moves into one another
		UpdateResult lastUpdate = updates.isEmpty() ? null : updates.get(updates.size() - 1);
		// A first half of a move is passed -1 as its link, so consecutive adjacent first halves
		// merge. Second halves merge only when they link the same first half.
		if (lastUpdate != null && lastUpdate.idxLinkedUpdateResult == idxLinkedUpdateResult 
							   && lastUpdate.kind == UpdateKind.MOVE 			
							   && lastUpdate.toIdx + 1== newUpdate.fromIdx
							   && lastUpdate.toNewIdx + 1 == newUpdate.fromNewIdx) {
			lastUpdate.toIdx = newUpdate.toIdx;
			lastUpdate.toNewIdx = newUpdate.toNewIdx;
		} else {
			updates.add(newUpdate);
		}

	}
		
	/**
	 * Translates the cache key arrays as well as the UpdateResult list into the object model {@link ListUpdates}. 
	 * Only the adjustment of indices is performed here, but no filter or correction of the sequence of
	 * UpdateResult objects.
	 */
	private static ListUpdates<AssetCacheKey> toListUpdates(List<UpdateResult> updates, long[] oldDocIDs, int[] oldCCNs, long[] newDocIDs, int[] newCCNs) {
		ListUpdatesImpl<AssetCacheKey> result = new ListUpdatesImpl<>();
		
		/* adjust from/to indices in the sequence of UpdateResult data objects to reflect
		 * the indices after the preceding UpdateResult items manipulated the list already.
		 */
		int idxOffset = 0;
		// Raw old-list indices are rebased onto the list as already changed by earlier updates.
		// Example: a deletion 2..4 leaves offset -3, so a later addition at old index 7 becomes
		// index 4.
		for (int i = 0; i < updates.size(); i++) {
			UpdateResult ur = updates.get(i);
			
			switch (ur.kind) {
				case DELETION: {
					// correcting the from/to index wrt prior update actions and subtracting the deleted elements
					ur.fromIdx += idxOffset;
					ur.toIdx += idxOffset;
					idxOffset -= (ur.toIdx - ur.fromIdx) + 1;
					continue;
				}
				
				case ADDITION: {
					// correcting the insertion index wrt prior update actions
					ur.insertOrMoveIdx += idxOffset;
					idxOffset += (ur.toNewIdx - ur.fromNewIdx) + 1; 
					continue;
				}
				
				case UPDATE: {
					ur.fromIdx += idxOffset;
					ur.toIdx += idxOffset;
					continue;
				}
				
				case MOVE: {
					// The half with the lower position in updates adjusts both halves. The later
					// half is skipped here because its link points backwards.
					if (i < ur.idxLinkedUpdateResult) {
						// both linked move update results are adjusted when the first of them is processed
						ur.fromIdx += idxOffset;
						ur.toIdx += idxOffset;
						ur.insertOrMoveIdx += idxOffset;
						
						UpdateResult ur2 = updates.get(ur.idxLinkedUpdateResult);
						ur2.fromIdx += idxOffset;
						ur2.toIdx += idxOffset;
						ur2.insertOrMoveIdx += idxOffset;
						
						// the following actions are shifted by the length of the moved interval,
						// in the direction opposite to the move
						int myOffset;
						// A block moved to the left pushes the following positions right by its
						// length; a block moved to the right pulls them left. Example: moving
						// 10..12 to 2 gives +3.
						if (ur.insertOrMoveIdx < ur.fromIdx) {
							myOffset = (ur.toIdx - ur.fromIdx) + 1;
						} else {
							myOffset = -((ur.toIdx - ur.fromIdx) + 1);
						}
						
						// do the index shifting up to the linked move update result
						for (int j = i+1; j < updates.size(); j++) {
							UpdateResult ur2b = updates.get(j);
							
							// Shifting stops at the linked second half.
							if (ur2b.idxLinkedUpdateResult == i) {
								break;
							}
							
							// moves linked to an earlier update result are not shifted
							if (ur2b.kind == UpdateKind.MOVE && ur2b.idxLinkedUpdateResult < i) {
								continue;
							}
							ur2b.fromIdx += myOffset;
							ur2b.toIdx += myOffset;
							ur2b.insertOrMoveIdx += myOffset;
						}
						
					}
					continue;
				}
			}
		}

		// now populate ListUpdates model with adjusted indices
		for (int i = 0; i < updates.size(); i++) {
			UpdateResult ur = updates.get(i);
			switch (ur.kind) {
				case DELETION : {
					result.appendDeletionUpdate(ur.fromIdx, ur.toIdx);
					break;
				}
				case ADDITION: {
					List<AssetCacheKey> addedItems = new ArrayList<>(ur.toNewIdx - ur.fromNewIdx + 1);
					for (int j = ur.fromNewIdx; j <= ur.toNewIdx; j++) {
						addedItems.add(new AssetCacheKey(newDocIDs[j], 0, 0, newCCNs[j]));
					}
					result.appendAdditionUpdate(addedItems, ur.insertOrMoveIdx, ur.fromNewIdx);
					break;
				}
				case UPDATE: {
					List<AssetCacheKey> addedItems = new ArrayList<>(ur.toIdx - ur.fromIdx + 1);
					for (int j = ur.fromIdx; j <= ur.toIdx; j++) {
						addedItems.add(new AssetCacheKey(newDocIDs[j], 0, 0, newCCNs[j]));
					}
					result.appendUpdateUpdate(addedItems, ur.fromIdx, ur.fromNewIdx);
					break;
				}
				case MOVE : {
					if (i < ur.idxLinkedUpdateResult) {
						UpdateResult urDelete, urInsert;
						// Each pair is emitted once, as a single move. The ranges come from one
						// half and the target index from the other, depending on direction.
						if (ur.fromIdx < ur.insertOrMoveIdx) {
							urDelete = ur;
							urInsert = updates.get(ur.idxLinkedUpdateResult);
						} else {
							urDelete = updates.get(ur.idxLinkedUpdateResult);
							urInsert = ur;
						}
						result.appendMoveUpdate(urDelete.fromIdx, urDelete.toIdx, urInsert.insertOrMoveIdx);
					}
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Finds move edit actions which are represented in the edit script as a deletion of a single item
	 * in the old list and an addition of the same item (same doc ID and CCN) into the new list, and replaces
	 * both edits by a pair of linked {@link DiffEditMove} objects.
	 */
	private static void searchMoveDiffEdits(DiffEdit[] diffEdits, final long[] oldDocIDs, final int[] oldCCNs, final long[] newDocIDs, final int[] newCCNs) {

		// A null script leaves nothing to pair; getListUpdatesResult then treats it as empty.
		if (diffEdits == null) return;
		
		// sort the diff edit script by the doc ID of the deleted or added item
		Arrays.sort(diffEdits, new Comparator<DiffEdit>() {

			public int compare(DiffEdit o1, DiffEdit o2) {
				long a1ID = o1.xDelta != 0 ? oldDocIDs[o1.x] : newDocIDs[o1.y];
				long a2ID = o2.xDelta != 0 ? oldDocIDs[o2.x] : newDocIDs[o2.y];
				return a1ID < a2ID ? -1 : (a1ID > a2ID ? 1 : 0);
			}
		});
		
		for (int i = 0; i < diffEdits.length - 1; /* see below */) {
			
			DiffEdit de1 = diffEdits[i];
			DiffEdit de2 = diffEdits[i + 1];
			
			// Only single-item edits can become moves; a multi-item run is never split.
			if ((de1.xDelta > 1 || de1.yDelta > 1) || (de2.xDelta > 1 || de2.yDelta > 1)) {
				i++;
				continue;
			}
				
			// -1 marks "no pair", so an item with doc ID -1 is never treated as moved.
			long asset1ID = -1, asset2ID = -1;
			int asset1CCN = 0, asset2CCN = 0;
			
			// One edit must delete and the other add, in either order.
			if (de1.xDelta > 0 && de2.yDelta > 0) {
				asset1ID = oldDocIDs[de1.x]; asset1CCN = oldCCNs[de1.x];
				asset2ID = newDocIDs[de2.y]; asset2CCN = newCCNs[de2.y];
			} else if (de2.xDelta > 0 && de1.yDelta > 0) {
				asset1ID = oldDocIDs[de2.x]; asset1CCN = oldCCNs[de2.x];
				asset2ID = newDocIDs[de1.y]; asset2CCN = newCCNs[de1.y];
			}
			
			// now try to compress both adjacent edits into linked DiffEditMove objects
			if ((asset1ID != -1 && asset2ID != -1)&&(asset1ID == asset2ID && asset1CCN == asset2CCN)) {
				DiffEditMove m1 = new DiffEditMove(de1);
				DiffEditMove m2 = new DiffEditMove(de2);
				
				m1.linkedDiffEdit = m2;
				m2.linkedDiffEdit = m1;
				
				diffEdits[i] = m1;
				diffEdits[i + 1] = m2;
				
				// Both edits are consumed, so an edit joins at most one move.
				i += 2;
			} else {
				i++;
			}
			
		}
		
		// restore correct order
		Arrays.sort(diffEdits, new Comparator<DiffEdit>() {

			public int compare(DiffEdit o1, DiffEdit o2) {
				
				if (o1.x > o2.x) return 1;
				if (o1.x < o2.x) return -1;
				if (o1.y > o2.y) return 1;
				if (o1.y < o2.y) return -1;
				return 0;
			}
		});
		
	}
	
	/**
	 * Translates the DiffEdit script into the object model {@link ListUpdates}.
	 * @param diffEdits
	 * @param oldDocIDs
	 * @param oldCCNs
	 * @param newDocIDs
	 * @param newCCNs
	 * @return the list updates transforming the old list into the new list
	 */
	private static ListUpdates<AssetCacheKey> getListUpdatesResult(DiffEdit[] diffEdits, 
			long[] oldDocIDs, int[] oldCCNs, long[] newDocIDs, int[] newCCNs) {

		// j indexes the new list, k the old list.
		int j = 0, k = 0;
		
		searchMoveDiffEdits(diffEdits, oldDocIDs, oldCCNs, newDocIDs, newCCNs);
		
		// Maps a first move half to its index in updates, so the second half can link to it.
		Map<DiffEditMove, Integer> diffEditUpdateResult = new HashMap<>();
		
		List<UpdateResult> updates = new ArrayList<>();
		
		if (diffEdits == null) {
			diffEdits = new DiffEdit[0];
		}

		for (int i = 0; i < diffEdits.length; i++) {

			// this while loop performs implicit matches ('Retain')
			while((j <= diffEdits[i].y-diffEdits[i].yDelta) &&	// all 'new' items added till now (or matched to 'old' list)
				  (k <= diffEdits[i].x-diffEdits[i].xDelta)) {	// all 'old' items deleted till now (or matched to 'new' list)
				
				// matched items with a changed CCN are represented as UPDATE update results
				if (oldCCNs[k] != newCCNs[j]) {
					appendOrMergeUpdateResult(updates, k, j); 
				}						
				j++;
				k++;
			}
			
			if (diffEdits[i] instanceof DiffEditMove) {
				
				// the linked DiffEditMove is used in the map as a key
				DiffEditMove dem = (DiffEditMove)diffEdits[i];
				// The first half finds no entry and registers itself. The second half finds the
				// first half's index, and both are linked to each other.
				Integer idxLinkedUpdateResult = diffEditUpdateResult.get(dem.linkedDiffEdit);
				
				appendOrMergeMoveResult(updates, dem, (idxLinkedUpdateResult == null) ? -1 : idxLinkedUpdateResult.intValue());
				if (idxLinkedUpdateResult == null) {
					diffEditUpdateResult.put(dem, Integer.valueOf(updates.size() - 1));
				} else {
					updates.get(idxLinkedUpdateResult.intValue()).idxLinkedUpdateResult = updates.size() - 1;
				}
				
				// A move emits no deletion or addition. Both indices just step past it, and max
				// keeps them from moving backwards.
				k = Math.max(k, diffEdits[i].x  + diffEdits[i].xDelta);
				j = Math.max(j, diffEdits[i].y + diffEdits[i].yDelta);
				continue;
			}
			
			if (k <= (diffEdits[i].x + diffEdits[i].xDelta) - 1 ) {
				appendOrMergeDeletionResult(updates, k, (diffEdits[i].x + diffEdits[i].xDelta) - 1);
				k = diffEdits[i].x + diffEdits[i].xDelta;
			}
			
			if (j <= diffEdits[i].y + diffEdits[i].yDelta - 1) {
				// The insert position is the old-list index k, after any deletion from this edit.
				appendOrMergeInsertionResult(updates, k, j, (diffEdits[i].y + diffEdits[i].yDelta) - 1);
				j = diffEdits[i].y + diffEdits[i].yDelta;
			}

		}
		
		// handle the remaining row indices to equalize the list to newList ...
		while(j < newDocIDs.length) {
			// handling changes of CCNs for matched rows ('Retain') in the list
			if (oldCCNs[k] != newCCNs[j]) {
				appendOrMergeUpdateResult(updates, k, j); 
			}						
			k++;
			j++;
		}

		
		// translate UpdateResult updates into the new model ...
		return toListUpdates(updates, oldDocIDs, oldCCNs, newDocIDs, newCCNs);
	}

	
	
	
}
