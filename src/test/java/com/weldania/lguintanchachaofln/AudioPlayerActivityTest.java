/*
 * Launches the player through AppHost and checks that the list has one row per entry of the
 * track_titles array, that the first row shows the first title, and that the playlist status reads
 * SAVED once launch has settled.
 */
package com.weldania.lguintanchachaofln;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    @Test
    public void startsAndListsTheTracks() {
        AppHost host = new AppHost();
        AudioPlayerActivity activity = host.launch().get();

        RecyclerView list = activity.findViewById(R.id.track_list);
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        TextView first = (TextView) AppHost.trackView(activity, 0).findViewById(R.id.track_title);
        assertEquals(titles[0], first.getText().toString());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(activity));
    }
}
