package jp.galvoza.greenplanet2;

import static engine.ShadowMainActivity.count;
import static engine.ShadowMainActivity.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertArrayEquals(new Object[] { true }, last("nativeGameStart"));
        assertEquals(1, count("nativeStoreServiceConnected"));
    }
}
