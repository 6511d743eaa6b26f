/*
 * Reads a byte array from a JSON number array through JsonConfig.gson, writes it back and reads it
 * again, checking that the values, a negative byte included, come out unchanged.
 */
package app;

import static org.junit.Assert.assertArrayEquals;

import com.evmenix.cvm2app1.model.AdvertisementInfo;

import org.junit.Test;

public class JsonConfigTest {
    @Test
    public void byteArraysReadBackWhatTheyWrite() {
        AdvertisementInfo read = JsonConfig.gson.fromJson("{\"Ad_Image\":[1,2,-3]}", AdvertisementInfo.class);
        AdvertisementInfo again = JsonConfig.gson.fromJson(JsonConfig.gson.toJson(read), AdvertisementInfo.class);
        assertArrayEquals(new byte[]{1, 2, -3}, again.getAd_Image());
    }
}
