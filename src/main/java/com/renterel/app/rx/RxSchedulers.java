/*
 * Helper that moves blocking work off the main thread while its results still arrive on it.
 */
package com.renterel.app.rx;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxSchedulers {

    /**
     * The work runs on the io scheduler and its results arrive on the main thread.
     */
    public static <T> Observable<T> applySchedulers(Observable.OnSubscribe<T> onSubscribe) {
        // Created lazily: nothing runs until subscribe, and every subscription runs onSubscribe
        // again.
        return Observable.create(onSubscribe)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
