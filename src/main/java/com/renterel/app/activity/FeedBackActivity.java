/*
 * A tap reads the trimmed text and refuses empty input with a toast. Otherwise the text is posted
 * with the API key and SYSTEM_FLAG, and onSent() shows thanks and closes on success, or shows a
 * failure toast.
 */
package com.renterel.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renterel.app.R;
import com.renterel.app.common.AbsBaseActivity;
import com.renterel.app.data.source.remote.ServiceFactory;
import com.renterel.app.data.source.remote.model.BaseResponse;
import com.renterel.app.util.ApiFactory;
import com.renterel.app.util.ToastUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a written opinion to the server.
 */
public class FeedBackActivity extends AbsBaseActivity {
    /** the system the opinion comes from: Android */
    private static final int SYSTEM_FLAG = 2;

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
    }

    @Override
    protected void initViews() {
        editText = (EditText) findViewById(R.id.et_feedback);
        findViewById(R.id.btn_feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means text made only of whitespace counts as empty.
                send(editText.getText().toString().trim());
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void send(String opinion) {
        if (opinion.isEmpty()) {
            ToastUtils.showToast(getString(R.string.feedback_empty));
            return;
        }
        // A new Retrofit instance is built for each send. enqueue runs the call off the calling
        // thread, and on Android, Retrofit delivers the callback on the main thread, where onSent
        // can show toasts and call finish().
        ApiFactory.createRetrofit(ServiceFactory.getBaseUrl()).create(ApiFactory.FeedbackApi.class)
                .submitFeedback(ServiceFactory.apiKey, SYSTEM_FLAG, opinion)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // Success needs both a parsed body and code 0. An HTTP error leaves the
                        // body null and counts as failure.
                        onSent(response.body() != null && response.body().code == 0);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        onSent(false);
                    }
                });
    }

    private void onSent(boolean success) {
        if (success) {
            ToastUtils.showToast(getString(R.string.feedback_thanks));
            finish();
        } else {
            ToastUtils.showToast(getString(R.string.feedback_failed));
        }
    }
}
