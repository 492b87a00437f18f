/*
 * Stand-in: key and certificate reading of the bus SDK, written from the calls that
 * openbus.util makes, on java.security. Not the published SDK.
 */
package tecgraf.openbus.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Leitura de chaves privadas e certificados.
 */
public class CryptoUtils {

	/**
	 * Lê uma chave privada RSA em PKCS#8, codificada em DER.
	 * 
	 * @param file
	 *            nome do arquivo com a chave.
	 * @return a chave privada.
	 */
	public static RSAPrivateKey readPrivateKey(String file)
			throws GeneralSecurityException, IOException {
		try (InputStream in = new FileInputStream(file)) {
			return readPrivateKey(in);
		}
	}

	/**
	 * Lê uma chave privada RSA em PKCS#8, codificada em DER.
	 * 
	 * @param in
	 *            fluxo com a chave.
	 * @return a chave privada.
	 */
	public static RSAPrivateKey readPrivateKey(InputStream in)
			throws GeneralSecurityException, IOException {
		return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(in.readAllBytes()));
	}

	/**
	 * Lê um certificado X.509, em PEM ou DER.
	 * 
	 * @param file
	 *            nome do arquivo com o certificado.
	 * @return o certificado.
	 */
	public static X509Certificate readCertificate(String file)
			throws CertificateException, FileNotFoundException {
		FileInputStream in = new FileInputStream(file);
		try {
			return readCertificate(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Lê um certificado X.509, em PEM ou DER.
	 * 
	 * @param in
	 *            fluxo com o certificado.
	 * @return o certificado.
	 */
	public static X509Certificate readCertificate(InputStream in)
			throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(in);
	}
}
