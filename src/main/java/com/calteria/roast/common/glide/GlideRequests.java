/*
 * Extends Glide's RequestManager so that the builders it creates are GlideRequestBuilders. The as
 * override routes resource-class requests to asType, which builds the builder directly from this
 * manager's glide and context fields. asBitmap, asDrawable and load call the base methods and cast
 * their results. setRequestOptions makes the stored default options a GlideRequestOptions.
 */
package com.calteria.roast.common.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Request manager that hands out {@link GlideRequestBuilder}s.
 */
public class GlideRequests extends RequestManager {
  /**
   * Any base-class path that builds through as(Class) lands in asType and so gets a
   * GlideRequestBuilder.
   */
  @Override
  public RequestBuilder as(Class resourceClass) {
    return asType(resourceClass);
  }

  public RequestBuilder f() {
    return asBitmap();
  }

  public RequestBuilder g() {
    return asDrawable();
  }

  public RequestBuilder a(String string) {
    return load(string);
  }

  public RequestBuilder a(Uri uri) {
    return load(uri);
  }

  public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                       Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  public GlideRequestBuilder<Bitmap> asBitmap() {
    return (GlideRequestBuilder<Bitmap>) super.asBitmap();
  }

  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder<Drawable>) super.asDrawable();
  }

  public <ResourceType> GlideRequestBuilder<ResourceType> asType(
      Class<ResourceType> resourceClass) {
    // Passes this manager itself as the owning request manager of the new builder.
    return new GlideRequestBuilder<>(glide, this, resourceClass, context);
  }

  public GlideRequestBuilder<Drawable> load(
      java.lang.String string) {
    return (GlideRequestBuilder<Drawable>) super.load(string);
  }

  public GlideRequestBuilder<Drawable> load(
      android.net.Uri uri) {
    return (GlideRequestBuilder<Drawable>) super.load(uri);
  }

  /**
   * Wraps default options that are not already {@link GlideRequestOptions}.
   */
  @Override
  protected
  void setRequestOptions(
      com.bumptech.glide.request.RequestOptions requestOptions) {
    if (requestOptions instanceof com.calteria.roast.common.glide.GlideRequestOptions) {
      super.setRequestOptions(requestOptions);
    } else {
      // A fresh GlideRequestOptions receives the given options through apply, so the stored object
      // is always of the subclass; the argument itself is not stored.
      super.setRequestOptions(new com.calteria.roast.common.glide.GlideRequestOptions().apply(requestOptions));
    }
  }
}
