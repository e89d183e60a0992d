/*
 * Holds an account, a mailbox id (passed in as extension) and a filter type. toString renders them
 * as "/restapi/v1.0/account/{account}/extension/{id}/{type}", and toSubscriptionFilter parses that
 * shape back by walking the path from its end. In equals, "~" as the account or mailbox id on
 * either side matches any value, while the filter type must match exactly.
 */
package com.ixlevan.android.notifications;

public class SubscriptionFilter {
    private String mAccount;
    private String mMailboxId;
    private String mFilterType;

    public SubscriptionFilter(String account, String extension, String filterType) {
        mAccount = account;
        mMailboxId = extension;
        mFilterType = filterType;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getMailboxId() {
        return mMailboxId;
    }

    public String getFilterType() {
        return mFilterType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAccount == null) ? 0 : mAccount.hashCode());
        result = prime * result + ((mFilterType == null) ? 0 : mFilterType.hashCode());
        result = prime * result + ((mMailboxId == null) ? 0 : mMailboxId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object s) {
        boolean result = false;
        if ((s != null) && (s instanceof SubscriptionFilter)) {
            SubscriptionFilter f = (SubscriptionFilter) s;
            // Example: ("~", "7", "x") equals ("12", "7", "x") and ("12", "~", "x"), but not
            // ("12", "8", "x") or ("~", "7", "y").
            if (((mAccount.equals("~")) || (f.getAccount().equals("~"))
                    || (mAccount.equals(f.getAccount())))
                    && ((mMailboxId.equals("~")) || (f.getMailboxId().equals("~"))
                    || (mMailboxId.equals(f.getMailboxId())))
                    && (mFilterType.equals(f.getFilterType()))) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return (String
                .format("/restapi/v1.0/account/%s/extension/%s/%s", mAccount, mMailboxId,
                        mFilterType));
    }

    /**
     * Reads segments from the end: the type, the id, the literal "extension" (case-insensitive),
     * the account, then the literal "account". Anything earlier is ignored.
     * "/restapi/v1.0/account/12/extension/7/x" splits into ["", "restapi", "v1.0", "account",
     * "12", "extension", "7", "x"] and yields account 12, id 7, type x. Null input or any missing
     * or mismatched segment returns null.
     */
    public static SubscriptionFilter toSubscriptionFilter(String str) {
        SubscriptionFilter result = null;
        if (str != null) {
            String[] parts = str.split("/");
            if (parts != null) {
                int index = parts.length - 1;
                if (index > 0) {
                    // type
                    String type = parts[index];
                    // mailbox id
                    if (index - 1 > 0) {
                        String extensionId = parts[index - 1];
                        index = index - 1;
                        if (index - 1 > 0) {
                            if ((parts[index - 1] != null) && (parts[index - 1].equalsIgnoreCase("extension"))) {
                                index = index - 1;
                                // account id
                                if (index - 1 > 0) {
                                    String account = parts[index - 1];
                                    index = index - 1;
                                    // The "account" segment may not be element 0 of the split.
                                    // "account/12/extension/7/x" therefore returns null, while the
                                    // same path with a leading slash parses.
                                    if (index - 1 > 0) {
                                        if ((parts[index - 1] != null) && (parts[index - 1].equalsIgnoreCase("account"))) {
                                            result = new SubscriptionFilter(account, extensionId, type);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return (result);
    }
}
