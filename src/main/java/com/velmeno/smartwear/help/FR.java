package com.velmeno.smartwear.help;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Turns a Word (.docx) document into an HTML file beside it, one paragraph each, headings as
 * headings, and gives its file:// URL in returnPath.
 */
public class FR {
	private static final String TAG = "FR";
	public String returnPath = "about:blank";

	public FR(String path) {
		String htmlPath = path.substring(0, path.lastIndexOf('.')) + ".html";
		try {
			StringBuilder html = new StringBuilder();
			html.append("<html><head><meta charset=\"utf-8\"/></head><body>\n");
			ZipFile docx = new ZipFile(path);
			try {
				ZipEntry entry = docx.getEntry("word/document.xml");
				XmlPullParser parser = Xml.newPullParser();
				// Names are matched with their "w:" prefix.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(docx.getInputStream(entry), "UTF-8");
				appendParagraphs(parser, html);
			} finally {
				docx.close();
			}
			html.append("</body></html>\n");
			Writer writer = new OutputStreamWriter(new FileOutputStream(htmlPath), "UTF-8");
			try {
				writer.write(html.toString());
			} finally {
				writer.close();
			}
			returnPath = "file://" + htmlPath;
		} catch (Exception e) {
			Log.e(TAG, "cannot convert " + path, e);
		}
		Log.d(TAG, "returnPath: " + returnPath);
	}

	/**
	 * Appends each w:p as a paragraph holding the text of its w:t runs; a Title or Heading style
	 * makes it a heading.
	 */
	private void appendParagraphs(XmlPullParser parser, StringBuilder html) throws Exception {
		StringBuilder text = null;
		String tag = "p";
		boolean inText = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("w:p".equals(name)) {
					text = new StringBuilder();
					tag = "p";
				} else if ("w:pStyle".equals(name)) {
					String style = parser.getAttributeValue(null, "w:val");
					if (style != null && (style.startsWith("Title") || style.startsWith("Heading"))) {
						tag = "h3";
					}
				} else if ("w:t".equals(name)) {
					inText = true;
				}
			} else if (event == XmlPullParser.TEXT && inText && text != null) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				if ("w:t".equals(name)) {
					inText = false;
				} else if ("w:p".equals(name) && text != null) {
					html.append('<').append(tag).append('>').append(TextUtils.htmlEncode(text.toString()))
							.append("</").append(tag).append(">\n");
					text = null;
				}
			}
		}
	}
}
