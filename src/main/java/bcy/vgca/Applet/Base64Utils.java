package bcy.vgca.Applet;

/**
 * Standard Base64 text, as the page expects for file contents.
 */
final class Base64Utils {

	static String base64Encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
