/*
 * Keeps one shared column array so every reader of the messages table can use fixed indexes. The
 * number beside each name is the index a reader passes to the Cursor getters.
 */
package com.ixlevan.android.messages;

/**
 * Columns of the messages table in the order that MessagesQuery, MessagesSync, MessageUtils and
 * the message screens read them by position.
 */
public final class MessagesProjection {

    /**
     * Private so the class is never instantiated; it only holds the array.
     */
    private MessagesProjection() {
    }

    /**
     * Columns may only be added at the end. Inserting or reordering shifts every later index and
     * breaks positional reads, such as column 7 (CreateDate) in TextMessages.reload. The selection
     * there also names REST_conversationId and RCM_SEND_STATUS by column name.
     */
    public static final String[] SUMMARY_PROJECTION = new String[] {
        "_id",                            //0
        "mailboxId",                      //1
        "MsgID",                          //2
        "MsgType",                        //3
        "CompType",                       //4
        "FileExt",                        //5
        "Duration",                       //6
        "CreateDate",                     //7
        "FromPhone",                      //8
        "FromName",                       //9
        "ToPhone",                        //10
        "ToName",                         //11
        "Status",                         //12 read status
        "sync_status",                    //13
        "file_path",                      //14
        "locally_deleted",                //15
        "display_name",                   //16
        "FromPhone_isValidNumber",        //17
        "FromPhone_normalizedNumber",     //18
        "bind_has_contact",               //19
        "bind_is_personal_contact",       //20
        "bind_id",                        //21
        "bind_display_name",              //22
        "bind_original_number",           //23
        "REST_availability",              //24
        "REST_direction",                 //25
        "REST_from_extensionNumber",      //26
        "REST_to_extensionNumber",        //27
        "REST_subject",                   //28
        "REST_conversationId",            //29
        "REST_pgToDepartment",            //30
        "REST_from_location",             //31
        "REST_to_location",               //32
        "REST_deliveryErrorCode",         //33
        "RCM_DRAFT_TO_PHONE",             //34
        "RCM_DRAFT_FROM_PHONE",           //35
        "RCM_REST_ERROR_CODE",            //36
        "REST_messageStatus",             //37
        "REST_faxPageCount",              //38
        "RCM_REST_API",                   //39
        "RCM_SEND_STATUS",                //40
        "bind_phone_type",                //41
        "REST_group_type",                //42
        "REST_transcription_text",        //43
        "REST_transcription_sync_status", //44
        "REST_transcription_id",          //45
        "REST_transcription_status",      //46
    };
}
