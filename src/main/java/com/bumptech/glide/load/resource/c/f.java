package com.bumptech.glide.load.resource.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.g_2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Shows decoded frames one after another: each loaded frame is posted to a handler at its due
 * time, becomes current, and only then is the next load started.
 */
class f {
    private final b_2 a;
    private final com.bumptech.glide.b.a_2 b;
    private final Handler c;
    private a_2 g;
    private boolean d;
    private boolean e;
    private boolean h;
    private com.bumptech.glide.c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> f_3;

    f(b_2 listener, com.bumptech.glide.b.a_2 decoder, Handler handler, com.bumptech.glide.c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> requestBuilder) {
        this.d = false;
        this.e = false;
        Handler h = handler;
        // With no handler supplied, frames are delivered on the main looper through c_2, so
        // a(target) and the swap of the current frame run there.
        if(handler == null) {
            h = new Handler(Looper.getMainLooper(), new f.c_2());
        }

        this.a = listener;
        this.b = decoder;
        this.c = h;
        this.f_3 = requestBuilder;
    }

    public f(Context context, b_2 listener, com.bumptech.glide.b.a_2 decoder, int width, int height) {
        this(listener, decoder, null, a(context, decoder, width, height, g_2.a(context).a()));
    }

    /**
     * Null is rejected before the builder is touched, so a failed call leaves the earlier
     * transformation in place.
     */
    public void a(com.bumptech.glide.load.g<Bitmap> frameTransformation) {
        if(frameTransformation == null) {
            throw new NullPointerException("Transformation must not be null");
        } else {
            // Only loads started after this call use the new transformation; a load already
            // running keeps the builder it began with.
            this.f_3 = this.f_3.b(new com.bumptech.glide.load.g[]{frameTransformation});
        }
    }

    public void a() {
        if(!this.d) {
            this.d = true;
            // Clearing h lets frames be accepted again after c(), which sets it.
            this.h = false;
            this.e();
        }

    }

    /**
     * A load already in flight still finishes and becomes current; only the load after it is
     * skipped, because e() checks d.
     */
    public void b() {
        this.d = false;
    }

    public void c() {
        this.b();
        if(this.g != null) {
            g_2.a(this.g);
            this.g = null;
        }

        // Set last so that a frame still loading is passed on for release when it arrives instead
        // of being shown.
        this.h = true;
    }

    public Bitmap d() {
        // Null before the first frame arrives and after c().
        return this.g != null?this.g.a():null;
    }

    private void e() {
        // e marks a load in flight, so at most one frame is loading at a time.
        if(this.d && !this.e) {
            this.e = true;
            // b() is read before a() and d() after it, so this call order decides which values go
            // together. Example: uptime 10000 ms and b() of 100 give a target time of 10100.
            long targetTime = SystemClock.uptimeMillis() + this.b.b();
            this.b.a();
            f.a_2 target = new f.a_2(this.c, this.b.d(), targetTime);
            // A new d_2 per load compares equal to no earlier one, since equality is by a random
            // UUID.
            this.f_3.b(new f.d_2()).a(target);
        }
    }

    void a(f.a_2 target) {
        // After c() an arriving frame is passed on in a message 2 and never becomes current.
        if(this.h) {
            this.c.obtainMessage(2, target).sendToTarget();
        } else {
            f.a_2 previous = this.g;
            this.g = target;
            // The listener runs after g is replaced, so d() inside the callback already returns
            // this frame.
            this.a.b(target.b);
            if(previous != null) {
                // The frame it replaced is passed on only once the new one is current.
                this.c.obtainMessage(2, previous).sendToTarget();
            }

            // e must be cleared first, or e() would return without starting the next load.
            this.e = false;
            this.e();
        }
    }

    private static com.bumptech.glide.c_2<com.bumptech.glide.b.a_2, com.bumptech.glide.b.a_2, Bitmap, Bitmap> a(Context context, com.bumptech.glide.b.a_2 decoder, int width, int height, com.bumptech.glide.load.b.a.c_2 bitmapPool) {
        h transformation = new h(bitmapPool);
        g model = new g();
        com.bumptech.glide.load.b_2 frameResourceDecoder = com.bumptech.glide.load.resource.a_2.b();
        return g_2.b(context).a(model, com.bumptech.glide.b.a_2.class).a(decoder).a(Bitmap.class).b(frameResourceDecoder).b(transformation).b(true).b(com.bumptech.glide.load.b.b_2.NONE).b(width, height);
    }

    // message 1: a frame is due for display; message 2: release a frame target
    private class c_2 implements Handler.Callback {
        private c_2() {
        }

        @Override
        public boolean handleMessage(Message message) {
            if(message.what == 1) {
                f.a_2 target = (f.a_2)message.obj;
                f.this.a(target);
                return true;
            } else {
                if(message.what == 2) {
                    g_2.a((f.a_2)message.obj);
                }

                return false;
            }
        }
    }

    /**
     * Receives the index of the frame that has just become current.
     */
    public interface b_2 {
        void b(int frameIndex);
    }

    static class d_2 implements com.bumptech.glide.load.c_2 {
        private final UUID a;

        public d_2() {
            this(UUID.randomUUID());
        }

        d_2(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public boolean equals(Object o) {
            // Two keys are equal only when their UUIDs are equal.
            if(o instanceof f.d_2) {
                f.d_2 other = (f.d_2)o;
                return other.a.equals(this.a);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.a.hashCode();
        }

        @Override
        public void a(MessageDigest messageDigest) throws UnsupportedEncodingException {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    static class a_2 extends com.bumptech.glide.g.b.g<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;
        private Bitmap d;

        public a_2(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        public Bitmap a() {
            return this.d;
        }

        @Override
        public void a(Bitmap resource, com.bumptech.glide.g.a.c_2<? super Bitmap> glideAnimation) {
            // The bitmap is stored before the message goes out, so a() on the target returns it
            // once the frame is handled.
            this.d = resource;
            Message msg = this.a.obtainMessage(1, this);
            // Target times come from SystemClock.uptimeMillis, the same clock this call uses; a
            // time already past is delivered as soon as possible.
            this.a.sendMessageAtTime(msg, this.c);
        }
    }
}
