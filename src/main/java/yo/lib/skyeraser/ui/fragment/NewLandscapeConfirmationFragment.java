/*
 * Shows the new-landscape confirmation screen: a prompt, an "Erase the sky" button and a "Skip"
 * link, with a looping tutorial video laid over a before-image. The button reports
 * NEW_LANDSCAPE_CONFIRMATION to the host's accept listener. The link fills in default landscape
 * values and saves through the base class, whose completion hook then reports onSkipSkyErasure.
 * When the video surface is created, a worker thread prepares a MediaPlayer and sizes the surface,
 * then posts to the UI handler to install and start the player unless onStop has run in the
 * meantime.
 */
package yo.lib.skyeraser.ui.fragment;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.ui.view.LinkableTextView;
import yo.lib.stage.landscape.LandscapeInfo;

public class NewLandscapeConfirmationFragment extends SkyEraserBaseFragment
        implements SurfaceHolder.Callback, View.OnClickListener, LinkableTextView.OnLinkClickListener {

    /**
     * Image whose fitted on-screen size the video surface is matched to.
     */
    private ImageView myImageBefore;
    private SurfaceView mySurfaceView;
    /**
     * Player currently on screen; replaced by the posted runnable in initVideo, and released and
     * cleared in onStop.
     */
    private MediaPlayer myMediaPlayer;
    /**
     * Set in onStop and cleared in surfaceCreated; the posted runnable checks it, so a player that
     * finishes preparing after a stop is released instead of started.
     */
    private boolean myIsStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);
        myImageBefore = (ImageView)root.findViewById(R.id.image_before);
        mySurfaceView = (SurfaceView)root.findViewById(R.id.surface_view);
        // surfaceCreated on this fragment is what starts the video loading.
        mySurfaceView.getHolder().addCallback(this);

        Button erase = (Button)root.findViewById(R.id.next);
        erase.setText(RsLocale.get("Erase the sky"));
        erase.setOnClickListener(this);
        LinkableTextView link = (LinkableTextView)root.findViewById(R.id.link);
        String skip = RsLocale.get("Skip");
        // The link text and the link key are the same localized string, so the whole text is the
        // link that reaches onLinkClick.
        link.setTextWithLink(skip, skip);
        link.addOnLinkClickListener(skip, this);

        TextView label = (TextView)root.findViewById(R.id.label_prompt);
        label.setText(RsLocale.get("If you erase the sky, we can replace it with the live sky of YoWindow."));

        return root;
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("New landscape");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            getOnAcceptListener().onAccept(OnAcceptListener.NEW_LANDSCAPE_CONFIRMATION);
        }
    }

    @Override
    protected void onLandscapeSaved() {
        // Reached through the base class's onComplete once the save started from the Skip link
        // finishes.
        super.getOnActionListener().onSkipSkyErasure();
    }

    @Override
    public void onLinkClick(View v, String link) {
        PhotoData data = getPhotoData();
        fillWithDefaultValues(data);
        // Passing true makes saveLandscape save straight away, without the file-exists prompt.
        saveLandscapeWithPermission(true);
    }

    private void fillWithDefaultValues(PhotoData data) {
        LandscapeInfo info = data.landscapeInfo;
        Uri sourceUri = data.sourcePhotoUri;

        // Lowercasing and mapping "jpeg" to "jpg" let a single ".jpg" test cover both spellings;
        // for example, "IMG_1.JPEG" becomes "img_1.jpg".
        String basename = sourceUri.getLastPathSegment().toLowerCase().replace("jpeg", "jpg");
        String title = "landscape";
        if ("content".equalsIgnoreCase(sourceUri.getScheme())) {
            title = PhotoIO.getTitleFromContentUri(getActivity(), sourceUri, title);
        }
        // A .jpg or .png last segment overrides any title read from the content URI, so
        // "img_1.jpg" gives "img_1"; any other segment keeps the content title or "landscape".
        if (basename.endsWith(".jpg") || basename.endsWith(".png")) {
            title = basename.substring(0, basename.length() - 4);
        }

        if (info.getHorizonLevel() == -1) {
            // no horizon level set, default to the middle of the photo
            int horizonLevel = data.photo.getHeight() / 2 * data.sampleSize;
            // Halving comes before scaling by sampleSize: a height of 999 with sampleSize 2 gives
            // 499 * 2 = 998.
            info.setHorizonLevel(horizonLevel);
        }
        info.setName(PhotoIO.getAvailableLandscapeName(title));
        // The skip path marks the landscape as having no sky.
        info.setHasSky(false);
    }

    private void initVideo() {
        final MediaPlayer player = new MediaPlayer();
        // Runs on the worker thread from surfaceCreated, so the blocking prepare() below stays off
        // the UI thread.
        player.setDisplay(mySurfaceView.getHolder());
        try {
            // The asset is passed as a descriptor with its start offset and length, and the
            // descriptor is closed once setDataSource has it.
            AssetFileDescriptor afd = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
        }
        catch (IOException e) {
            D.severeStackTrace(RsUtil.formatStackTrace(e));
            // The unprepared player is released, so no player is kept.
            player.release();
            return;
        }

        // Here get sizes of image before.
        Drawable drawable = myImageBefore.getDrawable();
        int width1 = drawable.getIntrinsicWidth();
        int height1 = drawable.getIntrinsicHeight();
        RectF from = new RectF();
        RectF to = new RectF();
        from.set(0, 0, width1, height1);
        to.set(0, 0, myImageBefore.getWidth(), myImageBefore.getHeight());
        Matrix matrix = new Matrix();
        // CENTER scales both axes by the smaller ratio; an 800x600 drawable in a 400x400 view
        // gives a scale of 0.5 and a 400x300 surface.
        matrix.setRectToRect(from, to, Matrix.ScaleToFit.CENTER);
        float[] values = new float[9];
        matrix.getValues(values);

        final ViewGroup.LayoutParams layoutParams = mySurfaceView.getLayoutParams();
        layoutParams.height = (int)(height1 * values[Matrix.MSCALE_Y]);
        layoutParams.width = (int)(width1 * values[Matrix.MSCALE_X]);

        // Installing and starting the player is posted to the UI thread, where onStop also reads
        // and writes myIsStopped and myMediaPlayer.
        getMyUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (myIsStopped) {
                    player.release();
                    return;
                }
                // A player left over from an earlier surfaceCreated is released before it is
                // replaced.
                if (myMediaPlayer != null) myMediaPlayer.release();
                myMediaPlayer = player;
                mySurfaceView.setLayoutParams(layoutParams);
                myMediaPlayer.setLooping(true);
                myMediaPlayer.start();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Cleared so that a surface created again after onStop can start a new player.
        myIsStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                initVideo();
            }
        }).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onStop() {
        // The flag is set first, so a runnable already posted but not yet run releases its own
        // player instead of starting it.
        myIsStopped = true;
        if (myMediaPlayer != null) {
            try {
                // The player is released whatever its state; exceptions from a player in a bad
                // state are ignored.
                myMediaPlayer.release();
            } catch (Exception e) {}
            myMediaPlayer = null;
        }
        super.onStop();
    }
}
