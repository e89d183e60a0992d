/*
 * Marker interface: implementing activities get the upgrade and language-conflict popup checks.
 */
package com.lorsatec.android.activity;

public interface NeedCheckPopUpDialogInterface
{

}
