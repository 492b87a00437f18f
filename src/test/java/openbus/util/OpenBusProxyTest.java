/*
 * Runs OpenBusProxy against an in-memory bus started once per class on a free loopback port,
 * covering login by certificate or password, refusals, connection sharing, publishing and finding
 * the hello facet, delegation, logging, value factories, lease renewal and the final logout. Each
 * test builds its proxies through proxy(), which records them so that closeProxies closes all of
 * them afterwards. Proxies opened with the same bus and login share one credential, and the
 * connection ends only when the last of them closes. Several checks read the shared
 * Openbus.getInstance() directly.
 */
package openbus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import openbusidl.rs.Property;
import openbusidl.rs.ServiceOffer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ValueFactory;

import bus.BusServer;
import example.Hello;
import example.HelloHelper;
import example.HelloServant;
import tecgraf.openbus.Openbus;

/**
 * Os trabalhos do proxy contra o barramento stand-in, iniciado numa porta
 * livre de 127.0.0.1.
 */
public class OpenBusProxyTest {

	/**
	 * These paths are relative to the working directory, so the tests must run from the project
	 * root.
	 */
	private static final String KEY = "src/test/resources/entity.key";

	private static final String CERTIFICATE = "src/test/resources/acs.crt";

	/**
	 * Picked in startBus and reused when the lease test restarts the bus, so settings() keeps
	 * pointing at the running server.
	 */
	private static int port;

	/**
	 * The bus server's ORB; the lease test replaces it after a restart, so stopBus shuts down
	 * whichever one is current.
	 */
	private static ORB bus;

	/**
	 * Every proxy a test makes, so that each one gives back its hold on the shared connection.
	 */
	private final List<OpenBusProxy> proxies = new ArrayList<OpenBusProxy>();

	@BeforeClass
	public static void startBus() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket closes at the end of the
		// block, freeing the port so the bus can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		bus = BusServer.start("127.0.0.1", port);
	}

	@AfterClass
	public static void stopBus() {
		// true makes shutdown wait until pending requests finish.
		bus.shutdown(true);
	}

	@After
	public void closeProxies() {
		// This also closes proxies that are already closed or were never opened, so close has to
		// handle both.
		for (OpenBusProxy proxy : proxies) {
			proxy.close();
		}
	}

	private static Properties settings() {
		Properties settings = new Properties();
		settings.setProperty("openbus.enabled", "true");
		// Only the port is set; the host stays at its default.
		settings.setProperty("openbus.acs.port", Integer.toString(port));
		settings.setProperty("openbus.acs.entity.name", "Teste");
		settings.setProperty("openbus.acs.private.key", KEY);
		settings.setProperty("openbus.acs.certificate", CERTIFICATE);
		// The component name and version that getComponent looks up; the bus turns 1.0.2 into the
		// component_id Hello:102.
		settings.setProperty("hello.component.name", "Hello");
		settings.setProperty("hello.component.version", "1.0.2");
		return settings;
	}

	/**
	 * Every proxy is created here, so it gets closed even when a test fails partway through.
	 */
	private OpenBusProxy proxy(Properties settings) throws OpenBusProxyException {
		OpenBusProxy proxy = new OpenBusProxy(settings);
		proxies.add(proxy);
		return proxy;
	}

	private OpenBusProxy opened() throws OpenBusProxyException {
		OpenBusProxy proxy = proxy(settings());
		proxy.open();
		return proxy;
	}

	/**
	 * addComponent returns true on success; the facet's servant is given by class name.
	 */
	private static void publish(OpenBusProxy proxy) throws OpenBusProxyException {
		assertTrue(proxy.addComponent("hello", HelloHelper.id(),
				HelloServant.class.getName()));
	}

	private static Hello hello(OpenBusProxy proxy) throws OpenBusProxyException {
		return HelloHelper.narrow(proxy.getComponent("hello").getFacetByName("hello"));
	}

	/**
	 * A null user tries the certificate login and any other user the password login; either way
	 * the open must throw and leave the proxy closed.
	 */
	private static void assertRefused(OpenBusProxy proxy, String user) {
		try {
			if (user == null) {
				proxy.open();
			} else {
				proxy.open(user, "senha");
			}
			fail();
		} catch (OpenBusProxyException e) {
			assertFalse(proxy.isOpen());
		}
	}

	@Test
	public void opensByCertificateFromSettingsOrStreams() throws Exception {
		OpenBusProxy proxy = opened();
		// owner is the login name in the credential, here the entity name Teste.
		assertEquals("Teste", proxy.getCredential().owner);
		proxy.close();
		assertFalse(proxy.isActive());

		Properties settings = settings();
		settings.remove("openbus.acs.private.key");
		settings.remove("openbus.acs.certificate");
		proxy = proxy(settings);
		try {
			// With key and certificate removed from the settings, the open has to use these
			// streams.
			proxy.setPrivatekey(new FileInputStream(KEY));
			proxy.setACSCertificate(new FileInputStream(CERTIFICATE));
			proxy.open();
		} finally {
			// The proxy stays active after the streams are cleared, so the open had already read
			// them.
			proxy.setPrivatekey(null);
			proxy.setACSCertificate(null);
		}
		assertTrue(proxy.isActive());
	}

	@Test
	public void opensByUserAndPassword() throws Exception {
		OpenBusProxy proxy = proxy(settings());
		proxy.open("alice", "senha");
		assertEquals("alice", proxy.getCredential().owner);
		assertTrue(proxy.isActive());
		// Abrir de novo o mesmo proxy não o conta duas vezes.
		proxy.open("alice", "senha");
		proxy.close();
		assertFalse(proxy.isActive());
	}

	@Test
	public void openIsRefusedWhenDisabledOrTheLoginFails() throws Exception {
		Properties settings = settings();
		settings.setProperty("openbus.enabled", "false");
		// With openbus.enabled false, both kinds of login are refused.
		assertRefused(proxy(settings), null);
		assertRefused(proxy(settings), "alice");

		settings = settings();
		// An empty entity name makes the certificate login fail.
		settings.setProperty("openbus.acs.entity.name", "");
		assertRefused(proxy(settings), null);
		// settings still has the empty entity name from above and now also gives the certificate
		// file as the private key.
		settings.setProperty("openbus.acs.private.key", CERTIFICATE);
		assertRefused(proxy(settings), null);
		try {
			// An empty password is refused.
			proxy(settings()).open("alice", "");
			fail();
		} catch (OpenBusProxyException e) {
		}
		// Nenhuma falha deixou uma conexão aberta.
		assertEquals("Teste", opened().getCredential().owner);
	}

	@Test
	public void proxiesShareOneConnectionWithTheSameBusAndLogin() throws Exception {
		OpenBusProxy first = opened();
		OpenBusProxy second = opened();
		// Same host, port and entity, so the second proxy joins the first login and holds the very
		// same credential object.
		assertSame(first.getCredential(), second.getCredential());

		Properties settings = settings();
		// While that connection is open, proxies that differ in port, host or certificate are
		// refused.
		settings.setProperty("openbus.acs.port", Integer.toString(port + 1));
		assertRefused(proxy(settings), null);
		settings = settings();
		settings.setProperty("openbus.acs.host", "127.0.0.2");
		assertRefused(proxy(settings), null);
		settings = settings();
		settings.setProperty("openbus.acs.certificate", KEY);
		assertRefused(proxy(settings), null);

		first.close();
		// The connection survives the first close because the second proxy still holds it.
		assertTrue(second.isActive());
		second.close();
		assertFalse(second.isActive());

		// With the earlier connection closed, alice logs in fresh; the same user joins even with
		// another password, while bob is refused.
		proxy(settings()).open("alice", "senha");
		proxy(settings()).open("alice", "outra");
		assertRefused(proxy(settings()), "bob");
	}

	@Test
	public void publishesAReadyOfferOnlyWhenOpenAndEnabled() throws Exception {
		// The offer has no member yet; it gets the published component further down.
		ServiceOffer offer = new ServiceOffer(new Property[] { new Property("tipo",
				new String[] { "teste" }) }, null);
		Properties settings = settings();
		settings.setProperty("openbus.enabled", "false");
		try {
			// Publishing a ready offer fails when the bus is disabled, and also when it is enabled
			// but not opened.
			proxy(settings).addComponent(offer);
			fail();
		} catch (OpenBusProxyException e) {
		}
		try {
			proxy(settings()).addComponent(offer);
			fail();
		} catch (OpenBusProxyException e) {
		}

		OpenBusProxy proxy = opened();
		publish(proxy);
		offer.member = proxy.getComponent("hello");
		assertTrue(proxy.addComponent(offer));
		// Agora há duas ofertas do mesmo componente.
		try {
			// The hello component was published, and then published again as the member of the
			// offer, so getComponent refuses to choose between the two.
			opened().getComponent("hello");
			fail();
		} catch (OpenBusProxyException e) {
			assertTrue(e.getMessage().contains("mais de um"));
		}
	}

	@Test
	public void publishesAFacetAndFindsItByNameAndVersion() throws Exception {
		OpenBusProxy proxy = opened();
		try {
			// outra has no name or version in the settings, so it cannot be published.
			proxy.addComponent("outra", HelloHelper.id(), HelloServant.class.getName());
			fail();
		} catch (OpenBusProxyException e) {
		}
		publish(proxy);
		assertEquals("Hello", proxy.getComponent("hello").getComponentId().name);
		// The servant names its caller, which here is the proxy's own login, Teste.
		assertTrue(hello(proxy).sayHello().contains("Teste"));

		Properties settings = settings();
		// The offer is labelled Hello:102, so a lookup for 1.0.3 finds nothing and the error names
		// Hello:103.
		settings.setProperty("hello.component.version", "1.0.3");
		OpenBusProxy other = proxy(settings);
		other.open();
		try {
			other.getComponent("hello");
			fail();
		} catch (OpenBusProxyException e) {
			assertTrue(e.getMessage().contains("Hello:103"));
		}
	}

	@Test
	public void tellsWhoCallsAServedFacet() throws Exception {
		OpenBusProxy proxy = opened();
		publish(proxy);
		// Inside the served call the proxy can see the caller.
		assertEquals("Olá, Teste, do sistema Teste", hello(proxy).sayHello());
		// Outside any call, both requester getters give null.
		assertNull(proxy.getRequesterUserId());
		assertNull(proxy.getRequesterSystemId());
	}

	@Test
	public void callsOnBehalfOfAnotherUser() throws Exception {
		OpenBusProxy proxy = opened();
		publish(proxy);
		final Hello hello = hello(proxy);
		// The delegate applies only to this thread: the same reference called from the thread
		// below still goes out as Teste.
		proxy.setThreadDelegate("maria");
		assertEquals("Olá, maria, do sistema Teste", hello.sayHello());
		FutureTask<String> otherThread = new FutureTask<String>(hello::sayHello);
		new Thread(otherThread).start();
		assertEquals("Olá, Teste, do sistema Teste", otherThread.get());
		// A delegate of spaces counts as none and restores the login's own name.
		proxy.setThreadDelegate(" ");
		assertEquals("Olá, Teste, do sistema Teste", hello.sayHello());
		proxy.close();

		Properties settings = settings();
		// A delegate in the settings takes effect without calling setThreadDelegate.
		settings.setProperty("openbus.acs.delegate", "joao");
		proxy = proxy(settings);
		proxy.open();
		publish(proxy);
		assertEquals("Olá, joao, do sistema Teste", hello(proxy).sayHello());
	}

	@Test
	public void reportsItsStateAndTheBus() throws Exception {
		OpenBusProxy proxy = proxy(settings());
		assertTrue(proxy.isEnabled());
		assertFalse(proxy.isOpen());
		try {
			proxy.getBusInfo();
			fail();
		} catch (OpenBusProxyException e) {
		}
		proxy.open();
		assertTrue(proxy.isOpen());
		assertTrue(proxy.isActive());
		assertEquals("localhost", proxy.getBusInfo().getHost());
		assertEquals(port, proxy.getBusInfo().getPort());
	}

	@Test
	public void logsAtTheConfiguredLevelToTheGivenHandlers() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// An anonymous logger keeps the captured messages away from the global logging setup.
		Logger logger = Logger.getAnonymousLogger();
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		OpenBusProxy proxy = opened();
		// The handler and level are static, so they also apply to a proxy that is already open.
		OpenBusProxy.setLogHandler(logger);
		OpenBusProxy.setLogLevel(Level.INFO);
		publish(proxy);
		assertTrue(messages.contains("Oferta de Componente : nome=Hello versão=1.0.2"));

		messages.clear();
		Properties settings = settings();
		// Just building a proxy with level OFF changes the shared level, which silences even the
		// earlier proxy's publish.
		settings.setProperty("openbus.log.level", "OFF");
		proxy(settings);
		publish(proxy);
		assertTrue(messages.isEmpty());
	}

	@Test
	public void registersValueFactoriesOnTheBusOrb() throws Exception {
		OpenBusProxy proxy = opened();
		// The factory reads nothing; only its identity matters for the lookup.
		ValueFactory factory = in -> null;
		proxy.registerFactory("IDL:teste/Valor:1.0", factory);
		// registerFactory puts the factory on the SDK's shared ORB, which is cast to the CORBA 2.3
		// ORB type here to look it up.
		assertSame(factory, ((org.omg.CORBA_2_3.ORB) Openbus.getInstance().getORB())
				.lookup_value_factory("IDL:teste/Valor:1.0"));
	}

	/**
	 * The 120 second timeout stops the test if the wait loop below never ends.
	 */
	@Test(timeout = 120000)
	public void logsInAndPublishesAgainAfterTheLeaseExpires() throws Exception {
		OpenBusProxy proxy = opened();
		publish(proxy);
		String login = proxy.getCredential().identifier;

		// A restarted bus has no leases, so the next renewal fails; with a 4 second lease the
		// renewer checks every 2 seconds, and then the proxy must log in again and republish.
		bus.shutdown(true);
		bus = BusServer.start("127.0.0.1", port);
		// Waits until the proxy is active again under a credential identifier different from the
		// old one.
		while (!proxy.isActive() || login.equals(proxy.getCredential().identifier)) {
			Thread.sleep(100);
		}
		// A fresh proxy can find and call hello, so the offer was published again on the new bus.
		assertEquals("Olá, Teste, do sistema Teste", hello(opened()).sayHello());
	}

	@Test
	public void theLastCloseWithdrawsTheOffersAndLogsOut() throws Exception {
		OpenBusProxy first = opened();
		// A second open proxy keeps the shared connection alive after first closes.
		opened();
		publish(first);
		String login = first.getCredential().identifier;
		first.close();
		// The offer made through first outlives that close because the connection is still held.
		assertNotNull(opened().getComponent("hello"));
		// Closing every recorded proxy releases the last hold, which withdraws the offers and logs
		// out.
		closeProxies();
		assertFalse(Openbus.getInstance().isConnected());

		OpenBusProxy later = opened();
		// The new login has a new identifier, and the earlier offer no longer exists.
		assertNotEquals(login, later.getCredential().identifier);
		try {
			later.getComponent("hello");
			fail();
		} catch (OpenBusProxyException e) {
			assertTrue(e.getMessage().contains("Não foi encontrado"));
		}
	}
}
