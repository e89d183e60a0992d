/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.ixlevan.android.tutorial;

public interface TutorialTargetViewInterface {

}
