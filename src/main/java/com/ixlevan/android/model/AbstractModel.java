/*
 * Empty base class; Hints and Status extend it but inherit no members.
 */
package com.ixlevan.android.model;

public class AbstractModel {
}
