/*
 * Waits up to 60 s for the root web app page to answer 200, then checks that its body names the
 * KNX configuration box.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RootAppTest {

	@Test
	public void rootWebAppPageAnswers() throws Exception {
		KnxBoxRuntime.Answer answer = KnxBoxRuntime.get().await("/rootapp/", 200, 60000);
		assertEquals(answer.toString(), 200, answer.status);
		assertTrue(answer.body, answer.body.contains("KNX configuration box"));
	}
}
