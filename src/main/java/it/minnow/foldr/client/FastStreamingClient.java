/*
 * Creates MediaPlayer instances for audio, either streaming a server file over HTTP with the
 * client's headers or playing a local file. Each method returns a player with its data source set
 * but not prepared, or null, after releasing the player, if the source could not be set.
 */
package it.minnow.foldr.client;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrFile;

import java.io.File;
import java.util.HashMap;

@SuppressWarnings("unused")
public class FastStreamingClient extends FastClient {
    /**
     * Builds the URL from "/files" plus the file's full path; for example, path "/a/b.mp3" goes to
     * getServerUrl("/files/a/b.mp3").
     */
    private static Uri getMediaUri(FoldrFile file) {
        String endPoint = "/files" + file.getFullPath();
        return Uri.parse(getServerUrl(endPoint));
    }

    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    public static MediaPlayer streamingMediaPlayer(Context context, FoldrFile file) {
        MediaPlayer result;

        result = new MediaPlayer();
        result.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // FastClient's headers plus the user agent string the networking library is given; the
            // player sends these with its HTTP requests.
            HashMap<String, String> headers = FastClient.getHeaders(context, true);
            headers.put("User-Agent", Configuration.getUserAgentString(context));
            result.setDataSource(context, getMediaUri(file), headers);

        } catch (Exception e) {
            Logger.e("Foldr", "Failed to create a streaming media player", e);
            // The native player is released before null is returned, so a failed setup leaves
            // nothing open.
            result.release();
            result = null;
        }

        return result;
    }

    public static MediaPlayer streamingMediaPlayer(Context context, File postprocessedMedia) {
        MediaPlayer result;

        result = new MediaPlayer();
        result.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            result.setDataSource(context, Uri.fromFile(postprocessedMedia));

        } catch (Exception e) {
            Logger.e("Foldr", "Failed to create a streaming media player", e);
            result.release();
            result = null;
        }

        return result;
    }
}
