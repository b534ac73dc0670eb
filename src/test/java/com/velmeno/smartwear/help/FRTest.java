/*
 * Checks that FR turns each bundled .docx guide into an .html file beside it, in the app's files
 * folder. check copies the raw resource there first, builds FR from that path, then reads the file
 * named by returnPath's path and looks for a known heading and paragraph.
 */
package com.velmeno.smartwear.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velmeno.smartwear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class FRTest {

	@Test
	public void guidesBecomeHtmlFilesHoldingTheirParagraphs() throws Exception {
		check(R.raw.instructions_en, "instructions_en",
				"<h3>SmartWear user guide</h3>", "<p>An event alarm makes the band vibrate");
		// The same check with the second guide, whose heading and first paragraph are in Chinese.
		check(R.raw.instructions, "instructions",
				"<h3>SmartWear 使用说明</h3>", "<p>定时提醒会在你设定的时间");
	}

	/**
	 * Copies the guide to the files folder as FileReadFragment does, then converts it.
	 */
	private void check(int rawId, String name, String heading, String paragraph) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File docx = new File(context.getFilesDir(), name + ".docx");
		InputStream in = context.getResources().openRawResource(rawId);
		// REPLACE_EXISTING lets the copy succeed when the file already exists.
		Files.copy(in, docx.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();

		FR fr = new FR(docx.getPath());

		File html = new File(context.getFilesDir(), name + ".html");
		assertEquals("file://" + html.getPath(), fr.returnPath);
		String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		// Passing the whole HTML as the message shows what was produced when the text is missing.
		assertTrue(text, text.contains(heading));
		assertTrue(text, text.contains(paragraph));
	}
}
