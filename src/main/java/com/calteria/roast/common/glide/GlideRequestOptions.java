package com.calteria.roast.common.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.f;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
  /**
   * Each short-named override forwards to the typed method below. That method calls the superclass
   * version through super, so changing super to this would recurse endlessly.
   */
  @Override
  public BaseRequestOptions a(float sizeMultiplier) {
    return sizeMultiplier(sizeMultiplier);
  }

  @Override
  public BaseRequestOptions a(boolean skip) {
    return skipMemoryCache(skip);
  }

  @Override
  public BaseRequestOptions a(DiskCacheStrategy diskCacheStrategy) {
    return diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public BaseRequestOptions a(Priority priority) {
    return priority(priority);
  }

  @Override
  public BaseRequestOptions a(int resourceId) {
    return placeholder(resourceId);
  }

  @Override
  public BaseRequestOptions b(int resourceId) {
    return error(resourceId);
  }

  /**
   * Overloads differ only by parameter type: a(boolean) is skipMemoryCache and a(int) is
   * placeholder, so the argument's type picks which option is set.
   */
  @Override
  public BaseRequestOptions b(boolean flag) {
    return onlyRetrieveFromCache(flag);
  }

  @Override
  public BaseRequestOptions b(int width, int height) {
    return override(width, height);
  }

  @Override
  public BaseRequestOptions c(int value) {
    return timeout(value);
  }

  @Override
  public BaseRequestOptions a(f key) {
    return signature(key);
  }

  @Override
  public BaseRequestOptions b() {
    return copy();
  }

  /**
   * Clone goes through copy, so it never throws CloneNotSupportedException.
   */
  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public BaseRequestOptions a(Option option, Object value) {
    return set(option, value);
  }

  @Override
  public BaseRequestOptions a(Class decodeClass) {
    return decodeType(decodeClass);
  }

  @Override
  public BaseRequestOptions a(DownsampleStrategy strategy) {
    return downsample(strategy);
  }

  @Override
  public BaseRequestOptions e() {
    return centerCrop();
  }

  @Override
  public BaseRequestOptions f() {
    return fitCenter();
  }

  @Override
  public BaseRequestOptions g() {
    return centerInside();
  }

  @Override
  public BaseRequestOptions a(Transformation transformation) {
    return transform(transformation);
  }

  @Override
  public BaseRequestOptions b(BaseRequestOptions other) {
    return apply(other);
  }

  @Override
  public BaseRequestOptions h() {
    return circleCrop();
  }

  @Override
  public BaseRequestOptions i() {
    return optionalCenterCrop();
  }

  /**
   * Every typed method casts what the superclass returns. The cast succeeds only while that result
   * is an instance of this class; otherwise it throws ClassCastException.
   */
  public
  GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.e();
  }

  public
  GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.f();
  }

  public
  GlideRequestOptions centerInside() {
    return (GlideRequestOptions) super.g();
  }

  public
  GlideRequestOptions sizeMultiplier(float arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions skipMemoryCache(boolean arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions diskCacheStrategy(DiskCacheStrategy arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions priority(Priority arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions placeholder(int arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions error(int arg1) {
    return (GlideRequestOptions) super.b(arg1);
  }

  public
  GlideRequestOptions onlyRetrieveFromCache(boolean arg1) {
    return (GlideRequestOptions) super.b(arg1);
  }

  /**
   * Width and height reach the inherited two-int call in that order.
   */
  public
  GlideRequestOptions override(int arg1, int arg2) {
    return (GlideRequestOptions) super.b(arg1, arg2);
  }

  public
  GlideRequestOptions timeout(int arg1) {
    return (GlideRequestOptions) super.c(arg1);
  }

  public
  GlideRequestOptions signature(f arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions copy() {
    return (GlideRequestOptions) super.b();
  }

  /**
   * The type parameter ties the value to the option's type at compile time. The raw override above
   * drops that check.
   */
  public <Y> GlideRequestOptions set(
      Option<Y> arg1, Y arg2) {
    return (GlideRequestOptions) super.a(arg1, arg2);
  }

  public
  GlideRequestOptions decodeType(Class<?> arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions downsample(DownsampleStrategy arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  /**
   * This typed entry accepts only Bitmap transformations. The raw override above passes any
   * Transformation.
   */
  public
  GlideRequestOptions transform(Transformation<Bitmap> arg1) {
    return (GlideRequestOptions) super.a(arg1);
  }

  public
  GlideRequestOptions apply(BaseRequestOptions<?> arg1) {
    return (GlideRequestOptions) super.b(arg1);
  }

  public
  GlideRequestOptions circleCrop() {
    return (GlideRequestOptions) super.h();
  }

  public
  GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.i();
  }
}
