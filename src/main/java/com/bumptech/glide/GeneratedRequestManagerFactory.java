/*
 * Gives Glide's request-manager retriever a factory whose every manager is a GlideRequests, built
 * from the same Glide instance, lifecycle, tree node and context that Glide passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.calteria.roast.common.glide.GlideRequests;

/**
 * Makes Glide's request managers the app's {@link GlideRequests}, as the generated factory would.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
