/*
 * Plays a decoded animation by loading each frame as its own Glide request and handing it over on
 * a handler thread. The request side and the handler side share three pieces of state: the shown
 * target in current, the one-load-at-a-time flag isLoadPending, and the isCleared flag. start()
 * must be called before any frame loads. The handler pairs message 1, which makes a frame current,
 * with message 2, which releases an old target. clear() both stops the chain and drops the shown
 * bitmap.
 */
package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Shows decoded frames one after another: each loaded frame is posted to a handler at its due
 * time, becomes current, and only then is the next load started.
 */
class GifFrameLoader {
    private final FrameCallback callback;
    private final GifDecoder gifDecoder;
    /**
     * When a handler is passed in, FrameLoaderCallback is not attached, so that handler's own code
     * decides what messages 1 and 2 do.
     */
    private final Handler handler;
    /**
     * Target of the frame now on show; onFrameReady replaces it, and message 2 or clear() releases
     * it.
     */
    private DelayTarget current;
    private boolean isRunning;
    /**
     * Set by loadNextFrame() and reset only in the non-cleared branch of onFrameReady().
     */
    private boolean isLoadPending;
    private boolean isCleared;
    /**
     * The same builder serves every frame; each load only adds a fresh FrameSignature before
     * into().
     */
    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder;

    GifFrameLoader(FrameCallback listener, GifDecoder decoder, Handler handler, GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        this.isRunning = false;
        this.isLoadPending = false;
        Handler h = handler;
        // With no handler supplied, frames are delivered on the main looper through
        // FrameLoaderCallback, so onFrameReady(target) and the swap of the current frame run there.
        if(handler == null) {
            h = new Handler(Looper.getMainLooper(), new GifFrameLoader.FrameLoaderCallback());
        }

        this.callback = listener;
        this.gifDecoder = decoder;
        this.handler = h;
        this.requestBuilder = requestBuilder;
    }

    public GifFrameLoader(Context context, FrameCallback listener, GifDecoder decoder, int width, int height) {
        // Builds the per-frame request from this context's Glide bitmap pool and a fixed output
        // size, and always delivers frames on the main looper.
        this(listener, decoder, null, getRequestBuilder(context, decoder, width, height, Glide.get(context).getBitmapPool()));
    }

    /**
     * Null is rejected before the builder is touched, so a failed call leaves the earlier
     * transformation in place.
     */
    public void setFrameTransformation(Transformation<Bitmap> frameTransformation) {
        if(frameTransformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Only loads started after this call use the new transformation; a load already
            // running keeps the builder it began with.
            this.requestBuilder = this.requestBuilder.transform(new Transformation[]{frameTransformation});
        }
    }

    public void start() {
        // A second start() while running does nothing, so there is never a second load chain.
        if(!this.isRunning) {
            this.isRunning = true;
            // Clearing isCleared lets frames be accepted again after clear(), which sets it.
            this.isCleared = false;
            this.loadNextFrame();
        }

    }

    /**
     * A load already in flight still finishes and becomes current; only the load after it is
     * skipped, because loadNextFrame() checks isRunning.
     */
    public void stop() {
        this.isRunning = false;
    }

    public void clear() {
        this.stop();
        if(this.current != null) {
            // Clears the request behind the shown frame, after which getCurrentFrame() returns
            // null.
            Glide.clear(this.current);
            this.current = null;
        }

        // Set last so that a frame still loading is passed on for release when it arrives instead
        // of being shown.
        this.isCleared = true;
    }

    public Bitmap getCurrentFrame() {
        // Null before the first frame arrives and after clear().
        return this.current != null?this.current.getResource():null;
    }

    private void loadNextFrame() {
        // isLoadPending marks a load in flight, so at most one frame is loading at a time.
        if(this.isRunning && !this.isLoadPending) {
            this.isLoadPending = true;
            // getNextDelay() is read before advance() and getCurrentFrameIndex() after it, so this
            // call order decides which values go together. Example: uptime 10000 ms and
            // getNextDelay() of 100 give a target time of 10100.
            long targetTime = SystemClock.uptimeMillis() + this.gifDecoder.getNextDelay();
            this.gifDecoder.advance();
            // The index is read after advance(), and it is the value FrameCallback later receives
            // for this frame.
            GifFrameLoader.DelayTarget target = new GifFrameLoader.DelayTarget(this.handler, this.gifDecoder.getCurrentFrameIndex(), targetTime);
            // A new FrameSignature per load compares equal to no earlier one, since equality is by a
            // random UUID.
            this.requestBuilder.signature(new GifFrameLoader.FrameSignature()).into(target);
        }
    }

    void onFrameReady(GifFrameLoader.DelayTarget target) {
        // After clear() an arriving frame is passed on in a message 2 and never becomes current.
        if(this.isCleared) {
            this.handler.obtainMessage(2, target).sendToTarget();
        } else {
            GifFrameLoader.DelayTarget previous = this.current;
            this.current = target;
            // The listener runs after current is replaced, so getCurrentFrame() inside the callback
            // already returns this frame.
            this.callback.onFrameReady(target.index);
            if(previous != null) {
                // The frame it replaced is passed on only once the new one is current.
                this.handler.obtainMessage(2, previous).sendToTarget();
            }

            // isLoadPending must be cleared first, or loadNextFrame() would return without
            // starting the next load.
            this.isLoadPending = false;
            this.loadNextFrame();
        }
    }

    /**
     * Uses the decoder itself as the model, supplied by GifFrameModelLoader and turned into a
     * Bitmap by GifFrameResourceDecoder with the pool. NullEncoder writes no source data, and both
     * caches are skipped, so every frame is decoded anew at width by height.
     */
    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> getRequestBuilder(Context context, GifDecoder decoder, int width, int height, BitmapPool bitmapPool) {
        GifFrameResourceDecoder transformation = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader model = new GifFrameModelLoader();
        Encoder<GifDecoder> frameResourceDecoder = NullEncoder.get();
        return Glide.with(context).using(model, GifDecoder.class).load(decoder).as(Bitmap.class).sourceEncoder(frameResourceDecoder).decoder(transformation).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height);
    }

    // message 1: a frame is due for display; message 2: release a frame target
    private class FrameLoaderCallback implements Handler.Callback {
        private FrameLoaderCallback() {
        }

        @Override
        public boolean handleMessage(Message message) {
            // Returns true only for message 1. Message 2 clears its target and still returns
            // false, so the Handler's own handleMessage runs as well.
            if(message.what == 1) {
                GifFrameLoader.DelayTarget target = (GifFrameLoader.DelayTarget)message.obj;
                GifFrameLoader.this.onFrameReady(target);
                return true;
            } else {
                if(message.what == 2) {
                    Glide.clear((GifFrameLoader.DelayTarget)message.obj);
                }

                return false;
            }
        }
    }

    /**
     * Receives the index of the frame that has just become current.
     */
    public interface FrameCallback {
        void onFrameReady(int frameIndex);
    }

    /**
     * Identifies one frame load. The public constructor draws a random UUID so that every load
     * differs, and the package-private one takes a given UUID.
     */
    static class FrameSignature implements Key {
        private final UUID uuid;

        public FrameSignature() {
            this(UUID.randomUUID());
        }

        FrameSignature(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            // Two keys are equal only when their UUIDs are equal.
            if(o instanceof GifFrameLoader.FrameSignature) {
                GifFrameLoader.FrameSignature other = (GifFrameLoader.FrameSignature)o;
                return other.uuid.equals(this.uuid);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.uuid.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Carries one frame's decoder index, its due uptime and, once loaded, its bitmap. The target
     * sends itself as message 1, so the handler side receives all three together.
     */
    static class DelayTarget extends SimpleTarget<Bitmap> {
        private final Handler handler;
        private final int index;
        private final long targetTime;
        /**
         * Null until onResourceReady() stores the loaded bitmap.
         */
        private Bitmap resource;

        public DelayTarget(Handler handler, int index, long targetTime) {
            this.handler = handler;
            this.index = index;
            this.targetTime = targetTime;
        }

        public Bitmap getResource() {
            return this.resource;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            // The bitmap is stored before the message goes out, so getResource() on the target
            // returns it once the frame is handled.
            this.resource = resource;
            Message msg = this.handler.obtainMessage(1, this);
            // Target times come from SystemClock.uptimeMillis, the same clock this call uses; a
            // time already past is delivered as soon as possible.
            this.handler.sendMessageAtTime(msg, this.targetTime);
        }
    }
}
