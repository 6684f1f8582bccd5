package external.security.certificates;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a certificate chain for native code. verify returns VALID, or the first fault found:
 * a period that does not cover now, a key usage that does not allow signing, or a chain that the
 * system's trust anchors (with the CRLs when asked) do not accept. (1 is the caller's "could not
 * parse".)
 */
public class CertificateVerifier {
	public static final int VALID = 0;
	public static final int NOT_IN_PERIOD = 2;
	public static final int WRONG_USAGE = 3;
	public static final int NOT_TRUSTED = 4;

	/** The time-stamp service of the caller's settings; kept for callers, the checks do not use it. */
	public final String tsp;

	public CertificateVerifier(String tsp) {
		this.tsp = tsp;
	}

	public int verify(X509Certificate[] chain, boolean checkUsage, boolean checkTrustStore, boolean checkCRL) {
		for (X509Certificate certificate : chain) {
			try {
				certificate.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				return NOT_IN_PERIOD;
			}
		}
		boolean[] usage = chain[0].getKeyUsage();
		// digitalSignature (0) or nonRepudiation (1); no extension means any usage
		if (checkUsage && usage != null && !usage[0] && !usage[1])
			return WRONG_USAGE;
		if (checkTrustStore || checkCRL) {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				Set<TrustAnchor> anchors = new HashSet<>();
				for (TrustManager manager : factory.getTrustManagers())
					if (manager instanceof X509TrustManager)
						for (X509Certificate anchor : ((X509TrustManager) manager).getAcceptedIssuers())
							anchors.add(new TrustAnchor(anchor, null));
				PKIXParameters parameters = new PKIXParameters(anchors);
				parameters.setRevocationEnabled(checkCRL);
				CertPathValidator.getInstance("PKIX").validate(
						CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
			} catch (Exception e) {
				return NOT_TRUSTED;
			}
		}
		return VALID;
	}
}
