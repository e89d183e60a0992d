package com.ixlevan.android.messages;

import java.util.Comparator;

/**
 * Orders by priority, then create date, then message ID, all ascending, so the result is 0 only
 * when all three match.
 */
public class MessagePOJOComparator implements Comparator<WeightMessagePOJO> {

    public int compare(WeightMessagePOJO mp1, WeightMessagePOJO mp2) {
        int ret;
        if (mp1.getPriority() != mp2.getPriority()) {
            // Compares rather than subtracts, so large long values cannot overflow into the wrong
            // sign.
            ret = (mp1.getPriority() > mp2.getPriority()) ? 1 : -1;
        } else if (mp1.getCreateDate() != mp2.getCreateDate()) {
            // priority equal, so compare create time in ascending order
            ret = (mp1.getCreateDate() > mp2.getCreateDate()) ? 1 : -1;
        } else if (mp1.getMsgId() != mp2.getMsgId()) {
            // if priority equal and create time equal, then compare msg row's
            // ID
            ret = (mp1.getMsgId() > mp2.getMsgId()) ? 1 : -1;
        } else {
            // equal only when priority, create time and msg ID all match
            ret = 0;
        }
        return ret;
    }
}
