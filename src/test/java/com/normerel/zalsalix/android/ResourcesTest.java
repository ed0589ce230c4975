/*
 * Reads strings.xml from the test classpath, takes the app_name text out with a regular expression
 * and checks that R.string.app_name resolves to the same text in the app.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The packaged resources reach the app: R's ids find the texts of strings.xml. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	@Test
	public void appNameIsTheTextOfStringsXml() throws Exception {
		final String xml;
		try (InputStream in = getClass().getResourceAsStream("/strings.xml")) {
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The pattern takes the text up to the first '<'; if no entry matches, group throws
		// IllegalStateException and the test errors rather than failing an assertion.
		final Matcher m = Pattern.compile("<string name=\"app_name\">([^<]*)</string>").matcher(xml);
		m.find();
		assertEquals(m.group(1), RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
