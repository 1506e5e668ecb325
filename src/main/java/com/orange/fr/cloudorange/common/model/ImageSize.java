/*
 * Picks a resize target for an image from its pixel size, its byte size and the screen's longer
 * side. chooseFor only ever returns Hd or Sd.
 */
package com.orange.fr.cloudorange.common.model;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.orange.fr.cloudorange.common.MyCo;

public enum ImageSize {

	Hd(1500, 2, 5, "large"),
	Sd(1024, 0, 2, "large"),
	Original(5, Integer.MAX_VALUE, null);

	public String getQuality() {
		return quality;
	}

	/**
	 * Original uses the shorter constructor and keeps maxPixels at 0.
	 */
	private int maxPixels = 0;
	private int minFileSizeMb;
	private int maxFileSizeMb;
	private String quality;

	/**
	 * Constructor for resized images
	 */
	private ImageSize(int px, int minFileSize, int maxFileSize, String quality) {
		this.maxPixels = px;
		this.minFileSizeMb = minFileSize;
		this.maxFileSizeMb = maxFileSize;
		this.quality = quality;
	}

	private ImageSize(int minFileSize, int maxFileSize, String quality) {
		this.minFileSizeMb = minFileSize;
		this.maxFileSizeMb = maxFileSize;
		this.quality = quality;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static int getScreenSize() {
		Display display = ((WindowManager) MyCo.getAppContext().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		int x, y;
		if (Build.VERSION.SDK_INT > 13) {
			Point size = new Point();
			display.getSize(size);
			x = size.x;
			y = size.y;
		} else {
			x = display.getWidth();
			y = display.getHeight();
		}
		int screenSize =  Math.max(x, y);
		return screenSize;
	}

	/**
	 * Takes the coarser of the pixel and file-size choices, then caps it at the screen size.
	 * Example: 3000 px and 3 MB give Hd, and on a 1920 px screen min(1500, 1920) keeps Hd; the
	 * same image on a 1280 px screen gives Sd.
	 */
	public static ImageSize chooseFor(int pixels, int filesize) {
		ImageSize imageSize;

		ImageSize sizeForPixels = fromPixels(pixels);
		ImageSize sizeForFilesize = fromFileSize(filesize);
		// A higher ordinal is coarser, so Original wins over Sd, and Sd wins over Hd.
		int size = Math.max(sizeForPixels.ordinal(), sizeForFilesize.ordinal());
		imageSize = ImageSize.values()[size];
		// A large image with Original from its file size is moved back up to Hd.
		if (imageSize == Original && pixels > Hd.maxPixels)
			imageSize = Hd;

		// limit to the maximum
		int maxValue = Math.min(imageSize.maxPixels, getScreenSize());
		// Original's maxPixels of 0 always falls to Original here, and that then becomes Sd.
		imageSize = maxValue >= Hd.maxPixels ? Hd : maxValue >= Sd.maxPixels ? Sd : Original;

		// Original is never returned
		if (imageSize == Original)
			imageSize = Sd;

		return imageSize;
	}

	/**
	 * Returns Hd above 1500 pixels, Sd from 1025 to 1500, and Original otherwise.
	 */
	public static ImageSize fromPixels(int pixels) {
		for (ImageSize size : values())
			if (pixels > size.maxPixels)
				return size;
		return Original;
	}

	/**
	 * Returns Hd for 2 MB up to 5 MB, Sd below 2 MB, and Original in every other case.
	 */
	public static ImageSize fromFileSize(int fileSize) {
		for (ImageSize size : values())
			if (fileSize >= (size.minFileSizeMb * 1024 * 1024) && fileSize < (size.maxFileSizeMb * 1024 * 1024))
				return size;
		return Original;
	}
}
