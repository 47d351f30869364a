/*
 * JUnit tests that drive IscJcrypt through hex and Base64 conversion, device opening and PIN
 * login, certificate reading, digests, signing, digital envelopes and a client/server handshake.
 * Each call returns a status code (0 on success) and leaves its output in the shared strResult
 * field, so every test must read that field before the next call overwrites it. The shared
 * instance x is closed after each test.
 */
package isc.crypt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;

public class IscJcryptTest {
	/**
	 * Flag bits. B64 and B64CRLF pick Base64 output, the CRLF form wrapping lines. HASHED marks
	 * input that is already a digest. INCLUDE_DATA embeds the data, so verifySign can check the
	 * signature string alone.
	 */
	private static final int B64 = 0x00400000, B64CRLF = 0x00410000, HASHED = 0x10, INCLUDE_DATA = 0x01;
	private static final String TEXT = "hello world";
	private final IscJcrypt x = new IscJcrypt();

	@After
	public void close() {
		x.closeDevice();
	}

	/**
	 * Fails the test unless readCert returns 0, then hands back the certificate text left in
	 * strResult.
	 */
	private String cert(int type, int format) {
		assertEquals(0, x.readCert(type, format));
		return x.strResult;
	}

	@Test
	public void mainRunsEveryStep() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures stdout as UTF-8 so the Chinese output of main survives the round trip; the
		// finally block restores stdout even when main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			IscJcrypt.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out, out.contains("certInfo(9)=CN=审计管理员\n"));
		assertTrue(out, out.contains("certSerialnumber=0167\n"));
		// Splitting on the marker gives one more piece than there are markers, as long as the
		// output doesn't end with one, so this asserts exactly 7 successful steps.
		assertEquals(out, 7, out.split("--成功\\(").length - 1);
		assertTrue(out, out.contains("解数字信封=" + "1234567890".repeat(100) + "\n"));
	}

	@Test
	public void conversions() {
		byte[] b = TEXT.getBytes();
		assertEquals("68656C6C6F20776F726C64", x.ByteArrayToHexString(b));
		assertArrayEquals(b, x.HexStringToByteArray("68656c6c6f20776f726c64"));
		assertArrayEquals(b, x.Base64StringToByteArray(x.ByteArrayToBase64String(b)));
		String crlf = x.ByteArrayToBase64StringCrlf(new byte[100]);
		assertEquals(64, crlf.indexOf("\r\n"));
		assertArrayEquals(new byte[100], x.Base64StringToByteArray(crlf));
		// Skips the "XX" prefix and reads 6 characters in radix 0x10, which gives the 3 bytes of
		// "ABC".
		assertArrayEquals("ABC".getBytes(), x.StringToByteArray("XX414243", 2, 6, 0x10));
	}

	@Test
	public void openLoginAndClose() {
		assertEquals(0, x.openUsbKey());
		// The isDeviceOpened() method refreshes the isDeviceOpened field, so it must run before
		// the field is checked.
		x.isDeviceOpened();
		assertNotEquals(0, x.isDeviceOpened);
		assertEquals(0, x.readCert(2));
		assertEquals(0, x.closeDevice());
		x.isDeviceOpened();
		assertEquals(0, x.isDeviceOpened);
		assertEquals(0, x.openUsbKey("88888888"));
		assertEquals(0, x.checkKey());
	}

	@Test
	public void deviceErrors() {
		// The wrong PIN gives 3 and an unknown device gives 2. A fresh, unopened instance gives 1
		// from readCert.
		assertEquals(3, x.openUsbKey("12345678"));
		assertEquals(2, x.openDevice("nosuch"));
		assertEquals(1, new IscJcrypt().readCert(2));
		assertEquals("函数参数错误(0xb)", x.getErrMsg(11));
		assertEquals("未知错误(0x63)", x.getErrMsg(99));
	}

	@Test
	public void readCertInHexAndBase64() {
		x.openUsbKey();
		String hex = cert(2, 0);
		assertArrayEquals(x.HexStringToByteArray(hex), x.Base64StringToByteArray(cert(2, B64)));
		assertEquals("CN=usbkey sign", x.getCertInfo(hex, 9));
		assertNull(x.getCertInfo(hex, 5));
		// After getCertInfo returns null, errCode holds the reason.
		assertEquals(47, x.errCode);
	}

	@Test
	public void digest() {
		assertEquals(0, x.digestData("abc"));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", x.strResult);
		assertEquals(0, x.digestData("abc", 0, "SHA256"));
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", x.strResult);
	}

	@Test
	public void signAndVerify() {
		x.openUsbKey("88888888");
		String cert = cert(2, 0);
		assertEquals(0, x.sign(TEXT));
		assertEquals(0, x.verify(x.strResult, TEXT, 0, cert));
		// One changed character in the data makes verification fail with 8.
		assertEquals(8, x.verify(x.strResult, "hello worle", 0, cert));
		assertEquals(0, x.verify(x.strResult, TEXT, 0, cert, 0x52000000, null));
		assertEquals(0, x.sign(TEXT, 0, null, B64));
		assertEquals(0, x.verify(x.strResult, TEXT, 0, cert));
		// Leaves the hex SHA-1 digest in strResult; its 20 bytes are then signed as pre-hashed
		// input.
		x.digestData(TEXT);
		assertEquals(0, x.sign(x.strResult, 20, "SHA1", HASHED));
		assertEquals(0, x.verify(x.strResult, TEXT, 0, cert));
		assertEquals(5, x.sign(TEXT, 0, "MD5"));
	}

	@Test
	public void signDataAndVerifySign() {
		x.openUsbKey("88888888");
		String cert = cert(2, 0);
		assertEquals(0, x.signData(TEXT));
		String detached = x.strResult;
		assertEquals(0, x.verifySign(detached, TEXT, TEXT.length(), cert));
		assertEquals(8, x.verifySign(detached, "hello worle", TEXT.length(), cert));
		assertEquals(0, x.signData(TEXT, 0, null, null, INCLUDE_DATA | B64CRLF));
		assertTrue(x.strResult.contains("\r\n"));
		assertEquals(0, x.verifySign(x.strResult));
		x.digestData(TEXT);
		assertEquals(0, x.signData(x.strResult, 20, null, null, HASHED));
		assertEquals(0, x.verifySign(x.strResult, TEXT, TEXT.length(), cert));
	}

	@Test
	public void signingErrors() {
		assertEquals(11, x.sign(""));
		assertEquals(9, x.signData(""));
		assertEquals(9, x.verifySign(""));
		// Opening without a PIN is enough to read certificates, but signing then returns 4.
		x.openUsbKey();
		assertEquals(4, x.sign(TEXT));
		assertEquals(4, x.signData(TEXT));
	}

	@Test
	public void envelopes() {
		x.openUsbKey("88888888");
		String sign = cert(2, B64);
		assertEquals(0, x.envelopData(cert(1, 0), TEXT, 0, "RC4", "SHA1withRSA", 0));
		String env = x.strResult;
		assertEquals(0, x.unenvelopData(env, sign));
		assertEquals(TEXT, x.strResult);
		assertEquals(8, x.unenvelopData(env, cert(1, B64)));
		String last = env.substring(env.length() - 1);
		// Swaps the last character of the envelope to tamper with it, which makes decryption fail
		// with 8.
		assertEquals(8, x.unenvelopData(env.substring(0, env.length() - 1) + ("0".equals(last) ? "1" : "0"), sign));
		assertEquals(0, x.envelopData(cert(1, 0), TEXT));
		assertEquals(0, x.unenvelopData(x.strResult));
		assertEquals(TEXT, x.strResult);
		assertEquals(9, x.unenvelopData(""));
	}

	@Test
	public void handshake() {
		IscJcrypt server = new IscJcrypt();
		try {
			x.openUsbKey("88888888");
			assertEquals(0, server.openAuthSrv());
			assertEquals(0, x.clientHello(0));
			// Calls must run in order: clientHello, then serverHello, then clientAuth, then
			// serverAuth. serverHello returns a 32-character key and leaves the hello message in
			// server.strResult.
			String key = server.serverHello(x.strResult);
			assertEquals(32, key.length());
			String hello = server.strResult;
			assertEquals(0, x.clientAuth(hello));
			String auth = x.strResult;
			// Flips the first character to corrupt the client's auth message.
			String changed = (auth.charAt(0) == '0' ? "1" : "0") + auth.substring(1);
			assertEquals(8, server.serverAuth(changed, hello));
			assertEquals(0, server.serverAuth(auth, hello));
			// A successful serverAuth leaves the client's signing certificate in server.strResult.
			assertEquals(cert(2, 0), server.strResult);
		} finally {
			server.closeDevice();
		}
	}
}
