/*
 * Round-trips a password holding a non-ASCII character through encrypt and decrypt, then expects
 * decrypt to throw on "s3cr3t", whose first pair "s3" is not hex.
 */
package pt.melbenex.noipupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MCryptTest {

	@Test
	public void decryptsWhatEncryptStoredAndThrowsOnOtherText() throws Exception {
		MCrypt mcrypt = new MCrypt();
		assertEquals("s3cr3t pässword",
				new String(mcrypt.decrypt(mcrypt.encrypt("s3cr3t pässword")), "UTF-8"));
		try {
			mcrypt.decrypt("s3cr3t");
			fail("plain text decrypted");
		} catch (Exception expected) {
		}
	}
}
