/*
 * Stand-in: logs of the bus SDK, written from the calls that openbus.util makes,
 * on java.util.logging. Not the published SDK.
 */
package tecgraf.openbus.util;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs de acesso ao barramento.
 */
public class Log {

	/** Log dos serviços do barramento. */
	public static final Log SERVICES = new Log("tecgraf.openbus.services");

	private final Logger logger;

	private Log(String name) {
		logger = Logger.getLogger(name);
	}

	/**
	 * Define o nível de todos os logs.
	 * 
	 * @param level
	 *            o novo nível.
	 */
	public static void setLogsLevel(Level level) {
		SERVICES.logger.setLevel(level);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warning(String message) {
		logger.warning(message);
	}

	public void severe(String message, Throwable error) {
		logger.log(Level.SEVERE, message, error);
	}

	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}
}
