// Stand-in for Facebook Account Kit (phone sign-in service): what its sign-in screen returns.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitLoginResult implements Parcelable {
    private final AccessToken accessToken;
    private final String finalAuthorizationState;
    private final AccountKitError.Type errorType;
    private final boolean cancelled;

    public AccountKitLoginResult(AccessToken accessToken, String finalAuthorizationState, AccountKitError.Type errorType, boolean cancelled) {
        this.accessToken = accessToken;
        this.finalAuthorizationState = finalAuthorizationState;
        this.errorType = errorType;
        this.cancelled = cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public String getFinalAuthorizationState() {
        return finalAuthorizationState;
    }

    public AccountKitError getError() {
        return errorType == null ? null : new AccountKitError(errorType);
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(accessToken, flags);
        out.writeString(finalAuthorizationState);
        out.writeString(errorType == null ? null : errorType.name());
        out.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            AccessToken token = in.readParcelable(AccessToken.class.getClassLoader());
            String state = in.readString();
            String error = in.readString();
            return new AccountKitLoginResult(token, state, error == null ? null : AccountKitError.Type.valueOf(error), in.readInt() == 1);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
