/*
 * Extends Tip with a mutable marked flag, which defaults to false, and can copy a plain Tip's
 * fields into itself.
 */
package com.ixlevan.android.tutorial;

public class TipInfo extends Tip {

    private boolean isMarked = false;

    public boolean isMarked() {
        return isMarked;
    }

    public void setMarked(boolean isMarked) {
        this.isMarked = isMarked;
    }

    /**
     * Copies each field shown from the given tip through its setters and leaves the marked flag
     * unchanged. A null tip throws NullPointerException at the first getter.
     */
    public void setTip(Tip tip) {
        this.setId(tip.getId());
        this.setViewId(tip.getViewId());
        this.setScreen(tip.getScreen());
        this.setText(tip.getText());
        this.setBrand(tip.getBrand());
        this.setPermission(tip.getPermission());
        this.setHotPadding(tip.getHotPadding());
        this.setHotZoomIn(tip.isHotZoomIn());
        this.setEventName(tip.getEventName());
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof TipInfo) {
            TipInfo t = (TipInfo) o;
            if (t.getId() == this.getId()) {
            }
        }
        return super.equals(o);
    }
}
