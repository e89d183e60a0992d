/*
 * Holds a page of call log entries together with an integer break flag; the list starts empty and,
 * with no setter, its getter hands back the field's own list for callers to fill.
 */
package com.ixlevan.android.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class CallLogsListPOJO extends BasePOJO {

    private int breakFlag;
    private List<CallLogPOJO> logs = new ArrayList<>();

    public int getBreakFlag() {
        return breakFlag;
    }

    public void setBreakFlag(int breakFlag) {
        this.breakFlag = breakFlag;
    }

    public List<CallLogPOJO> getLogs() {
        return logs;
    }

    @Override
    public String toString() {
        return "CallLogsListPOJO [breakFlag=" + breakFlag + ", logs=" + logs + "]";
    }
}
