/*
 * Extends Glide's RequestOptions so that option chains stay typed as this final class. Typed
 * overrides call the library method and cast its result back. The short-named methods forward to
 * those overrides and return the result as BaseRequestOptions. GlideRequests.setRequestOptions
 * wraps any plain RequestOptions in a new instance through apply, so the default options that
 * manager stores are of this type.
 */
package com.calteria.roast.common.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
  /**
   * Forwards to the typed sizeMultiplier override and widens the result to BaseRequestOptions.
   */
  public BaseRequestOptions a(float sizeMultiplier) {
    return sizeMultiplier(sizeMultiplier);
  }

  public BaseRequestOptions a(boolean skip) {
    return skipMemoryCache(skip);
  }

  public BaseRequestOptions a(DiskCacheStrategy diskCacheStrategy) {
    return diskCacheStrategy(diskCacheStrategy);
  }

  public BaseRequestOptions a(Priority priority) {
    return priority(priority);
  }

  /**
   * Sets the placeholder here; b(int) sets the error drawable instead, with the same parameters
   * and a different effect.
   */
  public BaseRequestOptions a(int resourceId) {
    return placeholder(resourceId);
  }

  public BaseRequestOptions b(int resourceId) {
    return error(resourceId);
  }

  public BaseRequestOptions b(boolean flag) {
    return onlyRetrieveFromCache(flag);
  }

  public BaseRequestOptions b(int width, int height) {
    return override(width, height);
  }

  public BaseRequestOptions c(int value) {
    return timeout(value);
  }

  public BaseRequestOptions a(Key key) {
    return signature(key);
  }

  /**
   * Returns copy(); the clone() override below does the same, typed as this class.
   */
  public BaseRequestOptions b() {
    return copy();
  }

  @Override
  public GlideRequestOptions clone() {
    return copy();
  }

  /**
   * Raw Option and Object types: on this path the compiler does not check the link between option
   * and value type that the typed set(Option<Y>, Y) keeps.
   */
  public BaseRequestOptions a(Option option, Object value) {
    return set(option, value);
  }

  public BaseRequestOptions a(Class decodeClass) {
    return decodeType(decodeClass);
  }

  public BaseRequestOptions a(DownsampleStrategy strategy) {
    return downsample(strategy);
  }

  public BaseRequestOptions e() {
    return centerCrop();
  }

  public BaseRequestOptions f() {
    return fitCenter();
  }

  public BaseRequestOptions g() {
    return centerInside();
  }

  public BaseRequestOptions a(Transformation transformation) {
    return transform(transformation);
  }

  public BaseRequestOptions b(BaseRequestOptions other) {
    return apply(other);
  }

  /**
   * h() and i() appear only here, not on the builder; they forward to circle crop and optional
   * center crop.
   */
  public BaseRequestOptions h() {
    return circleCrop();
  }

  public BaseRequestOptions i() {
    return optionalCenterCrop();
  }

  public
  GlideRequestOptions centerCrop() {
    // Every typed override below calls the library method and casts the result to this class, so a
    // chain such as centerCrop().placeholder(...) keeps returning GlideRequestOptions.
    return (GlideRequestOptions) super.centerCrop();
  }

  public
  GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.fitCenter();
  }

  public
  GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.centerInside();
  }

  public
  GlideRequestOptions sizeMultiplier(float arg1) {
    return (GlideRequestOptions) super.sizeMultiplier(arg1);
  }

  public
  GlideRequestOptions skipMemoryCache(boolean arg1) {
    return (GlideRequestOptions) super.skipMemoryCache(arg1);
  }

  public
  GlideRequestOptions diskCacheStrategy(DiskCacheStrategy arg1) {
    return (GlideRequestOptions) super.diskCacheStrategy(arg1);
  }

  public
  GlideRequestOptions priority(Priority arg1) {
    return (GlideRequestOptions) super.priority(arg1);
  }

  public
  GlideRequestOptions placeholder(int arg1) {
    return (GlideRequestOptions) super.placeholder(arg1);
  }

  public
  GlideRequestOptions error(int arg1) {
    return (GlideRequestOptions) super.error(arg1);
  }

  public
  GlideRequestOptions onlyRetrieveFromCache(boolean arg1) {
    return (GlideRequestOptions) super.onlyRetrieveFromCache(arg1);
  }

  public
  GlideRequestOptions override(int arg1, int arg2) {
    return (GlideRequestOptions) super.override(arg1, arg2);
  }

  public
  GlideRequestOptions timeout(int arg1) {
    return (GlideRequestOptions) super.timeout(arg1);
  }

  public
  GlideRequestOptions signature(Key arg1) {
    return (GlideRequestOptions) super.signature(arg1);
  }

  /**
   * The cast holds because cloning keeps the runtime class of this options object.
   */
  public
  GlideRequestOptions copy() {
    return (GlideRequestOptions) super.clone();
  }

  public <Y> GlideRequestOptions set(
      Option<Y> arg1, Y arg2) {
    return (GlideRequestOptions) super.set(arg1, arg2);
  }

  public
  GlideRequestOptions decodeType(Class<?> arg1) {
    // Named decodeType, but forwards to the library's decode.
    return (GlideRequestOptions) super.decode(arg1);
  }

  public
  GlideRequestOptions downsample(DownsampleStrategy arg1) {
    return (GlideRequestOptions) super.downsample(arg1);
  }

  public
  GlideRequestOptions transform(Transformation<Bitmap> arg1) {
    return (GlideRequestOptions) super.transform(arg1);
  }

  /**
   * apply merges the given options into this one; GlideRequests.setRequestOptions uses it on a
   * fresh instance to copy plain options over.
   */
  public
  GlideRequestOptions apply(BaseRequestOptions<?> arg1) {
    return (GlideRequestOptions) super.apply(arg1);
  }

  public
  GlideRequestOptions circleCrop() {
    return (GlideRequestOptions) super.circleCrop();
  }

  public
  GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.optionalCenterCrop();
  }
}
