/*
 * Runs one HTTP request per instance for native code. Native code creates it through create,
 * supplies headers, auth, body, timeout and redirect limit through the @Keep setters, then calls
 * sendRequest. sendRequest loops: it applies settings and an Authorization header, attaches a
 * cached TLS socket factory, writes the body and reads the status. It then reopens the connection
 * for I/O errors, 401 challenges or 301/302 redirects until none applies. Status, headers, body
 * bytes and errors go back through the native callbacks keyed by nativeId; the static buffer is
 * shared by all instances under ioLock, and TLS setups are shared through sessionCache.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.Keep;

import app.support.common.ClientKeyManager;
import app.support.common.LenientTrustManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HTTPConnectionImpl {

	/**
	 * Holds decoded target-info entries indexed by entry id; slot 0 stays unused because id 0 ends
	 * the list. Ids 1–5 and 9 hold Strings, 6 an Integer, 7 a Long, 8 and 10 raw byte arrays;
	 * other ids are read past and dropped.
	 */
	public static class MessageFields {

		public final Object[] values = new Object[11];

		/**
		 * Casts without checking, so asking for id 6, 7, 8 or 10 throws ClassCastException; an
		 * absent id returns null.
		 */
		public String getString(int idx) {
			return (String) values[idx];
		}

		// reads id/length/value pairs until the terminating id 0
		void readFrom(InputStream s) throws IOException {
			while (true) {
				int id = readUInt16(s);
				if (id == 0) {
					return;
				}
				// The length is a little-endian 16-bit value, 0 to 65535; a zero length yields an
				// empty array, and for string ids an empty string.
				byte[] value = new byte[readUInt16(s)];
				s.read(value);
				switch (id) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
					values[id] = new String(value, StandardCharsets.UTF_16LE);
					break;
				case 6: {
					ByteBuffer b = ByteBuffer.wrap(value);
					b.order(ByteOrder.LITTLE_ENDIAN);
					// Reads only the first four bytes; a value shorter than four bytes throws
					// BufferUnderflowException.
					values[id] = b.getInt();
					break;
				}
				case 7: {
					ByteBuffer b = ByteBuffer.wrap(value);
					b.order(ByteOrder.LITTLE_ENDIAN);
					values[id] = b.getLong();
					break;
				}
				case 8:
				case 10:
					values[id] = value;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Parses a server challenge message. It checks the eight-byte signature and message type 2,
	 * then reads the target name, flags and an eight-byte value kept in timestamp. When the
	 * 0x00800000 flag is set, it also loads the target-info block into fields.
	 */
	public static class NtlmChallenge {

		public long timestamp;
		public MessageFields fields = new MessageFields();

		public NtlmChallenge(final byte[] response) throws IOException {
			ByteArrayInputStream s = new ByteArrayInputStream(response);
			// Signature and type are read little-endian; a mismatch, or input too short to hold
			// them, throws IOException.
			if (readUInt64(s) != 0x005053534D4C544EL || (readUInt16(s) | readUInt16(s) << 16) != 2) {
				throw new IOException();
			}
			int targetNameLength = readUInt16(s);
			readUInt16(s);//targetNameMaxLength
			int targetNameOffset = readUInt16(s) | readUInt16(s) << 16;
			String targetName = targetNameLength > 0 ? new String(response, targetNameOffset, targetNameLength, StandardCharsets.UTF_16LE) : null;
			int flags = readUInt16(s) | readUInt16(s) << 16;
			// This value is later hashed together with the client blobs in createNtlmResponse.
			timestamp = readUInt64(s);
			readUInt64(s);
			int targetInfoOffset = 0;
			// Only with this flag does the header carry the target-info length, max length and
			// offset; otherwise fields stays empty.
			if ((flags & 0x00_80_00_00) != 0) {
				readUInt16(s);
				readUInt16(s);// maxLen
				targetInfoOffset = readUInt16(s) | readUInt16(s) << 16;
			}
			if ((flags & 0x02_00_00_00) != 0) {
				readUInt64(s);
			}
			if ((flags & 0x00_80_00_00) != 0) {

				// The target-info entries are read from their offset until the id-0 terminator.
				fields.readFrom(new ByteArrayInputStream(response, targetInfoOffset, response.length - targetInfoOffset));
			}
		}
	}

	/**
	 * Writes val as four little-endian bytes; the short casts keep each 16-bit half and the masks
	 * keep one byte each, e.g. 0x12345678 writes 78 56 34 12.
	 */
	public static void writeUInt32(OutputStream s, int val) throws IOException {
		s.write(((short)val) & 0xFF);
		s.write((((short)val) >> 8) & 0xFF);
		s.write(((short)(val >> 16)) & 0xFF);
		s.write((((short)(val >> 16)) >> 8) & 0xFF);
	}

	/**
	 * Combines two bytes little-endian into 0..65535, e.g. bytes 0x34, 0x12 give 0x1234; end of
	 * stream on either byte throws IOException.
	 */
	public static int readUInt16(InputStream s) throws IOException {
		int b0 = s.read();
		int b1 = s.read();
		if (b0 == -1 || b1 == -1) {
			throw new IOException();
		}
		return b1 << 8 | b0;
	}

	public static long readUInt64(InputStream s) throws IOException {
		// The low word is masked so a set top bit does not sign-extend into the high word, while
		// the high word's sign bit becomes bit 63.
		long a = (readUInt16(s) | readUInt16(s) << 16) & 0xFFFFFFFFL;
		long b = (long)(readUInt16(s) | readUInt16(s) << 16) << 32;
		return a | b;
	}

	/**
	 * Serialises values back to back, little-endian: byte[] as is, Short as 2 bytes, Integer 4,
	 * Long 8, String as UTF-16LE with no length or terminator; any other type throws
	 * RuntimeException. Int literals therefore take four bytes, so callers cast to short for
	 * two-byte fields, e.g. pack((short)5, 7) gives 05 00 07 00 00 00.
	 */
	public static byte[] pack(Object... values) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		try {
			for (Object v : values) {
				if (v instanceof byte[]) {
					s.write((byte[])v);
				} else if (v instanceof Short) {
					int val = (short)v;
					s.write(val & 0xFF);
					s.write((val >> 8) & 0xFF);
				} else if (v instanceof Integer) {
					int val = (int)v;
					writeUInt32(s, val);
				} else if (v instanceof Long) {
					long val = (long)v;
					writeUInt32(s, (int)(val & 0xFFFFFFFFL));
					writeUInt32(s, (int)((val >> 32) & 0xFFFFFFFFL));
				} else if (v instanceof String) {
					s.write(((String)v).getBytes(StandardCharsets.UTF_16LE));
				} else {
					throw new RuntimeException();
				}
			}
			// ByteArrayOutputStream does not fail on write or close, so the catch only satisfies
			// the declared exception.
			s.close();
		} catch (IOException ignore) {
		}
		return s.toByteArray();
	}

	/**
	 * Callbacks into native code; all but NativeCalcMD4 name the request by nativeId, and a false
	 * result from NativeWriteResult stops readResponse's copy loop.
	 */
	public static native void NativeCalcMD4(byte[] data, byte[] out);
	public static native void NativeAddResponseHeader(long id, String hdr);
	public static native boolean NativeWriteResult(long id, byte[] data, int size);
	public static native void NativeResultStatus(long id, int status);
	public static native void NativeError(long id, String error, int category);
	public static native int NativeChooseClientCertificate(long id, byte[][] principals);
	public static native void NativeSetEffectiveAuth(long id, int auth);

	/**
	 * One scratch buffer for every instance and thread; reopen, writeBody and readResponse use it
	 * only while holding ioLock, so only one transfer copies at a time.
	 */
	public static final byte[] buffer = new byte[10000];
	public static final Object ioLock = new Object();

	/**
	 * Accepts every hostname; getSslConnection installs it only when the entry's trust mode is not
	 * unversatile.
	 */
	public static final HostnameVerifier ALLOW_ALL_VERIFIER = new HostnameVerifier() {

		@Override
		@SuppressLint("BadHostnameVerifier")
		public boolean verify(final String hostname, final SSLSession session) {
			return true;
		}
	};

	/**
	 * A TLS setup shared by requests with identical certificate and trust parameters; handle holds
	 * the nativeId of the request using it, or 0, and lastUsed drives the 30-minute eviction.
	 */
	public static class SslCacheEntry {

		public SSLSocketFactory socketFactory;
		public HostnameVerifier hostnameVerifier;
		public long handle, lastUsed;
	}

	/**
	 * Keyed by a Base64 MD5 digest of the TLS parameters; synchronizedMap makes single get and put
	 * atomic, but iteration must hold the map's lock.
	 */
	public static final Map<String, SslCacheEntry> sessionCache = Collections.synchronizedMap(new HashMap<>());

	public final long nativeId;
	public HttpURLConnection connection;
	public InputStream body;
	/**
	 * authFlags is the set of schemes the caller allows and authScheme the one in use: 0 means
	 * none chosen yet, 1 Basic, and any bit of 0xcc takes the NTLM/Negotiate path.
	 */
	public int authFlags, authScheme;
	public int timeout;
	/**
	 * Zero disables redirects; a negative value allows any number, since followRedirect only
	 * decrements positive counts.
	 */
	public int redirectsLeft;
	public String method;
	public String user, password;
	/**
	 * Flat name/value list, name at even index and value at the next odd index, replayed onto
	 * every reopened connection.
	 */
	public final List<String> headers = new ArrayList<>(10);

	/**
	 * A malformed URL or unsupported protocol is reported to native code instead of thrown,
	 * leaving connection null so the body setters and sendRequest do nothing.
	 */
	public HTTPConnectionImpl(final long id, final String url, final String method) {
		nativeId = id;
		try {
			this.method = method;
			open(url);
		} catch (Exception e) {
			reportError(e);
		}
	}

	/**
	 * Caching and automatic redirects are off so followRedirect handles 301/302 itself and reopen
	 * can resend the body.
	 */
	public void open(String url) throws IOException {
		connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(true);
	}

	/**
	 * Replaces the connection with a fresh one for url; if a body exists it is rewound with
	 * reset(), and its available() count sets the streaming length, so the body stream must
	 * support reset.
	 */
	public final void reopen(String url, boolean drain) throws IOException {
		// Draining reads and discards the previous response, taking the error stream when
		// getInputStream fails on a non-2xx status.
		if (drain) {
			InputStream s = null;
			int status = connection.getResponseCode();
			try {
				try {
					s = connection.getInputStream();
				} catch (IOException e) {
					// A 2xx status whose input stream fails leaves nothing to drain, so s stays
					// null.
					s = status >= 200 && status < 300 ? null : connection.getErrorStream();
				}
				if (s != null) {
					synchronized (ioLock) {
						while (s.read(buffer) != -1);
					}
				}
			} finally {
				if (s != null) {
					try {
						s.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		// disconnect nulls connection before open assigns the new one, so a failing open leaves
		// connection null.
		disconnect();
		open(url);
		if (body != null) {
			connection.setDoOutput(true);
			body.reset();
			setStreamingLength(body.available());
		}
	}

	public final void reopenCurrent(boolean drain) throws IOException {
		reopen(connection.getURL().toString(), drain);
	}

	/**
	 * Follows only 301 and 302; other 3xx codes, a missing or empty Location, or redirectsLeft of
	 * 0 leave the current response as the result.
	 */
	public final boolean followRedirect() throws IOException {
		if (redirectsLeft != 0) {
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
				String location = connection.getHeaderField("Location");
				if (location != null && location.length() > 0) {
					// A relative location is resolved against the current url.
					reopen(new URL(connection.getURL(), location).toString(), true);
					// e.g. redirectsLeft 2 allows two redirects and then stops at 0, while -1
					// never reaches 0.
					if (redirectsLeft > 0) { redirectsLeft--; }
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Bodies of 1024 bytes or more stream with a fixed Content-Length; shorter ones keep
	 * HttpURLConnection's default buffering.
	 */
	public final void setStreamingLength(long length) {
		if (length >= 1024) {
			connection.setFixedLengthStreamingMode(length);
		}
	}

	/**
	 * Copies the whole body through the shared buffer under ioLock; try-with-resources closes the
	 * request stream, ending the upload before getResponseCode runs.
	 */
	public final void writeBody() throws IOException {
		if (body != null && connection.getDoOutput()) {
			try (OutputStream s = connection.getOutputStream()) {
				synchronized (ioLock) {
					int rcv;
					while ((rcv = body.read(buffer)) != -1) {
						s.write(buffer, 0, rcv);
					}
					s.flush();
				}
			}
		}
	}

	/**
	 * Sends each value as its own "Key: value" line, so a repeated header name yields several
	 * lines.
	 */
	public final void copyResponseHeaders() {
		Map<String, List<String>> headers = connection.getHeaderFields();
		if (headers.size() > 0) {
			for (String key : headers.keySet()) {
				List<String> value = headers.get(key);
				if (value != null) {
					for (String v : value) {
						String h = key + ": " + v;
						NativeAddResponseHeader(nativeId, h);
					}
				}
			}
		}
	}

	/**
	 * For non-2xx statuses the body comes from the error stream when getInputStream fails; a 2xx
	 * failure is rethrown. Copying stops at end of stream or when NativeWriteResult returns false.
	 */
	public final void readResponse(int status) throws IOException {
		InputStream s = null;
		try {
			try {
				s = connection.getInputStream();
			} catch (IOException e) {
				if (status < 200 || status >= 300) {
					s = connection.getErrorStream();
				} else {
					throw e;
				}
			}
			int rcv;
			if (s != null) {
				synchronized (ioLock) {
					while ((rcv = s.read(buffer)) != -1 && NativeWriteResult(nativeId, buffer, rcv));
				}
			}
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Runs before every attempt because each reopen starts a connection with no method, timeouts
	 * or headers; a timeout of 0 or less becomes 1000000 ms for connect and read.
	 */
	public final void applyRequestSettings() throws ProtocolException {
		connection.setRequestMethod(method);
		connection.setConnectTimeout(timeout > 0 ? timeout : 1000000);
		connection.setReadTimeout(timeout > 0 ? timeout : 1000000);
		if (headers.size() > 0) {
			for (int i = 0; i < headers.size(); i += 2) {
				connection.addRequestProperty(headers.get(i), headers.get(i + 1));
			}
		}
	}

	/**
	 * Builds the authenticate message for a parsed challenge. The key is the HMAC-MD5, under the
	 * natively computed MD4 of the password, of the upper-cased user name plus domain. That key
	 * then HMACs the challenge value with a client blob (v2Ans) and with the nonce alone (v1Ansi).
	 */
	public final byte[] createNtlmResponse(NtlmChallenge challenge) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
		byte[] clientNonce = new byte[8];
		{
			SecureRandom rnd = new SecureRandom();
			rnd.nextBytes(clientNonce);
		}
		String domain = challenge.fields.getString(2);
		String userName = user;
		int posDomain = user.indexOf('\\');
		if (posDomain != -1) {
			domain = userName.substring(0, posDomain).toUpperCase();
			userName = userName.substring(posDomain + 1);
		} else if ((posDomain = user.lastIndexOf('@')) != -1) {
			domain = userName.substring(posDomain + 1).toUpperCase();
			userName = userName.substring(0, posDomain);
		}
		byte[] res = new byte[16];
		// password is used directly, so a null one throws NullPointerException, which
		// addAuthHeader catches and prints.
		NativeCalcMD4(password.getBytes(StandardCharsets.UTF_16LE), res);
		Mac mdi = Mac.getInstance("HmacMD5");
		mdi.init(new SecretKeySpec(res, mdi.getAlgorithm()));
		byte[] hash = mdi.doFinal(pack(userName.toUpperCase() + domain));
		mdi.init(new SecretKeySpec(hash, mdi.getAlgorithm()));
		// Adds a fixed millisecond offset to the clock and multiplies by ten, e.g. a clock of 0 ms
		// gives 116444736000000.
		long timestamp = (System.currentTimeMillis() + 11_644_473_600_000L) * 10L;
		// Only string entries 1–5 and entry 7 (0L when absent) are echoed from the challenge into
		// the new target-info list.
		Object[] fields = new Object[11];
		fields[3] = challenge.fields.getString(3);
		fields[4] = challenge.fields.getString(4);
		fields[1] = challenge.fields.getString(1);
		fields[2] = challenge.fields.getString(2);
		fields[5] = challenge.fields.getString(5);
		fields[7] = challenge.fields.values[7] == null ? 0L : (long)challenge.fields.values[7];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Re-encodes entries in id order with the same layout readFrom parses: two-byte id,
		// two-byte length, value.
		for (int i = 0; i < fields.length; i++) {
			Object field = fields[i];
			if (field != null) { // id, length, value
				out.write(i & 0xFF);
				out.write((i >> 8) & 0xFF);
				switch (i) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9: {
					byte[] value = ((String)field).getBytes(StandardCharsets.UTF_16LE);
					int len = value.length;
					out.write(len & 0xFF);
					out.write((len >> 8) & 0xFF);
					out.write(value);
					break;
				}
				case 6: {
					out.write(4);
					out.write(0);
					writeUInt32(out, (int)field);
					break;
				}
				case 7: {
					out.write(8);
					out.write(0);
					long ts = (long)field;
					writeUInt32(out, (int)(ts & 0xffffffffL));
					writeUInt32(out, (int)((ts >> 32) & 0xffffffffL));
					break;
				}
				case 8:
				case 10: {
					byte[] value = (byte[])field;
					int len = value.length;
					out.write(len & 0xFF);
					out.write((len >> 8) & 0xFF);
					out.write(value);
					break;
				}
				}
			}
		}
		// Four zero bytes form an id-0 entry with zero length, the terminator readFrom stops at.
		writeUInt32(out, 0);// MSV_AV_EOL
		out.close();
		byte[] targetInfo = out.toByteArray();
		// Client blob: Integer 257 packs as 01 01 00 00, then four zero bytes, timestamp, nonce,
		// four zero bytes, the target info and four final zero bytes.
		byte[] v2_client_challenge = pack(257, 0, timestamp, clientNonce, 0, targetInfo, 0);
		// v2Ans is the 16-byte HMAC of the challenge value plus blob, followed by the blob itself.
		byte[] v2Ans = pack(mdi.doFinal(pack(challenge.timestamp, v2_client_challenge)), v2_client_challenge);
		// reset clears pending input but keeps the key, so v1Ansi is the HMAC of challenge value
		// plus nonce followed by the nonce, 24 bytes.
		mdi.reset();
		byte[] v1Ansi = pack(mdi.doFinal(pack(challenge.timestamp, clientNonce)), clientNonce);
		byte[] domainMsg = domain.getBytes(StandardCharsets.UTF_16LE);
		byte[] userMsg = userName.getBytes(StandardCharsets.UTF_16LE);
		byte[] workstationMsg = "WORKSTATION".getBytes(StandardCharsets.UTF_16LE);
		// The header is 0x40 bytes: signature, type 3, five payload descriptors of length, length
		// again and four-byte offset, eight zero bytes and a flags value. Payloads follow in
		// descriptor order, so each offset is 0x40 plus the lengths before it.
		byte sig[] = pack(0x005053534D4C544EL/*"NTLMSSP\0"*/, 3, (short)v1Ansi.length, (short)v1Ansi.length, 0x40, (short)v2Ans.length,
						(short)v2Ans.length, 0x40 + v1Ansi.length, (short)domainMsg.length, (short)domainMsg.length,
						0x40 + v1Ansi.length + v2Ans.length, (short)userMsg.length, (short)userMsg.length,
						0x40 + v1Ansi.length + v2Ans.length + domainMsg.length, (short)workstationMsg.length,
						(short)workstationMsg.length, 0x40 + v1Ansi.length + v2Ans.length + domainMsg.length + userMsg.length,
						0L, 557573, v1Ansi, v2Ans, domainMsg, userMsg, workstationMsg);
		return sig;
	}

	/**
	 * Adds nothing without a user or a chosen scheme. Basic uses Base64 of user:password, with an
	 * empty password when null. For any 0xcc bit the word is Negotiate if a 0x84 bit is set, else
	 * NTLM. Failures are printed and the request goes out without the header.
	 */
	public final void addAuthHeader(Object[] cache) {
		if (user != null && !user.isEmpty() && authScheme != 0) {
			String pwd = password != null ? password : "";
			if (authScheme == 1) {
				connection.addRequestProperty("Authorization", "Basic " +
								Base64.encodeToString((user + ":" + pwd).getBytes(), Base64.NO_WRAP));
			} else if ((authScheme & 0xcc) != 0) {
				String scheme;
				if ((authScheme & 0x84) != 0) {
					scheme = "Negotiate";
				} else {
					scheme = "NTLM";
				}
				try {
					// cache[0] is null on the first attempt and after each redirect; those send a
					// message-type-1 packet of signature, type, flags value and sixteen zero
					// bytes.
					byte[] header = cache[0] == null ? pack(0x005053534D4C544EL, 1, 557575, 0L, 0L)
									: createNtlmResponse((NtlmChallenge)cache[0]);
					String hdr = Base64.encodeToString(header, Base64.NO_WRAP);
					connection.addRequestProperty("Authorization", scheme + " " + hdr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Acts only on a 401 when some scheme is allowed. If none is chosen yet, the first
	 * WWW-Authenticate entry whose scheme word is allowed sets authScheme, by header order, and
	 * native code is told the choice.
	 */
	public final boolean retryWithAuth(Object[] cache) throws IOException {
		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && authFlags != 0) {
			boolean reopen = authScheme == 0;
			if (reopen) {
				List<String> wwwAuth = connection.getHeaderFields().get("WWW-Authenticate");
				if (wwwAuth != null) {
					for (String hdr : wwwAuth) {
						int spPos = hdr.indexOf(' ');
						String proto = spPos >= 0 ? hdr.substring(0, spPos) : hdr;
						int scheme;
						if (proto.equals("Negotiate") && (authFlags & 0x84) != 0) {
							authScheme = scheme = authFlags & 0x84;
						} else if (proto.equals("NTLM") && (authFlags & 0x48) != 0) {
							authScheme = scheme = authFlags & 0x48;
						} else if (proto.equals("Basic") && (authFlags & 1) != 0) {
							authScheme = scheme = 1;
						} else {
							continue;
						}
						NativeSetEffectiveAuth(nativeId, scheme);
						break;
					}
				}
			}
			// True means the connection was reopened and the loop sends again; false accepts the
			// 401 as the result.
			if (authScheme != 0 && user != null && !user.isEmpty()) {
				if (authScheme == 1) {
					// Basic gets one retry: cache[0] = this marks it, so a second 401, or a scheme
					// preset by the caller whose header already went out, ends the loop.
					if (!reopen || cache[0] != null) {
						cache[0] = this;
						return false;
					}
					reopenCurrent(true);
					cache[0] = this;
					return true;
				} else {
					// For NTLM or Negotiate the first 401 just reopens so the next pass sends the
					// type-1 message; a later 401 is parsed from the Base64 after the first space
					// of the first header that has one, and a bad challenge throws IOException out
					// of sendRequest.
					if (reopen) {
						reopenCurrent(true);
						return true;
					} else {
						List<String> wwwAuth = connection.getHeaderFields().get("WWW-Authenticate");
						if (wwwAuth != null) {
							for (String hdr : wwwAuth) {
								int spPos = hdr.indexOf(' ');
								if (spPos == -1) {
									continue;
								}
								cache[0] = new NtlmChallenge(Base64.decode(hdr.substring(spPos + 1), Base64.DEFAULT));
								reopenCurrent(true);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Keep
	public static HTTPConnectionImpl create(long id, String url, String method) {
		return new HTTPConnectionImpl(id, url, method);
	}

	/**
	 * Duplicates are kept, and each pair is sent as its own request property.
	 */
	@Keep
	public void addRequestHeader(String hdr, String value) {
		headers.add(hdr);
		headers.add(value);
	}

	/**
	 * scheme becomes the allowed set and bestScheme the starting scheme; a bestScheme of 0 defers
	 * the choice to the first 401.
	 */
	@Keep
	public void setAuth(int scheme, int bestScheme, String user, String password) {
		this.authFlags = scheme;
		this.authScheme = bestScheme;
		this.user = user;
		this.password = password;
	}

	/**
	 * Ignored when the constructor failed or data is null; a ByteArrayInputStream supports the
	 * reset that reopen performs.
	 */
	@Keep
	public void setBody(byte[] data) {
		if (connection != null && data != null) {
			body = new ByteArrayInputStream(data);
			connection.setDoOutput(true);
			setStreamingLength(data.length);
		}
	}

	/**
	 * length only decides fixed-length streaming; writeBody reads the stream to its end
	 * regardless.
	 */
	@Keep
	public void setBodyFromFile(NativeFileInputStream src, long length) {
		if (connection != null) {
			body = src;
			connection.setDoOutput(true);
			setStreamingLength(length);
		}
	}

	@Keep
	public void setRedirectsNum(int value) {
		redirectsLeft = value;
	}

	/**
	 * Milliseconds for both connect and read timeouts; applyRequestSettings replaces values of 0
	 * or less.
	 */
	@Keep
	public void setTimeout(int value) {
		timeout = value;
	}

	/**
	 * Returns null for plain HTTP. For HTTPS it digests all parameters into a key, skipping null
	 * arrays and elements, so null and empty inputs hash alike. It reuses or builds the matching
	 * entry, evicts stale ones and installs the socket factory and any verifier.
	 */
	public final SslCacheEntry getSslConnection(byte[] clientCertThumbprint,
	                                       String expectedName, boolean showClientCertificateList,
	                                       boolean unversatileTrust, byte[][] trustedThumbprints,
	                                       byte[][] trustedNames) throws GeneralSecurityException {
		SslCacheEntry cache = null;
		if (connection instanceof HttpsURLConnection) {
			MessageDigest key = MessageDigest.getInstance("MD5");
			if (clientCertThumbprint != null) {
				key.update(clientCertThumbprint);
			}
			if (expectedName != null) {
				key.update(expectedName.getBytes(StandardCharsets.UTF_8));
			}
			key.update(showClientCertificateList ? (byte)1 : 0);
			key.update(unversatileTrust ? (byte)1 : 0);
			if (trustedThumbprints != null) {
				for (byte[] thumb : trustedThumbprints) {
					if (thumb != null) {
						key.update(thumb);
					}
				}
			}
			if (trustedNames != null) {
				for (byte[] name : trustedNames) {
					if (name != null) {
						key.update(name);
					}
				}
			}
			String digest = Base64.encodeToString(key.digest(), Base64.NO_WRAP);
			cache = sessionCache.get(digest);
			if (cache == null) {
				cache = new SslCacheEntry();
				// Any trusted-thumbprint list, even an empty one, forces unversatile trust for the
				// new entry, so it never gets the accept-all verifier.
				if (trustedThumbprints != null) {
					unversatileTrust = true;
				}
				if (!unversatileTrust) {
					cache.hostnameVerifier = ALLOW_ALL_VERIFIER;
				}
				SSLContext ssl = SSLContext.getInstance("TLS");
				ClientKeyManager manager = new ClientKeyManager(
								clientCertThumbprint, expectedName, showClientCertificateList, cache);
				ssl.init(new KeyManager[]{manager}, new TrustManager[]{
							new LenientTrustManager(trustedNames, trustedThumbprints, unversatileTrust, manager.certificateContext)}, null);
				cache.socketFactory = ssl.getSocketFactory();
				sessionCache.put(digest, cache);
			}
			cache.lastUsed = System.currentTimeMillis();
			// Requests run on several threads; the walk holds the map's lock.
			synchronized (sessionCache) {
				Iterator<Map.Entry<String, SslCacheEntry>> cacheIt = sessionCache.entrySet().iterator();
				while (cacheIt.hasNext()) {
					Map.Entry<String, SslCacheEntry> entry = cacheIt.next();
					// Ages are measured from this request's time, e.g. an entry last used 31
					// minutes ago is dropped; the current entry has age 0 and stays.
					if (cache.lastUsed - entry.getValue().lastUsed > 30 * 60 * 1000) { // discard entries older than 30 min
						cacheIt.remove();
					}
				}
			}
			HttpsURLConnection ssl = (HttpsURLConnection)connection;
			if (cache.hostnameVerifier != null) {
				ssl.setHostnameVerifier(cache.hostnameVerifier);
			}
			ssl.setSSLSocketFactory(cache.socketFactory);
		}
		return cache;
	}

	/**
	 * Plain I/O errors other than connect failures and timeouts reopen without draining and
	 * resend; after three retries the next one is thrown. A redirect resets the retry count and
	 * the stored auth state.
	 */
	@Keep
	public void sendRequest(byte[] clientCertThumbprint, String expectedName,
	                        boolean showClientCertificateList, boolean unversatileTrust,
	                        byte[][] trustedThumbprints, byte[][] trustedNames) {
		if (connection == null) {
			return;
		}
		SslCacheEntry sslCache = null;
		try {
			Object[] cache = {null};
			int retries = 0;
			while (true) {
				applyRequestSettings();
				addAuthHeader(cache);
				sslCache = getSslConnection(clientCertThumbprint, expectedName,
								showClientCertificateList, unversatileTrust, trustedThumbprints, trustedNames);
				if (sslCache != null) {
					// Marks the entry as used by this request; the finally block clears it.
					sslCache.handle = nativeId;
				}
				writeBody();
				boolean retry = false;
				try {
					connection.getResponseCode();
				} catch (ConnectException e) {
					throw e;
				} catch (SocketTimeoutException e) {
					throw e;
				} catch (IOException e) {
					if (retries == 3) {
						throw e;
					}
					retry = true;
				}
				// An auth retry keeps cache[0], so a challenge parsed in retryWithAuth reaches
				// addAuthHeader on the next pass.
				if (retry) {
					retries++;
					reopenCurrent(false);
				} else if (retryWithAuth(cache)) {
					// connection was reopened for authentication, send again
				} else if (followRedirect()) {
					// a redirect starts with fresh authentication state and retry count
					cache[0] = null;
					retries = 0;
					continue;
				} else {
					break;
				}
			}
			// Only the final response is reported, in this order: status, headers, body.
			int status = connection.getResponseCode();
			reportStatus(status);
			copyResponseHeaders();
			readResponse(status);
		} catch (Exception e) {
			// Any failure, even one after the status was reported, goes to NativeError.
			reportError(e);
		} finally {
			if (sslCache != null) {
				sslCache.handle = 0;
			}
			// Always runs, so an instance serves one request; calling sendRequest again returns at
			// once because connection is null.
			disconnect();
		}
	}

	/**
	 * connection is nulled, so repeated calls do nothing.
	 */
	public final void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	/**
	 * Clears WebView cookies: from API 22 through removeAllCookies and flush, below that with
	 * CookieSyncManager around the legacy removal calls. Cookie manager errors are swallowed.
	 */
	@Keep
	public static void clearCookies() {
		if (Build.VERSION.SDK_INT >= 22 /* Build.VERSION_CODES.LOLLIPOP_MR1 */) {
			try {
				final CookieManager s = CookieManager.getInstance();
				s.removeAllCookies(value -> {
				});
				s.flush();
			} catch (Throwable ignore) {
			}
		} else {
			final CookieSyncManager s = CookieSyncManager.createInstance(App.sActivity);
			s.startSync();
			try {
				final CookieManager m = CookieManager.getInstance();
				m.removeAllCookie();
				m.removeSessionCookie();
			} catch (Throwable ignore) {
			}
			s.stopSync();
			s.sync();
		}
	}

	public final void reportStatus(int statusCode) {
		NativeResultStatus(nativeId, statusCode);
	}

	/**
	 * Takes the first non-null of the localized message, message and toString, then checks in
	 * order: 28 for InterruptedIOException, which includes SocketTimeoutException; 7 for connect
	 * or unknown-host failures; 60 for peer-verification and handshake errors; 90 otherwise.
	 */
	public final void reportError(Exception e) {
		String msg = e.getLocalizedMessage();
		if (msg == null) {
			msg = e.getMessage();
		}
		if (msg == null) {
			msg = e.toString();
		}
		int code = e instanceof InterruptedIOException ? 28 :
						e instanceof ConnectException || e instanceof UnknownHostException ? 7 :
										e instanceof SSLPeerUnverifiedException || e instanceof SSLHandshakeException ? 60 :
														90;
		NativeError(nativeId, msg, code);
	}
}
