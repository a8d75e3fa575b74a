/*
 * Signs a PDF with a certificate from the Windows personal certificate store, chosen by matching
 * its common name and e-mail against a label supplied by the caller. Both public signing methods
 * run the same steps: scan the aliases for a non-repudiation certificate whose "CN<email>" text
 * appears in nameSign, check it with VGCACertificateChecker and, if asked, check its revocation
 * list, then write an incremental signature onto the last page of the output file. They differ
 * only in the visible box: one is centred with a background image, the other is text only at the
 * lower right. Both return 0 on success, 3 on any exception, 4 when no key matches or Valid()
 * reports non-zero, and 5 or 6 from the revocation check.
 */
package bcy.vgca.Applet;

import bcy.vgca.jce.provider.vgcaProvider;

import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.TSAClient;
import com.itextpdf.text.pdf.TSAClientBouncyCastle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class functionSignatue {

	/**
	 * Reads the PDF from pdfInputStream and writes the signed copy to the file path
	 * pdfOutputStreamFile. When timestamp is true, the signature is built by hand from a SHA-256
	 * digest and a time-stamp token. Otherwise closing the stamper signs with the data given to
	 * setCrypto.
	 */
	public int PDFSignature_Tochuc(InputStream pdfInputStream,
			String pdfOutputStreamFile, String nameSign, boolean checkCrl,
			boolean timestamp) {
		FileOutputStream fout = null;
		try {

			// Adding a provider that is already installed under the same name returns -1 and
			// changes nothing, so calling this on every signature has no added effect.
			Security.addProvider(new vgcaProvider());
			X509Certificate cert = null;
			PrivateKey privateKey = null;
			Certificate[] chain = null;
			// SunMSCAPI exposes the current user's Windows personal store. load(null) must run
			// before aliases can be listed, and no password is involved.
			KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			ks.load(null);
			Enumeration<?> aliasesEnum = ks.aliases();
			String alias = "";
			String subject = "";
			String organ = "";
			String email = "";
			// Aliases are scanned in store order and the first matching certificate wins. subject,
			// organ and email are overwritten for each alias, so after the break they describe the
			// chosen certificate.
			while (aliasesEnum.hasMoreElements()) {
				alias = (String) aliasesEnum.nextElement();

				// Nhan chung thu
				cert = (X509Certificate) ks.getCertificate(alias);
				boolean[] keyUsage = cert.getKeyUsage();
				// Index 1 of the X.509 key usage array is nonRepudiation, so certificates without
				// it, or without the key usage extension (null), are never chosen.
				if (keyUsage == null || keyUsage[1] == false) {
					continue;
				}

				// Nhan ten day du, ma CN
				String[] subjectArr = cert.getSubjectDN().getName().split(",");
				// Splits the distinguished name on commas and keeps the last piece that contains
				// CN=. For example, "CN=Signer, O=Org, C=VN" gives "Signer" once trimmed.
				for (int i = 0; i < subjectArr.length; i++) {
					if (subjectArr[i].contains("CN=")) {
						subject = subjectArr[i].replace("CN=", "");
					}
				}
				subject = subject.trim();

				// Nhan to chuc
				subjectArr = cert.getSubjectDN().getName().split(",");
				for (int i = 0; i < subjectArr.length; i++) {
					if (subjectArr[i].contains("O=")) {
						organ = subjectArr[i].replace("O=", "");
					}
				}
				// This loop runs after the O= loop, so an OU= value replaces the organisation:
				// with "O=Ministry, OU=Office", organ ends as "Office".
				for (int i = 0; i < subjectArr.length; i++) {
					if (subjectArr[i].contains("OU=")) {
						organ = subjectArr[i].replace("OU=", "");
					}
				}
				organ = organ.trim();

				// Nhan email
				try {
					email = cert.getSubjectAlternativeNames().toString();
					email = email.replace("[", "");
					email = email.replace("]", "");
					subjectArr = email.split(",");
					for (int i = 0; i < subjectArr.length; i++) {
						if (subjectArr[i].contains("@")) {
							email = subjectArr[i];
						}
					}
					email = email.trim();
				} catch (Exception e) {
					email = "";
				}

				subject = subject.trim();
				nameSign = nameSign.trim();

				if (nameSign.contains(subject + "<" + email + ">")) {

					privateKey = (PrivateKey) ks.getKey(alias, null);
					// The chain comes from the same alias and is embedded in the signature
					// alongside the signer certificate.
					chain = ks.getCertificateChain(alias);
					break;
				}
			}
			// privateKey stays null unless a certificate matched nameSign.
			if (privateKey == null) {
				return 4;
			}

			Calendar cal = Calendar.getInstance();
			// cert still refers to the matched certificate because the loop breaks right after the
			// match. Validity is judged at the current time.
			VGCACertificateChecker checker = new VGCACertificateChecker(cert,
					cal.getTime());

			if (checker.Valid() != 0) {
				return 4;
			}

			// Check CRL
			if (checkCrl == true) {
				// A result of 1 aborts with 5, and 2 asks the user whether to continue. Any other
				// value signs without asking.
				int result = checker.CheckCRLOnline();
				if (result == 1) {
					return 5;
				} else if (result == 2) {
					// A No answer aborts with 6; any other answer goes on to sign.
					if (MESSAGE_BOX
							.yesno("Không tải được danh sách hủy bỏ chứng thư số.\r\nBạn có muốn tiếp tục thực hiện ký số không?") == JOptionPane.NO_OPTION) {
						return 6;
					}
				}
			}

			// The output file is opened only after every check has passed, so the returns of 4, 5
			// and 6 never create it.
			PdfReader pdfReader = new PdfReader(pdfInputStream);
			fout = new FileOutputStream(pdfOutputStreamFile);
			// Append mode (last argument true) adds the signature as an incremental update, so
			// earlier revisions stay byte-for-byte intact. '\0' keeps the input's PDF version, and
			// the null temp file keeps the work in memory.
			PdfStamper pdfStamper = PdfStamper.createSignature(pdfReader, fout,
					'\0', null, true);
			PdfSignatureAppearance signatureAppearance = pdfStamper
					.getSignatureAppearance();

			// Ky len 6 lop
			signatureAppearance.setCrypto(privateKey, chain, null,
					PdfSignatureAppearance.SELF_SIGNED);
			// An approval signature, not a certifying one.
			signatureAppearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			signatureAppearance.setAcro6Layers(true);
			// The image is set as the layer-2 image, drawn behind the signer text.
			com.itextpdf.text.Image image2 = com.itextpdf.text.Image
					.getInstance(getClass().getResource(
							"/bcy/vgca/Applet/v1.png"));

			signatureAppearance.setImage(image2);
			SimpleDateFormat dateformat1 = new SimpleDateFormat(
					"HH:mm:ss dd/MM/yyyy z");
			// The time shown is the appearance's sign date, printed as hour:minute:second
			// day/month/year plus time zone.
			signatureAppearance.setLayer2Text("Ký bởi: " + subject
					+ "\nEmail: " + email + "\nCơ quan: " + organ
					+ "\nThời gian ký: "
					+ dateformat1.format(signatureAppearance.getSignDate().getTime()));
			signatureAppearance.setReason("Ký số");
			signatureAppearance.setLocation("Bình Thuận");

			InputStream myFontStream = this.getClass().getResourceAsStream(
					"/bcy/vgca/Applet/MyriadPro.otf");
			// The font bytes are read from the class path and embedded with IDENTITY_H, so the
			// Vietnamese layer-2 text can be drawn. setSubset(false) embeds the whole font rather
			// than only the glyphs used, and the text is set at 7 points.
			BaseFont bf = BaseFont.createFont("MyriadPro.otf",
					BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true,
					getBytesFromInputStream(myFontStream), null);
			myFontStream.close();
			bf.setSubset(false);
			Font font = new Font(bf, 7, Font.NORMAL);
			signatureAppearance.setLayer2Font(font);

			// The box goes on the last page, and only that page's width is used to place it.
			int lastPage = pdfReader.getNumberOfPages();
			Rectangle r = pdfReader.getPageSize(lastPage);

			// The box is 140 points wide and spans y 5 to 70, centred horizontally. On a
			// 595-point-wide page, x runs from (int)227.5 = 227 to (int)297.5 + 70 = 367.
			signatureAppearance.setVisibleSignature(new Rectangle(
					(int) (r.getWidth() / 2 - 70), 5, (int) (r.getWidth() / 2)
							+ 70, 70), lastPage, null);

			if (timestamp == false) {
				// Khong ky
				pdfStamper.close();
			} else {
				// Ky

				PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
						new PdfName("adbe.pkcs7.detached"));
				// The detached PKCS#7 dictionary copies the appearance's reason, location, contact
				// and date. Its contents are filled in by hand further down instead of by
				// setCrypto.
				dic.setReason(signatureAppearance.getReason());
				dic.setLocation(signatureAppearance.getLocation());
				dic.setContact(signatureAppearance.getContact());
				dic.setDate(new PdfDate(signatureAppearance.getSignDate()));
				signatureAppearance.setCryptoDictionary(dic);

				// 15000 bytes are reserved for the signature. CONTENTS is written in hex, so the
				// placeholder is 15000 * 2 = 30000 hex digits plus 2 angle brackets, 30002
				// characters.
				int contentEstimated = 15000;
				HashMap exc = new HashMap();
				exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
				// preClose writes the document with the placeholder and fixes the byte ranges. It
				// must run before getRangeStream and close.
				signatureAppearance.preClose(exc);

				PdfPKCS7 sig = new PdfPKCS7(privateKey, chain, null, "SHA256",
						null, false);
				// The range stream yields every byte of the output except the placeholder, and the
				// loop hashes it with SHA-256 in 8192-byte chunks.
				InputStream data = signatureAppearance.getRangeStream();
				MessageDigest messageDigest = MessageDigest
						.getInstance("SHA-256");
				byte buf[] = new byte[8192];
				int n;
				while ((n = data.read(buf)) > 0) {
					messageDigest.update(buf, 0, n);
				}
				byte hash[] = messageDigest.digest();

				Calendar cal1 = Calendar.getInstance();
				// The document hash is wrapped in the signed attributes. Those attribute bytes,
				// not the hash itself, are what the private key signs.
				byte[] authenticatedAttributeBytes = sig
						.getAuthenticatedAttributeBytes(hash, cal1, null);
				sig.update(authenticatedAttributeBytes, 0,
						authenticatedAttributeBytes.length);
				
				// A time-stamp token is requested over the signature when the PKCS#7 is encoded,
				// so this path needs network access to the time-stamp service.
				TSAClient tsaClient = new TSAClientBouncyCastle("http://ca.gov.vn");

				// The same hash and calendar as in getAuthenticatedAttributeBytes must be passed
				// here, since the signed attributes are rebuilt from them.
				byte[] encodedSig = sig.getEncodedPKCS7(hash, cal1, tsaClient, null);

				// The encoding is copied into a zero-filled array of exactly the reserved size, so
				// its hex form fills the 30002-character placeholder. An encoding longer than
				// 15000 bytes makes arraycopy throw, and the method returns 3.
				byte[] paddedSig = new byte[contentEstimated];
				System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

				PdfDictionary dicExc = new PdfDictionary();
				dicExc.put(PdfName.CONTENTS,
						new PdfString(paddedSig).setHexWriting(true));
				signatureAppearance.close(dicExc);
			}
			// The output file is complete only on the path that returns 0.
			fout.close();
			return 0;

		} catch (Exception ex) {
			// The output stream is closed only if it was opened, and a failure while closing it is
			// ignored, so the warning below still appears.
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
			// Show error
			MESSAGE_BOX.warning("Thực hiện ký số lỗi.\r\n" + ex.getMessage());
		}
		return 3;
	}

	/**
	 * Uses the same key lookup, checks, signing steps and return codes as PDFSignature_Tochuc.
	 * Only the visible box differs: it is text only and sits at the lower right of the last page.
	 */
	public int PDFSignature_Lanhdao(InputStream pdfInputStream,
			String pdfOutputStreamFile, String nameSign, boolean checkCrl,
			boolean timestamp) {
		FileOutputStream fout = null;
		try {
			Security.addProvider(new vgcaProvider());
			X509Certificate cert = null;
			PrivateKey privateKey = null;
			Certificate[] chain = null;
			KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			ks.load(null);
			Enumeration<?> aliasesEnum = ks.aliases();

			String alias = "";
			String subject = "";
			String organ = "";
			String email = "";

			while (aliasesEnum.hasMoreElements()) {

				alias = (String) aliasesEnum.nextElement();

				// Nhan chung thu
				cert = (X509Certificate) ks.getCertificate(alias);
				boolean[] keyUsage = cert.getKeyUsage();
				if (keyUsage == null || keyUsage[1] == false) {
					continue;
				}

				// Nhan ten day du, ma CN
				String[] subjectArr = cert.getSubjectDN().getName().split(",");
				for (int i = 0; i < subjectArr.length; i++) {
					if (subjectArr[i].contains("CN=")) {
						subject = subjectArr[i].replace("CN=", "");
					}
				}
				subject = subject.trim();

				// Nhan to chuc
				subjectArr = cert.getSubjectDN().getName().split(",");
				for (int i = 0; i < subjectArr.length; i++) {
					if (subjectArr[i].contains("O=")) {
						organ = subjectArr[i].replace("O=", "");
					}
				}
				for (int i = 0; i < subjectArr.length; i++) {
					if (subjectArr[i].contains("OU=")) {
						organ = subjectArr[i].replace("OU=", "");
					}
				}
				organ = organ.trim();

				// Nhan email
				try {
					email = cert.getSubjectAlternativeNames().toString();
					email = email.replace("[", "");
					email = email.replace("]", "");
					subjectArr = email.split(",");
					for (int i = 0; i < subjectArr.length; i++) {
						if (subjectArr[i].contains("@")) {
							email = subjectArr[i];
						}
					}
					email = email.trim();
				} catch (Exception e) {
					email = "";
				}

				subject = subject.trim();
				nameSign = nameSign.trim();

				if (nameSign.contains(subject + "<" + email + ">")) {

					privateKey = (PrivateKey) ks.getKey(alias, null);
					chain = ks.getCertificateChain(alias);
					break;
				}
			}
			if (privateKey == null) {
				return 4;
			}

			Calendar cal = Calendar.getInstance();
			VGCACertificateChecker checker = new VGCACertificateChecker(cert,
					cal.getTime());

			if (checker.Valid() != 0) {
				return 4;
			}

			// Check CRL
			if (checkCrl == true) {
				int result = checker.CheckCRLOnline();
				if (result == 1) {
					return 5; // Trang thai loi
				} else if (result == 2) {
					if (MESSAGE_BOX
							.yesno("Không tải được danh sách hủy bỏ chứng thư số.\r\nBạn có muốn tiếp tục thực hiện ký số không?") == JOptionPane.NO_OPTION) {
						return 6; // Khong tai duoc CRL
					}
				}
			}

			PdfReader pdfReader = new PdfReader(pdfInputStream);
			fout = new FileOutputStream(pdfOutputStreamFile);
			PdfStamper pdfStamper = PdfStamper.createSignature(pdfReader, fout,
					'\0', null, true);
			PdfSignatureAppearance signatureAppearance = pdfStamper
					.getSignatureAppearance();

			signatureAppearance.setCrypto(privateKey, chain, null,
					PdfSignatureAppearance.SELF_SIGNED);
			signatureAppearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
			// DESCRIPTION rendering draws only the signer text, with no image.
			signatureAppearance
					.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
			signatureAppearance.setAcro6Layers(true);
			signatureAppearance.setReason("Ký số");
			signatureAppearance.setLocation("Bình Thuận");

			InputStream myFontStream = this.getClass().getResourceAsStream(
					"/bcy/vgca/Applet/MyriadPro.otf");
			BaseFont bf = BaseFont.createFont("MyriadPro.otf",
					BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true,
					getBytesFromInputStream(myFontStream), null);
			myFontStream.close();
			SimpleDateFormat dateformat1 = new SimpleDateFormat(
					"HH:mm:ss dd/MM/yyyy z");
			signatureAppearance.setLayer2Text("Ký bởi: " + subject
					+ "\nEmail: " + email + "\nCơ quan: " + organ
					+ "\nThời gian ký: "
					+ dateformat1.format(signatureAppearance.getSignDate().getTime()));
			bf.setSubset(false);
			Font font = new Font(bf, 7, Font.NORMAL);
			signatureAppearance.setLayer2Font(font);
			int lastPage = pdfReader.getNumberOfPages();
			Rectangle r = pdfReader.getPageSize(lastPage);

			System.out.println(lastPage);
			// The box is 140 points wide and ends 20 points from the right edge. On a
			// 595-point-wide page, x runs from 435 to 575 and y from 5 to 70.
			signatureAppearance.setVisibleSignature(new Rectangle(
					(int) (r.getWidth() - 160), 5, ((int) r.getWidth() - 20),
					70), lastPage, null);

			if (timestamp == false) {
				// Khong ky
				pdfStamper.close();
			} else {
				// Ky

				PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE,
						new PdfName("adbe.pkcs7.detached"));
				dic.setReason(signatureAppearance.getReason());
				dic.setLocation(signatureAppearance.getLocation());
				dic.setContact(signatureAppearance.getContact());
				dic.setDate(new PdfDate(signatureAppearance.getSignDate()));
				signatureAppearance.setCryptoDictionary(dic);

				// This must match the padded array below: 15000 bytes become a 30002-character hex
				// placeholder.
				int contentEstimated = 15000;
				HashMap exc = new HashMap();
				exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
				signatureAppearance.preClose(exc);

				PdfPKCS7 sig = new PdfPKCS7(privateKey, chain, null, "SHA256",
						null, false);
				InputStream data = signatureAppearance.getRangeStream();
				MessageDigest messageDigest = MessageDigest
						.getInstance("SHA-256");
				byte buf[] = new byte[8192];
				int n;
				while ((n = data.read(buf)) > 0) {
					messageDigest.update(buf, 0, n);
				}
				byte hash[] = messageDigest.digest();

				Calendar cal1 = Calendar.getInstance();
				byte[] authenticatedAttributeBytes = sig
						.getAuthenticatedAttributeBytes(hash, cal1, null);
				sig.update(authenticatedAttributeBytes, 0,
						authenticatedAttributeBytes.length);
				TSAClient tsaClient = new TSAClientBouncyCastle("http://ca.gov.vn");

				byte[] encodedSig = sig.getEncodedPKCS7(hash, cal1, tsaClient, null);

				// An encoded signature longer than the 15000 reserved bytes makes arraycopy throw,
				// ending in the return of 3.
				byte[] paddedSig = new byte[contentEstimated];
				System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);

				PdfDictionary dicExc = new PdfDictionary();
				dicExc.put(PdfName.CONTENTS,
						new PdfString(paddedSig).setHexWriting(true));
				signatureAppearance.close(dicExc);
			}
			fout.close();
			return 0;
		} catch (Exception ex) {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
			// Show error
			MESSAGE_BOX.warning("Thực hiện ký số lỗi.\r\n" + ex.getMessage());
		}
		return 3;
	}

	/**
	 * Tries the string as a URL first. A plain path like docs/in.pdf has no protocol, so the URL
	 * constructor throws and the path becomes a file: URL resolved against the working directory.
	 */
	public static URL toURL(String file) throws MalformedURLException {
		try {
			return new URL(file);
		} catch (Exception e) {
			return new File(file).toURI().toURL();
		}
	}

	/**
	 * Copies the stream into memory in 65535-byte chunks until read returns -1. The input stream
	 * is left open for the caller to close, and an IOException yields null instead of partial
	 * data.
	 */
	public byte[] getBytesFromInputStream(InputStream is) {
		try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
			byte[] buffer = new byte[0xFFFF];
			for (int len; (len = is.read(buffer)) != -1;)
				os.write(buffer, 0, len);
			os.flush();
			return os.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
