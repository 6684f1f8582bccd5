/*
 * Wraps one JCA security provider, or the platform defaults when none is named, and reports which
 * encryption, hash and signature algorithms it offers, using the application's own names such as
 * "AES256/CBC". The algorithm lists are built on first request and cached in public fields. The
 * set*Algorithm methods only check a requested name against those lists or a MessageDigest lookup.
 * The other methods do asymmetric encryption with a certificate's public key, private-key
 * decryption with a no-padding retry, certificate verification, and creation of symmetric ciphers
 * that are then fed data chunk by chunk; most failures are printed and turned into a null result.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;

import androidx.annotation.Keep;

import external.security.certificates.CertificateVerifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProvider {
	/**
	 * Null means every lookup searches all installed providers instead of one.
	 */
	public Provider provider;
	/**
	 * Each list is built once and reused while non-null, so assigning provider later keeps the
	 * list built for the earlier provider.
	 */
	public	String encryptAlgorithms[];
	public String hashAlgorithms[];
	public String signAlgorithms[];

	public final Cipher getCipher(String algorithm)  throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Every cipher in this class comes from the chosen provider when one is set.
		return null == provider ? Cipher.getInstance(algorithm) :
								  Cipher.getInstance(algorithm, provider);
	}

	@Keep
    public static CryptoProvider create(String name)
	{
		CryptoProvider cp = new CryptoProvider();
		// A null or empty name gives a default-provider instance, but an unknown name gives null,
		// so callers can tell the two cases apart.
		if(null == name || name.length() == 0)
			return cp;

		cp.provider = Security.getProvider(name);
		return null == cp.provider ? null : cp;
	}

	@Keep
	public String getName()
	{
		return null == provider ? "Default" : provider.getName();
	}

	@Keep
    public String[] getEncryptAlgorithms()
	{
		// Формируем список алгоритмов шифрования.
		if(null == encryptAlgorithms)
		{
			// A set removes duplicates, since entries like "AES" and "AES/CBC/NoPadding" both map
			// to the same application names.
			HashSet<String> algs = new HashSet<>();
			Set<String> prov_algs;

			if(null != provider)
			{
				prov_algs = new HashSet<>();
				for (Provider.Service service : provider.getServices())
				{
					if(service.getType().compareToIgnoreCase("Cipher") == 0)
						prov_algs.add(service.getAlgorithm());
				}
			}
			else
				prov_algs = Security.getAlgorithms("Cipher");

			for (String alg: prov_algs)
			{
				// For example "AES/CBC/NoPadding" splits into three parts and matches AES with
				// CBC, while a bare "AES" matches both modes and adds all six AES names.
				String[] name = alg.split("/");
				if(matchesAlgorithm(name, "DES", "CBC"))
					algs.add("DES/CBC");
				if(matchesAlgorithm(name, "DES", "ECB"))
					algs.add("DES/ECB");
				if(matchesAlgorithm(name, "DESEDE", "CBC"))
					algs.add("3DES/CBC");
				if(matchesAlgorithm(name, "DESEDE", "ECB"))
					algs.add("3DES/ECB");
				// The key size is not part of the provider's name; it is later taken from the
				// length of the key passed to gci, so all three sizes are listed.
				if(matchesAlgorithm(name, "AES", "CBC"))
				{
					algs.add("AES128/CBC");
					algs.add("AES192/CBC");
					algs.add("AES256/CBC");
				}
				if(matchesAlgorithm(name, "AES", "ECB"))
				{
					algs.add("AES128/ECB");
					algs.add("AES192/ECB");
					algs.add("AES256/ECB");
				}
				if(matchesAlgorithm(name, "ARC4", ""))
					algs.add("RC4");
				if(matchesAlgorithm(name, "BLOWFISH", "CBC"))
					algs.add("Blowfish/CBC");
				if(matchesAlgorithm(name, "BLOWFISH", "ECB"))
					algs.add("Blowfish/ECB");
			}

			// The order comes from the HashSet, so it is not fixed.
			encryptAlgorithms = new String[algs.size()];
			algs.toArray(encryptAlgorithms);
		}
		return encryptAlgorithms;
	}

    /**
     * A bare name matches any mode; otherwise the mode must match and a third part must be absent
     * or "NoPadding", so "DES/CBC/PKCS5Padding" is rejected. With an empty mode only a one-part
     * name like "ARC4" matches.
     */
    public static boolean matchesAlgorithm(String[] name, String algorithm, String mode)
	{
		if(algorithm.compareToIgnoreCase(name[0]) == 0)
		{
			if(name.length == 1)
				return true;
			if(mode.compareToIgnoreCase(name[1]) == 0)
			{
				// Используем только без дополнения и по умолчанию.
				return name.length == 2 || "NoPadding".compareToIgnoreCase(name[2]) == 0;
			}
		}
		return false;
	}
	
	@Keep
    public String[] getHashAlgorithms()
	{
		if(null == hashAlgorithms)
		{
			if(null != provider)
			{
				ArrayList<String> algs = new ArrayList<>();
				for (Provider.Service service : provider.getServices())
				{
					if(service.getType().compareToIgnoreCase("MessageDigest") == 0)
					{
						String alg = service.getAlgorithm();
						// The prefix test is case-sensitive and keeps only names starting with
						// "SHA".
						if(alg.startsWith("SHA"))
							algs.add(alg);
					}
				}
				hashAlgorithms = new String[algs.size()];
				algs.toArray(hashAlgorithms);
			}
			else
			{
				Set<String> prov_algs = Security.getAlgorithms("MessageDigest");
				ArrayList<String> algs = new ArrayList<>();
				for(String alg : prov_algs)
				{
					if(alg.startsWith("SHA"))
						algs.add(alg);
				}
				hashAlgorithms = new String[algs.size()];
				algs.toArray(hashAlgorithms);
			}
		}

		return hashAlgorithms;
	}

	@Keep
	public String[] getSignAlgorithms()
	{
		if(null == signAlgorithms)
		{
			Set<String> prov_algs;
			if(null != provider)
			{
				prov_algs = new HashSet<>();
				for (Provider.Service service : provider.getServices())
				{
					if(service.getType().compareToIgnoreCase("Signature") == 0)
					{
						prov_algs.add(service.getAlgorithm());
					}
				}
			}
			else
			{
				prov_algs = Security.getAlgorithms("Signature");
			}

			// The only signature name ever reported is "RSA", and only when some provider name
			// contains "WITHRSA", such as "SHA256withRSA".
			boolean has_rsa_signatures = false;
			for(String alg: prov_algs)
			{
				if(alg.toUpperCase().contains("WITHRSA"))
				{
					has_rsa_signatures = true;
					break;
				}
			}

			if(has_rsa_signatures)
				signAlgorithms = new String[]{"RSA"};
			else
				signAlgorithms = new String[0];
		}
		return signAlgorithms;
	}

	@Keep
	public boolean setSignAlgorithm(String algName)
	{
		if(null == algName || algName.length() == 0)
			return false;

		boolean result = false;
		// Nothing is stored; the result only says whether the name, ignoring case, is in the
		// signature list.
		String[] provAlgs = getSignAlgorithms();
		for (String provAlg: provAlgs)
		{
			if(algName.compareToIgnoreCase(provAlg) == 0)
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Keep
	public boolean setHashAlgorithm(String algName)
	{
		if(null == algName || algName.length() == 0)
			return false;

		try
		{
			// Any digest the provider can create is accepted, including names that
			// getHashAlgorithms leaves out for not starting with "SHA".
			if(null != provider)
				MessageDigest.getInstance(algName, provider);
			else
				MessageDigest.getInstance(algName);
			return true;
		}
		catch(NoSuchAlgorithmException e)
		{
			return false;
		}
	}

	@Keep
	public boolean setEncryptAlgorithm(String algName)
	{
		if(null == algName || algName.length() == 0)
			return false;

		boolean result = false;
		// Names are compared with the application-style list, so "AES256/CBC" passes but
		// "AES/CBC/NoPadding" does not.
		String[] provAlgs = getEncryptAlgorithms();
		for (String provAlg: provAlgs)
		{
			if(algName.compareToIgnoreCase(provAlg) == 0)
			{
				result = true;
				break;
			}
		}
		return result;
	}

    @SuppressLint("TrulyRandom")
	@Keep
	public byte[] edwc(byte[] data, byte[] certData)
	{
		byte[] result = null;
		try
		{
			Cipher cipher;

			X509Certificate cert = CryptoStore.parseCertificate(certData, provider);
			PublicKey publicKey = cert.getPublicKey();
			String publicKeyAlg = publicKey.getAlgorithm();

			// Providers name the RSA transformation with either ECB or NONE, so the second form is
			// tried when the first cannot be created.
			if(publicKeyAlg.compareToIgnoreCase("RSA") == 0)
			{
				try
				{
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				}catch (Exception ex)
				{
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			}
			else
			{
				cipher = getCipher(publicKeyAlg);
			}

			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			// One doFinal call means the data must fit in one RSA block; with PKCS#1 padding a
			// 2048-bit key takes at most 256 − 11 = 245 bytes.
			result = cipher.doFinal(data);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] ddwk(byte[] encryptedData, Object encryptKey)
	{
		byte[] result = null;
		try
		{
			// An object that is not a PrivateKey throws here, is caught below and yields null.
			PrivateKey key = (PrivateKey) encryptKey;

			Cipher cipher;
			String alg = key.getAlgorithm();
			if(alg.compareToIgnoreCase("RSA") == 0)
			{
				try
				{
					cipher = getCipher("RSA/ECB/PKCS1Padding");
				}catch (Exception ex)
				{
					cipher = getCipher("RSA/NONE/PKCS1Padding");
				}
			}
			else
			{
				cipher = getCipher(alg);
			}

			try
			{
				cipher.init(Cipher.DECRYPT_MODE, key);
				result = cipher.doFinal(encryptedData);
			}
			catch(BadPaddingException e) // при ошибке дополнения повторяем без дополнения
			{
				// The retry uses NoPadding, so any padding bytes stay in the returned data; for
				// non-RSA keys the same transformation is simply tried again, and a second failure
				// falls to the outer catch.
				if(alg.compareToIgnoreCase("RSA") == 0)
				{
					try
					{
						cipher = getCipher("RSA/ECB/NoPadding");
					}catch (Exception ex)
					{
						cipher = getCipher("RSA/NONE/NoPadding");
					}
				}
				else
				{
					cipher = getCipher(alg);
				}
				cipher.init(Cipher.DECRYPT_MODE, key);
				result = cipher.doFinal(encryptedData);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	@Keep
	public int vc(byte[] certData, boolean checkUsage, boolean checkTrustStore, boolean checkCRL, String tsp)
	{
		try
		{
			X509Certificate cert = CryptoStore.parseCertificate(certData, provider);
			CertificateVerifier verifier = new CertificateVerifier(tsp);
			// The verifier's code is returned as is; only a certificate that fails to parse is
			// mapped to 1 here.
			return verifier.verify(new X509Certificate[] { cert }, checkUsage, checkTrustStore, checkCRL);
		} catch(CertificateException e)
		{
			return 1; //Не удалось разобрать сертификат
		}
	}

	@Keep
	public Object gci(String algorithm, byte[] key, byte[] iv, boolean encrypt, boolean ecb)
	{
		Cipher cipher = null;
		try
		{
			// Names from getEncryptAlgorithms ("AES256/CBC", "3DES/ECB", "RC4") are turned into
			// the JCA key algorithm and a transformation without padding.
			String[] algName = algorithm.split("/");
			// For example "AES256/CBC" gives key algorithm "AES" and transformation
			// "AES/CBC/NoPadding", "3DES/ECB" gives "DESede", and "RC4" gives "ARC4".
			String keyAlgorithm = algName[0].toUpperCase().startsWith("AES") ? "AES"
					: algName[0].equals("3DES") ? "DESede" : algName[0].equals("RC4") ? "ARC4" : algName[0];
			SecretKeySpec keySpec = new SecretKeySpec(key, keyAlgorithm);
			// The ecb flag overrides whatever mode the name carries.
			if(ecb)
				algorithm = keyAlgorithm + "/ECB/NoPadding";
			else if (algName.length == 2)
				algorithm = keyAlgorithm + "/" + algName[1] + "/NoPadding";
			else if (algName.length == 1)
				algorithm = keyAlgorithm;

			cipher = null == provider ? Cipher.getInstance(algorithm) :
					Cipher.getInstance(algorithm, provider);

			// An IV is used only outside ECB mode and when one was given.
			if (null != iv && !ecb)
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			else
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cipher;
	}

	@Keep
	public byte[] ende(Object cipher, byte[] data)
	{
		byte[] result = null;
		try
		{
			// update keeps the cipher's state between calls and never finishes the stream; with
			// AES and no padding, 20 bytes in gives 16 bytes out and the other 4 are held for the
			// next call.
			result = ((Cipher)cipher).update(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
