/*
 * Base subscriber for RxJava 1 streams whose callbacks do nothing except print errors, which are
 * not thrown onward.
 */
package com.renterel.app.rx;

import rx.Subscriber;

/**
 * A Subscriber that needs only the callbacks it overrides.
 */
public class SimpleSubscriber<T> extends Subscriber<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onNext(T t) {
    }
}
