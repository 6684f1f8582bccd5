package app.support.common;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts any server unless unversatileTrust is set. Then a chain is trusted when one of its
 * certificates has a trusted SHA-1 thumbprint or a trusted subject (DER), is in the app's
 * CryptoStore, or the system trusts the chain.
 */
public class LenientTrustManager implements X509TrustManager {
	public final byte[][] trustedNames;
	public final byte[][] trustedThumbprints;
	public final boolean unversatileTrust;
	public final KeyStore certificateContext;

	public LenientTrustManager(byte[][] trustedNames, byte[][] trustedThumbprints, boolean unversatileTrust,
			KeyStore certificateContext) {
		this.trustedNames = trustedNames;
		this.trustedThumbprints = trustedThumbprints;
		this.unversatileTrust = unversatileTrust;
		this.certificateContext = certificateContext;
	}

	public static boolean contains(byte[][] list, byte[] value) {
		if (list != null)
			for (byte[] item : list)
				if (Arrays.equals(item, value))
					return true;
		return false;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (!unversatileTrust)
			return;
		try {
			for (X509Certificate certificate : chain) {
				byte[] thumbprint = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
				if (contains(trustedThumbprints, thumbprint)
						|| contains(trustedNames, certificate.getSubjectX500Principal().getEncoded())
						|| certificateContext != null && certificateContext.getCertificateAlias(certificate) != null)
					return;
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
				if (manager instanceof X509TrustManager) {
					((X509TrustManager) manager).checkServerTrusted(chain, authType);
					return;
				}
		} catch (CertificateException e) {
			throw e;
		} catch (Exception e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No trust manager");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not checked here");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
