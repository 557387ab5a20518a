/*
 * Bundles one image download job: source URL, cache file, broadcast name and context, plus the
 * bitmap the download fills in.
 */
package com.zalretec.eshurim;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

class ImageDownloaderClass {
	
	ImageDownloaderClass(String url, File file, String strBroadActivityName, Context context){
		this.url = url;
		this.file = file;
		this.strActivityName = strBroadActivityName;
		this.context = context;
	}
	
	String url;
	File file = null;
	String strActivityName = null;
	Context context = null;
	Bitmap bitmap = null;
	
}
