/*
 * Static helpers that return Glide's singleton, or cast the request manager Glide picks for a
 * context, activity or fragment to GlideRequests; if Glide returns a manager of any other class,
 * the cast throws ClassCastException.
 */
package com.calteria.roast.common.glide;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Static entry points that hand out the app's own request manager type.
 */
public final class GlideApp {
  public static Glide getGlide(Context context) {
    return Glide.get(context);
  }

  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  public static GlideRequests with(androidx.fragment.app.FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }
}
