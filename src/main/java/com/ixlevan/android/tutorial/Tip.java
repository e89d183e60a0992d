/*
 * Plain holder of one tutorial tip, filled through setters and read through getters. Nothing here
 * checks or defaults a field, so strings stay null and numbers 0 until set. Identity rests on the
 * id alone, which lets tips sit in hash sets and maps keyed by id.
 */
package com.ixlevan.android.tutorial;

/**
 * A tutorial tip as the tips file describes it: the screen and view it points at, its text, and
 * the brand and permission it is shown for.
 */
public class Tip {
    private int id;
    private String viewId;
    private String screen;
    private String text;
    private String brand;
    private String permission;
    private int hotPadding;
    private boolean hotZoomIn;
    private String eventName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public int getHotPadding() {
        return hotPadding;
    }

    public void setHotPadding(int hotPadding) {
        this.hotPadding = hotPadding;
    }

    public boolean isHotZoomIn() {
        return hotZoomIn;
    }

    public void setHotZoomIn(boolean hotZoomIn) {
        this.hotZoomIn = hotZoomIn;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /** Tips are the same when their ids are. */
    @Override
    public boolean equals(Object o) {
        // Two tips with the same id but different text or screen are equal, so a set keeps only
        // the first one added.
        return o instanceof Tip && ((Tip) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, matching equals: equal ids give equal hashes.
        return id;
    }
}
