package com.qualevio.niaobushi.utils;

import static org.junit.Assert.assertEquals;

import org.apache.http.entity.StringEntity;
import org.junit.Test;

/** How NetUtils reads a reply's body. */
public class NetUtilsTest {

	@Test
	public void shortEmptyAndMissingBodiesReadWhole() throws Exception {
		assertEquals("7", NetUtils.retrieveInputStream(new StringEntity("7", "UTF-8")));
		assertEquals("", NetUtils.retrieveInputStream(new StringEntity("", "UTF-8")));
		assertEquals("", NetUtils.retrieveInputStream(null));
	}
}
