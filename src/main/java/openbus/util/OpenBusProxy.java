package openbus.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import openbusidl.acs.Credential;
import openbusidl.rs.IRegistryService;
import openbusidl.rs.Property;
import openbusidl.rs.ServiceOffer;

import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA_2_3.ORB;

import scs.core.ComponentId;
import scs.core.IComponent;
import scs.core.IComponentHelper;
import scs.core.servant.ComponentBuilder;
import scs.core.servant.ComponentContext;
import scs.core.servant.ExtendedFacetDescription;

import tecgraf.openbus.Openbus;
import tecgraf.openbus.lease.LeaseExpiredCallback;
import tecgraf.openbus.util.CryptoUtils;
import tecgraf.openbus.util.Log;

/**
 * Classe de acesso à infraestrutura OpenBus.
 * 
 */
public class OpenBusProxy {

	/** Propriedades do OpenBus */
	private OpenBusProperties properties = null;

	private Map<String, IComponent> components;

	/**
	 * These streams are static, so they are shared by every proxy. They must be set before the
	 * first open, since they are only read when the connection manager is created.
	 */
	private static InputStream privateKeyStream;

	private static InputStream acsCertificateStream;

	private static OpenbusConnectionManager connectionManager;

	private static ORBThread orbThread;

	private boolean isOpen = false;

	/**
	 * This counts the proxies currently sharing the single connection manager.
	 */
	private static int numberOfOpenProxies = 0;

	public OpenBusProxy() throws OpenBusProxyException {
		this(new OpenBusProperties());
	}

	/*
	 * @param propertiesFile Um arquivo com as propriedades do proxy.
	 * 
	 * @throws OpenBusProxyException Uma exceção é lançada se as configurações
	 * necessárias ao acesso do ao OpenBus não forem encontradas.
	 */
	public OpenBusProxy(InputStream propertiesFile)
			throws OpenBusProxyException {
		this(new OpenBusProperties(propertiesFile));
	}

	/*
	 * @param fileName Nome do arquivo com as properiedades do proxy
	 */
	public OpenBusProxy(String fileName) throws OpenBusProxyException {
		this(new OpenBusProperties(fileName));
	}

	public OpenBusProxy(Properties properties) throws OpenBusProxyException {
		this(new OpenBusProperties(properties));
	}

	private OpenBusProxy(OpenBusProperties properties)
			throws OpenBusProxyException {
		this.properties = properties;
		// The log level is static, so this affects the logs of every proxy.
		setLogLevel(properties.getLogLevel());
		components = new Hashtable<String, IComponent>();
	}

	/**
	 * Indicar a chave privada para assinatura digital.
	 * 
	 * @param privateKeyStream
	 *            fluxo com a chave privada.
	 */
	public void setPrivatekey(InputStream privateKeyStream) {
		OpenBusProxy.privateKeyStream = privateKeyStream;
	}

	public void setACSCertificate(InputStream acsCertificateStream) {
		OpenBusProxy.acsCertificateStream = acsCertificateStream;
	}

	public OpenBusProperties getProperties() {
		return properties;
	}

	/**
	 * Inicia o acesso a infraestrutura do OpenBus, usando autenticação por
	 * certificado.
	 * 
	 * @throws OpenBusProxyException
	 *             &uacute;ltima exce&ccedil;&atilde;o lan&ccedil;ada na
	 *             tentativa de reconex&atilde;o.
	 */
	public void open() throws OpenBusProxyException {
		if (isOpen) {
			return;
		}

		if (!properties.isOpenBusEnabled()) {
			throw new OpenBusProxyException(
					"A conexão com o openbus não está habilitada. Verifique o valor da propriedade "
							+ OpenBusProperties.ENABLED_PROPERTY);
		}

		// One lock guards the static state shared by every proxy: connectionManager, orbThread
		// and numberOfOpenProxies. The first open builds the single connection, and later opens
		// may only join it if host, port and certificate match.
		synchronized (getClass()) {
			if (numberOfOpenProxies == 0) {
				// The manager's constructor connects synchronously, so a failed connection throws
				// here before any thread starts or the counter changes.
				connectionManager = new OpenbusConnectionManager(properties);
				// Ativa a thread que processa as requisicoes e invocacoes
				// chegadas.
				orbThread = new ORBThread();
				orbThread.start();
				// On this first run the bus is already connected, so run() only adds the lease
				// callback and registers pending components, then ends.
				connectionManager.start();
			} else {
				OpenBusProperties currentProperties = connectionManager.properties;
				if (!(currentProperties.getHost().equals(properties.getHost()) && currentProperties
						.getPort() == properties.getPort())) {
					throw new OpenBusProxyException(
							"Tentativa de abrir uma conexão com o OpenBus na máquina "
									+ properties.getHost()
									+ " na porta "
									+ properties.getPort()
									+ ". Já existe uma conexão estabelecida com o barramento "
									+ "na máquina " + currentProperties.getHost()
									+ " na porta " + currentProperties.getPort());
				}
				if (!currentProperties.getCertificate().equals(
						properties.getCertificate())) {
					throw new OpenBusProxyException(
							"Tentativa de abrir uma conexão com o OpenBus usando o certificado "
									+ properties.getCertificate()
									+ ". Já existe uma conexão estabelecida com o barramento "
									+ "usando o certificado "
									+ currentProperties.getCertificate());
				}
			}
			// The counter goes up only after every check has passed. close() decrements it, and
			// the last close shuts the shared connection down.
			numberOfOpenProxies++;
		}
		isOpen = true;
	}

	/**
	 * Inicia o acesso a infraestrutura do OpenBus, usando autenticacao por
	 * usuario e senha.
	 * 
	 * @param user
	 *            Usuario.
	 * @param password
	 *            Senha do usuario.
	 * 
	 * @throws OpenBusProxyException
	 *             &uacute;ltima exce&ccedil;&atilde;o lan&ccedil;ada na
	 *             tentativa de reconex&atilde;o.
	 */
	public void open(String user, String password) throws OpenBusProxyException {
		if (isOpen) {
			return;
		}

		if (!properties.isOpenBusEnabled()) {
			throw new OpenBusProxyException(
					"A conexão com o openbus não está habilitada. Verifique o valor da propriedade "
							+ OpenBusProperties.ENABLED_PROPERTY);
		}

		synchronized (getClass()) {
			if (numberOfOpenProxies == 0) {
				connectionManager = new OpenbusConnectionManager(properties, user,
						password);
				// Ativa a thread que processa as requisicoes e invocacoes
				// chegadas.
				orbThread = new ORBThread();
				orbThread.start();
				connectionManager.start();
			} else {
				OpenBusProperties currentProperties = connectionManager.properties;
				if (!(currentProperties.getHost().equals(properties.getHost()) && currentProperties
						.getPort() == properties.getPort())) {
					throw new OpenBusProxyException(
							"Tentativa de abrir uma conexão com o OpenBus na máquina "
									+ properties.getHost()
									+ " na porta "
									+ properties.getPort()
									+ ". Já existe uma conexão estabelecida com o barramento "
									+ "na máquina " + currentProperties.getHost()
									+ " na porta " + currentProperties.getPort());
				}
				// Only the login name is compared with the existing connection. The password is
				// not checked again. A connection by certificate has no login, so it is refused.
				if ((connectionManager.user == null) || !connectionManager.user.equals(user)) {
					throw new OpenBusProxyException(
							"Tentativa de abrir uma conexão com o OpenBus usando o login "
									+ user
									+ ". Já existe uma conexão estabelecida com o barramento "
									+ "usando o login " + connectionManager.user);
				}

			}
			numberOfOpenProxies++;
		}
		isOpen = true;
	}

	/**
	 * Modifica o n&iacute;vel de sa&iacute;da dos logs doas acesso ao OpenBus.
	 * 
	 * @param newLevel
	 *            o novo n&iacute;vel de sa&iacute;da.
	 */
	public static void setLogLevel(Level newLevel) {
		Log.setLogsLevel(newLevel);
	}

	/**
	 * Adiciona os handlers do logger informado aos logs de acesso ao OpenBus.
	 * 
	 * @param logger
	 *            logger cujos handlers direcionam a sa&iacute;da dos logs,
	 *            por exemplo para um arquivo, tela ou rede.
	 */
	public static void setLogHandler(Logger logger) {
		for (Handler handler : logger.getHandlers()) {
			Log.SERVICES.addHandler(handler);
		}
	}

	/**
	 * Recupera o identificador do login do cliente, requisitante do servi&ccedil;o.
	 * 
	 * @return O identificador do login do cliente, requisitante do servi&ccedil;o ou null
	 *         se o servi&ccedil;o n&atilde;o esta sendo executado no contexto do servidor
	 *         OpenBus.
	 */
	public String getRequesterUserId() {
		Openbus bus = Openbus.getInstance();
		Credential credential = bus.getInterceptedCredential();
		// A null or blank credential identifier means no intercepted call context, so null is
		// returned.
		if ((credential == null) || (credential.identifier.trim().equals("")))
			return null;

		// Se uma identidade foi delegada retorna ela
		if (!credential.delegate.equals("")) {
			return credential.delegate;
		}

		// caso contrário, retorna a identidade original do requisitante.
		return credential.owner;
	}

	/**
	 * Recupera o identificador do sistema, requisitante do servi&ccedil;o.
	 * 
	 * @return o identificador do sistema, requisitante do servi&ccedil;o ou null
	 *         se o servi&ccedil;o n&atilde;o esta sendo executado no contexto do servidor
	 *         OpenBus.
	 */
	public String getRequesterSystemId() {
		Openbus bus = Openbus.getInstance();
		Credential credential = bus.getInterceptedCredential();
		if ((credential == null) || (credential.identifier.trim().equals("")))
			return null;
		return credential.owner;
	}

	/**
	 * Recupera a referência CORBA para uma componente do openbus.
	 * 
	 * @param name
	 *            Nome da faceta do componente.
	 * 
	 * @return a referência CORBA para a componente.
	 * @throws OpenBusProxyException
	 *             se nenhuma ou mais de uma componente for encontrada.
	 */
	public IComponent getComponent(String name) throws OpenBusProxyException {
		// Each facet name is looked up on the registry only once. Later calls return the cached
		// reference.
		if (!components.containsKey(name)) {
			String componentId = getComponentId(properties.getComponentName(
					name).trim(), properties.getComponentVersion(name).trim());
			IComponent component = connectionManager.getComponent(name, componentId);
			components.put(name, component);
		}
		return components.get(name);
	}

	/**
	 * Seta uma Factory para o proxy.
	 * 
	 * @param helperId
	 *            String com o helperId.
	 * @param factory
	 *            Factory para serializar/deserializar um determinado objeto.
	 */
	public void registerFactory(String helperId, ValueFactory factory) {
		Openbus bus = Openbus.getInstance();
		ORB orb = (ORB) bus.getORB();
		orb.register_value_factory(helperId, factory);
	}

	/**
	 * The version parts are joined without separators. For example, name "Foo" and version "1.0.2"
	 * give "Foo:102".
	 */
	private String getComponentId(String componentName, String componentVersion) {
		String[] versionParts = componentVersion.split("[\\.]");

		StringBuffer componentId = new StringBuffer(componentName);
		componentId.append(':');
		for (String s : versionParts) {
			componentId.append(s.trim());
		}

		return componentId.toString();
	}

	/**
	 * Encerra todas as conex&otilde;es e desativa a inicializa&ccedil;&atilde;o autom&aacute;tica.
	 */
	public void close() {
		if (!isOpen) {
			return;
		}
		// isOpen is cleared before taking the lock, so a second close on this proxy returns early
		// and does not decrement twice.
		isOpen = false;
		synchronized (getClass()) {
			// The counter is only decremented while a manager exists. Clearing connectionManager
			// makes the next open build a new one.
			if ((connectionManager != null) && (--numberOfOpenProxies == 0)) {
				connectionManager.finish();
				connectionManager = null;
			}
		}
	}

	/**
	 * get se o proxy está aberto.
	 * 
	 * @return True se o proxy estiver aberto, False caso contr&aacute;rio.
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Verifica se a conex&atilde;o com openbus esta habilitada.
	 * 
	 * @return Se a conex&atilde;o com o barramento esta habilitada ou n&atilde;o.
	 */
	public boolean isEnabled() {
		return properties.isOpenBusEnabled();
	}

	/**
	 * Testa se o proxy est&aacute; ativado e executando normalmente.
	 * 
	 * @return true se est&aacute; correto e false caso contr&aacute;rio.
	 */
	public boolean isActive() {
		// While the reconnection loop is running, the proxy reports itself inactive. Otherwise the
		// bus connection state decides.
		if (connectionManager != null && connectionManager.isRunning()) {
			return false;
		}
		return Openbus.getInstance().isConnected();
	}

	/**
	 * Adiciona um componente (faceta) a infraestrutura do OpenBus.
	 * 
	 * @param serviceOffer
	 *            Componente seguindo uma representa&ccedil;&atilde;o do openbus.
	 */
	public boolean addComponent(ServiceOffer serviceOffer)
			throws OpenBusProxyException {
		if (!this.isEnabled()){
			throw new OpenBusProxyException(
					"O proxy não está habilitado para publicação desse componente");
		}
		if (!this.isOpen()){
			throw new OpenBusProxyException("O proxy não está aberto");
		}

		ComponentEntry entry = new ComponentEntry(serviceOffer);

		// The offer is registered now and kept for re-registration only when this first
		// registration succeeds. A refused offer is not retried after a reconnect.
		boolean success = connectionManager.register(entry);

		if (success) {
			// Kept entries are registered again by run() after a reconnect and unregistered by
			// finish().
			connectionManager.addComponentToRegister(entry);
		}

		return success;
	}

	/**
	 * Adiciona um componente (faceta) a infraestrutura do OpenBus.
	 * 
	 * @param name
	 *            Nome da faceta.
	 * @param interfaceName
	 *            Identificador da interface da faceta.
	 * @param className
	 *            Nome da classe que implementa a faceta.
	 * @return true se o componente foi registrado.
	 * @throws OpenBusProxyException
	 *             se o proxy n&atilde;o estiver aberto ou habilitado, ou se o
	 *             componente n&atilde;o puder ser criado.
	 */
	public boolean addComponent(String name, String interfaceName,
			String className) throws OpenBusProxyException {
		if (!this.isOpen()){
			throw new OpenBusProxyException("O proxy não está aberto");
		}
		if (!this.isEnabled()) {
			throw new OpenBusProxyException(
					"O proxy não está habilitado para publicação desse componente");
		}
		
		Openbus bus = Openbus.getInstance();

		// Cria template de componentes
		ComponentBuilder builder = new ComponentBuilder(bus.getRootPOA(), bus
				.getORB());

		// Adiciona apenas uma faceta
		ExtendedFacetDescription[] descriptions = new ExtendedFacetDescription[1];
		descriptions[0] = new ExtendedFacetDescription(name, interfaceName,
				className);

		// Cria o componente;
		String componentName = properties.getComponentName(name);
		String componentVersion = properties.getComponentVersion(name);
		// A version "2.1" gives major 2, minor 1, patch 0, since missing parts become 0.
		// Byte.parseByte throws an unchecked NumberFormatException for non-numeric parts or values
		// above 127.
		String[] versionParts = componentVersion.split("[\\.]");
		byte major = Byte.parseByte(versionParts[0]);
		byte minor = (versionParts.length >= 2) ? Byte.parseByte(versionParts[1]) : 0;
		byte patch = (versionParts.length >= 3) ? Byte.parseByte(versionParts[2]) : 0;

		Log.SERVICES.info("Oferta de Componente : nome=" + componentName
				+ " versão=" + componentVersion);

		ComponentContext context;
		try {
			context = builder.newComponent(descriptions, null, new ComponentId(
					componentName, major, minor, patch, "Java"));
		} catch (Exception e) {
			throw new OpenBusProxyException(
					"Erro ao criar o contexto do componente " + name, e);
		}
		IComponent component = IComponentHelper.narrow(context.getIComponent());

		// The offer is published with an empty property list.
		return addComponent(new ServiceOffer(new Property[0], component));
	}

	/**
	 * Obtem as informa&ccedil;&otilde;es do barramento
	 * 
	 * @return BusInfo
	 * @throws OpenBusProxyException
	 *             Se o proxy estiver fechado
	 */
	public BusInfo getBusInfo() throws OpenBusProxyException {
		if (this.isOpen()) {
			return connectionManager.getBusInfo();
		} else {
			throw new OpenBusProxyException("O proxy não está aberto");
		}
	}

	/**
	 * This manager holds the one bus connection shared by all proxies. Its thread reconnects and
	 * re-registers the published components.
	 */
	private static class OpenbusConnectionManager extends Thread {

		private OpenBusProperties properties;

		private boolean connectionByLogin = false;

		private String entityName;

		private RSAPrivateKey privateKey;

		private X509Certificate acsCertificate;

		private String user;

		private String password;

		private LeaseExpiredCallbackImpl leaseExpiredCallback;

		private IRegistryService registryService;

		private BusInfo busInfo;

		private volatile boolean mustContinue;

		private volatile boolean invalid = false;

		/** Thread do laço de reconexão: o próprio gerente na primeira vez. */
		private volatile Thread loopThread = this;

		private Set<ComponentEntry> componentsToRegister;

		private class LeaseExpiredCallbackImpl implements LeaseExpiredCallback {

			LeaseExpiredCallbackImpl() {
			}

			@Override
			public void expired() {
				// A lease expiry restarts the reconnection loop, but not while it is already
				// running or after finish() has marked the manager invalid. The manager thread
				// has already run, so the loop runs again in a new thread.
				if (!OpenbusConnectionManager.this.isRunning()
						&& !OpenbusConnectionManager.this.isInvalid()) {
					loopThread = new Thread(OpenbusConnectionManager.this);
					loopThread.start();
				}
			}
		}

		/**
		 * Construtor para conexão por certificado.
		 * 
		 * @param properties
		 *            propriedades de acesso ao OpenBus.
		 * @throws OpenBusProxyException
		 *             Uma exceção é lançada se as configurações necessárias ao
		 *             acesso do ao OpenBus não forem encontradas.
		 */
		OpenbusConnectionManager(OpenBusProperties properties)
				throws OpenBusProxyException {
			init(properties);
			try {
				// A stream given through setPrivatekey takes precedence over the path in the
				// properties. The static stream is shared by all proxies and is read here.
				privateKey = (privateKeyStream == null) ? CryptoUtils
						.readPrivateKey(properties.getPrivateKey())
						: CryptoUtils.readPrivateKey(privateKeyStream);
			} catch (GeneralSecurityException e) {
				throw new OpenBusProxyException(
						"Erro na inicialização do proxy", e);
			} catch (IOException e) {
				throw new OpenBusProxyException(
						"Erro na inicialização do proxy", e);
			}
			try {
				acsCertificate = (acsCertificateStream == null) ? CryptoUtils
						.readCertificate(properties.getCertificate())
						: CryptoUtils.readCertificate(acsCertificateStream);
			} catch (CertificateException e) {
				throw new OpenBusProxyException(
						"Erro na inicialização do proxy", e);
			} catch (FileNotFoundException e) {
				throw new OpenBusProxyException(
						"Erro na inicialização do proxy", e);
			}

			connectByCertificate();
			// run() reads this flag to choose the reconnect path.
			connectionByLogin = false;
		}

		/**
		 * Construtor para conexão por usuário e senha.
		 * 
		 * @param properties
		 *            propriedades de acesso ao OpenBus.
		 * @param user
		 *            usuário.
		 * @param password
		 *            senha do usuário.
		 * @throws OpenBusProxyException
		 *             se houver erro de conexão.
		 */
		OpenbusConnectionManager(OpenBusProperties properties, String user,
				String password) throws OpenBusProxyException {
			init(properties);
			this.user = user;
			this.password = password;
			connectByLogin(password);
			connectionByLogin = true;
		}

		private void init(OpenBusProperties properties) {
			this.properties = properties;
			this.componentsToRegister = new CopyOnWriteArraySet<ComponentEntry>();
			leaseExpiredCallback = new LeaseExpiredCallbackImpl();
			entityName = properties.getEntityName();
			busInfo = new BusInfo(properties.getHost(), properties.getPort());
		}

		private Openbus getBus() throws OpenBusProxyException {
			if (properties == null) {
				throw new OpenBusProxyException("Propriedades não definidas");
			}

			// This forces WARNING on the shared logs each time the bus is reset, overriding the
			// level set in the proxy constructor.
			Log.setLogsLevel(Level.WARNING);

			Properties orbProps = new Properties();
			// These properties select the JacORB ORB for the bus.
			orbProps.setProperty("org.omg.CORBA.ORBClass",
					"org.jacorb.orb.ORB");
			orbProps.setProperty("org.omg.CORBA.ORBSingletonClass",
					"org.jacorb.orb.ORBSingleton");
			Openbus bus = Openbus.getInstance();
			try {
				bus.resetAndInitialize(new String[0], orbProps,
						properties.getHost(), properties.getPort());
				return bus;
			} catch (UserException e) {
				throw new OpenBusProxyException(
						"Erro no acesso ao OpenBus (getBus()): "
								+ properties.getHost() + " "
								+ properties.getPort(), e);
			}
		}

		/**
		 * Efetua a conexão com o servidor OpenBus.
		 * 
		 * @param password
		 *            Senha do usuário.
		 * @throws OpenBusProxyException
		 *             se haver erro de conexão.
		 */
		private void connectByLogin(String password)
				throws OpenBusProxyException {
			try {
				Openbus bus = getBus();
				registryService = bus.connect(user, password);
			} catch (Exception e) {
				throw new OpenBusProxyException(
						"Erro no acesso ao OpenBus: host: "
								+ properties.getHost() + " port: "
								+ properties.getPort() + " usuário: " + user, e);
			}
		}

		/**
		 * Efetua a conexão com o servidor OpenBus.
		 * 
		 * @throws OpenBusProxyException
		 *             se houver erro de conexão ou de recuperação do servi&ccedil;o
		 *             de registro
		 */
		private void connectByCertificate() throws OpenBusProxyException {
			Openbus bus = getBus();

			try {
				registryService = bus.connect(entityName, privateKey,
						acsCertificate);
			} catch (Exception e) {
				throw new OpenBusProxyException(
						"Erro na recuperação do serviço de registro: "
								+ properties.getHost() + " "
								+ properties.getPort(), e);
			}

			// The delegate is set on the bus credential itself, so every call made with that
			// credential carries it.
			if (properties.hasDelegation()) {
				bus.getCredential().delegate = properties.getDelegate();
			}
		}

		/**
		 * Tenta reconectar ao OpenBus.
		 */
		@Override
		public void run() {

			// The loop retries every 60 seconds until connection and registration both succeed. An
			// interrupt from finish() only cuts the sleep short, and the loop then rereads
			// mustContinue.
			mustContinue = true;
			while (mustContinue) {
				Openbus bus = Openbus.getInstance();
				try {
					// The manager reconnects only when the bus reports it is not connected, using
					// whichever mode it was built with.
					if (!bus.isConnected()) {
						if (connectionByLogin) {
							connectByLogin(password);
						} else {
							connectByCertificate();
						}
					}
					// The lease callback is added again on every successful pass, including after
					// a reconnect.
					bus.addLeaseExpiredCallback(leaseExpiredCallback);

					registerComponents();
					mustContinue = false;
				} catch (OpenBusProxyException e) {
					Log.SERVICES.severe(e.getMessage(), e);
					try {
						Thread.sleep(60000); // aguarda 1 minuto antes de
												// tentar reconectar
					} catch (InterruptedException ie) {
					}
				} catch (SystemException e) {
					Log.SERVICES.severe(e.getMessage(), e);
					try {
						Thread.sleep(60000);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		/**
		 * A failure on one component is logged and the rest are still tried. The method always
		 * returns true.
		 */
		boolean registerComponents() {
			for (ComponentEntry component : componentsToRegister) {
				try {
					this.register(component);
				} catch (OpenBusProxyException e) {
					Log.SERVICES.severe(e.getMessage(), e);
				}
			}
			return true;
		}

		boolean register(ComponentEntry component) throws OpenBusProxyException {
			StringHolder identifier = new StringHolder();
			try {
				// When the registry refuses the offer, no identifier is stored.
				if (!registryService.register(component.serviceOffer,
						identifier)) {
					return false;
				}
				// This identifier is what unregisterComponents passes to the registry later.
				component.registryIdentifier = identifier.value;
			} catch (SystemException e) {
				throw new OpenBusProxyException(
						"Erro no registro do componente "
								+ component.registryIdentifier, e);
			}
			return true;
		}

		void addComponentToRegister(ComponentEntry component) {
			componentsToRegister.add(component);
		}

		/**
		 * The result is true only if every unregister returned true. A CORBA SystemException is
		 * logged and does not change the result.
		 */
		private boolean unregisterComponents() {
			boolean success = true;
			for (ComponentEntry component : componentsToRegister) {
				try {
					success &= registryService
							.unregister(component.registryIdentifier);
				} catch (SystemException e) {
					Log.SERVICES.warning(e.getMessage());
				}
			}
			return success;
		}

		/**
		 * Termina a execução.
		 */
		void finish() {
			// Both flags are set before the interrupt: mustContinue ends the run loop, and invalid
			// keeps the lease callback from starting it again. join() returns at once if the
			// thread is not alive.
			mustContinue = false;
			invalid = true;
			try {
				loopThread.interrupt();
				loopThread.join();
			} catch (InterruptedException e) {
			}
			try {
				Openbus bus = Openbus.getInstance();
				// The callback is removed before unregistering and disconnecting, so an expiry
				// during shutdown cannot trigger a reconnect.
				bus.removeLeaseExpiredCallback();
				unregisterComponents();
				bus.disconnect();
			} catch (SystemException se) {
				Log.SERVICES.severe(
						"Erro inesperado ao acessar um componente CORBA.", se);
			}
		}

		BusInfo getBusInfo() {
			return busInfo;
		}

		boolean isRunning() {
			return mustContinue;
		}

		boolean isInvalid() {
			return invalid;
		}

		IComponent getComponent(String componentName, String componentId)
				throws OpenBusProxyException {
			Property property = new Property("component_id",
					new String[] { componentId });
			// The lookup must match exactly one offer. Zero or several matches both throw.
			ServiceOffer[] serviceOffers = registryService.findByCriteria(
					new String[] { componentName },
					new Property[] { property });
			if (serviceOffers.length == 0) {
				throw new OpenBusProxyException(
						"Não foi encontrado um serviço com identificador: "
								+ componentId);
			}
			if (serviceOffers.length > 1) {
				throw new OpenBusProxyException(
						"Foi encontrado mais de um serviço com identificador: "
								+ componentId);
			}
			return serviceOffers[0].member;
		}
	}

	/**
	 * There is no equals or hashCode, so the set holding entries compares them by identity.
	 * The same offer added twice becomes two entries.
	 */
	private class ComponentEntry {

		ServiceOffer serviceOffer;

		String registryIdentifier;

		ComponentEntry(ServiceOffer serviceOffer) {
			this.serviceOffer = serviceOffer;
		}
	}

	private static class ORBThread extends Thread {

		private org.omg.CORBA.ORB orb;

		ORBThread() {
			orb = Openbus.getInstance().getORB();
		}

		@Override
		public void run() {
			// This call blocks the thread while the ORB dispatches incoming requests.
			orb.run();
		}
	}

	/**
	 * Seta o usuario a ser delegado na thread.
	 * 
	 * @param delegate
	 *            Nome do usuario a ser delegado.
	 */
	public void setThreadDelegate(String delegate) {
		// A null or blank name clears the thread credential.
		if ((delegate == null ) || (delegate.trim().equals(""))) {
			Openbus.getInstance().setThreadCredential(null);
		} else {
			Credential credential = Openbus.getInstance().getCredential();
			// The identifier and owner come from the bus credential, and only the delegate is
			// replaced.
			Credential newCredential = new Credential(credential.identifier, credential.owner, delegate);
			Openbus.getInstance().setThreadCredential(newCredential);
		}
	}

	/**
	 * Obtem a credencial do usuário.
	 * 
	 * @return a credencial do usuário.
	 */
	public Credential getCredential() {
		return Openbus.getInstance().getCredential();
	}
}
