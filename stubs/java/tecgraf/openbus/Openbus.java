/*
 * Stand-in: the bus SDK, written from the calls that openbus.util makes. Not the
 * published SDK. It logs in at the stand-in bus (bus.BusServer), renews the login's
 * lease and carries the credential with every call through portable interceptors.
 */
package tecgraf.openbus;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Properties;

import openbusidl.acs.Credential;
import openbusidl.acs.CredentialHelper;
import openbusidl.acs.IAccessControlService;
import openbusidl.acs.IAccessControlServiceHelper;
import openbusidl.rs.IRegistryService;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UserException;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import tecgraf.openbus.lease.LeaseExpiredCallback;

/**
 * Acesso ao barramento: ORB, login, lease e credenciais das chamadas.
 */
public class Openbus {

	private static final Openbus instance = new Openbus();

	/** Identificador do contexto de serviço que leva a credencial. */
	private static final int CREDENTIAL_CONTEXT_ID = 0x43524544;

	/** Slot do PICurrent com a credencial da chamada recebida. */
	private static int slot;

	private ORB orb;

	private POA rootPOA;

	private String host;

	private int port;

	private IAccessControlService accessControl;

	private volatile Credential credential;

	private final ThreadLocal<Credential> threadCredential = new ThreadLocal<Credential>();

	private volatile LeaseExpiredCallback leaseExpiredCallback;

	private volatile Thread leaseRenewer;

	/**
	 * @return a instância única.
	 */
	public static Openbus getInstance() {
		return instance;
	}

	/**
	 * Descarta o login e define o barramento. O ORB é criado na primeira
	 * chamada e mantido nas seguintes, com o RootPOA ativo.
	 */
	public synchronized void resetAndInitialize(String[] args,
			Properties props, String host, int port) throws UserException {
		stopLeaseRenewer();
		credential = null;
		this.host = host;
		this.port = port;
		if (orb == null) {
			props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass."
					+ CredentialInterceptor.class.getName(), "");
			// Stand-in: every ORB here listens on loopback only.
			props.setProperty("OAIAddr", "127.0.0.1");
			orb = ORB.init(args, props);
			rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
			rootPOA.the_POAManager().activate();
		}
	}

	public ORB getORB() {
		return orb;
	}

	public POA getRootPOA() {
		return rootPOA;
	}

	/**
	 * Login por usuário e senha.
	 * 
	 * @return o serviço de registro do barramento.
	 */
	public IRegistryService connect(String user, String password) {
		IntHolder lease = new IntHolder();
		return login(accessControl().loginByPassword(user, password, lease),
				lease.value);
	}

	/**
	 * Login por certificado. Stand-in: the plain sign-in asks only the entity
	 * name; the key and certificate are read by the caller and not checked.
	 * 
	 * @return o serviço de registro do barramento.
	 */
	public IRegistryService connect(String entity, RSAPrivateKey privateKey,
			X509Certificate acsCertificate) {
		IntHolder lease = new IntHolder();
		return login(accessControl().loginByCertificate(entity, lease),
				lease.value);
	}

	private IAccessControlService accessControl() {
		accessControl = IAccessControlServiceHelper.narrow(orb
				.string_to_object("corbaloc::" + host + ":" + port + "/ACS"));
		return accessControl;
	}

	/**
	 * Guarda a credencial e renova o lease dela enquanto o login durar. Se a
	 * renovação falhar, o login é descartado e a callback é avisada.
	 */
	private IRegistryService login(final Credential login, final int lease) {
		credential = login;
		leaseRenewer = new Thread("Renovação do lease de " + login.owner) {
			@Override
			public void run() {
				IntHolder time = new IntHolder(lease);
				try {
					do {
						Thread.sleep(time.value * 500L);
					} while (accessControl.renewLease(login, time));
				} catch (InterruptedException e) {
					return;
				} catch (SystemException e) {
					// barramento inacessível
				}
				synchronized (Openbus.this) {
					if (leaseRenewer != this) {
						return; // login já descartado
					}
					leaseRenewer = null;
					credential = null;
				}
				LeaseExpiredCallback callback = leaseExpiredCallback;
				if (callback != null) {
					callback.expired();
				}
			}
		};
		leaseRenewer.setDaemon(true);
		leaseRenewer.start();
		return accessControl.getRegistryService();
	}

	private void stopLeaseRenewer() {
		if (leaseRenewer != null) {
			leaseRenewer.interrupt();
			leaseRenewer = null;
		}
	}

	public boolean isConnected() {
		return credential != null;
	}

	/**
	 * @return a credencial do login, ou null sem login.
	 */
	public Credential getCredential() {
		return credential;
	}

	/**
	 * Encerra o login.
	 */
	public synchronized void disconnect() {
		Credential login = credential;
		stopLeaseRenewer();
		credential = null;
		if (login != null) {
			accessControl.logout(login);
		}
	}

	public void addLeaseExpiredCallback(LeaseExpiredCallback callback) {
		leaseExpiredCallback = callback;
	}

	public void removeLeaseExpiredCallback() {
		leaseExpiredCallback = null;
	}

	/**
	 * Define a credencial enviada nas chamadas da thread corrente, no lugar da
	 * do login; null volta a usar a do login.
	 */
	public void setThreadCredential(Credential threadCredential) {
		this.threadCredential.set(threadCredential);
	}

	/**
	 * @return a credencial que veio com a chamada que a thread corrente está
	 *         atendendo, ou null fora de uma chamada ou se ela não trouxe
	 *         credencial.
	 */
	public Credential getInterceptedCredential() {
		try {
			Any any = CurrentHelper.narrow(
					orb.resolve_initial_references("PICurrent")).get_slot(slot);
			return (any.type().kind() == TCKind.tk_null) ? null
					: CredentialHelper.extract(any);
		} catch (UserException e) {
			return null;
		}
	}

	/**
	 * Envia a credencial em cada chamada e a lê em cada chamada recebida.
	 */
	public static class CredentialInterceptor extends LocalObject implements
			ORBInitializer, ClientRequestInterceptor, ServerRequestInterceptor {

		private Codec codec;

		@Override
		public void pre_init(ORBInitInfo info) {
			try {
				codec = info.codec_factory().create_codec(
						new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1,
								(byte) 2));
				slot = info.allocate_slot_id();
				info.add_client_request_interceptor(this);
				info.add_server_request_interceptor(this);
			} catch (UserException e) {
				throw new INITIALIZE(e.toString());
			}
		}

		@Override
		public void post_init(ORBInitInfo info) {
		}

		@Override
		public String name() {
			return "CredentialInterceptor";
		}

		@Override
		public void destroy() {
		}

		@Override
		public void send_request(ClientRequestInfo ri) {
			Credential sent = instance.threadCredential.get();
			if (sent == null) {
				sent = instance.credential;
			}
			if (sent != null) {
				Any any = instance.orb.create_any();
				CredentialHelper.insert(any, sent);
				try {
					ri.add_request_service_context(new ServiceContext(
							CREDENTIAL_CONTEXT_ID, codec.encode_value(any)),
							false);
				} catch (UserException e) {
					throw new BAD_PARAM(e.toString());
				}
			}
		}

		@Override
		public void receive_request_service_contexts(ServerRequestInfo ri) {
			try {
				ri.set_slot(slot, codec.decode_value(ri
						.get_request_service_context(CREDENTIAL_CONTEXT_ID).context_data,
						CredentialHelper.type()));
			} catch (BAD_PARAM e) {
				// chamada sem credencial
			} catch (UserException e) {
				throw new BAD_PARAM(e.toString());
			}
		}

		@Override
		public void send_poll(ClientRequestInfo ri) {
		}

		@Override
		public void receive_reply(ClientRequestInfo ri) {
		}

		@Override
		public void receive_exception(ClientRequestInfo ri) {
		}

		@Override
		public void receive_other(ClientRequestInfo ri) {
		}

		@Override
		public void receive_request(ServerRequestInfo ri) {
		}

		@Override
		public void send_reply(ServerRequestInfo ri) {
		}

		@Override
		public void send_exception(ServerRequestInfo ri) {
		}

		@Override
		public void send_other(ServerRequestInfo ri) {
		}
	}
}
