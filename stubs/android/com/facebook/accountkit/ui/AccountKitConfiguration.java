// Stand-in for Facebook Account Kit (phone sign-in service): the sign-in screen's settings.
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitConfiguration implements Parcelable {
    final int themeId;
    final String initialAuthState;
    final String defaultCountryCode;

    AccountKitConfiguration(int themeId, String initialAuthState, String defaultCountryCode) {
        this.themeId = themeId;
        this.initialAuthState = initialAuthState;
        this.defaultCountryCode = defaultCountryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(themeId);
        out.writeString(initialAuthState);
        out.writeString(defaultCountryCode);
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            return new AccountKitConfiguration(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };

    public static class AccountKitConfigurationBuilder {
        private UIManager uiManager;
        private String initialAuthState;
        private String defaultCountryCode;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        }

        public AccountKitConfigurationBuilder setUIManager(UIManager uiManager) {
            this.uiManager = uiManager;
            return this;
        }

        public AccountKitConfigurationBuilder setInitialAuthState(String initialAuthState) {
            this.initialAuthState = initialAuthState;
            return this;
        }

        /** The phone and SMS reading options of the real service do nothing here. */
        public AccountKitConfigurationBuilder setReadPhoneStateEnabled(boolean enabled) {
            return this;
        }

        public AccountKitConfigurationBuilder setReceiveSMS(boolean enabled) {
            return this;
        }

        public AccountKitConfigurationBuilder setFacebookNotificationsEnabled(boolean enabled) {
            return this;
        }

        public AccountKitConfigurationBuilder setDefaultCountryCode(String countryCode) {
            this.defaultCountryCode = countryCode;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(uiManager == null ? 0 : uiManager.getThemeId(), initialAuthState, defaultCountryCode);
        }
    }
}
