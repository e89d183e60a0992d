/*
 * Builds a static registry of table definitions once, when the class is first used. Each table is
 * an RCMDbTable made from a name and a comma-separated SQL column list. It is stored in an
 * insertion-ordered map under getName(), so iteration follows the order of the add calls. A second
 * map, sorted by version number, holds the table names that changed at each database version. The
 * nested RCMAttOutboxTable and the enum give fixed access to one table and to the status texts
 * used by one MESSAGES column.
 */
package com.ixlevan.android.provider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The schema of the app's database: every table that the providers serve, under the upper-case
 * form of its URI path (UriHelper.getUri("call_log") reads CALL_LOG). Each row keeps the mailbox
 * it belongs to in mailboxId; status and flag columns start at 0.
 */
public final class RCMDataStore {

    /** Voicemail transcription states, as the server names them. */
    public enum TranscriptionStatusEnum {
        /**
         * MESSAGES.REST_transcription_status defaults to the text 'NotAvailable', the name of the
         * second constant. Enum.valueOf matches names exactly, with case, and throws
         * IllegalArgumentException for any other text. Renaming a constant therefore changes which
         * stored texts it accepts.
         */
        NotSet, NotAvailable, InProgress, TimedOut, Completed, CompletedPartially, Failed
    }

    /** Tables by name, in creation order. */
    public static final Map<String, RCMDbTable> sRCMDbTables = new LinkedHashMap<String, RCMDbTable>();

    /** Tables whose layout changed, by the DB version that changed them (RCMDbHelper's onUpgrade). */
    public static final Map<Integer, Collection<String>> sRCMDbChangedTables = new TreeMap<Integer, Collection<String>>();

    /** Links fax attachments to the outbox entries that send them. */
    public static final class RCMAttOutboxTable {
        /**
         * Reading sRCMDbTables first runs RCMDataStore's static initializer, so the map is already
         * filled here. The ATT_OUTBOX key must match the name given to add below, or this returns
         * null.
         */
        public static RCMDbTable getInstance() {
            return sRCMDbTables.get("ATT_OUTBOX");
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private RCMDataStore() {
    }

    /**
     * A second table with the same name would replace the first one's value, while LinkedHashMap
     * keeps the position of the first insertion.
     */
    private static void add(RCMDbTable table) {
        sRCMDbTables.put(table.getName(), table);
    }

    static {
        // Java runs static initializers in text order, so the map fields declared above must stay
        // before this block, or add would see null. This is the widest table. It repeats
        // CALL_LOG_TOKEN's columns except REST_CSYNC_START, and it holds many RCM_LAST_*_POLL_TIME
        // INTEGER columns. VOIP_SETTINGS defaults to 15 and is the only integer column in the
        // schema whose default is not 0.
        add(new RCMDbTable("ACCOUNT_INFO",
                "mailboxId INTEGER, ACCOUNT_NUMBER TEXT, AGENT INTEGER, BRAND_ID TEXT, BRAND_NAME TEXT, " +
                "CALLER_ID TEXT, CONFIRM_CONNECTION INTEGER, CREATE_MESSAGE_TIP_DIALOG INTEGER, " +
                "CUSTOM_NUMBER TEXT, DEFAULT_CALL_LOG_TYPE INTEGER DEFAULT 0, DEFAULT_TEXT_DID TEXT, DND TEXT, " +
                "DND_STATUS INTEGER DEFAULT 0, EXTENSION_TYPE TEXT, FIRST_NAME TEXT, FREE INTEGER, " +
                "GLOBAL_EXT_MOD_COUNTER_TEMP INTEGER, HTTP_REG_SIP_FLAGS INTEGER, JEDI_DND_IS_CLOSED " +
                "TEXT, LANGUAGE_CONFLICT_UPGRADE_STATE TEXT, LAST_CALL_NUMBER TEXT, " +
                "LAST_COMPLETE_SETUP_REQUEST TEXT, LAST_EXPIRED_REQUEST TEXT, LAST_LOADED_MSG_ID INTEGER, " +
                "LAST_NAME TEXT, LOGIN_EXT TEXT, LOGIN_NUMBER TEXT, MSG_MOD_COUNTER_TEMP INTEGER, " +
                "PASSWORD TEXT, PIN TEXT, RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP INTEGER, " +
                "RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP INTEGER, RCM_CALL_LOG_TYPE INTEGER, " +
                "RCM_FIRST_RECORDING TEXT, RCM_FOLDER INTEGER DEFAULT 0, RCM_LAST_ACCOUNT_API_POLL_TIME " +
                "INTEGER, RCM_LAST_ACCOUNT_POLL_TIME INTEGER, RCM_LAST_API_VERSION_POLL_TIME INTEGER, " +
                "RCM_LAST_CALL_LOG_POLL_TIME INTEGER, RCM_LAST_CONFERENCE_POLL_TIME INTEGER, " +
                "RCM_LAST_GET_CLIENT_INFO_TIME INTEGER, RCM_LAST_MESSAGE_SENT TEXT, RCM_LAST_POLL_TIME " +
                "INTEGER, RCM_LAST_REST_ADMIN_CALL_LOG_POLL_TIME INTEGER, " +
                "RCM_LAST_REST_BLOCKED_NUMBERS_POLL_TIME INTEGER, RCM_LAST_REST_CALL_FLIP_POLL_TIME " +
                "INTEGER, RCM_LAST_REST_EXTENSION_LIST_POLL_TIME INTEGER, " +
                "RCM_LAST_REST_PHONE_NUMBERS_POLL_TIME INTEGER, RCM_LAST_REST_SERVICE_INFO_POLL_TIME " +
                "INTEGER, RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME INTEGER, RCM_LOG_TYPE INTEGER, " +
                "RCM_MESSAGES_LAST_UPDATED_TIMESTAMP INTEGER, RCM_POLLING_STATE TEXT, RCM_REST_API " +
                "INTEGER DEFAULT 0, RCM_STATUS_GROUP INTEGER DEFAULT 0, " +
                "RCM_TEXT_MESSAGES_MAX_ID_IN_LIST_SYNC INTEGER, REST_CALL_LOG_ID INTEGER, " +
                "REST_CSYNC_DIRECTION INTEGER, REST_SYNC_TIME INTEGER, REST_SYNC_TOKEN TEXT, " +
                "RINGOUT_ANOTHER_PHONE TEXT, RINGOUT_MODE INTEGER, SERVICE_VERSION INTEGER, " +
                "SETUP_WIZARD_STATE TEXT, TIER_SERVICE_TYPE INTEGER, TIER_SETTINGS TEXT, TRANSPORT_TYPE " +
                "TEXT, URI_SIP_OUT_BOUND_PROXY TEXT, URI_SIP_PROVIDER TEXT, USER_ID INTEGER, " +
                "VOIP_COUNTRY_BLOCKING INTEGER, VOIP_SETTINGS INTEGER DEFAULT 15, VOIP_UNAVAILABLE TEXT"));
        // Only is_setup_overload_enabled has a default. The url_* columns and the rest are NULL on
        // insert unless a value is given.
        add(new RCMDbTable("APP_CONFIG",
                "mailboxId INTEGER, config_revision INTEGER, env_name TEXT, is_setup_overload_enabled " +
                "INTEGER DEFAULT 0, url_httpreg TEXT, url_jedi TEXT, url_msgsync TEXT, url_rest TEXT, " +
                "url_setup TEXT, url_setup_signup TEXT, url_signup TEXT, url_websettings_base TEXT, " +
                "url_websettings_base_enhance TEXT"));
        // All four of its columns besides mailboxId also appear in OUTBOX. ATTACHMENT has all of
        // them except ATT_SEQUENCE. RCMAttOutboxTable reaches this entry by name.
        add(new RCMDbTable("ATT_OUTBOX",
                "mailboxId INTEGER, ATT_SEQUENCE INTEGER, FILE_NAME TEXT, FK_ATT_ID INTEGER, FK_OUTBOX_ID " +
                "INTEGER"));
        // AVAILABILITY, IS_LEFT, IS_SEND_NOTIFICATION and SEND_STATUS start at 0. The table keeps
        // OUTBOX_ID beside FK_OUTBOX_ID, and ATT_ID beside FK_ATT_ID and PARENT_ATT_ID, as
        // separate columns.
        add(new RCMDbTable("ATTACHMENT",
                "mailboxId INTEGER, ATT_ID INTEGER, ATT_MAIN_PATH TEXT, AVAILABILITY INTEGER DEFAULT 0, " +
                "COVER_PAGE_ID INTEGER, CREATED INTEGER, FILE_KIND INTEGER, FILE_LAST_MODIFIED TEXT, " +
                "FILE_NAME TEXT, FILE_PATH TEXT, FILE_SIZE INTEGER, FILE_URI TEXT, FK_ATT_ID INTEGER, " +
                "FK_OUTBOX_ID INTEGER, FULL_NAME TEXT, IS_LEFT INTEGER DEFAULT 0, IS_SEND_NOTIFICATION " +
                "INTEGER DEFAULT 0, NUMBER TEXT, OUTBOX_ID INTEGER, PARENT_ATT_ID INTEGER, SEND_STATUS " +
                "INTEGER DEFAULT 0, SOURCES INTEGER, SUBJECT TEXT"));
        // REST_processed starts at 0 here, as it does in EXTENSIONS, PHONE_NUMBERS and
        // SPECIAL_NUMBER. FORWARDING_NUMBER spells it REST_PROCESSED.
        add(new RCMDbTable("BLOCKED_NUMBERS",
                "mailboxId INTEGER, REST_id INTEGER, REST_name TEXT, REST_phoneNumber TEXT, " +
                "REST_processed INTEGER DEFAULT 0"));
        // Holds every column of CALL_LOG_TOKEN, plus the BIND_*, REST_CSYNC_* and REST_FROM/TO
        // groups. MESSAGES and CONTACT_GROUP spell the bind columns in lower case. SQL compares
        // unquoted column names without regard to case, so BIND_ID and bind_id name the same kind
        // of column.
        add(new RCMDbTable("CALL_LOG",
                "mailboxId INTEGER, BIND_DISPLAY_NAME TEXT, BIND_HAS_CONTACT INTEGER, BIND_ID INTEGER, " +
                "BIND_IS_PERSONAL_CONTACT INTEGER, BIND_ORIGINAL_NUMBER TEXT, BIND_PHONE_TYPE INTEGER, " +
                "CSYNC_LOCATION TEXT, CSYNC_PIN TEXT, CSYNC_RECORD_ID INTEGER, GROUP_STATUS INTEGER " +
                "DEFAULT 0, HAS_MORE_RECORD_ITEM INTEGER DEFAULT 0, IS_VALID_NUMBER INTEGER DEFAULT 0, " +
                "NORMALIZED_NUMBER TEXT, RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP INTEGER, RCM_CALL_LOG_TYPE " +
                "INTEGER, RCM_DISPLAY_NAME TEXT, RCM_FOLDER INTEGER DEFAULT 0, RCM_IS_INTERCOM INTEGER, " +
                "RCM_LOG_TYPE INTEGER, RCM_REST_API INTEGER DEFAULT 0, RCM_STATUS_GROUP INTEGER DEFAULT " +
                "0, REST_AVAILABILITY INTEGER DEFAULT 0, REST_CALL_LOG_ID INTEGER, REST_CSYNC_ACTION " +
                "INTEGER, REST_CSYNC_DIRECTION INTEGER, REST_CSYNC_DURATION INTEGER, REST_CSYNC_FROM_NAME " +
                "TEXT, REST_CSYNC_FROM_PHONE TEXT, REST_CSYNC_RESULT INTEGER, REST_CSYNC_START INTEGER, " +
                "REST_CSYNC_TO_NAME TEXT, REST_CSYNC_TO_PHONE TEXT, REST_FROM_EXT_NUMBER TEXT, " +
                "REST_FROM_LOCATION TEXT, REST_SYNC_TIME INTEGER, REST_SYNC_TOKEN TEXT, " +
                "REST_TO_EXT_NUMBER TEXT, REST_TO_LOCATION TEXT, REST_TYPE INTEGER, REST_URI TEXT"));
        // Every column here also exists in CALL_LOG; the table adds none of its own. RCM_FOLDER,
        // RCM_REST_API and RCM_STATUS_GROUP start at 0 in both tables.
        add(new RCMDbTable("CALL_LOG_TOKEN",
                "mailboxId INTEGER, RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP INTEGER, RCM_CALL_LOG_TYPE " +
                "INTEGER, RCM_FOLDER INTEGER DEFAULT 0, RCM_LOG_TYPE INTEGER, RCM_REST_API INTEGER " +
                "DEFAULT 0, RCM_STATUS_GROUP INTEGER DEFAULT 0, REST_CALL_LOG_ID INTEGER, " +
                "REST_CSYNC_DIRECTION INTEGER, REST_CSYNC_START INTEGER, REST_SYNC_TIME INTEGER, " +
                "REST_SYNC_TOKEN TEXT"));
        // number and REST_phoneNumber, like usageType and REST_usageType, are separate columns, so
        // writing one leaves the other unchanged.
        add(new RCMDbTable("CALLER_IDS",
                "mailboxId INTEGER, number TEXT, REST_features_CallerId INTEGER, REST_phoneNumber TEXT, " +
                "REST_usageType TEXT, usageType TEXT"));
        // No column has a default, so every field is NULL until written. The names mix camel case
        // and upper case. EXPIRE_TIME and TRIAL_EXPIRETIME are INTEGER, while TRIAL_STATE is TEXT.
        add(new RCMDbTable("CLIENT_INFO_TABLE",
                "mailboxId INTEGER, EXPIRE_TIME INTEGER, expressSetupMobile TEXT, MOBILE_WEB_REPORTING " +
                "TEXT, mobileWebBilling TEXT, mobileWebCallHandling TEXT, mobileWebInternationalCalling " +
                "TEXT, mobileWebPhoneSystem TEXT, mobileWebResetPassword TEXT, mobileWebTellAFriend TEXT, " +
                "mobileWebUserSettings TEXT, TRIAL_EXPIRETIME INTEGER, TRIAL_STATE TEXT, updateCount " +
                "INTEGER"));
        // Has the same four token columns as the unprefixed group (access_token, expires_in,
        // refresh_token, token_type) and as the box_account_* group, stored separately. No column
        // has a default.
        add(new RCMDbTable("CLOUD_STORAGE_BOX",
                "mailboxId INTEGER, access_token TEXT, box_account_auth_token TEXT, box_account_email " +
                "TEXT, box_account_expires_in INTEGER, box_account_login_name TEXT, " +
                "box_account_refresh_token TEXT, box_account_token_type TEXT, box_account_userid INTEGER, " +
                "box_app_key TEXT, expires_in INTEGER, refresh_token TEXT, token_type TEXT"));
        // Every column is TEXT except dropbox_account_userid, and none has a default.
        add(new RCMDbTable("CLOUD_STORAGE_DROPBOX",
                "mailboxId INTEGER, dropbox_access_key_name TEXT, dropbox_access_secret_name TEXT, " +
                "dropbox_account_name TEXT, dropbox_account_userid INTEGER, dropbox_app_key TEXT, " +
                "dropbox_app_secret TEXT"));
        // The only column besides mailboxId is account_email.
        add(new RCMDbTable("CLOUD_STORAGE_GOOGLE_DRIVE",
                "mailboxId INTEGER, account_email TEXT"));
        // isdefault, allow_join_before_host and show_choose_dial_in_icon are TEXT, not INTEGER, so
        // they hold whatever string form the writer stores. hasGreeting is the only INTEGER column
        // besides mailboxId.
        add(new RCMDbTable("CONFERENCE_INFO",
                "mailboxId INTEGER, allow_join_before_host TEXT, country_callingCode TEXT, country_id " +
                "TEXT, country_isoCode TEXT, country_name TEXT, country_uri TEXT, hasGreeting INTEGER, " +
                "host_code TEXT, isdefault TEXT, local_phoneNumber TEXT, location TEXT, participant_code " +
                "TEXT, phone_number TEXT, show_choose_dial_in_icon TEXT, state_info TEXT, uri TEXT"));
        // Shares the contact_member_*, FromPhone*, RCM_DRAFT_* and REST_*_extensionNumber columns
        // with MESSAGES and MESSAGE_RECIPIENTS. RCM_REST_API, RCM_SEND_STATUS, REST_availability
        // and sync_status start at 0.
        add(new RCMDbTable("CONTACT_GROUP",
                "mailboxId INTEGER, bind_display_name TEXT, bind_has_contact INTEGER, bind_id INTEGER, " +
                "bind_is_personal_contact INTEGER, bind_original_number TEXT, " +
                "contact_member_display_names TEXT, contact_member_ids TEXT, contact_member_numbers TEXT, " +
                "conversation_id TEXT, CreateDate INTEGER, FromPhone TEXT, FromPhone_isValidNumber " +
                "INTEGER, FromPhone_normalizedNumber TEXT, group_create_time INTEGER, group_name TEXT, " +
                "MsgType INTEGER, RCM_DRAFT_FROM_PHONE TEXT, RCM_DRAFT_TO_PHONE TEXT, RCM_REST_API " +
                "INTEGER DEFAULT 0, RCM_REST_ERROR_CODE INTEGER, RCM_SEND_STATUS INTEGER DEFAULT 0, " +
                "REST_availability INTEGER DEFAULT 0, REST_conversationId TEXT, REST_direction INTEGER, " +
                "REST_from_extensionNumber TEXT, REST_group_type INTEGER, REST_pgToDepartment TEXT, " +
                "REST_subject TEXT, REST_to_extensionNumber TEXT, search_value TEXT, Status INTEGER, " +
                "sync_status INTEGER DEFAULT 0, ToPhone TEXT"));
        // GROUP_STATUS INTEGER DEFAULT 0 has the same definition here as in CALL_LOG,
        // DEVICE_ATTRIB and SPECIAL_NUMBER.
        add(new RCMDbTable("CONTACT_PERSONAL_GROUP",
                "mailboxId INTEGER, GROUP_ACCOUNT INTEGER, GROUP_STATUS INTEGER DEFAULT 0, GROUP_TYPE " +
                "TEXT"));
        // The codec priority columns come in nb_ and wb_ sets of the same four: ilbc, opus, pcma
        // and pcmu. TOS_accepted and TOS911_accepted are INTEGER with no default, so they are NULL
        // rather than 0 until set.
        add(new RCMDbTable("DEVICE_ATTRIB",
                "mailboxId INTEGER, always_partial_lock_for_stack TEXT, app_version INTEGER, " +
                "device_echo_value_earpiece TEXT, device_echo_value_speaker TEXT, device_IMSI TEXT, " +
                "device_logcat_enabled INTEGER DEFAULT 0, device_phone_number TEXT, dscp_enabled INTEGER " +
                "DEFAULT 0, edge_incl_mob_voip TEXT, forced_restart TEXT, GROUP_STATUS INTEGER DEFAULT 0, " +
                "nb_ilbc_prio INTEGER, nb_opus_prio INTEGER, nb_pcma_prio INTEGER, nb_pcmu_prio INTEGER, " +
                "sip_tls_cert TEXT, sip_tls_cert_ver TEXT, TOS911_accepted INTEGER, TOS_accepted INTEGER, " +
                "ui_launched_after_boot TEXT, wb_ilbc_prio INTEGER, wb_opus_prio INTEGER, wb_pcma_prio " +
                "INTEGER, wb_pcmu_prio INTEGER"));
        // A single INTEGER column per mailbox row, with no default.
        add(new RCMDbTable("EXT_GROUPS_TYPE",
                "mailboxId INTEGER, EXTENSION_GROUPS_TYPE INTEGER"));
        // ACCOUNT_INFO has a column named GLOBAL_EXT_MOD_COUNTER_TEMP, separate from this one.
        add(new RCMDbTable("EXT_MOD_COUNTER",
                "mailboxId INTEGER, GLOBAL_EXT_MOD_COUNTER INTEGER"));
        // Has every PHONE_NUMBERS column except DirectNumber, FaxOnly, REST_id and VoiceFax, and
        // adds address and name columns. REST_processed and starred start at 0.
        add(new RCMDbTable("EXTENSIONS",
                "mailboxId INTEGER, account_number TEXT, addressLine1 TEXT, addressLine2 TEXT, city TEXT, " +
                "contact_member_display_names TEXT, contact_member_ids TEXT, contact_member_numbers TEXT, " +
                "conversation_id TEXT, country TEXT, display_name TEXT, email TEXT, ext_mailboxId " +
                "INTEGER, extension TEXT, extension_name TEXT, firstName TEXT, group_name TEXT, lastName " +
                "TEXT, middleName TEXT, mobilenumber TEXT, phonenumber TEXT, phoneNumberRefreshTime TEXT, " +
                "pin TEXT, REST_features_CallerId INTEGER, REST_features_SmsSender TEXT, REST_location " +
                "TEXT, REST_paymentType TEXT, REST_phoneNumber TEXT, REST_processed INTEGER DEFAULT 0, " +
                "REST_type TEXT, REST_usageType TEXT, sort INTEGER, starred INTEGER DEFAULT 0, state " +
                "TEXT, zipCode TEXT"));
        // No default anywhere. sort, type, contact_id, phone_id and photo_id are INTEGER; the rest
        // are TEXT.
        add(new RCMDbTable("FAVORITES",
                "mailboxId INTEGER, contact_id INTEGER, display_name TEXT, label TEXT, lookup_key TEXT, " +
                "normalized_number TEXT, original_number TEXT, phone_id INTEGER, photo_id INTEGER, sort " +
                "INTEGER, type INTEGER"));
        // Uses upper-case REST_ names; REST_PROCESSED is the only column with a default.
        add(new RCMDbTable("FORWARDING_NUMBER",
                "mailboxId INTEGER, REST_FEATURES_CALL_FLIP TEXT, REST_FEATURES_CALL_FORWARDING TEXT, " +
                "REST_FLIP_NUMBER TEXT, REST_LABEL TEXT, REST_NUMBER TEXT, REST_PROCESSED INTEGER DEFAULT " +
                "0"));
        // IS_GREETING and IS_UI both start at 0, so a new language row is neither until it is set.
        add(new RCMDbTable("LANGUAGE_LIST",
                "mailboxId INTEGER, IS_GREETING INTEGER DEFAULT 0, IS_UI INTEGER DEFAULT 0, LANGUAGE_ID " +
                "INTEGER, LOCALE_CODE TEXT, NAME TEXT"));
        // POLLING_STATUS starts at 0; HTTP_COOKIE is NULL until written.
        add(new RCMDbTable("MAILBOX_CURRENT",
                "mailboxId INTEGER, HTTP_COOKIE TEXT, POLLING_STATUS INTEGER DEFAULT 0"));
        // Holds the same columns as MESSAGE_LIST plus recordCount.
        add(new RCMDbTable("MESSAGE_CONVERSATIONS",
                "mailboxId INTEGER, FileExt TEXT, msg_info_id INTEGER, MsgID INTEGER, RCM_conversationId " +
                "TEXT, RCM_message_list_type INTEGER, RCM_REST_API INTEGER DEFAULT 0, RCM_REST_ERROR_CODE " +
                "INTEGER, RCM_REST_MSG_ID INTEGER, RCM_SEND_STATUS INTEGER DEFAULT 0, recordCount " +
                "INTEGER, REST_availability INTEGER DEFAULT 0, REST_conversationId TEXT, " +
                "REST_local_syncTime INTEGER, REST_syncToken TEXT"));
        // The only column besides mailboxId is new_message_draft_uri.
        add(new RCMDbTable("MESSAGE_DRAFT",
                "mailboxId INTEGER, new_message_draft_uri TEXT"));
        // Identical to MESSAGE_CONVERSATIONS except that it has no recordCount.
        add(new RCMDbTable("MESSAGE_LIST",
                "mailboxId INTEGER, FileExt TEXT, msg_info_id INTEGER, MsgID INTEGER, RCM_conversationId " +
                "TEXT, RCM_message_list_type INTEGER, RCM_REST_API INTEGER DEFAULT 0, RCM_REST_ERROR_CODE " +
                "INTEGER, RCM_REST_MSG_ID INTEGER, RCM_SEND_STATUS INTEGER DEFAULT 0, REST_availability " +
                "INTEGER DEFAULT 0, REST_conversationId TEXT, REST_local_syncTime INTEGER, REST_syncToken " +
                "TEXT"));
        // Keeps both REST_CONVERSATION_ID and REST_conversationId as distinct columns. It has the
        // MESSAGE_LIST columns except FileExt, REST_local_syncTime and REST_syncToken.
        add(new RCMDbTable("MESSAGE_RECIPIENTS",
                "mailboxId INTEGER, bind_display_name TEXT, contact_member_display_names TEXT, " +
                "contact_member_ids TEXT, contact_member_numbers TEXT, conversation_id TEXT, CreateDate " +
                "INTEGER, FromPhone TEXT, FromPhone_isValidNumber INTEGER, FromPhone_normalizedNumber " +
                "TEXT, group_name TEXT, msg_info_id INTEGER, MsgID INTEGER, MsgType INTEGER, " +
                "RCM_conversationId TEXT, RCM_DRAFT_FROM_PHONE TEXT, RCM_DRAFT_TO_PHONE TEXT, " +
                "RCM_message_list_type INTEGER, RCM_NUMBER_IS_VALID INTEGER, RCM_REST_API INTEGER DEFAULT " +
                "0, RCM_REST_ERROR_CODE INTEGER, RCM_REST_MSG_ID INTEGER, RCM_REST_MSG_TYPE INTEGER, " +
                "RCM_SEND_STATUS INTEGER DEFAULT 0, REST_availability INTEGER DEFAULT 0, " +
                "REST_CONVERSATION_ID TEXT, REST_conversationId TEXT, REST_direction INTEGER, " +
                "REST_EXTENSIO_NNUMBER TEXT, REST_from_extensionNumber TEXT, REST_group_type INTEGER, " +
                "REST_LOCATION TEXT, REST_NAME TEXT, REST_pgToDepartment TEXT, REST_PHONE_NUMBER TEXT, " +
                "REST_subject TEXT, REST_to_extensionNumber TEXT, REST_to_location TEXT, Status INTEGER, " +
                "sync_status INTEGER DEFAULT 0, ToPhone TEXT"));
        // REST_transcription_status is the only TEXT column with a default, 'NotAvailable', which
        // matches a TranscriptionStatusEnum name. locally_deleted, duration_synchronized and
        // REST_transcription_sync_status start at 0.
        add(new RCMDbTable("MESSAGES",
                "mailboxId INTEGER, bind_display_name TEXT, bind_has_contact INTEGER, bind_id INTEGER, " +
                "bind_is_personal_contact INTEGER, bind_original_number TEXT, bind_phone_type INTEGER, " +
                "CompType INTEGER, contact_member_display_names TEXT, contact_member_ids TEXT, " +
                "contact_member_numbers TEXT, conversation_id TEXT, CreateDate INTEGER, display_name " +
                "TEXT, Duration INTEGER, duration_synchronized INTEGER DEFAULT 0, File TEXT, file_path " +
                "TEXT, FileExt TEXT, FromName TEXT, FromPhone TEXT, FromPhone_isValidNumber INTEGER, " +
                "FromPhone_normalizedNumber TEXT, group_name TEXT, Length INTEGER, locally_deleted " +
                "INTEGER DEFAULT 0, msg_info_id INTEGER, MsgID INTEGER, MsgType INTEGER, " +
                "RCM_conversationId TEXT, RCM_DRAFT_FROM_PHONE TEXT, RCM_DRAFT_TO_PHONE TEXT, RCM_FOLDER " +
                "INTEGER DEFAULT 0, RCM_message_list_type INTEGER, RCM_REST_API INTEGER DEFAULT 0, " +
                "RCM_REST_ERROR_CODE INTEGER, RCM_REST_MSG_ID INTEGER, RCM_SEND_STATUS INTEGER DEFAULT 0, " +
                "REST_attachment_contentType TEXT, REST_attachment_id TEXT, REST_attachment_uri TEXT, " +
                "REST_availability INTEGER DEFAULT 0, REST_conversationId TEXT, REST_deliveryErrorCode " +
                "TEXT, REST_direction INTEGER, REST_faxPageCount INTEGER, REST_faxResolution TEXT, " +
                "REST_from_extensionNumber TEXT, REST_from_location TEXT, REST_group_type INTEGER, " +
                "REST_lastModifiedTime INTEGER, REST_messageStatus TEXT, REST_pgToDepartment TEXT, " +
                "REST_priority TEXT, REST_smsSendingAttemptsCount INTEGER, REST_subject TEXT, " +
                "REST_to_extensionNumber TEXT, REST_to_location TEXT, REST_transcription_content_uri " +
                "TEXT, REST_transcription_id TEXT, REST_transcription_status TEXT DEFAULT 'NotAvailable', " +
                "REST_transcription_sync_status INTEGER DEFAULT 0, REST_transcription_text TEXT, REST_uri " +
                "TEXT, Status INTEGER, sync_status INTEGER DEFAULT 0, ToName TEXT, ToPhone TEXT"));
        // ACCOUNT_INFO has a column named MSG_MOD_COUNTER_TEMP, separate from this one.
        add(new RCMDbTable("MSG_MOD_COUNTER",
                "mailboxId INTEGER, MSG_MOD_COUNTER INTEGER"));
        // Shares most columns with OUTBOX_TO_PHONE. Only this table has ERROR_CODE, QUEUE_SEQUENCE
        // and RESOLUTION.
        add(new RCMDbTable("OUTBOX",
                "mailboxId INTEGER, ATT_SEQUENCE INTEGER, AVAILABILITY INTEGER DEFAULT 0, " +
                "BIND_HAS_CONTACT INTEGER, BIND_IS_PERSONAL_CONTACT INTEGER, CONTACT_ID INTEGER, " +
                "COVER_PAGE_ID INTEGER, COVER_PAGE_LOCALE TEXT, CREATED INTEGER, DISPLAY_NAME TEXT, " +
                "ERROR_CODE INTEGER, FILE_KIND INTEGER, FILE_NAME TEXT, FILE_PATH TEXT, FILE_SIZE " +
                "INTEGER, FK_ATT_ID INTEGER, FK_OUTBOX_ID INTEGER, FULL_NAME TEXT, IS_SEND_NOTIFICATION " +
                "INTEGER DEFAULT 0, LOOKUP_KEY TEXT, NUMBER TEXT, OUTBOX_ID INTEGER, PHONE_DATA_ID " +
                "INTEGER, QUEUE_SEQUENCE INTEGER, RCM_NUMBER_IS_VALID INTEGER, RESOLUTION INTEGER, " +
                "SEND_STATUS INTEGER DEFAULT 0, SUBJECT TEXT"));
        // Has every OUTBOX column except ERROR_CODE, QUEUE_SEQUENCE and RESOLUTION, and adds
        // FIRST_NAME and LAST_NAME.
        add(new RCMDbTable("OUTBOX_TO_PHONE",
                "mailboxId INTEGER, ATT_SEQUENCE INTEGER, AVAILABILITY INTEGER DEFAULT 0, " +
                "BIND_HAS_CONTACT INTEGER, BIND_IS_PERSONAL_CONTACT INTEGER, CONTACT_ID INTEGER, " +
                "COVER_PAGE_ID INTEGER, COVER_PAGE_LOCALE TEXT, CREATED INTEGER, DISPLAY_NAME TEXT, " +
                "FILE_KIND INTEGER, FILE_NAME TEXT, FILE_PATH TEXT, FILE_SIZE INTEGER, FIRST_NAME TEXT, " +
                "FK_ATT_ID INTEGER, FK_OUTBOX_ID INTEGER, FULL_NAME TEXT, IS_SEND_NOTIFICATION INTEGER " +
                "DEFAULT 0, LAST_NAME TEXT, LOOKUP_KEY TEXT, NUMBER TEXT, OUTBOX_ID INTEGER, " +
                "PHONE_DATA_ID INTEGER, RCM_NUMBER_IS_VALID INTEGER, SEND_STATUS INTEGER DEFAULT 0, " +
                "SUBJECT TEXT"));
        // Adds DirectNumber, FaxOnly, REST_id and VoiceFax to the columns it shares with
        // EXTENSIONS.
        add(new RCMDbTable("PHONE_NUMBERS",
                "mailboxId INTEGER, account_number TEXT, DirectNumber TEXT, display_name TEXT, email " +
                "TEXT, ext_mailboxId INTEGER, extension TEXT, extension_name TEXT, FaxOnly TEXT, " +
                "mobilenumber TEXT, phonenumber TEXT, phoneNumberRefreshTime TEXT, pin TEXT, " +
                "REST_features_CallerId INTEGER, REST_features_SmsSender TEXT, REST_id INTEGER, " +
                "REST_location TEXT, REST_paymentType TEXT, REST_phoneNumber TEXT, REST_processed INTEGER " +
                "DEFAULT 0, REST_type TEXT, REST_usageType TEXT, starred INTEGER DEFAULT 0, VoiceFax TEXT"));
        // DND_STATUS starts at 0, as the column of the same name does in ACCOUNT_INFO.
        add(new RCMDbTable("PRESENCE",
                "mailboxId INTEGER, CUSTOM_MESSAGE TEXT, DND_STATUS INTEGER DEFAULT 0, EXT_MAILBOXID " +
                "INTEGER, EXT_PIN TEXT, PRESENCE_STATUS TEXT, TELEPHONY_STATUS TEXT, USER_STATUS TEXT"));
        // Every *_ENABLED column is INTEGER DEFAULT 0, so a feature reads as 0 on a fresh row
        // until it is written. The exceptions are REST_FREESOFTPHONELINES_ENABLED and
        // REST_IS_ADMIN, which are TEXT with no default.
        add(new RCMDbTable("SERVICE_EXTENSION_INFO",
                "mailboxId INTEGER, CONFERENCING_ENABLED INTEGER DEFAULT 0, DND_ENABLED INTEGER DEFAULT " +
                "0, EXTENSION_INFO_GREETING_LANGUAGE_ID INTEGER, EXTENSION_INFO_ID INTEGER, " +
                "EXTENSION_INFO_ISO_CODE TEXT, EXTENSION_INFO_LANGUAGE_ID INTEGER, FAX_ENABLED INTEGER " +
                "DEFAULT 0, INTERNATIONAL_CALLING_ENABLED INTEGER DEFAULT 0, PAGER_ENABLED INTEGER " +
                "DEFAULT 0, PRESENCE_ENABLED INTEGER DEFAULT 0, REST_CALL_FORWARDING_ENABLED INTEGER " +
                "DEFAULT 0, REST_CALL_PARK_ENABLED INTEGER DEFAULT 0, REST_CALL_RECORDING_ENABLED INTEGER " +
                "DEFAULT 0, REST_FAXRECEIVING_ENABLED INTEGER DEFAULT 0, REST_FREESOFTPHONELINES_ENABLED " +
                "TEXT, REST_HDVOICE_ENABLED INTEGER DEFAULT 0, REST_HIPAACOMPLIANCE_ENABLED INTEGER " +
                "DEFAULT 0, REST_INTERCOM_ENABLED INTEGER DEFAULT 0, REST_IS_ADMIN TEXT, " +
                "REST_PAGERRECEIVING_ENABLED INTEGER DEFAULT 0, REST_PAGING_ENABLED INTEGER DEFAULT 0, " +
                "REST_REPORT_ENABLED INTEGER DEFAULT 0, REST_SALES_FORCE_ENABLED INTEGER DEFAULT 0, " +
                "REST_SMSRECEIVING_ENABLED INTEGER DEFAULT 0, REST_VIDEO_ENABLED INTEGER DEFAULT 0, " +
                "RINGOUT_ENABLED INTEGER DEFAULT 0, SINGLE_EXTENSION_MODE INTEGER DEFAULT 0, SMS_ENABLED " +
                "INTEGER DEFAULT 0, VOICEMAIL_ENABLED INTEGER DEFAULT 0, VOIPCALLING_ENABLED INTEGER " +
                "DEFAULT 0"));
        // No column has a default. REST_SERVER_VERSION is the only INTEGER column besides
        // mailboxId.
        add(new RCMDbTable("SERVICE_INFO",
                "mailboxId INTEGER, REST_API_RELEASE_DATA TEXT, REST_API_URI TEXT, REST_API_URI_STRING " +
                "TEXT, REST_API_VERSION_STRING TEXT, REST_SERVER_REVISION TEXT, REST_SERVER_VERSION " +
                "INTEGER, REST_URI TEXT"));
        // Each of FAXOUT, RINGOUT, SMS and VOIP has an IS_*_ENABLED flag that starts at 0, paired
        // with *_DISABLED_REASON_ID and *_DISABLED_REASON_MESSAGE text columns.
        add(new RCMDbTable("SPECIAL_NUMBER",
                "mailboxId INTEGER, DESCRIPTION TEXT, FAXOUT_DISABLED_REASON_ID TEXT, " +
                "FAXOUT_DISABLED_REASON_MESSAGE TEXT, GROUP_STATUS INTEGER DEFAULT 0, IS_FAXOUT_ENABLED " +
                "INTEGER DEFAULT 0, IS_RINGOUT_ENABLED INTEGER DEFAULT 0, IS_SMS_ENABLED INTEGER DEFAULT " +
                "0, IS_VOIP_ENABLED INTEGER DEFAULT 0, PHONE_NUMBER TEXT, REST_processed INTEGER DEFAULT " +
                "0, RINGOUT_DISABLED_REASON_ID TEXT, RINGOUT_DISABLED_REASON_MESSAGE TEXT, " +
                "SMS_DISABLED_REASON_ID TEXT, SMS_DISABLED_REASON_MESSAGE TEXT, VOIP_DISABLED_REASON_ID " +
                "TEXT, VOIP_DISABLED_REASON_MESSAGE TEXT"));
        // Every status column starts at 0, so a new row reads as 0 for each step until it is
        // updated.
        add(new RCMDbTable("SYNC_STATUS",
                "mailboxId INTEGER, account_info_status INTEGER DEFAULT 0, all_call_logs_status INTEGER DEFAULT 0, " +
                "caller_ids_status INTEGER DEFAULT 0, dnd_status INTEGER DEFAULT 0, list_extensions_status INTEGER " +
                "DEFAULT 0, login_status INTEGER DEFAULT 0, misses_call_logs_status INTEGER DEFAULT 0, " +
                "setup_wizard_state_status INTEGER DEFAULT 0"));
        // tier_id and tierId are separate columns, as are brandId here and BRAND_ID in
        // ACCOUNT_INFO. No column has a default.
        add(new RCMDbTable("USER_CREDENTIALS",
                "mailboxId INTEGER, brandId TEXT, login_ext TEXT, login_hash TEXT, login_ip_address TEXT, " +
                "login_number TEXT, login_request_id INTEGER, login_start_time INTEGER, password TEXT, " +
                "sip_password TEXT, tier_id TEXT, tierId TEXT, userId INTEGER"));
        // No default. remind_me, skip and lastShowRemind_meDialogTime are INTEGER, and
        // version_from_server is TEXT.
        add(new RCMDbTable("VERSIONCONTROLTABLE",
                "mailboxId INTEGER, lastShowRemind_meDialogTime INTEGER, remind_me INTEGER, skip INTEGER, " +
                "version_from_server TEXT"));
    }
}
