/*
 * Manages per-mailbox personal favorites stored behind the "favorites" content URI. It provides
 * lookups and deletes by phone id or record id, a split of a contact's numbers into favorite and
 * non-favorite lists, and a sync pass. The sync reads every favorite into in-memory FavoriteRecord
 * objects and refreshes each one from the device contact it points at. It then marks duplicates
 * and tries to relink number-only records to a contact. Last, it writes only the records marked
 * UPDATE or DELETE, checking the sync control for termination between records and returning false
 * when stopped.
 */
package com.ixlevan.android.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.encryption.CurrentUserSettings;

import java.util.ArrayList;
import java.util.List;

public class PersonalFavorites {
	
    private static final String LOG_TAG = "[RC] PersonalFavorites";
    
	/**
	 * Used only to test whether a row exists; its columns are never read.
	 */
	private static final String[] PROJECTION_FV1 = {
        "contact_id",
        "normalized_number"
    };

    /**
     * Column order is relied on: sync reads by index (0 _id, 1 phone_id, 2 contact_id, 3
     * display_name, 4 original_number, 5 normalized_number, 6 type, 7 photo_id, 8 label), so
     * reordering or inserting a column here shifts every read.
     */
    private static final String[] PROJECTION_FV2 = {
        "_id",
        "phone_id",
        "contact_id",
        "display_name",
        "original_number",
        "normalized_number",
        "type",
        "photo_id",
        "label"
    };

    /**
     * True when the current mailbox's favorites hold at least one row with this phone id; any
     * query failure is logged and reported as false. The cursor is closed in finally after the
     * return value has been computed.
     */
    public static final boolean isFavorite(long phoneId, Context context) {
        final Uri uri = com.ixlevan.android.provider.UriHelper.getUri(
        	"favorites", 
        	CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        Cursor csr = null;
        try {
        	csr = context.getContentResolver().query(
                uri,
                PROJECTION_FV1,
                "phone_id = ?",
                new String[] {
                    String.valueOf(phoneId)
                },
                null);
            return (csr != null) && csr.moveToFirst();
            
        } catch (Throwable e) {
        	QaLog.e(LOG_TAG, "isFavorite(phoneId): " + e.getMessage());
        } finally {
            if (csr != null) {
                csr.close();
            }
        }
        return false;
    }

    /**
     * Deletes every row of the given mailbox's favorites that matches the phone id, not just the
     * first; failures are logged and swallowed, so callers get no signal.
     */
    public static final void deletePersonalFavorite(Context context, long mailboxId, long phoneId) {
    	try {	
    		final Uri uri = com.ixlevan.android.provider.UriHelper.getUri(
    			"favorites", mailboxId);
    		context.getContentResolver().delete(
                uri,
                "phone_id = ?",
                new String[] {
                    Long.toString(phoneId)
                });
        } catch (Throwable e) {
        	MktLog.e(LOG_TAG, " deletePersonalFavorite error: " + e.getMessage());
        }
    }	
    
    /**
     * Deletes one favorite addressed by its record id inside the URI, so no selection is passed;
     * errors are only logged.
     */
    public static final void deletePersonalFavoriteByRecordId(Context context, long mailboxId, long recordId) {
    	try {	
    		final Uri uri = com.ixlevan.android.provider.UriHelper.getUri(
        			"favorites", mailboxId, recordId);
    		context.getContentResolver().delete(uri, null, null);
        } catch (Throwable e) {
        	MktLog.e(LOG_TAG, " deletePersonalFavoriteByRecordId error: " + e.getMessage());
        }
    }
    
    /**
     * Returns a two-element list: index 0 holds the contact's numbers that are favorites and index
     * 1 the rest, each in the order returned by Cont.acts(). Favorite status comes from
     * isFavorite, which runs one query per number against the current mailbox, not a mailbox
     * passed in.
     */
    public static List<List<Cont.Acts.TaggedContactPhoneNumber>> getPersonalFavorites(Context context, long contactId) {
    	final List<List<Cont.Acts.TaggedContactPhoneNumber>> ret = new ArrayList<List<Cont.Acts.TaggedContactPhoneNumber>>();
        List<Cont.Acts.TaggedContactPhoneNumber> favorites = new ArrayList<Cont.Acts.TaggedContactPhoneNumber>();
        List<Cont.Acts.TaggedContactPhoneNumber> not_favorites = new ArrayList<Cont.Acts.TaggedContactPhoneNumber>();
        // Both lists are added before they are filled, so the result always has two entries even
        // when the contact has no numbers.
        ret.add(favorites);
        ret.add(not_favorites);
        
        List<Cont.Acts.TaggedContactPhoneNumber> list = Cont.acts().getPersonalContactPhoneNumbers(context, contactId, false);
    	for (Cont.Acts.TaggedContactPhoneNumber item : list) {
    		if (isFavorite(item.id, context)) {
    			favorites.add(item);
    		} else {
    			not_favorites.add(item);
    		}
    	}
		return ret;
    }

    /**
     * KEEP records cause no write, UPDATE records are rewritten with all their stored fields, and
     * DELETE records are removed by id. Each record starts as KEEP and the sync steps move it.
     */
    private enum State {
        KEEP,
        UPDATE,
        DELETE
    }

    /**
     * Mutable working copy of one favorite row. fullNumber is a comparison key used only for
     * duplicate detection and is never written back; sequence is the record's read position,
     * unique within one sync, and lets a record skip comparing with itself.
     */
    private static class FavoriteRecord {
        public long id;
        public State state;
        public long contactId;
        public long phoneId;
        public long photoId;
        public String displayName;
        public String originalNumber;
        public String normalizedNumber;
        public String fullNumber;
        public long sequence;
        public int type;
        public String label; 
    }

    /**
     * Returns true when at least one update or delete call ran without throwing. It returns false
     * when terminated, when there are no favorites, or when nothing needed writing. The steps run
     * in order, and each later step depends on the states and fullNumber values set before it.
     */
    public static final boolean sync(LocalSyncService.LocalSyncControl syncCtrl) 
    {
        final Uri uri = com.ixlevan.android.provider.UriHelper.getUri(
                "favorites", 
                syncCtrl.getMailboxId());
        Cursor csr = null;
        final List<FavoriteRecord> list = new ArrayList<FavoriteRecord>();

        //Read old favorites
        long sequence = 0;
        try {
            csr = syncCtrl.getContext().getContentResolver().query(uri, PROJECTION_FV2, null, null, null);
            if (csr != null) {
                // Positions before the first row so the loop's moveToNext visits row 0.
                csr.moveToPosition(-1);
                
                while (csr.moveToNext()) {
                    try {
                        final FavoriteRecord r = new FavoriteRecord();
                        r.state = State.KEEP;
                        r.id = csr.getLong(0);
                        r.contactId = csr.getLong(2);
                        r.phoneId = csr.getLong(1);
                        r.photoId = csr.getLong(7);
                        r.displayName = csr.getString(3);
                        r.originalNumber = csr.getString(4);
                        r.normalizedNumber = csr.getString(5);
                        // Seeded from the stored normalized number; the refresh step replaces it
                        // with the raw form of a parsed number.
                        r.fullNumber = r.normalizedNumber;
                        r.type = csr.getInt(6);
                        r.label = csr.getString(8);
                        r.sequence = sequence++;
                        list.add(r);
                        
                        // Checked per row; returning here still closes the cursor in finally and
                        // writes nothing.
                        if (syncCtrl.isTerminated()) {
                            return false;
                        }
                    } catch (Throwable e) {
                        // A row that fails to read is skipped and the remaining rows are still
                        // read.
                        MktLog.e(LOG_TAG, "sync (read): ", e);
                    }
                }
            }
        } catch (Throwable e) {
            // A failing query leaves the list empty or partial; an empty list then ends the sync
            // with false.
            MktLog.e(LOG_TAG, "sync: ", e);
        } finally {
            if (csr != null) {
                csr.close();
            }
        }
        
        if (syncCtrl.isTerminated()) {
            return false;
        }
        
        if (list.isEmpty()) {
            return false;
        }
    
        //Refresh records from the phone contacts (1st step)
        for (FavoriteRecord r : list) {
            if (syncCtrl.isTerminated()) {
                return false;
            }   
            try {
                // Unlinked favorites only get a comparison key, or DELETE if their stored number
                // no longer parses; linking them is tried in a later step.
                if (r.phoneId == -1) {
                    //phone_id is not defined
                    final ContactPhoneNumber cpn = new ContactPhoneNumber(r.normalizedNumber);
                    if (!cpn.isValid) {
                        MktLog.w(LOG_TAG, "Error. Number is not valid (remove)");
                        r.state = State.DELETE;
                    } else {
                        r.fullNumber = cpn.getNumRaw(); //replace fullNumber with numRaw
                    }
                    continue;
                }   
        
                final Cont.Acts.PhoneContact p = Cont.acts().lookUpPhoneContactById(syncCtrl.getContext(), r.phoneId);
                // The linked phone row is gone, so the favorite becomes an unlinked number-only
                // record. All its ids are set to -1 and every number field to the raw form, so the
                // relink step can look it up by number.
                if (p == null) {
                    // Contact of favorite deleted: keep the number without a contact
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) 
                    	QaLog.i(LOG_TAG, "Contact of personal favorite removed " + r.normalizedNumber);
                    final ContactPhoneNumber cpn = new ContactPhoneNumber(r.normalizedNumber);
                    if (!cpn.isValid) {
                        MktLog.w(LOG_TAG, "Error. Number is not valid (remove)");
                        r.state = State.DELETE;
                    } else {
                        //Re-init contact
                        r.state = State.UPDATE;
                        r.contactId = -1;
                        r.phoneId = -1;
                        r.photoId = -1;
                        r.displayName = null;
                        r.normalizedNumber = r.originalNumber = r.fullNumber = cpn.getNumRaw();
                    }
                    continue;
                }
                
                // A linked phone row without a number marks the favorite DELETE.
                if (p.number == null) {
                    // phone number without number?
                    MktLog.i(LOG_TAG, "Contact of personal favorite updated. Number is not valid (remove)");
                    r.state = State.DELETE;
                    continue;
                }
                
                final ContactPhoneNumber cpn = new ContactPhoneNumber(p.number);
                
                // Compared case-insensitively with the stored original number; a changed number
                // that no longer parses marks DELETE, otherwise both stored number fields are
                // refreshed.
                if (!p.number.equalsIgnoreCase(r.originalNumber)) {
                    //Contact number changed!
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    	try {
                        	MktLog.i(LOG_TAG, "Contact number of personal favorite changed (" +
                                                           r.originalNumber + " -> " +
                                                           p.number + ")");
                    	} catch (Exception e) {
                        	MktLog.i(LOG_TAG, "Contact number of personal favorite changed exception" + e.getMessage());
                    	}
                    }    
                    
                	if (!cpn.isValid) {
	                    MktLog.w(LOG_TAG, "Contact number of personal favorite has now invalid number (remove)");
	                    r.state = State.DELETE;
	                    continue;
                	}
                	
                	r.originalNumber = p.number;
                	r.normalizedNumber = cpn.getNumRaw();
	                r.state = State.UPDATE;

                }
                
                // Set whether or not the number changed, so duplicate detection compares the
                // contact's current number.
                r.fullNumber = cpn.getNumRaw();
                
                if (p.contactId != r.contactId) {
                    //Contact Id changed!
                    QaLog.i(LOG_TAG, "Contact id of personal favorite changed");
                    r.contactId = p.contactId;
                    r.state = State.UPDATE;
                }
                
                // compareStrings treats two nulls as equal and ignores case, so "Ann" against
                // "ann" counts as no change.
                if (!compareStrings(p.displayName, r.displayName)) {
                    QaLog.i(LOG_TAG, "Display name of personal favorite changed");
                    r.displayName = p.displayName;
                    r.state = State.UPDATE;
                }
                
                if (p.photoId != r.photoId) {
                    r.photoId = p.photoId;
                    r.state = State.UPDATE;
                    QaLog.i(LOG_TAG, "Photo of personal favorite changed");
                }
                
                // The label is copied only inside this type-change branch.
                if (p.type != r.type) {
                    r.type = p.type;
                    r.state = State.UPDATE;
                    MktLog.i(LOG_TAG, "Number type of personal favorite changed");
                    r.label = p.label;
                }
                
                if (r.state == State.UPDATE) {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) 
                    	MktLog.i(LOG_TAG, "Personal favorite updated (contact updated) " + r.normalizedNumber);
                }
                    
            } catch (Throwable e) {
                MktLog.e(LOG_TAG, "sync2: ", e);
            }   
        }
    
        // Remove duplicates 1st step
        for (FavoriteRecord r : list) {
            //1st step: remove duplicates for the same contact
            
            if (syncCtrl.isTerminated()) {
                return false;
            }   
            
            // Only linked, live records take part. For each one, every other linked live record
            // with the same key and phone id is marked DELETE, so the earliest in read order
            // survives. With sequences 0, 1 and 2 all matching, r=0 marks 1 and 2, which are then
            // skipped as outer records.
            if (r.phoneId == -1 || r.state == State.DELETE) {
                //bypass
                continue;
            }   
            
            for (FavoriteRecord rIn : list) {
                if (r.sequence == rIn.sequence) {
                    //bypass
                    continue;
                }   
                
                if (rIn.phoneId == -1 || rIn.state == State.DELETE) {
                    //bypass
                    continue;
                }

                if (r.fullNumber.equalsIgnoreCase(rIn.fullNumber) && 
                    (rIn.phoneId == r.phoneId)) {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) 
                    	MktLog.i(LOG_TAG, "Remove favorite duplicate (the same contact) " + r.fullNumber);
                    rIn.state = State.DELETE;
                } 
            }   
        }
        
        //Detect 'new' phone contact id
        for (FavoriteRecord r : list) {
        
            if (syncCtrl.isTerminated()) {
                return false;
            }   
            
            // Unlinked live records are looked up by their original number. A found contact
            // relinks the record and marks it UPDATE; no match leaves it for the next step.
            if ((r.phoneId != -1) || (r.state == State.DELETE)) {
                //bypass
                continue;
            }   
            
            final Cont.Acts.PhoneContact p = Cont.acts().lookUpPhoneContactByNumber(syncCtrl.getContext(), r.originalNumber);
            if (p != null) {
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) 
                	MktLog.i(LOG_TAG, "Contact for favorite found: " + r.originalNumber);
                r.phoneId = p.phoneId;
                r.contactId = p.contactId;
                r.displayName = p.displayName;
                r.type = p.type;
                r.label = p.label;
                r.originalNumber = p.number;
                r.photoId = p.photoId;
                r.state = State.UPDATE;
            } else {
                continue;
            }   
            
            //Remove duplicates 2nd step
            for (FavoriteRecord rIn : list) {
                if (r.sequence == rIn.sequence) {
                    //bypass
                    continue;
                }   
                
                if (rIn.phoneId == -1 || rIn.state == State.DELETE) {
                    //bypass
                    continue;
                }   

                // Here the newly relinked record itself is dropped when a record already linked to
                // the same phone id has the same key; its fullNumber is still the key computed
                // from its stored number in the refresh step.
                if (r.fullNumber.equalsIgnoreCase(rIn.fullNumber) && 
                    (rIn.phoneId == r.phoneId)) {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) 
                    	MktLog.i(LOG_TAG, "Remove favorite duplicate 2 (the same contact) " + r.fullNumber);
                    r.state = State.DELETE;
                    break;
                } 
            }   
        }
        
        // Remove duplicates 3rd step
        for (FavoriteRecord r : list) {
            //Remove duplicates if no phoneId
            if (syncCtrl.isTerminated()) {
                return false;
            }   
            
            // Records still unlinked are compared against every live record, linked or not, and
            // the first match deletes r and stops. Of two unlinked duplicates with sequences 0 and
            // 1, record 0 is deleted because 1 is still live, and 1 then survives because 0 is
            // already DELETE; an unlinked copy of a linked number is always the one removed.
            if (r.phoneId != -1 || r.state == State.DELETE) {
                //bypass
            	continue;
            }   
            
            for (FavoriteRecord rIn : list) {
                if (r.sequence == rIn.sequence) {
                    //bypass
                    continue;
                }   
                
                if (rIn.state == State.DELETE) {
                    //bypass
                	continue;
                }   

                if (r.fullNumber.equalsIgnoreCase(rIn.fullNumber)) {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) 
                    	MktLog.i(LOG_TAG, "Remove favorite duplicate (no contact) " + r.fullNumber);
                    r.state = State.DELETE;
                    break;
                }
            }
        }
    
        //Store changes to DB
        boolean res = false;
        // Each changed record is addressed by its row id, and KEEP records cause no call. A
        // failure on one record is logged and the loop goes on.
        for (FavoriteRecord r : list) {

            // Stopping here can leave earlier records in the list already written.
            if (syncCtrl.isTerminated()) {
                return false;
            }
            
            if(r.state == State.DELETE) {
                try {
                    final Uri ruri = com.ixlevan.android.provider.UriHelper.getUri("favorites", syncCtrl.getMailboxId(), r.id);
                	syncCtrl.getContext().getContentResolver().delete(ruri, null, null);
                    res = true;
                } catch (Throwable e) {
                    MktLog.e(LOG_TAG, "sync (delete error): ", e);
                }   
            } else 
            if(r.state == State.UPDATE) {
                try {
                    //Update database
                    final Uri ruri = com.ixlevan.android.provider.UriHelper.getUri("favorites", syncCtrl.getMailboxId(), r.id);
                    // fullNumber and sequence are not written; they exist only for this pass.
                    final ContentValues values = new ContentValues();
                    values.put("phone_id", r.phoneId);
                    values.put("contact_id", r.contactId);
                    values.put("display_name", r.displayName);
                    values.put("original_number", r.originalNumber);
                    values.put("normalized_number", r.normalizedNumber);
                    values.put("type", r.type);
                    values.put("label", r.label);
                    values.put("photo_id", r.photoId );
                    syncCtrl.getContext().getContentResolver().update(ruri, values, null, null);
                    res = true;
                } catch (Throwable e) {
                    MktLog.e(LOG_TAG, "sync (update error): ", e);
                }   
            }
        }
    
        return res;
    }   

    /**
     * Null-safe, case-insensitive equality: two nulls match, while a null and any string do not.
     */
    private static boolean compareStrings(String s1, String s2) 
    {
        if (s1 == null) {
            return (s2 == null);
        }   
        
        if (s2 == null) {
            return false;
        }   

        return s1.equalsIgnoreCase(s2);
    }
}
