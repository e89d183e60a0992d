/*
 * Looks up a display name, contact id and photo id for a call's remote party, and picks a caller
 * name for display. bindContact starts a low-priority AsyncTask. The task first tries the number
 * given to set_to_number_tbd, then the from or to number of the live call. It writes
 * bindedContact, photoId and contactId, then tells the listener on the main thread unless it was
 * cancelled. getFromName then prefers bindedContact among several fallbacks, so it gives a richer
 * name once binding has finished. Call set_to_number_tbd before bindContact if that number should
 * be tried first.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.PhoneNumberHelper;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

public class ContactInfo {

    /**
     * Stays -1 until a personal contact with a non-negative photoId is found; contactId and
     * photoId are only ever set together.
     */
    private long contactId = -1;
    private long photoId = -1;

    /**
     * The resolved name. Null means not bound yet or nothing found, and only null lets bindContact
     * start a new lookup.
     */
    private String bindedContact = null;
    private BindContactCommand bindContactCommand = null;

    /**
     * Tried before the call's own number. It is only replaced by a non-empty value, so it persists
     * across bindContact calls.
     */
    private String to_number_tbd = null;

    public interface OnBindingFinishListener {
        public void onFinished(long rcCallId);
    }

    public long getContactId(){
        return contactId;
    }

    public String getName() {
        return bindedContact;
    }

    /**
     * to_number is possibly an unknown number or wildcard; it is looked up first when binding with contacts
     */
    public void set_to_number_tbd(String number) {
        // A null or empty argument is ignored, leaving any earlier number in place.
        if (number != null && number.length() > 0) {
            to_number_tbd = number;
        }
    }

    /**
     * Does nothing once a name is bound. Otherwise any running task is cancelled and a fresh one
     * is created, because an AsyncTask instance can only be executed once.
     */
    public void bindContact(long callId, OnBindingFinishListener listener) {
        if (bindedContact == null) {
            if (bindContactCommand != null) {
                bindContactCommand.cancel(true);
            }
            bindContactCommand = new BindContactCommand(callId, listener);
            bindContactCommand.execute();
        }
    }

    /**
     * Clearing bindedContact lets the next bindContact look up again. A cancelled task never
     * reaches the listener because onPostExecute checks isCancelled.
     */
    public void cancelBindContact() {
        MktLog.w("RC[Contact]", "cancelBindContact");
        if (bindContactCommand != null) {
            bindContactCommand.cancel(true);
            bindContactCommand = null;
        }
        bindedContact = null;
    }

    /**
     * Runs the lookup off the main thread and writes its results straight into the enclosing
     * ContactInfo fields.
     */
    private class BindContactCommand extends AsyncTask<Void, Void, Void> {
        private long callId;

        OnBindingFinishListener listener = null;

        public BindContactCommand(long rcCallId, OnBindingFinishListener listener) {
            this.callId = rcCallId;

            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Lowest priority so the contact queries yield to other threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            MktLog.d("RC[Contact]", "BindContactCmd Starting...");
            // First pass uses the explicitly supplied number.
            if (to_number_tbd != null) {
                String name = null;
                try {
                    String number = to_number_tbd;
                    if (!TextUtils.isEmpty(number)) {
                        final Cont.Acts.ContactBinding cb = Cont.Acts.bindContactForIncall(IxleVanApp.getContextRC(), CurrentUserSettings.getSettings().getCurrentMailboxId(), number);
                        if (cb != null && cb.isValid) {
                            if (cb.hasContact) {
                                name = cb.displayName;
                                // When the contact's display name is just its phone number, the
                                // number as originally given is shown instead. For example,
                                // displayName "5551234" equal to phoneNumber "5551234" yields
                                // originalNumber.
                                if (cb.displayName.equals(cb.phoneNumber)) {
                                    name = cb.originalNumber;
                                }
                                // Only personal contacts get a photo and contact id; other
                                // bindings leave both at -1.
                                if (cb.isPersonalContact) {
                                    Cont.Acts.PhoneContact phoneContact = Cont.acts().lookUpPhoneContactById(IxleVanApp.getContextRC(), cb.phoneId);
                                    if (phoneContact != null) {
                                        if (phoneContact.photoId >= 0) {
                                            photoId = phoneContact.photoId;
                                            contactId = phoneContact.contactId;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    MktLog.i("RC[Contact]", "BindContactCommand, name : " + name + " photoId : " + photoId + " to_number_tbd=" + to_number_tbd);
                    // Assigned even when name is null, which makes the second pass below run.
                    bindedContact = name;
                } catch (Throwable t) {
                    MktLog.e("RC[Contact]", "BindContactCommand: error to_number_tbd=" + to_number_tbd, t);
                }
            }

            // Second pass runs when there was no supplied number, or the first pass found no name
            // or failed.
            if (bindedContact == null) {
                try {
                    String name = null;
                    final TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                    // Finished or terminated calls are skipped, leaving bindedContact null; a
                    // missing call is skipped the same way.
                    if (call != null && call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                        String number;
                        // The remote party is the caller for incoming calls and the callee for
                        // outgoing ones.
                        if (call.callInfo().isIncoming()) {
                            number = call.callInfo().from();
                        } else {
                            number = call.callInfo().to();
                        }

                        MktLog.d("RC[Contact]", "BindContactCommand: number=" + number);

                        // An "anonymous" number (any case) gets the localized no-name string
                        // without a contact lookup.
                        if ("anonymous".equalsIgnoreCase(number)) {
                            name = IxleVanApp.getContextRC().getString(R.string.contact_no_name);
                        } else if (!TextUtils.isEmpty(number)) {

                            final Cont.Acts.ContactBinding cb = Cont.Acts.bindContactForIncall(IxleVanApp.getContextRC(), CurrentUserSettings.getSettings().getCurrentMailboxId(), number);
                            if (cb != null && cb.isValid) {
                                if (cb.hasContact) {
                                    name = cb.displayName;
                                    if (cb.displayName.equals(cb.phoneNumber)) {
                                        name = cb.originalNumber;
                                    }
                                    if (cb.isPersonalContact) {
                                        Cont.Acts.PhoneContact phoneContact = Cont.acts().lookUpPhoneContactById(IxleVanApp.getContextRC(), cb.phoneId);
                                        if (phoneContact != null) {
                                            if (phoneContact.photoId >= 0) {
                                                photoId = phoneContact.photoId;
                                                contactId = phoneContact.contactId;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        MktLog.i("RC[Contact]", "BindContactCommand, name : " + name + " photoId : " + photoId);
                        bindedContact = name;
                    }
                } catch (Throwable t) {
                    MktLog.e("RC[Contact]", "BindContactCommand: error", t);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isCancelled() && listener != null) {
                listener.onFinished(callId);
            }
        }
    }

    /**
     * Returns "" rather than null for an empty number, a failed binding or a binding without a
     * contact. Unlike the task, it uses bindContactByNumber and does not check isValid.
     */
    private String getDisplayNameByNumber(final Context context, String number) {
        String result = "";
        if (!TextUtils.isEmpty(number)) {

            final Cont.Acts.ContactBinding cb = Cont.Acts.bindContactByNumber(context, CurrentUserSettings.getSettings(context).getCurrentMailboxId(), number);
            if (cb != null) {
                if (cb.hasContact) {
                    result = cb.displayName;
                }
            }
        }
        return result;
    }

    /**
     * Picks the first usable name in this order: blank for anonymous, bound contact, address-book
     * name or call name, toName, the invite's From name, extension name. For example, a call name
     * "Anonymous Caller" returns "" even when a contact is bound.
     */
    public String getFromName(CallInfo callInfo, SipMessageInput inviteMessage, String toNumber, String toName) {

        String companyContactName = "";
        // Matched case-insensitively anywhere in the name.
        if (callInfo.name() != null && callInfo.name().toLowerCase().contains("anonymous")) {
            companyContactName = "";
        } else if (this.bindedContact != null && !callInfo.isUnknown(this.bindedContact)) {
            companyContactName = this.bindedContact;
        } else if (!callInfo.isUnknown(callInfo.name())) {
            String tempName = getDisplayNameByNumber(IxleVanApp.getContextRC(), callInfo.from());
            companyContactName = !TextUtils.isEmpty(tempName) ? tempName : callInfo.name();
        } else if (!callInfo.isUnknown(toName)) {
            companyContactName = toName;
        } else if (inviteMessage != null && inviteMessage.getBody() != null && !TextUtils.isEmpty(inviteMessage.getBody().getFromName())) {
            companyContactName = inviteMessage.getBody().getFromName();
        } else {
            // toNumber is used only when the call info carries no to number. The extension lookup
            // uses the from number for incoming calls and the to number otherwise.
            String to = callInfo.to() != null ? callInfo.to() : toNumber;
            companyContactName = PhoneNumberHelper.getExtensionNameByPhoneNumber(callInfo.isIncoming() ? callInfo.from() : to);
            // With no extension name, this falls back to the contact name for the from number,
            // then to callInfo.name() as it is.
            if (TextUtils.isEmpty(companyContactName)) {
                String tempName = getDisplayNameByNumber(IxleVanApp.getContextRC(), callInfo.from());
                companyContactName = !TextUtils.isEmpty(tempName) ? tempName : callInfo.name();
            }
        }

        return companyContactName;
    }
}
