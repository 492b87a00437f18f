package openbus.util;

/**
 * Exceção lançada quando o acesso ao OpenBus ou a leitura das suas
 * propriedades falha.
 */
public class OpenBusProxyException extends Exception {

	/**
	 * @param message
	 *            descrição do erro.
	 */
	public OpenBusProxyException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            descrição do erro.
	 * @param cause
	 *            exceção que causou o erro.
	 */
	public OpenBusProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
