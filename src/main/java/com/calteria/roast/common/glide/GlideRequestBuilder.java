package com.calteria.roast.common.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.f;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder whose chained calls keep returning this type.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {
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

  /**
   * a(int) sets the placeholder and b(int) sets the error resource. Passing an int to the wrong
   * letter silently sets the other one.
   */
  @Override
  public BaseRequestOptions a(int resourceId) {
    return placeholder(resourceId);
  }

  @Override
  public BaseRequestOptions b(int resourceId) {
    return error(resourceId);
  }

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
  public RequestBuilder a() {
    return copy();
  }

  @Override
  public RequestBuilder a(Uri uri) {
    return load(uri);
  }

  /**
   * a(BaseRequestOptions) and b(BaseRequestOptions) both end in apply, which calls super.a, so
   * both overloads share one path.
   */
  @Override
  public RequestBuilder a(BaseRequestOptions options) {
    return apply(options);
  }

  @Override
  public RequestBuilder a(RequestListener listener) {
    return listener(listener);
  }

  @Override
  public RequestBuilder a(TransitionOptions options) {
    return transition(options);
  }

  /**
   * Overload choice uses the argument's static type, so a String held in an Object variable goes
   * through a(Object), not a(String).
   */
  @Override
  public RequestBuilder a(Object model) {
    return load(model);
  }

  @Override
  public RequestBuilder a(String string) {
    return load(string);
  }

  /**
   * The constructor is package-private, so builders are created only inside this package, as
   * GlideRequests.asType does.
   */
  GlideRequestBuilder(Glide glide, com.bumptech.glide.RequestManager requestManager, Class transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Every typed method casts what the superclass returns. The cast succeeds only while that result
   * is an instance of this class; otherwise it throws ClassCastException.
   */
  public
  GlideRequestBuilder<TranscodeType> copy() {
    return (GlideRequestBuilder<TranscodeType>) super.a();
  }

  /**
   * The listener must be typed for TranscodeType; the raw override above skips that check.
   */
  public
  GlideRequestBuilder<TranscodeType> listener(
      RequestListener<TranscodeType> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> load(
      java.lang.Object arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> load(
      java.lang.String arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> load(
      android.net.Uri arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> signature(
      f arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> sizeMultiplier(float arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> diskCacheStrategy(
      DiskCacheStrategy arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> priority(Priority arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> placeholder(
      int arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> error(int arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.b(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.b(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> override(int arg1, int arg2) {
    return (GlideRequestBuilder<TranscodeType>) super.b(arg1, arg2);
  }

  public
  GlideRequestBuilder<TranscodeType> timeout(int arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.c(arg1);
  }

  public <Y> GlideRequestBuilder<TranscodeType> set(
      Option<Y> arg1, Y arg2) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1, arg2);
  }

  public
  GlideRequestBuilder<TranscodeType> decodeType(Class<?> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> centerCrop() {
    return (GlideRequestBuilder<TranscodeType>) super.e();
  }

  public
  GlideRequestBuilder<TranscodeType> fitCenter() {
    return (GlideRequestBuilder<TranscodeType>) super.f();
  }

  public
  GlideRequestBuilder<TranscodeType> centerInside() {
    return (GlideRequestBuilder<TranscodeType>) super.g();
  }

  public
  GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }

  /**
   * The transition must accept TranscodeType or one of its supertypes, matching what this request
   * produces.
   */
  public
  GlideRequestBuilder<TranscodeType> transition(
      TransitionOptions<?, ? super TranscodeType> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.a(arg1);
  }
}
