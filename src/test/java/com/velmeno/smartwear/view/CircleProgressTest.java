package com.velmeno.smartwear.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.velmeno.smartwear.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home rings read the CircleProgressBar styleable by index: these draw the home pages' rings
 * and look for each colour where the layout's values put it (200dp rings at mdpi, 20px thumbs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleProgressTest {

	private View inflate(int layout) {
		View page = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
		page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 320, 400);
		return page;
	}

	private Bitmap draw(View view) {
		// the progress animations run for 1.5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void stepsRingStartsAtTheTopAndFillsClockwise() {
		CircleProgressSports ring = (CircleProgressSports) inflate(R.layout.sports)
				.findViewById(R.id.circle_progress_sports);
		ring.setMaxProgress(1000, 100);
		ring.resetAnimaProgress();
		ring.setProgress(250);
		ring.setInnerProgress(50);
		Bitmap bitmap = draw(ring);

		assertEquals(200, ring.getWidth());
		// a quarter of the steps ring, from 12 to 3 o'clock, and its thumb at 3 o'clock
		assertEquals(0xFF3AAE36, bitmap.getPixel(164, 36));
		assertEquals(0xFF1B5E20, bitmap.getPixel(190, 100));
		// the calories ring starts inside it, circleWidth + innerSpace from the top
		assertEquals(0xFFFF9800, bitmap.getPixel(100, 34));
		// the background PNG shows where no arc is drawn
		assertEquals(0xFFE8E8E8, bitmap.getPixel(36, 164));
	}

	@Test
	public void sleepRingShowsLightThenDeepSleepFromTheTop() {
		CircleProgressSleep ring = (CircleProgressSleep) inflate(R.layout.sleep)
				.findViewById(R.id.circle_progress_sleep);
		ring.setMaxProgress(480);
		ring.resetAnimaProgress();
		ring.setLightProgress(120);
		ring.setDeepProgress(120);
		Bitmap bitmap = draw(ring);

		// light sleep from 12 to 3 o'clock, deep sleep on to 6 o'clock
		assertEquals(0xFF64B5F6, bitmap.getPixel(157, 43));
		assertEquals(0xFF283593, bitmap.getPixel(157, 157));
		assertEquals(0xFFE3E8F4, bitmap.getPixel(43, 157));
	}

	@Test
	public void goalSliderMadeInCodeDrawsItsThumb() {
		SettingsTargetView slider = new SettingsTargetView(RuntimeEnvironment.getApplication());
		slider.layout(0, 0, 200, 200);
		slider.setProgress(50);
		Bitmap bitmap = draw(slider);

		// radius 12: at 6 o'clock the 36 px thumb is centred 18 px above the middle, past the ticks
		assertEquals(0xFF3AAE36, bitmap.getPixel(100, 68));
	}
}
