/*
 * Returns a lazy Observable that, when subscribed, downloads the ad's first video once to a local
 * file named by Md5Util.getStringMd5 of its URL. It then rewrites videoUrl in place to that file's
 * path, so later readers of the same AdInfo see the local copy.
 */
package com.tapsdk.tapad.core;

import com.tapsdk.tapad.internal.utils.Md5Util;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Readies an ad's material before it is shown: the first video is fetched into the app's cache
 * (java.io.tmpdir on Android) and played from there.
 */
public class AdPipeline {

    public Observable<AdInfo> process(final AdInfo ad) {
        return Observable.fromCallable(new Callable<AdInfo>() {
            @Override
            public AdInfo call() throws Exception {
                // Only the first video is touched, and only when its URL starts with http, which
                // also covers https; a local path written by an earlier pass is left as is.
                if (ad.materialInfo != null && !ad.materialInfo.videoInfoList.isEmpty()) {
                    VideoInfo video = ad.materialInfo.videoInfoList.get(0);
                    if (video.videoUrl.startsWith("http")) {
                        video.videoUrl = cache(video.videoUrl).getAbsolutePath();
                    }
                }
                return ad;
            }
        });
    }

    private File cache(String url) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "tapad_video");
        // The same URL always maps to the same file name, so an existing file is reused without a
        // new download.
        File file = new File(dir, Md5Util.getStringMd5(url));
        if (!file.exists()) {
            dir.mkdirs();
            // Bytes go to a .part file first and are renamed only after a full copy, so a failed
            // download never leaves a partial file under the final name.
            File part = new File(dir, file.getName() + ".part");
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new java.io.IOException("cannot cache " + url);
            }
        }
        return file;
    }
}
