package app.support.common;

import com.e1c.mobile.CryptoStore;
import com.e1c.mobile.HTTPConnectionImpl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Picks the client certificate of an HTTPS request among the keys of the app's CryptoStore: the one
 * with the given SHA-1 thumbprint, else the first whose subject holds expectedName, else the one
 * native code chooses from the list (the order of CryptoStore.findAllWithPrivateKey).
 */
public class ClientKeyManager extends X509ExtendedKeyManager {
	public final byte[] clientCertThumbprint;
	public final String expectedName;
	public final boolean showClientCertificateList;
	public final HTTPConnectionImpl.SslCacheEntry cache;
	/** The store the client keys come from; LenientTrustManager also trusts its certificates. */
	public final KeyStore certificateContext = CryptoStore.keyStore;

	public ClientKeyManager(byte[] clientCertThumbprint, String expectedName, boolean showClientCertificateList,
			HTTPConnectionImpl.SslCacheEntry cache) {
		this.clientCertThumbprint = clientCertThumbprint;
		this.expectedName = expectedName;
		this.showClientCertificateList = showClientCertificateList;
		this.cache = cache;
	}

	public List<String> keyAliases() {
		List<String> aliases = new ArrayList<>();
		try {
			if (certificateContext != null)
				for (String alias : Collections.list(certificateContext.aliases()))
					if (certificateContext.isKeyEntry(alias))
						aliases.add(alias);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aliases;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		List<String> aliases = keyAliases();
		String thumbprint = clientCertThumbprint != null ? CryptoStore.toHex(clientCertThumbprint) : null;
		for (String alias : aliases) {
			X509Certificate certificate = getCertificateChain(alias)[0];
			if (thumbprint != null ? alias.endsWith(thumbprint)
					: expectedName != null && certificate.getSubjectX500Principal().getName().contains(expectedName))
				return alias;
		}
		if (thumbprint != null || !showClientCertificateList || aliases.isEmpty())
			return null;
		byte[][] principals = new byte[issuers != null ? issuers.length : 0][];
		for (int i = 0; i < principals.length; i++)
			principals[i] = ((javax.security.auth.x500.X500Principal) issuers[i]).getEncoded();
		int choice = HTTPConnectionImpl.NativeChooseClientCertificate(cache.handle, principals);
		return choice >= 0 && choice < aliases.size() ? aliases.get(choice) : null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return keyAliases().toArray(new String[0]);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		try {
			Certificate[] chain = certificateContext.getCertificateChain(alias);
			X509Certificate[] result = new X509Certificate[chain.length];
			System.arraycopy(chain, 0, result, 0, chain.length);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			return (PrivateKey) certificateContext.getKey(alias, "".toCharArray());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
