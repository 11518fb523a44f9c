/*
 * Writes digests to XML files and reads them back, and checks that input that is not a digest is
 * refused.
 */
package gov.rallaren.nest.common.watching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DigestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenDigestReadsBackNewestFirst() throws Exception {
		// Issued changes are given oldest first, at 1000 and 3000 ms; once read back, new is
		// expected at index 0.
		final Digest digest = new Digest("changes",
				Arrays.asList(new DigestChange("old", new Date(1000L)), new DigestChange("new", new Date(3000L))),
				Arrays.asList(new DigestChange("gone", new Date(2000L))));
		final File file = folder.newFile("digest.xml");
		digest.toFile(file);

		final Digest read = Digest.fromFile(file);
		assertEquals("changes", read.getSubject());
		assertEquals("new", read.getIssued().get(0).getItem());
		assertEquals(new Date(3000L), read.getIssued().get(0).getWhenItemChanged());
		assertEquals("old", read.getIssued().get(1).getItem());
		assertEquals("gone", read.getRevoked().get(0).getItem());
	}

	@Test(expected = DigestException.class)
	public void aDocumentThatIsNoDigestIsRefused() throws Exception {
		// Any root element other than a digest's is expected to raise DigestException rather than
		// a bare JAXB exception.
		Digest.fromString("<other/>");
	}

	@Test
	public void aFileThatIsNoDigestIsRefusedAndLeftClosed() throws Exception {
		final File file = folder.newFile("other.xml");
		Files.write(file.toPath(), "<other/>".getBytes());
		try {
			Digest.fromFile(file);
			fail();
		} catch (DigestException e) {
			// This check works only on Linux. After the refusal, each open descriptor of this
			// process under /proc/self/fd is resolved, and none may still point at the file, so
			// the reader must close its stream on failure.
			try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
				for (Path descriptor : open) {
					assertNotEquals(file.toPath().toRealPath(), Files.readSymbolicLink(descriptor));
				}
			}
		}
	}
}
