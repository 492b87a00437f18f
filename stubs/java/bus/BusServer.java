/*
 * Stand-in: the bus server, for the tests and the example. The access control is a
 * plain stand-in for the sign-in; the leases and the registry do the real work, in
 * memory. Not the published server.
 */
package bus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import openbusidl.acs.Credential;
import openbusidl.acs.IAccessControlServicePOA;
import openbusidl.rs.IRegistryService;
import openbusidl.rs.IRegistryServiceHelper;
import openbusidl.rs.IRegistryServicePOA;
import openbusidl.rs.Property;
import openbusidl.rs.ServiceOffer;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import scs.core.ComponentId;

/**
 * Barramento: controle de acesso em corbaloc::host:porta/ACS e serviço de
 * registro.
 */
public class BusServer extends IAccessControlServicePOA {

	/** Tempo, em segundos, de cada lease. */
	public static final int LEASE = 4;

	/** Fim do lease de cada credencial, pelo identificador. */
	private final Map<String, Long> leases = new ConcurrentHashMap<String, Long>();

	private IRegistryService registry;

	/**
	 * Inicia um barramento.
	 * 
	 * @return o ORB do barramento, para encerrá-lo.
	 */
	public static ORB start(String host, int port) throws UserException {
		Properties props = new Properties();
		props.setProperty("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.setProperty("org.omg.CORBA.ORBSingletonClass",
				"org.jacorb.orb.ORBSingleton");
		props.setProperty("OAIAddr", host);
		props.setProperty("OAPort", Integer.toString(port));
		props.setProperty("jacorb.implname", "BusServer");
		ORB orb = ORB.init(new String[0], props);
		POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		POA poa = root.create_POA("bus", root.the_POAManager(), new Policy[] {
				root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
				root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
		BusServer accessControl = new BusServer();
		accessControl.registry = IRegistryServiceHelper.narrow(root
				.servant_to_reference(new Registry()));
		poa.activate_object_with_id("ACS".getBytes(), accessControl);
		((org.jacorb.orb.ORB) orb).addObjectKey("ACS",
				poa.id_to_reference("ACS".getBytes()));
		root.the_POAManager().activate();
		return orb;
	}

	/**
	 * @param args
	 *            máquina (127.0.0.1) e porta (3000).
	 */
	public static void main(String[] args) throws UserException {
		start(args.length > 0 ? args[0] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 3000).run();
	}

	@Override
	public Credential loginByPassword(String name, String password,
			IntHolder lease) {
		// Any non-empty password is accepted for any user in this stub, and the login then goes on
		// exactly as a certificate login would; the real access control service checks the
		// password before it issues a credential.
		if (password.isEmpty()) {
			throw new NO_PERMISSION("Senha vazia para o usuário " + name);
		}
		return loginByCertificate(name, lease);
	}

	@Override
	public Credential loginByCertificate(String name, IntHolder lease) {
		if (name.isEmpty()) {
			throw new NO_PERMISSION("Login sem nome");
		}
		Credential credential = new Credential(UUID.randomUUID().toString(),
				name, "");
		leases.put(credential.identifier, System.currentTimeMillis() + LEASE
				* 1000L);
		lease.value = LEASE;
		return credential;
	}

	@Override
	public boolean renewLease(Credential credential, IntHolder lease) {
		lease.value = LEASE;
		long now = System.currentTimeMillis();
		return leases.computeIfPresent(credential.identifier,
				(id, end) -> (end < now) ? null : now + LEASE * 1000L) != null;
	}

	@Override
	public boolean logout(Credential credential) {
		return leases.remove(credential.identifier) != null;
	}

	@Override
	public IRegistryService getRegistryService() {
		return registry;
	}

	/**
	 * Registro das ofertas de serviço, em memória.
	 */
	private static class Registry extends IRegistryServicePOA {

		private final Map<String, ServiceOffer> offers = new ConcurrentHashMap<String, ServiceOffer>();

		@Override
		public boolean register(ServiceOffer offer, StringHolder identifier) {
			ComponentId id = offer.member.getComponentId();
			Property[] properties = Arrays.copyOf(offer.properties,
					offer.properties.length + 1);
			properties[offer.properties.length] = new Property("component_id",
					new String[] { id.name + ":" + id.major_version
							+ id.minor_version + id.patch_version });
			identifier.value = UUID.randomUUID().toString();
			offers.put(identifier.value, new ServiceOffer(properties,
					offer.member));
			return true;
		}

		@Override
		public boolean unregister(String identifier) {
			return offers.remove(identifier) != null;
		}

		@Override
		public ServiceOffer[] findByCriteria(String[] facets,
				Property[] criteria) {
			List<ServiceOffer> found = new ArrayList<ServiceOffer>();
			for (ServiceOffer offer : offers.values()) {
				if (hasAll(offer.properties, criteria) && hasAll(offer, facets)) {
					found.add(offer);
				}
			}
			return found.toArray(new ServiceOffer[0]);
		}

		private static boolean hasAll(Property[] properties, Property[] criteria) {
			for (Property criterion : criteria) {
				if (Arrays.stream(properties).noneMatch(
						p -> p.name.equals(criterion.name)
								&& Arrays.asList(p.value).containsAll(
										Arrays.asList(criterion.value)))) {
					return false;
				}
			}
			return true;
		}

		private static boolean hasAll(ServiceOffer offer, String[] facets) {
			for (String facet : facets) {
				if (offer.member.getFacetByName(facet) == null) {
					return false;
				}
			}
			return true;
		}
	}
}
