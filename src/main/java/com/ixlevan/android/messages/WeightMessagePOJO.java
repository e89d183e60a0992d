/*
 * Holds a message id, an integer priority and a creation date for a weighted message entry, with a
 * getter and setter for each. The two-argument constructor leaves the creation date at 0. Equality
 * compares all three fields while the hash uses only id and priority. So equal objects always hash
 * alike, and entries that differ only by date share a hash but stay distinct in a hash set.
 */
package com.ixlevan.android.messages;

public class WeightMessagePOJO {
    private long m_msgId = 0;
    private int m_priority = 0;
    private long m_createDate = 0;

    public WeightMessagePOJO(final long msgId, final int priority) {
        this.setMsgId(msgId);
        this.setPriority(priority);
    }

    public WeightMessagePOJO(final long msgId, final long createDate, final int priority) {
        this.setMsgId(msgId);
        this.setPriority(priority);
        this.setCreateDate(createDate);
    }


    public long getCreateDate() {
        return m_createDate;
    }

    public void setCreateDate(final long createDate) {
        m_createDate = createDate;
    }

    public long getMsgId() {
        return m_msgId;
    }

    public void setMsgId(final long msgId) {
        this.m_msgId = msgId;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(final int priority) {
        this.m_priority = priority;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high 32 bits of the id into the low ones, as Long.hashCode does. For example,
        // id 5 and priority 2 give 31*(31+5)+2 = 1118.
        result = prime * result + (int) (m_msgId ^ (m_msgId >>> 32)); // inline long hashcode()
        result = prime * result + m_priority;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // WeightMessagePOJO.
        if (getClass() != obj.getClass())
            return false;

        final WeightMessagePOJO other = (WeightMessagePOJO) obj;
        if (m_msgId != other.m_msgId)
            return false;
        if (m_priority != other.m_priority)
            return false;
        if (m_createDate != other.m_createDate)
            return false;
        return true;
    }
}
