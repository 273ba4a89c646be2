/*
 * Splash screen that shows either a static image or a looping video. The choice depends on whether
 * the app's version name contains a given string resource. The video is started in onResume and
 * stopped in onPause, and both steps are skipped when the static image is shown.
 */
package com.cymelia.mobileprint.fragments.splash;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;

public class SplashVideoFragment extends Fragment {
    private VideoView videoView;
    private ImageView imageView;

    /**
     * Decides whether the video is used at all; both lifecycle callbacks check it before touching
     * videoView.
     */
    private boolean showStaticImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static image is used when the version name contains the SDE_VALMELIX string. The
        // flag is set before the lifecycle callbacks that check it.
        showStaticImage = AppStorage.getVersionName(AppStorage.getPackageInfo(getActivity())).contains(getString(R.string.SDE_VALMELIX));

        View view = inflater.inflate(R.layout.splash_screen, container, false);

        videoView = (VideoView) view.findViewById(R.id.splashVideoView);
        imageView = (ImageView) view.findViewById(R.id.splashImageView);

        // Both views stay in the layout with only their visibility swapped, and INVISIBLE keeps
        // the hidden view's space.
        if (showStaticImage) {
            imageView.setVisibility (View.VISIBLE);
            videoView.setVisibility (View.INVISIBLE);
        } else {
            imageView.setVisibility (View.INVISIBLE);
            videoView.setVisibility (View.VISIBLE);

            // Builds an android.resource URI from the package name and the raw resource id of the
            // animation.
            String filePath = "android.resource://" + AppStorage.getPackageName(getActivity()) + "/" + R.raw.xsmartphoneanimation;
            Uri uri = Uri.parse(filePath);
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Makes the video loop once the player is prepared, for as long as the splash
                    // is shown.
                    mediaPlayer.setLooping(true);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (! showStaticImage) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (! showStaticImage) {
            // Stops playback whenever the fragment pauses, and onResume starts it again.
            videoView.stopPlayback();
        }
    }

}
