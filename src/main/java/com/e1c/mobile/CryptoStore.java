/*
 * Keeps certificates and private keys in one key store file in the app's data directory, shared by
 * every CryptoStore instance through static fields, while each instance sees only the entries
 * whose alias starts with its aliasPrefix. create loads the store once; the import and delete
 * methods change it and call markDirty; save writes it back only when dirty is set. Each alias is
 * the prefix, a colon and the hex SHA-1 of a certificate's encoding, so the finder methods and
 * createSignatureByCertificate locate entries by matching alias prefix and suffix. The first
 * key-entry search must run before getKeyByAlias, which reads the alias list that search filled
 * in.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

@SuppressWarnings("SameParameterValue")
public class CryptoStore {

	/**
	 * Loaded lazily by loadKeyStore and reused afterwards. It stays null while loading keeps
	 * failing.
	 */
	static public KeyStore keyStore = null;
	/**
	 * Set by markDirty after any change to the store. save writes to disk only while this is true
	 * and clears it once the write succeeded, so a failed write is tried again by the next save.
	 */
	static public boolean dirty = false;

	/**
	 * Set once by the constructor. Every finder and aliasFor use it, so instances with different
	 * prefixes work on disjoint sets of aliases in the same store.
	 */
	public String aliasPrefix;

	/**
	 * Builds the algorithm name by joining the two parts with "WITH", e.g. "SHA256" and "RSA" give
	 * "SHA256WITHRSA", and checks the signature against the public key of the certificate parsed
	 * from publicKey. When data is null, the digest bytes are fed in as the message instead. Any
	 * failure, including a certificate that does not parse or an unknown algorithm, is logged and
	 * reported as false.
	 */
	@Keep
	static public boolean vs(String hashAlgorithm, String signAlgorithm, byte[] publicKey, byte[] digest, byte[] data, byte[] signature, CryptoProvider cryptoProvider) {
		try {
			Provider p = cryptoProvider != null? cryptoProvider.provider : null;
			X509Certificate certificate = parseCertificate(publicKey, p);
			Signature sign = p != null?
					Signature.getInstance(hashAlgorithm + "WITH" + signAlgorithm, p)
					: Signature.getInstance(hashAlgorithm + "WITH" + signAlgorithm);
			sign.initVerify(certificate.getPublicKey());
			sign.update(data != null? data : digest);
			return sign.verify(signature);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads the store only on the first successful call. Later calls return the cached store and
	 * ignore password. A failure leaves keyStore null, so the next call tries again.
	 */
	static public KeyStore loadKeyStore(String password) {
		if (keyStore == null) {
			try {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				loadStore(ks, password);
				keyStore = ks;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keyStore;
	}

	/**
	 * Returns null when the shared store cannot be loaded; otherwise the new instance uses the
	 * already loaded store.
	 */
	@Keep
	static public CryptoStore create(String prefix, String password) {
		KeyStore ks = loadKeyStore(password);
		return ks != null ? new CryptoStore(prefix) : null;
	}

	/**
	 * Uses the given provider's X.509 factory and falls back to the default factory when that
	 * provider has none.
	 */
	static public X509Certificate parseCertificate(byte[] publicKey, Provider provider) throws CertificateException {
		CertificateFactory certificateFactory;
		try {
			certificateFactory = provider != null ? CertificateFactory.getInstance("X.509", provider) : CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			certificateFactory = CertificateFactory.getInstance("X.509");
		}
		InputStream bais = null;
		try {
			bais = new ByteArrayInputStream(publicKey);
			return (X509Certificate) certificateFactory.generateCertificate(bais);
		} finally {
			if (bais != null) { try { bais.close(); } catch (IOException e) {} }
		}
	}

	/**
	 * A missing file gives an empty store. An EOFException while reading also gives an empty store
	 * instead of an error. A wrong password or a damaged file still throws.
	 */
	static public void loadStore(KeyStore ks, String password) throws IOException, NoSuchAlgorithmException, CertificateException {
		File file = new File(Utils.getDataDirectory(), "crypto.store");
		FileInputStream fileInputStream = null;
		try {
			if (!file.exists()) {
				ks.load(null, null);
			} else {
				fileInputStream = new FileInputStream(file);
				try {
					ks.load(fileInputStream, password.toCharArray());
				} catch (EOFException ignored) {
					ks.load(null, null);
				} finally {
					fileInputStream.close();
				}
			}
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Each byte becomes two lowercase digits, high nibble first; e.g. 0xA5 gives v = 165, 165 >>>
	 * 4 = 10 for 'a' and 165 & 0x0F = 5, so "a5". A 20-byte SHA-1 digest becomes 40 characters.
	 */
	static public String toHex(byte[] bytes) {
		final char[] hexArray = "0123456789abcdef".toCharArray();
		char[] chars = new char[2 * bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xFF;
			chars[i * 2] = hexArray[v >>> 4];
			chars[i * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * Does nothing unless a change is pending. An empty store deletes the file instead of writing
	 * one. dirty is cleared only when no exception was thrown, so a failed write is repeated on
	 * the next call.
	 */
	@Keep
	static public void save(String password) {
		if (dirty && keyStore != null) {
			File file = new File(Utils.getDataDirectory(), "crypto.store");
			FileOutputStream fileOutputStream = null;
			try {
				if (keyStore.size() > 0) {
					if (!file.exists()) {
						file.createNewFile();
					}
					fileOutputStream = new FileOutputStream(file);
					keyStore.store(fileOutputStream, password.toCharArray());
				} else {
					file.delete();
				}
				dirty = false;
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Besides flagging the store for save, every change also clears
	 * HTTPConnectionImpl.sessionCache.
	 */
	public final void markDirty() {
		dirty = true;
		HTTPConnectionImpl.sessionCache.clear();
	}

	public final KeyStore.Entry getPkcs12Entry(byte[] data, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
		InputStream inputStream = new ByteArrayInputStream(data);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(inputStream, password.toCharArray());
		Enumeration enumeration = ks.aliases();
		KeyStore.Entry result = null;
		while (enumeration.hasMoreElements()) {
			String alias = (String) enumeration.nextElement();
			if (ks.isKeyEntry(alias)) {
				// The first entry that holds a key is returned, read with the container's
				// password, and every later alias is skipped. Returns null when the container has
				// no key entry.
				result = ks.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
				break;
			}
		}
		return result;
	}

	/**
	 * Gives aliasPrefix, a colon and the 40-character hex SHA-1 of the bytes. Importing the same
	 * certificate bytes again always yields the same alias, which the import methods use to reject
	 * duplicates.
	 */
	public final String aliasFor(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(data);
		return aliasPrefix + ":" + toHex(md.digest());
	}

	/**
	 * The bytes passed as thumbprint are hashed with SHA-1 here, so this matches the entry whose
	 * alias aliasFor built from those same bytes. findByThumbprint, by contrast, compares the raw
	 * hex. Returns null when no key is found or the algorithm is unavailable; the key is read with
	 * the empty password that the import uses.
	 */
	@Keep
	public Signature createSignatureByCertificate(byte[] thumbprint, String signAlgorithm, CryptoProvider cryptoProvider) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(thumbprint);
		String aliasSuffix = toHex(md.digest());
		Enumeration enumeration = keyStore.aliases();
		PrivateKey key = null;
		while (enumeration.hasMoreElements()) {
			String alias = (String) enumeration.nextElement();
			if (alias.startsWith(aliasPrefix)) {
				if (alias.endsWith(aliasSuffix)) {
					key = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
					break;
				}
			}
		}
		Signature signature = null;
		if (key != null) {
			try {
				Provider provider = cryptoProvider != null? cryptoProvider.provider : null;
				signature = provider != null? Signature.getInstance(signAlgorithm, provider) : Signature.getInstance(signAlgorithm);
				signature.initSign(key);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return signature;
	}

	/**
	 * An entry is removed only when its kind matches the flag: a certificate-only entry when
	 * requirePrivateKey is false, a key entry when it is true. On a mismatch or an absent alias
	 * the store is left as is and false is returned. Exceptions are logged and rethrown.
	 */
	@Keep
	public boolean deleteCertificate(byte[] certificateBytes, boolean requirePrivateKey) throws KeyStoreException, NoSuchAlgorithmException {
		boolean result = false;
		try {
			String alias = aliasFor(certificateBytes);
			if (keyStore.containsAlias(alias)) {
				if (keyStore.isCertificateEntry(alias) && !requirePrivateKey || keyStore.isKeyEntry(alias) && requirePrivateKey) {
					keyStore.deleteEntry(alias);
					markDirty();
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Finds the alias from the container's first key entry the same way importCryptoKeysContainer
	 * does, so it removes exactly what that import added. Returns false when the container has no
	 * key entry or the alias is missing or holds no key.
	 */
	@Keep
	public boolean deleteCryptoKeysContainer(byte[] pkcs12Bytes, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
		boolean result = false;
		try {
			KeyStore.Entry entry = getPkcs12Entry(pkcs12Bytes, password);
			if (entry != null) {
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
				String alias = aliasFor(keyEntry.getCertificate().getEncoded());
				if (keyStore.containsAlias(alias)) {
					if (keyStore.isKeyEntry(alias)) {
						keyStore.deleteEntry(alias);
						markDirty();
						result = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Puts into returnArray[0] an alias list in the same order as the returned certificates;
	 * getKeyByAlias reads key i from that list, so it depends on this call having run first. On an
	 * exception null is returned and returnArray may be left untouched.
	 */
	@Keep
	public byte[][] findAllWithPrivateKey(Object[] returnArray) {
		byte[][] result = null;
		try {
			Enumeration enumeration = keyStore.aliases();
			ArrayList<byte[]> certificates = new ArrayList<>();
			ArrayList<String> aliases = new ArrayList<>();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();
				if (alias.startsWith(aliasPrefix) && keyStore.isKeyEntry(alias)) {
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
					certificates.add(certificate.getEncoded());
					aliases.add(alias);
				}
			}
			returnArray[0] = aliases;
			result = certificates.toArray(new byte[certificates.size()][]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A null or empty issuer matches any issuer; otherwise the issuer only needs to occur as a
	 * substring of the certificate's issuer name. Entries without a certificate are skipped.
	 */
	@Keep
	public byte[][] findBySerialNumber(byte[] serialNumberBytes, String issuer) {
		byte[][] result = null;
		boolean issuerIsDefined = issuer != null && issuer.length() > 0;
		try {
			// The bytes are read as an unsigned number, as serial numbers are positive.
			BigInteger serialNumber = new BigInteger(1, serialNumberBytes);
			Enumeration enumeration = keyStore.aliases();
			ArrayList<byte[]> certificates = new ArrayList<>();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
					if (certificate != null) {
						if (certificate.getSerialNumber().equals(serialNumber) && (!issuerIsDefined || certificate.getIssuerDN().getName().contains(issuer))) {
							certificates.add(certificate.getEncoded());
						}
					}
				}
			}
			result = certificates.toArray(new byte[certificates.size()][]);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Substring match on the subject name, so an empty subject returns every certificate under the
	 * prefix.
	 */
	@Keep
	public byte[][] findBySubject(String subject) {
		byte[][] result = null;
		try {
			Enumeration enumeration = keyStore.aliases();
			ArrayList<byte[]> certificates = new ArrayList<>();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
					if (certificate != null) {
						if (certificate.getSubjectDN().getName().contains(subject)) {
							certificates.add(certificate.getEncoded());
						}
					}
				}
			}
			result = certificates.toArray(new byte[certificates.size()][]);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the first entry whose alias ends with the hex of the given bytes, or null. Since
	 * aliases end with the SHA-1 of the certificate's encoding, this finds a certificate by its
	 * SHA-1 thumbprint.
	 */
	@Keep
	public byte[] findByThumbprint(byte[] thumbprintBytes) {
		byte[] result = null;
		try {
			String thumbprint = toHex(thumbprintBytes);
			Enumeration enumeration = keyStore.aliases();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					if (alias.endsWith(thumbprint)) {
						result = keyStore.getCertificate(alias).getEncoded();
						break;
					}
				}
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns pairs of elements: the certificate's encoding, then an empty array for a key entry
	 * or null for a certificate-only entry. E.g. one key entry and one plain certificate give four
	 * elements.
	 */
	@Keep
	public byte[][] getCertificates() {
		byte[][] result = null;
		try {
			Enumeration enumeration = keyStore.aliases();
			ArrayList<byte[]> certificates = new ArrayList<>();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();
				if (alias.startsWith(aliasPrefix)) {
					Certificate certificate = keyStore.getCertificate(alias);
					if (certificate != null) {
						certificates.add(certificate.getEncoded());
						certificates.add(keyStore.isKeyEntry(alias) ? new byte[0] : null);
					}
				}
			}
			result = certificates.toArray(new byte[certificates.size()][]);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * i indexes the alias list that findAllWithPrivateKey stored in parameterArray[0]. An index
	 * out of range throws, while a failed key read is logged and gives null.
	 */
	@Keep
	public Object getKeyByAlias(Object[] parameterArray, int i) {
		PrivateKey result = null;
		ArrayList<String> aliasList = (ArrayList<String>) parameterArray[0];
		String alias = aliasList.get(i);
		try {
			result = (PrivateKey) keyStore.getKey(alias, "".toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * An existing alias makes this return false and leaves the stored entry as it is. The
	 * certificate must parse before anything is stored.
	 */
	@Keep
	public boolean importCertificate(byte[] certificateBytes) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		boolean result = false;
		try {
			X509Certificate certificate = parseCertificate(certificateBytes, keyStore.getProvider());
			String alias = aliasFor(certificateBytes);
			if (!keyStore.containsAlias(alias)) {
				keyStore.setCertificateEntry(alias, certificate);
				markDirty();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	@Keep
	public boolean importCryptoKeysContainer(byte[] pkcs12Bytes, String password, char[] keyPassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
		boolean result = false;
		try {
			KeyStore.Entry entry = getPkcs12Entry(pkcs12Bytes, password);
			if (entry != null) {
				KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
				String alias = aliasFor(keyEntry.getCertificate().getEncoded());
				// A container whose certificate is already stored under this alias is not imported
				// and false is returned.
				if (!keyStore.containsAlias(alias)) {
					// Keys are kept under the empty password that createSignatureByCertificate and
					// getKeyByAlias read them with.
					KeyStore.ProtectionParameter protectionParameter = new KeyStore.PasswordProtection("".toCharArray());
					keyStore.setEntry(alias, entry, protectionParameter);
					markDirty();
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	@Keep
	private CryptoStore(String prefix) {
		aliasPrefix = prefix;
	}
}
