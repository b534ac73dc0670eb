package com.velmeno.smartwear.stubs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's image crop screen (the activity for com.android.camera.action.CROP,
 * which isn't here): it reads the picture at the request's data URI, cuts its largest centred part
 * of the asked aspect (aspectX:aspectY), scales that to outputX x outputY and returns it in the
 * "data" extra, as return-data asks.
 */
public class StandInCropper {

	/** The result Intent of the crop the app asked for. */
	public static Intent crop(Context context, Intent request) throws IOException {
		Bitmap picture;
		InputStream in = context.getContentResolver().openInputStream(request.getData());
		try {
			picture = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		int aspectX = request.getIntExtra("aspectX", picture.getWidth());
		int aspectY = request.getIntExtra("aspectY", picture.getHeight());
		int width = Math.min(picture.getWidth(), picture.getHeight() * aspectX / aspectY);
		int height = width * aspectY / aspectX;
		Bitmap cut = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
				(picture.getHeight() - height) / 2, width, height);
		Bitmap data = Bitmap.createScaledBitmap(cut, request.getIntExtra("outputX", width),
				request.getIntExtra("outputY", height), true);
		return new Intent().putExtra("data", data);
	}
}
