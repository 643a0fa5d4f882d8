/*
 * Declares how an Android Bitmap is turned into monochrome BMP data, either returned as bytes or
 * written to a path or File with a boolean result.
 */
package com.cylalix.util.image;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageParser {
	public static final String BG_BLACK = "background_black";
	public static final String BG_WHITE = "background_white"; 
	public static final String BG_COLOR = BG_BLACK;
	/**
	 * 获取单色BMP图像数据
	 */
	public byte[] imageToMonochromeBMP(Bitmap bitmap);	
	
	public boolean imageToMonochromeBMP(Bitmap bitmap, String pathName);
	
	public boolean imageToMonochromeBMP(Bitmap bitmap, File file);
}
