/*
 * Command that carries an account across a Parcel. When executed, it initialises the phone
 * manager's UAC with the account, reports success with an empty Bundle and logs the account's
 * string form.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

public final class InitUacActionCommand extends LorsaTecCommand {

    private static final String TAG = "InitUacActionCommand";

    private AccountAuthority account;

    public static final Parcelable.Creator<InitUacActionCommand> CREATOR = new Parcelable.Creator<InitUacActionCommand>() {
        @Override
        public InitUacActionCommand createFromParcel(Parcel in) {
            return new InitUacActionCommand(in);
        }

        @Override
        public InitUacActionCommand[] newArray(int size) {
            return new InitUacActionCommand[size];
        }
    };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callback, RcPhoneManager phoneManager) {
        Bundle b = new Bundle();
        phoneManager.initUac(this.account);
        this.notifySuccess(b);
        Logger.d(String.format("Init UAC, #account: %s", this.account));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The account is written as a nested Parcelable, so its class name and contents go into
        // the Parcel, and AccountAuthority must itself be Parcelable.
        dest.writeParcelable(account, flags);
    }

    private InitUacActionCommand(Parcel in) {
        // AccountAuthority's class loader is passed so the nested object's class can be found when
        // it is recreated. A null account written earlier reads back as null.
        account = in.readParcelable(AccountAuthority.class.getClassLoader());
    }

    public InitUacActionCommand(AccountAuthority account) {
        this.account = account;
    }
}
