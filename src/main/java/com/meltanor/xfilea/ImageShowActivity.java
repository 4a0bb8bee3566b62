/*
 * Shows one image whose address arrives in the "image_url" extra, loading it on a background
 * thread through ImageLoadTask while a MessageHandler on the creating thread receives messages.
 * All three buttons start disabled, and the volatile loading flag, which is read across threads,
 * makes the back key do nothing during a load.
 */
package com.meltanor.xfilea;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import app.ftp.ImageLoadTask;
import app.messages.BaseActivity;
import app.messages.MessageHandler;

import listeners.ImageShowClickListener;

import java.util.Objects;

public class ImageShowActivity extends BaseActivity {
    public ImageView imageView;
    public Button closeButton;
    public Button prevButton;
    public Button nextButton;
    public volatile boolean loading = false;
    /**
     * The activity is created on the main thread, so Looper.myLooper() returns that thread's
     * looper; requireNonNull would throw on a thread without one.
     */
    public final MessageHandler handler = new MessageHandler(this, Objects.requireNonNull(Looper.myLooper()), 3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image1);
        this.imageView = findViewById(R.id.imagv8);
        Button closeBtn = findViewById(R.id.button_imgclose);
        this.closeButton = closeBtn;
        closeBtn.setOnClickListener(new ImageShowClickListener(this, 0));
        this.prevButton = findViewById(R.id.button_imgprev);
        this.nextButton = findViewById(R.id.button_imgnext);
        this.prevButton.setOnClickListener(new ImageShowClickListener(this, 1));
        this.nextButton.setOnClickListener(new ImageShowClickListener(this, 2));
        this.closeButton.setEnabled(false);
        this.nextButton.setEnabled(false);
        this.prevButton.setEnabled(false);
        String imageUrl = getIntent().getStringExtra("image_url");
        if (imageUrl == null || imageUrl.isEmpty()) {
            // With no URL, no thread is started, and message -1 with a null payload is posted so
            // that the handler deals with the empty case.
            Message msg = this.handler.obtainMessage(-1);
            msg.obj = null;
            this.handler.sendMessage(msg);
            return;
        }
        this.loading = true;
        new Thread(new ImageLoadTask(this, imageUrl)).start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops pending messages so that nothing posted by the loader thread is handled after the
        // activity is gone.
        this.handler.removeCallbacksAndMessages(null);
    }

    // Back key is ignored while an image is loading.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.loading) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
