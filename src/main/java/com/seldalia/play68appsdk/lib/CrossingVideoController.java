/*
 * Shows a floating, draggable, non-modal dialog that plays a video ad from a list of VideoAdInfo
 * items and cycles through them. setItems or showItem store the item as the static currentItem and
 * post bindDialog, setupVideo, addCloseButton and showDialog, in that order, to the UI thread; the
 * later three return early when the dialog is null, so bindDialog must run first. When a video
 * finishes, the index advances and setItems(null) replays the same dialog with the next item. Drag
 * position and close time are kept in PreferenceStore preferences, so a dragged position outlives
 * the dialog and isRecentlyClosed can throttle new shows.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.seldalia.play68appsdk.R;
import com.seldalia.play68appsdk.classes.DraggableDialog;
import com.seldalia.play68appsdk.classes.SizeSpec;
import com.seldalia.play68appsdk.classes.dataclass.VideoAdInfo;
import com.seldalia.play68appsdk.utils.DisplayUtils;
import com.seldalia.play68appsdk.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CrossingVideoController {

    /**
     * Set by setItems only when given a non-null array; itemIndex selects the entry and wraps to 0
     * after the last.
     */
    private VideoAdInfo[] items;

    private int itemIndex = 0;
    /**
     * Static and rewritten by loadScreenMetrics in each constructor, so the latest controller's
     * scale applies to every instance.
     */
    public static float density = 1.0f;

    private DraggableDialog dialog;
    private final Activity activity;

    private int screenWidth;
    private int screenHeight;
    private boolean active = false;
    /**
     * Static count of shows since the last close, reset by closeDialog and incremented by
     * showDialog before reportShownCount.
     */
    private static int shownCount;
    private Drawable background;

    private VideoView videoView;
    /**
     * Static, so onPlayClicked on any instance opens the item last passed to showItem.
     */
    private static VideoAdInfo currentItem;

    private final boolean isTablet;

    public CrossingVideoController(Activity activity) {
        this.activity = activity;
        isTablet = Util.isPad(activity);
        loadScreenMetrics();
    }

    private final String moveXKey = "crossing_move_x";
    private final String moveYKey = "crossing_move_y";
    private final String closeTimeKey = "crossing_close_time";

    private void bindDialog(VideoAdInfo item) {
        // Built only on the first show or after closeDialog; later items reuse it and only rebind
        // the texts and button below.
        if (dialog == null) {
            (dialog = new DraggableDialog(activity, R.style.DragDialog) {
                @Override
                public void onPositionChanged(int x, int y) {
                    // Saved so showDialog places later dialogs where the user dragged this one.
                    saveDragPosition(x, y);
                }

                @Override
                public void onTap() {
                    onPlayClicked();
                }
            }).setBounds(screenWidth, screenHeight);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.crossing_video);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }

        TextView title = dialog.findViewById(R.id.crossing_title);
        title.setText(item.getTitle());
        if (isTablet)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.crossing_title_p));

        TextView message = dialog.findViewById(R.id.crossing_message);
        message.setText(item.getMessage());
        if (isTablet)
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.crossing_message_p));

        Button playButton = dialog.findViewById(R.id.crossing_play);

        // Tablet sizes come from dimension resources in pixels; the cast assumes the button's
        // parent is a LinearLayout.
        if (isTablet) {
            playButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.crossing_play_p));
            int margin = (int) activity.getResources().getDimension(R.dimen.crossing_play_start_p);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) playButton.getLayoutParams();
            lp.setMarginStart(margin);
        }
        playButton.setOnClickListener(v -> onPlayClicked());
    }

    private void onPlayClicked() {
        // Does nothing before the first showItem.
        if (currentItem == null) return;
        openItem(currentItem.getPackageName(), currentItem.getJumpUrl());
    }

    public void showItem(VideoAdInfo item) {
        // Assigned before posting so the runnable reads this item; active turns true at once,
        // before the dialog appears.
        currentItem = item;
        activity.runOnUiThread(() -> {
            bindDialog(currentItem);
            setupVideo(currentItem);
            addCloseButton();
            showDialog(currentItem);
        });
        active = true;
    }

    public void pauseAndHide() {
        if (videoView != null) {
            videoView.pause();
            if (background != null)
                videoView.setBackground(background);
        }

        // Hidden rather than dismissed, so resumeVideo can show this same dialog and restart
        // playback.
        if (dialog != null)
            dialog.hide();
    }

    public void resumeVideo() {
        if (dialog == null && videoView == null) return;

        // The dialog is shown again only while Util.isLive reports the activity alive.
        Util.getMainHandler().postDelayed(() -> {
            if (dialog != null && Util.isLive(activity)) dialog.show();
            if (videoView != null) videoView.start();
        }, 0);
    }

    private void setupVideo(VideoAdInfo item) {
        if (dialog == null) {
            Util.log("Crossing Video VideoView not init");
            return;
        }

        videoView = dialog.findViewById(R.id.crossing_video_view);
        String videoUrl = item.getVideoUrl();
        // videoView is already assigned, so showDialog can still size and start it when the item
        // has no video URL.
        if (TextUtils.isEmpty(videoUrl)) return;
        try {
            videoView.setVideoURI(Uri.parse(videoUrl));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Scaled by density; tablets also multiply by VideoAdInfo.padPercent, and the compound
        // assignment truncates to int, so 301 with a factor of 0.5 becomes 150.
        int w = item.scaledWidth(density);
        int h = item.scaledHeight(density);
        if (isTablet) {
            w *= VideoAdInfo.padPercent;
            h *= VideoAdInfo.padPercent;
        }
        videoView.getLayoutParams().width = w;
        videoView.getLayoutParams().height = h;

        // The logo shows until the poster, downloaded on its own thread, is applied on the UI
        // thread while videoView still exists.
        videoView.setBackgroundResource(R.drawable.video_logo);
        String picUrl = item.getVideoPic();
        if (!TextUtils.isEmpty(picUrl))
            new Thread(() -> {
                try {
                    URL url = new URL(picUrl);
                    InputStream in = (InputStream) url.getContent();
                    background = Drawable.createFromStream(in, "src");
                    in.close();
                    activity.runOnUiThread(() -> {
                        if (videoView != null)
                            videoView.setBackground(background);
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();

        videoView.setOnPreparedListener(mp -> mp.setOnInfoListener((mp1, what, extra) -> {
            // Once the first frame renders, the background is cleared to transparent so the poster
            // stops covering the video.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                if (videoView != null)
                    videoView.setBackgroundColor(0);
            }
            return true;
        }));

        videoView.setOnCompletionListener(mp -> {
            // Wraps around, so index 2 of 3 items returns to 0; setItems(null) then shows that
            // item with the kept list and reused dialog.
            int len = items.length;
            if (len > 0) {
                if (itemIndex < len - 1) {
                    itemIndex++;
                } else {
                    itemIndex = 0;
                }
                setItems(null);
            }
        });
    }

    private void loadScreenMetrics() {
        SizeSpec sizeSpec = DisplayUtils.getDisplayInfo(activity);
        screenWidth = sizeSpec.getWidth();
        screenHeight = sizeSpec.getHeight();
        density = sizeSpec.getScale();
        Util.log("screen w: " + screenWidth + " screen h: " + screenHeight + " density: " + density);
    }

    public void setItems(VideoAdInfo[] items) {
        if (items != null)
            this.items = items;

        // Nothing is shown when the index is out of range, for example index 3 against a new list
        // of 2 items.
        if (this.items != null && itemIndex < this.items.length) {
            VideoAdInfo item = this.items[itemIndex];
            showItem(item);
        }
    }

    public boolean isActive() {
        return active;
    }

    private void saveDragPosition(int x, int y) {
        SharedPreferences prefs = PreferenceStore.getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(moveXKey, x);
        editor.putInt(moveYKey, y);
        editor.apply();
    }

    /**
     * True only when a close time is stored, delay is positive and Util.timestamp is past the
     * close time by less than delay: closed at 1000 and now 1300 gives true for delay 500 and
     * false for 300.
     */
    public boolean isRecentlyClosed(int delay) {
        SharedPreferences prefs = PreferenceStore.getPrefs(activity);
        long closeTime = prefs.getLong(closeTimeKey, 0);
        if (closeTime > 0 && delay > 0) {
            long currentTime = Util.timestamp();
            return currentTime > closeTime && (currentTime - closeTime) < delay;
        }
        return false;
    }

    private void showDialog(VideoAdInfo item) {
        if (dialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) return;

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Without dimming and with FLAG_NOT_TOUCH_MODAL, touches outside the dialog reach the
        // activity beneath.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setGravity(Gravity.START | Gravity.TOP);//使用自定义坐标，不用系统提供的坐标系
        window.setBackgroundDrawableResource(android.R.color.transparent);//背景改成透明
        WindowManager.LayoutParams attributes = window.getAttributes();

        int posX = item.scaledPosX(density);
        int posY = item.scaledPosY(density);
        if (isTablet) {
            posX *= VideoAdInfo.padPercent;
            posY *= VideoAdInfo.padPercent;
        }

        // A saved drag position overrides the item's scaled position, which serves only as the
        // default.
        attributes.x = PreferenceStore.getPrefs(activity).getInt(moveXKey, posX);
        attributes.y = PreferenceStore.getPrefs(activity).getInt(moveYKey, posY);
        window.setAttributes(attributes);

        // The enter animation follows the starting half: on a 1080 wide screen with a 400 wide
        // video, middle is 340, so x 100 animates from the left.
        int middle = (screenWidth - videoView.getLayoutParams().width) / 2;
        if (attributes.x < middle) {
            window.setWindowAnimations(R.style.DialogAnimationLeft);
        } else {
            window.setWindowAnimations(R.style.DialogAnimationRight);
        }

        // Playback starts and the count rises even when show is skipped because the dialog is
        // already showing or the activity is not live.
        if (!dialog.isShowing() && Util.isLive(activity))
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        videoView.start();

        reportShownCount(++shownCount);
    }

    private void addCloseButton() {
        if (dialog == null) {
            Util.log("Crossing Video DragDialog not init");
            return;
        }

        // The dialog is reused for the next item, and its close button with it.
        if (dialog.getWindow().getDecorView().findViewWithTag("close") != null) return;
        ImageView view = new ImageView(activity);
        view.setTag("close");
        view.setImageResource(R.drawable.close);
        // Size and margins are integer strings used as pixels, pinning the button to the top end
        // corner.
        int width = Integer.parseInt(activity.getString(R.string.crossing_close_width));
        int height = Integer.parseInt(activity.getString(R.string.crossing_close_height));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, Gravity.END | Gravity.TOP);
        lp.setMargins(0, Integer.parseInt(activity.getString(R.string.crossing_close_margin)),
                Integer.parseInt(activity.getString(R.string.crossing_close_margin)),
                0);
        dialog.addContentView(view, lp);
        view.setOnClickListener(v -> closeDialog());
    }

    private void closeDialog() {
        if (dialog != null) {
            // The listener stops playback after dismissal; nulling dialog makes the next showItem
            // build a fresh dialog and close button.
            dialog.setOnDismissListener(dialogInterface -> {
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView = null;
                }
            });
            dialog.dismiss();
            dialog = null;
            shownCount = 0;
            // isRecentlyClosed measures against this stored time.
            PreferenceStore.getPrefs(activity).edit().putLong(closeTimeKey, Util.timestamp()).apply();
        }
        active = false;
    }

    /**
     * Hooks with empty bodies here; the subclass that shows the dialog overrides both.
     */
    public void openItem(String pkg, String url) {
    }

    /**
     * Receives the show count since the last close, starting at 1.
     */
    public void reportShownCount(int shownCount) {
    }

}
