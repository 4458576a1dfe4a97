// Stand-in for Google Mobile Ads (ad service, not rebuilt here): the banner sizes the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int heightDp;

    public AdSize(int width, int heightDp) {
        this.width = width;
        this.heightDp = heightDp;
    }
}
