/*
 * Tests how OpenBusProperties reads bus settings from a stream, a named file or another Properties
 * object, and what it falls back to. Blank or unrecognized values give the defaults of localhost,
 * port 3000, FINEST logging and a disabled bus. Setters store their values as properties that a
 * copy carries over. Per-component name and version keys are required, while export stays allowed
 * unless turned off. The user is the delegate when one is set and the entity name otherwise.
 */
package openbus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.Test;

public class OpenBusPropertiesTest {

	/**
	 * Reads the text as a stream, so each case gets its settings without a file; getBytes uses the
	 * platform charset, which is fine for these ASCII keys.
	 */
	private static OpenBusProperties read(String text) throws OpenBusProxyException {
		return new OpenBusProperties(new ByteArrayInputStream(text.getBytes()));
	}

	@Test
	public void readsSettingsWithDefaultsAndSetters() throws Exception {
		// Não há openbus.properties na pasta de trabalho: vazio, com os defaults.
		OpenBusProperties defaults = new OpenBusProperties();
		assertEquals("localhost", defaults.getHost());
		assertEquals(3000, defaults.getPort());
		assertEquals(Level.FINEST, defaults.getLogLevel());
		assertFalse(defaults.isOpenBusEnabled());

		// TRUE in capitals still enables the bus, so the flag is read without regard to case.
		OpenBusProperties settings = read("openbus.enabled=TRUE\nopenbus.acs.host=bus\n"
				+ "openbus.acs.port=3001\nopenbus.log.level=INFO\n");
		assertTrue(settings.isOpenBusEnabled());
		assertEquals("bus", settings.getHost());
		assertEquals(3001, settings.getPort());
		assertEquals(Level.INFO, settings.getLogLevel());

		settings.setOpenBusEnabled(false);
		settings.setPort(4000);
		settings.setLogLevel(Level.WARNING);
		// Copying through the Properties view shows that each setter stored its value as a
		// property, because the copy sees the new values.
		OpenBusProperties copy = new OpenBusProperties((Properties) settings);
		assertFalse(copy.isOpenBusEnabled());
		assertEquals(4000, copy.getPort());
		assertEquals(Level.WARNING, copy.getLogLevel());
	}

	@Test
	public void aNamedFileMustExist() {
		try {
			// A missing named file fails at construction, unlike the no-argument constructor
			// above, and the message names the file.
			new OpenBusProperties("nao-existe.properties");
			fail();
		} catch (OpenBusProxyException e) {
			assertTrue(e.getMessage().contains("nao-existe.properties"));
		}
	}

	@Test
	public void blankOrOtherValuesFallBackToDefaults() throws Exception {
		// yes is not accepted as true, so the bus stays disabled, and a host of only spaces counts
		// as unset, giving localhost.
		OpenBusProperties settings = read("openbus.enabled=yes\nopenbus.acs.host=  \n");
		assertFalse(settings.isOpenBusEnabled());
		assertEquals("localhost", settings.getHost());
	}

	@Test
	public void componentNameAndVersionAreRequired() throws Exception {
		// Component a is complete but marked not exportable; b has a name of spaces; c has no keys
		// at all.
		OpenBusProperties settings = read("a.component.name=A\na.component.version=1.0\n"
				+ "a.component.enabled=false\nb.component.name= \n");
		assertEquals("A", settings.getComponentName("a"));
		assertEquals("1.0", settings.getComponentVersion("a"));
		assertFalse(settings.mayExportComponent("a"));
		// b has no enabled key, so it may still be exported even though its name is blank.
		assertTrue(settings.mayExportComponent("b"));
		// A blank name and absent keys both make the getters throw rather than return null.
		for (String component : new String[] { "b", "c" }) {
			try {
				settings.getComponentName(component);
				fail(component);
			} catch (OpenBusProxyException e) {
			}
			try {
				settings.getComponentVersion(component);
				fail(component);
			} catch (OpenBusProxyException e) {
			}
		}
	}

	@Test
	public void theUserIsTheDelegateWhenOneIsSet() throws Exception {
		// A blank delegate counts as none, so with no entity name set yet the user is null.
		OpenBusProperties settings = read("openbus.acs.delegate= \n");
		assertNull(settings.getUser());
		settings.setEntityName("Entidade");
		assertFalse(settings.hasDelegation());
		assertEquals("Entidade", settings.getUser());
		settings.setDelegate("maria");
		assertTrue(settings.hasDelegation());
		assertEquals("maria", settings.getUser());
	}
}
