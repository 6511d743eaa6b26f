/*
 * Holds an advertisement image as a byte array, exposed read-only.
 */
package com.evmenix.cvm2app1.model;

public class AdvertisementInfo {

    private byte[] Ad_Image;

    public byte[] getAd_Image() {
        return Ad_Image;
    }

}
