/*
 * Checks moves through a three-track Playlist built by tones(): how advance and previous behave at
 * both ends of the list under each repeat mode, that shuffle walks its shuffled order once, and
 * that playlists compare by id.
 */
package com.soldetro.kantalagadjdoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldetro.kantalagadjdoll.Playlist.AdvanceReason;
import com.soldetro.kantalagadjdoll.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist rules that moving through the list rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Playlist list = tones("p");

    @Test
    public void theEndsOfTheListFollowTheRepeatMode() {
        list.setCurrentIndex(2);
        // With the default repeat mode, completing the last track does not advance, and the index
        // stays at 2; previous at index 0 likewise stays put.
        assertFalse(list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // Repeat-one keeps a completed track current, but a manual advance still moves on.
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // Repeat-all wraps both ways: forward from 2 to 0, and back from 0 to 2.
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleWalksEveryTrackOnceInItsOwnOrder() {
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> walked = new ArrayList<>();
        // advance returns false once the shuffled order is used up, which ends the loop.
        while (list.advance(AdvanceReason.MANUAL)) {
            walked.add(list.getCurrentIndex());
        }
        // The first advance lands on the first shuffled entry, so the walk equals shuffledTracks
        // and holds each of 0, 1 and 2 once.
        assertEquals(list.shuffledTracks, walked);
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(walked));
        // At the end of the walk, previous steps back within the shuffled order to its second
        // entry.
        assertTrue(list.previous());
        assertEquals((int) walked.get(1), list.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansTheSameId() {
        assertTrue(list.isSamePlaylist(tones("p")));
        assertFalse(list.isSamePlaylist(tones("q")));
        assertFalse(list.isSamePlaylist(null));
    }

    /** The three bundled tones as a playlist with the given id. */
    static Playlist tones(String id) {
        // Built with no context; the titles are given, and descriptions and types are arrays of
        // nulls.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.playlistId = id;
        builder.setTracks(new String[] {"tone_a.wav", "tone_c.wav", "tone_e.wav"},
                new String[] {"Tone A", "Tone C", "Tone E"}, new String[3], new String[3]);
        return builder.build();
    }
}
