/*
 * Takes the ad through its arguments, and the presenter and dismiss listener through setters. The
 * button text is recomputed from the presenter on every progress or state callback, and a tap
 * dispatches a retry request. Dismissal notifies the listener after the framework's own handling.
 */
package com.tapsdk.tapad.internal.feedad.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.utils.AppIconUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The floating layer of an app feed ad: the app's icon and name, and its download button, which
 * follows the download presenter as the banners' buttons do.
 */
public class FloatingDialogFragment extends DialogFragment implements DownloadPresenter.DownloadListener {

    public interface DismissListener {
        void onDismiss();
    }

    private DownloadPresenter downloadPresenter;
    private DismissListener dismissListener;
    private TextView button;

    /**
     * The ad goes into the arguments under the key ad, which the framework restores when the
     * fragment is recreated; the presenter and listener are plain fields and are not restored.
     */
    public static FloatingDialogFragment newInstance(AdInfo adInfo) {
        FloatingDialogFragment fragment = new FloatingDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("ad", adInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadPresenter(DownloadPresenter downloadPresenter) {
        this.downloadPresenter = downloadPresenter;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so that the click listener below can capture it.
        final AdInfo adInfo = getArguments().getParcelable("ad");
        View view = inflater.inflate(R.layout.tapad_dialog_floating, container, false);
        ((TextView) view.findViewById(R.id.floatingAppNameTextView)).setText(adInfo.appInfo.appName);
        Glide.with(getActivity()).load(adInfo.appInfo.appIconImage.imageUrl).into((ImageView) view.findViewById(R.id.floatingIconImageView));
        button = view.findViewById(R.id.floatingDownloadTextView);
        // Sets the first text at once, because the button is null before this point and earlier
        // callbacks returned early.
        onStateChanged();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadPresenter != null) {
                    // Dispatches RetryDownloadRequest in every state; with no presenter the tap
                    // does nothing.
                    downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadRequest(adInfo));
                }
            }
        });
        return view;
    }

    @Override
    public void onProgressUpdate(int progress) {
        // Ignores the value and rereads the presenter's progress, so both callbacks share one text
        // rule.
        onStateChanged();
    }

    @Override
    public void onStateChanged() {
        // Callbacks that arrive before the view exists are dropped here.
        if (button == null) {
            return;
        }
        AdInfo adInfo = getArguments().getParcelable("ad");
        // No presenter, as after the fragment is recreated, counts as DEFAULT.
        DownloadPresenter.DownloadState state = downloadPresenter == null ? DownloadPresenter.DownloadState.DEFAULT : downloadPresenter.getDownloadState();
        // An installed app wins over any download state. Otherwise STARTED shows the percentage
        // (42 becomes 42%), COMPLETE shows install, and anything else shows download.
        if (AppIconUtils.isAppInstalled(button.getContext(), adInfo.appInfo.packageName)) {
            button.setText(R.string.tapad_banner_open);
        } else if (state == DownloadPresenter.DownloadState.STARTED) {
            button.setText(downloadPresenter.getProgress() + "%");
        } else if (state == DownloadPresenter.DownloadState.COMPLETE) {
            button.setText(R.string.tapad_banner_install);
        } else {
            button.setText(R.string.tapad_banner_download);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
