// Stand-in for dkplayer-ijk (not served here): xyz.doikki.videoplayer.ijk.IjkPlayerFactory.
// This is a stand-in written from its caller (MyApplication): the ijk native player is not served,
// so create() hands on to dkplayer-java's AndroidMediaPlayerFactory.
package xyz.doikki.videoplayer.ijk;

import android.content.Context;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.PlayerFactory;

/**
 * 播放器工厂（替身）：创建系统 MediaPlayer 播放器。
 */
public class IjkPlayerFactory extends PlayerFactory<AndroidMediaPlayer> {

    public static IjkPlayerFactory create() {
        return new IjkPlayerFactory();
    }

    @Override
    public AndroidMediaPlayer createPlayer(Context context) {
        return AndroidMediaPlayerFactory.create().createPlayer(context);
    }
}
