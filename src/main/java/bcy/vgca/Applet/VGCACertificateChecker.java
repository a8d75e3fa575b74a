package bcy.vgca.Applet;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Checks a signer's certificate at a given date, and against the CRLs that the certificate names.
 */
public class VGCACertificateChecker {

	private X509Certificate cert;
	private Date date;

	public VGCACertificateChecker(X509Certificate cert, Date date) {
		this.cert = cert;
		this.date = date;
	}

	/**
	 * 0 when the certificate is valid at the date, 1 otherwise.
	 */
	public int Valid() {
		try {
			cert.checkValidity(date);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Downloads the CRLs of the certificate's HTTP distribution points. 1 if the certificate is on
	 * one of them, 2 if none could be had, 0 otherwise.
	 */
	public int CheckCRLOnline() {
		boolean loaded = false;
		try {
			byte[] ext = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
			if (ext == null) {
				return 2;
			}
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (DistributionPoint point : CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getDistributionPoints()) {
				DistributionPointName name = point.getDistributionPoint();
				if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
					continue;
				}
				for (GeneralName general : GeneralNames.getInstance(name.getName()).getNames()) {
					if (general.getTagNo() != GeneralName.uniformResourceIdentifier) {
						continue;
					}
					String url = DERIA5String.getInstance(general.getName()).getString();
					if (!url.toLowerCase().startsWith("http")) {
						continue;
					}
					X509CRL crl;
					try (InputStream in = new URL(url).openStream()) {
						crl = (X509CRL) factory.generateCRL(in);
					} catch (Exception e) {
						continue;
					}
					if (crl.isRevoked(cert)) {
						return 1;
					}
					loaded = true;
				}
			}
		} catch (Exception e) {
			return 2;
		}
		return loaded ? 0 : 2;
	}
}
