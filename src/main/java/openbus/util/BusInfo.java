package openbus.util;

/**
 * Informações do barramento ao qual o proxy está conectado.
 */
public class BusInfo {

	private String host;

	private int port;

	/**
	 * @param host
	 *            máquina do barramento.
	 * @param port
	 *            porta do barramento.
	 */
	public BusInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * @return máquina do barramento.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return porta do barramento.
	 */
	public int getPort() {
		return port;
	}
}
