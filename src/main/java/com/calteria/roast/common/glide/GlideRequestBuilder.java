/*
 * Extends Glide's RequestBuilder so that chained option and load calls stay typed as this
 * subclass. Each typed override calls the library method and casts the result back. The
 * short-named methods forward to those typed overrides and hand the result out under the wider
 * BaseRequestOptions or RequestBuilder type. Copies come from super.clone(), which both copy() and
 * clone() reach. GlideRequests.asType creates instances through the package-private constructor.
 */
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
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder whose chained calls keep returning this type.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Forwards to the typed sizeMultiplier override; the caller gets that result, typed only as
   * BaseRequestOptions.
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
   * a(int) sets the placeholder and b(int) below sets the error drawable; both take the same
   * parameter list and differ only by name, so swapping them changes which resource is used.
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

  /**
   * The two sizes go to override(width, height) in that order.
   */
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
   * b() and a() below both return copy(); only their declared return types differ.
   */
  public BaseRequestOptions b() {
    return copy();
  }

  /**
   * Narrows Object's clone to this subclass and reuses copy(), so clone() and copy() produce the
   * same kind of duplicate.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return copy();
  }

  public BaseRequestOptions a(Option option, Object value) {
    return set(option, value);
  }

  /**
   * Forwards to decodeType, which calls the library's decode.
   */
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

  /**
   * b(BaseRequestOptions) and a(BaseRequestOptions) below both call apply; only their declared
   * return types differ.
   */
  public BaseRequestOptions b(BaseRequestOptions other) {
    return apply(other);
  }

  public RequestBuilder a() {
    return copy();
  }

  /**
   * The three load forwarders rely on Java overload resolution: a(Uri), a(String) and a(Object)
   * each pick the load overload that matches their parameter's static type, so a String passed as
   * an Object goes to load(Object).
   */
  public RequestBuilder a(Uri uri) {
    return load(uri);
  }

  public RequestBuilder a(BaseRequestOptions options) {
    return apply(options);
  }

  public RequestBuilder a(RequestListener listener) {
    return listener(listener);
  }

  public RequestBuilder a(TransitionOptions options) {
    return transition(options);
  }

  public RequestBuilder a(Object model) {
    return load(model);
  }

  public RequestBuilder a(String string) {
    return load(string);
  }

  /**
   * Package-private: GlideRequests.asType passes its Glide, itself, the resource class and its
   * context here.
   */
  GlideRequestBuilder(Glide glide, com.bumptech.glide.RequestManager requestManager, Class transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Cloning keeps the runtime class, so the cast of the copy to this subclass holds.
   */
  public
  GlideRequestBuilder<TranscodeType> copy() {
    return (GlideRequestBuilder<TranscodeType>) super.clone();
  }

  public
  GlideRequestBuilder<TranscodeType> listener(
      RequestListener<TranscodeType> arg1) {
    // Each override below has the same shape: it calls the library method, then casts the result
    // to this subclass so that further chained calls reach these overrides rather than the base
    // versions.
    return (GlideRequestBuilder<TranscodeType>) super.listener(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> load(
      java.lang.Object arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.load(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> load(
      java.lang.String arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.load(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> load(
      android.net.Uri arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.load(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> signature(
      Key arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.signature(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> sizeMultiplier(float arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> diskCacheStrategy(
      DiskCacheStrategy arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> priority(Priority arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.priority(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> placeholder(
      int arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.placeholder(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> error(int arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.error(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> override(int arg1, int arg2) {
    return (GlideRequestBuilder<TranscodeType>) super.override(arg1, arg2);
  }

  public
  GlideRequestBuilder<TranscodeType> timeout(int arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.timeout(arg1);
  }

  /**
   * The type variable Y ties the value to the option's type; the raw a(Option, Object) forwarder
   * reaches this method without the compiler checking that link.
   */
  public <Y> GlideRequestBuilder<TranscodeType> set(
      Option<Y> arg1, Y arg2) {
    return (GlideRequestBuilder<TranscodeType>) super.set(arg1, arg2);
  }

  public
  GlideRequestBuilder<TranscodeType> decodeType(Class<?> arg1) {
    // Named decodeType here, but calls the library's decode.
    return (GlideRequestBuilder<TranscodeType>) super.decode(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.downsample(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> centerCrop() {
    return (GlideRequestBuilder<TranscodeType>) super.centerCrop();
  }

  public
  GlideRequestBuilder<TranscodeType> fitCenter() {
    return (GlideRequestBuilder<TranscodeType>) super.fitCenter();
  }

  public
  GlideRequestBuilder<TranscodeType> centerInside() {
    return (GlideRequestBuilder<TranscodeType>) super.centerInside();
  }

  /**
   * Accepts only Bitmap transformations; the raw a(Transformation) forwarder passes any
   * Transformation through an unchecked conversion.
   */
  public
  GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.transform(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.apply(arg1);
  }

  public
  GlideRequestBuilder<TranscodeType> transition(
      TransitionOptions<?, ? super TranscodeType> arg1) {
    return (GlideRequestBuilder<TranscodeType>) super.transition(arg1);
  }
}
