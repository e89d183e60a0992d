/*
 * Declares an empty class with no fields or methods.
 */
package com.ixlevan.android.utils.ui.menu;

public class ViewStateManager
{
}
