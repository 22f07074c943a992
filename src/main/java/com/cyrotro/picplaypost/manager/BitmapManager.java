/*
 * Derives a pair of integer sizes from a width for a named aspect ratio. The first entry is a
 * fixed integer fraction of the width, and the second is that value times a multiplier. The ratio
 * string picks the fraction, matched case-insensitively, and a ratio not listed leaves both
 * entries at 0.
 */
package com.cyrotro.picplaypost.manager;

import android.content.Context;

import com.cyrotro.picplaypost.utils.UIUtils;

public class BitmapManager {

	
	/**
	 * Integer division truncates. With width 1080 and mult 3, "1:1" gives 1080/17 = 63 and 189,
	 * "4:3" gives 10800/135 = 80 and 240, and "2:3" gives 1080/19 = 56 and 168. A null ratio
	 * throws NullPointerException at the first equalsIgnoreCase.
	 */
	public int[] computeSize(String ratio, int width, int height,int mult, Context context){

        // Both entries start at 0, and that is what an unmatched ratio returns.
        int[] arr=new int[2];

        if (ratio.equalsIgnoreCase("1:1")){
            if(UIUtils.isBlacklistedDevice(context)) {
                arr[0] = width * 1 / 17;
                arr[1] = arr[0] * mult;
            }else{
                arr[0] = width * 1 / 17;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("4:3")){
            if(UIUtils.isBlacklistedDevice(context)) {
                arr[0] = width * 10/ 135;
                arr[1] = arr[0] * mult;
            }else{
                arr[0] = width * 10/ 135;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("3:4")){
            if(UIUtils.isBlacklistedDevice(context)) {
                arr[0] = width * 1 / 18;
                arr[1] = arr[0] * mult;
            }else{
                arr[0] = width * 1 / 18;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("3:2")) {
            if (UIUtils.isBlacklistedDevice(context)) {
                // "3:2" and "16:9" share the factor 10/128, so 1080 gives 84. "2:3" and "9:16"
                // share 1/19, and "3:4" and "4:5" share 1/18.
                arr[0] = width * 10 / 128;
                arr[1] = arr[0] * mult;
            } else {
                arr[0] = width * 10 / 128;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("2:3")) {
            if (UIUtils.isBlacklistedDevice(context)) {
                arr[0] = width * 1 / 19;
                arr[1] = arr[0] * mult;
            } else {
                arr[0] = width * 1 / 19;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("16:9")){
            if(UIUtils.isBlacklistedDevice(context)) {
                arr[0] = width * 10/ 128;
                arr[1] = arr[0] * mult;
            }else{
                arr[0] = width * 10 / 128;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("9:16")) {
            if (UIUtils.isBlacklistedDevice(context)) {
                arr[0] = width * 1 / 19;
                arr[1] = arr[0] * mult;
            } else {
                arr[0] = width * 1 / 19;
                arr[1] = arr[0] * mult;
            }
        }else if (ratio.equalsIgnoreCase("4:5")){
                if (UIUtils.isBlacklistedDevice(context)) {
                    arr[0] = width * 1 / 18;
                    arr[1] = arr[0] * mult;
                } else {
                    arr[0] = width * 1 / 18;
                    arr[1] = arr[0] * mult;
                }
        }
        return arr;
	}

	

}
