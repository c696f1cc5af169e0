package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reader's jobs L1 to L9 against the SLED stand-in on a socat pty pair. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final File STATE = new File("src/test/resources/sled-state.txt");
    private final List<Message> messages = new ArrayList<>();
    private StandInLink link;
    private Reader reader;

    @Before
    public void setUp() throws Exception {
        link = new StandInLink(STATE, true);
        reader = Reader.getReader(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
        assertTrue(reader.SD_Open());
    }

    @After
    public void tearDown() {
        reader.SD_Close();
        link.close();
    }

    /** Delivers the handler's messages until one matches, for at most 5 s. */
    private Message await(Predicate<Message> match) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Message m : messages) {
                if (match.test(m)) return m;
            }
            SledUtil.sleepMillis(20);
        }
        throw new AssertionError("no such message");
    }

    @Test
    public void linkWakesConnectsAndDisconnects() {
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(0, reader.SD_Wakeup());
        assertEquals(1, reader.SD_GetConnectState());
        await(m -> m.what == 1 && m.arg1 == 47 && m.arg2 == 0);
        assertEquals(-10, reader.SD_Connect());
        assertEquals(0, reader.SD_Disconnect());
        assertEquals(-8, reader.SD_Disconnect());
        await(m -> m.what == 1 && m.arg1 == 113);
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(0, reader.SD_Connect());
        await(m -> m.what == 1 && m.arg1 == 112);
        assertEquals(1, reader.SD_GetConnectState());
    }
}
