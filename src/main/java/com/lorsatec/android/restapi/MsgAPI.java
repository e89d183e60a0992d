/*
 * Picks the messaging back end on each lookup and declares the message and conversation operations
 * both back ends provide. getInstance checks the general REST API flag, not the call-log flag that
 * CallLogAPI uses, so messages and call logs can run on different back ends at the same time.
 * Every operation returns a RestApiResult.
 */
package com.lorsatec.android.restapi;

import android.content.Context;
import android.net.Uri;

import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.messaging.legacy.MsgApiMsgSync;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.UserInfo;

import java.util.Collection;

public abstract class MsgAPI {

    /**
     * Nothing is cached here. Each call re-reads the setting and returns the chosen back end's own
     * getInstance result.
     */
    public static MsgAPI getInstance() {
        MsgAPI msgAPI;
        if (UserInfo.isRestApiEnabled(IxleVanApp.getContextRC())) {
            msgAPI = MsgApiRest.getInstance();
        } else {
            msgAPI = MsgApiMsgSync.getInstance();
        }

        return msgAPI;
    }

    public abstract RestApiResult setReadStatus(Context context, long messageId,
                                                boolean readStatus);

    public abstract RestApiResult batchSetReadStatus(Context context,
                                                     Long[] messageIds, boolean readStatus);

    public abstract RestApiResult getMessageAttachment(Context context, long messageInServerId);

    public abstract RestApiResult sendMessage(Context context, Uri messageUri);

    public abstract RestApiResult syncMessageList(Context context, int messageCount);

    public abstract RestApiResult getMessageList(Context context, int recordCount, int typeMask);

    public abstract RestApiResult deleteMessage(Context context, long messageInServerId);

    /**
     * Overload that takes a collection of server-side message ids in a single call instead of one
     * id.
     */
    public abstract RestApiResult deleteMessage(Context context, Collection<Long> messageInServerId);

    public abstract RestApiResult getConversationList(Context context, final long conversationId, final int typeMask);

    public abstract RestApiResult syncConversationList(Context context, long mailBoxId);

    public abstract RestApiResult expandConversationList(Context context, long conversationId, int recordCount);

    public abstract RestApiResult expandMessageList(Context context, int conversationId, int recordCount);

}
