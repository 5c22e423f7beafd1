/*
 * Wraps an account's name and type for comparing accounts and building a label to show for one.
 * The static helpers compare a name and type pair against the name and note fields of a TimerItem.
 * The comparison returns false whenever any of the four strings is null. displayName adds a suffix
 * for the app's own account type or for Google accounts.
 */
package com.selnevik.egoTimer.UI;

import android.accounts.Account;
import android.content.Context;

import com.selnevik.egoTimerLight.R;

import java.util.List;

public class AccountIdentity {
    public Account account;
    public String name;
    public String type;

    public AccountIdentity(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * A null account yields empty name and type, so the static comparisons get empty strings here
     * rather than null.
     */
    public AccountIdentity(Account a) {
        this.account = a;
        if (a != null) {
            name = a.name;
            type = a.type;
        } else {
            name = "";
            type = "";
        }
    }

    public static boolean matchesAccount(AccountIdentity a, TimerItem t) {
        // The identity's type is compared with the item's note field, not with a type field.
        return sameAccount(a.name, t.name, a.type, t.note);

    }

    /**
     * A null in any argument gives false, so two identities with null fields never count as the
     * same account.
     */
    public static boolean sameAccount(String accountName1, String accountName2,
            String accountType1, String accountType2) {
        if (accountName1 == null || accountName2 == null || accountType1 == null
                || accountType2 == null) {
            return false;

        }

        return accountName1.equals(accountName2) && accountType1.equals(accountType2);
    }

    public static boolean containsAccount(List<AccountIdentity> list, TimerItem account) {
        // Linear scan that stops at the first entry whose name and type match the item's name and
        // note.
        for (AccountIdentity a : list) {
            if (sameAccount(account.name, a.name, account.note, a.type)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Example: a name of "me" with the Google type gives "me (Google)". Any other type returns the
     * bare name.
     */
    public String displayName(Context ctx) {
        String s = name;
        if (isLocalAccount()) {
            s += " (" + ctx.getString(R.string.account_name) + ")";
        } else if (isGoogleAccount()) {
            s += " (Google)";
        }

        return s;
    }

    public boolean isGoogleAccount() {
        return type != null && type.equals("com.google");
    }

    public boolean isLocalAccount() {
        return type != null && type.equals("com.selnevik.egoTimer.account");
    }
}
