package com.telrator.accuradio.repository

import androidx.preference.PreferenceManager
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccuRadioRepositoryTest {
    private lateinit var forms: AccuRadioRepositoryImpl
    private lateinit var plain: AccuRadioRepositoryImpl

    @Before
    fun setUp() {
        AppHost.start()
        val sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        forms = AccuRadioRepositoryImpl(AccuRadioRetrofit.getUrlEncodedRetrofitInstance(sp))
        plain = AccuRadioRepositoryImpl(AccuRadioRetrofit.getRetrofitInstance(sp))
    }

    @Test
    fun loginAcceptsTheRightPasswordOnly() = runBlocking {
        val ok = forms.login("listener@example.org", "secret")
        assertEquals("ok", ok.body()?.status)
        assertEquals("listener@example.org", ok.body()?.email)
        val wrong = forms.login("listener@example.org", "wrong")
        assertTrue(wrong.isSuccessful)
        assertNotEquals("ok", wrong.body()?.status)
    }

    @Test
    fun playlistOfAChannelPointerHasPlayableTracks() = runBlocking {
        val user = forms.login("listener@example.org", "secret").body()!!.username!!
        val pointer = forms.getChannelPointer(CHANNEL, "Channel", user).body()!!
        val tracks = plain.getPlayList(pointer._id!!.oid!!, user).body()!!
        assertTrue(tracks.size >= 2)
        val first = tracks[0]
        val media = AccuRadioRepositoryImpl(AccuRadioRetrofit.getTrackRetrofitInstance()).getTrack(first.primary + first.fn + ".m4a")
        assertTrue(media.isSuccessful)
    }

    companion object {
        const val CHANNEL = "ch-tidepool"
    }
}
