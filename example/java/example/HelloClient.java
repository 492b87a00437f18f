package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import openbus.util.BusInfo;
import openbus.util.OpenBusProxy;
import openbus.util.OpenBusProxyException;

/**
 * Exemplo: publica a faceta hello no barramento, encontra-a e a chama, sem e
 * com delegação. Depois, a cada linha lida da entrada, procura a faceta de
 * novo no barramento.
 * 
 * Argumentos: arquivo de propriedades, usuário delegado e, para login por
 * usuário e senha em vez de certificado, usuário e senha.
 */
public class HelloClient {

	public static void main(String[] args) throws Exception {
		OpenBusProxy proxy = open(args);
		proxy.addComponent("hello", HelloHelper.id(), HelloServant.class
				.getName());
		Hello hello = HelloHelper.narrow(proxy.getComponent("hello")
				.getFacetByName("hello"));
		System.out.println(hello.sayHello());
		proxy.setThreadDelegate(args[1]);
		System.out.println(hello.sayHello());
		BusInfo bus = proxy.getBusInfo();
		System.out.println("Ativo: " + proxy.isActive() + "; barramento em "
				+ bus.getHost() + ":" + bus.getPort());

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (in.readLine() != null) {
			OpenBusProxy lookup = open(args);
			try {
				lookup.getComponent("hello");
				System.out.println("Faceta encontrada; ativo: " + proxy.isActive());
			} catch (Exception e) {
				System.out.println(e + "; ativo: " + proxy.isActive());
			}
			lookup.close();
		}
		proxy.close();
		System.exit(0);
	}

	private static OpenBusProxy open(String[] args) throws OpenBusProxyException {
		OpenBusProxy proxy = new OpenBusProxy(args[0]);
		if (args.length > 3) {
			proxy.open(args[2], args[3]);
		} else {
			proxy.open();
		}
		return proxy;
	}
}
