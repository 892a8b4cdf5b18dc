/*
 * Checks that ApplicationProperties.load hands back its keys in the order they appear in the file.
 * The test writes a three-key file into a temporary folder, collects the keys from getKeysIterator
 * and compares them with the written order.
 */
package com.veldemex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationPropertiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadKeepsTheFileKeyOrder() throws Exception {
		File file = tmp.newFile("app.properties");
		// The keys are not in alphabetical order, so a sorted result would fail the comparison.
		Files.write(file.toPath(), "zeta=1\nalpha=2\nmid=3\n".getBytes(StandardCharsets.UTF_8));
		List keys = new ArrayList();
		for (Iterator iter = ApplicationProperties.load(file.getPath()).getKeysIterator(); iter.hasNext();) {
			keys.add(iter.next());
		}
		assertEquals(Arrays.asList("zeta", "alpha", "mid"), keys);
	}
}
