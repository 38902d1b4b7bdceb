/*
 * Shows a promotional banner image in a borderless dialog and handles a tap according to the
 * banner's action string. When the image has loaded, the dialog resizes its window to the image's
 * aspect ratio, fitting the screen height in landscape or the screen width in portrait. A tap on
 * the image opens the banner's link, either in an in-app WebviewDialog or in an external viewer,
 * and then dismisses the dialog. If the banner has no image URL, the dialog dismisses itself right
 * away.
 */
package com.telrorix.globalsdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import timber.log.Timber;

public class BannerDialog extends Dialog {
    /**
     * Holds the action, link and image URL that drive both the click handling and the image load.
     */
    private ResponseData.Banner banner;

    public BannerDialog(@NonNull Context context, ResponseData.Banner banner) {
        super(context);
        this.banner = banner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting window features after the content is set
        // throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_banner);

        // Clears the default dialog frame so that only the banner image and close button show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Final because the image-load listener below captures it to set the aspect ratio after
        // loading.
        final SimpleDraweeView image = findViewById(R.id.image);
        View btnClose = findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerDialog.this.dismiss();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "empty" opens the link inside the app, "web_out" hands it to whatever activity
                // handles ACTION_VIEW, and any other action only closes the dialog; an empty or
                // null link is skipped in both cases.
                switch (banner.action) {
                    case "empty": {
                        if (banner.link != null && !banner.link.isEmpty()) {
                            WebviewDialog dialog = new WebviewDialog(getContext(), banner.link);
                            dialog.show();
                        }
                    }
                    break;
                    case "web_out": {
                        try {
                            if (banner.link != null && !banner.link.isEmpty()) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.link));
                                // Wrapped in try because startActivity throws when no activity can
                                // handle the URI; the failure is logged and the dialog still
                                // closes.
                                getContext().startActivity(intent);
                            }
                        } catch (Exception e) {
                            Timber.e(e, e.getMessage());
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Runs after every action, including unknown ones, so a tap on the banner always
                // closes it.
                BannerDialog.this.dismiss();
            }
        });

        // Without an image URL there is nothing to show, so the else branch closes the dialog.
        if (banner.image != null && !banner.image.isEmpty()) {
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(new ControllerListener<ImageInfo>() {
                        @Override
                        public void onSubmit(String id, Object callerContext) {

                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                            if (imageInfo != null) {
                                // For example, an 800x600 image gives a ratio of about 1.333.
                                final float ratio = (float) imageInfo.getWidth() / imageInfo.getHeight();
                                Resources res = getContext().getResources();
                                DisplayMetrics metrics = res.getDisplayMetrics();
                                int widthPixel = metrics.widthPixels;
                                int heightPixel = metrics.heightPixels;
                                image.setAspectRatio(ratio);
                                if (getContext().getResources().getConfiguration().orientation
                                        == Configuration.ORIENTATION_LANDSCAPE) {
                                    // In landscape the screen height is kept and the width is
                                    // derived from it: a 1920x1080 screen with ratio 1.333 gives a
                                    // width of 1440, so the window is 1440x1080.
                                    widthPixel = (int) (heightPixel * ratio);
                                } else {
                                    // In portrait the width is kept: a 1080-wide screen with ratio
                                    // 1.333 gives a height of 810.
                                    heightPixel = (int) (widthPixel / ratio);
                                }

                                // Resizes the dialog window itself so it matches the image box,
                                // with no empty bands around the image.
                                getWindow().setLayout(widthPixel, heightPixel);
                            }
                        }

                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                        }

                        @Override
                        public void onIntermediateImageFailed(String id, Throwable throwable) {

                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {

                        }

                        @Override
                        public void onRelease(String id) {

                        }
                    })
                    .setUri(Uri.parse(banner.image)).build();
            image.setController(controller);
        } else {
            // dismiss does nothing while show is still running onCreate, so it is posted to run
            // once the dialog is up.
            image.post(new Runnable() {
                @Override
                public void run() {
                    BannerDialog.this.dismiss();
                }
            });
        }
    }
}
