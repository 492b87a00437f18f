/*
 * Stand-in: lease callback of the bus SDK, written from the calls that openbus.util
 * makes. Not the published SDK.
 */
package tecgraf.openbus.lease;

/**
 * Avisado quando o login no barramento expira.
 */
public interface LeaseExpiredCallback {

	/**
	 * O lease expirou ou não pôde ser renovado.
	 */
	void expired();
}
