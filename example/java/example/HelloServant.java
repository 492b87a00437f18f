/*
 * Greets whoever called the hello facet, naming the requesting user and system as its proxy
 * reports them.
 */
package example;

import java.util.Properties;

import openbus.util.OpenBusProxy;
import openbus.util.OpenBusProxyException;

/**
 * Faceta do exemplo: responde quem a chamou.
 */
public class HelloServant extends HelloPOA {

	private OpenBusProxy proxy;

	public HelloServant() throws OpenBusProxyException {
		proxy = new OpenBusProxy(new Properties());
	}

	@Override
	public String sayHello() {
		return "Olá, " + proxy.getRequesterUserId() + ", do sistema "
				+ proxy.getRequesterSystemId();
	}
}
