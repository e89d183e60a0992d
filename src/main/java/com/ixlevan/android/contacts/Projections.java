/*
 * Holds arrays of column names passed as projections to content queries, so that the returned
 * cursors have each column at the index marked beside its name. Each nested class holds one
 * table's list. All constructors are private, since only the constants are meant to be used.
 */
package com.ixlevan.android.contacts;

/**
 * Column lists of the provider's tables that the contact screens and syncs read by position.
 */
public final class Projections {

    private Projections() {
    }

    /** Caller ids of the current mailbox (table caller_ids). */
    public static final class CallerID {
        private CallerID() {
        }

        public static final String[] SUMMARY_PROJECTION = new String[] {
            "_id",       //0
            "number",    //1
            "usageType", //2
        };
    }

    /** Company extensions (table extensions), as the favorites and group syncs read them. */
    public static final class Extensions {
        private Extensions() {
        }

        /**
         * Reordering or inserting entries shifts every marked index after it, and code that reads
         * these columns by position would then read the wrong ones.
         */
        public static final String[] EXTENSION_SUMMARY_PROJECTION = new String[] {
            "_id",           //0
            "mailboxId",     //1
            "display_name",  //2
            "starred",       //3
            "pin",           //4
            "email",         //5
            "firstName",     //6
            "lastName",      //7
            "ext_mailboxId", //8
            "mobilenumber",  //9 read by name by PhoneSelectHelper and DidNumberDialogForEventDetail
        };
    }
}
