/*
 * A response holding an integer id and a name string.
 */
package com.ixlevan.android.service.response;

public class TierTypeResponse extends AbstractResponse {
    public int id;
    public String name;
}
