/*
 * Sends usage reports to the log service. EventUploader builds each request from the service API
 * key and the stored device UUID, optionally with an extra string. The request runs on the IO
 * scheduler, and its callbacks arrive on the Android main thread.
 */
package com.renterel.app.util;

import com.renterel.app.common.AppContext;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.data.source.remote.model.LogStatus;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LogReporter {

    /**
     * 记录做表情的使用情况
     */
    public static void recordEvent(String event) {
    }

    public static void recordScreen(String screen) {
    }

    public static void recordAction(String action) {
    }

    public static class EventUploader {

        /**
         * Each call subscribes anew and sends its own request; calls are not merged.
         */
        public static void reportDefault() {
            // DeviceId creates and stores the UUID on first use, so a report sent before any other
            // call still carries an identifier.
            ServiceFactory
                    .getLogService()
                    .report(ServiceFactory.apiKey, DeviceId.getDeviceUuid(AppContext.appContext))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<LogStatus>(){

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(LogStatus uploadEventStatus) {
                            // Each emitted LogStatus is handed to handleStatus on the main thread.
                            handleStatus(uploadEventStatus);
                        }

                        public void handleStatus(LogStatus uploadEventStatus) {

                        }
                    });
        }

        /**
         * Same flow as reportDefault, with extra sent as the third argument to report.
         */
        public static void reportWithExtra(String extra) {
            ServiceFactory
                    .getLogService()
                    .report(ServiceFactory.apiKey, DeviceId.getDeviceUuid(AppContext.appContext), extra)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<LogStatus>(){

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(LogStatus uploadEventStatus) {
                            handleStatus(uploadEventStatus);
                        }

                        public void handleStatus(LogStatus uploadEventStatus) {

                        }
                    });
        }

    }

}
