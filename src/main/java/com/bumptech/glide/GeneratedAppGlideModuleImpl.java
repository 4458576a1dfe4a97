/*
 * Connects Glide's setup to the app: every configuration call Glide makes is passed to one
 * BaseGlideModule, and the factory it hands back makes each request manager a GlideRequests. The
 * delegate is created with this object, so options, registrations and the manifest-parsing choice
 * always come from the same instance.
 */
package com.bumptech.glide;

import android.content.Context;

import com.calteria.roast.common.glide.BaseGlideModule;
import com.calteria.roast.common.glide.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for the app's {@link BaseGlideModule}: Glide
 * finds this class by name, applies the app's options and hands out {@link GlideRequests}.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final BaseGlideModule appGlideModule = new BaseGlideModule();

  GeneratedAppGlideModuleImpl(Context context) {
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set leaves out no library module.
    return Collections.emptySet();
  }

  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // A new factory on each call is harmless, since the factory keeps no state.
    return new GeneratedRequestManagerFactory();
  }
}
